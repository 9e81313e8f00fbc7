package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;

public class UnbindPhoneDialog extends ReactiveConfirmDialog {

    /**
     * An empty Bundle is still attached so the dialog has non-null arguments like its sibling
     * dialogs.
     */
    public static UnbindPhoneDialog newInstance() {
        Bundle arguments = new Bundle();
        UnbindPhoneDialog dialog = new UnbindPhoneDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Reuses the account-unbind layout with fixed title, button and message texts.
     */
    @Override
    protected void bindContentView(View view) {
        setTitle("解绑手机号");
        setNegativeText("取消");
        setPositiveText("解绑");

        TextView contentView = (TextView) view.findViewById(R.id.content);
        contentView.setText("解绑手机号将导致评论等功能无法正常使用，是否解绑？");
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_unbind_account;
    }
}
