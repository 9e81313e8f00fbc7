/*
 * Common base for article cards in the article lists. The constructor looks up the source and UGC
 * text views, except in carousel, loading, ad and date header holders. bind stores the article and
 * position, fills those views and registers this holder as their click listener. openDetail uses
 * the article's holder type, its category and the clickType to decide how the article opens. It
 * either starts an activity directly or posts the intent on RxBus and then logs analytics. The
 * static helpers format reply and like counts for any card.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base holder for article cards. The constructor's clickType carries a ClickType value saying
 * which list the card sits in. getViewType and article.getHolderType use HolderType values to say
 * what kind of card it is.
 */
public abstract class BaseArticleViewHolder extends CardViewHolder<Article> implements View.OnClickListener {

    /**
     * One of the ClickType values, or 0 from LoadingViewHolder, which matches none of them. It
     * selects the openDetail path and whether bind hides the category and UGC views.
     */
    protected int clickType;
    /**
     * Assigned only by bind. A null bind leaves the previous article in place.
     */
    protected Article article;
    /**
     * Sent as the "index" extra by openDetail. The all-list and archive-list paths use
     * getAdapterPosition instead.
     */
    protected int position;
    protected TextView sourceNameView, sourceCategoryView, ugcInfoView;
    /**
     * Read only on the ITEM_SPECIAL path of openDetail. If it is empty there, the tap does
     * nothing, so setCategory must be called first.
     */
    protected String category;

    /**
     * The values are compared with == against clickType, so they must stay distinct from one
     * another.
     */
    public interface ClickType {
        int ITEM_DETAIL = 25232;
        int ITEM_CATEGORY = 25233;
        int ITEM_FLOW = 25234;
        int ITEM_ALL_LIST = 25235;
        int ITEM_ARCHIVE_LIST = 25236;
        int ITEM_SINGLE = 25237;
        int ITEM_SPECIAL = 25238;
        int ITEM_ARTICLE_BOTTOM = 25239;
    }

    /**
     * getViewType returns these values and article.getHolderType is compared against them; both
     * depend on each constant being distinct.
     */
    public interface HolderType {
        /**
         * subclass should return this constant in {@link BaseArticleViewHolder#getViewType()}
         * to identify view type
         */
        int HOLDER_DEFAULT = 25216;
        int HOLDER_TEXT = 25217;
        int HOLDER_PLAIN = 25218;
        int HOLDER_LIST = 25219;
        int HOLDER_PIC = 25220;
        int HOLDER_VIDEO = 25221;
        int HOLDER_SPECIAL = 25222;
        int HOLDER_AD_FEATURE = 25191;
        int HOLDER_AD = 25192;
        int HOLDER_RECOMMEND = 25193;
        int HOLDER_TOP_FLOW = 25200;
    }

    public BaseArticleViewHolder(View itemView, int clickType) {
        super(itemView);
        this.clickType = clickType;
        // Carousel, loading, ad and date header holders have no source or UGC views, so these
        // fields stay null for them. Both this check and the one in bind must name the same
        // classes.
        if (!(this instanceof CarouselViewHolder || this instanceof LoadingViewHolder || this instanceof AdViewHolder || this instanceof DateHeaderViewHolder)) {
            sourceNameView = (TextView) findView(R.id.source_name);
            sourceCategoryView = (TextView) findView(R.id.source_category);
            ugcInfoView = (TextView) findView(R.id.ugc_info);
        }
    }

    @Override
    public void bind(Article data, int position) {
        // Returning before any assignment keeps the previous article, position and view contents
        // of a recycled holder.
        if (data == null) {
            return;
        }
        this.article = data;
        this.position = position;
        if (!(this instanceof CarouselViewHolder || this instanceof LoadingViewHolder || this instanceof AdViewHolder || this instanceof DateHeaderViewHolder)) {
            // Calendar holders skip the source line but still get UGC info and the item click
            // listener.
            if (!(this instanceof CalendarViewHolder)) {
                SourceData sourceData = article.getSource_data();
                // With no source data, the source texts keep whatever they showed before. The
                // click listeners below are still attached.
                if (sourceData != null) {
                    String title = sourceData.getTitle();
                    sourceNameView.setText(title);
                    // In category lists the category label is hidden. Elsewhere it shows the title
                    // that ArticleRepository returns for the article's category key.
                    if (clickType == ClickType.ITEM_CATEGORY) {
                        sourceCategoryView.setVisibility(View.GONE);
                    } else {
                        sourceCategoryView.setVisibility(View.VISIBLE);
                        sourceCategoryView.setText(ArticleRepository.getCategoryTitle(article.getCategory()));
                    }
                }
                sourceCategoryView.setOnClickListener(this);
                sourceNameView.setOnClickListener(this);
            }
            bindUgcInfo(ugcInfoView, article);
            // The whole card routes its taps to onClick, which subclasses override to call
            // openDetail.
            itemView.setOnClickListener(this);
            // This hiding has to come after bindUgcInfo and the category branch above, because
            // both can set the views VISIBLE again. In flow, all-list and archive-list cards, only
            // the plain holder type keeps them shown.
            if ((clickType == ClickType.ITEM_FLOW || clickType == ClickType.ITEM_ALL_LIST
                    || clickType == ClickType.ITEM_ARCHIVE_LIST)
                    && article.getHolderType() != HolderType.HOLDER_PLAIN) {
                sourceCategoryView.setVisibility(View.GONE);
                ugcInfoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Subclasses override this to return their own HolderType. The base returns the default.
     */
    public int getViewType() {
        return HolderType.HOLDER_DEFAULT;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
    }

    /**
     * Convert 10 digit time stamp to millis
     */
    protected long toMillis(long time) {
        // The value must have at least 10 digits, because substring(0, 10) throws otherwise. Extra
        // digits are dropped: 1234567890123 becomes 1234567890, then 1234567890000.
        return Long.valueOf(String.valueOf(time).substring(0, 10)) * 1000;
    }

    /**
     * There are three kinds of path here. Top-flow, ad and recommend holder types, and the
     * all-list, archive-list and single click types, start an activity directly and return. The
     * other supported cases fill the intent, post it on RxBus and log "home_list_enter_article".
     */
    protected void openDetail() {
        Intent intent = new Intent();
        if (article.getHolderType() == HolderType.HOLDER_TOP_FLOW ||
                article.getHolderType() == HolderType.HOLDER_AD ||
                article.getHolderType() == HolderType.HOLDER_RECOMMEND) {
            // Direct start skips the RxBus message and the "home_list_enter_article" event.
            context.startActivity(ArticleDetailActivity.createIntentForArticle(context, article));
            if (article.getHolderType() == HolderType.HOLDER_TOP_FLOW) {
                HashMap<String, String> params = new HashMap<>();
                params.put("article_id", String.valueOf(article.getId()));
                Analytics.getInstance().logEvent(
                        itemView.getContext(), "main_flow_top", params);
            }
            if (clickType == ClickType.ITEM_DETAIL) {
                // Only cards in the ITEM_DETAIL list record the "ListCardClick" feedback.
                AdManager.getInstance().setPendingFeedback("ListCardClick");
            }
            return;
        }
        // The category check comes before any clickType check. An "ad" article therefore opens its
        // page source in BrowserActivity, with swipe-back disabled, in every list, and is marked
        // as read.
        if ("ad".equalsIgnoreCase(article.getCategory())) {
            intent.setClass(itemView.getContext(), BrowserActivity.class);
            intent.putExtra("url", article.getPage_source());
            intent.putExtra("allow_swipe_back", false);
            intent.putExtra("relative_article", article);
            ArticleRepository.getInstance().markRead(article);
        } else if (clickType == ClickType.ITEM_DETAIL) {
            intent.setClass(itemView.getContext(), ArticleDetailActivity.class);
            intent.putExtra("index", position);
            intent.putExtra("mode", ArticleDetailActivity.MODE_HOME);
            intent.putExtra("data", article);
        } else if (clickType == ClickType.ITEM_CATEGORY) {
            intent.setClass(itemView.getContext(), ArticleDetailActivity.class);
            intent.putExtra("index", position);
            intent.putExtra("mode", ArticleDetailActivity.MODE_CATEGORY);
            intent.putExtra("data", article);
            intent.putExtra("category", article.getCategory());
        } else if (clickType == ClickType.ITEM_SPECIAL) {
            // With no category, the method returns before posting or logging anything.
            if (TextUtils.isEmpty(category)) {
                // disable open article when special category is unknown
                return;
            }
            intent.setClass(itemView.getContext(), ArticleDetailActivity.class);
            intent.putExtra("index", position);
            intent.putExtra("mode", ArticleDetailActivity.MODE_CATEGORY);
            intent.putExtra("data", article);
            intent.putExtra("category", category);
        } else if (clickType == ClickType.ITEM_FLOW) {
            // Flow cards pass only index and MODE_LOCAL, with no article.
            intent.setClass(itemView.getContext(), ArticleDetailActivity.class);
            intent.putExtra("index", position);
            intent.putExtra("mode", ArticleDetailActivity.MODE_LOCAL);
        } else if (clickType == ClickType.ITEM_ALL_LIST) {
            // The detail screen gets the ids of the user's articles, in list order. The holder's
            // current adapter position serves as the index into that list.
            List<Article> articles = ReplyManager.getInstance().getUserArticles();
            ArrayList<Integer> ids = new ArrayList<>();
            for (Article a : articles) {
                ids.add(a.getId());
            }
            context.startActivity(ArticleDetailActivity.createIntentForIds(context,
                    ids, getAdapterPosition()));
            return;
        } else if (clickType == ClickType.ITEM_ARCHIVE_LIST) {
            // Same as the all-list path, but the ids come from the picked-articles list.
            List<Article> articles = ReplyManager.getInstance().getPickArticles();
            ArrayList<Integer> ids = new ArrayList<>();
            for (Article a : articles) {
                ids.add(a.getId());
            }
            context.startActivity(ArticleDetailActivity.createIntentForIds(context,
                    ids, getAdapterPosition()));
            return;
        } else if (clickType == ClickType.ITEM_SINGLE) {
            context.startActivity(ArticleDetailActivity.createIntentForArticle(context, article));
            return;
        }

        // The intent is not started here. It travels as a Message on RxBus.DEFAULT, with what set
        // to the CHANGE_ACTIVITY ordinal, so it opens only where that message is handled.
        Message m = Message.obtain();
        m.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
        m.obj = intent;
        RxBus.DEFAULT.post(m);

        HashMap<String, String> params = new HashMap<>();
        params.put("article_id", String.valueOf(article.getId()));
        params.put("category", article.getCategory());
        Analytics.getInstance().logEvent(itemView.getContext(), "home_list_enter_article", params);
        // Category lists log an extra "category_article" event with the same parameters.
        if (clickType == ClickType.ITEM_CATEGORY) {
            Analytics.getInstance().logEvent(itemView.getContext(), "category_article", params);
        }
        if (clickType == ClickType.ITEM_DETAIL) {
            AdManager.getInstance().setPendingFeedback("ListCardClick");
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Static, so other cards can reuse it. A null view is allowed and ignored. Ad articles hide
     * the view.
     */
    public static void bindUgcInfo(TextView ugcInfoView, Article article) {
        if (ugcInfoView == null) {
            return;
        }
        if ("ad".equalsIgnoreCase(article.getCategory())) {
            ugcInfoView.setVisibility(View.GONE);
            return;
        }
        ugcInfoView.setVisibility(View.VISIBLE);
        // Both counts go through formatCount. A non-positive count gives empty text, and counts
        // from 1 to 99 gain trailing spaces.
        String repliesCount = formatCount(article.getReplies_count());
        String likesCount = formatCount(article.getLikeCount());
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        int color;
        // The night text colour is used when AppSettings.isNightModeOn is true.
        if (AppSettings.isNightModeOn()) {
            color = ugcInfoView.getResources().getColor(R.color.home_article_card_text_primary_night);
        } else {
            color = ugcInfoView.getResources().getColor(R.color.home_article_card_text_primary);
        }
        // The text is replies, " 评论", " ・ ", likes, " 赞". With r = replies length, the spans
        // colour 0..r, the dot at r+4, and the likes starting at r+6. Example: 12 replies and 7
        // likes give "12 " and "7  "; the spans are 0..3, 7..8 and 9..12.
        if (!TextUtils.isEmpty(repliesCount) && !TextUtils.isEmpty(likesCount)) {
            stringBuilder.append(repliesCount).append(" 评论").append(" ・ ").append(likesCount).append(" 赞");
            stringBuilder.setSpan(new ForegroundColorSpan(color), 0, repliesCount.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ForegroundColorSpan(color), repliesCount.length() + 4,
                    repliesCount.length() + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ForegroundColorSpan(color), repliesCount.length() + 6,
                    repliesCount.length() + 6 + likesCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!TextUtils.isEmpty(repliesCount)) {
            stringBuilder.append(repliesCount).append(" 评论");
            stringBuilder.setSpan(new ForegroundColorSpan(color), 0, repliesCount.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // When both counts are empty, this branch still shows " 赞" with a zero-length colour
            // span.
            stringBuilder.append(likesCount).append(" 赞");
            stringBuilder.setSpan(new ForegroundColorSpan(color), 0, likesCount.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ugcInfoView.setText(stringBuilder);
    }

    /**
     * Unlike bindLikes, this hides the view for ad articles. Both register this holder as the
     * click listener, so the subclass's onClick handles the tap.
     */
    protected void bindReplies(TextView repliesView, Article article) {
        if ("ad".equalsIgnoreCase(article.getCategory())) {
            repliesView.setVisibility(View.GONE);
        } else {
            repliesView.setVisibility(View.VISIBLE);
            repliesView.setText(formatCount(article.getReplies_count()));
            repliesView.setOnClickListener(this);
        }
    }

    protected void bindLikes(TextView likeView, Article article) {
        likeView.setText(formatCount(article.getLikeCount()));
        likeView.setOnClickListener(this);
    }

    /**
     * Display at most 3 digits in the view, padded with trailing spaces to a width of 3;
     * counts larger than 999 show as "999" and non-positive counts as an empty text
     *
     * @param count Count to format
     * @return Formatted count text
     */
    public static String formatCount(int count) {
        String text;
        if (count <= 0) {
            text = "";
        } else if (count <= 999) {
            text = String.valueOf(count);
            // Pads to a width of three: 5 becomes "5  ", 42 becomes "42 ", and 999 is unchanged.
            int padding = Math.max(0, 3 - text.length());
            for (int i = 0; i < padding; i++) {
                text = text + " ";
            }
        } else {
            text = "999";
        }
        return text;
    }

}
