/*
 * Hosts the favorites area: a toolbar bound through ToolbarHelper and a pager of three tabs built
 * from FavoriteFragment, LikedFragment and RepliedFragment. The helper's subscription starts in
 * setupViews and ends in onDestroy. An analytics event is logged whenever the fragment changes
 * from hidden to shown.
 */
package com.veltadex.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.veltadex.android.R;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.ui.view.ExtTabLayout;
import com.veltadex.android.ui.view.helper.ToolbarHelper;

public class FavoriteMainFragment extends BaseFragment {

    private ToolbarHelper tabHelper = new ToolbarHelper();

    public static FavoriteMainFragment newInstance() {
        return new FavoriteMainFragment();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favorite_main;
    }

    @Override
    protected void setupViews() {
        tabHelper.bindToolbar(this, rootView, R.id.home_toolbar, "收藏");
        tabHelper.subscribe();

        ExtTabLayout tabsLayout = (ExtTabLayout) findView(R.id.favorite_tab);
        FavoriteTabPagerAdapter pagerAdapter = new FavoriteTabPagerAdapter(getChildFragmentManager());
        ViewPager childPager = (ViewPager) findView(R.id.favorite_child_pager);
        childPager.setAdapter(pagerAdapter);
        // A limit of 3 is more than the two neighbours any page has, so all three tab fragments
        // stay alive while swiping.
        childPager.setOffscreenPageLimit(3);
        tabsLayout.setTabMode(1);
        tabsLayout.setViewPager(childPager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tabHelper.unsubscribe();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Logs "sidebar_enter_collection" only when the fragment changes from hidden to shown.
        if (!hidden) {
            Analytics.getInstance().logEvent(getContext(), "sidebar_enter_collection");
        }
    }

    public class FavoriteTabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab titles are in the same order as the positions getItem maps, and the array's length
         * is the page count.
         */
        private String[] titles = new String[]{"收藏的", "赞过的", "评论过的"};

        public FavoriteTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;

            switch (i) {
                case 1:
                    fragment = LikedFragment.newInstance();
                    break;
                case 2:
                    fragment = RepliedFragment.newInstance();
                    break;
                default:
                    fragment = FavoriteFragment.newInstance();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position gets an empty title instead of an exception.
            String title = "";
            if (position >= 0 && position < titles.length) {
                title = titles[position];
            }
            return title;
        }

    }

}
