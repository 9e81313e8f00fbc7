/*
 * Holds the process-wide Retrofit setup: one OkHttpClient whose interceptors add shared headers to
 * every request and rewrite JSON responses, and a Retrofit built on it for the base URL chosen by
 * the static host switches. Service interfaces are created once and cached per class. resetBaseUrl
 * and rebuild replace the Retrofit and drop the cache while the client and its headers stay.
 * addCommonParam(s) may be called at any time, because the interceptor reads the shared map on
 * each request.
 */
package com.veltadex.android.core.net;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
	
	public static final String SCHEME = "http";
	
    public static final String HOST = "api.example";

    public static final String DEBUG_HOST_FORMAT = "api.%s.example:15000";
	
	public static final String PATH_SEPARATOR = "/";

	/**
	 * Static switches read only by buildBaseUrl, which runs in the constructor and in rebuild(),
	 * so a change affects requests only after rebuild(); debugEnvIndex must be 0 or 1 to index
	 * DEBUG_ENVS.
	 */
	public static boolean useDebugHost = false;
	public static final String[] DEBUG_ENVS = {"qa01", "qa05"};
	public static int debugEnvIndex = 0;

	
	private Retrofit retrofit;
	
	private OkHttpClient httpClient;

    /**
     * Maps a service interface to its Retrofit proxy; a proxy is bound to the Retrofit that
     * created it, which is why the map is cleared whenever the Retrofit is replaced.
     */
    private Map<Class<?>, Object> serviceCache;

    /**
     * Sent as request headers by CommonParamsInterceptor; a concurrent map because OkHttp threads
     * iterate it while callers may add entries.
     */
    private Map<String, String> commonParams;

	
	private ApiClient() {
		// Application interceptors run in the order added: CommonParamsInterceptor sets the
		// headers, then UnwrapResultInterceptor rewrites the body returned from the network.
		// TimingInterceptor sits at the network level, and OkHttp consults TokenAuthenticator on a
		// 401 response.
		httpClient = new OkHttpClient.Builder()
                // common params
                .addInterceptor(new CommonParamsInterceptor())
                .addNetworkInterceptor(new TimingInterceptor())
                // unwrap result
                .addInterceptor(new UnwrapResultInterceptor())
                // auth failed
                .authenticator(new TokenAuthenticator())
                .build();

		// httpClient has to exist before this call, since createRetrofit attaches it.
		createRetrofit(buildBaseUrl());
		serviceCache = new HashMap<>();

        commonParams = new ConcurrentHashMap<>();
	}

	private static class SingletonHolder {
		/**
		 * Built on the first getInstance() call through class initialization, which the JVM runs
		 * once even under concurrent calls.
		 */
		public static ApiClient INSTANCE = new ApiClient();
	}

	public static ApiClient getInstance() {
		return SingletonHolder.INSTANCE;
	}

    public void addCommonParams(Map<String, String> params) {
        commonParams.putAll(params);
    }

    public void addCommonParam(String key, String value) {
        commonParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
	public  <T> T getService(Class<T> service) {
        Object obj;
        if (serviceCache.containsKey(service)) {
            obj = service.cast(serviceCache.get(service));
        } else {
            obj = retrofit.create(service);
            serviceCache.put(service, obj);
        }
        return (T) obj;
    }

    public void release() {
        retrofit = null;
        serviceCache.clear();
        serviceCache = null;
    }

    public void resetBaseUrl(String baseUrl) {
        // Cached proxies still point at the old Retrofit, so they are dropped before the new one
        // is built; the same httpClient is reused, keeping the interceptors and common headers.
        serviceCache.clear();

        createRetrofit(baseUrl);
    }

    public void rebuild() {
        String baseUrl = buildBaseUrl();
        resetBaseUrl(baseUrl);
    }

    public static String buildBaseUrl() {
        String envIndexStr = "";
        if (useDebugHost) {
            envIndexStr = String.format(DEBUG_HOST_FORMAT, DEBUG_ENVS[debugEnvIndex]);
        } else {
            envIndexStr = ApiClient.HOST;
        }
        String baseUrl = ApiClient.SCHEME + "://" + envIndexStr + ApiClient.PATH_SEPARATOR;
        if (!baseUrl.endsWith(ApiClient.PATH_SEPARATOR)) {
            baseUrl = baseUrl + ApiClient.PATH_SEPARATOR;
        }
        return baseUrl;
    }

    private void createRetrofit(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    class TimingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long t1 = System.nanoTime();
            // As a network interceptor it wraps each network attempt, so the two readings bracket
            // only the network exchange.
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            return response;
        }
    }

    class CommonParamsInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            // Each common param becomes a header, and header() replaces any header of the same
            // name that the request already had.
            Set<String> keys = commonParams.keySet();
            for (String key : keys) {
                builder.header(key, commonParams.get(key));
            }
            Request request = builder.build();
            return chain.proceed(request);
        }
    }

	
	class UnwrapResultInterceptor implements Interceptor {

		@Override
	    public Response intercept(Chain chain) throws IOException {
	        Request request = chain.request();
	        Response response = chain.proceed(request);
	        // string() reads and closes the body, so every path below has to attach a fresh body
	        // to the response.
	        String body = response.body().string();
	        // JSONObject
	        try {
	        	JSONObject json = new JSONObject(body);
		        // get throws JSONException when "result" is absent, which sends control to the
		        // catch. Example: {"result":{"id":3}} becomes {"id":3}, and {"result":7} is
		        // neither object nor array, so it becomes {"data":7}. A body whose top level isn't
		        // a JSON object also lands in the catch.
		        Object result = json.get("result");
		        if (result != null) {
		        	if (!(result instanceof JSONObject) && !(result instanceof JSONArray)) {
		        		json = new JSONObject();
		        		json.put("data", result);
		        		result = json;
		        	}
		        	ResponseBody rb = ResponseBody.create(response.body().contentType(), result.toString());
		        	response = response.newBuilder().body(rb).build();
		        }
	        }
	        // no "result" object: put the consumed body back unchanged
	        catch (JSONException e) {
	        	response = response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
			}
	        return response;
	    }
		
	}

	
	
}
