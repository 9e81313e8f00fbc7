/*
 * Installs Tinker with a crash handler, and fetches, downloads, verifies and applies hotfix
 * patches. A single shared instance is used: install must run once with the ApplicationLike before
 * any patch is applied. The patch flow starts with the server's PatchInfo, fetched on the io
 * scheduler. The server hash is compared with the locally stored hash, and only a changed hash
 * triggers a download. The downloaded file is checked against the server hash, then handed to
 * Tinker on the main thread after the old patch is cleaned. updatePatch subscribes to this flow
 * itself, while checkForUpdate returns it for the caller to subscribe to.
 */
package com.veltadex.android.core.hotfix;

import android.accounts.NetworkErrorException;
import android.app.Application;
import android.os.Environment;

import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.core.hotfix.patch.PatchInfo;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.util.ChannelUtil;
import com.veltadex.android.core.util.Digest;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.PreferenceStore;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.app.ApplicationLike;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 热更新和打补丁的控制器。统一管理 Tinker 和 CrashHandler
 */
public class HotfixManager {

    private static final String TAG = "VeltadexHandpick";

    /**
     * The instance is created when this holder class is first loaded, which the JVM does once on
     * the first getInstance call.
     */
    private static final class SingletonHolder {
        public static final HotfixManager instance = new HotfixManager();
    }

    public static HotfixManager getInstance() {
        return SingletonHolder.instance;
    }

    private HotfixManager() {
    }

    /**
     * Makes later install calls no-ops. It is set only after Tinker is installed, so a call with a
     * null appLike leaves it false and a later call can still install.
     */
    private boolean installed = false;

    /**
     * 安装 Tinker 及 CrashHandler
     */
    public void install(ApplicationLike appLike) {
        if (installed) return;
        if (appLike != null) {
            // The crash handler is registered before Tinker is installed, so exceptions during or
            // after installation reach it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appLike));
            Application application = appLike.getApplication();
            // Wires Tinker with the default load and patch reporters and listener.
            // PatchResultService is passed as the class that receives patch results, and
            // UpgradePatch applies the patches.
            TinkerInstaller.install(appLike,
                    new DefaultLoadReporter(application),
                    new DefaultPatchReporter(application),
                    new DefaultPatchListener(application),
                    PatchResultService.class,
                    new UpgradePatch() );
            installed = true;
        }
    }

    /**
     * 下载补丁并应用
     */
    public void updatePatch() {
        // Fire-and-forget: fetching and downloading run on io threads, and the result is applied
        // on the main thread.
        fetchPatchInfo()
                .flatMap(new Func1<PatchInfo, Observable<File>>() {
                    @Override
                    public Observable<File> call(PatchInfo patchInfo) {
                        Observable<File> result;
                        if (isPatchChanged(patchInfo)) {
                            // patch changed
                            DebugLog.info(HotfixManager.this,
                                    "Server patch hash is different from the local one, downloading new patch file");
                            result = downloadPatch(patchInfo);
                        } else {
                            // A null item means the patch is unchanged. The subscriber below skips
                            // it instead of applying anything.
                            result = Observable.just((File) null);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        if (file != null) {
                            DebugLog.info(HotfixManager.this,
                                    "Downloading new patch file complete. Replace old one.");
                            // The currently installed patch is removed before the new file path is
                            // passed to Tinker.
                            TinkerInstaller.cleanPatch(VeltadexHandpick.context);
                            TinkerInstaller.onReceiveUpgradePatch(VeltadexHandpick.context, file.getAbsolutePath());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only an HTTP 404 (no patch on the server) removes the local patch. Every
                        // other error, including download and hash failures, is only printed.
                        if (throwable instanceof HttpException) {
                            HttpException exception = (HttpException) throwable;
                            if (exception.code() == 404) {
                                // patch not found
                                DebugLog.info(HotfixManager.this,
                                        "patch not found, clean local patch if exists");
                                TinkerInstaller.cleanPatch(VeltadexHandpick.context);
                            }
                        }
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * 检查补丁更新
     */
    public Observable<Object> checkForUpdate() {
        // Same fetch-and-download steps as updatePatch. Here the stream is returned, so nothing
        // runs until the caller subscribes.
        return fetchPatchInfo()
                .flatMap(new Func1<PatchInfo, Observable<File>>() {
                    @Override
                    public Observable<File> call(PatchInfo patchInfo) {
                        Observable<File> result;
                        if (isPatchChanged(patchInfo)) {
                            // patch changed
                            DebugLog.info(HotfixManager.this,
                                    "Server patch hash is different from the local one, downloading new patch file");
                            result = downloadPatch(patchInfo);
                        } else {
                            result = Observable.just((File) null);
                        }
                        return result;
                    }
                }).filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        return file != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<File, Observable<?>>() {
                    @Override
                    public Observable<?> call(File file) {
                        if (file != null) {
                            DebugLog.info(HotfixManager.this,
                                    "Downloading new patch file complete. Replace old one.");
                            TinkerInstaller.cleanPatch(VeltadexHandpick.context);
                            TinkerInstaller.onReceiveUpgradePatch(VeltadexHandpick.context, file.getAbsolutePath());
                        }
                        return null;
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof HttpException) {
                            HttpException exception = (HttpException) throwable;
                            if (exception.code() == 404) {
                                // patch not found
                                DebugLog.info(HotfixManager.this,
                                        "patch not found, clean local patch if exists");
                                TinkerInstaller.cleanPatch(VeltadexHandpick.context);
                            }
                        }
                    }
                });
    }

    /**
     * 下载补丁文件
     * @param patchInfo 补丁的信息对象
     * @return 发出下载得到的 File 对象的 Observable。下载失败时发出错误
     */
    private Observable<File> downloadPatch(final PatchInfo patchInfo) {
        // The body runs on an io thread because of subscribeOn below. Every path ends in exactly
        // one terminal onCompleted or onError call.
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override public void call(Subscriber<? super File> subscriber) {
                HttpURLConnection connection = null;
                BufferedOutputStream outputStream = null;
                BufferedInputStream inputStream = null;
                try {
                    // The file name is the expected hash, so each distinct patch gets its own
                    // path.
                    File file = new File(patchFilePath(patchInfo.getHash()));
                    // mkdirs also creates the parent patch directory. The entry at the file's own
                    // path is then deleted so FileOutputStream can create a fresh file there.
                    file.mkdirs();
                    if (file.exists())
                        file.delete();

                    connection = (HttpURLConnection) new URL(patchInfo.getUrl()).openConnection();
                    connection.connect();
                    if (connection.getResponseCode() >= 400) {
                        // 代码不是请求成功，但是 HttpURLConnection 不会抛出异常
                        subscriber.onError(new NetworkErrorException("Server returns with code "
                                + connection.getResponseCode() + " " + connection.getResponseMessage()));
                        // An early return still runs the finally block, which disconnects the
                        // connection.
                        return;
                    }
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    DebugLog.info(HotfixManager.this,
                            "start downloading patch file from " + patchInfo.getUrl());

                    // Copies in 8 KB chunks until read returns -1 at end of stream. A read of 0
                    // bytes writes nothing and the loop continues.
                    byte[] buf = new byte[8192];
                    int len;
                    do {
                        len = inputStream.read(buf, 0, buf.length);
                        if (len >= 0) {
                            outputStream.write(buf, 0, len);
                        }
                    } while (len >= 0);
                    // The streams are flushed and closed before hashing, so the digest sees the
                    // complete file contents.
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    String hash = Digest.QiniuEtag.etag(file);
                    DebugLog.info(HotfixManager.this, "downloaded file's hash = " + hash);
                    // An exact, case-sensitive match is required here, whereas isPatchChanged
                    // compares case-insensitively.
                    if (!patchInfo.getHash().equals(hash)) {
                        DebugLog.error(HotfixManager.this, "downloaded patch file's hash doesn't match the remote one. abort.");
                        subscriber.onError(new IllegalStateException("patch file's hash doesn't match"));
                    } else {
                        subscriber.onNext(file);
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    // Any exception from connecting, copying or hashing is delivered as an error,
                    // not thrown out of the Observable.
                    subscriber.onError(e);
                } finally {
                    // The streams are closed again to cover paths that leave early. closeQuietly
                    // tolerates nulls and repeated closes.
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Closes a stream, treating null as nothing to do and swallowing any failure from close.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds <external storage>/patch/<hash>. For example, hash "abc" gives ".../patch/abc".
     */
    private String patchFilePath(String md5) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        return dir + File.separator + "patch" + File.separator + md5;
    }

    /**
     * 从远端拉取补丁信息
     */
    private Observable<PatchInfo> fetchPatchInfo() {
        // Queries the server with a fixed app name and version plus the channel resolved by
        // ChannelUtil. Each received PatchInfo is logged, and the request runs on the io
        // scheduler.
        return ApiClient.getInstance().getService(PatchApi.class).fetchPatch(
                "VeltadexHandpick", "4.3.14", ChannelUtil.getChannel(VeltadexHandpick.context, null))
                .doOnNext(new Action1<PatchInfo>() {
                    @Override
                    public void call(PatchInfo patchInfo) {
                        DebugLog.info(HotfixManager.this, "receive patch info " + patchInfo.toString());
                    }
                }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads the stored "patch_version" value and treats any case-insensitive difference as a
     * change. For example, stored "ABC" against server "abc" counts as unchanged.
     */
    private boolean isPatchChanged(PatchInfo patchInfo) {
        PreferenceStore store = PreferenceStore.getInstance();
        String patchVersion = store.getStringOrDefault("patch_version", "");
        return !patchVersion.equalsIgnoreCase(patchInfo.getHash());
    }
}
