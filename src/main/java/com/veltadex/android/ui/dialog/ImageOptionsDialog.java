/*
 * Shows a dialog with no title and a transparent window background that offers one save option. A
 * tap reports OPTION_SAVE to the registered listener, if there is one, and dismisses the dialog
 * either way. The listener is a plain field set through setOptionListener, not passed through
 * arguments.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.veltadex.android.R;

public class ImageOptionsDialog extends DialogFragment {

    /**
     * Value passed to onOptionSelected for the save row; it is the only option this dialog
     * reports.
     */
    public static final int OPTION_SAVE = 0;

    private OptionListener optionListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Dropping the title and clearing the window background leaves the inflated layout to
        // supply the dialog's whole visible shape.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View rootView = inflater.inflate(R.layout.dialog_image_options, container);
        setupViews(rootView);

        return rootView;
    }

    private void setupViews(View rootView) {
        rootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.onOptionSelected(OPTION_SAVE);
                }

                // Dismisses even when no listener is registered, so the save row always closes the
                // dialog.
                dismiss();
            }
        });
    }

    public void setOptionListener(OptionListener listener) {
        this.optionListener = listener;
    }

    public interface OptionListener {
        void onOptionSelected(int option);
    }

}
