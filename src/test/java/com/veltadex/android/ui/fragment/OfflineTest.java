/*
 * Checks the home list and the Life category list when the network and the server go away, and
 * when only the server goes away. goOffline keeps the active NetworkInfo in a static field, sets
 * none through the shadow ConnectivityManager, and stops the stub server. goOnline starts a new
 * server, routes through it again and puts the saved info back, so each goOnline must follow a
 * goOffline. Refreshes are pulled with ListGestures, and each outcome is read from the message bar
 * text and from the top article titles.
 */
package com.veltadex.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The home and a category page when the network, and the server with it, go away and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * The exact message bar text expected when there is no network.
     */
    private static final String NO_NETWORK = "_(:з」∠)_ 没有网络";

    /**
     * Static so goOnline can put back what goOffline took; it stays null until goOffline runs.
     */
    private static NetworkInfo network;

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void offlineTheHomeAndACategoryPageSaySoThenRecoverOnTheNextRefresh() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0);
        RecyclerView life = CategoryTabsTest.openLifeTab(main);
        PullToRefreshLayout lifeRefresh = (PullToRefreshLayout) life.getParent();
        // The top three titles, kept to show that a refresh that could not run left the list as it
        // was.
        List<String> lifeTitles = StartApp.articleTitles(life, 3);

        goOffline(main);
        ListGestures.pullDown(life);
        // With no active network, the pull never starts a refresh, so this is asserted without
        // waiting.
        assertFalse(lifeRefresh.isRefreshing());
        assertEquals(NO_NETWORK, messageBarText(main));
        assertEquals(lifeTitles, StartApp.articleTitles(life, 3));

        StubServer server = goOnline(main);
        // The restarted server gets a new Life article, 110, which must come first after the
        // refresh.
        CategoryTabsTest.publishLifeArticle(server, 110);
        ListGestures.pullDown(life);
        ListGestures.awaitRefreshed(lifeRefresh);
        assertEquals("Life note 110", StartApp.articleTitles(life, 1).get(0));
        // Runs 500 ms of posted main-looper work before the message bar text is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("我们又有12篇新内容啦", messageBarText(main));

        goOffline(main);
        // Tab 0 of the category strip brings up the home list.
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView home = (RecyclerView) main.findViewById(R.id.article_list);
        PullToRefreshLayout homeRefresh = (PullToRefreshLayout) home.getParent();
        List<String> homeTitles = StartApp.articleTitles(home, 3);
        ListGestures.pullDown(home);
        assertFalse(homeRefresh.isRefreshing());
        assertEquals(NO_NETWORK, messageBarText(main));
        assertEquals(homeTitles, StartApp.articleTitles(home, 3));

        CategoryTabsTest.publishLifeArticle(goOnline(main), 110);
        ListGestures.pullDown(home);
        ListGestures.awaitRefreshed(homeRefresh);
        // after the two top articles
        assertEquals("Life note 110", StartApp.articleTitles(main, 3).get(2));
    }

    @Test
    public void whenOnlyTheServerIsGoneARefreshOfTheHomeOrACategoryPageSaysItFailed() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0);
        RecyclerView life = CategoryTabsTest.openLifeTab(main);
        // Runs 500 ms of the tab's posted work before only the server stops, while the network
        // stays reported as active.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        StubServer.stop();

        ListGestures.pullDown(life);
        // The refresh starts and fails, and this waits up to 200 polls of 50 ms for it to stop.
        ListGestures.awaitRefreshed((PullToRefreshLayout) life.getParent());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("刷新失败", messageBarText(main));

        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView home = (RecyclerView) main.findViewById(R.id.article_list);
        ListGestures.pullDown(home);
        ListGestures.awaitRefreshed((PullToRefreshLayout) home.getParent());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A failed home refresh reads differently from a failed category refresh.
        assertEquals("_(:з」∠)_ 刷新失败", messageBarText(main));
    }

    /**
     * The network goes away, and the server with it.
     */
    private static void goOffline(MainActivity main) {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active info is saved before it is cleared, so goOnline can restore it.
        network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StubServer.stop();
    }

    private static StubServer goOnline(MainActivity main) throws IOException {
        StubServer server = StubServer.start();
        // The new server instance is made the proxy again, since the old one was stopped.
        server.useAsProxy();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        return server;
    }

    private static String messageBarText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.message_bar_text)).getText().toString();
    }
}
