/*
 * Declares parameterless GET endpoints for server-configured content: splash images, home
 * carousels, categories, ads, ad feedback items, search keywords and search hints. Two methods
 * read a whole named board through flowingboard.json and get FlowingBoard wrappers. The rest read
 * item lists under flowingboard/item/ and get the item models directly. Because no method takes an
 * argument, every URL is fixed at compile time.
 */
package com.veltadex.android.core.api;

import com.veltadex.android.model.AdFeedbackItem;
import com.veltadex.android.model.AdGifItem;
import com.veltadex.android.model.AdItem;
import com.veltadex.android.model.AppRecommendation;
import com.veltadex.android.model.CarouselItem;
import com.veltadex.android.model.CustomCategory;
import com.veltadex.android.model.FlowingBoard;
import com.veltadex.android.model.PureChannelItem;
import com.veltadex.android.model.SearchHint;
import com.veltadex.android.model.SearchRecommendation;
import com.veltadex.android.model.SplashImage;
import com.veltadex.android.model.TextLinkItem;

import retrofit2.http.GET;

import rx.Observable;

import java.util.List;

/**
 * getSplashImages and getCarouselItems use paths starting with a slash, which Retrofit resolves
 * from the host root and so drops any path segment of the base URL. The other paths resolve
 * relative to the base URL. getAdItems asks for at most 34 entries through its fixed limit.
 */
public interface FlowingBoardApi {

    /**
     * 获取App推荐信息
     */
    @GET("flowingboard/flowingboard.json?name=Advertise_Android")
    Observable<List<FlowingBoard<AppRecommendation>>> getAdvertiseFlowingBoard();

    /**
     * 获取闪屏信息
     */
    @GET("/flowingboard/item/handpick_open_screen_page.json")
    Observable<List<SplashImage>> getSplashImages();

    // MARK: - 首页
    /**
     * 获取首页头条
     */
    @GET("/flowingboard/item/handpick_carousel.json")
    Observable<List<CarouselItem>> getCarouselItems();

    /**
     * 获取搜索页推荐
     */
    @GET("flowingboard/flowingboard.json?name=handpick_search_keywords")
    Observable<List<FlowingBoard<SearchRecommendation>>> getSearchRecommendations();

    /**
     * 获取自定义专题
     */
    @GET("flowingboard/item/handpick_category.json")
    Observable<List<CustomCategory>> getCustomCategories();

    /**
     * 获取广告头条
     */
    @GET("flowingboard/item/handpick_ad.json")
    Observable<List<CarouselItem>> getAdCarouselItems();

    /**
     * 获取精选频道标签
     */
    @GET("flowingboard/item/jingxuan_pure.json")
    Observable<List<PureChannelItem>> getPureChannelItems();

    /**
     * 获取广告列表
     */
    @GET("flowingboard/item/handpick_ad_new.json?limit=34")
    Observable<List<AdItem>> getAdItems();

    /**
     * 获取GIF广告列表
     */
    @GET("flowingboard/item/handpick_ad_list_gif.json")
    Observable<List<AdGifItem>> getAdGifItems();

    /**
     * 获取文字链接列表
     */
    @GET("flowingboard/item/handpick_textlink.json")
    Observable<List<TextLinkItem>> getTextLinkItems();

    /**
     * 获取秒针监测数据
     */
    @GET("flowingboard/item/handpick_home_miaozhen.json")
    Observable<List<AdFeedbackItem>> getAdFeedbackItems();

    /**
     * 获取首页heading category
     */
    @GET("flowingboard/item/handpick_categories.json")
    Observable<List<CustomCategory>> getHomeCategories();

    /**
     * 获取搜索hint信息
     */
    @GET("flowingboard/item/handpick_search_hint.json")
    Observable<List<SearchHint>> getSearchHints();
}
