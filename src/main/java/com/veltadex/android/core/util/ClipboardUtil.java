/*
 * Puts the given string on the system clipboard as a single plain-text item with a null clip
 * label, using the application context when none is passed.
 */
package com.veltadex.android.core.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.veltadex.android.VeltadexHandpick;

public class ClipboardUtil {

    public static void copyToClipboard(String label) {
        copyToClipboard(VeltadexHandpick.context, label);
    }

    public static void copyToClipboard(Context context, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item1 = new ClipData.Item(label);
        // The string passed as label becomes the clip's text item; the clip description's own
        // label is null.
        ClipData clip = new ClipData(null, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item1);
        clipboard.setPrimaryClip(clip);
    }

}
