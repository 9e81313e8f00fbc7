/*
 * Drives the settings page, opened from the drawer, through Robolectric against the stub server.
 * Night mode is detected by looking for a shade view among the window's decor children and by
 * comparing colours read from backgrounds and the status bar. restartTheApp reruns the
 * application's start, so settings saved earlier are read again by the next launcher start. Reply
 * notifications are checked through the NotificationManager after simulated JPush broadcasts.
 * Cache clearing is checked through the article store. Pre-download is checked by switching the
 * shadow connection between Wi-Fi and mobile.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.openSettings;
import static com.veltadex.android.ui.activity.Screens.tapMenuRow;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.ArticleRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

/**
 * The settings page, opened from the drawer, against the stub server: night mode, large font,
 * reply notifications and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void nightModeReskinsTheOpenScreensAndStaysAfterARestart() throws Exception {
        MainActivity main = screens.startFromLauncher();
        View settings = openSettings(main);
        // Before the switch, the screen has no shade and the tabs use the day background.
        assertNull(shade(main));
        View tabs = main.findViewById(R.id.main_category_tab_container);
        assertEquals(color(R.color.common_bg), background(tabs));

        // Switching reskins the already open screen at once: shade, status bar and tabs.
        click(settings.findViewById(R.id.night_mode_switch));
        assertNotNull(shade(main));
        assertEquals(color(R.color.common_bg_night), main.getWindow().getStatusBarColor());
        assertEquals(color(R.color.common_bg_night), background(tabs));
        // A screen opened after the switch starts in night colours and carries its own shade.
        click(settings.findViewById(R.id.about_us));
        AboutActivity about = screens.startNext(main, AboutActivity.class);
        assertEquals(color(R.color.common_bg_night), background(about.findViewById(R.id.toolbar)));
        assertNotNull(shade(about));

        // The switch's state is saved: after the restart, the new home screen is night and the
        // switch is on. Turning it off then returns to day colours.
        restartTheApp();
        main = screens.startFromLauncher();
        assertNotNull(shade(main));
        assertTrue(((SwitchCompat) openSettings(main).findViewById(R.id.night_mode_switch)).isChecked());
        click(main.findViewById(R.id.night_mode_switch));
        assertNull(shade(main));
        assertEquals(color(R.color.common_bg), main.getWindow().getStatusBarColor());
    }

    @Test
    public void largeFontAndReplyNotificationsAreKeptAndReadWhereTheAppReadsThem() throws Exception {
        MainActivity main = screens.startFromLauncher();
        View settings = openSettings(main);
        // The defaults are large font off and reply notifications on; both are flipped here.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.large_font_switch)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.reply_notification_switch)).isChecked());
        click(settings.findViewById(R.id.large_font_switch));
        click(settings.findViewById(R.id.reply_notification_switch));

        restartTheApp();
        main = screens.startFromLauncher();
        settings = openSettings(main);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.large_font_switch)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.reply_notification_switch)).isChecked());
        // With reply notifications off, a push posts nothing. Turned back on, the same push posts
        // a notification whose text is the message.
        pushNotice("Someone replied to you");
        assertEquals(0, notifications().getActiveNotifications().length);
        click(settings.findViewById(R.id.reply_notification_switch));
        pushNotice("Someone replied to you");
        assertEquals("Someone replied to you", notifications().getActiveNotifications()[0]
                .getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tapMenuRow(main, 0);
        ArticleDetailActivity article = openFirstArticle(main);
        // Large font shows as a text zoom of 150 in the article's web view.
        assertEquals(150, ((WebView) article.findViewById(R.id.webView)).getSettings().getTextZoom());
    }

    @Test
    public void theCacheSizeShowsAndClearingEmptiesIt() throws Exception {
        final MainActivity main = screens.startFromLauncher();
        // an article read is kept in the store
        openFirstArticle(main);
        screens.returnTo(main);
        // Saving the read article happens asynchronously, so the test waits until the store lists
        // a non-favourite article.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !keptArticles().isEmpty();
            }
        });

        View settings = openSettings(main);
        // The size is computed asynchronously; the label first shows the calculating text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.getString(R.string.setting_cache_calculating).equals(text(main, R.id.cache_size));
            }
        });
        // Accepts sizes such as "1.5 MB", "12KB" or "0B"; the failure message is the label itself.
        assertTrue(text(main, R.id.cache_size), text(main, R.id.cache_size).matches("[0-9.]+ ?[kKMG]?B"));
        click(settings.findViewById(R.id.clean_cache));
        waitFor(toastShows(main.getString(R.string.setting_cache_clean_complete)));
        // After clearing, the label reads "0KB" and the store lists no non-favourite article.
        assertEquals("0KB", text(main, R.id.cache_size));
        assertEquals(new ArrayList<Article>(), keptArticles());
        // leaving the screen writes back no article cleared
        Screens.controller(main).pause().stop();
        // Gives any write running on another thread time to reach the store before the check.
        Thread.sleep(500);
        assertEquals(new ArrayList<Article>(), keptArticles());
    }

    @Test
    public void withPreDownloadOnAStartOnWifiLoadsTheNewestPagesAheadWithAProgressNotification() throws Exception {
        // Pre-download is switched on while on Wi-Fi; switching it on alone posts no notification.
        useWifi(true);
        click(openSettings(screens.startFromLauncher()).findViewById(R.id.offline_switch));
        assertEquals(0, notifications().getActiveNotifications().length);

        restartTheApp();
        // On a mobile connection a start loads nothing ahead; the next start on Wi-Fi does.
        useWifi(false);
        screens.startFromLauncher();
        assertEquals(0, notifications().getActiveNotifications().length);
        useWifi(true);
        screens.startFromLauncher();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().getActiveNotifications().length > 0;
            }
        });
        Bundle progress = notifications().getActiveNotifications()[0].getNotification().extras;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title_preload),
                progress.getCharSequence(Notification.EXTRA_TITLE).toString());
        // the first of the 20 newest pages is loading
        assertEquals(0, progress.getInt(Notification.EXTRA_PROGRESS));
        // A maximum of 19 with progress 0 matches 20 pages numbered 0 to 19.
        assertEquals(19, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    /**
     * The app's process starts again: the application's start reads the settings kept.
     */
    private static void restartTheApp() {
        // Reruns onCreate on the same application object, so it starts again from what was saved.
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void useWifi(boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both cases report a connected network; only its type, Wi-Fi or mobile, differs.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ArticleDetailActivity openFirstArticle(MainActivity main) {
        // Idling the main looper after the click lets the home screen start the article page
        // before startNext looks for it.
        main.findViewById(R.id.home_item_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArticleDetailActivity article = screens.startNext(main, ArticleDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return article;
    }

    /**
     * The articles the app's store keeps, favorites aside.
     */
    private static List<Article> keptArticles() {
        List<Article> articles = new ArrayList<>();
        // toBlocking().first() waits for the observable's first list. Favourites are left out, so
        // the checks see only articles kept because they were read.
        for (Article article : ArticleRepository.getInstance().loadLatestFromDb().toBlocking().first()) {
            if (!article.isFavor()) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * A push of JPush's with a message and no article arrives.
     */
    private static void pushNotice(String message) {
        // The package is set so the broadcast reaches this app's receiver. An extra of "{}"
        // carries no article.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, message)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // The receiver runs on the main looper, so the notification exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The night shade over the screen's window, or null.
     */
    private static View shade(BaseActivity activity) {
        // Scans the decor view's direct children and returns the first whose background is the
        // shade colour.
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++) {
            if (background(window.getChildAt(i)) == color(R.color.night_skin_shade)) {
                return window.getChildAt(i);
            }
        }
        return null;
    }

    private static int background(View view) {
        // getCurrent resolves a state-dependent drawable to the one now drawn. Any non-colour or
        // missing background reads as 0.
        Drawable background = view.getBackground() == null ? null : view.getBackground().getCurrent();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }
}
