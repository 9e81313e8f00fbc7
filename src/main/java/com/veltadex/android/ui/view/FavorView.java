/*
 * Heart-shaped favorite toggle built from an inflated layout holding a full heart image and two
 * halves inside a holder view. setFavored changes the state only when it differs. With animation
 * it plays either a bouncing fill on the full heart or a break where the two halves rotate apart
 * and fade. After a break, a posted Runnable brings the full heart back as a tinted blank outline.
 * Without animation the icon is swapped directly. The blank outline always gets blankTintColor
 * through a color filter.
 */
package com.veltadex.android.ui.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltadex.android.R;

public class FavorView extends FrameLayout {

    private static final int HEART_ANIM_DURATION = 760;
    /**
     * Default tint applied to the blank heart until setBlankTintColor is called.
     */
    private static final int DEFAULT_TINT = Color.parseColor("#000000");

    private ImageView leftHalf;
    private ImageView rightHalf;
    private ImageView fullHeart;
    private View heartBreakerHolder;

    private boolean favored;
    /**
     * Holds the delayed task that restores the blank heart after a break; kept so a fill that
     * starts within the delay can cancel it.
     */
    private Runnable pendingBlankHeart;
    private @ColorInt
    int blankTintColor = DEFAULT_TINT;

    public FavorView(Context context) {
        super(context);
        init(context);
    }

    public FavorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FavorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Attaches the layout's views directly to this FrameLayout; the findViewById calls below
        // depend on these ids being present in it.
        LayoutInflater.from(context).inflate(R.layout.layout_menu_favor, this, true);

        leftHalf = (ImageView) findViewById(R.id.favor_left);
        rightHalf = (ImageView) findViewById(R.id.favor_right);
        fullHeart = (ImageView) findViewById(R.id.favor_full);
        heartBreakerHolder = findViewById(R.id.heart_breaker_holder);
    }

    public void setFavored(boolean favored, boolean displayAnimation) {
        // Repeating the current state does nothing, so no animation is replayed and the icon is
        // not refreshed.
        if (this.favored == favored) {
            return;
        }
        this.favored = favored;

        if (displayAnimation) {
            if (this.favored) {
                playFillAnimation();
            } else {
                playBreakAnimation();
            }
        } else {
            refreshIcon();
        }
    }

    public boolean isFavored() {
        return favored;
    }

    private void playFillAnimation() {
        // Hides the broken halves left over from an earlier break so only the full heart shows
        // during the fill.
        if (heartBreakerHolder.getVisibility() == VISIBLE) {
            heartBreakerHolder.setVisibility(View.GONE);
        }
        // Cancels a blank-heart restore still waiting from a break; otherwise it could fire after
        // this fill and replace the filled heart with the blank outline.
        fullHeart.removeCallbacks(pendingBlankHeart);
        fullHeart.setVisibility(VISIBLE);
        fullHeart.setImageResource(R.drawable.ic_heart);

        // Keyframes grow the heart from 0 past full size, then swing between 1.3 and 0.7 with
        // shrinking overshoot until it settles at 1.0, giving a bounce. The same values for X and
        // Y keep it proportional.
        PropertyValuesHolder holder1 = PropertyValuesHolder
                .ofFloat("scaleX", 0.0f, 0.25f, 0.5f, 1.0f, 1.3f, 0.7f, 1.2f, 0.8f, 1.1f, 1.0f);
        PropertyValuesHolder holder2 = PropertyValuesHolder
                .ofFloat("scaleY", 0.0f, 0.25f, 0.5f, 1.0f, 1.3f, 0.7f, 1.2f, 0.8f, 1.1f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fullHeart, holder1,
                holder2);
        animator.setDuration(HEART_ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void playBreakAnimation() {
        if (heartBreakerHolder.getVisibility() != VISIBLE) {
            heartBreakerHolder.setVisibility(VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the full heart's space, so the layout does not shift
        // while only the halves are visible.
        fullHeart.setVisibility(INVISIBLE);

        // The left half pivots 50px in from its right bottom corner and rotates counter-clockwise
        // to -90 degrees while fading out. The right half mirrors it with a pivot 50px in from its
        // left edge and a clockwise turn.
        leftHalf.setPivotX(leftHalf.getWidth() - 50);
        leftHalf.setPivotY(leftHalf.getHeight());
        PropertyValuesHolder rotation1 = PropertyValuesHolder
                .ofFloat("rotation", 0.0f, -15.0f, -30.0f, -45.0f, -90.0f);
        PropertyValuesHolder alpha1 = PropertyValuesHolder
                .ofFloat("alpha", 1.0f, 0.8f, 0.3f, 0.0f, 0.0f);
        ObjectAnimator leftAnimation = ObjectAnimator
                .ofPropertyValuesHolder(leftHalf, rotation1, alpha1);
        leftAnimation.setDuration(500L);
        leftAnimation.setInterpolator(new DecelerateInterpolator());
        leftAnimation.start();

        rightHalf.setPivotX(50);
        rightHalf.setPivotY(rightHalf.getHeight());
        PropertyValuesHolder rotation2 = PropertyValuesHolder
                .ofFloat("rotation", 0.0f, 15.0f, 30.0f, 45.0f, 90.0f);
        PropertyValuesHolder alpha2 = PropertyValuesHolder
                .ofFloat("alpha", 1.0f, 0.8f, 0.3f, 0.0f, 0.0f);
        ObjectAnimator rightAnimation = ObjectAnimator.ofPropertyValuesHolder(rightHalf, rotation2,
                alpha2);
        rightAnimation.setDuration(500L);
        rightAnimation.setInterpolator(new DecelerateInterpolator());
        rightAnimation.start();

        // About 150ms after the break starts, while the halves are still turning, the full heart
        // reappears as the blank outline, scaling up from 0 and fading in. The animator uses the
        // default duration.
        pendingBlankHeart = new Runnable() {
            @Override
            public void run() {
                fullHeart.setVisibility(VISIBLE);
                showBlankHeart();

                PropertyValuesHolder holder1 = PropertyValuesHolder
                        .ofFloat("scaleX", 0.0f, 0.25f, 0.5f, 1.0f);
                PropertyValuesHolder holder2 = PropertyValuesHolder
                        .ofFloat("scaleY", 0.0f, 0.25f, 0.5f, 1.0f);
                PropertyValuesHolder holder3 = PropertyValuesHolder
                        .ofFloat("alpha", 0.0f, 0.25f, 0.5f, 0.75f, 1.0f);
                ObjectAnimator heartAnimator = ObjectAnimator
                        .ofPropertyValuesHolder(fullHeart, holder1, holder2, holder3);
                heartAnimator.start();
            }
        };
        fullHeart.postDelayed(pendingBlankHeart, 150L);
    }

    /**
     * Updates the icon without animation. It does not change the visibility of the full heart or
     * the holder, so it relies on whatever state the last animation left.
     */
    private void refreshIcon() {
        if (favored) {
            fullHeart.setImageResource(R.drawable.ic_heart);
        } else {
            showBlankHeart();
        }
    }

    /**
     * Reapplies the icon at once, so a new tint shows immediately when the heart is blank; when
     * favored, only the filled drawable is set again.
     */
    public void setBlankTintColor(@ColorInt int color) {
        blankTintColor = color;
        refreshIcon();
    }

    private void showBlankHeart() {
        fullHeart.setImageResource(R.drawable.ic_heart_blank);
        // SRC_ATOP paints the tint only over the drawable's opaque pixels, so the outline shape
        // keeps its transparency.
        fullHeart.getDrawable()
                .setColorFilter(blankTintColor, PorterDuff.Mode.SRC_ATOP);
    }
}
