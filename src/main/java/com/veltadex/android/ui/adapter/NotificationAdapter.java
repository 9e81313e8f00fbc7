/*
 * Shows the user's notifications, with one empty-state row when there are none and a trailing
 * footer row while more data may exist. Row count and row types both come from the list size and
 * the noMoreData flag, so changing either one is followed by a notify call. Item rows strip line
 * breaks, colour the actor and the quoted title in liked-comment and mention messages, and open a
 * detail screen for those two kinds. The empty-state row and the footer both post a
 * SHOW_ALL_NOTIFICATIONS message on RxBus.DEFAULT.
 */
package com.veltadex.android.ui.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.model.Notification;
import com.veltadex.android.ui.card.CardViewHolder;
import com.veltadex.android.ui.fragment.NotificationDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Group 1 captures the text before 在 and group 2 captures the title in 《》. Both groups are
     * greedy.
     */
    private static final Pattern REPLY_MENTION_PATTERN = Pattern.compile("(.*)在(《.*》)中提到了你");
    private static final Pattern LIKE_COMMENT_PATTERN = Pattern.compile("(.*)在(《.*》)中赞了你的评论");

    /**
     * The adapter's own list; the set and append methods copy entries into it.
     */
    private List<Notification> notifications;
    private boolean noMoreData = false;

    public NotificationAdapter() {
        notifications = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_EMPTY) {
            vh = new HistoryHolder(inflater.inflate(R.layout.item_no_notification, parent, false));
        } else if (viewType == VIEW_TYPE_FOOTER) {
            vh = new FooterHolder(inflater.inflate(R.layout.footer_notification, parent, false));
        } else if (viewType == VIEW_TYPE_ITEM){
            vh = new NotificationHolder(inflater.inflate(R.layout.item_notification, parent, false));
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder class passes exactly one of these checks.
        if (holder instanceof HistoryHolder) {
            ((HistoryHolder) holder).bind();
        }

        if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).bind();
        }

        // Item holders are only created at positions below notifications.size(), because the
        // footer takes the extra last row.
        if (holder instanceof NotificationHolder) {
            ((NotificationHolder) holder).bind(notifications.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the empty row when the list is empty, whatever noMoreData is, and the
        // footer otherwise.
        int count = notifications.size() + 1;
        if (notifications.size() > 0 && noMoreData) {
            // 没有更多数据时不再显示FooterHolder
            count = notifications.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = VIEW_TYPE_ITEM;

        // Checked first, so a list with no entries shows the empty row and never the footer.
        if (notifications.size() == 0) {
            itemViewType = VIEW_TYPE_EMPTY;
        } else if (!noMoreData && position == getItemCount() - 1) {
            // 如果还有更多数据，则最后一个Item展示FooterHolder.
            itemViewType = VIEW_TYPE_FOOTER;
        }

        return itemViewType;
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        // A full refresh, because the footer row appears or disappears, and the empty row's
        // history link changes visibility.
        notifyDataSetChanged();
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications.clear();
        // Entries are copied, so later changes to the caller's list are not seen.
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    public void appendNotifications(List<Notification> notifications) {
        int start = this.notifications.size();
        this.notifications.addAll(notifications);
        if (start == 0) {
            // The empty row is replaced, so all rows are refreshed.
            notifyDataSetChanged();
        } else {
            // Inserted rows start at the old size. An existing footer moves down: for example, 20
            // entries plus a footer, then 10 appended, gives new rows 20 to 29 and the footer at
            // 30.
            notifyItemRangeInserted(start, notifications.size());
        }
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    /**
     * The empty-state row. Its history link reads noMoreData from the adapter at bind time.
     */
    class HistoryHolder extends CardViewHolder<Object> {

        public View historyView;
        public View historyDivider;

        public HistoryHolder(View itemView) {
            super(itemView);
            historyView = findView(R.id.historyNotifications);
            historyDivider = findView(R.id.historyNotificationsDivider);
        }

        public void bind() {
            if (noMoreData){
                historyView.setVisibility(View.GONE);
                historyDivider.setVisibility(View.GONE);
            } else {
                historyView.setVisibility(View.VISIBLE);
                historyDivider.setVisibility(View.VISIBLE);
            }

            // The listener is set again on every bind, replacing the one from any earlier bind of
            // a reused holder.
            historyView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Message msg = Message.obtain();
                    // The message carries the enum constant's ordinal in what.
                    msg.what = AppSettings.NavigationAction.SHOW_ALL_NOTIFICATIONS.ordinal();
                    RxBus.DEFAULT.post(msg);
                }
            });
        }

    }

    /**
     * The load-more footer. Its click posts the same message as the history link.
     */
    class FooterHolder extends CardViewHolder<Object> {

        public FooterHolder(View itemView) {
            super(itemView);
        }

        public void bind() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Message msg = Message.obtain();
                    msg.what = AppSettings.NavigationAction.SHOW_ALL_NOTIFICATIONS.ordinal();
                    RxBus.DEFAULT.post(msg);
                }
            });
        }

    }


    class NotificationHolder extends CardViewHolder<Notification> {

        /**
         * Field initializers run after super(itemView), so findView already has itemView to
         * search.
         */
        public TextView contentView = (TextView) findView(R.id.content);

        public NotificationHolder(View itemView) {
            super(itemView);
        }

        public void bind(final Notification notification) {
            // Regex . does not match line terminators by default, so line breaks are removed to
            // let both patterns span the whole message.
            final String content = notification.getContent()
                                                .replaceAll("\r", "")
                                                .replaceAll("\n", "");

            contentView.setText(content);

            final Matcher likeMatcher = LIKE_COMMENT_PATTERN.matcher(content);
            if (likeMatcher.find()) {
                contentView.setText(highlightMatch(likeMatcher, content));
            }

            // Checked after the liked-comment pattern, so if both match, the mention highlighting
            // is what shows.
            final Matcher mentionMatcher = REPLY_MENTION_PATTERN.matcher(content);
            if (mentionMatcher.find()) {
                contentView.setText(highlightMatch(mentionMatcher, content));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Intent intent = null;

                    // find() has already moved both matchers past their first match during bind,
                    // so without reset it would search after that match and fail.
                    likeMatcher.reset();
                    mentionMatcher.reset();

                    if (likeMatcher.find()) {
                        intent = NotificationDetailActivity.createLikedIntent(view.getContext(), notification);
                    }

                    // A mention overrides a like. A message that matches neither pattern leaves
                    // intent null, and the click does nothing.
                    if (mentionMatcher.find()) {
                        intent = NotificationDetailActivity.createMentionedIntent(view.getContext(), notification);
                    }

                    if (intent != null) {
                        view.getContext().startActivity(intent);
                    }

                }
            });
        }

        /**
         * Colours the first occurrence in content of each group's text. For "A在《B》中提到了你", group 1
         * "A" covers 0..1 and group 2 "《B》" covers 2..5, brackets included.
         */
        private CharSequence highlightMatch(Matcher matcher, String content) {
            String part1 = matcher.group(1);
            String part2 = matcher.group(2);

            SpannableStringBuilder spannable = new SpannableStringBuilder(content);

            int startIndex = content.indexOf(part1);
            int endIndex = startIndex + part1.length();
            int color = Color.parseColor("#464646");

            spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = content.indexOf(part2);
            endIndex = startIndex + part2.length();

            spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannable;
        }

    }

}
