/*
 * Pairs a RecyclerView view type and a grid span size with a factory for the matching
 * CardViewHolder. Subclasses must create the holder, and may override bindViewHolder, whose
 * default does nothing.
 */
package com.veltadex.android.ui.card;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 一个数据模型到 ViewHolder 的映射。
 *
 */
public abstract class CardItem {

    private int viewType;
    private int spanSize;

    public CardItem(int viewType, int spanSize) {
        this.viewType = viewType;
        this.spanSize = spanSize;
    }

    public abstract CardViewHolder createViewHolder(Context context, ViewGroup parent);

    public void bindViewHolder(CardViewHolder viewHolder, int position) { }

    public int getViewType() {
        return viewType;
    }

    public int getSpanSize() {
        return spanSize;
    }

}
