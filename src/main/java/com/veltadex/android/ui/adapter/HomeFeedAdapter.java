/*
 * Builds the home feed from a list of Article objects, choosing a card holder for each one from a
 * holder type code stored on the article. The first time an article with code 0 is laid out, its
 * style string is resolved to a code and written back, so later layouts read the stored code. At
 * that step, picture-style articles also get their JSON content parsed into an ArticlePicContent.
 * Every holder gets the same clickType given to the constructor.
 */
package com.veltadex.android.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ArticlePicContent;
import com.veltadex.android.ui.card.ArticlePicHolder;
import com.veltadex.android.ui.card.ArticleViewHolder;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.card.CalendarViewHolder;
import com.veltadex.android.ui.card.VideoViewHolder;

import java.util.List;

/**
 * Every holder this adapter creates is a BaseArticleViewHolder, which the cast in onBindViewHolder
 * depends on. View types are the holder type codes stored on each Article.
 */
public class HomeFeedAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is used directly; this adapter has no methods that change it.
     */
    private List<Article> articles;
    /**
     * Passed unchanged to every holder that createHolder builds.
     */
    private int clickType;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseArticleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HomeFeedAdapter(int clickType, List<Article> articles) {
        this.clickType = clickType;
        this.articles = articles;
    }

    public BaseArticleViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseArticleViewHolder holder = null;
        View cardView;

        // The cases match the codes that resolveHolderType stores, so each style gets its own
        // layout.
        switch (viewType) {
            case BaseArticleViewHolder.HolderType.HOLDER_LIST :
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_article_card, parent, false);
                holder = new ArticleViewHolder(cardView, clickType);
                break;
            case BaseArticleViewHolder.HolderType.HOLDER_PLAIN :
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_calendar_card, parent, false);
                holder = new CalendarViewHolder(cardView, clickType);
                break;
            case BaseArticleViewHolder.HolderType.HOLDER_PIC :
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_image_card, parent, false);
                holder = new ArticlePicHolder(cardView, clickType);
                break;
            case BaseArticleViewHolder.HolderType.HOLDER_VIDEO :
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_video_card, parent, false);
                holder = new VideoViewHolder(cardView, clickType);
                break;
            // Any other code falls back to the article card, the same as HOLDER_LIST.
            default:
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_article_card, parent, false);
                holder = new ArticleViewHolder(cardView, clickType);
                break;
        }

        return holder;
    }

    public void bindHolder(BaseArticleViewHolder holder, int position) {
        Article article = articles.get(position);
        holder.bind(article, position);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        Article article = articles.get(position);

        // A code of 0 means not resolved yet. For example, a "video" article with code 0 is
        // resolved and stored as HOLDER_VIDEO, and the next call returns that stored code
        // directly.
        return article.getHolderType() == 0
                        ? resolveHolderType(article)
                        : article.getHolderType();
    }

    /**
     * The "article" style and any unknown or null style both map to HOLDER_LIST. Only "pic" does extra
     * work.
     */
    private int resolveHolderType(@NonNull Article article) {
        // This default is what the "article" branch and unknown styles return.
        int holderType = BaseArticleViewHolder.HolderType.HOLDER_LIST;
        String style = article.getStyle();

        if ("article".equals(style)) {
            article.setHolderType(BaseArticleViewHolder.HolderType.HOLDER_LIST);
        } else if ("calendar".equals(style)) {
            article.setHolderType(BaseArticleViewHolder.HolderType.HOLDER_PLAIN);
            holderType = BaseArticleViewHolder.HolderType.HOLDER_PLAIN;
        } else if ("pic".equals(style)) {
            String content = article.getContent();
            // A null content gives null extra content. Malformed JSON makes Gson throw here,
            // inside getItemViewType.
            article.setExtraContent(new Gson().fromJson(content, ArticlePicContent.class));
            article.setHolderType(BaseArticleViewHolder.HolderType.HOLDER_PIC);
            holderType = BaseArticleViewHolder.HolderType.HOLDER_PIC;
        } else if ("video".equals(style)) {
            article.setHolderType(BaseArticleViewHolder.HolderType.HOLDER_VIDEO);
            holderType = BaseArticleViewHolder.HolderType.HOLDER_VIDEO;
        } else {
            article.setHolderType(BaseArticleViewHolder.HolderType.HOLDER_LIST);
        }

        return holderType;
    }

}
