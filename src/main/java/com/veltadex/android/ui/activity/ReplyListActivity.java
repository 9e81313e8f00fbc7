/*
 * Shows the replies of one pick, whose positive id comes from the launching intent, and lets the
 * user post, like, copy, delete and report replies. onCreate reads the id, wires the toolbar,
 * editor and list, and loads a first page of 20. The scroll listener loads further pages of 20, at
 * an offset equal to the current row count, when the last row is visible. It reads the loading
 * flag that both load methods set, so it does not start a page while one is in flight.
 * touchListener routes taps and long presses to the editor, likeReply or the options dialog, which
 * leads on to copy, delete or report.
 */
package com.veltadex.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiErrorConsumer;
import com.veltadex.android.core.util.ClipboardUtil;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.adapter.ReplyAdapter;
import com.veltadex.android.ui.card.ReplyViewHolder;
import com.veltadex.android.ui.dialog.BaseConfirmDialog;
import com.veltadex.android.ui.dialog.BindPhoneDialog;
import com.veltadex.android.ui.dialog.ReplyOptionsDialog;
import com.veltadex.android.ui.dialog.ReplyReportDialog;
import com.veltadex.android.ui.view.ReplyEditor;
import com.veltadex.android.ui.view.ReplyHtmlView;
import com.veltadex.android.ui.view.helper.RecyclerViewItemClickListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.util.List;

public final class ReplyListActivity extends BaseActivity {

    /**
     * Builds the launch intent; pickId must be positive, or parsePickId throws when the activity
     * starts.
     */
    public static Intent createIntent(Context context, int pickId) {
        Intent intent = new Intent(context, ReplyListActivity.class);
        intent.putExtra(EXTRA_PICK_ID, pickId);
        return intent;
    }

    private static final String EXTRA_PICK_ID = "pick_id";

    /**
     * Same as the one-argument form, but also stores an anchor reply id under its own extra.
     */
    public static Intent createIntent(Context context, int pickId, int anchorReplyId) {
        Intent intent = new Intent(context, ReplyListActivity.class);
        intent.putExtra(EXTRA_PICK_ID, pickId);
        intent.putExtra(EXTRA_ANCHOR_REPLY_ID, anchorReplyId);
        return intent;
    }

    private static final String EXTRA_ANCHOR_REPLY_ID = "anchor_reply_id";

    private int pickId;
    private ReplyEditor editor;

    private RecyclerView recyclerView;
    private TextView emptyHint;

    private ReplyAdapter adapter;
    /**
     * True while a page request is in flight. loadReplies and loadMoreReplies set it at the start
     * and clear it in onCompleted or onError; the scroll listener reads it before asking for
     * another page.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_list);

        // Order matters: setupViews hands pickId to the editor, so the id is parsed first, and
        // loadReplies needs the adapter that setupViews creates.
        parsePickId();
        setupToolbar();
        setupViews();
        loadReplies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwards the activity's start and stop to Glide, so image requests for this screen
        // resume and pause with it.
        Glide.with(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ReplyManager's state is cleared every time the screen stops, not only when it is
        // destroyed.
        ReplyManager.getInstance().clearAll();
        Glide.with(this).onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the scroll listener so a late scroll event does not run loadMoreReplies on a
        // destroyed activity.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    // Configure Toolbar

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.reply_toolbar);
        // The toolbar click resets the editor when the user touches that area, and the navigation
        // button acts as Back.
        if (toolbar != null) {
            // Add the onClick listener to top-level Toolbar
            // in order to reset the editor state when the
            // user touched on that area.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (editor != null) {
                        editor.reset();
                    }
                }
            });
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    onBackPressed();
                }
            });
        }
    }

    // Read the article id from the intent

    private void parsePickId() {
        int pickId = getIntent().getIntExtra(EXTRA_PICK_ID, 0);
        // A missing extra reads as 0, so both a missing id and a non-positive id make onCreate
        // throw IllegalArgumentException.
        if (pickId <= 0) {
            throw new IllegalArgumentException("ReplyListActivity: Illegal Article Id");
        }
        this.pickId = pickId;
    }

    private void setupViews() {
        editor = (ReplyEditor) findView(R.id.reply_editor);
        editor.setPickId(pickId);
        // editorCallback, touchListener and scrollListener are field initialisers, so they already
        // exist when setupViews attaches them.
        editor.setCallback(editorCallback);

        recyclerView = (RecyclerView) findView(R.id.reply_list);
        // Fixed size lets RecyclerView skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReplyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnScrollListener(scrollListener);

        emptyHint = (TextView) findView(R.id.reply_empty_hint);
    }

    /**
     * Loads the first page (offset 0, 20 rows) and replaces the adapter's contents. It updates the
     * empty hint once the request ends, whether it succeeded or failed.
     */
    private void loadReplies() {
        loading = true;
        ReplyManager.getInstance()
                .loadReplies(pickId, 0, 20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ReplyItem>>() {
                    @Override
                    public void onCompleted() {
                        loading = false;
                        updateEmptyState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loading = false;
                        updateEmptyState();
                    }

                    @Override
                    public void onNext(List<ReplyItem> replyItems) {
                        showReplies(replyItems);
                    }

                    private void showReplies(List<ReplyItem> replyItems) {
                        // Clearing first keeps a reload, such as the one after posting, from
                        // duplicating the rows already shown.
                        adapter.clear();
                        adapter.appendReplies(replyItems);
                    }
                });
    }

    /**
     * Requests the next page, using the current row count as the offset. With 20 rows shown, it
     * asks for 20 rows starting at 20 and appends them. It leaves the empty state alone, because
     * it only runs when the list already has rows.
     */
    private void loadMoreReplies() {
        loading = true;
        ReplyManager.getInstance()
                .loadReplies(pickId, adapter.getItemCount(), 20)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ReplyItem>>() {
                    @Override
                    public void onCompleted() {
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loading = false;
                    }

                    @Override
                    public void onNext(List<ReplyItem> replyItems) {
                        showReplies(replyItems);
                    }

                    private void showReplies(List<ReplyItem> replyItems) {
                        adapter.appendReplies(replyItems);
                    }
                });
    }

    private void updateEmptyState() {
        // A null adapter counts as an empty list.
        if (adapter == null || adapter.getItemCount() == 0) {
            // The hint is built only the first time. LinkMovementMethod is needed for the
            // ClickableSpan inside it to receive taps.
            if (TextUtils.isEmpty(emptyHint.getText())) {
                emptyHint.setMovementMethod(LinkMovementMethod.getInstance());
                emptyHint.setText(buildEmptyHint());
            }
            emptyHint.setVisibility(View.VISIBLE);
            // INVISIBLE, rather than GONE, keeps the list's place in the layout while the hint is
            // shown.
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            emptyHint.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the last four characters of the hint a clickable span, drawn in a fixed color without
     * underline, that focuses the editor. For a 13-character text the span covers indices 9 to 13.
     */
    private Spanned buildEmptyHint() {
        String text = "还木有人评论！快来抢沙发！";
        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        spanText.setSpan(new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(View widget) {
                VdsAgent.onClick(this, widget);
                editor.focusEditor();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#09AE5D"));
                ds.setUnderlineText(false);
            }
        }, text.length() - 4, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spanText;
    }

    private void submitReply() {
        // For a logged-in user with no bound phone, the chain starts from the bind-phone dialog's
        // result, and the dialog is told whether email is also unbound. Otherwise it starts from
        // this single null event, so the reply is sent at once.
        Observable start = Observable.just((Object) null);
        // Ask a logged-in user without a bound phone to bind one before sending
        (AuthManager.getInstance().isLoggedIn() && !AuthManager.getInstance().getBindInfo().phone
                ? BindPhoneDialog.newInstance(!AuthManager.getInstance().getBindInfo().email)
                        .requestBinding(getSupportFragmentManager())
                : start)
                .flatMap(new Func1() {
                    @Override
                    public Object call(Object event) {
                        // Whatever the starting event, the reply posted is the editor's HTML text
                        // at that moment, for this pick.
                        return sendReply(event);
                    }

                    private Observable<ReplyItem> sendReply(Object event) {
                        String htmlMessage = editor.getHtmlText();
                        return ReplyManager.getInstance().postReply(pickId, htmlMessage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ReplyItem>() {
                    @Override
                    public void onCompleted() {
                        VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "发送成功", Toast.LENGTH_SHORT));
                        editor.reset();
                        // After a successful send the editor is cleared. The first page is
                        // reloaded only when fewer than 20 rows are shown: with 7 rows it reloads,
                        // with 20 or more the current list is kept.
                        if (adapter.getItemCount() < 20) {
                            loadReplies();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // onStart runs when the chain is subscribed, before the request goes out,
                        // so the sending toast appears first.
                        VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "正在发送", Toast.LENGTH_SHORT));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // handleApiError returning false means it did not handle the error, so the
                        // generic network toast is shown and the trace printed. The delete, report
                        // and like calls use the same pattern.
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(ReplyItem replyItem) {
                        onReplyPosted(replyItem);
                    }

                    private void onReplyPosted(ReplyItem replyItem) {
                        // Do nothing.
                    }
                });
    }

    private void showReportDialog(final ReplyItem item, String replyText) {
        // A reply with no author passes an empty avatar string to the dialog.
        String authorAvatar = (item.getAuthor() == null) ? "" : item.getAuthor().getAvatarNormal();
        BaseConfirmDialog dialog = ReplyReportDialog
                .newInstance(item.getUrl(), replyText, authorAvatar)
                .setPositiveListener(new BaseConfirmDialog.OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment dialog, Bundle result) {
                        String replyUrl = result.getString("reply_url");
                        String reportReason = result.getString("report_reason");
                        // An empty reason keeps the dialog open and asks the user to choose one;
                        // otherwise the dialog closes and the report is sent.
                        if (!TextUtils.isEmpty(reportReason)) {
                            dialog.dismiss();
                            // The reply's own id is sent as the question id only for replies whose
                            // type is ask, compared case-insensitively; any other type sends 0.
                            reportReply(("ask".equalsIgnoreCase(item.getType())) ? item.getId() : 0,
                                replyUrl, reportReason);
                        } else {
                            VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "请选择举报理由", Toast.LENGTH_SHORT));
                        }
                    }
                });
        FragmentManager fm = getSupportFragmentManager();
        VdsAgent.showDialogFragment(dialog, fm, "ReplyReportDialog");
    }

    private void showOptionsDialog(final ReplyItem item, final String replyText, final int position) {
        // The dialog is told whether the current user wrote the reply; a reply without an author
        // is checked with an empty key.
        String authorKey = (item.getAuthor() == null) ? "" : item.getAuthor().getUkey();
        ReplyOptionsDialog dialog = ReplyOptionsDialog
                .newInstance(AuthManager.getInstance().isCurrentUser(authorKey))
                .setResultListener(new BaseConfirmDialog.OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment dialog, Bundle result) {
                        dialog.dismiss();
                        // Result codes: 0 copies the trimmed text, 1 deletes the reply, and 2
                        // opens the report dialog with all whitespace removed from the text. A
                        // missing code reads as -1, so the dialog only closes.
                        int operationId = result.getInt("op", -1);
                        switch (operationId) {
                            case 0:
                                ClipboardUtil.copyToClipboard(replyText.trim());
                                VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "已复制到剪贴板", Toast.LENGTH_SHORT));
                                break;
                            case 2:
                                showReportDialog(item, StringUtil.removeWhitespace(replyText));
                                break;
                            case 1:
                                deleteReply(item, position);
                                break;
                        }
                    }
                });
        FragmentManager fm = getSupportFragmentManager();
        VdsAgent.showDialogFragment(dialog, fm, "ReplyOptionsDialog");
    }

    /**
     * position is the adapter index captured at the long press. The row at that index is removed
     * when the server reports success, and the toast follows on completion.
     */
    private void deleteReply(final ReplyItem reply, final int position) {
        ReplyManager.getInstance()
                .deleteReply(reply)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "删除成功", Toast.LENGTH_SHORT));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onDeleted(aVoid);
                    }

                    private void onDeleted(Void result) {
                        adapter.removeReply(position);
                    }
                });
    }

    private void reportReply(int questionId, String replyUrl, String reportReason) {
        ReplyManager.getInstance()
                .reportReply(questionId, replyUrl, reportReason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "举报成功", Toast.LENGTH_SHORT));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onReported(aVoid);
                    }

                    private void onReported(Void result) {
                        // Do nothing.
                    }
                });
    }

    /**
     * When the like completes, the row at position is redrawn with notifyItemChanged and a success
     * toast is shown; onNext itself does nothing.
     */
    private void likeReply(final ReplyItem reply, final int position) {
        ReplyManager.getInstance()
                .likeReply(reply)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        adapter.notifyItemChanged(position);
                        VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "点赞成功", Toast.LENGTH_SHORT));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!ApiErrorConsumer.handleApiError(e)) {
                            VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "网络不畅通，请稍后再试", Toast.LENGTH_SHORT));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onLiked(aVoid);
                    }

                    private void onLiked(Void result) {
                        // Do nothing.
                    }
                });
    }

    /**
     * Only the send button does anything; reply and like clicks from the editor are ignored.
     */
    private ReplyEditor.ActionListener editorCallback = new ReplyEditor.ActionListener() {

        @Override
        public void onReplyClick() {
        }

        @Override
        public void onSendClick() {
            submitReply();
        }

        @Override
        public void onLikeClick() {
        }
    };

    // Handle recycler view events

    private RecyclerViewItemClickListener touchListener = new RecyclerViewItemClickListener(VeltadexHandpick.context) {

        // Enabling long presses is what lets onItemLongClick fire.
        @Override
        public boolean isLongPressEnabled() {
            return true;
        }

        // The checks run in order. A tap on the reply's HTML view sets the editor's reply target
        // with the view's quote text, unless the tap lands on a link. A tap on the like count is
        // refused if the reply is already liked or is the user's own; otherwise likeReply runs.
        // Any other tap on a reply row sets the reply target from the holder's quote text.
        @Override
        public void onItemClick(RecyclerView.ViewHolder vh, View view, int position, float x, float y) {
            if (view instanceof ReplyHtmlView) {
                ReplyHtmlView htmlView = (ReplyHtmlView) view;
                if (!htmlView.isLinkAt(x, y)) {
                    editor.setReplyTarget(adapter.getReply(position), htmlView.getQuoteText());
                }
            } else if (view.getId() == R.id.reply_like_count) {
                ReplyItem reply = adapter.getReply(position);
                String authorKey = (reply.getAuthor() == null) ? "" : reply.getAuthor().getUkey();
                if (reply.isHasLiked()) {
                    VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "已经点过赞了", Toast.LENGTH_SHORT));
                } else if (AuthManager.getInstance().isCurrentUser(authorKey)) {
                    VdsAgent.showToast(Toast.makeText(VeltadexHandpick.context, "不能给自己点赞", Toast.LENGTH_SHORT));
                } else {
                    likeReply(reply, position);
                }
            } else if (vh instanceof ReplyViewHolder) {
                ReplyViewHolder holder = (ReplyViewHolder) vh;
                editor.setReplyTarget(adapter.getReply(position), holder.getQuoteText());
            }
        }

        @Override
        public void onItemLongClick(RecyclerView.ViewHolder vh, View view, int position, float x, float y) {
            // A long press on a reply row opens the options dialog with the row's copy text and
            // its position.
            if (vh instanceof ReplyViewHolder) {
                ReplyViewHolder holder = (ReplyViewHolder) vh;
                ReplyItem reply = adapter.getReply(position);
                String replyText = holder.getCopyText();
                showOptionsDialog(reply, replyText, position);
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When scrolling stops with the last row visible, no load in flight and at least one
            // row, the next page is requested. For example, with 20 rows, a last visible position
            // of 19 triggers it. The row-count check matters because an empty list gives -1 on
            // both sides of the comparison.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) ReplyListActivity.this.recyclerView.getLayoutManager();
                if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1
                        && !loading && adapter.getItemCount() > 0) {
                    loadMoreReplies();
                }
            }

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Dragging the list takes focus away from the editor.
                editor.unfocusEditor();
            }
        }
    };

}
