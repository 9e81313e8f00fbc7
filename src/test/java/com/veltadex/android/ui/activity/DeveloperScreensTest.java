/*
 * Tests of the developer screens. On DebugActivity, the environment radio group switches the API
 * the app calls; the QA choice leaves the search screen showing its error, and the normal choice
 * brings its content back. Each other button then starts its screen, shows its dialog or shows a
 * toast. On TestActivity, the buttons change the title, push and pop a TestFragment, render a
 * preview image, check the reply list id before opening the list, and the navigation button closes
 * the screen. find looks through the activity's fragments for a type, and getNavigationButton
 * takes the toolbar's ImageButton.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.type;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.veltadex.android.R;
import com.veltadex.android.ui.dialog.BindPhoneDialog;
import com.veltadex.android.ui.fragment.NotificationDetailActivity;
import com.veltadex.android.ui.fragment.TestFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The developer screens: DebugActivity, and TestActivity with its TestFragment (its preview of a
 * drawn calendar card needs Robolectric's native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeveloperScreensTest {

    /**
     * The rule starts the screens and waits for the screens they start next.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theDebugScreenSwitchesTheApiEnvironmentAndOpensItsScreens() throws Exception {
        DebugActivity debug = screens.start(new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class), DebugActivity.class);
        RadioGroup environment = (RadioGroup) debug.findViewById(R.id.apiEnvironment);
        // The normal environment is checked when the debug screen opens.
        assertEquals(R.id.normal, environment.getCheckedRadioButtonId());
        // finally switches back to normal even when the QA part fails, so the search below runs
        // against the stub server.
        try {
            // the QA environment is not served here: the search screen can't load
            click(debug.findViewById(R.id.qa05));
            // The search screen is opened with the QA environment in force.
            click(debug.findViewById(R.id.search));
            final SearchActivity offline = screens.startNext(debug, SearchActivity.class);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits until the search screen shows its error container.
                    return offline.findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            click(debug.findViewById(R.id.normal));
        }
        click(debug.findViewById(R.id.search));
        final SearchActivity search = screens.startNext(debug, SearchActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Back on normal, the search screen's flow layout fills with entries.
                return ((ViewGroup) search.findViewById(R.id.flowLayout)).getChildCount() > 0;
            }
        });

        click(debug.findViewById(R.id.testActivity));
        // The test activity button only starts TestActivity, so the intent is checked without
        // building the activity.
        assertEquals(TestActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
        click(debug.findViewById(R.id.imageBrowser));
        Intent images = shadowOf(debug).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(3, images.getStringArrayListExtra(ImageBrowserActivity.EXTRA_IMAGE_URLS).size());
        // getIntExtra falls back to 0, so reading 1 shows the index extra was set.
        assertEquals(1, images.getIntExtra(ImageBrowserActivity.EXTRA_INDEX, 0));
        click(debug.findViewById(R.id.comment));
        Intent mention = shadowOf(debug).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), mention.getComponent().getClassName());
        click(debug.findViewById(R.id.bindPhone));
        // The bind phone button shows a BindPhoneDialog fragment.
        assertNotNull(find(debug, BindPhoneDialog.class));
        click(debug.findViewById(R.id.showInfo));
        // The info button shows a toast with exactly this text.
        assertEquals("WROOOOOOOOOOOONG!!!!!!!!!!!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTestScreensButtonsDoWhatTheySay() throws Exception {
        final TestActivity test = screens.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class), TestActivity.class);
        click(test.findViewById(R.id.change_title));
        // The new title is one to five digits.
        assertTrue(text(test, R.id.toolbar_title).matches("\\d{1,5}"));

        click(test.findViewById(R.id.change_fragment));
        TestFragment pushed = find(test, TestFragment.class);
        // The pushed fragment shows the content passed to it as ARG_CONTENT.
        assertEquals(pushed.getArguments().getString(TestFragment.ARG_CONTENT), text(test, R.id.content));
        click(test.findViewById(R.id.pop_fragment));
        // After the pop, no TestFragment is left in the fragment manager.
        assertEquals(null, find(test, TestFragment.class));

        // the calendar card drawn for a day, shown as a preview
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The preview counts as drawn once the image view has a drawable.
                return ((ImageView) test.findViewById(R.id.test)).getDrawable() != null;
            }
        });

        // The id field starts filled.
        assertEquals("18636", text(test, R.id.reply_article_id));
        type(test, R.id.reply_article_id, "");
        click(test.findViewById(R.id.to_reply_list));
        // An empty id is refused with this toast, and nothing starts.
        assertEquals("invalid id", ShadowToast.getTextOfLatestToast());
        type(test, R.id.reply_article_id, "6");
        click(test.findViewById(R.id.to_reply_list));
        Intent replies = shadowOf(test).getNextStartedActivity();
        assertEquals(ReplyListActivity.class.getName(), replies.getComponent().getClassName());
        // The typed id reaches ReplyListActivity as the pick_id extra.
        assertEquals(6, replies.getIntExtra("pick_id", 0));

        click(getNavigationButton(test));
        assertEquals("navigation clicked", ShadowToast.getTextOfLatestToast());
        // The navigation button shows a toast and then finishes the screen.
        assertTrue(test.isFinishing());
    }

    /**
     * Returns the toolbar's first ImageButton child and fails the test if there is none.
     */
    private static View getNavigationButton(TestActivity test) {
        Toolbar toolbar = (Toolbar) test.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, or null
     * when there is none.
     */
    private static <T extends Fragment> T find(BaseActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
