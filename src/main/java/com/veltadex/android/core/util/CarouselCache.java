/*
 * Keeps the carousel list and the articles it points to in static memory, and the carousel images
 * as files in the app cache. refresh chains the steps: load items from the API, keep the valid
 * ones, persist them through saveToPreferences, fetch their articles into the articles map, then
 * make sure every picture is on disk. loadFromPreferences restores the list saved by that step,
 * and getCarouselItems, getArticle and getArticleIds read the shared state. Image files are named
 * by the MD5 hex of their URL, so isCached, getCacheFile and downloadImage all agree on the same
 * path for one URL.
 */
package com.veltadex.android.core.util;

import android.accounts.NetworkErrorException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CarouselItem;
import com.veltadex.android.server.AuthManager;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 轮播图的文章和图片缓存
 */
public class CarouselCache {

    /**
     * Null until loadFromPreferences or refresh sets it; it holds every valid item, including ads.
     */
    private static ArrayList<CarouselItem> carouselItems;
    /**
     * Article cache keyed by article id, filled by fetchArticles; a later article with the same id
     * overwrites the earlier one.
     */
    private static SparseArray<Article> articles = new SparseArray<>();

    public static ArrayList<CarouselItem> getCarouselItems() {
        // In pure mode a new list without items whose article category is "ad" (any case) is
        // returned; otherwise the shared list itself, possibly null, so callers changing it change
        // the cache.
        if (AppSettings.isPureMode() && carouselItems != null) {
            ArrayList<CarouselItem> t = new ArrayList<>();
            for (int i = 0; i < carouselItems.size(); i++) {
                Article article = carouselItems.get(i).getArticle();
                if (article != null && "ad".equalsIgnoreCase(article.getCategory())) {
                    continue;
                }
                t.add(carouselItems.get(i));
            }
            return t;
        } else {
            return carouselItems;
        }
    }

    public static void loadFromPreferences() {
        try {
            // The same "carouses_info" key is written by saveToPreferences; an empty or absent
            // value leaves the in-memory list untouched.
            String t = PreferenceStore.getInstance().getStringOrDefault("carouses_info", "");
            if (!TextUtils.isEmpty(t)) {
                // A failed deserialization is only printed, so the previous list, or null, stays
                // in place.
                carouselItems = (ArrayList<CarouselItem>) StringUtil.deserializeFromBase64(t);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void saveToPreferences(ArrayList<CarouselItem> carouselItems) {
        try {
            // Memory is updated before serializing, so even if writing the preference fails the
            // current session sees the new list.
            CarouselCache.carouselItems = carouselItems;
            String t = StringUtil.serializeToBase64(carouselItems);
            PreferenceStore.getInstance().putString("carouses_info", t);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新轮播图
     */
    public static Observable<List<File>> refresh() {
        // Each stage runs only when subscribed; a failure of the item request itself reaches the
        // subscriber, while fetchArticles never fails and failed images come back as empty-path
        // Files.
        return ApiClient.getInstance().getService(FlowingBoardApi.class).getCarouselItems()
                .flatMap(new Func1<List<CarouselItem>, Observable<ArrayList<CarouselItem>>>() {
                    @Override
                    public Observable<ArrayList<CarouselItem>> call(List<CarouselItem> carouselItemsList) {
                        // 过滤无效的取值
                        ArrayList<CarouselItem> items = new ArrayList<>();
                        for (CarouselItem item : carouselItemsList) {
                            // Only items passing isValid are cached or fetched; an API list with
                            // no valid items persists an empty list and ends with an empty list of
                            // files.
                            if (item.isValid()) {
                                items.add(item);
                            }
                        }
                        // 缓存一下carousel的item
                        saveToPreferences(items);
                        return fetchArticles(items);
                    }
                })
                .flatMap(new Func1<ArrayList<CarouselItem>, Observable<List<File>>>() {
                    @Override
                    public Observable<List<File>> call(ArrayList<CarouselItem> carouselModels) {
                        return downloadPictures(carouselModels);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 利用article ID批量获取article，缓存article 数据
     */
    public static Observable<ArrayList<CarouselItem>> fetchArticles(final ArrayList<CarouselItem> items) {
        // Null or empty input short-circuits to an empty list without any request.
        if (items == null || items.size() == 0) {
            return Observable.just(new ArrayList<CarouselItem>());
        }
        return Observable.create(new Observable.OnSubscribe<ArrayList<CarouselItem>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<CarouselItem>> subscriber) {
                List<Integer> articleIds = new ArrayList<>();
                for (CarouselItem item : items) {
                    int article_id = item.getArticle_id();
                    // Ids of zero or below are skipped, so items without an article do not reach
                    // the batch request.
                    if (article_id > 0) {
                        articleIds.add(article_id);
                    }
                }
                if (articleIds.size() > 0) {
                    ApiClient.getInstance().getService(HandpickApi.class)
                            .getArticlesByIds(AuthManager.getInstance().getAccessToken(), articleIds)
                            .subscribe(new Subscriber<List<Article>>() {
                                @Override
                                public void onNext(List<Article> articles) {
                                    // Every non-null article is cached by id before the original
                                    // item list is passed on, so subscribers can call getArticle
                                    // as soon as they get the list.
                                    onArticlesLoaded(articles);
                                }

                                @Override public void onCompleted() {
                                    subscriber.onCompleted();
                                }

                                @Override public void onError(Throwable e) {
                                    subscriber.onError(e);
                                }

                                public void onArticlesLoaded(List<Article> articleModels) {
                                    if (articleModels != null) {
                                        for (Article model : articleModels) {
                                            if (model != null) {
                                                articles.put(model.getId(), model);
                                            }
                                        }
                                    }
                                    subscriber.onNext(items);
                                }
                            });
                    return;
                }
                // With no usable id the error is only used to reach onErrorResumeNext below.
                subscriber.onError(new IllegalArgumentException("CarouselUtil getArticle [no article id]"));
            }
        })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends ArrayList<CarouselItem>>>() {
                    @Override
                    public Observable<? extends ArrayList<CarouselItem>> call(Throwable throwable) {
                        throwable.printStackTrace();
                        // Any failure, network or missing ids, is printed and turned into the
                        // untouched item list, so refresh always goes on to download pictures.
                        return Observable.just(items);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 下载图片
     * @param items CarouselItem
     * @return 本地图片asset路径列表
     */
    public static Observable<List<File>> downloadPictures(List<CarouselItem> items) {
        final List<Observable<File>> observableList = new ArrayList<>();
        final List<File> cache = new ArrayList<>();

        for (CarouselItem item : items) {
            // Items whose picture file already exists are reused without a request; the rest each
            // get one download observable.
            if (!isCached(item.getPicture())) {
                observableList.add(downloadImage(item.getPicture()));
            } else {
                File file = getCacheFile(item.getPicture());
                cache.add(file);
            }
        }

        // When everything is cached, or items is empty, the cached list is emitted at once; this
        // also keeps buffer from being called with a count of zero, which it rejects.
        if (observableList.size() == 0) {
            return Observable.just(cache);
        } else {
            // Every download emits exactly one File, failed ones included, so merging them with
            // the cached files gives items.size() values and buffer collects them into one list.
            // Example: three items with one cached emit two downloads plus one cached file, giving
            // one list of three. Merge passes values on as they arrive, so the list order need not
            // match the item order.
            return Observable.merge(observableList).mergeWith(Observable.from(cache)).buffer(items.size());
        }
    }

    public static Observable<File> downloadImage(final String url) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection != null) {
                        InputStream in = null;
                        FileOutputStream os = null;
                        // The target is the MD5-named cache file for this URL, written directly,
                        // so isCached sees it as soon as it exists.
                        File file = getCacheFile(url);
                        try {
                            // getInputStream throws for error status codes, which sends the
                            // request into the catch block below.
                            connection.connect();
                            in = connection.getInputStream();
                            os = new FileOutputStream(file);

                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                            os.flush();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                            }
                            // The output stream is closed last, and an IOException from it still
                            // reaches the outer catch and removes the file.
                            connection.disconnect();
                            if (os != null) {
                                os.close();
                            }
                        }

                        subscriber.onNext(file);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new NetworkErrorException("下载url=" + url + "失败 connection==null"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 删除这个坏文件
                    File file = getCacheFile(url);
                    // Deleting the partial file keeps isCached from treating a broken download as
                    // cached, so the next call retries it.
                    if (file.exists()) {
                        file.delete();
                    }
                    subscriber.onError(new NetworkErrorException("下载url=" + url + "失败 " + e.getMessage()));
                }
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends File>>() {
            @Override public Observable<? extends File> call(Throwable throwable) {
                // Errors are replaced by a File with an empty path so each image always emits one
                // value, which downloadPictures relies on for its buffer count.
                return Observable.just(new File(""));
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Only checks that the file exists; its size and content are not checked.
     */
    public static boolean isCached(@NonNull String url) {
        File file = getCacheFile(url);
        return file.exists();
    }

    public static File getCacheFile(@NonNull String url) {
        File file = new File(getCacheDir(), md5(url));
        return file;
    }

    public static String getCacheDir() {
        // The folder sits inside the app cache directory, which the system may clear, so isCached
        // can turn false between runs.
        String folder = VeltadexHandpick.context.getCacheDir() + File.separator + "carousel_image";
        File dir = new File(folder);
        if (!dir.exists()) {
            // mkdir creates only the last level, which is enough because the app cache directory
            // already exists; this runs on every call through getCacheFile.
            dir.mkdir();
        }

        return folder;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or the
     * input unchanged if MD5 is unavailable.
     */
    public static String md5(@NonNull String string) {
        String result = string;
        try {
            // Create Hash of MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = digest.digest(string.getBytes());

            // Create Hex String
            StringBuilder builder = new StringBuilder();
            for (byte b : digestBytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and values under 0x10 get
                // a leading zero so each byte takes two characters, e.g. 0x0A becomes "0a", not
                // "a".
                int i = b & 0xFF;
                if (i < 0x10) {
                    builder.append('0');
                }
                builder.append(Integer.toHexString(i));
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static Article getArticle(int articleId) {
        // Returns null for ids that fetchArticles has not cached in this process, since the map is
        // not persisted.
        return articles.get(articleId);
    }

    public static Set<Integer> getArticleIds() {
        // Built from the unfiltered list, so ad items are included; duplicates collapse in the
        // set, and ids of zero or below are kept, unlike in fetchArticles.
        Set<Integer> articleIds = new HashSet<>();
        if (carouselItems == null || carouselItems.size() == 0) {
            return articleIds;
        }

        for (CarouselItem carouselItem : carouselItems) {
            articleIds.add(carouselItem.getArticle_id());
        }
        return articleIds;
    }
}
