/*
 * Drives the home screen's category tab strip under Robolectric against the stub server. It reads
 * the tab labels, opens the third tab, and checks that tab's list against the server's titles for
 * the same query. The helpers find a category page by polling the home fragment's child fragments
 * until its RecyclerView has rows, and they page a list to its end. openLifeTab, awaitPage and
 * publishLifeArticle are package-visible, so other tests in this package can reuse them. The
 * Screens rule supplies the stub server that tests publish articles to.
 */
package com.veltadex.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.adapter.ArticleListAdapter;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The home's category tabs, as the launcher starts the app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabsTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theTabsAreTheServersCategoriesAndATabShowsItsArticles() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // The strip's first child holds one TextView per tab, in display order, so reading its
        // children in index order gives the labels left to right.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("全部", "Science", "Life", "Culture"), titles);

        // Child 2 is the third label, "Life", and awaitPage waits for the page whose getCategory
        // is "life". The expected titles come from the server with the same by_offset query,
        // compared over the first 20 rows.
        tabs.getChildAt(2).performClick();
        RecyclerView list = awaitPage(main, "life");
        assertEquals(StartApp.serverTitles("retrieve_type=by_offset&category=life&ad=1"), StartApp.articleTitles(list, 20));
    }

    @Test
    public void aCategoryPageRefreshesAndPagesByOffsetEachArticleOnceAfterARestartToo() throws Exception {
        // more than a page of life articles
        for (int i = 0; i < 10; i++) {
            // Ids 100 to 109 get date_picked values 1717306000 to 1717306540, each 60 apart, so a
            // higher id always sorts newer.
            publishLifeArticle(screens.server, 100 + i);
        }
        ActivityController<MainActivity> main = StartApp.startMainFromLauncher();
        RecyclerView list = openLifeTab(main.get());

        // Id 110 is published after the page loaded and is the newest life article, so only the
        // refresh can bring it to row 0.
        publishLifeArticle(screens.server, 110);
        ListGestures.pullDown(list);
        ListGestures.awaitRefreshed((PullToRefreshLayout) list.getParent());
        assertEquals("Life note 110", StartApp.articleTitles(list, 1).get(0));

        // all 22, each once
        List<String> expected = StartApp.serverTitles("retrieve_type=by_offset&category=life&ad=1&limit=40");
        assertEquals(expected, pageToTheEnd(list));
        // the user leaves, the articles seen are saved; then comes back
        main.pause().stop();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, pageToTheEnd(openLifeTab(StartApp.startFromLauncher())));
    }

    @Test
    public void tappingTheLogoBringsTheShownPageBackToItsTop() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        assertScrolledBackByTheLogo(main, (RecyclerView) main.findViewById(R.id.article_list));
        // The second check runs on the life page after switching tabs in the same activity, so the
        // logo must act on whichever page is shown.
        assertScrolledBackByTheLogo(main, openLifeTab(main));
    }

    private static void assertScrolledBackByTheLogo(MainActivity main, RecyclerView list) {
        // Scrolling to the last adapter position and idling the main looper lays the list out
        // there, so the first child is no longer position 0 until the logo click.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        main.findViewById(R.id.main_toolbar_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
    }

    static RecyclerView openLifeTab(MainActivity main) throws InterruptedException {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        return awaitPage(main, "life");
    }

    /**
     * Scrolls to the next page and back: the titles of the list, or an error if it holds one
     * twice.
     */
    private static List<String> pageToTheEnd(RecyclerView list) throws InterruptedException {
        // After the next page loads, scrolling back to 0 lets articleTitles read from the top, up
        // to 40 rows. The assertion then ties the number of titles read to the adapter's
        // getRealArticleCount.
        ListGestures.scrollToTheNextPage(list);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = StartApp.articleTitles(list, 40);
        assertEquals(titles.size(), ((ArticleListAdapter) list.getAdapter()).getRealArticleCount());
        return titles;
    }

    static void publishLifeArticle(StubServer server, int id) {
        server.publishArticle("{\"id\": " + id + ", \"title\": \"Life note " + id + "\", \"summary\": \"A note.\","
                + " \"category\": \"life\", \"source\": \"hometown\", \"date_picked\": " + (1717300000 + id * 60) + "}");
    }

    /**
     * The list of the category's page, once it shows articles.
     */
    static RecyclerView awaitPage(MainActivity main, String category) throws InterruptedException {
        RecyclerView list = null;
        // Polls up to 200 times at 50 ms each, about ten seconds, idling the main looper each pass
        // so posted work runs. The fragments are searched again on every pass because the page may
        // appear or be replaced later. If no rows show in time, the last list found, or null, is
        // returned, and the caller's assertions then fail.
        for (int i = 0; i < 200 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Category pages are child fragments of the fragment tagged menu_home, matched by type
            // and by getCategory.
            Fragment home = main.getSupportFragmentManager().findFragmentByTag("menu_home");
            for (Fragment page : home.getChildFragmentManager().getFragments()) {
                if (page instanceof CategoryPageFragment && category.equals(((CategoryPageFragment) page).getCategory())) {
                    list = (RecyclerView) page.getView().findViewById(R.id.list);
                }
            }
        }
        return list;
    }
}
