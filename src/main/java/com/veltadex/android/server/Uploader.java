/*
 * Uploads bytes, a file or a path string to Qiniu storage and exposes each upload as an RxJava
 * Observable. Every public upload first asks the app's API for an upload token, passing the
 * current user's access token. It then hands that token, the data and an optional key to a nested
 * factory that wraps the Qiniu put call. One UploadManager, built once by the singleton, serves
 * all uploads. Results arrive as UploadResult objects that carry Qiniu's ResponseInfo and JSON
 * reply.
 */
package com.veltadex.android.server;

import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.QiniuApi;
import com.veltadex.android.model.DefaultResult;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploader {

    /**
     * The holder class is loaded only on the first getInstance call, so the Uploader and its
     * UploadManager are built lazily. The JVM's class initialization guarantees a single instance
     * across threads.
     */
    private static class InstanceHolder {
        public static final Uploader INSTANCE = new Uploader();
    }

    public static Uploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shared by every upload; it is set once in the constructor and never replaced.
     */
    private UploadManager uploadManager;

    private Uploader() {
        // The setting qiniu.upload.host, when present, names the upload host (a stand-in server).
        String uploadHost = System.getProperty("qiniu.upload.host");
        // With no property set, Qiniu's default configuration is used. Otherwise a FixedZone
        // holding only that one host string is used, so every put goes there.
        uploadManager = uploadHost == null ? new UploadManager()
                : new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{uploadHost})).build());
    }

    /**
     * Uploads an in-memory byte array with no key. The access token is read when this method is
     * called, not when the Observable is subscribed, so a token change in between is not seen. The
     * Qiniu put starts only after the token reply arrives.
     */
    public Observable<UploadResult> upload(final byte[] data) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        // Only the data field is taken, and whatever it holds, even null, is
                        // passed on as the upload token.
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        // Each token yields a fresh UploadOptions and a new put; the null key is
                        // passed through as is.
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, null, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Same flow as the byte-array overload, but Qiniu reads the content from the given File.
     */
    public Observable<UploadResult> upload(final File data) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, null, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Same flow; the String goes to the String overload of UploadManager.put, which Qiniu treats
     * as a file path rather than as content.
     */
    public Observable<UploadResult> upload(final String data) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, null, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Keyed variant: the caller's key is passed to put instead of null; otherwise identical to
     * upload(byte[]).
     */
    public Observable<UploadResult> upload(final byte[] data, final String key) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, key, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Keyed variant of the File upload; the key is handed to put unchanged.
     */
    public Observable<UploadResult> upload(final File data, final String key) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, key, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Keyed variant of the path upload; the key is handed to put unchanged.
     */
    public Observable<UploadResult> upload(final String data, final String key) {
        return ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(AuthManager.getInstance().getAccessToken())
                .map(new Func1<DefaultResult<String>, String>() {
                    @Override
                    public String call(DefaultResult<String> accessTokenResult) {
                        return accessTokenResult.getData();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(String token) {
                        return UploadFactory.createUploadObservable(
                                uploadManager,
                                data, key, token,
                                new UploadOptions(null, null, false, null, null)
                        );
                    }
                });
    }

    /**
     * Static helpers that turn one Qiniu put into a single-item Observable. The private
     * constructor throws, so not even reflection can create an instance.
     */
    static final class UploadFactory {

        private UploadFactory() {
            throw new AssertionError("No instances.");
        }

        public static Observable<UploadResult> createUploadObservable(
                final UploadManager uploadManager,
                final byte[] data,
                final String key,
                final String token,
                final UploadOptions uploadOptions) {
            // The Observable is cold: nothing is uploaded until subscription. Each subscription
            // starts its own put with the same data, key and token.
            return Observable.create(new Observable.OnSubscribe<UploadResult>() {
                @Override
                public void call(final Subscriber<? super UploadResult> subscriber) {
                    UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            // Emits exactly one result and then completes. onError is never
                            // called, so a failed upload still arrives through onNext and callers
                            // must inspect ResponseInfo. Unsubscribing only skips the emission;
                            // nothing here stops the put.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(new UploadResult(key, info, response));
                                subscriber.onCompleted();
                            }
                        }
                    };
                    uploadManager.put(data, key, token, upCompletionHandler, uploadOptions);
                }
            });
        }

        public static Observable<UploadResult> createUploadObservable(
                final UploadManager uploadManager,
                final File data,
                final String key,
                final String token,
                final UploadOptions uploadOptions) {
            // Same as the byte-array version, except that put reads the content from a File.
            return Observable.create(new Observable.OnSubscribe<UploadResult>() {
                @Override
                public void call(final Subscriber<? super UploadResult> subscriber) {
                    UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(new UploadResult(key, info, response));
                                subscriber.onCompleted();
                            }
                        }
                    };
                    uploadManager.put(data, key, token, upCompletionHandler, uploadOptions);
                }
            });
        }

        public static Observable<UploadResult> createUploadObservable(
                final UploadManager uploadManager,
                final String data,
                final String key,
                final String token,
                final UploadOptions uploadOptions) {
            // Same as the byte-array version, except that put receives the String as a file path.
            return Observable.create(new Observable.OnSubscribe<UploadResult>() {
                @Override
                public void call(final Subscriber<? super UploadResult> subscriber) {
                    UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(new UploadResult(key, info, response));
                                subscriber.onCompleted();
                            }
                        }
                    };
                    uploadManager.put(data, key, token, upCompletionHandler, uploadOptions);
                }
            });
        }

    }

    /**
     * Immutable holder of one upload outcome. The key field holds the key Qiniu's callback
     * reported and is read only by toString.
     */
    public static class UploadResult {

        private final ResponseInfo info;
        private final String key;
        private final JSONObject response;

        public UploadResult(String key, ResponseInfo info, JSONObject response) {
            this.info = info;
            this.key = key;
            this.response = response;
        }

        public ResponseInfo getInfo() {
            return info;
        }

        /**
         * Returns the key from the server's JSON reply, not the stored key field. It yields null
         * when response is null or has no "key" entry, since the JSONException is swallowed.
         * Example: a reply of {"key":"a.png"} gives "a.png".
         */
        public String getKey() {
            String key = null;
            try {
                key = response == null ? null : response.getString("key");
            } catch (JSONException e) {
                // ignored
            }
            return key;
        }

        public JSONObject getResponse() {
            return response;
        }

        @Override
        public String toString() {
            return "UpCompletionEvent{" +
                    "info=" + info +
                    ", key='" + key + '\'' +
                    ", response=" + response +
                    '}';
        }

    }

}
