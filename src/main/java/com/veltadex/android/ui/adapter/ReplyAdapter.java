/*
 * Shows ReplyItem rows, all built from one layout, in a list owned by the adapter. Append, remove
 * and clear each send the matching RecyclerView notification, so row positions stay in step with
 * the list.
 */
package com.veltadex.android.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.R;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.ui.card.ReplyViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends RecyclerView.Adapter {

    /**
     * Filled only through appendReplies; the caller's lists are copied into it.
     */
    private List<ReplyItem> replies;

    public ReplyAdapter() {
        replies = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ReplyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ReplyViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply_list, parent, false);

        return new ReplyViewHolder(view);
    }

    public void bindHolder(ReplyViewHolder holder, final int position) {
        ReplyItem reply = replies.get(position);
        holder.bind(reply, position);
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    public void appendReplies(List<ReplyItem> replies) {
        int start = this.replies.size();
        this.replies.addAll(replies);
        // New rows start at the old size. For example, 8 replies plus 4 appended are inserted at
        // positions 8 to 11.
        notifyItemRangeInserted(start, replies.size());
    }

    /**
     * Returns null for any position outside 0 to size - 1.
     */
    public ReplyItem getReply(int position) {
        ReplyItem reply = null;
        if (0 <= position && position < replies.size()) {
            reply = replies.get(position);
        }
        return reply;
    }

    /**
     * Out-of-range positions are ignored. The removal is notified only when the removed element
     * was non-null.
     */
    public void removeReply(int position) {
        if (0 <= position && position < replies.size()) {
            if (replies.remove(position) != null) {
                notifyItemRemoved(position);
            }
        }
    }

    public void clear() {
        replies.clear();
        notifyDataSetChanged();
    }

}
