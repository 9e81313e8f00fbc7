/*
 * Lays out up to nine image views in rows whose column counts depend on the number of items (for
 * example 5 becomes 2 + 3). setDataList trims the list, picks the row pattern, and re-adds cached
 * image views by position. onMeasure splits each row's width evenly after the gaps, and onLayout
 * places the children and asks the adapter to bind each one. Click listeners are attached only
 * when an image view is first created and only if an adapter is set, so setAdapter must be called
 * before the first setDataList for clicks to work.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;

import java.util.ArrayList;
import java.util.List;

public class GridImageGroup<T> extends ViewGroup {

  private static final int MAX_IMAGE_COUNT = 9;

  private int itemGap = 0;
  /**
   * Maps row index to column count; rows are read in key order with valueAt, and the counts add up
   * to the number of child views.
   */
  private SparseArray<Integer> rowColumns = new SparseArray<Integer>();

  /**
   * Image views are cached by position and reused across setDataList calls, so a view keeps the
   * click listener it was created with.
   */
  private List<ImageView> imageViews = new ArrayList<>();
  private List<T> dataList = new ArrayList<>();

  private ItemAdapter<T> adapter;

  public static abstract class ItemAdapter<T> {

    public abstract void onBindView(Context context, ImageView imageView, T data, int position);

    public abstract void onItemClick(Context context, ImageView imageView, T data, int position);

  }

  public GridImageGroup(Context context) {
    super(context);
    init();
  }

  public GridImageGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GridImageGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public GridImageGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    // The default gap comes from a dimension resource; setItemGapSize and setItemGapSizeResource
    // can override it later.
    itemGap = getContext().getResources().getDimensionPixelSize(R.dimen.home_image_item_gap);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    final int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int contentWidth = parentWidthSize - getPaddingLeft() - getPaddingRight();

    if (getChildCount() > 0) {
      int childIndex = 0;
      final int rowCount = rowColumns.size();

      int totalHeight = 0;
      for (int row = 0; row < rowCount; row++) {
        int columns = rowColumns.valueAt(row);

        // The gaps between columns are taken out first, then the rest is split evenly. Example:
        // content width 300, 3 columns, gap 10 gives (300 - 20) / 3 = 93px per image, and the
        // fraction is dropped.
        int childWidthSize = (int) ((contentWidth - (columns - 1) * itemGap) / (columns * 1.0f));
        int rowHeight = 0;
        for (int column = 0; column < columns; column++) {
          ImageView child = (ImageView) getChildAt(childIndex);

          int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
          // The height spec is passed through from this group, so each image chooses its own
          // height. The row then takes its tallest image.
          child.measure(childWidthSpec, heightMeasureSpec);

          rowHeight = Math.max(rowHeight, child.getMeasuredHeight());

          childIndex++;
        }
        totalHeight += rowHeight;
      }

      // Adds one gap between each pair of rows; with one row nothing is added.
      totalHeight += Math.max(0, rowCount - 1) * itemGap;

      // Only set when there are children; with no children the size from super.onMeasure stays.
      setMeasuredDimension(parentWidthSize, totalHeight + getPaddingTop() + getPaddingBottom());
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    layoutChildren();
  }

  private void layoutChildren() {
    if (getChildCount() > 0) {
      int accumulateTop = 0;
      int childIndex = 0;
      for (int row = 0; row < rowColumns.size(); row++) {
        int rowHeight = 0;
        for (int column = 0; column < rowColumns.valueAt(row); column++) {
          ImageView child = (ImageView) getChildAt(childIndex);
          int childWidth = child.getMeasuredWidth();
          int childHeight = child.getMeasuredHeight();
          rowHeight = Math.max(rowHeight, childHeight);

          if (adapter != null) {
            // Binding happens on every layout pass, not only when the data changes, so onBindView
            // may be called many times for the same item.
            adapter.onBindView(getContext(), child, dataList.get(childIndex), childIndex);
          }

          // The column offset uses this child's own width, which is correct because all images in
          // a row are measured to the same width.
          int left = getPaddingLeft() + column * (childWidth + itemGap);
          int top = getPaddingTop() + ((row == 0) ? 0 : accumulateTop);

          child.layout(left, top, left + childWidth, top + childHeight);

          childIndex++;
        }
        // Collects each finished row's height plus one gap, so the next row starts below it; row 0
        // always starts at the top padding.
        accumulateTop += itemGap + rowHeight;
      }
    }
  }

  public void setDataList(List<T> images) {
    // A null or empty list is ignored, so the views from the previous list stay on screen.
    if (images == null || images.isEmpty()) {
      return;
    }
    if (images.size() > MAX_IMAGE_COUNT) {
      // Lists longer than nine are cut to a view of their first nine items.
      images = images.subList(0, MAX_IMAGE_COUNT);
    }

    updateRowLayout(images.size());

    removeAllViews();

    for (int i = 0; i < images.size(); i++) {
      ImageView imageView = obtainImageView(i);
      if (imageView != null) {
        addView(imageView);
      }
    }
    // Set after the views are added; both click handlers and binding read items from this list by
    // position.
    this.dataList = images;

    requestLayout();
  }

  private ImageView obtainImageView(final int position) {
    ImageView iv = null;
    // Positions already seen return their cached view; new positions create a placeholder-backed
    // GridImageView with center crop.
    if (position < imageViews.size()) {
      iv = imageViews.get(position);
    } else {
      iv = createImageView(getContext());
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageViews.add(iv);
      if (adapter != null) {
        final ImageView target = iv;
        iv.setOnClickListener(new OnClickListener() {
          @Override
          @Instrumented
          public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Reads the item from the current dataList at click time, so a reused view reports the
            // data set by the latest setDataList.
            adapter.onItemClick(getContext(), target, dataList.get(position), position);
          }
        });
      }
    }
    return iv;
  }

  public ImageView createImageView(Context context) {
    GridImageView imageView = new GridImageView(context);
    imageView.setBackgroundDrawable(
        context.getResources().getDrawable(R.drawable.attr_common_img_placeholder));
    return imageView;
  }

  public void setAdapter(ItemAdapter<T> adapter) {
    this.adapter = adapter;
  }

  public void setItemGapSize(int size) {
    // Negative sizes are ignored and the current gap is kept.
    if (size >= 0) {
      itemGap = size;
    }
  }

  public void setItemGapSizeResource(int resId) {
    itemGap = getContext().getResources().getDimensionPixelSize(resId);
  }

  /**
   * Turns an item count into columns per row. Counts 1 to 3 give a single row of that width; 4 to
   * 8 use two- and three-column rows; setDataList only passes 1 to 9, so only 9 reaches the final
   * 3 x 3 branch.
   */
  private void updateRowLayout(int imageCount) {
    rowColumns.clear();
    if (imageCount <= 3 && imageCount > 0) {
      rowColumns.put(0, imageCount);
    } else if (imageCount == 4) {
      rowColumns.put(0, 2);
      rowColumns.put(1, 2);
    } else if (imageCount == 5) {
      rowColumns.put(0, 2);
      rowColumns.put(1, 3);
    } else if (imageCount == 6) {
      rowColumns.put(0, 3);
      rowColumns.put(1, 3);
    } else if (imageCount == 7) {
      rowColumns.put(0, 2);
      rowColumns.put(1, 2);
      rowColumns.put(2, 3);
    } else if (imageCount == 8) {
      rowColumns.put(0, 2);
      rowColumns.put(1, 3);
      rowColumns.put(2, 3);
    } else {
      rowColumns.put(0, 3);
      rowColumns.put(1, 3);
      rowColumns.put(2, 3);
    }
  }
}
