/*
 * Builds and sends one HTTP request through OkHttp and exposes it as an RxJava Observable. Callers
 * chain setUrl, addHeader and setJsonBody on an instance, then call execute, which sends POST when
 * a JSON body was set and GET otherwise. Every instance shares one static OkHttpClient and one
 * static map of common headers, both created the first time any ApiClient is constructed. The
 * request runs synchronously when the Observable is subscribed, on whatever thread that
 * subscription happens.
 */
package com.veltadex.android.core.util;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import rx.Observable;
import rx.Subscriber;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 对 OkHttp 的简单封装
 */
public class ApiClient {

    public interface HttpMethod {
        String METHOD_GET = "GET";
        String METHOD_POST = "POST";
    }

    private static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * Shared by all instances; it stays null until the first constructor call, so getHttpClient
     * returns null before then.
     */
    private static OkHttpClient httpClient;
    private static HashMap<String, String> commonHeaders;

    /**
     * Per-instance builder that collects the URL, headers and method; send resets it after each
     * build.
     */
    private Request.Builder requestBuilder;
    private RequestBody requestBody;

    public ApiClient() {
        initClient();
        requestBuilder = new Request.Builder();
    }

    private void initClient() {
        if (commonHeaders == null) {
            commonHeaders = createDefaultHeaders();
        }
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new TimingInterceptor())
                    .build();
        }
    }

    public ApiClient setUrl(String url) {
        requestBuilder.url(url);
        return this;
    }

    public ApiClient addHeader(String key, String value) {
        requestBuilder.addHeader(key, value);
        return this;
    }

    /**
     * Only stores the body; the builder receives it when send is called with POST, so setting a
     * body after execute does not change an Observable already returned.
     */
    public ApiClient setJsonBody(JSONObject jsonObject) {
        requestBody = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonObject.toString());
        return this;
    }

    public Observable<ResponseBody> execute() {
        if (requestBody != null) {
            return send(HttpMethod.METHOD_POST);
        } else {
            return send(HttpMethod.METHOD_GET);
        }
    }

    /**
     * For POST, requestBody must already be set, since OkHttp rejects a POST without a body; the
     * body is attached when this method is called, not when the Observable is subscribed.
     */
    public Observable<ResponseBody> send(String method) {
        if (HttpMethod.METHOD_POST.equals(method)) {
            requestBuilder.post(requestBody);
        }
        return Observable.create(new Observable.OnSubscribe<ResponseBody>() {
            @Override
            public void call(final Subscriber<? super ResponseBody> subscriber) {
                // Snapshot taken before the common headers are added, so the builder can be reset
                // to it afterwards and a second subscription does not append the common headers
                // again. setUrl must have been called, because Request.Builder.build fails without
                // a URL.
                Request base = requestBuilder.build();
                applyHeaders();
                Request request = requestBuilder.build();
                requestBuilder = base.newBuilder();
                okhttp3.Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The body is handed over unread; the subscriber must consume or close it.
                        subscriber.onNext(response.body());
                        subscriber.onCompleted();
                    } else {
                        // Any status outside 200 to 299 reaches onError as a Retrofit
                        // HttpException carrying the status code and the error body.
                        subscriber.onError(new retrofit2.adapter.rxjava.HttpException(retrofit2.Response.error(response.code(), response.body())));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures, timeouts and cancellation reach the subscriber through
                    // onError.
                    subscriber.onError(e);
                }
            }
        });
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * 将公共 Headers 添加到请求中
     */
    private void applyHeaders() {
        Iterator it = commonHeaders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            requestBuilder.addHeader((String) pairs.getKey(), (String) pairs.getValue());
        }
    }

    /**
     * Creates the map stored in commonHeaders; it is called only while that field is null, and the
     * map it returns is empty.
     */
    public HashMap<String, String> createDefaultHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        return headers;
    }

    /**
     * 用于耗时统计的 Interceptor
     */
    public static class TimingInterceptor implements Interceptor {

        /**
         * Reads nanoTime before and after proceeding down the chain and returns the response
         * unchanged. As a network interceptor it runs once for every request that goes over the
         * wire, redirects and retries included.
         */
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            long startNs = System.nanoTime();
            Response response = chain.proceed(request);
            long endNs = System.nanoTime();
            return response;
        }

    }

}
