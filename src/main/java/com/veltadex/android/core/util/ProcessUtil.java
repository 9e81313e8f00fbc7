/*
 * Finds the name of the running process and, on Android 9 and later, gives WebView its own data
 * directory in any process whose name matches neither of the two listed package names.
 */
package com.veltadex.android.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

public class ProcessUtil {

    /**
     *  非主进程中为 WebView 设置独立的数据目录后缀
     */
    public static void applyWebViewDataSuffix(Context context) {
        // From Android P each process using WebView needs its own data directory, and
        // setDataDirectorySuffix must be called before any WebView is created in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(context);
            if (!"com.veltadex.android".equals(processName) && !"com.veltadex_google.android".equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * 获取当前进程的名字
     */
    public static String getCurrentProcessName(Context context) {
        // A null context, or no running process matching this pid, gives null.
        if (context == null) return null;
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

}
