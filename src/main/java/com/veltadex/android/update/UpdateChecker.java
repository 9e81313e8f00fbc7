package com.veltadex.android.update;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.net.ApiClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the API for the latest release and downloads its package. Both deliver on the main thread,
 * so callers may show dialogs and start the installer from their callbacks.
 */
public class UpdateChecker {

    private static final int REQUEST_STORAGE_PERMISSION = 0x5501;

    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The package URL of the last release the API told; null before the first check.
     */
    private static String apkUrl;

    public static class DownloadProgress {
        public int downloadedBytes;
        /**
         * 0 when the server does not tell the length.
         */
        public int totalBytes;

        public DownloadProgress(int downloadedBytes, int totalBytes) {
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
        }
    }

    public static Observable<UpdateInfo> checkUpdate() {
        return ApiClient.getInstance().getService(HandpickApi.class).getUpdateInfo()
                .doOnNext(new Action1<UpdateInfo>() {
                    @Override
                    public void call(UpdateInfo updateInfo) {
                        apkUrl = updateInfo.getUrl();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static String getApkUrl() {
        return apkUrl;
    }

    /**
     * In the app's own external Download folder, which the FileProvider shares with the installer.
     */
    public static File getApkFile() {
        return new File(VeltadexHandpick.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
    }

    /**
     * Before KitKat the app's external folder needs the storage permission. Without it the
     * activity asks for it and this download fails; the next check tries again.
     */
    public static Observable<DownloadProgress> downloadWithPermission(Activity activity, String url, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return Observable.error(new SecurityException("no permission to write " + path));
        }
        // a chunk comes faster than the main thread takes it: only the latest progress counts
        return download(url, path)
                .subscribeOn(Schedulers.io())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the progress after every chunk written, and completes once the whole package is in
     * path.
     */
    private static Observable<DownloadProgress> download(final String url, final String path) {
        return Observable.create(new Observable.OnSubscribe<DownloadProgress>() {
            @Override
            public void call(Subscriber<? super DownloadProgress> subscriber) {
                try {
                    Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("download failed with HTTP " + response.code());
                        }
                        int totalBytes = (int) Math.max(0, response.body().contentLength());
                        int downloadedBytes = 0;
                        File file = new File(path);
                        file.getParentFile().mkdirs();
                        InputStream input = response.body().byteStream();
                        OutputStream output = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                                downloadedBytes += count;
                                subscriber.onNext(new DownloadProgress(downloadedBytes, totalBytes));
                            }
                        } finally {
                            output.close();
                        }
                    } finally {
                        response.close();
                    }
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
