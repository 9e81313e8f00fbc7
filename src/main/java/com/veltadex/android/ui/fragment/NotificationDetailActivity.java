/*
 * Shows one like or mention notification: the two factory methods put the Notification and its
 * type into the Intent, and onCreate reads them back before building the screen. showNotification
 * sets the header from the type, loads the notification's target reply, and binds it into the
 * reply holder on the main thread. The chain then loads that reply's article on the io scheduler
 * and binds it on the main thread. A 404 from either request closes the screen, and onDestroy
 * unsubscribes the chain.
 */
package com.veltadex.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.Notification;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.BaseActivity;
import com.veltadex.android.ui.activity.ReplyListActivity;
import com.veltadex.android.ui.adapter.SearchResultAdapter;
import com.veltadex.android.ui.card.ReplyViewHolder;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NotificationDetailActivity extends BaseActivity {

    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_TYPE = "type";

    /**
     * The type read from the Intent picks the header text, and TYPE_UNKNOWN is the fallback when
     * the extra is missing.
     */
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_LIKED = 0;
    private static final int TYPE_MENTIONED = 1;

    private Notification notification;
    private int type = TYPE_UNKNOWN;
    private Subscription subscription;

    /**
     * The notification is read back with getSerializableExtra, so it must survive Intent
     * serialization.
     */
    public static Intent createLikedIntent(Context context, Notification notification) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra(EXTRA_DATA, notification);
        intent.putExtra(EXTRA_TYPE, TYPE_LIKED);
        return intent;
    }

    public static Intent createMentionedIntent(Context context, Notification notification) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra(EXTRA_DATA, notification);
        intent.putExtra(EXTRA_TYPE, TYPE_MENTIONED);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_detail);

        if (getIntent() != null) {
            // Without these extras, notification stays null and only the title bar is set up.
            notification = (Notification) getIntent().getSerializableExtra(EXTRA_DATA);
            type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_UNKNOWN);
        }

        initTitleBar();
        showNotification();
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }



    private void initTitleBar() {
        initToolbar();
        setToolbarTitle("消息");
    }

    private void showNotification() {

        if (notification != null) {
            TextView header = findView(R.id.header);
            // With TYPE_UNKNOWN the header keeps its layout text while the reply and article still
            // load.
            if (type == TYPE_LIKED) {
                header.setText("赞过我的");
            }
            if (type == TYPE_MENTIONED) {
                header.setText("提到我的");
            }

            // The scheduler switches are ordered on purpose: the reply is bound to views on the
            // main thread, the article request runs on io, and the article is bound back on the
            // main thread.
            subscription = ReplyManager.getInstance().loadNotificationTarget(notification)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<ReplyItem>() {
                        @Override
                        public void call(final ReplyItem reply) {
                            View view = findView(R.id.replyHolder);
                            view.setBackgroundResource(R.drawable.attr_home_item_bg);
                            ReplyViewHolder holder = new ReplyViewHolder(view);
                            // The reply is bound with position 0, and its info row is then hidden.
                            holder.bind(reply, 0);
                            holder.infoView.setVisibility(View.GONE);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View v) {
                                    VdsAgent.onClick(this, v);
                                    // Tapping the reply opens the reply list for its pick,
                                    // positioned at this reply's id.
                                    Intent intent = ReplyListActivity.createIntent(v.getContext(), reply.getPickId(), reply.getId());
                                    startActivity(intent);
                                }
                            });

                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Func1<ReplyItem, Observable<Article>>() {
                        @Override
                        public Observable<Article> call(ReplyItem replyItem) {
                            // The article is looked up by the reply's pick id, so it loads only
                            // after the reply has been bound.
                            return ArticleRepository.getInstance().loadArticle(replyItem.getPickId());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Article>() {
                        @Override
                        public void onNext(Article article) {
                            showArticle(article);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A 404 from either the reply or the article request shows a
                            // reply-deleted toast and closes the screen; any other error only
                            // shows the network error toast.
                            if (e instanceof HttpException && ((HttpException) e).code() == 404) {
                                showShortToast("该回复已被删除");
                                finish();
                            } else {
                                showShortToastRes(R.string.error_network_error);
                            }
                        }

                        public void showArticle(final Article article) {
                            // The article is shown through the search-result card holder bound to
                            // the articleHolder view.
                            SearchResultAdapter.SearchResultHolder holder = new SearchResultAdapter.SearchResultHolder(findView(R.id.articleHolder));
                            holder.bind(article, 0);
                        }
                    });
        }
    }

}
