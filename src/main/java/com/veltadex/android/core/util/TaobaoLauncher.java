/*
 * Tells whether a link's host contains TAOBAO_DOMAIN or TMALL_DOMAIN and opens links, through the
 * app in TAOBAO_PACKAGE when installed and through any VIEW handler otherwise. openTaobaoUrl
 * checks installation with isTaobaoInstalled, swaps the URL scheme for TAOBAO_SCHEME, and falls
 * back to the original URL if no activity accepts the rewritten one.
 */
package com.veltadex.android.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * launch taobao app
 */
public class TaobaoLauncher {

    public static final String TAG = "TaobaoUtil";

    public static final String TAOBAO_PACKAGE = "com.taobao.taobao";
    public static final String TAOBAO_SCHEME = "taobao";
    public static final String TAOBAO_DOMAIN = "taobao.com";
    public static final String TMALL_DOMAIN = "tmall.com";

    public static boolean isTaobaoInstalled(Context context) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        // Lists every installed app and stops at the first with a matching package name.
        List<ApplicationInfo> installedApplications =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : installedApplications) {
            if (TAOBAO_PACKAGE.equals(applicationInfo.packageName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isTaobaoUrl(String url) {
        boolean result = false;
        if(!TextUtils.isEmpty(url)){
            String host = Uri.parse(url).getHost();
            if(!TextUtils.isEmpty(host) &&
                    (host.contains(TAOBAO_DOMAIN) || host.contains(TMALL_DOMAIN))){
                result = true;
            }
        }
        return result;
    }

    public static void openTaobaoUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!isTaobaoInstalled(context)) {
                Uri uri = Uri.parse(url);
                // Not caught here: with no app for the URL, ActivityNotFoundException reaches the
                // caller.
                context.startActivity(createViewIntent(uri));
            } else {
                Uri uri = Uri.parse(url);
                try {
                    // String.replace swaps every occurrence of the scheme text in the URL, not
                    // only the prefix. A URL with no scheme makes getScheme return null, so
                    // replace throws NullPointerException, which the last catch prints, and
                    // nothing opens.
                    Uri taobaoUri = Uri.parse(url.replace(uri.getScheme(), TAOBAO_SCHEME));
                    context.startActivity(createViewIntent(taobaoUri));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(createViewIntent(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so the context passed to openTaobaoUrl must be able to
     * start activities without it, such as an Activity.
     */
    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

}
