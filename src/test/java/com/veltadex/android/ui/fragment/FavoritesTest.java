/*
 * Exercises the drawer's favorites page and its three tabs under Robolectric against the stub
 * server, with each test logging in first through AuthManagerTest. openTab shows the page from the
 * drawer when needed and returns the RecyclerView of the child fragment whose class sits at that
 * index of TABS. Tests then wait with awaitRows and compare titles with the server's. Article
 * pages are built directly with Robolectric, and their favor action view is clicked to change
 * state. asReader sends requests to the stub server with the session's access token to model the
 * reader acting from another device.
 */
package com.veltadex.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.AuthManagerTest;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.DrawerTest;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.activity.UserInfoActivity;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The favorites page of the drawer (its tabs: favorited, liked and replied articles), as the
 * launcher starts the app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Tab index order: openTab clicks the tab at an index and then looks for a child fragment of
     * the class at the same index; the rows array in the logout test follows this order too.
     */
    private static final Class<?>[] TABS = {FavoriteFragment.class, LikedFragment.class, RepliedFragment.class};

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theFavoritesAreShownNewestFirstPagedRefreshedAndKeptUpWithTheArticlePage() throws Exception {
        AuthManagerTest.logIn(screens.server);
        // 25 favorites, article 8 the newest
        StringBuilder favorites = new StringBuilder();
        List<Integer> ids = new ArrayList<>();
        // Ids run from 32 down to 8, with date_created = 1717000000 - id * 1000, so id 8 gets
        // 1716992000, the largest. Prepending each id leaves ids as 8, 9, ..., 32, which is newest
        // first.
        for (int id = 32; id >= 8; id--) {
            // The first entry opens the array with "[" and each later one gets a leading comma, so
            // only a closing bracket has to be appended before setFavorites.
            favorites.append(favorites.length() == 0 ? "[" : ",").append("{\"pick_id\":").append(id)
                    .append(",\"date_created\":").append(1717000000 - id * 1000).append("}");
            ids.add(0, id);
        }
        screens.server.setFavorites("reader", favorites + "]");
        MainActivity main = StartApp.startFromLauncher();
        RecyclerView list = openTab(main, 0);
        // The first 20 rows load first; scrollToTheNextPage then brings in the remaining 5, so all
        // 25 are compared against the server's titles in order.
        awaitRows(list, 20);
        ListGestures.scrollToTheNextPage(list);
        assertEquals(titles(ids), titles(list, 25));
        // a tap opens the pages of the favorites, at its own
        Intent opened = tap(main, list, 21);
        assertEquals(ArticleDetailActivity.MODE_LOCAL, opened.getIntExtra(ArticleDetailActivity.EXTRA_MODE, -1));
        assertEquals(21, opened.getIntExtra(ArticleDetailActivity.EXTRA_INDEX, -1));

        // removed elsewhere: a pull refreshes the list
        screens.server.setFavorites("reader", favorites.substring(0, favorites.lastIndexOf(",{")) + "]");
        ListGestures.pullDown(list);
        ListGestures.awaitRefreshed((PullToRefreshLayout) list.getParent());
        assertEquals(titles(ids.subList(1, 21)), titles(list, 20));

        // Favoriting article 1 from its page must add it at the top without a pull, making 21
        // rows. Clicking again removes it, and the top returns to id 9.
        ActivityController<ArticleDetailActivity> article = openArticle(1);
        favorView(article).performClick();
        awaitRows(list, 21);
        assertEquals("Why the night sky is dark", titles(list, 1).get(0));
        favorView(article).performClick();
        awaitRows(list, 20);
        assertEquals(titles(ids.subList(1, 2)), titles(list, 1));
    }

    @Test
    public void favoritesChangedOnTheArticlePageAreKeptForWhenTheServerCantBeReached() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ActivityController<MainActivity> main = StartApp.startMainFromLauncher();
        RecyclerView list = openTab(main.get(), 0);
        awaitRows(list, 2);
        // The main activity is stopped while article pages are opened over it, yet its list still
        // has to follow each change made there.
        main.pause().stop();
        // favorite article 1, remove article 7
        for (int id : new int[] {1, 7}) {
            ActivityController<ArticleDetailActivity> article = openArticle(id);
            favorView(article).performClick();
            awaitRows(list, id == 1 ? 3 : 2);
            article.pause().stop().destroy();
        }
        // a second later (a first page ends before the current second), logged out and in again,
        // the list starts anew, when the server is out of reach
        Thread.sleep(1000);
        logOut();
        AuthManagerTest.logIn(screens.server);
        // The restart runs with the stub server stopped, so the two expected rows, article 1
        // first, must show without the server answering.
        StubServer.stop();
        main.restart().resume();
        awaitRows(list, 2);
        assertEquals(Arrays.asList("Why the night sky is dark", "The lost songs of river boatmen"), titles(list, 2));
    }

    @Test
    public void theLikedTabPagesThroughTheLikedArticlesLatestFirstAndATapOpensThem() throws Exception {
        AuthManagerTest.logIn(screens.server);
        List<Integer> ids = new ArrayList<>(Arrays.asList(4, 1));
        for (int id = 5; id <= 32; id++) {
            // Each POST likes one article as the reader elsewhere. Prepending each id puts the
            // latest like first, with 4 and then 1 expected after all of them. Ids 5 to 32 add 28
            // ids to the 2, making 30, so the tab needs a second page.
            asReader("POST", "handpick/article_liking.json?pick_id=" + id);
            ids.add(0, id);
        }
        assertTheTabPagesAndOpens(1, ids);
    }

    @Test
    public void theRepliedTabPagesThroughTheArticlesRepliedToLatestFirstAndATapOpensThem() throws Exception {
        AuthManagerTest.logIn(screens.server);
        List<Integer> ids = new ArrayList<>(Arrays.asList(6, 1, 4));
        for (int id = 10; id <= 32; id++) {
            // Ids 10 to 32 add 23 replies to the 3 listed ids, making 26 rows in latest-first
            // order, so the tab again needs a second page.
            asReader("POST", "handpick/reply.json?article_id=" + id + "&content=Noted.");
            ids.add(0, id);
        }
        assertTheTabPagesAndOpens(2, ids);
    }

    @Test
    public void loggingOutLeavesTheFavoritesPageForHomeAndEmptiesItsTabsUntilTheNextLogin() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ActivityController<MainActivity> main = StartApp.startMainFromLauncher();
        RecyclerView[] lists = new RecyclerView[TABS.length];
        // Row counts the logged-in account shows in each tab, in TABS order: favorites, likes,
        // replies.
        int[] rows = {2, 2, 3};
        for (int tab = 0; tab < TABS.length; tab++) {
            lists[tab] = openTab(main.get(), tab);
            awaitRows(lists[tab], rows[tab]);
        }

        // Robolectric records the started intent instead of launching it, so the account screen is
        // built from that intent by hand, and the main activity is paused and stopped as if
        // covered.
        main.get().findViewById(R.id.menu_nickname).performClick();
        Intent account = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, account).setup();
        screen.get().findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        // The lifecycle calls follow the order Android uses when a finishing activity returns to
        // the one below it: the screen pauses, main restarts and resumes, then the screen stops
        // and is destroyed.
        screen.pause();
        main.restart().resume();
        screen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // After logout the home fragment must be the visible one. The list objects kept from
        // before must be emptied in place, each with its empty image, found two parents up,
        // visible.
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("menu_home").isVisible());
        assertFalse(main.get().getSupportFragmentManager().findFragmentByTag("menu_favorite").isVisible());
        for (RecyclerView list : lists) {
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(R.id.empty_image).getVisibility());
        }

        main.pause().stop();
        // The login happens while main is stopped; on resume, each tab must reload to the same row
        // counts as before.
        AuthManagerTest.logIn(screens.server);
        main.restart().resume();
        for (int tab = 0; tab < TABS.length; tab++) {
            awaitRows(openTab(main.get(), tab), rows[tab]);
        }
    }

    /**
     * Opens the favorites page from the drawer, then the tab, and gives the tab's list.
     */
    private static RecyclerView openTab(MainActivity main, int tab) {
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("menu_favorite");
        // Drawer row 2 is tapped only when the favorites page isn't already visible. The fragment
        // is looked up again because it may not exist before the tap.
        if (page == null || !page.isVisible()) {
            DrawerTest.tapRow(main, 2);
            page = main.getSupportFragmentManager().findFragmentByTag("menu_favorite");
        }
        ((ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.favorite_tab)).getChildAt(0)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (TABS[tab].isInstance(child)) {
                return (RecyclerView) child.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * The tab shows the articles of these ids, 20 first and the rest at the end of the list; a tap
     * on the last opens the article pages of them all at its own.
     */
    private static void assertTheTabPagesAndOpens(int tab, List<Integer> ids) throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        RecyclerView list = openTab(main, tab);
        // After 20 rows, the next page loads the rest. The last row's tap must produce an id-list
        // intent that carries every id in list order and points at the last index.
        awaitRows(list, 20);
        ListGestures.scrollToTheNextPage(list);
        assertEquals(titles(ids), titles(list, ids.size()));

        Intent opened = tap(main, list, ids.size() - 1);
        assertEquals(ArticleDetailActivity.MODE_ID_LIST, opened.getIntExtra(ArticleDetailActivity.EXTRA_MODE, -1));
        assertEquals(ids, opened.getIntegerArrayListExtra(ArticleDetailActivity.EXTRA_DATA));
        assertEquals(ids.size() - 1, opened.getIntExtra(ArticleDetailActivity.EXTRA_INDEX, -1));
    }

    /**
     * Taps the list's row and gives the article page it starts.
     */
    private static Intent tap(MainActivity main, RecyclerView list, int row) {
        // Scrolling and idling first gives the row a bound view holder; without that,
        // findViewHolderForAdapterPosition would return null for a row off screen.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /**
     * The article's page, as the app opens an article by its id, once its toolbar shows and the
     * server has answered its loads (the article, its favorite state), as a user reads a moment
     * before a tap.
     */
    private static ActivityController<ArticleDetailActivity> openArticle(int id) throws InterruptedException {
        ActivityController<ArticleDetailActivity> article = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentForId(RuntimeEnvironment.getApplication(), id)).setup();
        // The loop waits at least 20 passes, about a second, even after the toolbar appears, to
        // give the article's loads time. It stops after 200 passes, about ten seconds, whether or
        // not the toolbar exists.
        for (int i = 0; i < 200 && (i < 20 || article.get().findViewById(R.id.toolbar) == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return article;
    }

    private static View favorView(ActivityController<ArticleDetailActivity> article) {
        // The favor control is the action view of the toolbar menu item favor, so clicks go
        // straight to that view.
        return ((Toolbar) article.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.favor).getActionView();
    }

    private static void awaitRows(RecyclerView list, int rows) throws InterruptedException {
        // Polls up to 200 times at 50 ms until the adapter holds exactly rows items. The final
        // assertion makes a timeout fail with the count actually seen.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    private static List<String> titles(RecyclerView list, int count) {
        // Scrolling back to the top first lets articleTitles read from row 0.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return StartApp.articleTitles(list, count);
    }

    /**
     * The server's titles of these articles.
     */
    private static List<String> titles(List<Integer> ids) throws IOException {
        // Adds one pick_id parameter per id, in order, and substring(1) drops the leading
        // ampersand. An empty ids list would make substring(1) throw, so callers always pass ids.
        StringBuilder query = new StringBuilder();
        for (int id : ids) {
            query.append("&pick_id=").append(id);
        }
        return StartApp.serverTitles(query.substring(1));
    }

    /**
     * What the reader does elsewhere (another phone): a request to the server with the session.
     */
    private static void asReader(String method, String pathAndQuery) throws IOException {
        // pathAndQuery must already contain a query string, since the token is appended with an
        // ampersand. Any status other than 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + StubServer.API_HOST + "/" + pathAndQuery
                + "&access_token=" + AuthManager.getInstance().getAccessToken()).openConnection();
        connection.setRequestMethod(method);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Logs out as the account screen does.
     */
    private static void logOut() {
        // Resetting AuthManager, posting a NoopMessage on RxBus.DEFAULT, then idling the main
        // looper lets subscribers react to the logout before the test continues.
        AuthManager.getInstance().reset();
        RxBus.DEFAULT.post(new NoopMessage());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
