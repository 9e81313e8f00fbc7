package com.veltadex.android.core.util;

import b.ac;
import b.ad;
import b.ae;
import b.af;
import b.w;
import b.x;
import b.z;

import e.g_2;
import e.n;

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
     * Shared by every instance and created by the first constructor call. Later instances reuse
     * them.
     */
    private static z httpClient;
    private static HashMap<String, String> commonHeaders;

    /**
     * Each instance holds one request builder and one body, so one instance describes one request.
     */
    private ac.a_2 requestBuilder;
    private ad requestBody;

    public ApiClient() {
        initClient();
        requestBuilder = new ac.a_2();
    }

    private void initClient() {
        if (commonHeaders == null) {
            commonHeaders = createDefaultHeaders();
        }
        if (httpClient == null) {
            httpClient = new z.a_2()
                    .b(new TimingInterceptor())
                    .c();
        }
    }

    public ApiClient setUrl(String url) {
        requestBuilder.a(url);
        return this;
    }

    public ApiClient addHeader(String key, String value) {
        requestBuilder.b(key, value);
        return this;
    }

    public ApiClient setJsonBody(JSONObject jsonObject) {
        requestBody = ad.a(x.a(JSON_MEDIA_TYPE), jsonObject.toString());
        return this;
    }

    /**
     * The method depends only on whether setJsonBody was called: with a body it is POST, otherwise
     * GET.
     */
    public g_2<af> execute() {
        if (requestBody != null) {
            return send(HttpMethod.METHOD_POST);
        } else {
            return send(HttpMethod.METHOD_GET);
        }
    }

    /**
     * The stored body is handed to the builder only for "POST". Any other method string sends
     * without it.
     */
    public g_2<af> send(String method) {
        if (HttpMethod.METHOD_POST.equals(method)) {
            requestBuilder.a(requestBody);
        }
        return g_2.a(new g_2.a_2<af>() {
            @Override
            public void a(final n<? super af> subscriber) {
                // Common headers are applied each time this callback runs.
                applyHeaders();
                ac request = requestBuilder.d();
                b.e_2 call = httpClient.a(request);
                try {
                    ae response = call.b();
                    if (response.d()) {
                        subscriber.a_(response.h());
                        subscriber.m_();
                    } else {
                        subscriber.a(new d.a.a.e_2(d.m.a(response.c(), response.h())));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public z getHttpClient() {
        return httpClient;
    }

    /**
     * 将公共 Headers 添加到请求中
     */
    private void applyHeaders() {
        Iterator it = commonHeaders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            requestBuilder.b((String) pairs.getKey(), (String) pairs.getValue());
        }
    }

    /**
     * Returns an empty map, so no common headers are added unless a subclass overrides this. It is
     * called only from the constructor that first finds commonHeaders null.
     */
    public HashMap<String, String> createDefaultHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        return headers;
    }

    /**
     * 用于耗时统计的 Interceptor
     */
    public static class TimingInterceptor implements w {

        @Override
        public ae a(w.a_2 chain) throws IOException {
            ac request = chain.a();
            long startNs = System.nanoTime();
            ae response = chain.a(request);
            long endNs = System.nanoTime();
            return response;
        }

    }

}
