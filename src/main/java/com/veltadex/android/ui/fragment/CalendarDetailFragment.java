/*
 * Shows a calendar-type article as a single image card with hot replies below; tapping the card
 * opens the image full screen. There is no web page to wait for, so the placeholder fades out as
 * soon as content inflates. The scroll view is registered with the activity when content inflates
 * while the fragment is visible, or later when it becomes visible after inflation.
 */
package com.veltadex.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.CalendarServer;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.card.CalendarViewHolder;
import com.veltadex.android.ui.card.ReplyListHolder;
import com.veltadex.android.ui.card.ReplyViewHolder;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class CalendarDetailFragment extends ArticleDetailBaseFragment {

    private NestedScrollView scrollView;
    private ReplyListHolder hotCommentsHolder;

    public static CalendarDetailFragment newInstance(Article article) {
        CalendarDetailFragment fragment = new CalendarDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_article", article);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.stub_calendar_article;
    }

    @Override
    protected void onContentInflated(View contentView) {
        // Nothing loads asynchronously for the main content, so the placeholder is faded at once.
        fakeArticleView.clearAnimation();
        fakeArticleView.startAnimation(fadeOutAnimation);
        CalendarViewHolder calendarHolder =
                new CalendarViewHolder(findView(R.id.calendarHolder), 0);
        calendarHolder.bind(article, 0);
        calendarHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        ArrayList<String> imageUrls = new ArrayList<>();
                        // The image path is chosen by the night mode setting at tap time and
                        // passed as a one-item list opened at index 0.
                        imageUrls.add(CalendarServer.getInstance().getImagePath(
                                article, AppSettings.isNightModeOn()));

                        startActivity(ImageBrowserActivity.createIntent(
                                getContext(), imageUrls, 0));
                    }
                });

        hotCommentsHolder = new ReplyListHolder(
                findView(R.id.hotCommentsHolder), article);
        hotCommentsHolder.itemView.setVisibility(View.GONE);
        hotCommentsHolder.setListener(new ReplyListHolder.ReplyActionListener() {
            @Override
            public void onReplyAction(ReplyItem replyItem, String source,
                                      ReplyViewHolder holder) {
                showReplyOptions(replyItem, source, holder);
            }
        });

        // Lists are appended in onNext, and the card is shown only in onCompleted, once all have
        // arrived; after an error it stays hidden.
        addSubscription(ReplyManager.getInstance()
                .loadLatestReplies(article.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ReplyItem>>() {
                    @Override
                    public void onCompleted() {
                        hotCommentsHolder.showReplies(
                                replyEditor);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<ReplyItem> replyItems) {
                        hotCommentsHolder.addReplies(replyItems);
                    }
                }));

        // Assigned before the visibility check, because setUserVisibleHint hands this same field
        // to the activity.
        scrollView = (NestedScrollView)findView(R.id.scrollView);
        // Uses the framework's stored hint rather than a flag of its own to decide whether to
        // register now.
        if (getUserVisibleHint() && getActivity() instanceof ArticleDetailActivity) {
            ((ArticleDetailActivity) getActivity()).setNestedScrollChild(
                    scrollView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && contentInflated
                && getActivity() instanceof ArticleDetailActivity) {
            ((ArticleDetailActivity) getActivity()).setNestedScrollChild(
                    scrollView);
        }
    }
}
