/*
 * Fetches a list of splash entries from FlowingBoardApi, keeps those of the best-fitting screen
 * spec, and caches each entry's video or image file under the external cache directory. The single
 * instance comes from getInstance, and init must run first: it fixes the spec preference from the
 * display's aspect ratio, creates the cache folder and restores the last stored list from
 * preferences. Both preloadSplash and loadSplashAfterDelay run buildSplashObservable, which
 * replaces splashImages, and then download each missing file. When the list stream completes,
 * files of other entries are deleted and the list is persisted. getCurrentSplash and the cache
 * checks read that list and folder.
 */
package com.veltadex.android.server;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.core.util.PreferenceStore;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SplashImage;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Description 云板上开屏广告服务
 */
public class SplashServer {

    private static final String TAG = SplashServer.class.getSimpleName();

    private static final String CACHE_DIR_NAME = "splash_cache";

    /**
     * Spec strings as they appear in each entry's spec field; the second one is tried first on
     * tall screens.
     */
    private static final String SPEC_1920_1080 = "ad19201080";
    private static final String SPEC_2160_1080 = "ad21601080";
    /**
     * Null until init runs; every cache path is resolved inside this folder.
     */
    private File cacheDir;
    /**
     * Makes init a one-time step; the check is not synchronized.
     */
    private boolean initialized;
    /**
     * Spec preference order, best first. buildSplashObservable takes the entries of the first spec
     * here that has any.
     */
    private ArrayList<String> preferredSpecs = new ArrayList<>();
    /**
     * Replaced as a whole rather than edited in place. It is volatile because it is set on an io
     * thread and read by getCurrentSplash from other threads.
     */
    private volatile ArrayList<SplashImage> splashImages;

    private SplashServer() {

    }

    /**
     * The holder class delays creating the instance until the first call, and class initialization
     * makes that creation happen only once.
     */
    public static SplashServer getInstance() {
        return SplashServer.InstanceHolder.INSTANCE;
    }

    /**
     * True only when the entry's spec is exactly the 2160x1080 string; a null entry, a null spec
     * or any other spec gives false.
     */
    public static boolean isTallSpec(SplashImage splash) {
        return splash != null && !TextUtils.isEmpty(splash.getSpec()) && TextUtils.equals(SPEC_2160_1080, splash.getSpec());
    }

    /**
     * Later calls do nothing, so the context of the first call decides the specs and the folder.
     */
    public void init(Context context) {
        if (!initialized) {
            addPreferredSpecs(context);
            String filesDir = context.getExternalCacheDir() + File.separator + CACHE_DIR_NAME;
            // The preference store must be ready before restoreCachedSplash reads from it.
            PreferenceStore.getInstance().init(context);
            cacheDir = new File(filesDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            restoreCachedSplash();
            initialized = true;
        }
    }

    /**
     * Reads back the list stored under "splash_info", so a cold start can show what an earlier run
     * cached. A missing or unreadable list leaves none.
     */
    private void restoreCachedSplash() {
        try {
            String stored = PreferenceStore.getInstance().getStringOrDefault("splash_info", "");
            if (!TextUtils.isEmpty(stored)) {
                // The stored string is the Base64 form that cacheAndLoadArticles writes; the
                // unchecked cast assumes that list type.
                splashImages = (ArrayList<SplashImage>) StringUtil.deserializeFromBase64(stored);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The 1920x1080 spec is always added; the tall one goes in front when height divided by width
     * is between 2.0 and 2.1.
     */
    private void addPreferredSpecs(Context context) {
        preferredSpecs.add(SPEC_1920_1080);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Real metrics include the system bars, so on API 17 and later the ratio
                    // reflects the whole panel.
                    display.getRealMetrics(dm);
                } else {
                    display.getMetrics(dm);
                }
            }
        }
        float height = dm.heightPixels;
        float width = dm.widthPixels;
        // For example, 2160/1080 = 2.0 puts the tall spec first, while 2340/1080 ≈ 2.17 does not,
        // and a landscape reading gives less than 1. If no display was found, both values stay 0,
        // the ratio is NaN and both comparisons are false.
        float aspectRatio = height / width;
        if (aspectRatio >= 2.0f && aspectRatio <= 2.1f) {
            preferredSpecs.add(0, SPEC_2160_1080);
        }
    }

    private FlowingBoardApi getSplashApi() {
        return ApiClient.getInstance().getService(FlowingBoardApi.class);
    }

    /**
     * Leaves an empty list rather than null, so getCurrentSplash returns null. It also stores an
     * empty string, so the next restoreCachedSplash leaves the list unset.
     */
    private void clearCachedSplash() {
        splashImages = new ArrayList<>();
        PreferenceStore.getInstance().putString("splash_info", "");
    }

    /**
     * Persists the current list and asks ArticleRepository for the article behind each handpick
     * id; the empty subscriber ignores the result, including any error. A null or empty list
     * clears the cache instead.
     */
    private void cacheAndLoadArticles() {
        if (splashImages != null && splashImages.size() != 0) {
            try {
                PreferenceStore.getInstance().putString("splash_info", StringUtil.serializeToBase64(splashImages));
                ArrayList<Integer> ids = new ArrayList<>();
                for (SplashImage splashImage : splashImages) {
                    ids.add(splashImage.getHandpick_id());
                }
                ArticleRepository.getInstance()
                        .fetchArticlesByIds(ids)
                        .subscribe(new Subscriber<List<Article>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(List<Article> articles) {

                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            this.clearCachedSplash();
        }
    }

    // Update splash info
    public void preloadSplash() {
       // Fetches the list, then downloads each chosen entry's file only if the cache lacks it.
       // Video is checked before image, so an entry with a video never has its image fetched here.
       // Errors from the list or the downloads end in the empty subscriber.
       buildSplashObservable().flatMap(new Func1<SplashImage, Observable<SplashImage>>() {
           @Override
           public Observable<SplashImage> call(SplashImage splash) {
              // This order matches downloadSplash, which also takes the video URL when present, so
              // the file checked here is the one it writes.
              if (splash.hasVideo()) {
                  File video = getCacheFile(splash.getVideo(), splash.getVersion());
                  if (!video.exists()) {
                      return downloadSplash(splash);
                  }
              } else if (splash.hasImage()) {
                  File image = getCacheFile(splash.getImage(), splash.getVersion());
                  if (!image.exists()) {
                      return downloadSplash(splash);
                  }
              }
              return Observable.just(splash);
            }
       }).subscribeOn(rx.schedulers.Schedulers.io())
               .observeOn(rx.schedulers.Schedulers.io())
               .subscribe(new Subscriber<SplashImage>() {
                   @Override
                   public void onCompleted() { }

                   @Override
                   public void onError(Throwable e) { }

                   @Override
                   public void onNext(SplashImage splashImage) { }
               });
    }

    /**
     * Deletes every cache file whose name does not start with the md5 name of some listed entry's
     * image or video. A null list skips the cleanup; an empty list deletes every file. It runs
     * from doOnCompleted when the list stream ends, independent of the downloads chained after it.
     */
    private void deleteOutdatedFiles() {
        File[] files = cacheDir.listFiles();
        if (files != null && splashImages != null) {
            for (File file : files) {
                boolean matchImage = false;
                boolean matchVideo = false;
                for (SplashImage splashImage : splashImages) {
                    if (splashImage != null && cacheDir != null) {
                        String imageName = getCacheFileName(splashImage.getImage(), splashImage.getVersion());
                        String videoName = getCacheFileName(splashImage.getVideo(), splashImage.getVersion());
                        if (!TextUtils.isEmpty(imageName)) {
                            // A prefix match, not equality, counts as a match. The flags are
                            // overwritten for each entry, and the loop stops at the first hit.
                            matchImage = file.getName().startsWith(imageName);
                        }
                        if (!TextUtils.isEmpty(videoName)) {
                            matchVideo = file.getName().startsWith(videoName);
                        }

                        if (matchImage || matchVideo) {
                            break;
                        }
                    }
                }
                if (!matchImage && !matchVideo) {
                    file.delete();
                }
            }
        }
    }

    // React to splash info outdated
    public void deleteUnmatchedFiles() {
        // Uses the same matching as deleteOutdatedFiles, but the list is iterated without a null
        // check, so init must have run and a list must be set before calling.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean matchImage = false;
                boolean matchVideo = false;
                for (SplashImage splashImage : splashImages) {
                    if (splashImage != null && cacheDir != null) {
                        String imageName = getCacheFileName(splashImage.getImage(), splashImage.getVersion());
                        String videoName = getCacheFileName(splashImage.getVideo(), splashImage.getVersion());
                        if (!TextUtils.isEmpty(imageName)) {
                            matchImage = file.getName().startsWith(imageName);
                        }
                        if (!TextUtils.isEmpty(videoName)) {
                            matchVideo = file.getName().startsWith(videoName);
                        }

                        if (matchImage || matchVideo) {
                            break;
                        }
                    }
                }
                // Not splash file
                if (!matchImage && !matchVideo) {
                    file.delete();
                }
            }
        }
    }

    public void loadSplashAfterDelay(long delayMillis) {
       // delaySubscription postpones the API request itself by delayMillis. Results arrive on the
       // main thread, where items are ignored and errors are only printed.
       buildPreloadObservable()
            .delaySubscription(delayMillis, TimeUnit.MILLISECONDS)
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Observer<SplashImage>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(SplashImage splashImage) {

                }
            });
    }

    // 仅预加载，若异常则仅捕捉
    private Observable<SplashImage> buildPreloadObservable() {
        // Makes the same per-entry download choice as preloadSplash, but returns the stream
        // unsubscribed so the caller picks the delay and the thread to observe on.
        return buildSplashObservable().flatMap(new Func1<SplashImage, Observable<SplashImage>>() {
            @Override
            public Observable<SplashImage> call(SplashImage splash) {
                if (splash.hasVideo()) {
                    File video = getCacheFile(splash.getVideo(), splash.getVersion());
                    if (!video.exists()) {
                        return downloadSplash(splash);
                    }
                } else if (splash.hasImage()) {
                    File image = getCacheFile(splash.getImage(), splash.getVersion());
                    if (!image.exists()) {
                        return downloadSplash(splash);
                    }
                }
                return Observable.just(splash);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }


    private Observable<SplashImage> buildSplashObservable() {
        // Turns the API response into a stream of the chosen entries, setting splashImages along
        // the way. On completion the cache is pruned and the list stored; on error, including the
        // no-match case, the stored list is cleared.
        return getSplashApi()
            .getSplashImages()
            .flatMap(new Func1<List<SplashImage>, Observable<SplashImage>>() {
                @Override
                public Observable<SplashImage> call(List<SplashImage> splashImages) {
                    // The previous list is replaced after grouping, so entries from an earlier
                    // fetch never mix with this one.
                    if (splashImages != null) {
                        // Collect new splash info apart from the shown list
                        final ArrayList<SplashImage> selected = new ArrayList<>();
                        // Android 返回多种规格物料，这里区分开供选择使用
                        HashMap<String, List<SplashImage>> displayMap = new HashMap<>();
                        // The loops below group valid entries by spec; when the iterator runs out,
                        // the spec-selection block runs and returns.
                        Iterator<SplashImage> iterator = splashImages.iterator();
                        // Cache splash info into category
                        while (true) {
                            SplashImage splash;
                            // Skips entries whose isValid is false, so they are never grouped.
                            do {
                                if (!iterator.hasNext()) {
                                    // For example, with preferences [ad21601080, ad19201080] and
                                    // valid entries of two ad19201080 and one ad21601080, only the
                                    // ad21601080 entry is selected. Specs not in the preference
                                    // list are grouped but never chosen.
                                    Iterator<String> spec = SplashServer.this.preferredSpecs.iterator();
                                    while (spec.hasNext()) {
                                        String iSpec = spec.next();
                                        List<SplashImage> targetSplash = displayMap.get(iSpec);
                                        if (targetSplash != null && targetSplash.size() > 0) {
                                            selected.addAll(targetSplash);
                                            // This break leaves only the spec loop, so the entries
                                            // of just one spec are taken.
                                            break;
                                        }
                                    }

                                    if (selected.size() == 0) {
                                        // No entry matches any preferred spec. The error reaches
                                        // doOnError below, which clears the cached list.
                                        return Observable.error(new IllegalStateException("SplashServer: no splash info for android"));
                                    }

                                    // The parameter shadows the field, hence the qualified name.
                                    SplashServer.this.splashImages = selected;
                                    return Observable.from(selected);
                                }

                                splash = iterator.next();
                            } while (!splash.isValid());

                            String spec = splash.getSpec();
                            List<SplashImage> targetSplash = displayMap.get(spec);
                            if (targetSplash == null) {
                                targetSplash = new ArrayList<>();
                                displayMap.put(spec, targetSplash);
                            }
                            targetSplash.add(splash);
                        }
                    }
                    // A null response completes with no items, so the completion step still runs
                    // against whatever list was set before.
                    return Observable.empty();
                }
            }).doOnCompleted(new rx.functions.Action0() {
                @Override
                public void call() {
                    SplashServer.this.deleteOutdatedFiles();
                    SplashServer.this.cacheAndLoadArticles();
                }
            }).doOnError(new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    clearCachedSplash();
                }
            });
    }

    // 挑选可供使用的开屏页
    public SplashImage getCurrentSplash() {
        // Reads the volatile field once so the size checks and the gets use the same list.
        ArrayList<SplashImage> splashImages = this.splashImages;
        if (splashImages == null || splashImages.size() == 0) {
            return null;
        }
        SplashImage splashImage = null;
        // Only chose one, just use it
        if (splashImages.size() == 1) {
            // A single entry is returned even if its files are not cached.
            splashImage = splashImages.get(0);
        }
        // Two splash info
        else if (splashImages.size() == 2) {
            // Make both splash can be shown
            int index = (int) (System.currentTimeMillis() % 2);
            // Even or odd current milliseconds picks either entry; for example, a time ending in 7
            // picks index 1.
            splashImage = splashImages.get(index);
            // If the target image or video has not been cached, use counterpart
            if (!hasImageCached(splashImage) && !hasVideoCached(splashImage)) {
                // The other entry is used without checking its cache. Lists of three or more
                // entries skip both branches and return null.
                splashImage = splashImages.get(1 - index);
            }
        }
        return splashImage;
    }

    /**
     * Returns the expected path whether or not the file exists, or null for a null entry;
     * hasImageCached tells whether it is there.
     */
    public File getImageFile(SplashImage splash) {
        File cacheFile = null;
        if (splash != null) {
            cacheFile = getCacheFile(splash.getImage(), splash.getVersion());
        }
        return cacheFile;
    }

    public File getVideoFile(SplashImage splash) {
        File cacheFile = null;
        if (splash != null) {
            cacheFile = getCacheFile(splash.getVideo(), splash.getVersion());
        }
        return cacheFile;
    }

    /**
     * False for a null entry or one without a video; otherwise it reports whether the md5-named
     * file exists.
     */
    public boolean hasVideoCached(SplashImage splash) {
        boolean hasCached;
        if (splash != null && splash.hasVideo()) {
            File file = getCacheFile(splash.getVideo(), splash.getVersion());
            hasCached = file.exists();
        } else {
            hasCached = false;
        }
        return hasCached;
    }

    public boolean hasImageCached(SplashImage splash) {
        boolean hasCached;
        if (splash != null && splash.hasImage()) {
            File file = getCacheFile(splash.getImage(), splash.getVersion());
            hasCached = file.exists();
        } else {
            hasCached = false;
        }
        return hasCached;
    }

    /**
     * Returns the entry's own time value, or 0 for null.
     */
    public int getDisplayTime(SplashImage splash) {
        if (splash == null) {
            return 0;
        }
        return splash.getTime();
    }

    /**
     * Downloads one entry's file on an io thread. On success it emits the entry and completes; on
     * any failure it emits a NetworkErrorException.
     */
    private Observable<SplashImage> downloadSplash(final SplashImage splash) {
        return Observable.create(new Observable.OnSubscribe<SplashImage>() {
            @Override
            public void call(Subscriber<? super SplashImage> n) {
                try {
                    // An entry with neither an image nor a video fails at once, without opening a
                    // connection.
                    if (splash == null || (!splash.hasImage() && !splash.hasVideo())) {
                        n.onError(new IllegalArgumentException("SplashServer downloadImage url is null"));
                        return;
                    }
                    // Video wins over image, matching the order preloadSplash checks in.
                    String url = splash.getVideo();
                    if (TextUtils.isEmpty(url)){
                        url = splash.getImage();
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection != null) {
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            connection.connect();
                            inputStream = connection.getInputStream();
                            File targetFile = getCacheFile(url, splash.getVersion());
                            // Bytes go to a tmp_ file first and are renamed at the end, so the
                            // final name that the cache checks look for appears only after a full
                            // copy.
                            File tmpFile = getTempFile(targetFile);
                            outputStream = new FileOutputStream(tmpFile);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                            // Closed before the rename so the data is written out; the second
                            // close in the finally block is then harmless.
                            outputStream.close();
                            tmpFile.renameTo(targetFile);
                        } finally {
                            closeQuietly(outputStream);
                            closeQuietly(inputStream);
                            connection.disconnect();
                        }
                        // Emitted after the finally block, so the entry is reported only once the
                        // streams and connection are released.
                        n.onNext(splash);
                        n.onCompleted();
                    } else {
                        n.onError(new NetworkErrorException("下载url=" + url + "失败 connection==null"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    n.onError(new NetworkErrorException("下载" + splash + "失败 " + exception.getMessage()));
                }

            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * The name hashes the URL plus the version, so a new version of the same URL gets a new file
     * and the old one stops matching in deleteOutdatedFiles. For example, URL u with version 3
     * hashes the string u_3.
     */
    private File getCacheFile(@NonNull String url, int version) {
        return new File(cacheDir, md5(url + "_" + version));
    }

    private String getCacheFileName(@NonNull String url, int version) {
        return md5(url + "_" + version);
    }

    /**
     * Same folder, with a tmp_ prefix.
     */
    private File getTempFile(File file) {
        String tmpFileName = "tmp_" + file.getName();
        return new File(cacheDir, tmpFileName);
    }

    /**
     * Close errors are ignored so that cleanup in a finally block cannot replace the real outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the hex MD5 of the string. An empty or null path gives an empty string, and if MD5
     * is unavailable the path itself is returned.
     */
    private static String md5(String path) {
        String md5String;
        if (TextUtils.isEmpty(path)) {
            md5String = "";
        } else {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] builder = md5.digest(path.getBytes());
                StringBuilder stringBuilder = new StringBuilder();
                byte[] digestBytes = builder;
                int length = builder.length;

                for (int i = 0; i < length; ++i) {
                    byte b = digestBytes[i];
                    // Masking turns the signed byte into 0 to 255; for example, -1 becomes 255 and
                    // prints ff. Values under 16 get a leading zero, so 10 prints 0a, and the 16
                    // digest bytes always give 32 hex digits.
                    int value = b & 255;
                    if (value < 16) {
                        stringBuilder.append(0);
                    }

                    stringBuilder.append(Integer.toHexString(value));
                }

                md5String = stringBuilder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                md5String = path;
            }
        }
        return md5String;
    }

    public static class InstanceHolder {
        public static SplashServer INSTANCE = new SplashServer();
    }

    public interface SplashImageProvider {
        SplashImage getSplashImage();
    }
}
