/*
 * Runs the upgrade as one Rx chain. checkUpdate emits the release info, and flatMap starts
 * downloadWithPermission for UpdateChecker's APK URL into its APK file. Progress updates a
 * notification. On completion the installer opens the file, and on error a toast is shown. The
 * subscription is registered with the activity.
 */
package com.veltadex.android.server;

import android.content.Context;
import android.content.Intent;

import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.core.util.UriUtil;
import com.veltadex.android.ui.activity.BaseActivity;
import com.veltadex.android.update.UpdateChecker;
import com.veltadex.android.update.UpdateInfo;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.util.concurrent.TimeUnit;

/**
 * Upgrades to the latest release at once: downloads its package with a progress notification,
 * then hands it to the package installer through the FileProvider. The download stops when the
 * activity is destroyed.
 */
public class AppUpgrader {

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so every caller
     * gets the same instance.
     */
    private static final class SingletonHolder {
        public static final AppUpgrader instance = new AppUpgrader();
    }

    public static AppUpgrader getInstance() {
        return SingletonHolder.instance;
    }

    public void upgrade(final BaseActivity activity) {
        // The notification, install intent and toast use the application context, which stays
        // valid after the activity is gone.
        final Context context = activity.getApplicationContext();
        // sample(1, SECONDS) passes on only the latest progress each second, so the notification
        // is not rebuilt for every chunk.
        activity.addSubscription(UpdateChecker.checkUpdate()
                .flatMap(new Func1<UpdateInfo, Observable<UpdateChecker.DownloadProgress>>() {
                    @Override
                    public Observable<UpdateChecker.DownloadProgress> call(UpdateInfo updateInfo) {
                        return UpdateChecker.downloadWithPermission(activity, UpdateChecker.getApkUrl(),
                                UpdateChecker.getApkFile().getAbsolutePath());
                    }
                })
                .sample(1, TimeUnit.SECONDS)
                .subscribe(new Subscriber<UpdateChecker.DownloadProgress>() {
                    @Override
                    public void onNext(UpdateChecker.DownloadProgress progress) {
                        NotificationServer.showPackageUpdateNotification(context, "正在下载新版本",
                                progress.downloadedBytes, progress.totalBytes);
                    }

                    @Override
                    public void onCompleted() {
                        NotificationServer.cancelPackageUpdateNotification(context);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(UriUtil.getUriForFile(context, UpdateChecker.getApkFile()),
                                "application/vnd.android.package-archive");
                        // NEW_TASK is required when starting from an application context.
                        // READ_URI_PERMISSION lets the installer read the content Uri that
                        // FileProvider gives from N on.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Cancelled here too, so no progress notification stays behind after a
                        // failed download.
                        NotificationServer.cancelPackageUpdateNotification(context);
                        ToastUtil.showToast("下载更新包出错，请检查网络或权限");
                    }
                }));
    }
}
