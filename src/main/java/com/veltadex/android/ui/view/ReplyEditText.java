/*
 * Reply input box that takes focus and shows the keyboard on the first touch, places the cursor at
 * the end of any existing text, and reports a released back key to a listener before the input
 * method handles it. The listener is set through setListener and may be null, in which case back
 * presses are not reported.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.veltadex.android.core.util.KeyboardUtils;
import com.veltadex.android.ui.skin.SkinEditText;

public class ReplyEditText extends SkinEditText {

    public interface ReplyListener {
        void onFocusGained();

        void onBackPressed();
    }

    private ReplyListener listener;

    public ReplyEditText(Context context) {
        super(context);
    }

    public ReplyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReplyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only acts on a touch while unfocused; touches on a focused field go straight to default
        // handling, so the user can still move the cursor.
        if (!hasFocus()) {
            boolean gainedFocus = requestFocusFromTouch();
            if (gainedFocus) {
                // The keyboard is shown only when focus was actually granted.
                KeyboardUtils.showKeyboard(this);
            }
            if (length() > 0) {
                // Moves the cursor to the end so a reply continues after the existing text.
                setSelection(length());
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int inputCode, KeyEvent event) {
        // onKeyPreIme sees the back key before the keyboard uses it to close itself. Only the key
        // release is reported, so each press triggers the listener once.
        if (inputCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onBackPressed();
        }
        // The event is still passed on, so the default back handling is kept after the listener
        // runs.
        return super.onKeyPreIme(inputCode, event);
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }
}
