/*
 * Offers two image sources in a title-less dialog with a transparent background. onCreateView
 * inflates the layout and wires both buttons. Each button passes SOURCE_CAPTURE or SOURCE_ALBUM to
 * the listener registered through setListener and then dismisses the dialog. The listener lives
 * only in a field and is not put into arguments.
 */
package com.veltadex.android.ui.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;

public class SelectImageDialog extends DialogFragment {

    /**
     * These two values are the only codes ever passed to onImageSourceSelected.
     */
    public static final int SOURCE_CAPTURE = 0;
    public static final int SOURCE_ALBUM = 1;

    public interface ImageSourceListener {
        public void onImageSourceSelected(int source);
    }

    /**
     * This may be null; a click then only dismisses the dialog.
     */
    private ImageSourceListener listener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup,
                             @Nullable Bundle bundle) {
        // This runs in onCreateView, before the fragment sets the inflated view as the dialog
        // content, which is why the no-title request is still accepted here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = layoutInflater.inflate(R.layout.dialog_select_image, viewGroup);
        bindClickListeners(view);
        return view;
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The listener is called before dismiss, so the callback runs while the dialog is
                // still showing.
                if (listener != null)
                    listener.onImageSourceSelected(SOURCE_CAPTURE);
                dismiss();
            }
        });
        view.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (listener != null)
                    listener.onImageSourceSelected(SOURCE_ALBUM);
                dismiss();
            }
        });

        // The divider colour follows the night-mode flag each time the view is created.
        View divider = view.findViewById(R.id.divider);
        // When isNightModeOn() is true, the divider gets the fixed dark color instead of
        // the common divider resource.
        if (AppSettings.isNightModeOn()) {
            divider.setBackgroundColor(Color.parseColor("#4f4f4f"));
        } else {
            divider.setBackgroundResource(R.color.common_divider);
        }
    }

    /**
     * The listener can be set before or after showing, but only clicks made after it is set reach
     * it.
     */
    public void setListener(ImageSourceListener listener) {
        this.listener = listener;
    }
}
