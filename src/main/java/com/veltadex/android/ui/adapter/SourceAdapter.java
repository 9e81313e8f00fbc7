/*
 * Builds a source page with a header row at position 0 showing the SourceData, then one row per
 * article, then a loading footer that is always present. Adapter position p shows article p - 1,
 * so the article count is the row count minus 2. Each article's kind flags choose its card layout,
 * and picture articles have their JSON content parsed on every bind. setLoadingMore rebinds only
 * the footer, which passes the loadingMore state on to its LoadingViewHolder.
 */
package com.veltadex.android.ui.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ArticlePicContent;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.ui.card.ArticlePicHolder;
import com.veltadex.android.ui.card.ArticleViewHolder;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.card.CalendarViewHolder;
import com.veltadex.android.ui.card.CardViewHolder;
import com.veltadex.android.ui.card.LoadingViewHolder;
import com.veltadex.android.ui.card.VideoViewHolder;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;

import java.util.ArrayList;
import java.util.List;

public class SourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes used only inside this adapter.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ARTICLE = 1;
    private static final int TYPE_PICTURE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_CALENDAR = 4;
    private static final int TYPE_FOOTER = 5;

    private List<Article> articles;
    /**
     * Read by the header row at every bind.
     */
    private SourceData source;
    /**
     * Read when the footer binds; setLoadingMore rebinds the footer after changing it.
     */
    private boolean loadingMore = false;

    public SourceAdapter(@NonNull SourceData source) {
        this.source = source;
        articles = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_article_source, parent, false);
            holder = new SourceHeaderHolder(view);
        } else if (viewType == TYPE_ARTICLE) {
            View view = inflater.inflate(R.layout.item_home_article_card, parent, false);
            // Every article card here gets the same fixed click type, ITEM_SINGLE.
            holder = new ArticleViewHolder(view, BaseArticleViewHolder.ClickType.ITEM_SINGLE);
        } else if (viewType == TYPE_CALENDAR) {
            View view = inflater.inflate(R.layout.item_home_calendar_card, parent, false);
            holder = new CalendarViewHolder(view, BaseArticleViewHolder.ClickType.ITEM_SINGLE);
        } else if (viewType == TYPE_PICTURE) {
            View view = inflater.inflate(R.layout.item_home_image_card, parent, false);
            holder = new ArticlePicHolder(view, BaseArticleViewHolder.ClickType.ITEM_SINGLE);
        } else if (viewType == TYPE_VIDEO) {
            View view = inflater.inflate(R.layout.item_home_video_card, parent, false);
            holder = new VideoViewHolder(view, BaseArticleViewHolder.ClickType.ITEM_SINGLE);
        } else if (viewType == TYPE_FOOTER) {
            View view = inflater.inflate(R.layout.item_loading_footer, parent, false);
            holder = new LoadingViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the type the holder was created with, rather than computing it again from the
        // position.
        int viewType = holder.getItemViewType();

        if (viewType == TYPE_HEADER) {
            ((SourceHeaderHolder) holder).bind();
        } else if (viewType == TYPE_FOOTER) {
            ((LoadingViewHolder) holder).bind(null, loadingMore ? 1 : -1);
        } else {
            // Skips the header row: adapter position 1 shows article 0.
            final int pos = holder.getAdapterPosition() - 1;

            Article article = articles.get(pos);

            if (article.isPictureArticle()) {
                String content = article.getContent();
                // Parsed again on each bind and stored on the article before the holder binds it.
                ArticlePicContent picContent = new Gson().fromJson(content, ArticlePicContent.class);
                article.setExtraContent(picContent);
            }

            ((BaseArticleViewHolder) holder).bind(article, pos);

            // Hide source name and category on every card except calendar cards
            if (viewType != TYPE_CALENDAR) {
                // Each non-calendar card layout must contain both ids, or findViewById returns
                // null here.
                View holderView = holder.itemView;
                holderView.findViewById(R.id.source_name).setVisibility(View.GONE);
                holderView.findViewById(R.id.source_category).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header and footer always count, so an empty list still shows 2 rows.
        return articles.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = TYPE_HEADER;

        if (position == 0) {
            viewType = TYPE_HEADER;
        } else if (position == getItemCount() - 1) {
            viewType = TYPE_FOOTER;
        } else {
            // Kinds are checked in a fixed order, calendar then picture then video, so an article
            // flagged as more than one kind takes the first that matches.
            Article article = articles.get(position - 1);

            if (article.isCalendarArticle()) {
                viewType = TYPE_CALENDAR;
            } else if (article.isPictureArticle()) {
                viewType = TYPE_PICTURE;
            } else if (article.isVideoArticle()) {
                viewType = TYPE_VIDEO;
            } else {
                viewType = TYPE_ARTICLE;
            }

        }

        return viewType;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // Only the footer row is rebound.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setArticles(List<Article> articles) {
        this.articles.clear();
        this.articles.addAll(articles);
        // A full refresh, because every article row may change.
        notifyDataSetChanged();
    }

    public void appendArticles(List<Article> articles) {
        // The +1 accounts for the header row. With 5 articles in rows 1 to 5, appended articles
        // start at row 6, just before the footer.
        int position = this.articles.size() + 1;
        this.articles.addAll(articles);
        notifyItemRangeInserted(position, articles.size());
    }

    /**
     * The header row. It binds from the adapter's SourceData rather than from a bound item.
     */
    class SourceHeaderHolder extends CardViewHolder<SourceData> {

        public ViewGroup root;
        public TextView titleView;
        public TextView summaryView;
        public ImageView avatarView;
        public View topSpace;

        public SourceHeaderHolder(View itemView) {
            super(itemView);

            root = (ViewGroup) findView(R.id.relativeLayout);
            titleView = (TextView) findView(R.id.title);
            summaryView = (TextView) findView(R.id.summary);
            avatarView = (ImageView) findView(R.id.image);
            topSpace = findView(R.id.topSpace);
        }

        public void bind() {
            // The background depends on AppSettings.isNightModeOn(), which is read again
            // on every bind. topSpace is always hidden.
            if (AppSettings.isNightModeOn()) {
                root.setBackgroundColor(Color.parseColor("#2C3338"));
            } else {
                root.setBackgroundColor(Color.parseColor("#FAFAFA"));
            }
            topSpace.setVisibility(View.GONE);
            titleView.setText(source.getTitle());
            summaryView.setText(source.getSummary());

            try {
                Glide.with(itemView.getContext()).load(source.getImage()).asBitmap().into(new RoundedImageViewTarget(avatarView, R.dimen.article_detail_source_avatar));
            } catch (Exception e) {
                // Failures while loading the avatar are ignored
            }
        }

    }

}
