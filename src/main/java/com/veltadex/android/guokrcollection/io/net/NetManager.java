/*
 * Wraps one Volley request queue and image loader behind a lazily created singleton, turning named
 * API calls into queued HTTP requests. Each API method builds a parameter map and passes it, with
 * a ControlMap key, to requestJson. requestJson looks up the HTTP method and URL and gives the
 * reply to a JsonBackHelper built for the caller's DataBackListener. init must run before any
 * request, because the queue and loader stay null until then. The paged article list serves rows
 * from FeedsDao first and goes to the network only when the database returns none.
 */
package com.veltadex.android.guokrcollection.io.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veltadex.android.guokrcollection.io.DataCenter;
import com.veltadex.android.guokrcollection.io.cache.LruBitmapCache;
import com.veltadex.android.guokrcollection.io.db.dao.FeedsDao;
import com.veltadex.android.guokrcollection.io.net.ControlMap.ControlKey;
import com.veltadex.android.guokrcollection.io.net.helper.APIHelper;
import com.veltadex.android.guokrcollection.io.net.helper.JsonBackHelper;
import com.veltadex.android.guokrcollection.io.net.request.JsonRequestProvider;
import com.veltadex.android.core.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetManager {

    /**
     * Both are created in init, and every request method dereferences one of them.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Context context;



    NetManager() {
    }

    public static NetManager getInstance() {
        return InstanceHolder.holder;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Throws NullPointerException if init has not run yet.
        requestQueue.add(request);
    }


    /**
     * 瀑布流
     *
     * @param since        从某时间戳以来开始，以unix time表示
     * @param dataBackListener
     */
    public void retrieveArticleList(long since, DataBackListener dataBackListener) {

        // The page argument is the count of articles DataCenter already holds. The returned list
        // must be non-null, because size() is called on it at once.
        ArrayList pickEntityList = FeedsDao.queryPage(DataCenter.getInstance().getArticles().size());
        DebugLog.debug("xxxxxxx", "ssssssssssssssss " + pickEntityList.size());
        // Any rows found end the call here through onDateBackByDB, so since is used only when the
        // database returns an empty list.
        if (pickEntityList.size() > 0) {
            dataBackListener.onDateBackByDB(pickEntityList);
        } else {
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("retrieve_type", "by_since");
            maps.put("category", "all");
            maps.put("limit", "20");
            // The unix time is sent as its decimal string, e.g. 1400000000 becomes "1400000000".
            maps.put("since", Long.toString(since));
            maps.put("orientation", "before");
            maps.put("ad", "1");

            requestJson(ControlKey.ARTICLE_LIST, maps, dataBackListener);
        }
    }


    /**
     * 最新
     *
     * @param dataBackListener
     */
    public void retrieveArticleList(DataBackListener dataBackListener) {
        // Unlike the since overload, this skips the database and sends no since or orientation
        // keys.
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("retrieve_type", "by_since");
        maps.put("category", "all");
        maps.put("limit", "20");
        maps.put("ad", "1");

        requestJson(ControlKey.ARTICLE_LIST, maps, dataBackListener);
    }

    /**
     * 文章正文
     *
     * @param articleId Article ID.
     */
    public void retrieveArticleDetail(int articleId, DataBackListener dataBackListener) {
        Map<String, String> maps = new HashMap<String, String>();
        // The int id is sent under pick_id as its decimal string, e.g. 42 becomes "42".
        maps.put("pick_id", Integer.toString(articleId));

        requestJson(ControlKey.ARTICLE_DETAIL, maps, dataBackListener);
    }

    /**
     * 发表评论
     *
     * @param accessToken
     * @param articleId
     * @param content
     * @param dataBackListener
     */
    public void createReply(String accessToken, String articleId, String content,
                            DataBackListener dataBackListener) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("access_token", accessToken);
        maps.put("article_id", articleId);
        maps.put("content", content);

        // ControlMap maps REPLY_CREATE to POST, so the token and content go with a POST request
        // built by JsonRequestProvider.
        requestJson(ControlKey.REPLY_CREATE, maps, dataBackListener);
    }

    public void retrieveReply(String articleId, String offset, DataBackListener dataBackListener) {
        // The page size defaults to "20", the same limit the article list uses.
        retrieveReply(articleId, "20", offset, dataBackListener);
    }

    /**
     * 获取评论
     *
     * @param articleId        Article ID.
     * @param limit
     * @param offset
     * @param dataBackListener
     */
    public void retrieveReply(String articleId, String limit, String offset,
                              DataBackListener dataBackListener) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("article_id", articleId);
        maps.put("limit", limit);
        maps.put("offset", offset);

        requestJson(ControlKey.REPLY_RETRIEVE, maps, dataBackListener);
    }

    public void deleteReply(String accessToken, String id, DataBackListener dataBackListener) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("access_token", accessToken);
        maps.put("reply_id", id);

        // ControlMap maps REPLY_DELETE to Volley's DELETE method.
        requestJson(ControlKey.REPLY_DELETE, maps, dataBackListener);
    }

    /**
     * Android广告
     *
     * @param dataBackListener
     */
    public void retrieveAdvertiseAndroid(DataBackListener dataBackListener) {
        // Passes null parameters, while retrieveArticleLucky and retrieveWelcomeAdvertisement pass
        // an empty map, so JsonRequestProvider receives both forms.
        requestJson(ControlKey.ADVERTISE_ANDROID_RETRIEVE, null, dataBackListener);
    }


    public void feedBack(String content, String address, DataBackListener dataBackListener) {
        // An empty string stands in for ukey_author, so the key is still sent.
        this.feedBack("", content, address, dataBackListener);
    }

    /**
     * 反馈
     *
     * @param ukey_author
     * @param content
     * @param address
     * @param dataBackListener
     */
    public void feedBack(String ukey_author, String content, String address,
                         DataBackListener dataBackListener) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("ukey_author", ukey_author);
        maps.put("content", content);
        maps.put("address", address);

        requestJson(ControlKey.FEED_BACK, maps, dataBackListener);
    }

    /**
     * Call this once before any request. A second call builds a new queue and loader and drops the
     * references to the first ones.
     */
    public void init(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(this.context);
        // The ImageLoader consults the LruBitmapCache before it queues a network fetch for a URL.
        imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(context));
        requestQueue.start();
    }


    /******************************************************************************
     * Get a request by JSON parsing.
     *
     * @param controlKey       The ControlMap key that selects the request method and URL.
     * @param parameters       API parameters.
     * @param dataBackListener Response Callback.
     ******************************************************************************/
    public void requestJson(String controlKey, Map<String, String> parameters,
                            DataBackListener dataBackListener) {
        // The helper keeps the control key, so the listener's callbacks can report which call a
        // reply belongs to.
        JsonBackHelper jsonBackHelper = new JsonBackHelper(controlKey, dataBackListener);
        // ControlMap.get is looked up twice: [0] gives the Volley method and [1] the key into
        // APIHelper.URLMAP.
        requestQueue.add(JsonRequestProvider.getRequest(ControlMap.get(controlKey)[0],
                APIHelper.URLMAP.get(ControlMap.get(controlKey)[1]), parameters,
                jsonBackHelper));
    }

    /******************************************************************************
     * Get a plain String response.
     *
     * @param url           URL API.
     * @param listener      Response Callback.
     * @param errorListener Error Callback.
     ******************************************************************************/
    public void requestString(String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {

        // Always a GET. The raw body string goes to listener, and failures go to errorListener.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener,
                errorListener);
        addToRequestQueue(stringRequest);
    }

    /******************************************************************************
     * Get a JSON response.
     *
     * @param url           URL API.
     * @param listener      Response Callback.
     * @param errorListener Error Callback.
     ******************************************************************************/
    public void requestJson(String url, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        // The null cast to JSONObject selects the overload that takes a request body, so this is a
        // GET with no body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                listener, errorListener);
        requestQueue.add(jsonObjectRequest);
    }

    /******************************************************************************
     * Get a image with preset parameters for fast loading.
     *
     * @param imageView Target ImageView.
     * @param imageUrl  Image url.
     ******************************************************************************/
    public void requestImage(ImageView imageView, String imageUrl, int defaultImage, int errorImage) {
        // Loads through the ImageLoader, so a repeated URL can be served from the bitmap cache.
        // defaultImage shows while loading and errorImage shows on failure.
        imageLoader.get(imageUrl, ImageLoader.getImageListener(imageView, defaultImage, errorImage));
    }

    public void requestImage(String requestUrl, Response.Listener<Bitmap> listener,
                             Response.ErrorListener errorListener) {
        // A maxWidth and maxHeight of 0 mean no downscaling, and a null config leaves the decode
        // format to the bitmap decoder's default. This request does not go through the ImageLoader
        // cache.
        ImageRequest imageRequest = new ImageRequest(requestUrl, listener, 0, 0, null, errorListener);
        addToRequestQueue(imageRequest);
    }

    public void requestImage(String url, Response.Listener<Bitmap> listener, int maxWidth,
                             int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        /**
         * A canned request for retrieving the bitmap at a given URL.
         *
         */
        ImageRequest imageRequest = new ImageRequest(url, listener, maxWidth, maxHeight,
                decodeConfig, errorListener);
        // Like the overload above, this skips the ImageLoader cache, but it lets the caller cap
        // the decoded size and choose the pixel format.
        addToRequestQueue(imageRequest);
    }


    public void requestImage(String requestUrl, ImageListener listener) {
        // Uses the cached ImageLoader path but leaves placing the bitmap to the caller's listener.
        imageLoader.get(requestUrl, listener);
    }


    /**
     * 幸运文
     *
     * @param dataBackListener Response Callback.
     */
    public void retrieveArticleLucky(DataBackListener dataBackListener) {
        // Sends an empty map, so the request carries no parameters.
        requestJson(ControlKey.ARTICLE_LUCKY, new HashMap<String, String>(), dataBackListener);
    }

    /**
     * 插页广告
     *
     * @param dataBackListener Response Callback.
     */
    public void retrieveWelcomeAdvertisement(DataBackListener dataBackListener) {
        requestJson(ControlKey.WELCOME_ADVERTISEMENT, new HashMap<String, String>(), dataBackListener);
    }

    /**
     * The holder idiom creates the single NetManager on the first getInstance call, with
     * thread-safe class initialization.
     */
    private static class InstanceHolder {

        public static NetManager holder = new NetManager();

        private InstanceHolder() {
        }

    }

}
