/*
 * Shows an article detail screen that concrete subclasses fill with their own content layout.
 * Setup reads the Article from the fragment arguments, then builds the toolbar with favorite and
 * share actions, fades in a placeholder view and wires the reply editor for replies, likes and
 * sending. Only after that does it inflate the subclass layout into a stub. Favorite, like, reply,
 * delete, report and status-refresh calls are RxJava observables observed on the main thread; each
 * error goes first to ApiErrorConsumer, and only if that declines does the fragment print the
 * trace and usually show a toast. The shared article field is read by almost every handler, and
 * the like toggle changes it. WebBridge lets a page's script open images and video, set share
 * content and record a source link.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiErrorConsumer;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.util.ClipboardUtil;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ArticlePicContent;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.CalendarServer;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.HtmlVideoActivity;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.activity.ReplyListActivity;
import com.veltadex.android.ui.card.ReplyViewHolder;
import com.veltadex.android.ui.dialog.BaseConfirmDialog;
import com.veltadex.android.ui.dialog.BindPhoneDialog;
import com.veltadex.android.ui.dialog.DataUsageDialog;
import com.veltadex.android.ui.dialog.ReplyOptionsDialog;
import com.veltadex.android.ui.dialog.ReplyReportDialog;
import com.veltadex.android.ui.dialog.ShareDialogFragment;
import com.veltadex.android.ui.view.FakeArticleView;
import com.veltadex.android.ui.view.FavorView;
import com.veltadex.android.ui.view.ReplyEditor;
import com.veltadex.sharelibrary.ShareData;
import com.umeng.socialize.media.UMImage;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.util.Calendar;

/**
 * Subclasses supply the content layout and react to its inflation; the base class owns the
 * toolbar, error views, placeholder and reply editor, which all come from
 * fragment_article_detail_base.
 */
public abstract class ArticleDetailBaseFragment extends BaseFragment {

    /**
     * Argument key under which callers store the Article as a Serializable; setupViews reads it
     * before any view is built.
     */
    protected static final String KEY_ARTICLE = "key_article";

    /**
     * Set once from the arguments and shared by every handler; toggleLike changes its liked flag
     * and like count in place, so later reads see the updated values.
     */
    protected Article article;
    /**
     * Written only by the page script through WebBridge.setSourceLink.
     */
    protected String sourceLink;

    protected Toolbar toolbar;
    protected FakeArticleView fakeArticleView;

    protected ViewGroup container;
    protected ViewGroup errorContainer;
    protected ImageView errorImage;
    protected TextView errorMessage;
    protected Button errorAction;

    protected ReplyEditor replyEditor;
    protected FavorView favorView;

    protected Animation fadeInAnimation;
    protected Animation fadeOutAnimation;

    /**
     * A single bridge instance, so share content set by the page persists between script calls and
     * is reused when the toolbar share action runs for ad articles.
     */
    protected WebBridge bridge = new WebBridge();
    /**
     * True when the article category equals "ad"; it switches toolbar sharing to the bridge and
     * removes the favorite item.
     */
    protected boolean isAdArticle = false;
    /**
     * Guards applyTheme in setUserVisibleHint, because that hint can arrive before setupViews has
     * found the toolbar.
     */
    protected boolean contentInflated = false;

    /**
     * Bridges reply editor buttons to this fragment: reply opens the reply list for the article
     * id, like toggles the vote, send posts the editor text.
     */
    private ReplyEditor.ActionListener replyEditorCallback = new ReplyEditor.ActionListener() {
        @Override
        public void onReplyClick() {
            // The activity and article may both be missing, for example when initContentViews
            // finished the activity early, so the click is ignored then.
            if (activity != null && article != null) {
                activity.startActivity(ReplyListActivity.createIntent(activity, article.getId()));
            }
        }

        @Override
        public void onLikeClick() {
            toggleLike();
        }

        @Override
        public void onSendClick() {
            submitReply();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_article_detail_base;
    }

    @Override
    protected void setupViews() {
        // The article must be read before initContentViews, which checks it and finishes the
        // activity when it is null.
        if (getArguments() != null) {
            this.article = (Article) getArguments().getSerializable(KEY_ARTICLE);
            if (this.article != null) {
                // Compared with the constant first, so a null category simply gives false.
                this.isAdArticle = "ad".equals(this.article.getCategory());
            }
        }

        initContentViews();

        setupToolbar();

        ViewStubCompat contentHolder = (ViewStubCompat) findView(R.id.contentHolder);
        contentHolder.setLayoutResource(getContentLayoutId());
        contentHolder.setOnInflateListener(new ViewStubCompat.OnInflateListener() {
            @Override
            public void onInflate(ViewStubCompat stub, View inflated) {
                onContentInflated(inflated);
            }
        });
        // Inflating calls onContentInflated synchronously through the listener above, so
        // subclasses see their content view before contentInflated becomes true.
        contentHolder.inflate();
        contentInflated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Theme is reapplied only when the page becomes visible and the views exist; becoming
        // hidden changes nothing.
        if (isVisibleToUser && contentInflated) {
            applyTheme();
        }
    }

    /**
     * Layout resource the stub inflates in setupViews; it is read once per setup.
     */
    @LayoutRes
    protected abstract int getContentLayoutId();

    /**
     * Called once with the root of the inflated content layout, after the toolbar and reply editor
     * are set up.
     */
    protected abstract void onContentInflated(View contentView);

    /**
     * Default does nothing; the error button calls it, so subclasses override it to reload.
     */
    protected void onRetry() {

    }

    /**
     * Finds the base views, prepares the placeholder animations and reply editor, then asks for
     * the article's status; stops early when there is no article.
     */
    private void initContentViews() {
        fakeArticleView = (FakeArticleView) findView(R.id.fakeView);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        // The placeholder becomes visible when the fade-in starts, so it shows even before the
        // animation runs.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fakeArticleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // The placeholder is hidden only when the fade-out ends, leaving it on screen for the full
        // animation.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                fakeArticleView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        container = (ViewGroup) findView(R.id.container);
        errorContainer = (ViewGroup) findView(R.id.errorContainer);
        errorImage = (ImageView) findView(R.id.errorImage);
        errorMessage = (TextView) findView(R.id.errorMessage);
        errorAction = (Button) findView(R.id.errorAction);
        errorAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

        // set fake view visible
        fakeArticleView.clearAnimation();
        fakeArticleView.startAnimation(fadeInAnimation);

        // check article
        if (article == null) {
            DebugLog.error(this, "null article, destroy the activity");
            // Returning here leaves replyEditor null, and refreshArticle is never called for this
            // page.
            getActivity().finish();
            return;
        }

        // init reply editor
        replyEditor = (ReplyEditor) findView(R.id.reply_editor);
        replyEditor.setCallback(replyEditorCallback);
        if (article != null) {
            // Seeds the editor with the counts carried in the argument article; refreshArticle
            // later updates them.
            replyEditor.setCounts(article.getReplies_count(), article.getLikeCount(), article.isHasLiked());
        }

        // Runs after the editor is set up, because its success callback writes into replyEditor
        // and favorView.
        refreshArticle();
    }

    /**
     * Builds the toolbar menu, colours and click handlers; favorView is taken from the favor
     * item's action view, so the menu must be inflated first.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);

        // set title
        TextView toolbarTitle = ((TextView) findView(R.id.toolbar_title));
        toolbarTitle.setText("");

        // navigation click goes back
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.activity_article_detail);

        // get references
        MenuItem favorItem = toolbar.getMenu().findItem(R.id.favor);
        favorView = (FavorView) favorItem.getActionView();
        toolbar.getMenu().findItem(R.id.share).getIcon();

        // custom colors
        if (AppSettings.isNightModeOn()) {
            // Same night-mode palette as in applyTheme; the two must change together to keep the
            // toolbar consistent.
            toolbar.setBackgroundColor(Color.parseColor("#2C3338"));
            toolbar.setNavigationIcon(R.drawable.ic_close_night);
        } else {
            toolbar.setBackgroundColor(Color.parseColor("#FAFAFA"));
            toolbar.setNavigationIcon(R.drawable.ic_close);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share: {
                        if (article != null) {
                            // Ad articles share through the bridge, using page-supplied content if
                            // the page set any and article fields if not.
                            if (isAdArticle) {
                                // share ad article
                                bridge.share();
                            } else {
                                // share normal article
                                Observable.create(new Observable.OnSubscribe<ShareDialogFragment>() {
                                    @Override
                                    public void call(Subscriber<? super ShareDialogFragment> subscriber) {
                                        ShareDialogFragment dialog = new ShareDialogFragment();
                                        // Picture and video articles share title, summary and link
                                        // with a bundled logo image instead of loading the full
                                        // article.
                                        if (article.isPictureArticle() || article.isVideoArticle()) {
                                            ShareData data = new ShareData();
                                            data.title = article.getTitle();
                                            data.content = article.getSummary();
                                            data.link = article.getLink();
                                            data.media = new UMImage(getContext(), R.drawable.logo_share);
                                            dialog.setShareContent(data);
                                        } else if (article.isCalendarArticle()) {
                                            ShareData data = new ShareData();
                                            File shareImage = new File(CalendarServer.getInstance().createShareImage(getContext(), article));
                                            data.imageUrl = Uri.fromFile(shareImage).toString();
                                            Calendar cal = Calendar.getInstance();
                                            // date_picked is in seconds.
                                            cal.setTimeInMillis(article.getDate_picked() * 1000);
                                            data.content = "#果壳日历# "
                                                    + cal.get(Calendar.YEAR) + "年"
                                                    + (cal.get(Calendar.MONTH) + 1) + "月"
                                                    + cal.get(Calendar.DAY_OF_MONTH) + "日";
                                            dialog.setShareContent(data);
                                            // The calendar share carries only the image file and
                                            // the dated text.
                                            dialog.setTextOnly(true);
                                        } else {
                                            dialog.loadArticle(article);
                                        }
                                        dialog.setFromSource("文章页");
                                        dialog.setStyle(article.getStyle());
                                        subscriber.onNext(dialog);
                                        subscriber.onCompleted();
                                    }
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Subscriber<ShareDialogFragment>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                                Toast.makeText(VeltadexHandpick.context, "分享失败", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onNext(ShareDialogFragment shareDialogFragment) {
                                                // The dialog is not shown here; it travels as the
                                                // obj of a Message whose what is the ordinal of
                                                // SHOW_SHARE_DIALOG, posted on RxBus.DEFAULT for a
                                                // subscriber to display.
                                                Message m = Message.obtain();
                                                m.what = AppSettings.NavigationAction.SHOW_SHARE_DIALOG.ordinal();
                                                m.obj = shareDialogFragment;
                                                RxBus.DEFAULT.post(m);
                                            }
                                        });
                            }
                        }
                        // The share item is always reported as handled, even when no article is
                        // loaded.
                        return true;
                    }
                }
                return false;
            }
        });
        // Each click reads the article's current collected flag and sends the opposite request;
        // the view is updated only after the server call succeeds.
        favorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (article != null) {
                    final Article dummy = article;
                    // With isHasCollected false this is true, so an add request is sent; otherwise
                    // a remove request.
                    final boolean toAdd = ! dummy.isHasCollected();
                    if (toAdd) {
                        FavoriteServer.getInstance().addFavorite(dummy).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Article>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The view stays unchanged on failure, so it keeps matching the
                                // last confirmed state.
                                if (!ApiErrorConsumer.handleApiError(e)) {
                                    e.printStackTrace();
                                    showShortMessageRes(R.string.error_network_error);
                                }
                            }

                            @Override
                            public void onNext(Article temp) {
                                // Passes true as the second argument, unlike the initial and
                                // refresh updates, which pass false.
                                favorView.setFavored(true, true);
                                Analytics.getInstance().logEvent(getContext(), "article_collect_success");
                            }
                        });
                    } else {
                        FavoriteServer.getInstance().removeFavorite(dummy).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Article>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!ApiErrorConsumer.handleApiError(e)) {
                                    e.printStackTrace();
                                    showShortMessageRes(R.string.error_network_error);
                                }
                            }

                            @Override
                            public void onNext(Article temp) {
                                favorView.setFavored(false, true);
                                Analytics.getInstance().logEvent(getContext(), "article_collect_cancel");
                            }
                        });
                    }
                }
            }
        });

        if (article != null) {
            favorView.setFavored(article.isHasCollected(), false);
            if (isAdArticle) {
                // Removing the item leaves favorView detached from the menu; applyTheme copes
                // because it looks the item up again and checks for null.
                toolbar.getMenu().removeItem(R.id.favor);
            }
        }
    }

    /**
     * Re-tints the toolbar whenever the page becomes visible. The dark palette is chosen on
     * AppSettings.isNightModeOn(), the same condition setupToolbar uses.
     */
    protected void applyTheme() {
        // The favor item may have been removed for ad articles, so the action view is looked up
        // fresh and may stay null.
        MenuItem favorItem = toolbar.getMenu().findItem(R.id.favor);
        FavorView favorView = null;
        if (favorItem != null) {
            favorView = (FavorView) favorItem.getActionView();
        }
        Drawable shareIcon = toolbar.getMenu().findItem(R.id.share).getIcon();
        if (AppSettings.isNightModeOn()) {
            toolbar.setBackgroundColor(Color.parseColor("#2C3338"));
            toolbar.setNavigationIcon(R.drawable.ic_close_night);
            // SRC_ATOP replaces the icon's colour while keeping its shape, so the same share
            // drawable works in both palettes.
            shareIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
            if (favorView != null) {
                favorView.setBlankTintColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            toolbar.setBackgroundColor(Color.parseColor("#FAFAFA"));
            toolbar.setNavigationIcon(R.drawable.ic_close);
            shareIcon.setColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP);
            if (favorView != null) {
                favorView.setBlankTintColor(Color.parseColor("#000000"));
            }
        }
    }

    /**
     * Posts the editor text as a reply, first waiting for phone binding when a logged-in user has
     * no bound phone.
     */
    private void submitReply() {
        if (article != null) {
            // A single item stands for "no binding needed", so flatMap runs exactly once and
            // posting starts at once.
            Observable<?> checkIfNeedBinding = Observable.just(null);
            if (AuthManager.getInstance().isLoggedIn()) {
                if (!AuthManager.getInstance().getBindInfo().phone) {
                    // Posting waits until this observable emits; the flag passed tells the dialog
                    // whether email is also unbound.
                    checkIfNeedBinding = BindPhoneDialog.newInstance(!AuthManager.getInstance().getBindInfo().email).requestBinding(getChildFragmentManager());
                }
            }
            checkIfNeedBinding.flatMap(new Func1<Object, Observable<ReplyItem>>() {
                @Override
                public Observable<ReplyItem> call(Object object) {
                    // The text is read inside flatMap, so it is taken after binding finishes
                    // rather than when send was pressed.
                    String replyContent = replyEditor.getHtmlText();
                    return ReplyManager.getInstance().postReply(article.getId(), replyContent);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<ReplyItem>() {
                @Override
                public void onStart() {
                    // onStart runs on subscription, before any network call, so the sending toast
                    // appears straight away.
                    super.onStart();
                    Toast.makeText(VeltadexHandpick.context, "正在发送", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted() {
                    // show message, reset reply editor
                    Toast.makeText(VeltadexHandpick.context, "发送成功", Toast.LENGTH_SHORT).show();
                    // The editor is cleared only on completion, so the text stays for another try
                    // after an error.
                    replyEditor.reset();
                }

                @Override
                public void onError(Throwable e) {
                    if (!ApiErrorConsumer.handleApiError(e)) {
                        Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNext(ReplyItem reply) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Sends an unvote or vote depending on the current liked flag and updates the local article
     * only after the server completes.
     */
    private void toggleLike() {
        if (article != null) {
            if (article.isHasLiked()) {
                ArticleRepository.getInstance().cancelVote(article.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                ToastUtil.showToast("取消点赞成功");

                                // update views
                                article.setHasLiked(false);
                                // Adjusts the count locally instead of refetching; with 5 likes,
                                // cancelling gives 4 and the editor shows 4.
                                article.setLikeCount(article.getLikeCount() - 1);
                                replyEditor.setCounts(article.getReplies_count(), article.getLikeCount(), article.isHasLiked());
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!ApiErrorConsumer.handleApiError(e)) {
                                    ToastUtil.showToast("网络不畅通，请稍后再试");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                // do nothing
                            }
                        });
            } else {
                ArticleRepository.getInstance().voteArticle(article.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                Toast.makeText(VeltadexHandpick.context, "点赞成功", Toast.LENGTH_SHORT).show();
                                // update views
                                article.setHasLiked(true);
                                // Voting raises the local count by one; 4 becomes 5 and the editor
                                // shows the liked state.
                                article.setLikeCount(article.getLikeCount() + 1);
                                replyEditor.setCounts(article.getReplies_count(), article.getLikeCount(), article.isHasLiked());
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!ApiErrorConsumer.handleApiError(e)) {
                                    Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                // do nothing
                            }
                        });
            }
        }
    }

    /**
     * Fetches the article's latest favorite and like status from the server; failures are only
     * printed, keeping the values shown from the arguments.
     */
    private void refreshArticle() {
        if (article != null) {
            ReplyManager.getInstance().refreshArticleStatus(article)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Article>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Article article) {
                            // The callback parameter shadows the field: favorite state comes from
                            // the refreshed object, while the counts below are read from the
                            // fragment's article through the qualified this.
                            favorView.setFavored(article.isHasCollected(), false);
                            replyEditor.setCounts(ArticleDetailBaseFragment.this.article.getReplies_count(), ArticleDetailBaseFragment.this.article.getLikeCount(), ArticleDetailBaseFragment.this.article.isHasLiked());
                        }
                    });
        }
    }

    /**
     * Shows the options dialog for one reply; the current-user check on the author key decides the
     * dialog variant, and its result picks copy, delete or report.
     */
    protected void showReplyOptions(final ReplyItem reply, final String content, ReplyViewHolder viewHolder) {
        // A reply without author data uses an empty key for the current-user check.
        final String userUkey = reply.getAuthor() == null ? "" : reply.getAuthor().getUkey();
        final ReplyViewHolder holder = viewHolder;
        FragmentManager fragmentManager = getChildFragmentManager();
        ReplyOptionsDialog
                .newInstance(AuthManager.getInstance().isCurrentUser(userUkey))
                .setResultListener(new BaseConfirmDialog.OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment dialog, Bundle result) {
                        dialog.dismiss();
                        // Missing "op" gives -1, which matches no case, so the dialog just closes.
                        int option = result.getInt("op", -1);
                        switch (option) {
                            case 0:
                                // Copy keeps inner whitespace and trims only the ends, while
                                // report receives the text with whitespace removed.
                                ClipboardUtil.copyToClipboard(content.trim());
                                Toast.makeText(VeltadexHandpick.context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                deleteReply(reply, holder);
                                break;
                            case 2:
                                reportReply(reply, StringUtil.removeWhitespace(content));
                                break;
                        }
                    }
                })
                .show(fragmentManager, "ReplyOptionsDialog");
    }

    /**
     * Deletes a reply on the server; the list row is hidden in onNext and the success toast is
     * shown on completion.
     */
    private void deleteReply(final ReplyItem reply, final ReplyViewHolder viewHolder) {
        ReplyManager.getInstance()
                .deleteReply(reply)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        Toast.makeText(VeltadexHandpick.context, "删除成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // The holder may be null when the caller has no row to update; then only
                        // the toast appears.
                        if (viewHolder != null && viewHolder.itemView != null) {
                            viewHolder.itemView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Opens the report dialog pre-filled with the reply url, cleaned content and author avatar; an
     * empty avatar url is used when there is no author.
     */
    private void reportReply(final ReplyItem reply, final String content) {
        String userAvatarUrl = reply.getAuthor() == null ? "" : reply.getAuthor().getAvatarNormal();
        FragmentManager fragmentManager = getChildFragmentManager();
        ReplyReportDialog
                .newInstance(reply.getUrl(), content, userAvatarUrl)
                .setPositiveListener(new BaseConfirmDialog.OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment dialog, Bundle result) {
                        String replyUrl = result.getString("reply_url");
                        String reportReason = result.getString("report_reason");
                        // The dialog stays open until a reason is chosen; an empty reason only
                        // shows a prompt toast.
                        if (!TextUtils.isEmpty(reportReason)) {
                            dialog.dismiss();
                            int replyId = 0;
                            // Only replies whose type equals "ask", ignoring case, send their own
                            // id; all others send 0 and are identified by url.
                            if ("ask".equalsIgnoreCase(reply.getType())) {
                                replyId = reply.getId();
                            }
                            submitReport(replyId, replyUrl, reportReason);
                        } else {
                            Toast.makeText(VeltadexHandpick.context, "请选择举报理由", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show(fragmentManager, "ReplyReportDialog");
    }

    /**
     * Sends the report and shows a toast for success or for an unhandled failure; nothing else
     * changes on screen.
     */
    private void submitReport(int replyId, final String replyUrl, final String reportReason) {
        ReplyManager.getInstance()
                .reportReply(replyId, replyUrl, reportReason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        Toast.makeText(VeltadexHandpick.context, "举报成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Methods marked JavascriptInterface can be called by the page's script; they read and write
     * the enclosing fragment's article, sourceLink and activity.
     */
    public class WebBridge {
        /**
         * Once true, share() uses the page-supplied values and no longer fills them from the
         * article.
         */
        private boolean shareContentSet = false;
        private ShareData shareData = new ShareData();

        @JavascriptInterface
        public void setSourceLink(String link) {
            sourceLink = link;
        }

        @JavascriptInterface
        public void onImageClick(String baseIndexString) {
            if (article != null && article.isPictureArticle()) {
                Gson gson = new Gson();
                String content = article.getContent();
                // Picture article content is JSON holding the image urls handed to the browser.
                ArticlePicContent picContent = gson.fromJson(content, ArticlePicContent.class);
                int index;
                try {
                    index = Integer.parseInt(baseIndexString) - 1;
                    Intent i = new Intent(getActivity(), ImageBrowserActivity.class);
                    i.putStringArrayListExtra("key_image_urls", picContent.getImageUrls());
                    i.putExtra("key_index", index);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void onVideoClick() {
            // Off Wi-Fi the user must confirm data use first; only the positive button starts
            // playback, and both buttons dismiss the dialog.
            if (!NetworkUtils.isWifiConnected(app)) {
                DataUsageDialog.newInstance()
                        .setPositiveListener(new BaseConfirmDialog.OnDialogButtonListener() {
                            @Override
                            public void onButtonClick(DialogFragment dialog, Bundle result) {
                                if (article != null && article.isVideoArticle()) {
                                    Intent intent = new Intent(getActivity(), HtmlVideoActivity.class);
                                    intent.putExtra("key_url", article.getVideo_url());
                                    startActivity(intent);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new BaseConfirmDialog.OnDialogButtonListener() {
                            @Override
                            public void onButtonClick(DialogFragment dialog, Bundle result) {
                                dialog.dismiss();
                            }
                        })
                        .show(getChildFragmentManager(), "dataUsageDialog");
            } else {
                // On Wi-Fi the video opens at once, still only for video articles.
                if (article != null && article.isVideoArticle()) {
                    Intent intent = new Intent(getActivity(), HtmlVideoActivity.class);
                    intent.putExtra("key_url", article.getVideo_url());
                    startActivity(intent);
                }
            }
        }

        /**
         * Always reports false to the page, whatever the actual connection.
         */
        @JavascriptInterface
        public boolean isWifiConnected() {
            return false;
        }

        /**
         * Merges arguments into the stored share data, keeping earlier values for any null;
         * calling with only a title and link keeps the previous image and description.
         */
        @JavascriptInterface
        public void setShareContent(String title, String description, String imgUrl, String targetUrl) {
            if (targetUrl != null) {
                shareData.link = targetUrl;
            }
            if (imgUrl != null) {
                shareData.imageUrl = imgUrl;
            }
            if (title != null) {
                shareData.title = title;
            }
            if (description != null) {
                shareData.content = description;
            }
            // Set even when every argument was null, which still stops share() from using article
            // fields.
            shareContentSet = true;
        }

        /**
         * Stores the page's values and then opens the share dialog with the merged data.
         */
        @JavascriptInterface
        public void share(String title, String description, String imgUrl, String targetUrl) {
            setShareContent(title, description, imgUrl, targetUrl);
            share();
        }

        @JavascriptInterface
        public void share() {
            // Without page content the article's title, summary, page source and headline image
            // are used, overwriting any values from before.
            if (!shareContentSet) {
                // use article data
                shareData.title = article.getTitle();
                shareData.content = article.getSummary();
                shareData.link = article.getPage_source();
                shareData.imageUrl = article.getHeadline_img();
            }
            // A new dialog is created for each share, but every one receives the same shareData
            // object.
            final ShareDialogFragment shareDialog = new ShareDialogFragment();
            shareDialog.setShareContent(shareData);
            // Shown through the activity's fragment manager rather than this fragment's child
            // manager, and on the main thread, as a page's script calls in on the bridge thread.
            final FragmentManager manager = activity.getSupportFragmentManager();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareDialog.show(manager, "ShareDialogFragment");
                }
            });
        }
    }

}
