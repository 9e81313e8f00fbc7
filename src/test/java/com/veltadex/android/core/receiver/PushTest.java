/*
 * Simulates pushes by broadcasting the intents the push SDK would deliver, then reads the
 * notifications the app posts and fires their content intents as a tap would. Each test drains the
 * main looper after a broadcast or tap so the receiver's and the starter's work has run before the
 * checks. The Screens rule supplies the stub server that logged-in cases need.
 */
package com.veltadex.android.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;

import com.veltadex.android.R;
import com.veltadex.android.server.AuthManagerTest;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.DrawerTest;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.ReplyListTest;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.fragment.MessagesTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Pushes, as JPush hands them to the manifest's JPushReceiver, and the notifications they leave,
 * tapped as a user taps them; against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Each push takes the next number, so each broadcast carries a distinct message id.
     */
    private static int lastMessageId = 7000;

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void anArticlePushShowsANotificationWhoseTapOpensTheArticle() throws Exception {
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Paper maps are back",
                JPushInterface.EXTRA_EXTRA, "{\"article_id\": 5}");
        // onlyNotification also asserts that exactly one notification was posted.
        Intent article = tap(onlyNotification("Paper maps are back"));
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(ArticleDetailActivity.MODE_ARTICLE_ID, article.getIntExtra(ArticleDetailActivity.EXTRA_MODE, 0));
        assertEquals(5, article.getIntExtra(ArticleDetailActivity.EXTRA_DATA, 0));
        // The tap starts the screen from outside any activity, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((article.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aTappedPushWithoutExtrasOpensNothing() {
        push(JPushInterface.ACTION_NOTIFICATION_OPENED);
        // An opened-notification broadcast with no extras must leave no started activity behind.
        assertNull(shadowOf(application()).getNextStartedActivity());
    }

    @Test
    public void aNoticePushShowsANotificationWhoseTapStartsTheAppOnTheMessagesTab() throws Exception {
        // A session is needed before the notice push, since the messages tab loads notices for a
        // logged-in user.
        AuthManagerTest.logIn(screens.server);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Editor replied to you");
        Intent open = tap(onlyNotification("Editor replied to you"));

        // The intent from the tap is used to launch MainActivity, as the system would when the
        // notification is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        DrawerTest.settle(main);
        DrawerTest.assertShown(main, 1);
        // the two unread notices and the history link
        ReplyListTest.waitUntil(MessagesTest.rowCount((RecyclerView) main.findViewById(R.id.recyclerView), 3));
    }

    @Test
    public void withReplyNotificationsOffANoticePushShowsNothingAndOnAgainItsTapShowsTheMessagesTab() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ActivityController<MainActivity> controller = StartApp.startMainFromLauncher();
        MainActivity main = controller.get();
        // Opens the drawer row whose screen holds the reply notification switch found below.
        DrawerTest.tapRow(main, 3);
        // Reply notifications start on, so this click turns them off.
        main.findViewById(R.id.reply_notification_switch).performClick();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Editor replied to you");
        assertTrue(notifications().isEmpty());

        // A second click turns reply notifications back on before the next push.
        main.findViewById(R.id.reply_notification_switch).performClick();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Editor liked your reply");
        // The tapped intent is delivered to the running activity through newIntent rather than by
        // building a new one.
        controller.newIntent(tap(onlyNotification("Editor liked your reply")));
        DrawerTest.settle(main);
        DrawerTest.assertShown(main, 1);
    }

    /**
     * Sends what JPush sends the app for a push: the action with its extras (keys and values),
     * each push with a new message id.
     */
    public static void push(String action, String... extras) {
        Intent push = new Intent(action);
        // Category and package are both the app's package name, so only the app's own receiver
        // gets the broadcast.
        push.addCategory(application().getPackageName());
        push.setPackage(application().getPackageName());
        push.putExtra(JPushInterface.EXTRA_MSG_ID, String.valueOf(++lastMessageId));
        // Extras come in key and value pairs; an odd count makes extras[i + 1] throw.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        application().sendBroadcast(push);
        // The broadcast is handled on the main looper, so it is drained before the caller looks
        // for notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification onlyNotification(String text) {
        // More or fewer than one notification fails here, before the text is compared.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    /**
     * Taps the notification, giving the screen it starts.
     */
    private static Intent tap(Notification notification) throws PendingIntent.CanceledException {
        // Sending the content intent does what a tap would; the looper is drained and the started
        // activity is taken from the queue.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application()).getNextStartedActivity();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
