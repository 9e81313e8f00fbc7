/*
 * Asks the user to confirm unbinding a third-party login account. newInstance stores the grant
 * type in the arguments. bindContentView sets the title and button texts, maps the grant type to a
 * display name and formats that name into unbind_account_content.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;

public class UnbindAccountDialog extends ReactiveConfirmDialog {

    private static final String ARG_GRANT_TYPE = "grant_type";

    public static UnbindAccountDialog newInstance(String grantType) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_GRANT_TYPE, grantType);
        UnbindAccountDialog dialog = new UnbindAccountDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    protected void bindContentView(View view) {
        setTitle((CharSequence) "解绑账号");
        setNegativeText("取消");
        setPositiveText("解绑");

        // The arguments are never null when the dialog is made through newInstance. Only the four
        // listed grant types set a name; any other value leaves server null when it is formatted.
        String grantType = getArguments().getString(ARG_GRANT_TYPE, null);
        String server = null;
        switch (grantType) {
            case "weixin":
                server = "微信";
                break;
            case "qq":
                server = "QQ";
                break;
            case "weibo":
                server = "微博";
                break;
            case "douban":
                server = "豆瓣";
                break;
        }

        TextView contentView = (TextView) view.findViewById(R.id.content);
        contentView.setText(getString(R.string.unbind_account_content, server));
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_unbind_account;
    }
}
