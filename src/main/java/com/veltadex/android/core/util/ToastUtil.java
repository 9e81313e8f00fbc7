/*
 * Shows a short toast from any thread, using the context held in VeltadexHandpick.context.
 */
package com.veltadex.android.core.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.veltadex.android.VeltadexHandpick;

public class ToastUtil {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final CharSequence message) {
        // Off the main thread the toast is built and shown in a Runnable posted to mainHandler,
        // which runs on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(VeltadexHandpick.context, message, Toast.LENGTH_SHORT);
                    // makeText returns a Toast, so this check is always true and the toast is
                    // passed to VdsAgent.showToast.
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                }
            });
        } else {
            Toast toast = Toast.makeText(VeltadexHandpick.context, message, Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
        }
    }

}
