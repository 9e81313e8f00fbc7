/*
 * Base RecyclerView holder that keeps the item view's Context and gives subclasses a typed
 * findView lookup plus an empty bind(T, position) hook to override.
 */
package com.veltadex.android.ui.card;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class CardViewHolder<T> extends RecyclerView.ViewHolder {

    protected Context context;

    public CardViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
    }

    public void bind(T t, int position) { }

    /**
     * The cast is unchecked; if the found view is not the expected type, the ClassCastException
     * happens where the result is assigned.
     */
    protected <V extends View> V findView(@IdRes int id) {
        return itemView == null ? null : (V) itemView.findViewById(id);
    }

}
