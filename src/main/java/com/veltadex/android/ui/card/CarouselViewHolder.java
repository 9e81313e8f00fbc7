/*
 * Drives the home page's top carousel and the headline text link shown beneath it. The constructor
 * attaches the indicator and a banner listener to the carousel. When a page is bound, the item's
 * picture comes from the CarouselCache file if present, otherwise from its URL. When a page is
 * clicked, the looped pager position is mapped to a data index, and the article is opened from the
 * cache or loaded from ArticleRepository first. bind refills the carousel from CarouselCache and
 * reloads the text link from AdManager. Every open posts a CHANGE_ACTIVITY message on
 * RxBus.DEFAULT: ads go to BrowserActivity and are marked read, other articles go to
 * ArticleDetailActivity.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.util.CarouselCache;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CarouselItem;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.view.CarouselLayout;
import com.veltadex.android.ui.view.StripCarouselIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页顶部轮播栏布局。
 *
 */
public class CarouselViewHolder extends BaseArticleViewHolder {


    /**
     * 轮播图。
     */
    public CarouselLayout carousel;
    /**
     * 轮播图指示器。
     */
    private StripCarouselIndicator indicator;
    /**
     * 头条文字链广告。
     */
    private TextView topNews;

    /**
     * Always uses click type ITEM_DETAIL. The carousel view must exist, because the indicator and
     * listener are attached here.
     */
    public CarouselViewHolder(View itemView) {
        super(itemView, ClickType.ITEM_DETAIL);
        carousel = findView(R.id.home_carousel_pager);
        indicator = findView(R.id.home_carousel_indicator);
        topNews = findView(R.id.top_news);
        carousel.setIndicator(indicator);
        // The listener captures this holder, so both callbacks use the carousel's data as it is at
        // the moment they run.
        carousel.setBannerStatusListener(new CarouselLayout.BannerListener() {
            @Override
            public void onBannerClick(int position) {
                // 轮播首尾各有一页用于循环，需换算成数据下标
                int dataPosition = position - 1;
                // With 3 items, pager positions 1 to 3 map to 0 to 2. Position 0, the leading loop
                // page, maps to 2, and position 4, the trailing loop page, maps to 0.
                if (position == 0)
                    dataPosition = carousel.getData().size() - 1;
                if (position == carousel.getData().size() + 1)
                    dataPosition = 0;

                CarouselItem carouselItem = (CarouselItem) carousel.getData().get(dataPosition);
                // On a cache hit the article opens straight away. On a miss, openArticleAt loads
                // it asynchronously, passing the already converted data index.
                Article article = CarouselCache.getArticle(carouselItem.getArticle_id());
                if (article == null) {
                    openArticleAt(carouselItem.getArticle_id(), dataPosition);
                } else {
                    Intent intent = new Intent();
                    if ("ad".equalsIgnoreCase(article.getCategory())) {
                        intent.setClass(itemView.getContext(), BrowserActivity.class);
                        intent.putExtra("url", article.getPage_source());
                        intent.putExtra("allow_swipe_back", false);
                        intent.putExtra("relative_article", article);
                        ArticleRepository.getInstance().markRead(article);
                    } else {
                        // Non-ad articles open with the ids of every carousel item and the clicked
                        // item's index, so the detail screen gets the whole carousel set with the
                        // right starting entry.
                        ArrayList<Integer> ids = new ArrayList<>();
                        for (CarouselItem item : (ArrayList<CarouselItem>) (ArrayList) carousel.getData()) {
                            ids.add(item.getArticle_id());
                        }
                        intent = ArticleDetailActivity.createIntentForIds(itemView.getContext(), ids, dataPosition);
                    }
                    Message message = Message.obtain();
                    message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                    message.obj = intent;
                    RxBus.DEFAULT.post(message);

                    HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                    stringStringHashMap.put("article_id", String.valueOf( carouselItem.getArticle_id()) );
                    // This logs the raw pager position, not dataPosition, so the first item is
                    // logged as 1.
                    stringStringHashMap.put("position", String.valueOf( position) );
                    stringStringHashMap.put("category", article.getCategory());
                    Analytics.getInstance().logEvent(itemView.getContext(),"home_carousel_enter_article",stringStringHashMap);
                }
            }

            @Override
            public void onBannerBind(int position, Object data, View view) {
                CarouselItem carouselItem = (CarouselItem) data;
                // The cache file is checked on every page bind; when it is not on disk, Glide
                // loads the picture URL instead.
                File file = CarouselCache.getCacheFile(carouselItem.getPicture());
                View carouselTitleHolder = view.findViewById(R.id.carousel_title_holder);
                ImageView carouselImage = (ImageView) view.findViewById(R.id.carousel_image);
                TextView carouselTitle = (TextView) view.findViewById(R.id.carousel_title);
                if (file.exists()) {
                    com.bumptech.glide.Glide.with(itemView.getContext()).load(file).asBitmap().fitCenter().into(carouselImage);
                } else {
                    com.bumptech.glide.Glide.with(itemView.getContext()).load(carouselItem.getPicture()).asBitmap().fitCenter().into(carouselImage);
                }
                // The title strip is shown only when the custom title is non-empty; a null or
                // empty title hides it with GONE, so it takes no space.
                if (!TextUtils.isEmpty(carouselItem.getCustom_title())) {
                    carouselTitleHolder.setVisibility(View.VISIBLE);
                    carouselTitle.setText(carouselItem.getCustom_title());
                } else {
                    carouselTitleHolder.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void bind(Article article, int position) {
        super.bind(article, position);
        // The carousel pages come from CarouselCache, not from the bound article; the article only
        // goes to the base bind.
        carousel.setData(CarouselCache.getCarouselItems());
        loadTopNews();
    }

    /**
     * 加载一条头条文字链。
     */
    public void loadTopNews() {
        // A null or empty link text hides the view. Any other text is shown, and this holder
        // becomes its click listener.
        String textLinkText = AdManager.getInstance().getTextLinkText();
        if (TextUtils.isEmpty(textLinkText))
            hideTopNews();
        else
            showTopNews(textLinkText);
    }

    /**
     * 显示一条头条文字链。
     */
    public void showTopNews(String textLinkText) {
        topNews.setText(textLinkText);
        topNews.setOnClickListener(this);
        topNews.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏一条头条文字链。
     */
    public void hideTopNews() {
        topNews.setVisibility(View.GONE);
    }

    /**
     * 打开某篇文章的详情页。
     *
     * @param id 要打开的文章 ID。
     */
    private void openArticleAt(final int id, final int position) {
        // last() opens only the final article the repository emits. If the load finishes without
        // emitting anything, last() signals an error, and onError just prints the stack trace
        // without opening anything.
        ArticleRepository.getInstance().loadArticle(id).last().subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                Article article = (Article) o;
                openArticle(article);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            public void openArticle(Article article) {
                Intent intent = new Intent();
                if ("ad".equalsIgnoreCase(article.getCategory())) {
                    intent.setClass(itemView.getContext(), BrowserActivity.class);
                    intent.putExtra("url", article.getPage_source());
                    intent.putExtra("allow_swipe_back", false);
                    intent.putExtra("relative_article", article);
                    ArticleRepository.getInstance().markRead(article);
                } else {
                    ArrayList<Integer> ids = new ArrayList<>();
                    for (CarouselItem item : (ArrayList<CarouselItem>) (ArrayList) carousel.getData()) {
                        ids.add(item.getArticle_id());
                    }
                    // The position here is the data index passed in from onBannerClick. It is used
                    // as the starting index and is also logged, so the first item is logged as 0.
                    int articleIndex = position;
                    intent = ArticleDetailActivity.createIntentForIds(itemView.getContext(), ids, articleIndex);
                }

                Message message = Message.obtain();
                message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                message.obj = intent;
                RxBus.DEFAULT.post(message);

                HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                stringStringHashMap.put("article_id", String.valueOf( article.getId()) );
                stringStringHashMap.put("position", String.valueOf( position) );
                stringStringHashMap.put("category", article.getCategory());
                Analytics.getInstance().logEvent(itemView.getContext(),"home_carousel_enter_article",stringStringHashMap);

                return;
            }
        });
    }

    private void openArticleById(final int id)
    {
        // Unlike openArticleAt, this opens every article that is emitted, and non-ad articles open
        // by their single id rather than within the carousel id list.
        ArticleRepository.getInstance().loadArticle(id).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                Article article = (Article) o;
                openArticle(article);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            public void openArticle(Article article) {
                Intent intent = new Intent();
                if ("ad".equalsIgnoreCase(article.getCategory())) {
                    intent.setClass(itemView.getContext(), BrowserActivity.class);
                    intent.putExtra("url", article.getPage_source());
                    intent.putExtra("allow_swipe_back", false);
                    intent.putExtra("relative_article", article);
                    ArticleRepository.getInstance().markRead(article);
                } else {
                    intent = ArticleDetailActivity.createIntentForId(itemView.getContext(), article.getId());

                }

                Message message = Message.obtain();
                message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                message.obj = intent;
                RxBus.DEFAULT.post(message);
                return;
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch(view.getId()) {
            case R.id.top_news:
                // If AdManager has no link article but has a positive article id, the article is
                // loaded by that id. If it has neither, the tap does nothing.
                Article article = AdManager.getInstance().getTextLinkArticle();
                if (article != null) {
                    Intent intent = new Intent();
                    if ("ad".equalsIgnoreCase(article.getCategory())) {
                        intent.setClass(itemView.getContext(), BrowserActivity.class);
                        intent.putExtra("url", article.getPage_source());
                        intent.putExtra("allow_swipe_back", false);
                        intent.putExtra("relative_article", article);
                        ArticleRepository.getInstance().markRead(article);

                        // Ad links log the page URL as link_value; the other branch logs the
                        // article id instead.
                        HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                        stringStringHashMap.put("text_value", AdManager.getInstance().getTextLinkText());
                        stringStringHashMap.put("link_value", article.getPage_source());
                        Analytics.getInstance().logEvent(itemView.getContext(),"text_link",stringStringHashMap);
                    } else {
                        intent = ArticleDetailActivity.createIntentForId(itemView.getContext(), article.getId());
                        // The text_link event is logged before navigation is posted, with the same
                        // link text as the ad branch.
                        HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                        stringStringHashMap.put("text_value", AdManager.getInstance().getTextLinkText());
                        stringStringHashMap.put("link_value",  String.valueOf(article.getId()));
                        Analytics.getInstance().logEvent(itemView.getContext(),"text_link",stringStringHashMap);

                    }

                    Message message = Message.obtain();
                    message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                    message.obj = intent;
                    RxBus.DEFAULT.post(message);
                }
                else
                {
                    int articleId =  AdManager.getInstance().getTextLinkArticleId();
                    if(articleId > 0 )
                    {
                        openArticleById(articleId);
                    }
                }
                break;
        }
    }



}
