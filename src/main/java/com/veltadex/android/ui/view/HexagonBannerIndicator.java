/*
 * Carousel page indicator that inflates a bar anchored bottom-end and updates it from carousel
 * callbacks. Scroll progress rotates an image, and page selection sets the title, a position/count
 * label and the bar's visibility. inflate must run before getView or either callback, since it
 * creates every view they touch.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.model.CarouselItem;

import java.util.Locale;

public class HexagonBannerIndicator implements CarouselLayout.CarouselIndicator {

    private final int rotationDegrees = 60;

    private View rootView;

    private ImageView indicatorImage;

    private TextView pageCountText;

    private TextView titleText;

    public HexagonBannerIndicator(){

    }

    public void inflate(Context context, ViewGroup parent) {
        rootView = LayoutInflater.from(context).inflate(R.layout.hexagon_banner_indicator, parent, false);

        indicatorImage = (ImageView)rootView.findViewById(R.id.indicator_image);
        pageCountText = (TextView)rootView.findViewById(R.id.page_count);
        titleText = (TextView)rootView.findViewById(R.id.banner_title);

        int bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.home_banner_title_shadow_height) ;

        // The bar is full width, its height is the shadow dimension, and it is pinned to the
        // bottom-end corner; the cast on the next line holds because the object is built as
        // FrameLayout.LayoutParams.
        final ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomPadding);
        ((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.END | Gravity.BOTTOM;
        rootView.setLayoutParams(layoutParams);

    }

    public View getView(){
        return this.rootView;
    }

    @Override
    public void onIndicatorScrolled(int position, int positionOffsetPixels, float normalizedPosition) {
        // Rotation falls linearly from 60 degrees at normalized position 0 to 0 at 1; for example,
        // 0.25 gives 60 * 0.75 = 45 degrees.
        indicatorImage.setRotation(rotationDegrees * (1 - normalizedPosition));
    }

    @Override
    public void onIndicatorSelected(int position, int pageCount, Object data) {

        CarouselItem carouselItem = (CarouselItem)data;

        // A null item or a blank title clears the text, so a previous page's title is not left
        // showing.
        if(carouselItem != null && !TextUtils.isEmpty(carouselItem.getCustom_title())) {
            titleText.setText(carouselItem.getCustom_title().trim());
        }else {
            titleText.setText("");
        }

        pageCountText.setText(String.format(Locale.getDefault(), "%d/%d", position, pageCount));

        // Position 0 hides the bar but keeps its space, since INVISIBLE stays in layout; the label
        // above uses the position as given, e.g. "2/5".
        if(position == 0){
            rootView.setVisibility(View.INVISIBLE);
        }else{
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
