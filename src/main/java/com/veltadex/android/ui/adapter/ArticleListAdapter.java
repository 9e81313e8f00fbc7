package com.veltadex.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltadex.android.R;
import com.veltadex.android.model.AdGifItem;
import com.veltadex.android.model.AdItem;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.ui.card.AdGifViewHolder;
import com.veltadex.android.ui.card.AdViewHolder;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.card.BaseArticleViewHolder.HolderType;
import com.veltadex.android.ui.card.CarouselViewHolder;
import com.veltadex.android.ui.card.DateHeaderViewHolder;
import com.veltadex.android.ui.card.LoadingViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The home and category list. Rows are the carousel (home only), then each day's articles under a
 * date header, with the top articles and the gif ad (home only) after the first header and the
 * tab's ads at their adapter indices counted below the carousel; the loading footer comes last.
 * Rows other than the articles are placeholder Articles whose holder type picks their card. With
 * no articles the list is empty.
 */
public class ArticleListAdapter extends HomeFeedAdapter {

    private static final int TYPE_CAROUSEL = HolderType.HOLDER_SPECIAL;
    private static final int TYPE_FOOTER = HolderType.HOLDER_DEFAULT;

    private int clickType;
    private String channel;
    private int sectionId;
    private boolean hasMore;

    private List<Article> rows;
    private List<Article> articles = new ArrayList<>();
    private List<Article> topArticles = new ArrayList<>();
    private List<AdItem> adItems = new ArrayList<>();
    private Article gifAd;

    public ArticleListAdapter(int clickType) {
        this(clickType, new ArrayList<Article>());
    }

    private ArticleListAdapter(int clickType, List<Article> rows) {
        super(clickType, rows);
        this.clickType = clickType;
        this.rows = rows;
    }

    /**
     * The AdManager key of the list: "home" or a category key.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The tab index of the list, logged by the ad cards as their flow index.
     */
    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public BaseArticleViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseArticleViewHolder holder;

        switch (viewType) {
            case TYPE_CAROUSEL:
                holder = new CarouselViewHolder(inflater.inflate(R.layout.item_home_carousel, parent, false));
                break;
            case HolderType.HOLDER_TEXT:
                holder = new DateHeaderViewHolder(inflater.inflate(R.layout.item_home_date_header, parent, false), clickType);
                break;
            case HolderType.HOLDER_AD:
                holder = new AdViewHolder(inflater.inflate(R.layout.item_home_ad_card, parent, false), clickType, sectionId);
                break;
            case HolderType.HOLDER_AD_FEATURE:
                holder = new AdGifViewHolder(inflater.inflate(R.layout.item_home_ad_gif_card, parent, false), clickType, sectionId);
                break;
            case TYPE_FOOTER:
                holder = new LoadingViewHolder(inflater.inflate(R.layout.item_loading_footer, parent, false));
                break;
            default:
                holder = super.createHolder(parent, viewType);
                // Custom category cards open their articles within this category.
                holder.setCategory(channel);
                break;
        }

        return holder;
    }

    @Override
    public void bindHolder(BaseArticleViewHolder holder, int position) {
        if (position == rows.size()) {
            // The footer spins while more articles are loading.
            holder.bind(null, hasMore ? 1 : -1);
        } else {
            super.bindHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return rows.isEmpty() ? 0 : rows.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == rows.size() ? TYPE_FOOTER : super.getItemViewType(position);
    }

    /**
     * A copy of the rows shown, footer excluded. Rows that are not articles are dropped again when
     * the list is passed back to replaceArticles.
     */
    public List<Article> getArticles() {
        return new ArrayList<>(rows);
    }

    public void replaceArticles(List<Article> articles) {
        List<Article> realArticles = new ArrayList<>();
        for (Article article : articles) {
            if (isRealArticle(article)) {
                realArticles.add(article);
            }
        }
        this.articles = realArticles;
        buildRows();
        notifyDataSetChanged();
    }

    public void appendArticles(List<Article> articles) {
        // New days, articles and the ads that now fall within the list only add rows at the end.
        int oldCount = getItemCount();
        this.articles.addAll(articles);
        buildRows();
        if (oldCount == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(oldCount - 1, getItemCount() - oldCount);
        }
    }

    public int getRealArticleCount() {
        return articles.size();
    }

    public List<Integer> getArticleIds() {
        List<Integer> ids = new ArrayList<>();
        for (Article article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }

    /**
     * Null while the list has no articles.
     */
    public Integer getLastArticleId() {
        return articles.isEmpty() ? null : articles.get(articles.size() - 1).getId();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (!rows.isEmpty()) {
            notifyItemChanged(rows.size());
        }
    }

    /**
     * Takes the ads of this list's tab, and on the home list the top articles and the gif ad, from
     * what AdManager has loaded. The carousel and its text link are read again when rebound.
     */
    public void loadAds() {
        adItems = new ArrayList<>();
        List<AdItem> items = AdManager.getInstance().getAdItems(channel);
        if (items != null) {
            adItems.addAll(items);
        }
        gifAd = null;
        if (clickType == BaseArticleViewHolder.ClickType.ITEM_DETAIL) {
            topArticles = new ArrayList<>();
            for (Article article : AdManager.getInstance().getTopArticles(channel)) {
                article.setHolderType(HolderType.HOLDER_TOP_FLOW);
                topArticles.add(article);
            }
            AdGifItem gifItem = AdManager.getInstance().getGifAd();
            if (gifItem != null) {
                gifAd = AdManager.getInstance().getArticle(gifItem.articleId);
                gifAd.setHolderType(HolderType.HOLDER_AD_FEATURE);
            }
        }
        buildRows();
        notifyDataSetChanged();
    }

    public void clearTopArticles() {
        topArticles = new ArrayList<>();
        buildRows();
        notifyDataSetChanged();
    }

    private void buildRows() {
        rows.clear();
        if (articles.isEmpty()) {
            return;
        }

        List<Article> body = new ArrayList<>();
        int day = 0;
        for (Article article : articles) {
            // date_picked is in seconds
            article.setFixedDatePicked(article.getDate_picked() * 1000);
            if (article.getIntegerDatePicked() != day) {
                day = article.getIntegerDatePicked();
                body.add(createRow(HolderType.HOLDER_TEXT, article.getFixedDatePicked()));
                if (body.size() == 1) {
                    body.addAll(topArticles);
                    if (gifAd != null) {
                        body.add(gifAd);
                    }
                }
            }
            body.add(article);
        }

        // Each ad's adapter index already counts the ads of its tab placed before it.
        for (AdItem adItem : adItems) {
            if (adItem.getAdapterIndex() > body.size()) {
                continue;
            }
            Article ad = AdManager.getInstance().getArticle(adItem.getArticleId());
            ad.setHeadline_img_tb(adItem.getPicture());
            ad.setHolderType(HolderType.HOLDER_AD);
            body.add(adItem.getAdapterIndex(), ad);
        }

        if (clickType == BaseArticleViewHolder.ClickType.ITEM_DETAIL) {
            rows.add(createRow(TYPE_CAROUSEL, 0));
        }
        rows.addAll(body);
    }

    private Article createRow(int holderType, long datePicked) {
        Article row = new Article();
        row.setHolderType(holderType);
        row.setFixedDatePicked(datePicked);
        return row;
    }

    private boolean isRealArticle(Article article) {
        int holderType = article.getHolderType();
        return holderType != TYPE_CAROUSEL
                && holderType != HolderType.HOLDER_TEXT
                && holderType != HolderType.HOLDER_AD
                && holderType != HolderType.HOLDER_AD_FEATURE
                && holderType != HolderType.HOLDER_TOP_FLOW;
    }

}
