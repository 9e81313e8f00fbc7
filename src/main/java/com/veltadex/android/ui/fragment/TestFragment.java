/*
 * Shows a string, passed as a fragment argument, in a single text view.
 */
package com.veltadex.android.ui.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.veltadex.android.R;

/**
 * 测试 {@link Fragment}
 */
public class TestFragment extends BaseFragment {

    public static final String ARG_CONTENT = "param_content";

    private TextView contentView;

    public static TestFragment newInstance(String content) {
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        TestFragment fragment = new TestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_test;
    }

    @Override
    protected void setupViews() {
        contentView = findView(R.id.content);
        // getArguments() holds the content only when the fragment was built through newInstance; a
        // null content leaves the layout's text in place.
        String content = getArguments().getString(ARG_CONTENT);
        if (content != null) {
            contentView.setText(content);
        }
    }
}
