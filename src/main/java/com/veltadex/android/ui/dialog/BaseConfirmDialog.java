/*
 * Provides a dialog with a hidden-by-default title, a positive and a negative button, and a
 * subclass-supplied content layout. onCreateView inflates the base layout, inserts the subclass
 * content, binds the buttons and then lets the subclass bind its content. Button clicks call the
 * matching listener, if one is set, with this dialog and the extras from getPositiveExtras or
 * getNegativeExtras, which subclasses may override. Because the setters write to views bound in
 * onCreateView, they work only after the view has been created.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;

/**
 * 确认对话框
 * <ul>
 * <li>可选一个可取消选项</li>
 * <li>一个确认按钮</li>
 * </ul>
 */

public abstract class BaseConfirmDialog extends DialogFragment {

    /**
     * Set in onCreateView; stays null until then.
     */
    protected ViewGroup rootLayout;

    private TextView titleView;

    protected TextView positiveButton;

    protected TextView negativeButton;

    private View titleDivider;

    /**
     * Clicking a button whose listener is null does nothing, and the dialog stays open.
     */
    private OnDialogButtonListener positiveListener;

    private OnDialogButtonListener negativeListener;

    private View contentView;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The window feature must be requested before content is added, and the transparent
        // background leaves the layout's own background visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.dialog_base_confirm, container);
        contentView = inflater.inflate(getLayoutId(), rootLayout, false);
        // Inserted at index 2, so the base layout needs at least two children before it; otherwise
        // addView throws.
        rootLayout.addView(contentView, 2);
        bindViews(rootLayout);
        bindContentView(contentView);
        return rootLayout;
    }

    abstract protected void bindContentView(View contentView);

    public abstract int getLayoutId();

    private void bindViews(ViewGroup rootLayout) {
        titleView = (TextView) rootLayout.findViewById(R.id.dialog_title);
        negativeButton = (TextView) rootLayout.findViewById(R.id.dialog_negative_btn);
        positiveButton = (TextView) rootLayout.findViewById(R.id.dialog_positive_btn);
        titleDivider = rootLayout.findViewById(R.id.dialog_title_divider);
        // The title and its divider start hidden and are shown together only by setTitle.
        titleView.setVisibility(View.GONE);
        titleDivider.setVisibility(View.GONE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (positiveListener != null) {
                    positiveListener.onButtonClick(BaseConfirmDialog.this, getPositiveExtras());
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (negativeListener != null) {
                    negativeListener.onButtonClick(BaseConfirmDialog.this, getNegativeExtras());
                }
            }
        });
    }


    /**
     * Throws if called before onCreateView because titleView is still null.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
    }

    public BaseConfirmDialog setNegativeText(CharSequence negativeText) {
        negativeButton.setText(negativeText);
        return this;
    }

    public BaseConfirmDialog setNegativeListener(OnDialogButtonListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden negative button takes no space in the layout.
     */
    public void setNegativeButtonVisible(boolean visible) {
        if (visible) {
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The default is null, so the listener receives no extras unless a subclass overrides this.
     */
    public Bundle getNegativeExtras() {
        return null;
    }

    public BaseConfirmDialog setPositiveText(CharSequence positiveText) {
        positiveButton.setText(positiveText);
        return this;
    }

    public BaseConfirmDialog setPositiveListener(OnDialogButtonListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    protected Bundle getPositiveExtras() {
        return null;
    }

    public interface OnDialogButtonListener {
        void onButtonClick(DialogFragment dialog, Bundle extra);
    }

}
