/*
 * Confirm dialog built from a title and content passed as arguments, with button texts and
 * listeners held in fields until the content is bound. The overridden setters only record values
 * and return this; bindContentView then hands each non-null value to the BaseConfirmDialog setter.
 * Values set after binding stay in the fields and are not applied.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;

/**
 * 简单确认弹窗
 */

public class SimpleConfirmDialog extends BaseConfirmDialog {

    private CharSequence negativeText;

    private CharSequence positiveText;

    private OnDialogButtonListener negativeListener;

    private OnDialogButtonListener positiveListener;

    /**
     * The title may be null or empty, in which case no title is set.
     */
    public static SimpleConfirmDialog newInstance(String title, String content) {
        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_content", content);
        SimpleConfirmDialog dialog = new SimpleConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_simple_confirm;
    }

    @Override
    protected void bindContentView(View view) {
        // Without arguments nothing is bound, including the buttons and the cancelable flag.
        if (getArguments() == null) {
            return;
        }
        Bundle args = getArguments();
        String title = args.getString("dialog_title");
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        String content = args.getString("dialog_content");
        ((TextView)view.findViewById(R.id.content_text)).setText(content);
        // Not cancelable, so only the buttons close it.
        setCancelable(false);
        // The super call is required: the overridden setter would only store the value again.
        if (negativeText != null) {
            super.setNegativeText(negativeText);
        }
        if (negativeListener != null) {
            super.setNegativeListener(negativeListener);
        }
        if (positiveText != null) {
            super.setPositiveText(positiveText);
        }
        if (positiveListener != null) {
            super.setPositiveListener(positiveListener);
        }
    }

    /**
     * Stores the text for bindContentView instead of applying it; the other three setters work the
     * same way.
     */
    @Override
    public BaseConfirmDialog setNegativeText(CharSequence negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    @Override
    public BaseConfirmDialog setPositiveText(CharSequence positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    @Override
    public BaseConfirmDialog setNegativeListener(OnDialogButtonListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    @Override
    public BaseConfirmDialog setPositiveListener(OnDialogButtonListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

}
