/*
 * Swipeable image viewer that takes a URL list and start index from intent extras and copies the
 * list into imageUrls. A FragmentStatePagerAdapter creates one ImageBrowserFragment per URL.
 * loadImages runs on create and on every new intent, replacing both the list and the adapter.
 */
package com.veltadex.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.ui.fragment.ImageBrowserFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageBrowserActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URLS = "key_image_urls";
    public static final String EXTRA_INDEX = "key_index";

    /**
     * Shared by loadImages, which refills it, and by the adapter, which reads its size and
     * entries. It is cleared first so a new intent never appends to the old list.
     */
    private List<String> imageUrls = new ArrayList<>();

    /**
     * Builds an intent under the same extra keys that loadImages reads.
     */
    public static Intent createIntent(Context context, ArrayList<String> imageUrls, int index) {
        Intent intent = new Intent(context, ImageBrowserActivity.class);

        intent.putExtra(ImageBrowserActivity.EXTRA_IMAGE_URLS, imageUrls);
        intent.putExtra(ImageBrowserActivity.EXTRA_INDEX, index);

        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_browser);

        loadImages();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        setIntent(intent);
        loadImages();
    }

    private void loadImages() {
        Intent data = getIntent();
        ArrayList<String> urls = data.getStringArrayListExtra(EXTRA_IMAGE_URLS);
        imageUrls.clear();
        if (urls != null) {
            imageUrls.addAll(urls);
        }

        // A missing extra gives -1, and an index past the end also becomes -1, so the pager stays
        // on its first page. With three URLs, index 1 opens the second image, while index 3 opens
        // the first.
        int index = data.getIntExtra(ImageBrowserActivity.EXTRA_INDEX, -1);
        if (index >= imageUrls.size()) {
            index = -1;
        }

        ViewPager viewPager = (ViewPager) findView(R.id.viewPager);
        // A fresh adapter is set on each call so the pager reads the refilled list.
        viewPager.setAdapter(new ImageBrowserPagerAdapter(getSupportFragmentManager()));

        if (index != -1) {
            viewPager.setCurrentItem(index);
        }
    }

    class ImageBrowserPagerAdapter extends FragmentStatePagerAdapter {

        public ImageBrowserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return ImageBrowserFragment.newInstance(imageUrls.get(i));
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

    }

}
