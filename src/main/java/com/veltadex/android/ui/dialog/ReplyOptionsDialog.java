/*
 * Shows an options menu with no title for a reply, offering copy plus either delete or report,
 * chosen by the isSelf argument. Each tap packs an operation number under OP_KEY into a bundle and
 * hands it, with this fragment, to the listener from setResultListener. The dialog does not
 * dismiss itself, so the listener decides when to close it.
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

import com.veltadex.android.R;

public class ReplyOptionsDialog extends DialogFragment {

    /**
     * Operation codes stored under this key: 0 copy, 1 delete, 2 report.
     */
    public static final String OP_KEY = "op";

    /**
     * Argument flag: true shows delete and hides report, false does the reverse.
     */
    public static final String IS_SELF_KEY = "is_Self";
    private boolean isSelf;


    /**
     * Receives this fragment and the operation bundle; when null, taps are ignored.
     */
    private BaseConfirmDialog.OnDialogButtonListener resultListener;

    /**
     * One listener shared by the three option views, which are told apart by view id.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                case R.id.reply_option_copy:
                    bundle.putInt(OP_KEY, 0);
                    break;
                case R.id.reply_option_delete:
                    bundle.putInt(OP_KEY, 1);
                    break;
                case R.id.reply_option_report:
                    bundle.putInt(OP_KEY, 2);
                    break;
            }

            if (resultListener != null) {
                resultListener.onButtonClick(ReplyOptionsDialog.this, bundle);
            }

        }
    };

    /**
     * isSelf goes into the arguments so setupViews can read it when the view is created.
     */
    public static ReplyOptionsDialog newInstance(boolean isSelf) {
        ReplyOptionsDialog replyOptionsDialog = new ReplyOptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_SELF_KEY, isSelf);
        replyOptionsDialog.setArguments(bundle);

        return replyOptionsDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.dialog_reply_options, container);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public ReplyOptionsDialog setResultListener(BaseConfirmDialog.OnDialogButtonListener listener) {
        this.resultListener = listener;
        return this;
    }

    private void setupViews(View rootView) {
        Bundle bundle = getArguments();
        // Without arguments, no option gets a click listener and both delete and report stay
        // visible.
        if(bundle!=null) {
            isSelf = bundle.getBoolean(IS_SELF_KEY, false);

            View copy = rootView.findViewById(R.id.reply_option_copy);
            View delete = rootView.findViewById(R.id.reply_option_delete);
            View report = rootView.findViewById(R.id.reply_option_report);
            copy.setOnClickListener(optionClickListener);

            // Only the visible one of delete and report is wired, so a hidden option cannot
            // produce its code.
            if (isSelf) {
                delete.setOnClickListener(optionClickListener);
                report.setVisibility(View.GONE);
            } else {
                report.setOnClickListener(optionClickListener);
                delete.setVisibility(View.GONE);
            }
        }
    }
}
