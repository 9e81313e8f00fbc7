/*
 * Confirmation dialog warning that a video is about to play over mobile data rather than Wi-Fi,
 * with cancel and play buttons.
 */
package com.veltadex.android.ui.dialog;

import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;

public class DataUsageDialog extends BaseConfirmDialog {

    public static DataUsageDialog newInstance() {
        return new DataUsageDialog();
    }

    @Override
    protected void bindContentView(View contentView) {
        setTitle("注意！");
        setNegativeText("取消");
        setPositiveText("播放");
        ((TextView) contentView.findViewById(R.id.update_log)).setText("正在使用手机流量，确定在无wifi环境下播放视频吗？");
    }

    @Override
    public int getLayoutId() {
        // Reuses the app-update dialog layout; its update_log text view carries the warning.
        return R.layout.dialog_app_update;
    }
}
