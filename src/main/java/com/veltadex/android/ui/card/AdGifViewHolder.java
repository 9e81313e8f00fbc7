/*
 * Binds an article with up to three custom images, a title, summary, category, source name and UGC
 * info into a list card, and turns a tap on the card or on any loaded image into navigation. bind
 * stores the article and the live adapter position and sets the click listeners. onClick then
 * reads that stored article and builds an Intent: BrowserActivity when the category is "ad"
 * (case-insensitive), ArticleDetailActivity otherwise. It posts the Intent on RxBus.DEFAULT as a
 * CHANGE_ACTIVITY message and, for detail, category and special click types, logs a flow_ad event.
 * bind must run before onClick, because onClick relies on the article field that bind assigns.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.util.ImageUrlUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多图广告列表单项布局。
 *
 */
public class AdGifViewHolder extends BaseArticleViewHolder {

    /**
     * 文章首图1。
     */
    private ImageView gifImage1;
    /**
     * 文章首图2。
     */
    private ImageView gifImage2;
    /**
     * 文章首图3。
     */
    private ImageView gifImage3;

    /**
     * Image URLs of the last bound article; the size of this list decides how many of the three
     * image views get loaded.
     */
    private ArrayList<String> customImages;
    /**
     * 文章标题。
     */
    private TextView gifTitle;
    /**
     * 文章摘要。
     */
    private TextView gifSummary;
    /**
     * 文章类别布局。
     */
    private TextView sourceCategory;
    /**
     * 文章来源布局。
     */
    private TextView sourceName;
    /**
     * 文章UGC信息布局。
     */
    private TextView ugcInfo;

    /**
     * Flow number fixed at construction and used only in the flow_ad event: 0 is logged as "all",
     * and any other value n is logged as n - 1.
     */
    protected int flowIndex = 0;
    /**
     * Every child view is looked up once here, so later binds of a recycled holder reuse the same
     * references instead of searching the layout again.
     */
    public AdGifViewHolder(View itemView, int clickType, int flowIndex) {
        super(itemView, clickType);
        this.flowIndex = flowIndex;

        gifImage1 = (ImageView) findView(R.id.ad_gif_image_1);
        gifImage2 = (ImageView) findView(R.id.ad_gif_image_2);
        gifImage3 = (ImageView) findView(R.id.ad_gif_image_3);
        gifTitle = (TextView) findView(R.id.ad_gif_title);
        gifSummary = (TextView) findView(R.id.ad_gif_summary);
        sourceCategory = (TextView) findView(R.id.source_category);
        sourceName = (TextView) findView(R.id.source_name);
        ugcInfo = (TextView) findView(R.id.ugc_info);
    }


    @Override
    public void bind(Article article, int position) {
        // For a null article nothing is bound and no listeners are set.
        if(article!=null) {
            this.article = article;
            // The position argument is not used; the holder's current adapter position is stored
            // instead.
            this.position = this.getAdapterPosition();
            SourceData source = this.article.getSource_data();
            if (source != null)
                sourceName.setText(source.getTitle());
            customImages = article.getCustomImages();
            if(customImages!=null) {
                // Only list sizes 3, 2 and 1 load images, filling the views in order from the
                // first; an empty list or one with four or more URLs loads none. Each URL goes
                // through resizeThumbnail, and dontTransform keeps Glide from applying a
                // transformation. Each view that gets an image also gets this holder as its click
                // listener.
                if (customImages.size() == 3) {
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(0))).dontTransform().into(gifImage1);
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(1))).dontTransform().into(gifImage2);
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(2))).dontTransform().into(gifImage3);
                    gifImage1.setOnClickListener(this);
                    gifImage2.setOnClickListener(this);
                    gifImage3.setOnClickListener(this);
                } else if (customImages.size() == 2) {
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(0))).dontTransform().into(gifImage1);
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(1))).dontTransform().into(gifImage2);
                    gifImage1.setOnClickListener(this);
                    gifImage2.setOnClickListener(this);
                } else if (customImages.size() == 1) {
                    com.bumptech.glide.Glide.with(context).load(ImageUrlUtil.resizeThumbnail(customImages.get(0))).dontTransform().into(gifImage1);
                    gifImage1.setOnClickListener(this);
                }
            }
            gifTitle.setText(article.getTitle());
            gifSummary.setText(article.getSummary());
            // The raw category value is turned into a display title by ArticleRepository.
            sourceCategory.setText(ArticleRepository.getCategoryTitle(article.getCategory()));
            // Uses the shared static helper so every card type fills its UGC line the same way.
            BaseArticleViewHolder.bindUgcInfo(ugcInfo, this.article);
            // The whole card is clickable as well, so a tap anywhere on it reaches onClick.
            itemView.setOnClickListener(this);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The instrumentation agent is told about the click before the app handles it.
        VdsAgent.onClick(this, view);
        // Only the card root and the three image ids lead to navigation; clicks from any other id
        // do nothing.
        switch (view.getId()) {
            case R.id.ad_gif_item:
            case R.id.ad_gif_image_1:
            case R.id.ad_gif_image_2:
            case R.id.ad_gif_image_3:
                Intent intent = new Intent();
                // Ad articles open their page_source URL in BrowserActivity with swipe-back turned
                // off, and the article itself goes along as relative_article.
                if ("ad".equalsIgnoreCase(article.getCategory())) {
                    intent.setClass(context, BrowserActivity.class);
                    intent.putExtra("url", article.getPage_source());
                    intent.putExtra("allow_swipe_back", false);
                    intent.putExtra("relative_article", article);
                } else {
                    intent = ArticleDetailActivity.createIntentForArticle(context, article);
                }
                // The activity is not started here. Instead the Intent travels as obj of a pooled
                // Message whose what is the CHANGE_ACTIVITY ordinal, posted on the default bus.
                Message message = Message.obtain();
                message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                message.obj = intent;
                RxBus.DEFAULT.post(message);

                // Only these three click types log the flow_ad event; every other type navigates
                // without logging it.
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
                        // Category and special cards log the adapter position unchanged, so
                        // position 3 is logged as 3.
                        stringStringHashMap.put("ad_index", String.valueOf( this.getAdapterPosition() ));

                    }
                    // For example, flowIndex 0 gives "all", 1 gives "0" and 4 gives "3".
                    String flow_index = flowIndex == 0? "all" : String.valueOf(flowIndex - 1);
                    stringStringHashMap.put("flow_index",  flow_index );

                    // The event goes out with both ad_index and flow_index filled in.
                    Analytics.getInstance().logEvent(itemView.getContext(), "flow_ad", stringStringHashMap);
                }
                break;
        }
    }

}
