package com.veltadex.android.ui.view;

/**
 * Item animator of the category pages' article lists, which animate as the home list does.
 */
public class ArticleItemAnimator extends ListItemAnimator {
}
