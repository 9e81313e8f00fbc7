/*
 * Holds a static table that maps each integer request key from URLKey to a full endpoint address,
 * built once when the class loads. Several keys share one address, so the table alone cannot tell
 * those requests apart.
 */
package com.veltadex.android.guokrcollection.io.net.helper;

import java.util.HashMap;

/**
 * 管理所有的API接口地址
 *
 */
public class APIHelper {
    
    /**
     * Every entry is this base plus a path, so changing it moves all endpoints at once.
     */
    private static final String PREFIX = "https://apis.collection.example";
    
    /**
     * Public and mutable; look entries up with a URLKey constant, and an unmapped key yields null
     * from get.
     */
    public static final HashMap<Integer, String> URLMAP = new HashMap<Integer, String>();
    
    static{
        // This address already carries a query string, so parameters that JsonRequestProvider
        // appends for GET are joined with & rather than ?.
        URLMAP.put(URLKey.WELCOME_IMAGE_LIST, PREFIX + "/flowingboard/item/handpick_welcome_img.json?retrieve_type=by_range");
        URLMAP.put(URLKey.ARTICLE_LIST, PREFIX + "/handpick/article.json");
        URLMAP.put(URLKey.ARTICLE_DETAIL, PREFIX + "/handpick/article.json");
        // Creating, retrieving and deleting replies all share one address, as do the article list
        // and detail keys above.
        URLMAP.put(URLKey.REPLY_CREATE, PREFIX + "/handpick/reply.json");
        URLMAP.put(URLKey.REPLY_RETRIEVE, PREFIX + "/handpick/reply.json");
        URLMAP.put(URLKey.REPLY_DELETE, PREFIX + "/handpick/reply.json");
        URLMAP.put(URLKey.ADVERTISE_ANDROID_RETRIEVE, PREFIX + "/flowingboard/flowingboard.json?name=Advertise_Android");
        URLMAP.put(URLKey.FEED_BACK, PREFIX + "/handpick/feedback.json");
        URLMAP.put(URLKey.ARTICLE_LUCKY, PREFIX + "/flowingboard/item/jingxuan_head.json");
        URLMAP.put(URLKey.WELCOME_ADVERTISEMENT, PREFIX + "/flowingboard/item/handpick_open_screen_page.json");
    }

    /**
     * 所有的网络请求标记
     *
     */
    public interface URLKey {
        
        /** 获取欢迎界面图片列表 */
        public static final Integer WELCOME_IMAGE_LIST = 0;
        
        /** 获取文章列表 */
        public static final Integer ARTICLE_LIST = 1;
        
        /** 获取文章详细内容 */
        public static final Integer ARTICLE_DETAIL = 2;
        
        /** 创建评论*/
        public static final Integer REPLY_CREATE = 3;
        
        /** 获取评论列表 */
        public static final Integer REPLY_RETRIEVE = 4;
        
        /** 删除评论 */
        public static final Integer REPLY_DELETE = 5;
        
        /** 获取广告信息Advertise_Android */
        public static final Integer ADVERTISE_ANDROID_RETRIEVE = 6;
        
        /** 意见反馈 */
        public static final Integer FEED_BACK = 7;
        
        /** 精选头图推荐*/
        public static final Integer ARTICLE_LUCKY = 8;
        
        /** 获取开屏界面*/
        public static final Integer WELCOME_ADVERTISEMENT = 9;
    }
    
}
