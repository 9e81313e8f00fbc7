/*
 * Shows search-result articles, each with a title and a summary parsed from HTML. Bold runs in
 * that HTML are turned into coloured text rather than bold text. A headline image is loaded with
 * Glide unless it is empty or the fixed placeholder address, in which case its container is
 * hidden. Clicking a row opens the article detail screen for that article's id.
 */
package com.veltadex.android.ui.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.card.CardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * The adapter's own list; setArticles and appendArticles copy entries into it.
     */
    private List<Article> articles;

    public SearchResultAdapter() {
        articles = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SearchResultHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SearchResultHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SearchResultHolder(inflater.inflate(R.layout.item_search_result, parent, false));
    }

    public void bindHolder(SearchResultHolder holder, int position) {
        Article article = articles.get(position);
        holder.bind(article, position);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void setArticles(List<Article> articles) {
        this.articles.clear();
        this.articles.addAll(articles);
        // A full refresh, because the whole result set is replaced.
        notifyDataSetChanged();
    }

    public void appendArticles(List<Article> articles) {
        int start = this.articles.size();
        this.articles.addAll(articles);
        // New rows start at the old size, after the rows already shown.
        notifyItemRangeInserted(start, articles.size());
    }

    public static class SearchResultHolder extends CardViewHolder<Article> {

        public TextView titleView;
        public TextView summaryView;
        public ImageView imageView;
        public ImageView videoIndicator;
        public View imageContainer;

        /**
         * The colour that replaces bold styling in titles and summaries.
         */
        private int highlightColor = Color.parseColor("#09AE5D");

        public SearchResultHolder(View view) {
            super(view);

            titleView = (TextView) findView(R.id.title);
            summaryView = (TextView) findView(R.id.summary);
            imageView = (ImageView) findView(R.id.image);
            videoIndicator = (ImageView) findView(R.id.videoIndicator);
            imageContainer = findView(R.id.imageContainer);
        }

        @Override
        public void bind(final Article article, int position) {
            // A null article leaves the views as they were.
            if (article != null) {

                videoIndicator.setVisibility(article.isVideoArticle() ? View.VISIBLE : View.GONE);

                String headlineImage = article.getHeadline_img();

                // Hidden both when the image address is empty and when it is the fixed placeholder
                // address.
                if (TextUtils.isEmpty(headlineImage) || "http://images.example/empty.png".equals(headlineImage)) {
                    imageContainer.setVisibility(View.GONE);
                } else {
                    imageContainer.setVisibility(View.VISIBLE);
                    Glide.with(itemView.getContext())
                            .load(headlineImage)
                            .asBitmap()
                            .into(imageView);
                }


                CharSequence headline =  highlightText(article.getTitle());
                titleView.setText(headline);

                CharSequence summary = highlightText(article.getSummary());
                summaryView.setText(summary);

                // The listener is replaced on each bind, so a click always opens the article most
                // recently bound.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        Intent intent = ArticleDetailActivity.createIntentForId(itemView.getContext(), article.getId());
                        itemView.getContext().startActivity(intent);
                    }
                });

            }
        }

        /**
         * Parses the HTML, then replaces each BOLD StyleSpan with a colour span over the same
         * range; other styles are kept. For example, "<b>foo</b> bar" becomes "foo bar" with "foo"
         * coloured and no longer bold.
         */
        private CharSequence highlightText(String htmlSource) {
            Spanned spannable = Html.fromHtml(htmlSource);
            SpannableStringBuilder builder = new SpannableStringBuilder(spannable);

            StyleSpan[] spans = builder.getSpans(0, builder.length(), StyleSpan.class);
            for (StyleSpan span : spans) {
                if (span.getStyle() == Typeface.BOLD) {

                    int start = builder.getSpanStart(span);
                    int end = builder.getSpanEnd(span);

                    builder.removeSpan(span);
                    builder.setSpan(
                            new ForegroundColorSpan(highlightColor),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }

            return builder;
        }

    }

}
