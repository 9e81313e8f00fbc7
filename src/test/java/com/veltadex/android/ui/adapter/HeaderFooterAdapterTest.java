/*
 * Checks how HeaderFooterAdapter places its string items among the rows its CardItem providers
 * add. Every position is bound and each row is recorded as the item it received, or "-" for a null
 * item. The adapter helper builds an adapter from one mixed argument list and always registers an
 * EMPTY_TYPE provider first. rows() turns any adapter into a compact string such as "-a-bcde". A
 * second test removes providers by their span and counts the insertions announced when the same
 * header key is added twice.
 */
package com.veltadex.android.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.ui.card.CardItem;
import com.veltadex.android.ui.card.CardViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The list adapter with its providers: which item each row binds ("-" for a row that binds none).
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderFooterAdapterTest {

    @Test
    public void eachItemIsBoundOnceAroundTheHeaderFooterAndPositionProviders() {
        // With keys -1 and 2, provider rows are expected at positions 0 and 2, and each of a to e
        // still appears once, in order.
        assertEquals("-a-bcde", rows(adapter("a", "b", "c", "d", "e", -1, 2)));
        // Keys 2 and 3 give two provider rows right after "ab": seven rows for five items.
        assertEquals("ab--cde", rows(adapter("a", "b", "c", "d", "e", 2, 3)));
        assertEquals("-a-bc-", rows(adapter("a", "b", "c", -1, -2, 2)));
        // a provider registered past the items is counted, not placed
        assertEquals("abc-", rows(adapter("a", "b", "c", 10)));
    }

    @Test
    public void providersAreRemovedByTheirSpanAndAddedAgainUnderTheirKeyWithoutANewRow() {
        HeaderFooterAdapter<String> adapter = adapter("a", "b", "c", "d", "e", 2, 3);
        // provider() gave keys 2 and 3 span 10, so removing type 10 drops both of their rows and
        // leaves only the items.
        adapter.removeProvidersByType(10);
        assertEquals("abcde", rows(adapter));

        // A one-element array lets the anonymous observer add to a count that the test reads
        // afterwards.
        final int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        adapter.addProvider(provider(HeaderFooterAdapter.HEADER_TYPE));
        adapter.addProvider(provider(HeaderFooterAdapter.HEADER_TYPE));
        // Two registrations under the same header key must announce a single inserted row, and the
        // count becomes the five items plus that header.
        assertEquals(1, inserted[0]);
        assertEquals(6, adapter.getItemCount());
    }

    /**
     * The items, then the providers' keys, after the provider of the data rows.
     */
    private static HeaderFooterAdapter<String> adapter(Object... itemsThenKeys) {
        ArrayList<String> items = new ArrayList<>();
        HeaderFooterAdapter<String> adapter = new HeaderFooterAdapter<>(RuntimeEnvironment.getApplication(), items);
        // Registered before any item or key, this provider is in place in every adapter the helper
        // builds.
        adapter.addProvider(provider(HeaderFooterAdapter.EMPTY_TYPE));
        for (Object itemOrKey : itemsThenKeys) {
            if (itemOrKey instanceof String) {
                // This is the same list passed to the constructor, so items added after
                // construction are what the adapter binds.
                items.add((String) itemOrKey);
            } else {
                adapter.addProvider(provider((Integer) itemOrKey));
            }
        }
        return adapter;
    }

    /**
     * Position providers share one span, as the cards of one kind do.
     */
    private static CardItem provider(int key) {
        // A negative key gets its magnitude as span, while every key from zero up shares span 10,
        // the value the removal test passes.
        return new CardItem(key, key < 0 ? -key : 10) {
            @Override
            public CardViewHolder createViewHolder(Context context, ViewGroup parent) {
                // No holder is ever created through this: rows() builds its own holders and binds
                // them directly.
                return null;
            }
        };
    }

    private static String rows(HeaderFooterAdapter<String> adapter) {
        final StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position records only what reaches bind; a null item writes "-",
            // and a position that never calls bind adds nothing.
            adapter.bindHolder(new CardViewHolder<String>(new View(RuntimeEnvironment.getApplication())) {
                @Override
                public void bind(String item, int position) {
                    rows.append(item == null ? "-" : item);
                }
            }, i);
        }
        return rows.toString();
    }
}
