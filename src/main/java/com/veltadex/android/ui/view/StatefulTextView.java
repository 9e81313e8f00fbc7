/*
 * Adds a custom read drawable state when the view is marked read, so state-list backgrounds and
 * text colors can style read items differently.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinTextView;

public class StatefulTextView extends SkinTextView {

    /**
     * State merged into the drawable state while read is true.
     */
    private static int[] READ_STATE_SET = new int[] {
            R.attr.state_read
    };

    private boolean read;

    public StatefulTextView(Context context) {
        super(context);
    }

    public StatefulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StatefulTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setRead(boolean read) {
        // Only a real change refreshes, and refreshDrawableState runs onCreateDrawableState again.
        if (this.read != read) {
            this.read = read;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] states;
        if (read) {
            // Extra slots are requested from the superclass so mergeDrawableStates has free room
            // to copy READ_STATE_SET into.
            states = super.onCreateDrawableState(extraSpace + 3);
            mergeDrawableStates(states, READ_STATE_SET);
        } else {
            states = super.onCreateDrawableState(extraSpace);
        }
        return states;
    }
}
