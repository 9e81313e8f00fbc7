// Stand-in for Umeng social's Config (com.umeng.socialize, not served by any registry): the dialog
// the SDK would show while a share is sent. Shares here end at once, so it is not shown.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {

    public static Dialog dialog;

}
