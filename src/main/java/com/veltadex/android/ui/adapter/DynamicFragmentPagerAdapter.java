package com.veltadex.android.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment pager whose pages can be inserted. Fragments are kept by position; invalidateRange
 * makes room for inserted pages, so the pages after them keep their fragments at their new
 * positions and the inserted positions get new fragments from createFragment. A destroyed page is
 * removed from the fragment manager and created again when it comes back.
 */
public abstract class DynamicFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private List<Fragment> fragments = new ArrayList<>();
    private Fragment primaryItem;

    public DynamicFragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment createFragment(int position);

    /**
     * Pages were inserted at start..start+count-1: the fragments from start on move back by count.
     */
    public void invalidateRange(int start, int count) {
        if (start <= fragments.size()) {
            for (int i = 0; i < count; i++) {
                fragments.add(start, null);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            return fragment;
        }

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        fragment = createFragment(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int index = fragments.indexOf(object);
        if (index >= 0) {
            fragments.set(index, null);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    /**
     * A page keeps the position its fragment has moved to; a page no longer held is gone.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

}
