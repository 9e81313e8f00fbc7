/*
 * Guide dialog promoting a new client app: its action button starts an upgrade through
 * AppUpgrader, and its close button just dismisses. onCreateView builds the content, including a
 * coloured highlight on one phrase of the guide text. onCreateDialog drops the title bar, and
 * onStart then gives the window a transparent background, full width and centred placement. The
 * upgrade starts only when the host activity is a BaseActivity.
 */
package com.veltadex.android.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.server.AppUpgrader;
import com.veltadex.android.ui.activity.BaseActivity;

/**
 * 新的果壳客户端安装引导弹窗
 */

public class NewAppGuideDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_app_guide, container, false);
        view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The instanceof check also rules out a null activity after detaching; either way
                // the dialog is dismissed.
                if (getActivity() instanceof BaseActivity) {
                    AppUpgrader.getInstance().upgrade((BaseActivity) getActivity());
                }
                dismiss();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dismiss();
            }
        });
        String content = getString(R.string.guide_new_app);
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        String target = "全新升级的果壳官方App";
        // The highlight applies only when the phrase occurs in the resource string; an index of -1
        // leaves the text plain.
        int index = content.indexOf(target);
        if (index != -1) {
            // The span covers the first match: index 4 with a 12-character phrase colours 4 to 16,
            // and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#84BF54")), index, index + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) view.findViewById(R.id.text)).setText(sb, TextView.BufferType.SPANNABLE);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why this
        // happens here rather than in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Layout is adjusted in onStart once the dialog exists; ColorDrawable(0) is fully
        // transparent, so only the layout's own background shows.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Full screen width, with the height fitted to the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

}
