/*
 * Fills in and submits the feedback screen reached from the settings page, then checks the toast,
 * the input fields and what the stub server received under "feedback". openFeedback starts the app
 * and returns the activity that the settings tap started. submit fires the toolbar's send item and
 * idles the main looper so its handlers have run before the test looks at the result.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.type;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.google.gson.JsonObject;
import com.veltadex.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/**
 * The feedback screen, opened from the settings page, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void feedbackReachesTheServerWithTheDeviceAndTheScreenSaysSo() throws Exception {
        FeedbackActivity feedback = openFeedback();
        assertEquals("意见反馈", text(feedback, R.id.toolbar_title));
        type(feedback, R.id.feedback_email, "reader@example.com");
        type(feedback, R.id.feedback_content, "The night mode is lovely.");
        submit(feedback);
        waitFor(toastShows("反馈已提交，谢谢！"));

        List<JsonObject> received = screens.server.getReceived("feedback");
        assertEquals(1, received.size());
        // The posted content is the message prefixed with the bracketed device model, SDK level,
        // release and a fixed number. The contact travels in its own field, and a success empties
        // both inputs.
        assertEquals("[" + Build.MODEL + "][" + Build.VERSION.SDK_INT + "][" + Build.VERSION.RELEASE + "][4314]"
                + "The night mode is lovely.", received.get(0).get("content").getAsString());
        assertEquals("reader@example.com", received.get(0).get("email_address").getAsString());
        assertEquals("", text(feedback, R.id.feedback_email));
        assertEquals("", text(feedback, R.id.feedback_content));
    }

    @Test
    public void aMissingOrMalformedContactOrMessageIsNamedAndAFailedSendKeepsTheText() throws Exception {
        FeedbackActivity feedback = openFeedback();
        // Each row holds the contact, the message and the expected toast. Every row is refused
        // before anything is sent, as the zero count below checks.
        String[][] inputs = {
                {" ", "Hello", "请填写邮箱"},
                {"reader@", "Hello", "邮箱格式不正确"},
                {"13800000001", "  ", "请填写反馈内容"}};
        for (String[] input : inputs) {
            type(feedback, R.id.feedback_email, input[0]);
            type(feedback, R.id.feedback_content, input[1]);
            submit(feedback);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, screens.server.getReceived("feedback").size());

        // a phone number will do as the contact, but the server is out of reach
        StubServer.stop();
        // The contact field still holds the phone number typed in the last row, so only the
        // message is typed again.
        type(feedback, R.id.feedback_content, "Hello");
        submit(feedback);
        waitFor(toastShows("反馈提交失败，请稍后再试"));
        // A failed send leaves both fields as they were typed.
        assertEquals("13800000001", text(feedback, R.id.feedback_email));
        assertEquals("Hello", text(feedback, R.id.feedback_content));
    }

    private FeedbackActivity openFeedback() throws InterruptedException {
        MainActivity main = screens.startFromLauncher();
        click(Screens.openSettings(main).findViewById(R.id.feedback));
        return screens.startNext(main, FeedbackActivity.class);
    }

    private static void submit(FeedbackActivity feedback) {
        ((Toolbar) feedback.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.feedback_submit, 0);
        // Idling runs the work the menu action posted, so a validation toast is in place by the
        // time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
