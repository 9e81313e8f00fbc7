/*
 * Static device helpers: cached screen size fields, the screen height of an activity's display,
 * and checks for installed packages. initScreenSize fills the static fields, so they read zero
 * before it is called. Package checks come in two ways: a lookup by name on the given context, and
 * a scan of all installed packages on the application context, which the fixed-package helpers
 * use.
 */
package com.veltadex.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.veltadex.android.VeltadexHandpick;

import java.util.List;

public class DeviceUtil {

    /**
     * Both fields stay zero until initScreenSize runs, and are not updated on rotation unless it
     * is called again.
     */
    public static int screenWidth;
    public static int screenHeight;

    public DeviceUtil() {
    }

    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static int getScreenHeight(Activity activity) {
        // Reads the metrics of the activity's default display, which can differ from the resource
        // metrics used by initScreenSize.
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Looks the package up by name; a NameNotFoundException or a null context gives false.
     */
    public static boolean isPackageInstalled(final String packageName, final Context context) {
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(String packageName) {
        // Walks every installed package on the application context and compares names exactly; the
        // first match returns true.
        List<PackageInfo> pinfo = VeltadexHandpick.context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static boolean isWechatInstalled(final Context context) {
        // The context argument is unused; the check goes through the list scan on the application
        // context.
        return isPackageInstalled(WECHAT_PACKAGE);
    }

    public static final String YOUDAO_PACKAGE = "com.youdao.note";
    public static boolean isYoudaoInstalled(final Context context) {
        return isPackageInstalled(YOUDAO_PACKAGE);
    }

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static boolean isQqInstalled(final Context context) {
        return isPackageInstalled(QQ_PACKAGE);
    }
}
