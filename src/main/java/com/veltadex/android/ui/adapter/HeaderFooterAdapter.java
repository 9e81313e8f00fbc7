/*
 * Lays out a list of data items with extra rows from registered CardItem providers: a header, a
 * footer, and rows pinned to given positions. Providers are stored in a SparseArray keyed by their
 * view type. Each provider's span size is used as the RecyclerView view type, and createHolder
 * turns it back into a holder. toDataPosition maps an adapter position to an index in items, so
 * data rows are bound with their item and every provider row is bound with null. Data rows take
 * the EMPTY_TYPE provider's span size, so that provider must be registered before rows are laid
 * out.
 */
package com.veltadex.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.ui.card.CardItem;
import com.veltadex.android.ui.card.CardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HeaderFooterAdapter<T> extends RecyclerView.Adapter {

    /**
     * Reserved provider keys. Non-negative keys mean the adapter position that the provider's row
     * occupies. SparseArray sorts keys ascending, so these three come before any position key.
     */
    public static final int HEADER_TYPE = -1;
    public static final int FOOTER_TYPE = -2;
    public static final int EMPTY_TYPE = -3;

    public interface ItemActionListener<T> {
        public void onAction(int type, int position, T data);
    }

    private List<T> items;
    /**
     * Keyed by getViewType(). Because keys stay sorted, keyAt(size() - 1) is the largest position
     * key, or -1 when only header, footer or empty providers are registered.
     */
    private SparseArray<CardItem> providers;
    private Context context;
    private ItemActionListener<T> listener;

    /**
     * Set each time a holder is created for the header provider, so it holds the most recent
     * header holder's view.
     */
    private View headerView;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The caller's list is kept by reference, so later changes to it are seen here. Only a null
     * list is replaced, with a new empty one.
     */
    public HeaderFooterAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        providers = new SparseArray<>();

        if (items == null) {
            this.items = new ArrayList<T>();
        }
    }

    /**
     * Picks the first provider, in ascending key order, whose span size equals viewType, so
     * providers that share a span size also share holders. The result is null when no provider
     * matches.
     */
    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        CardViewHolder holder = null;

        for (int i = 0; i < providers.size(); i++) {
            CardItem provider = providers.valueAt(i);
            if (provider.getSpanSize() == viewType) {
                holder = provider.createViewHolder(context, parent);

                if (provider.getViewType() == HEADER_TYPE) {
                    headerView = holder.itemView;
                }

                break;
            }
        }

        return holder;
    }

    /**
     * Data rows are bound with their item and data index. All other rows, and a row that a
     * provider registered past the items adds after them, get null data and the adapter position.
     */
    public void bindHolder(CardViewHolder holder, int position) {
        int realPosition = toDataPosition(position);
        if (realPosition > -1 && realPosition < items.size()) {
            holder.bind(items.get(realPosition), realPosition);
        } else {
            // Provider, header or footer
            holder.bind(null, position);
        }
    }

    @Override
    public int getItemCount() {
        // One row per item, plus one row per provider except one, which is meant to be the
        // EMPTY_TYPE provider. For example, 10 items with providers {EMPTY, HEADER, 3} gives 10 +
        // 3 - 1 = 12 rows.
        return items.size() + providers.size() - 1;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType;

        // The checks run in order, so position 0 with a header is always the header row, even if a
        // provider is also keyed 0.
        if (providers.get(HEADER_TYPE) != null && position == 0) {
            // Header
            viewType = providers.get(HEADER_TYPE).getSpanSize();
        } else if (providers.get(FOOTER_TYPE) != null && position == getItemCount() - 1) {
            // Footer
            viewType = providers.get(FOOTER_TYPE).getSpanSize();
        } else if (providers.get(position) != null) {
            // Provider at this position
            viewType = providers.get(position).getSpanSize();
        } else {
            // Data
            viewType = providers.get(EMPTY_TYPE).getSpanSize();
        }

        return viewType;
    }

    private int toDataPosition(int position) {

        // -1 marks a row with no data item; bindHolder also treats any index at or past
        // items.size() that way.
        int dataPosition = -1;
        int providersNum = providers.size();

        if (providersNum == 0) {
            dataPosition = position;
        } else if (providers.get(position) != null) {
            // This is a provider
        } else if (position >= getItemCount()) {
            // Past the last row
        } else if (providers.get(FOOTER_TYPE) != null && position == getItemCount() - 1) {
            // This is a footer
        } else if (position > providers.keyAt(providers.size() - 1)) {
            // Every position provider sits above this row, so the provider rows are subtracted.
            // With providers {EMPTY, HEADER, 3} and no footer, the offset is 3 - 1 = 2, so
            // position 5 maps to item 3.
            int offset = 0;
            if (providers.get(FOOTER_TYPE) == null) {
                offset = providers.size() - 1;
            } else {
                offset = providers.size() - 2;
            }
            dataPosition = position - offset;
        } else {
            // For a row before the last position provider, only the providers above it are
            // counted. With {EMPTY, HEADER, 3}, position 2 counts the header only and maps to item
            // 1; position 0 counts the header too and gives -1.
            int providerBefore = 0;
            for (int i = 0; i < providers.size(); i++) {
                // The header and each position provider above this row; EMPTY and FOOTER are not
                // rows above it.
                if (position > providers.keyAt(i) && providers.keyAt(i) != EMPTY_TYPE
                        && providers.keyAt(i) != FOOTER_TYPE) {
                    providerBefore++;
                }
            }
            dataPosition = position - providerBefore;
        }

        return dataPosition;
    }

    public void addProvider(CardItem provider) {
        Integer position = null;

        // The insert position is taken before append, so a footer's position is the old row count,
        // which is the new last row.
        if (provider.getViewType() == HEADER_TYPE) {
            position = 0;
        } else if (provider.getViewType() == FOOTER_TYPE) {
            position = getItemCount();
        } else if (provider.getViewType() == EMPTY_TYPE) {
            // The empty provider is added without an insert notification
        } else if (provider.getViewType() < 0) {
            // Negative types other than the three reserved keys are ignored.
            return;
        } else if (provider.getViewType() < items.size()) {
            // A position provider at or past items.size() is stored but sends no insert
            // notification.
            position = provider.getViewType();
        }

        if (providers.get(provider.getViewType()) != null) {
            // A replaced provider adds no row
            position = null;
        }
        // When the key already exists, append replaces the stored provider.
        providers.append(provider.getViewType(), provider);

        if (position != null) {
            notifyItemInserted(position);
        }
    }

    public void removeProvider(int type) {
        Integer position = null;
        // The footer's position is read while it is still counted, so it is the current last row.
        if (type == HEADER_TYPE && providers.get(HEADER_TYPE) != null) {
            position = 0;
        } else if (type == FOOTER_TYPE && providers.get(FOOTER_TYPE) != null) {
            position = getItemCount() - 1;
        } else if (type != EMPTY_TYPE && type < items.size() && providers.get(type) != null) {
            position = type;
        }

        if (position != null) {
            providers.remove(type);
            notifyItemRemoved(position);
        }
    }

    /**
     * 移除所有同一种类型的provider
     *
     * @param spanSize1 要移除的provider的spanSize
     */
    public void removeProvidersByType(int spanSize1) {
        // Providers that removeProvider declines to remove are left in place.
        int start = 0;

        // From the end, so that a removal shifts no provider still to be checked
        for (int i = providers.size() - 1; i >= start; i--) {
            CardItem provider = providers.valueAt(i);
            if (provider.getSpanSize() == spanSize1) {
                removeProvider(provider.getViewType());
            }
        }

    }

    /**
     * Null until a header holder has been created.
     */
    public View getHeaderView() {
        return headerView;
    }

}
