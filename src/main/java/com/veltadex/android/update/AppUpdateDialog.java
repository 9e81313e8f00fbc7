/*
 * Builds an update prompt from a version name, a change log and a force flag packed into fragment
 * arguments. bindContentView unpacks them when the view is bound and, for a forced update, leaves
 * only the positive button.
 */
package com.veltadex.android.update;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.ui.dialog.ReactiveConfirmDialog;

/**
 * 版本更新弹窗。A forced update can't be declined: it has no negative button and can't be
 * cancelled by the back key or a tap outside.
 */
public class AppUpdateDialog extends ReactiveConfirmDialog {

    public static AppUpdateDialog newInstance(String versionName, String desc, boolean force) {
        Bundle args = new Bundle();
        // These keys must match the ones bindContentView reads back; a missing key reads as null,
        // or false for the force flag.
        args.putString("version_name", versionName);
        args.putString("desc", desc);
        args.putBoolean("force", force);
        AppUpdateDialog dialog = new AppUpdateDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void bindContentView(View view) {
        Bundle args = getArguments();
        setTitle("发现新版本 " + args.getString("version_name"));
        ((TextView) view.findViewById(R.id.update_log)).setText(args.getString("desc"));
        setPositiveText("立即更新");
        setNegativeText("以后再说");
        boolean force = args.getBoolean("force");
        // Both follow the force flag, so a forced prompt has neither the decline button nor a
        // cancel by the back key or an outside tap.
        setNegativeButtonVisible(!force);
        setCancelable(!force);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_update;
    }
}
