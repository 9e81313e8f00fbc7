/*
 * Shows a spinning loading indicator as a list footer, or an invisible placeholder when bound at
 * position 0.
 */
package com.veltadex.android.ui.card;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;

public class LoadingViewHolder extends BaseArticleViewHolder {

    private Animation rotateAnimation;
    private ImageView loadingCircle;

    public LoadingViewHolder(View itemView) {
        // Passing 0 gives a clickType that matches no ClickType. Because this class is excluded by
        // the base constructor's check, no source or UGC views are looked up.
        super(itemView, 0);
        loadingCircle = (ImageView) itemView.findViewById(R.id.loading_circle);
        rotateAnimation = AnimationUtils.loadAnimation(itemView.getContext(),
                R.anim.loading_rotate);
    }

    @Override
    public void bind(Article data, int position) {
        // Every bind at a position above 0 restarts the rotation and shows the item. At position 0
        // the view still takes up space but is not drawn.
        if (position > 0) {
            loadingCircle.startAnimation(rotateAnimation);
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

}
