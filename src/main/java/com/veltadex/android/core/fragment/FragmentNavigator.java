/*
 * Wraps an activity's support FragmentManager to swap fragments into one container view, each swap
 * recorded on the back stack under a tag. The public replace methods derive a tag and an action
 * and all funnel into replaceFragment, which takes enter and exit animations from BaseFragment
 * instances. The private helpers find a back stack entry by that tag, scanning from the top. They
 * then either pop down through it with animations cleared, or cut it out of the middle by
 * reflecting into FragmentManager internals.
 */
package com.veltadex.android.core.fragment;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.veltadex.android.core.util.ReflectUtil;
import com.veltadex.android.ui.fragment.BaseFragment;

import java.lang.reflect.Method;

public class FragmentNavigator {
	
	
	private AppCompatActivity activity;
	
	/**
	 * View id of the container that every replace targets.
	 */
	private int containerId;

	
	public FragmentNavigator(AppCompatActivity activity, @IdRes int containerId) {
		super();
		this.activity = activity;
		this.containerId = containerId;
	}
	
	/**
	 * Every action value takes the single default branch, so the action argument does not change
	 * the result: the fragment replaces the container content and the transaction is added to the
	 * back stack under tag. commit() is asynchronous, so the swap is applied on a later main-loop
	 * pass.
	 */
	public void replaceFragment(Fragment fragment, int action, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		switch (action) {
		default:
			// enter, exit, pop enter and pop exit animations
			int[] animations = null;
			if (fragment instanceof BaseFragment) {
				animations = ((BaseFragment) fragment).getAnimations();
			}
			FragmentTransaction ft = fm.beginTransaction();
			// Animations apply only when a BaseFragment returns at least four resource ids; null
			// or a shorter array keeps the default transitions.
			if (animations != null && animations.length >= 4) {
				ft.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
			}
			ft.replace(containerId, fragment, tag);
			// Naming the back stack entry with the same tag is what lets the pop helpers find it
			// later through getName().
			ft.addToBackStack(tag);
			ft.commit();
			break;
		}
	}
	
	public void replaceFragmentWithKey(Fragment fragment, int action) {
		// For a BaseFragment the page name is appended, e.g. class com.a.DetailFragment with page
		// name "item7" gives "com.a.DetailFragmentitem7", so two pages of one class get separate
		// back stack entries.
		String tag = fragment.getClass().getName();
		if (fragment instanceof BaseFragment) {
			tag = tag + ((BaseFragment) fragment).getPageName();
		}
		replaceFragment(fragment, action, tag);
	}
	
	public void replaceFragmentWithTag(Fragment fragment, String tag) {
		replaceFragment(fragment, 1, tag);
	}
	
	public void replaceFragmentAuto(Fragment fragment) {
		String tag = fragment.getClass().getName();
		int action = 1;
		if (fragment instanceof BaseFragment) {
			tag = tag + ((BaseFragment) fragment).getPageName();
			// A BaseFragment supplies its own action through getTargetIndex; any other fragment
			// uses 1.
			action = ((BaseFragment) fragment).getTargetIndex();
		}
		replaceFragment(fragment, action, tag);
	}
	
	/**
	 * 指定回退栈目标
	 */
	private void popBackStackTo(final FragmentManager fm, String targetTag) {
		int backStackEntryCount = fm.getBackStackEntryCount();
		int popFlag = -1;
        // Find the index of the entry with the target tag.
		for (int i = backStackEntryCount - 1; i >= 0; i--) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			String tag = entry.getName();
			if (targetTag != null && targetTag.equals(tag)) {
				popFlag = i;
				break;
			}
        }

        if (popFlag >= 0) {
        	/**
        	 * clear all fragment animation before pop
        	 */
	        for (int i = popFlag; i < fm.getBackStackEntryCount(); i++) {
                clearFragmentAnimations(fm.getBackStackEntryAt(i));
            }
        }
        
        // Pop the fragment backstack to the target one;
        fm.popBackStackImmediate(targetTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// Zeroes the animation fields of a back stack entry and its tail op via reflection.
	private void clearFragmentAnimations(Object entry) {
    	ReflectUtil.setFieldValue(null, entry, "mExitAnim", 0);
        ReflectUtil.setFieldValue(null, entry, "mPopExitAnim", 0);
        ReflectUtil.setFieldValue(null, entry, "mEnterAnim", 0);
        ReflectUtil.setFieldValue(null, entry, "mPopEnterAnim", 0);
        // The entry's tail op keeps its own copy of the four animation ids, so those are zeroed as
        // well; all of these names are internal fields of the support library's back stack record.
        Object mTail = ReflectUtil.getFieldValue(null, entry, "mTail");
        ReflectUtil.setFieldValue(null, mTail, "exitAnim", 0);
        ReflectUtil.setFieldValue(null, mTail, "popExitAnim", 0);
        ReflectUtil.setFieldValue(null, mTail, "enterAnim", 0);
        ReflectUtil.setFieldValue(null, mTail, "popEnterAnim", 0);
    }
	
	// Removes the target entry through FragmentManager internals, keeping the entries above it.
	private void popBackStackRemovingEntries(FragmentManager fm, String targetTag) {
		int backStackEntryCount = fm.getBackStackEntryCount();
		int popFlag = -1;
        // Find the index of the entry with the target tag.
		for (int i = backStackEntryCount - 1; i >= 0; i--) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			String tag = entry.getName();
			if (targetTag != null && targetTag.equals(tag)) {
				popFlag = i;
				break;
			}
        }
		// When the match is the top entry, its animations are cleared and a normal asynchronous
		// popBackStack removes it.
		if (popFlag == backStackEntryCount-1) {
			clearFragmentAnimations(fm.getBackStackEntryAt(popFlag));
			fm.popBackStack();
		}
		else if (popFlag >= 0) {
            try {
            	// mBackStack is FragmentManager's internal list of records; the entry above the
            	// target is read before the removal because removing index popFlag shifts every
            	// later entry down by one.
            	Object mBackStack = ReflectUtil.getFieldValue(null, fm, "mBackStack");
            	FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(popFlag + 1);
            	Method remove = ReflectUtil.findDeclaredMethodOn(mBackStack, "remove", int.class);
            	if (remove != null) {
            		// remove(int) takes the record out of the list without running its reverse
            		// transaction, so the fragment it added is removed by hand below with no
            		// transition (0, 0).
            		Object backStackEntry = remove.invoke(mBackStack, popFlag);
            		Method reportBackStackChanged = ReflectUtil.findDeclaredMethodOn(fm, "reportBackStackChanged");
                    Method removeFragment = ReflectUtil.findDeclaredMethodOn(fm, "removeFragment", Fragment.class, int.class, int.class);
                    if (reportBackStackChanged != null && removeFragment != null) {
                    	Object mTail = ReflectUtil.getFieldValue(null, backStackEntry, "mTail");
                    	Object fragment = ReflectUtil.getFieldValue(null, mTail, "fragment");
                    	removeFragment.invoke(fm, fragment, 0, 0);
                    	// The cut-out record's tail "removed" value is copied onto the tail op of
                    	// the entry above, so popping that entry later re-adds what the cut-out
                    	// record had replaced rather than the cut-out fragment.
                    	Object removed = ReflectUtil.getFieldValue(null, mTail, "removed");
                    	mTail = ReflectUtil.getFieldValue(null, entry, "mTail");
                    	ReflectUtil.setFieldValue(null, mTail, "removed", removed);
                        // Back stack listeners are notified by hand because the list was edited
                        // outside the normal pop path.
                        reportBackStackChanged.invoke(fm);
                    }
            	}
            } catch (Exception e) {
				e.printStackTrace();
            }
		}
	}
	

}
