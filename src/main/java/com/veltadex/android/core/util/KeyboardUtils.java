package com.veltadex.android.core.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboard(View view) {
        showKeyboard(view.getContext(), view);
    }

    /**
     * Shows the keyboard even when the user did not ask for it, e.g. on a field focused by code.
     */
    public static void forceShowKeyboard(View view) {
        view.requestFocus();
        getInputMethodManager(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard unless the user opened it explicitly.
     */
    public static void hideKeyboard(Context context, View view) {
        getInputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getContext(), view);
    }

    public static void forceHideKeyboard(View view) {
        getInputMethodManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

}
