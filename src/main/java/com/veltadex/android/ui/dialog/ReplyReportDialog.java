/*
 * Shows a confirm dialog for reporting a reply. newInstance stores the reply URL, the reply text
 * and the author avatar URL in the fragment arguments. bindContentView reads them back, sets the
 * button texts, shows the avatar and the text, and records the chosen radio button as a text
 * label. getPositiveExtras then packs the reply URL and that label into a Bundle.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;

public class ReplyReportDialog extends BaseConfirmDialog {

    public static final String ARG_REPLY_ID = "reply_id";
    public static final String ARG_REPLY_URL = "reply_url";
    public static final String ARG_REPLY_CONTENT = "reply_content";
    public static final String ARG_REPLY_AUTHOR_AVATAR = "reply_author_avatar";
    /**
     * This key is used only in the Bundle that getPositiveExtras returns, never in the arguments.
     */
    public static final String ARG_REPORT_REASON = "report_reason";

    private String replyUrl;
    private String avatarUrl;
    private String replyContent;
    /**
     * Holds the label of the checked radio button. It stays null until one is checked, so
     * submitting with nothing chosen puts a null reason into the extras.
     */
    private String reportReason;

    private RadioGroup reasonGroup;
    private ImageView avatarView;
    private TextView contentView2;

    /**
     * The values go into arguments rather than fields, so the fragment can be rebuilt from its
     * Bundle.
     */
    public static ReplyReportDialog newInstance(String replyUrl, String replyContent,
                                                String replyAuthorAvatar) {
        ReplyReportDialog dialog = new ReplyReportDialog();
        Bundle args = new Bundle();
        args.putString(ARG_REPLY_URL, replyUrl);
        args.putString(ARG_REPLY_CONTENT, replyContent);
        args.putString(ARG_REPLY_AUTHOR_AVATAR, replyAuthorAvatar);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_reply_report;
    }

    @Override
    protected void bindContentView(View view) {
        Bundle args = getArguments();
        // Without arguments nothing is bound: the button texts, the listeners, the avatar and the
        // text are all left unset.
        if (args != null) {
            // The empty-string defaults mean a missing key yields an empty value rather than null.
            replyUrl = args.getString(ARG_REPLY_URL, "");
            avatarUrl = args.getString(ARG_REPLY_AUTHOR_AVATAR, "");
            replyContent = args.getString(ARG_REPLY_CONTENT, "");
            setNegativeText("取消");
            setPositiveText("提交");
            // The cancel button only dismisses and ignores the extras.
            setNegativeListener(new OnDialogButtonListener() {
                @Override
                public void onButtonClick(DialogFragment dialog, Bundle extras) {

                    dialog.dismiss();
                }
            });
            reasonGroup = (RadioGroup) view.findViewById(R.id.report_reasons);
            reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                @Instrumented
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    VdsAgent.onCheckedChanged(this, group, checkedId);
                    // Each known id maps to one fixed label. Any other id leaves the previous
                    // reason in place.
                    switch (checkedId) {
                        case R.id.report_reason_ad:
                            reportReason = "垃圾广告";
                            break;
                        case R.id.report_reason_attack:
                            reportReason = "人身攻击";
                            break;
                        case R.id.report_reason_invalid:
                            reportReason = "敏感或淫秽色情信息";
                            break;
                        case R.id.report_reason_copyright:
                            reportReason = "内容涉及抄袭及版权问题";
                            break;
                    }
                }
            });

            avatarView = (ImageView) view.findViewById(R.id.reply_author_avatar);
            Glide.with(getContext()).load(avatarUrl).into(avatarView);
            Glide.with(getContext()).load(avatarUrl)
                    .asBitmap()
                    .into(new RoundedImageViewTarget(avatarView, R.dimen.reply_report_dialog_avatar));

            // The reply text is shown as given; an empty value from the arguments leaves the view
            // blank.
            contentView2 = (TextView) view.findViewById(R.id.reply_content);
            contentView2.setText(replyContent);
        }
    }

    @Override
    protected Bundle getPositiveExtras() {
        // A new Bundle is built on each call from the current field values, so a reason picked
        // after an earlier call is still included.
        Bundle extras = new Bundle();
        extras.putString(ARG_REPLY_URL, replyUrl);
        extras.putString(ARG_REPORT_REASON, reportReason);
        return extras;
    }
}
