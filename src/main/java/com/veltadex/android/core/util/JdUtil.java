package com.veltadex.android.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens JD links in the JD app when it is installed, as TaobaoLauncher does for Taobao.
 */
public class JdUtil {

    public static final String JD_PACKAGE = "com.jingdong.app.mall";
    public static final String JD_DOMAIN = "jd.com";

    public static boolean isJdUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return !TextUtils.isEmpty(host) && host.contains(JD_DOMAIN);
    }

    /**
     * Without the app, or when it doesn't take the link, the URL opens in any app that views it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (DeviceUtil.isPackageInstalled(JD_PACKAGE, context)) {
                try {
                    context.startActivity(new Intent(intent).setPackage(JD_PACKAGE));
                    return;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
