/*
 * Shows a list of image data as a looping, auto-advancing banner inside a FrameLayout. For n > 1
 * images it builds one view per page for n + 2 pages: page 0 repeats the last image and page n + 1
 * repeats the first, so pages 1..n show images 0..n-1. Page callbacks map each page back to a
 * 1-based position and notify the indicator and status listener. When scrolling goes idle, the
 * pager jumps off a repeat page without animation. A main-looper Handler advances one page per
 * delayed message. setIndicator and setBannerStatusListener must come before setup(), and setup()
 * must come before attachment, because setupPager calls the indicator, the adapter calls the
 * listener, and attaching starts the handler that setup creates.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinImageView;

import java.util.ArrayList;

/**
 * 用来做 Banner 的图片轮播， 功能：
 * 1. 自动轮播
 * 2. 手动拖动
 * 3. 首位循环
 * 4. 主动通知当前 Banner 的状态（点击、显示）
 */
public class ImageBannerPager extends FrameLayout implements ViewPager.OnPageChangeListener {

	ViewPager viewPager;
	private Indicator indicator;

	BannerStatusListener bannerStatusListener;
	private ArrayList<?> images = new ArrayList<Object>();
	/**
	 * Views of the current adapter, replaced each time a LoopPagerAdapter is built; onPageSelected
	 * reads the shown view from it.
	 */
	private View[] pageViews;

	/**
	 * Message code for auto-scroll steps, so stopAutoScroll removes only these messages.
	 */
	private static final int scrollMessage = 10086;

	private Handler scrollHandler;
	private int scrollDelay = 5000;
	private static final int autoScrollDelay = 5000;
	/**
	 * Page index of the real image on screen, which is also that image's 1-based position;
	 * onPageSelected keeps it off the repeat pages.
	 */
	int currentPosition = 1;

	/**
	 * Width over height of the banner (107:50), used by onMeasure.
	 */
	private static float aspectRatio = 107.f / 50.f;

	public ImageBannerPager(Context context) {
		super(context);
	}

	public ImageBannerPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageBannerPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setup() {
		setupPager(getContext());
	}

	public void setIndicator(Indicator indicator) {
		this.indicator = indicator;
	}

	public void setImages(ArrayList<?> images) {
		if (images == null || images.size() == 0) {
			return;
		}

		this.images = images;
		if (viewPager != null) {
			// Auto-scroll pauses while the adapter is swapped and restarts below.
			stopAutoScroll();
			viewPager.setAdapter(new LoopPagerAdapter(getViewCache()));
			// A shorter new list must not leave images.get(currentPosition - 1) out of range; e.g.
			// position 5 with 2 new images becomes 2.
			if (currentPosition > this.images.size()) {
				currentPosition = this.images.size();
			}
			viewPager.setCurrentItem(currentPosition);
			indicator.onBannerChanged(currentPosition, images.size(),
					images.get(currentPosition - 1));
			startAutoScroll();
		}
	}

	/**
	 * 为每张图片分配一个 View
	 */
	private View[] getViewCache() {
		View[] pageViews = null;

		if (images.size() == 0) {
			return pageViews;
		}

		// Three images give 5 views (last copy, three real, first copy); a single image gets one
		// view with no copies, and scheduleNext never scrolls it.
		pageViews = new View[images.size() == 1 ? 1 : images.size() + 2];

		for (int i = 0; i < pageViews.length; i++) {
			pageViews[i] = createImageView(i);
		}

		return pageViews;
	}

	private ImageView createImageView(int position) {
		ImageView imageView = new SkinImageView(getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setBackgroundResource(R.drawable.attr_common_img_placeholder);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The click reports the page index, not the image index: with 3 images the first image
		// reports 1 on its real page and 4 on its copy.
		imageView.setOnClickListener(new BannerClickListener(position));
		return imageView;
	}

	public ArrayList<?> getImages() {
		return images;
	}

	private void setupPager(Context context) {
		viewPager = new ViewPager(context);
		// Keeps up to five pages on each side instantiated, so short lists keep all their views
		// built.
		viewPager.setOffscreenPageLimit(5);
		LayoutParams vpParams = new FrameLayout.LayoutParams(
				ViewPager.LayoutParams.MATCH_PARENT,
				ViewPager.LayoutParams.WRAP_CONTENT);
		viewPager.setLayoutParams(vpParams);
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(new LoopPagerAdapter(getViewCache()));
		addView(viewPager);
		if (indicator != null) {
			indicator.attach(context, this);
			addView(indicator.getView());
		}
		scrollHandler = new ScrollHandler(Looper.getMainLooper());

		if (images.size() == 0) {
			indicator.onBannerChanged(0, images.size(), null);
		} else {
			// Starts on page 1, the first real image, rather than on the leading copy of the last
			// one.
			viewPager.setCurrentItem(1, false);
			currentPosition = 1;
			indicator.onBannerChanged(1, images.size(), images.get(0));
		}
	}

	public void startAutoScroll() {
		scheduleNext(5000);
	}

	public void scheduleNext(int delay) {
		// With one image or none nothing is scheduled, so the banner stays still.
		if (images.size() > 1) {
			scrollDelay = delay;
			// Each call queues one delayed message; the handler schedules the next after every
			// step, which keeps the cycle going.
			scrollHandler.sendEmptyMessageDelayed(scrollMessage, scrollDelay);
		}
	}

	public void stopAutoScroll() {
		scrollHandler.removeMessages(scrollMessage);
	}

	public void setBannerStatusListener(BannerStatusListener bannerStatusListener) {
		this.bannerStatusListener = bannerStatusListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height comes from the width of the incoming measure spec. For example, a width of
		// 1070 gives a height of 500.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Keeps the parent's height mode and replaces only the size.
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.makeMeasureSpec(Math.round(width / aspectRatio), mode);
		super.onMeasure(widthMeasureSpec, height);
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// scrollHandler only exists after setup(), so setup() has to run before the view is
		// attached.
		startAutoScroll();
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoScroll();
	}

	private class LoopPagerAdapter extends PagerAdapter {

		public LoopPagerAdapter(View[] views) {
			pageViews = views;
		}

		@Override
		public int getCount() {
			return pageViews == null ? 0 : pageViews.length;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = (ImageView) pageViews[position];
			// The listener gets the padded page index but the real image, so copies and originals
			// both get their data.
			bannerStatusListener.onBannerShow(position, images.get(toRealPosition(position)),
					view);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Maps a page to an image index; with 3 images (5 pages), page 0 gives 2, page 4 gives 0
		 * and page 2 gives 1.
		 */
		private int toRealPosition(int position) {
			int realPosition = position - 1;
			if (position == 0) {
				realPosition = images.size() - 1;
			}
			if (position == getCount() - 1) {
				realPosition = 0;
			}
			return realPosition;
		}
	}

	public interface Indicator {

		public View getView();

		public void attach(Context context, ViewGroup parent);

		public void onPageScroll(int position, int count, float positionOffset);

		public void onBannerChanged(int position, int count, Object data);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		indicator.onPageScroll(position, images.size(), positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// Index of the trailing copy, n + 1. With 3 images, last is 4, so page 0 maps to 3 and
		// page 4 maps to 1.
		int last = images.size() + 2 - 1;
		currentPosition = position;
		if (position == 0) {
			currentPosition = last - 1;
		} else if (position == last){
			currentPosition = 1;
		}

		if (currentPosition - 1 < images.size()) {
			bannerStatusListener.onBannerShow(currentPosition, images.get(currentPosition - 1), (ImageView)pageViews[position]);
			indicator.onBannerChanged(currentPosition, images.size(),
					images.get(currentPosition - 1));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Once a drag or animation settles, the pager jumps without animation from a copy to
			// its real page (e.g. page 4 to page 1 with 3 images), so the loop has no visible end;
			// auto-scroll, stopped while moving, resumes.
			viewPager.setCurrentItem(currentPosition, false);
			startAutoScroll();
		} else {
			stopAutoScroll();
		}
	}

	class ScrollHandler extends Handler {

		public ScrollHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == scrollMessage) {
				if (viewPager != null) {
					// Advances one page with animation; reaching the trailing copy is undone by
					// the idle jump back to page 1.
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					scheduleNext(autoScrollDelay);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	public interface BannerStatusListener {

		public void onBannerClick(int position);

		public void onBannerShow(int position, Object data, ImageView imageView);
	}

	private class BannerClickListener implements OnClickListener {

		private int position;

		public BannerClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			bannerStatusListener.onBannerClick(position);
		}
	}
}
