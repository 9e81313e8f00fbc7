/*
 * Text view that replaces its typeface with the bold LiquidCrystal font from the app assets,
 * applied from every constructor.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import com.veltadex.android.ui.skin.SkinTextView;

public class LiquidCrystalTextView extends SkinTextView {

    public LiquidCrystalTextView(Context context) {
        super(context);
        applyFont();
    }

    public LiquidCrystalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public LiquidCrystalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiquidCrystalTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyFont();
    }

    public void applyFont() {
        // Loads a new Typeface from the asset file each time it is called, including once per view
        // created, because no loaded font is reused.
        this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/LiquidCrystal-Bold.otf"));
    }
}
