/*
 * Asks the user to accept the privacy policy and user agreement, with both phrases in the body
 * text made clickable and routed to an AgreementListener. Accepting stores a boolean preference,
 * dismisses the dialog and calls onAgreed. Declining opens a second confirm dialog. Declining that
 * one opens an exit confirm whose negative button finishes the host activity, while the positive
 * buttons of both prompts only dismiss themselves. Every callback checks the listener for null, so
 * without setListener the events are dropped.
 */
package com.veltadex.android.ui.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.util.PreferenceStore;

/**
 * 隐私政策和用户协议确认对话框
 */

public class AgreementsConfirmDialog extends BaseConfirmDialog {

    /**
     * Callbacks for the host: onAgreed after acceptance has been stored, and the other two when
     * the matching link in the body text is tapped.
     */
    public interface AgreementListener {
        void onAgreed();
        void onPrivacyClick();
        void onUserAgreementClick();
    }

    private AgreementListener listener;

    /**
     * The arguments bundle stays empty; all content comes from string resources in
     * bindContentView.
     */
    public static AgreementsConfirmDialog newInstance() {
        Bundle args = new Bundle();
        AgreementsConfirmDialog dialog = new AgreementsConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_agreement_confirm;
    }

    @Override
    protected void bindContentView(View view) {
        Resources resources = getContext().getResources();
        String content = getContext().getResources().getString(R.string.agreements_dialog_content);
        // Spans go on a builder copy of the full body text; the two link phrases are separate
        // resources that must occur inside that text.
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        String privacyContent = resources.getString(R.string.agreements_dialog_content_privacy);
        String serviceContent = resources.getString(R.string.agreements_dialog_content_user_agreement);
        // Each span reports the click to VdsAgent, then forwards it to the listener, ignoring the
        // tap when none is set.
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(@NonNull View view) {
                VdsAgent.onClick(this, view);
                if (listener != null) {
                    listener.onPrivacyClick();
                }
            }
        };
        ClickableSpan serviceSpan = new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(@NonNull View view) {
                VdsAgent.onClick(this, view);
                if (listener != null) {
                    listener.onUserAgreementClick();
                }
            }
        };
        // Each span covers the first occurrence of its phrase: a phrase found at index 12 with
        // length 6 spans 12 to 18.
        sb.setSpan(privacySpan, content.indexOf(privacyContent), content.indexOf(privacyContent) + privacyContent.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(serviceSpan, content.indexOf(serviceContent), content.indexOf(serviceContent) + serviceContent.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The title is the app name; the LinkMovementMethod installed next is what routes taps on
        // the text view to the ClickableSpans.
        setTitle(getContext().getResources().getString(R.string.app_name));
        ((TextView)view.findViewById(R.id.content_text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)view.findViewById(R.id.content_text)).setText(sb);
        setNegativeText(resources.getString(R.string.agreements_dialog_negative));
        setPositiveText(resources.getString(R.string.agreements_dialog_positive));
        setPositiveListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                // The flag is written under agreements_agreed before dismissing, so acceptance is
                // stored even when no listener is set.
                PreferenceStore.getInstance().putBoolean("agreements_agreed", true);
                dialog.dismiss();
                if (listener != null) {
                    listener.onAgreed();
                }
            }
        });
        // Declining does not dismiss this dialog here; it stacks the second confirm on top of it.
        setNegativeListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                showAgreementConfirm();
            }
        });
        // Back key and outside taps cannot close it, so the user must pick a button.
        setCancelable(false);
    }

    /**
     * Must be called before the link and agreement callbacks can reach the host.
     */
    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    /**
     * Second-chance prompt: its negative button dismisses it and opens the exit confirm, and its
     * positive button only dismisses it.
     */
    private void showAgreementConfirm() {
        Resources resources = getContext().getResources();
        String contentText = resources.getString(R.string.agreements_confirm_content);
        SimpleConfirmDialog dialog = SimpleConfirmDialog.newInstance(
                resources.getString(R.string.agreements_confirm_title),
                contentText);
        // These setters only store values; SimpleConfirmDialog applies them when its content is
        // bound.
        dialog.setNegativeText(resources.getString(R.string.agreements_confirm_negative));
        dialog.setNegativeListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                dialog.dismiss();
                showExitConfirm();
            }
        });
        dialog.setPositiveText(resources.getString(R.string.agreements_confirm_positive));
        dialog.setPositiveListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                dialog.dismiss();
            }
        });
        // The prompt is shown only while this fragment still has a FragmentManager, otherwise it
        // is dropped; the tag names it within the manager.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            if (!(dialog instanceof DialogFragment)) {
                dialog.show(fm, "AgreementsConfirmDialogConfirm");
            } else {
                VdsAgent.showDialogFragment((DialogFragment) dialog, fm, "AgreementsConfirmDialogConfirm");
            }
        }
    }

    /**
     * Final prompt: negative finishes the host activity if one is still attached, positive
     * dismisses only this prompt.
     */
    private void showExitConfirm() {
        Resources resources = getContext().getResources();
        String contentText = resources.getString(R.string.agreements_exit_confirm_content);
        // A null title makes SimpleConfirmDialog skip setTitle, so this prompt has no title.
        SimpleConfirmDialog dialog = SimpleConfirmDialog.newInstance(null, contentText);
        dialog.setNegativeText(resources.getString(R.string.agreements_exit_confirm_negative));
        dialog.setNegativeListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                // getActivity returns null once the fragment is detached, so finish is guarded.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        dialog.setPositiveText(resources.getString(R.string.agreements_exit_confirm_positive));
        dialog.setPositiveListener(new OnDialogButtonListener() {
            @Override
            public void onButtonClick(DialogFragment dialog, Bundle extras) {
                dialog.dismiss();
            }
        });
        // Same FragmentManager guard as the second-chance prompt, under its own tag.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            if (!(dialog instanceof DialogFragment)) {
                dialog.show(fm, "AgreementsConfirmDialogExitConfirm");
            } else {
                VdsAgent.showDialogFragment((DialogFragment) dialog, fm, "AgreementsConfirmDialogExitConfirm");
            }
        }
    }
}
