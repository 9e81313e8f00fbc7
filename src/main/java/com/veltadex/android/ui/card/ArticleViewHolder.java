/*
 * Binds an ordinary article into a list row with title, summary and headline image, and opens the
 * detail page when the row is tapped. The title's read state comes from ArticleRepository, but
 * flow, all-list and archive-list click types always show the title as unread after a bind. A tap
 * marks the title as read on screen before openDetail runs.
 */
package com.veltadex.android.ui.card;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.view.StatefulTextView;

/**
 * 文章列表单项布局。
 *
 */
public class ArticleViewHolder extends BaseArticleViewHolder {

    /**
     * 文章标题。
     */
    protected StatefulTextView title;
    /**
     * 文章摘要。
     */
    protected TextView summary;
    /**
     * 文章首图。
     */
    protected ImageView image;

    /**
     * The generic findView returns the field's own type, so no casts are needed here.
     */
    public ArticleViewHolder(View itemView, int clickType) {
        super(itemView, clickType);
        title = findView(R.id.article_title);
        summary = findView(R.id.article_summary);
        image = findView(R.id.article_image);
    }

    @Override
    public int getViewType() {
        // Reports the list layout type to whoever asks the holder for its view type.
        return HolderType.HOLDER_LIST;
    }

    @Override
    public void bind(Article article, int position) {
        super.bind(article, position);
        String t = this.article.getTitle();
        // A null title shows as an empty string; otherwise leading and trailing whitespace is
        // trimmed.
        title.setText(t == null ? "" : t.trim());
        title.setRead(ArticleRepository.getInstance().isRead(this.article));
        String s = this.article.getSummary();
        summary.setText(s == null ? "" : s.trim());
        // 优先使用缩略图，没有时使用原图
        if (!TextUtils.isEmpty(this.article.getHeadline_img_tb())) {
            com.bumptech.glide.Glide.with(itemView.getContext()).load(this.article.getHeadline_img_tb()).asBitmap().dontAnimate().into(image);
        } else {
            com.bumptech.glide.Glide.with(itemView.getContext()).load(this.article.getHeadline_img()).asBitmap().dontAnimate().into(image);
        }
        // This runs after the repository read state has been applied, so for these three click
        // types the title is always shown as unread.
        if (clickType == ClickType.ITEM_FLOW
                || clickType == ClickType.ITEM_ALL_LIST
                || clickType == ClickType.ITEM_ARCHIVE_LIST) {
            title.setRead(false);
        }
    }



    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.home_item_holder:
                // The title switches to read at once, before navigating, so the row looks read
                // without waiting for a rebind.
                title.setRead(true);

                openDetail();
                break;
        }
    }

}
