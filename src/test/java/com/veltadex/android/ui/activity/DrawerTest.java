/*
 * Drives the main screen's side drawer through Robolectric. Each test starts the app, opens the
 * drawer with its toggle, taps rows or the header or sends back presses, and checks which page
 * fragment is visible and which activity was queued to start. Every tap and key press ends in
 * settle, which runs the main looper and draws frames so that fragment transactions commit and the
 * drawer's slide ends before the next assertion. assertShown pairs the row index with PAGES, so
 * the menu's row order and the order of those tags must agree.
 */
package com.veltadex.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.server.AuthManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * MainActivity's drawer, as the launcher starts the app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Fragment tags of the pages in menu row order; an index into this array is the row passed to
     * tapRow and assertShown.
     */
    private static final String[] PAGES = {"menu_home", "menu_message", "menu_favorite", "menu_setting"};

    /**
     * JUnit requires a rule field to be public; its server field is the stub the tests log in
     * against.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theDrawerOpensItsPagesAndSendsALoggedOutUserToLogInForMessagesAndFavorites() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_holder);
        main.findViewById(R.id.main_menu_toggle).performClick();
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Rows 1 and 2 need a logged-in user: each tap must leave home showing and queue a start
        // of LoginActivity. getNextStartedActivity takes the intent off Robolectric's queue, so
        // the second pass checks a new start, not the first one again.
        for (int row : new int[] {1, 2}) {
            tapRow(main, row);
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertShown(main, 0);
        }
        // The settings row needs no login, and choosing it also closes the drawer.
        tapRow(main, 3);
        assertShown(main, 3);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The menu list stays laid out while the drawer is closed, so its rows can still be
        // tapped.
        tapRow(main, 0);
        assertShown(main, 0);
    }

    @Test
    public void theHeaderOpensLoginOrShowsTheUserWhoseUnreadMessagesTheDrawerShowsAndOpens() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // With no session the header shows a placeholder nickname, and the avatar leads to login.
        assertEquals("请登录", ((TextView) main.findViewById(R.id.menu_nickname)).getText().toString());
        main.findViewById(R.id.menu_avatar).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // After logging in on the stub server and starting again, the header loads that user, and
        // tapping the nickname opens the user info screen.
        AuthManagerTest.logIn(screens.server);
        main = StartApp.startFromLauncher();
        assertEquals("Reader", ((TextView) main.findViewById(R.id.menu_nickname)).getText().toString());
        main.findViewById(R.id.menu_nickname).performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the open drawer shows the unread messages
        main.findViewById(R.id.main_menu_toggle).performClick();
        TextView unread = null;
        // The unread count arrives after the drawer opens, so this polls up to 40 times, 50 ms
        // apart plus a settle each. It looks up row 1's badge afresh on each pass because the list
        // may rebind its rows, and it stops once the badge is visible.
        for (int i = 0; i < 40 && (unread == null || unread.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            settle(main);
            unread = (TextView) ((ListView) main.findViewById(R.id.menu_list)).getChildAt(1).findViewById(R.id.drawer_msg_count);
        }
        assertEquals("2", unread.getText().toString());
        assertEquals(View.VISIBLE, unread.getVisibility());
        tapRow(main, 1);
        assertShown(main, 1);
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeThenExitsOnASecondPressSoonAfter() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_holder);
        main.findViewById(R.id.main_menu_toggle).performClick();
        settle(main);

        // With the drawer open, the first back press only closes it.
        pressBack(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tapRow(main, 3);
        // From another page, back returns to home and keeps the activity running.
        pressBack(main);
        assertShown(main, 0);
        assertFalse(main.isFinishing());

        // On home the first press only warns with a toast. The second follows after settle's
        // roughly one second of looper time and finishes the activity.
        pressBack(main);
        assertEquals(main.getString(R.string.home_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    /**
     * Clicks the row's child view and passes row as both position and id. getChildAt counts
     * visible rows, so row equals the adapter position only while the list is not scrolled.
     */
    public static void tapRow(MainActivity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(row), row, row);
        settle(main);
    }

    private static void pressBack(MainActivity main) {
        // Sends a full press, down then up as a device sends it, then settles so the handler's
        // effects show.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(main);
    }

    /**
     * Runs the fragment transactions and, drawing the frames Robolectric does not draw, the
     * drawer's slide.
     */
    public static void settle(MainActivity main) {
        View window = main.getWindow().getDecorView();
        // One bitmap the size of the window is drawn into on every frame. Only the act of drawing
        // matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the main looper by about 960 ms, long enough for the drawer's
        // slide. The draw in each frame steps its animation.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(canvas);
        }
    }

    /**
     * Only the page of this row shows.
     */
    public static void assertShown(MainActivity main, int row) {
        for (int i = 0; i < PAGES.length; i++) {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag(PAGES[i]);
            // The tag is the failure message. A page that was never added counts as hidden, so
            // exactly the given row's page must be visible.
            assertEquals(PAGES[i], i == row, page != null && page.isVisible());
        }
    }
}
