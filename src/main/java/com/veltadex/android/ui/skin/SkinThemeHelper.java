package com.veltadex.android.ui.skin;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;

/**
 * The day/night skin. Skin views carry state_skin_light or state_skin_night in their drawable
 * state, so colour lists and selectors keyed on those states follow the skin. The night flag is
 * AppSettings.isNightModeOn().
 */
public class SkinThemeHelper {

    private static final int[] LIGHT_STATE_SET = new int[] {
            R.attr.state_skin_light
    };

    private static final int[] NIGHT_STATE_SET = new int[] {
            R.attr.state_skin_night
    };

    /**
     * The state a skin view merges into its drawable state for the current skin.
     */
    public static int[] getSkinStateSet() {
        return AppSettings.isNightModeOn() ? NIGHT_STATE_SET : LIGHT_STATE_SET;
    }

    /**
     * Rebuilds the drawable state of the view and all its descendants, so each skin view takes
     * the current skin. A null view is ignored.
     */
    public static void refreshViewTree(View view) {
        if (view == null) {
            return;
        }
        view.refreshDrawableState();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshViewTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Colours the toolbar for the current skin and re-applies the skin to its views (the title).
     * A null toolbar (a screen without one) is ignored.
     */
    public static void applyToolbarTheme(Toolbar toolbar) {
        if (toolbar != null) {
            int color = ContextCompat.getColor(toolbar.getContext(), getBarColorRes());
            toolbar.setBackgroundColor(color);
            refreshViewTree(toolbar);
        }
    }

    /**
     * Colours the status bar like the toolbar, with dark icons by day and light ones by night.
     * Before Marshmallow the icons are always light, so the bar keeps the theme's colour.
     */
    public static void applyStatusBarTheme(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int color = ContextCompat.getColor(activity, getBarColorRes());
            activity.getWindow().setStatusBarColor(color);
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (AppSettings.isNightModeOn()) {
                decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private static int getBarColorRes() {
        return AppSettings.isNightModeOn() ? R.color.common_bg_night : R.color.common_bg;
    }
}
