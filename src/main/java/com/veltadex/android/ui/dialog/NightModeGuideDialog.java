/*
 * Night-mode guide dialog whose body comes entirely from its layout; this code only sets the
 * cancel and go-to-settings button labels.
 */
package com.veltadex.android.ui.dialog;

import android.view.View;

import com.veltadex.android.R;

public class NightModeGuideDialog extends BaseConfirmDialog {

    public static NightModeGuideDialog newInstance() {
        return new NightModeGuideDialog();
    }

    @Override
    protected void bindContentView(View contentView) {
        setNegativeText("取消");
        setPositiveText("去设置");
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_night_mode_guide;
    }

}
