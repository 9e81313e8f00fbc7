/*
 * Shows a video article card with a thumbnail, title and summary, and opens the article's detail
 * when the card is tapped. The base class binds the source and UGC views and handles the detail
 * navigation.
 */
package com.veltadex.android.ui.card;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;

public class VideoViewHolder extends BaseArticleViewHolder {

    protected ImageView thumbView;
    protected TextView videoTitleView, videoSummaryView;

    public VideoViewHolder(View itemView, int clickType) {
        super(itemView, clickType);
        thumbView = (ImageView) findView(R.id.video_thumb);
        videoTitleView = (TextView) findView(R.id.video_title);
        videoSummaryView = (TextView) findView(R.id.video_summary);
    }

    @Override
    public int getViewType() {
        return HolderType.HOLDER_VIDEO;
    }

    @Override
    public void bind(Article data, int position) {
        // super.bind must come first, because it sets the article field read below.
        super.bind(data, position);
        // Prefers headline_img_tb and falls back to headline_img when it is empty. Either image
        // loads as a still bitmap.
        if (!TextUtils.isEmpty(article.getHeadline_img_tb())) {
            Glide.with(itemView.getContext()).load(article.getHeadline_img_tb())
                    .asBitmap().into(thumbView);
        } else {
            Glide.with(itemView.getContext()).load(article.getHeadline_img())
                    .asBitmap().into(thumbView);
        }
        videoTitleView.setText(article.getTitle());
        videoSummaryView.setText(article.getSummary());
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the home_item_holder id opens the detail. Taps on other views that the base bind
        // registered are ignored.
        switch (v.getId()) {
            case R.id.home_item_holder:
                openDetail();
                break;
        }
    }

}
