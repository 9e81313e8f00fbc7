/*
 * Shows UnbindPhoneDialog through showForResult in a bare FragmentActivity. Tapping the positive
 * button must emit true and the negative button false, one value per showing. The answer helper
 * idles the main looper before and after the click, so the show transaction commits and the
 * dismissal completes.
 */
package com.veltadex.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.veltadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void confirmDialogReportsConfirmAndCancelToItsCaller() {
        // One activity serves both showings, since each dialog must be removed before the next is
        // shown.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(Arrays.asList(true), answer(activity, R.id.dialog_positive_btn));
        assertEquals(Arrays.asList(false), answer(activity, R.id.dialog_negative_btn));
    }

    /**
     * Shows an unbind dialog the way the account screen does, taps one button and returns what
     * the caller was told; the dialog must be gone by then.
     */
    private List<Boolean> answer(FragmentActivity activity, int buttonId) {
        final List<Boolean> answers = new ArrayList<>();
        UnbindPhoneDialog dialog = UnbindPhoneDialog.newInstance();
        dialog.showForResult(activity.getSupportFragmentManager()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean confirmed) {
                answers.add(confirmed);
            }
        });
        // Idling lets the pending show transaction run; before that, getDialog has no view to find
        // the button in.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and a second idle the fragment must be detached, so a dialog left open
        // fails here and not in the next showing.
        assertFalse(dialog.isAdded());
        return answers;
    }
}
