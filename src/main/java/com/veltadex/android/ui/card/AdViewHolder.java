/*
 * Shows a single-image card and turns a tap on its root into navigation. Glide loads the headline
 * thumbnail URL as a bitmap scaled with fitCenter. onClick picks BrowserActivity for category "ad"
 * and ArticleDetailActivity otherwise, and posts the Intent on RxBus.DEFAULT as a CHANGE_ACTIVITY
 * message. Analytics depend on the click type: cards at the bottom of an article log
 * article_bottom_ad, while detail, category and special cards log flow_ad with the ad index and
 * flow index.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;

import java.util.HashMap;

public class AdViewHolder extends BaseArticleViewHolder {

    /**
     * Set to -1 by the two-argument constructor. onClick logs flowIndex - 1, so -1 is logged as
     * "-2" and only 0 is logged as "all".
     */
    protected int flowIndex = -1;
    /* 广告图片 */
    private ImageView adImage;
    /* 分割线 */
    private View divider;

    /**
     * The ad image and the divider are looked up once, when the holder is created.
     */
    public AdViewHolder(View itemView, int type, int flowIndex) {
        super(itemView, type);
        this.flowIndex = flowIndex;
        adImage = (ImageView) findView(R.id.ad_pic);
        divider = findView(R.id.divider);
    }

    /**
     * Use this for cards that belong to no flow; it passes -1 as the flow index.
     */
    public AdViewHolder(View itemView, int type) {
        this(itemView, type, -1);
    }

    @Override
    public void bind(Article article, int position) {
        // The base bind runs first; after that, the headline thumbnail URL is read straight from
        // the argument and loaded into the ad image.
        super.bind(article, position);
        com.bumptech.glide.Glide.with(context).load(article.getHeadline_img_tb()).asBitmap().fitCenter().into(adImage);
        // Only the root gets a listener, so onClick receives the root's id.
        itemView.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // Either root id starts navigation, so this holder works with both layouts that carry
            // these ids.
            case R.id.dataFlowAdHolder:
            case R.id.home_ad_card_holder:
                Intent intent = new Intent();
                if ("ad".equalsIgnoreCase(article.getCategory())) {
                    intent.setClass(context, BrowserActivity.class);
                    intent.putExtra("url", article.getPage_source());
                    intent.putExtra("allow_swipe_back", false);
                    intent.putExtra("relative_article", article);

                    // ITEM_ARTICLE_BOTTOM also logs article_bottom_ad. Ads report ad_id, and
                    // articles report article_id in the other branch.
                    if(clickType == ClickType.ITEM_ARTICLE_BOTTOM)
                    {
                        HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                        stringStringHashMap.put("ad_id", String.valueOf( article.getId()) );
                        Analytics.getInstance().logEvent(itemView.getContext(), "article_bottom_ad", stringStringHashMap);

                    }
                } else {
                    intent = ArticleDetailActivity.createIntentForArticle(context,
                            article);

                    if(clickType == ClickType.ITEM_ARTICLE_BOTTOM)
                    {
                        HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                        stringStringHashMap.put("article_id", String.valueOf( article.getId()) );
                        Analytics.getInstance().logEvent(itemView.getContext(), "article_bottom_ad", stringStringHashMap);

                    }
                }
                Message message = Message.obtain();
                message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                message.obj = intent;
                RxBus.DEFAULT.post(message);
                // This flow_ad logging follows the same rules as in the multi-image ad card:
                // ITEM_DETAIL logs the position minus one, clamped at 0, and the other two types
                // log the raw position.
                if(clickType == ClickType.ITEM_DETAIL || clickType == ClickType.ITEM_CATEGORY || clickType == ClickType.ITEM_SPECIAL)
                {
                    HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                    if(clickType == ClickType.ITEM_DETAIL)
                    {
                        // For ITEM_DETAIL the index is shifted down by one and clamped at 0. For
                        // example, adapter position 3 gives 2, and position 0 gives 0.
                        stringStringHashMap.put("ad_index", String.valueOf( Math.max(0,this.getAdapterPosition() - 1) ));
                    }
                    else
                    {
                        stringStringHashMap.put("ad_index", String.valueOf( this.getAdapterPosition() ));

                    }
                    // For example, flowIndex 0 gives "all", 3 gives "2", and the default -1 gives
                    // "-2".
                    String flow_index = flowIndex == 0? "all" : String.valueOf(flowIndex - 1);
                    stringStringHashMap.put("flow_index",  flow_index );

                    Analytics.getInstance().logEvent(itemView.getContext(), "flow_ad", stringStringHashMap);
                }
                break;
        }
    }

}
