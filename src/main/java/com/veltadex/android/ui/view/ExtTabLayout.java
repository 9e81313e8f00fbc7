/*
 * A horizontally scrolling tab bar driven by a ViewPager. setViewPager builds one text tab per
 * adapter page, and a tab click moves the pager without animation. The pager's scroll callbacks
 * move an indicator under the tab text and scroll the bar so the current tab stays centred. The
 * inner TabStripLayout holds the tabs and draws the indicator. It moves the indicator's two edges
 * toward the next tab at different rates, so the bar stretches and then shrinks. MODE_FIXED shares
 * the width equally between tabs and MODE_SCROLLABLE wraps each title with padding. Changing the
 * mode rebuilds the tabs.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinTextView;

public class ExtTabLayout extends HorizontalScrollView {
    public static final int MODE_FIXED = 0x1;
    public static final int MODE_SCROLLABLE = 0x2;
    private static final int[] TEXT_COLORS = {Color.parseColor("#3F3F3F"), Color.parseColor("#666666")};
    private TabStripLayout tabStrip;
    private int tabMode = MODE_SCROLLABLE;
    private ViewPager viewPager;
    /**
     * Set by TabPageChangeListener and read in onPageSelected to decide whether selection alone
     * should move the indicator.
     */
    private int scrollState;
    private int touchSlop;
    private ScrollStateListener scrollStateListener;
    private TabPageChangeListener pageChangeListener;

    /**
     * Rows line up with the four colors built in createTabView. A negative attribute means the
     * state must be absent, and ColorStateList uses the first row that matches.
     */
    int[][] colorStates = new int[][]{
            {R.attr.state_skin_light, -android.R.attr.state_selected},
            {R.attr.state_skin_light, android.R.attr.state_selected},
            {R.attr.state_skin_night, -android.R.attr.state_selected},
            {R.attr.state_skin_night, android.R.attr.state_selected}
    };
    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The tab index is found by identity, which relies on the tabs being in the same order
            // as the adapter pages.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
    };

    public ExtTabLayout(Context context) {
        this(context, null);
    }

    public ExtTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        tabStrip = new TabStripLayout(context);
        tabStrip.setIndicatorHeightRes(R.dimen.home_category_tab_strip_height);
        tabStrip.setBottomPaddingRes(R.dimen.home_category_tab_strip_padding_bottom);
        tabStrip.setRounded(true);
        tabStrip.setIndicatorColorRes(R.color.home_category_tab_strip);
        // Fill viewport stretches the strip to the full width when the tabs are narrower, which
        // MODE_FIXED weights need.
        setFillViewport(true);

        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setOverScrollMode(OVER_SCROLL_NEVER);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        this.scrollStateListener = listener;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A ClassCastException during restore is printed and the saved scroll state is dropped, so
        // the view keeps working.
        try {
            super.onRestoreInstanceState(state);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Passes true while the scroll is not clamped and false once it hits a boundary. Nothing
        // is reported until scrollX passes the touch slop, so clamping near the start edge never
        // triggers it.
        if (scrollX > touchSlop && scrollStateListener != null) {
            scrollStateListener.onScrollEdge(!clampedX);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Tabs are cleared even when the new pager is null or has no adapter, which leaves the bar
        // empty. Tabs are built only from the adapter present at this call and are not rebuilt
        // when it changes later.
        tabStrip.removeAllViews();
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null && viewPager.getAdapter() != null) {
            // A new listener is added on every call. The one from the previous call is removed
            // first so they do not pile up.
            pageChangeListener = new TabPageChangeListener();
            viewPager.addOnPageChangeListener(pageChangeListener);
            setupTabs(viewPager);
        }
    }

    public void setTabMode(int mode) {
        if (tabMode != mode) {
            tabMode = mode;
            if (viewPager != null) {
                // This removes only this layout's own listener from the pager.
                viewPager.removeOnPageChangeListener(pageChangeListener);
                setViewPager(viewPager);
            }
        }
    }

    /**
     * The cast is valid because createTabView always sets LinearLayout.LayoutParams. Width 0 with
     * weight 1 gives each fixed tab an equal share.
     */
    private void setupTabs(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = createTabView(adapter.getPageTitle(i));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (tabMode == MODE_FIXED) {
                layoutParams.width = 0;
                layoutParams.weight = 1;
            } else {
                layoutParams.width = LayoutParams.WRAP_CONTENT;
            }
            tabStrip.addView(view);
            // Only the tab for the pager's current item starts out selected, which gives it the
            // selected text color.
            if (i == viewPager.getCurrentItem()) {
                view.setSelected(true);
            }
            view.setOnClickListener(tabClickListener);
        }
    }

    private TextView createTabView(CharSequence title) {
        TextView textView = new SkinTextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setAllCaps(false);
        textView.setText(title);

        int[] colorLists = {
                getResources().getColor(R.color.home_category_tab_text),
                getResources().getColor(R.color.home_category_tab_text_selected),
                getResources().getColor(R.color.home_category_tab_text_night),
                getResources().getColor(R.color.home_category_tab_text_selected_night)};

        ColorStateList colorStateList = new ColorStateList(colorStates, colorLists);

        if (tabMode != MODE_FIXED) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // 12.5 dp on each side. At a density of 3 this is 37.5, truncated to 37 pixels.
            int padding = (int) (12.5 * density);
            textView.setPadding(padding, 0, padding, 0);
        }
        textView.setTextColor(colorStateList);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return textView;
    }

    /**
     * Centres the current tab and then adds half the combined width of the current and next tabs,
     * scaled by the swipe offset. For a tab at left 200 and width 100, a next tab of 140, a bar of
     * 400 and offset 0.5: 200+50-200 plus half of 240 times 0.5 gives 110.
     */
    private int getScrollXForPage(int position, float positionOffset) {
        View current = tabStrip.getChildAt(position);
        View next = null;
        if (position + 1 < tabStrip.getChildCount()) {
            next = tabStrip.getChildAt(position + 1);
        }
        int extraOffset = ((current != null ? current.getWidth() : 0)
                + (next != null ? next.getWidth() : 0));
        int offset = (int) (0.5f * (extraOffset * positionOffset));
        return current.getLeft() + (current.getWidth() / 2) - (getWidth() / 2) + offset;
    }

    private class TabStripLayout extends LinearLayout {
        private int indicatorHeight = 3;
        private boolean rounded;
        private int indicatorColor;
        private int bottomPadding;
        private Paint dividerPaint;
        private Paint indicatorPaint;
        private AccelerateInterpolator accelerateInterpolator;
        private DecelerateInterpolator decelerateInterpolator;
        private int selectedPosition;
        private float positionOffset;
        private int lastPosition;

        public TabStripLayout(Context context) {
            this(context, null);
        }

        public TabStripLayout(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TabStripLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // LinearLayout skips onDraw by default; this turns drawing back on so the indicator
            // can be painted.
            setWillNotDraw(false);
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            accelerateInterpolator = new AccelerateInterpolator();
            decelerateInterpolator = new DecelerateInterpolator();
            indicatorColor = getContext().getResources().getColor(R.color.colorPrimary);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Painting after the children places the indicator above the tab text.
            drawContent(canvas);
        }

        public void setIndicatorHeightRes(@DimenRes int resId) {
            setIndicatorHeight(getContext().getResources().getDimensionPixelSize(resId));
        }

        public void setBottomPaddingRes(@DimenRes int resId) {
            setBottomPadding(getContext().getResources().getDimensionPixelSize(resId));
        }

        public void setIndicatorHeight(int indicatorHeight) {
            this.indicatorHeight = indicatorHeight;
        }

        public void setBottomPadding(int bottomPadding) {
            this.bottomPadding = bottomPadding;
        }

        public void setRounded(boolean rounded) {
            this.rounded = rounded;
        }

        public void setIndicatorColorRes(@ColorRes int colorId) {
            setIndicatorColor(getContext().getResources().getColor(colorId));
        }


        public void setIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
        }

        /**
         * Called on every pager scroll frame. The invalidate redraws the indicator at the new
         * offset.
         */
        public void updatePosition(int position, float positionOffset) {
            this.selectedPosition = position;
            this.positionOffset = positionOffset;
            if (positionOffset == 0 && lastPosition != selectedPosition) {
                lastPosition = selectedPosition;
            }
            invalidate();
        }

        private void drawContent(Canvas canvas) {
            drawIndicator(canvas);
        }


        private void drawIndicator(Canvas canvas) {
            View currentTab = getChildAt(selectedPosition);
            int indicatorLeft = getIndicatorStart(currentTab);
            int indicatorRight = getIndicatorEnd(currentTab);
            // The accelerate curve is t squared and the decelerate curve is 1 minus (1-t) squared.
            // At offset 0.5 the left edge moves 25% of the way and the right edge 75%, so the
            // indicator stretches mid-swipe.
            float startFraction = accelerateInterpolator.getInterpolation(positionOffset);
            float endFraction = decelerateInterpolator.getInterpolation(positionOffset);

            // At the last tab there is no next tab and its edges come back as 0. They only matter
            // while the offset is nonzero.
            View nextTab = getChildAt(selectedPosition + 1);

            int leftStart = getIndicatorStart(nextTab);
            int rightStart = getIndicatorEnd(nextTab);
            // With the current text spanning 100 to 160, the next spanning 200 to 280 and offset
            // 0.5, left is 100+0.25*100 = 125.
            int left = (int) (indicatorLeft + (startFraction * (leftStart - indicatorLeft)));
            // Continuing the example, right is 160+0.75*120 = 250.
            int right = (int) (indicatorRight + (endFraction * (rightStart - indicatorRight)));

            drawIndicatorRect(canvas, left, right, getHeight());
        }

        private void drawIndicatorRect(Canvas canvas, int left, int right, int height) {
            indicatorPaint.setColor(indicatorColor);
            // Despite the names, bottom is the top edge and top is the bottom edge. A height of
            // 48, indicator 3 and padding 4 give a band from 41 to 44.
            int bottom = height - indicatorHeight - bottomPadding;
            int top = bottom + indicatorHeight;
            if (rounded) {
                // The corner radius equals the indicator height, so the ends of a thin bar come
                // out fully round.
                canvas.drawRoundRect(new RectF(left, bottom, right, top),
                        indicatorHeight,
                        indicatorHeight,
                        indicatorPaint);
            } else {
                canvas.drawRect(left, bottom, right, top, indicatorPaint);
            }
        }

        private void drawDivider(Canvas canvas, int indicatorLeft, int indicatorRight, int height) {
            dividerPaint.setColor(Color.parseColor("#DBDBDB"));
            canvas.drawRect(indicatorLeft, height - 1, indicatorRight, height, dividerPaint);
        }

        private int getIndicatorStart(View tab) {
            int indicatorLeft = 0;
            if (tab != null) {
                int w = tab.getWidth();
                int left = tab.getLeft();
                if (tab instanceof TextView) {
                    TextView tabView = (TextView) tab;
                    CharSequence txt = tabView.getText();
                    float textWidth = tabView.getLayout().getPaint().measureText(txt, 0, txt.length());
                    // Centres the text's measured width inside the tab: width 120, text 60 and
                    // left 200 give 230.
                    indicatorLeft = (int) (w - textWidth) / 2 + left;
                } else {
                    // A tab that is not a TextView has both start and end at its right edge, so
                    // its indicator has zero width.
                    indicatorLeft = left + w;
                }
            }
            return indicatorLeft;
        }

        private int getIndicatorEnd(View tab) {
            int indicatorRight = 0;
            if (tab != null) {
                int w = tab.getWidth();
                int left = tab.getLeft();
                if (tab instanceof TextView) {
                    TextView tabView = (TextView) tab;
                    CharSequence txt = tabView.getText();
                    float textWidth = tabView.getLayout().getPaint().measureText(txt, 0, txt.length());
                    // With the same numbers the end is 200+120-30 = 290, so the indicator spans
                    // exactly the text.
                    indicatorRight = left + w - (int) (w - textWidth) / 2;
                } else {
                    indicatorRight = left + w;
                }
            }
            return indicatorRight;
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
            // Moves the indicator and scrolls the bar in the same frame, so the two stay in step
            // during a swipe.
            tabStrip.updatePosition(position, offset);
            scrollTo(getScrollXForPage(position, offset), 0);
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already positions the indicator. Selection
            // moves it directly only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.updatePosition(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (scrollStateListener != null) {
                // True while the position is at most four below the page count. With 10 pages this
                // holds for 0 to 6 and is false for 7 to 9.
                scrollStateListener.onScrollEdge(position <= (viewPager.getAdapter().getCount() - 4));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    public interface ScrollStateListener {
        void onScrollEdge(boolean edge);
    }
}
