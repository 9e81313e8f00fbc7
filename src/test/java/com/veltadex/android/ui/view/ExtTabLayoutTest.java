/*
 * Checks that ExtTabLayout colours the selected tab differently from the others, in day mode and
 * again in night mode. It builds a bare activity, a ViewPager with three title-only pages, and the
 * tab layout bound to that pager. After selecting tab 1, it reads each tab's text colour from the
 * layout's first child. It then switches AppSettings to night mode, refreshes the view tree
 * through SkinThemeHelper, and checks the night colour resources the same way.
 */
package com.veltadex.android.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtTabLayoutTest {

    @Test
    public void selectedTabShowsItsSelectedColourByDayAndNight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AppSettings is set up with a context before the night mode switch below uses it.
        AppSettings.init(activity);
        ViewPager viewPager = new ViewPager(activity);
        viewPager.setAdapter(new TitlePagerAdapter("推荐", "科技", "文化"));
        ExtTabLayout tabLayout = new ExtTabLayout(activity);
        tabLayout.setViewPager(viewPager);

        // Tab 1 is selected so that it sits between tabs 0 and 2, which must both keep the plain
        // colour.
        viewPager.setCurrentItem(1);
        assertTabColours(activity, tabLayout, R.color.home_category_tab_text,
                R.color.home_category_tab_text_selected);

        AppSettings.setNightModeOn(true);
        // The tab layout is refreshed after the setting changes, so the tabs are checked against
        // the night colours.
        SkinThemeHelper.refreshViewTree(tabLayout);
        assertTabColours(activity, tabLayout, R.color.home_category_tab_text_night,
                R.color.home_category_tab_text_selected_night);
    }

    /**
     * Tab 1 is the selected one.
     */
    private void assertTabColours(Activity activity, ExtTabLayout tabLayout, int colorRes,
                                  int selectedColorRes) {
        // The layout's first child is the tab strip, which holds one TextView per page title in
        // page order.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int color = ContextCompat.getColor(activity, colorRes);
        int selectedColor = ContextCompat.getColor(activity, selectedColorRes);
        assertEquals(color, ((TextView) tabStrip.getChildAt(0)).getCurrentTextColor());
        assertEquals(selectedColor, ((TextView) tabStrip.getChildAt(1)).getCurrentTextColor());
        assertEquals(color, ((TextView) tabStrip.getChildAt(2)).getCurrentTextColor());
    }

    /**
     * Only the page count and titles matter to the tab layout; each page is an empty View.
     */
    private static class TitlePagerAdapter extends PagerAdapter {

        private final String[] titles;

        TitlePagerAdapter(String... titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is added to the container and returned as its own key, so the identity
            // check in isViewFromObject matches it and destroyItem can remove it.
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
