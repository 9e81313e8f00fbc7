/*
 * Builds the reply section below an article. Replies are collected with addReplies, and
 * showReplies then shows either a clickable empty notice or one inflated row per reply. Each row
 * gets a like button wired to ReplyManager, a tap that sets the editor's reply target, and a long
 * press forwarded to the optional ReplyActionListener. A "view all" button opens ReplyListActivity
 * for the article given at construction.
 */
package com.veltadex.android.ui.card;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiErrorConsumer;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.ReplyListActivity;
import com.veltadex.android.ui.view.ReplyEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章底部的回贴列表，同时包含着对文章回贴的操作
 */
public class ReplyListHolder extends CardViewHolder<Object> {

    private View divider;
    public LinearLayout container;
    public View viewAllButton;
    public TextView emptyView;

    /**
     * Appended to by addReplies, which keeps duplicates; nothing here clears the list. showReplies
     * reads it.
     */
    private List<ReplyItem> replies;
    /**
     * Fixed at construction. Only the id is used, when "view all" is tapped.
     */
    private Article article;

    public ReplyListHolder(View itemView, Article article) {
        super(itemView);
        this.article = article;
        replies = new ArrayList<>();
        divider = findView(R.id.divider);
        container = (LinearLayout) findView(R.id.container);
        viewAllButton = findView(R.id.viewAllComments);
        emptyView = (TextView) findView(R.id.emptyContainer);
    }

    /**
     * The list must not be null. The replies are only stored; nothing is shown until showReplies
     * runs.
     */
    public void addReplies(@NonNull List<ReplyItem> replies) {
        this.replies.addAll(replies);
    }

    /**
     * The editor is captured by the listeners created here. It is used to focus input from the
     * empty notice and to set the reply target when a row is tapped.
     */
    public void showReplies(final ReplyEditor replyEditor) {

        itemView.setVisibility(View.VISIBLE);
        if (replies == null || replies.size() == 0) {
            // show empty notice
            emptyView.setVisibility(View.VISIBLE);
            // add click listener
            SpannableStringBuilder spannableString = new SpannableStringBuilder(emptyView.getText());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.colorAccent));
            // Colours the last four characters of the empty notice's current text and makes them
            // clickable. The text must be at least four characters long, or setSpan gets a
            // negative start.
            int CLICK = spannableString.length() - 4;
            int CLICK_END = spannableString.length();
            spannableString.setSpan(foregroundColorSpan, CLICK, CLICK_END, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                @Instrumented
                public void onClick(View widget) {
                    VdsAgent.onClick(this, widget);
                    replyEditor.focusEditor();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the clickable part in the paint's link colour with no underline.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, CLICK, CLICK_END, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyView.setText(spannableString);
            // LinkMovementMethod is what lets the ClickableSpan receive taps. The transparent
            // highlight avoids a flash when the span is pressed.
            emptyView.setMovementMethod(LinkMovementMethod.getInstance());
            emptyView.setHighlightColor(Color.TRANSPARENT);
            this.container.setVisibility(View.GONE);
            viewAllButton.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        this.container.setVisibility(View.VISIBLE);
        viewAllButton.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (final ReplyItem reply : replies) {
            // Each reply gets its own inflated row and ReplyViewHolder, attached to container by
            // addView below instead of by the inflater.
            View view = inflater.inflate(R.layout.item_reply_list, this.container, false);
            final ReplyViewHolder holder = new ReplyViewHolder(view);
            holder.bind(reply, 0);
            // The creation date is written into infoView after bind, so it is what infoView shows.
            holder.infoView.setText(reply.getDateCreatedDisplay());
            holder.likeCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The result is delivered on the Android main thread. That is required because
                    // the callbacks rebind views and show toasts.
                    ReplyManager.getInstance().likeReply(reply).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            // On success, the row is rebound from the same reply object and a
                            // success toast is shown.
                            holder.bind(reply, 0);
                            holder.infoView.setText(reply.getDateCreatedDisplay());
                            Toast.makeText(VeltadexHandpick.context, "点赞成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // If handleApiError returns false, a generic network toast is shown
                            // and the stack trace is printed.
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
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Tapping a row makes that reply the editor's target and passes the row's
                    // quote text.
                    replyEditor.setReplyTarget(reply, holder.getQuoteText());
                }
            });
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean longClicked = false;
                    // The listener field is read at long-press time, so setListener may be called
                    // after showReplies. Without a listener, the press is not consumed.
                    if (listener != null) {
                        listener.onReplyAction(reply, holder.getCopyText(), holder);
                        longClicked = true;
                    }
                    return longClicked;
                }
            };
            view.setOnLongClickListener(longClickListener);
            // The content view gets the same long-press handler, so pressing the text behaves like
            // pressing the row.
            holder.contentView.setOnLongClickListener(longClickListener);
            this.container.addView(view);
        }

        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                v.getContext().startActivity(
                        ReplyListActivity.createIntent(v.getContext(), article.getId()));
            }
        });
    }

    public interface ReplyActionListener {

        void onReplyAction(ReplyItem item, String itemText,
                           final ReplyViewHolder holder);

    }

    /**
     * Optional. If it is null, long presses on rows fall through.
     */
    private ReplyActionListener listener;

    public void setListener(ReplyActionListener listener) {
        this.listener = listener;
    }

}
