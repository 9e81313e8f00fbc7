package com.veltadex.android.ui.view;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the article lists: rows are added, removed and moved with the default
 * animations, while a changed row is redrawn in place without a cross-fade.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
