/*
 * Shows an article as a grid of pictures with a title and a summary. The constructor gives the
 * GridImageGroup an adapter that loads each picture and opens ImageBrowserActivity when one is
 * tapped. bind first lets the base class store the article, then takes the picture list from the
 * article's extra content. The picContent field links bind to the adapter's click handler.
 */
package com.veltadex.android.ui.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.util.ImageUrlUtil;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ArticlePicContent;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.view.GridImageGroup;
import com.veltadex.android.ui.view.GridImageView;

import java.util.ArrayList;

public class ArticlePicHolder extends BaseArticleViewHolder {

    protected GridImageGroup<ArticlePicContent.ArticlePicItem> imageGroup;
    protected TextView titleView;
    protected TextView summaryView;
    /**
     * Set by bind and read when a picture is tapped, so a tap always uses the images of the most
     * recently bound article.
     */
    private ArticlePicContent picContent;

    public ArticlePicHolder(View itemView, int clickType) {
        super(itemView, clickType);
        imageGroup = (GridImageGroup<ArticlePicContent.ArticlePicItem>) findView(R.id.image_group);
        titleView = (TextView) findView(R.id.image_title);
        summaryView = (TextView) findView(R.id.image_summary);
        GridImageGroup.ItemAdapter<ArticlePicContent.ArticlePicItem> adapter = new GridImageGroup.ItemAdapter<ArticlePicContent.ArticlePicItem>() {
            @Override
            public void onBindView(Context context, ImageView imageView, ArticlePicContent.ArticlePicItem item, int position) {
                // The URL is resized to the cell's measured width at the time of binding. The
                // image loads as a still bitmap without a fade animation.
                Glide.with(context).load(ImageUrlUtil.resizeToWidth(item.getUrl(), imageView.getMeasuredWidth())).asBitmap().dontAnimate().into(imageView);
                // The GIF flag comes from the original URL, not the resized one. The cast requires
                // the group to create GridImageView cells.
                String image = item.getUrl();
                ((GridImageView) imageView).setIsGif(StringUtil.isGifUrl(image));
            }

            @Override
            public void onItemClick(Context context, ImageView imageView, ArticlePicContent.ArticlePicItem item, int position) {
                // Every image of the article is passed along, and the tapped grid position becomes
                // the starting index in the browser.
                ArrayList<String> imageUrls = picContent.getImageUrls();
                Intent intent = new Intent(itemView.getContext(), ImageBrowserActivity.class);
                intent.putExtra("key_image_urls", imageUrls);
                intent.putExtra("key_index", position);
                context.startActivity(intent);
            }
        };
        // The adapter is set once in the constructor. bind later only swaps the data list.
        imageGroup.setAdapter(adapter);
    }

    @Override
    public int getViewType() {
        return HolderType.HOLDER_PIC;
    }

    @Override
    public void bind(Article data, int position) {
        // super.bind must run first: it assigns the article field that the following lines read.
        super.bind(data, position);
        // The cast requires every article bound here to carry an ArticlePicContent as its extra
        // content. Any other type throws ClassCastException.
        picContent = (ArticlePicContent) article.getExtraContent();
        imageGroup.setDataList(picContent.getPicItems());
        String title = article.getTitle();
        titleView.setText(title);
        String summary = article.getSummary();
        summaryView.setText(summary);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the home_item_holder id opens the article. Other views that the base bind registers
        // with this listener, such as the source name and category, do nothing here.
        switch (v.getId()) {
            case R.id.home_item_holder:
                openDetail();
                break;
        }
    }

}
