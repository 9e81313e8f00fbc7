/*
 * Drives the messages tab and a notice's detail screen through the launched app, with the reader
 * logged in on the stub server before each test. Tests publish extra notices on that server, open
 * the tab through drawer row 1, and poll with ReplyListTest.waitUntil on the Callable conditions
 * built at the end of the class: flattened row texts, adapter item counts, the drawer badge, and
 * the unread count fetched from the server. tapNotice finds a row by its flattened text and
 * returns the intent it started, which open checks and builds into a running
 * NotificationDetailActivity.
 */
package com.veltadex.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.AuthManagerTest;
import com.veltadex.android.ui.activity.DrawerTest;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.ReplyListActivity;
import com.veltadex.android.ui.activity.ReplyListTest;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The messages tab (NotificationFragment) and a notice's page (NotificationDetailActivity), as the
 * logged-in reader opens them from the drawer, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * rowsShow compares each whole row's flattened text against these strings, and tapNotice finds
     * rows by them with indexOf, so a notice row must show exactly this text and nothing else
     * visible.
     */
    private static final String REPLIED = "Editor在《Why the night sky is dark》中回复了你：Not quite: the light is stretched, not lost.";
    private static final String LIKED = "Editor在《Why the night sky is dark》中赞了你的评论";
    private static final String MENTIONED = "Editor在《A sourdough starter in seven days》中提到了你";
    /**
     * The history link row's text; it also appears joined after the empty-state text when the row
     * shows both, because texts joins a row's visible TextViews with a space.
     */
    private static final String HISTORY = "查看历史消息";

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() throws IOException {
        AuthManagerTest.logIn(screens.server);
    }

    @Test
    public void theTabShowsTheUnreadNoticesMarksThemReadThenShowsAllThroughTheHistoryLink() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // The badge must first read 2, so the GONE check after opening the tab shows that opening
        // the tab cleared it.
        ReplyListTest.waitUntil(badgeShows(main, "2"));

        DrawerTest.tapRow(main, 1);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The first showing lists only the two unread notices plus the history link, and the
        // server's unread count then drops to 0.
        ReplyListTest.waitUntil(rowsShow(list, REPLIED, LIKED, HISTORY));
        ReplyListTest.waitUntil(serverUnreadCount(0));
        assertEquals(View.GONE, badge(main).getVisibility());

        // shown again: nothing unread, and the history link shows them all
        DrawerTest.tapRow(main, 0);
        // Leaving through row 0 and coming back makes the tab show again with nothing left unread.
        DrawerTest.tapRow(main, 1);
        ReplyListTest.waitUntil(rowsShow(list, "暂时没有新消息 " + HISTORY));
        list.getChildAt(0).findViewById(R.id.historyNotifications).performClick();
        ReplyListTest.waitUntil(rowsShow(list, REPLIED, LIKED, MENTIONED));
    }

    @Test
    public void theBadgeStopsAt99AndTheToolbarDotTellsOfUnreadNoticesUntilTheTabShows() throws Exception {
        // 120 more unread notices push the count past 99, the most the badge shows.
        publishNotices(120);
        ActivityController<MainActivity> controller = StartApp.startMainFromLauncher();
        MainActivity main = controller.get();
        DrawerTest.tapRow(main, 3);
        final View dot = main.getSupportFragmentManager().findFragmentByTag("menu_setting").getView()
                .findViewById(R.id.notification_indicator);
        // Right after start the dot is hidden; it only shows after the resume below fetches the
        // count.
        assertEquals(View.GONE, dot.getVisibility());

        // back from another screen, the count is fetched again
        controller.pause().resume();
        ReplyListTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot.getVisibility() == View.VISIBLE;
            }
        });
        // Over 120 notices are unread, but the badge text reads 99.
        assertTrue(badgeShows(main, "99").call());

        DrawerTest.tapRow(main, 1);
        // Opening the messages tab hides both the dot and the badge at once, so these asserts do
        // not wait.
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void bothListsComeInPagesAndTheUnreadAreMarkedReadOnlyAtTheirEnd() throws Exception {
        // With the two unread notices already on the server, 122 are unread.
        publishNotices(120);
        MainActivity main = StartApp.startFromLauncher();
        DrawerTest.tapRow(main, 1);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // 20 a page, and the footer
        for (int rows = 21; rows < 122; rows += 20) {
            ReplyListTest.waitUntil(rowCount(list, rows));
            // Each page loaded leaves the server count at 122; nothing is marked read before the
            // end.
            assertEquals(122, AuthManager.getInstance().getNoticeCount().toBlocking().single().getUnreadCount());
            // The loop waits for 21, 41, 61, 81, 101 and 121 rows, flicking after each; at 141 it
            // stops, since that is not below 122.
            ListGestures.flickAtTheEnd(list);
        }
        // 122 notices plus the history link row make 123 rows; flicking once more at that end
        // marks them all read.
        ReplyListTest.waitUntil(rowCount(list, 123));
        ListGestures.flickAtTheEnd(list);
        ReplyListTest.waitUntil(serverUnreadCount(0));

        // the history link below them: all notices, in pages too
        list.findViewHolderForAdapterPosition(122).itemView.performClick();
        // The history list is waited on at 20, 40, 60, 80, 100 and 120 rows, with a flick after
        // each, then at 123 in all.
        for (int rows = 20; rows < 123; rows += 20) {
            ReplyListTest.waitUntil(rowCount(list, rows));
            ListGestures.flickAtTheEnd(list);
        }
        ReplyListTest.waitUntil(rowCount(list, 123));
    }

    @Test
    public void aLikedNoticeShowsItsReplyAndArticleAndTheReplyOpensTheReplies() throws Exception {
        // Three rows: the two unread notices and the history link.
        NotificationDetailActivity detail = open(tapNotice(openMessages(3), LIKED));
        assertEquals("消息", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("赞过我的", ((TextView) detail.findViewById(R.id.header)).getText().toString());
        final TextView article = (TextView) detail.findViewById(R.id.articleHolder).findViewById(R.id.title);
        // The article title arrives after a fetch, so this waits for it rather than asserting at
        // once.
        ReplyListTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Why the night sky is dark".equals(article.getText().toString());
            }
        });
        View reply = detail.findViewById(R.id.replyHolder);
        assertEquals("So the sky gets darker the longer we wait?",
                ((TextView) reply.findViewById(R.id.reply_content)).getText().toString());

        reply.performClick();
        Intent replies = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReplyListActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals(1, replies.getIntExtra("pick_id", 0));
        // The intent must carry these two int extras for the replies screen; a missing extra reads
        // back as the default 0 and fails.
        assertEquals(4, replies.getIntExtra("anchor_reply_id", 0));
    }

    @Test
    public void aMentionWhoseReplyIsGoneSaysSoAndClosesAndAReplyNoticeOpensNothing() throws Exception {
        // An unread mention whose url points at article 999, added to the two unread notices
        // already on the server.
        screens.server.publishNotice("{\"id\": 50, \"ukey\": \"reader\", \"descriptor\": \"handpick_reply_at\", \"content\": \""
                + MENTIONED + "\", \"url\": \"http://api.example/article/999/\", \"is_read\": false}");
        // Four rows: the three unread notices and the history link.
        MainActivity main = openMessages(4);
        // Tapping the reply notice starts no activity, so the next started intent is null.
        assertNull(tapNotice(main, REPLIED));

        NotificationDetailActivity detail = open(tapNotice(main, MENTIONED));
        assertEquals("提到我的", ((TextView) detail.findViewById(R.id.header)).getText().toString());
        // The detail screen shows this toast and then finishes itself.
        ReplyListTest.waitUntil(ReplyListTest.toastShown("该回复已被删除"));
        assertTrue(detail.isFinishing());
    }

    // the way there

    /**
     * Starts the app and opens the messages tab from the drawer, until it shows this many rows.
     */
    private static MainActivity openMessages(int rows) throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        DrawerTest.tapRow(main, 1);
        // The row count includes the history link row.
        ReplyListTest.waitUntil(rowCount((RecyclerView) main.findViewById(R.id.recyclerView), rows));
        return main;
    }

    /**
     * Taps the notice with this text, giving the screen it starts, or null.
     */
    private static Intent tapNotice(MainActivity main, String text) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Only attached children are searched; if no row has this text, indexOf gives -1,
        // getChildAt(-1) returns null, and the click throws a NullPointerException.
        list.getChildAt(rows(list).indexOf(text)).performClick();
        // Robolectric returns null here when the tap started nothing, and taking the intent
        // removes it from the queue.
        return shadowOf(main).getNextStartedActivity();
    }

    private static NotificationDetailActivity open(Intent intent) {
        assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist and its
        // loading starts.
        return Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
    }

    private void publishNotices(int count) {
        // Ids count up from 100, so with count 120 they are 100 to 219, clear of id 50 used above;
        // each is an unread liked notice for article 4.
        for (int id = 100; id < 100 + count; id++) {
            screens.server.publishNotice("{\"id\": " + id + ", \"ukey\": \"reader\", \"descriptor\": \"handpick_reply_liking\", \"content\": \""
                    + LIKED + "\", \"url\": \"http://api.example/article/4/\", \"is_read\": false}");
        }
    }

    // what the screens show

    private static TextView badge(MainActivity main) {
        // The badge is inside the drawer menu's row 1, the row tapped to open the messages tab.
        return (TextView) ((ListView) main.findViewById(R.id.menu_list)).getChildAt(1).findViewById(R.id.drawer_msg_count);
    }

    private static Callable<Boolean> badgeShows(final MainActivity main, final String count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A GONE badge still holding old text does not match, because visibility is
                // checked too.
                return badge(main).getVisibility() == View.VISIBLE && count.equals(badge(main).getText().toString());
            }
        };
    }

    /**
     * Each row's shown texts, joined by a space.
     */
    private static List<String> rows(RecyclerView list) {
        // Only rows laid out as children count, not every item in the adapter.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        // A hidden or GONE view adds nothing; the trim below removes the space it would leave, so
        // children "A", hidden, "B" join to "A B".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        // A view that is neither a TextView nor a ViewGroup contributes "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts = (texts + " " + texts(((ViewGroup) view).getChildAt(i))).trim();
        }
        return texts;
    }

    private static Callable<Boolean> rowsShow(final RecyclerView list, final String... rows) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the order and the number of rows must match.
                return rows(list).equals(Arrays.asList(rows));
            }
        };
    }

    public static Callable<Boolean> rowCount(final RecyclerView list, final int rows) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts every adapter item, including the footer or history link, whether it is
                // on screen or not.
                return list.getAdapter().getItemCount() == rows;
            }
        };
    }

    private static Callable<Boolean> serverUnreadCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Asks the server on each poll and blocks until the single answer comes.
                return AuthManager.getInstance().getNoticeCount().toBlocking().single().getUnreadCount() == count;
            }
        };
    }
}
