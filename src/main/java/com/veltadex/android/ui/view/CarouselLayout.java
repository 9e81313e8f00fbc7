/*
 * Shows a looping image banner in a ViewPager that has one page per data item plus a copy page at
 * each end, so swiping wraps around. setData sizes the views list to data size plus two and
 * installs a new adapter. The adapter binds each page through BannerListener, mapping pager
 * indexes to data indexes. onPageSelected maps the copy pages back to real pages, and when
 * scrolling goes idle the pager jumps there without animation. A main-looper handler advances one
 * page every five seconds while there are two or more items, stopping on detach, when the window
 * is hidden and during a drag.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayout extends SkinFrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * What value of the handler message identifies an auto-scroll step.
     */
    private static final int scrollMessage = 10086;
    private static final int defaultDelay = 5000;
    /**
     * Width divided by height: a width of 1080 gives round(504.67), a height of 505.
     */
    private static float heightRatio = 2.14f;
    private ArrayList<?> data = new ArrayList<>();
    private List<View> views = new ArrayList<>();
    private ViewPager viewPager;
    private int scrollDelay = defaultDelay;
    private CarouselIndicator indicator;
    private BannerListener bannerListener;
    /**
     * A pager index, not a data index. Page 0 and page size+1 are the wrap copies, so 1 is the
     * first real item.
     */
    private int currentPosition = 1;
    /**
     * Together with hasMessages, keeps repeated start calls from queuing a second scroll message.
     */
    private boolean autoScrolling = false;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == scrollMessage && viewPager != null) {
                // After this message is delivered it is no longer queued, so startAutoScroll below
                // can post the next step.
                viewPager.setCurrentItem(currentPosition + 1, true);
                startAutoScroll();
            }
        }
    };


    public CarouselLayout(Context context) {
        super(context);
        initViews();
    }

    public CarouselLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CarouselLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        viewPager = new ViewPager(getContext());
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width / heightRatio);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only a HexagonBannerIndicator gets its view added to the banner. Other implementations just
     * receive the scroll and select callbacks. Passing null or the current indicator changes
     * nothing.
     */
    public void setIndicator(CarouselIndicator indicator) {
        if (indicator != null && this.indicator != indicator) {
            this.indicator = indicator;
            if (indicator instanceof HexagonBannerIndicator) {
                ((HexagonBannerIndicator) indicator).inflate(getContext(), this);
                addView(((HexagonBannerIndicator) indicator).getView());
            }
            postInvalidate();
        }
    }

    /**
     * The listener must be set before setData, because onPageSelected and the adapter call it
     * without a null check.
     */
    public void setBannerStatusListener(BannerListener listener) {
        this.bannerListener = listener;
    }

    public void setData(ArrayList<?> data) {
        // Null, empty or the same list instance is ignored, so changing the current list in place
        // and passing it again does not refresh the pages.
        if (data != null
                && data.size() != 0
                && this.data != data) {
            stopAutoScroll();

            // Counts include the two copy pages. Going from 3 items (5 views) to 5 items (7 views)
            // adds 2 views, and existing views are reused.
            int oldCount = this.data.size() + 2;
            int newCount = data.size() + 2;
            this.data = data;
            if (views.size() == 0) {
                for (int i = 0; i < newCount; i++) {
                    views.add(getImageView());
                }
            } else if (oldCount < newCount) {
                for (int i = 0; i < newCount - oldCount; i++) {
                    views.add(getImageView());
                }
            } else if (oldCount > newCount) {
                for (int i = 0; i < oldCount - newCount; i++) {
                    views.remove(views.size() - 1);
                }
            }

            viewPager.setAdapter(new PagerImageAdapter());
            viewPager.setCurrentItem(currentPosition);

            // Keeps the position on a real page after the list shrinks. Position 6 with new data
            // of 3 items becomes 3.
            if (currentPosition > this.data.size()) {
                currentPosition = this.data.size();
            }
            viewPager.setCurrentItem(currentPosition);

            startAutoScroll();
        }
    }

    public ArrayList<?> getData() {
        return data;
    }

    private View getImageView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_carouse_item, viewPager, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.carousel_image);
        imageView.setBackgroundResource(R.drawable.attr_common_img_placeholder);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    private void startAutoScroll() {
        scheduleNext(defaultDelay);
    }

    private void scheduleNext(int delay) {
        // Start is called from attach, visibility, idle and every handler tick, so this check
        // stops duplicate messages. The delay of a step that is already queued does not change.
        if (autoScrolling && handler.hasMessages(scrollMessage)) return;

        // With one item or none nothing loops, so no step is scheduled.
        if (data.size() > 1) {
            autoScrolling = true;
            scrollDelay = delay;
            handler.sendEmptyMessageDelayed(scrollMessage, scrollDelay);
        }
    }

    private void stopAutoScroll() {
        if (autoScrolling) {
            autoScrolling = false;
            handler.removeMessages(scrollMessage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) {
            indicator.onIndicatorScrolled(position, data.size(), positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // With 3 items the pages are 0 to 4. Page 0 maps to 3 and page 4 maps to 1, the real pages
        // they copy.
        int last = data.size() + 1;
        currentPosition = position;
        if (position == 0) {
            currentPosition = last - 1;
        } else if (position == last) {
            currentPosition = 1;
        }

        if (currentPosition - 1 < data.size()) {
            // The data index is currentPosition minus 1, but the view passed is the one at the raw
            // pager position, which may be a copy page.
            bannerListener.onBannerBind(currentPosition - 1, data.get(currentPosition - 1), views.get(position));
            if (indicator != null) {
                indicator.onIndicatorSelected((currentPosition - 1) % data.size(), data.size(), data.get(currentPosition - 1));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // This is the wrap step. Settling on copy page 4 jumps to real page 1 without
            // animation, so the loop looks seamless.
            viewPager.setCurrentItem(currentPosition, false);
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    public interface CarouselIndicator {
        void onIndicatorScrolled(int position, int total, float offset);

        void onIndicatorSelected(int position, int total, Object data);
    }

    public interface BannerListener {
        void onBannerBind(int position, Object data, View view);

        void onBannerClick(int position);
    }

    private class PagerImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = views.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Unlike onBannerBind, the click passes the raw pager position, including 0
                    // and the last copy page.
                    bannerListener.onBannerClick(position);
                }
            });

            // Binding happens each time the pager creates the page, so a reused view is bound
            // again with its mapped data item.
            bannerListener.onBannerBind(toRealPosition(position), data.get(toRealPosition(position)), view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private int toRealPosition(int position) {
            // With 3 items and 5 pages the mapping is 0 to 2, 1 to 0, 2 to 1, 3 to 2 and 4 to 0.
            int realPosition = position == 0 ? data.size() - 1 : position - 1;
            return position == getCount() - 1 ? 0 : realPosition;
        }
    }
}
