/*
 * Drives the search screen through Robolectric against the stub server. Each test first calls
 * openSearch, which starts the app from the launcher, taps the home toolbar's search box and waits
 * for the chips and hint to load. The test then acts on the keyword box, the chips or the search
 * button. Result lists are checked against titles that serverResults reads straight from the
 * server's search endpoint. waitFor polls the callables built by shows and visible until they
 * hold, so each check tolerates the app's asynchronous loading.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.shownTitle;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.type;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.veltadex.android.R;
import com.veltadex.android.ui.fragment.ListGestures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Search, opened from the home screen's toolbar, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The rule holds this test's stub server and starts activities; startNext takes up the
     * activity that the given one started.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theServersWordsShowAsChipsThatSearchTheirWordAndAResultOpensItsArticle() throws Exception {
        SearchActivity search = openSearch();
        ViewGroup chips = (ViewGroup) search.findViewById(R.id.flowLayout);
        // The chips are the server's words, in the server's order.
        assertEquals(Arrays.asList("bees", "sourdough", "river", "sleep"), StartApp.texts(chips));

        // The third chip is "river": tapping it fills the box with its word and searches for it.
        click(chips.getChildAt(2));
        assertEquals("river", text(search, R.id.keyword));
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recyclerView);
        waitFor(shows(results, serverResults("river")));
        // Once results are listed, the chips are hidden.
        assertEquals(View.GONE, chips.getVisibility());

        // Position 1 is the second result, so its article's title is the server's second title.
        click(results.findViewHolderForAdapterPosition(1).itemView);
        ArticleDetailActivity article = screens.startNext(search, ArticleDetailActivity.class);
        assertEquals(serverResults("river").get(1), shownTitle(article));
    }

    @Test
    public void aTypedWordIsSearchedByTheButtonOrTheKeyboardAndScrollingListsMore() throws Exception {
        SearchActivity search = openSearch();
        type(search, R.id.keyword, "in");
        click(search.findViewById(R.id.search));
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recyclerView);
        // a page, then the rest
        List<String> all = serverResults("in");
        // 25 matches exceed one page of 20. The first wait expects only titles 0 to 19, and
        // scrolling to the next page loads the last 5. serverResults asks for up to 40, so it
        // already holds all 25.
        assertEquals(25, all.size());
        waitFor(shows(results, all.subList(0, 20)));
        ListGestures.scrollToTheNextPage(results);
        waitFor(shows(results, all));

        // Typing replaces the old word. The keyboard's search action searches without the button.
        type(search, R.id.keyword, "bees");
        ((EditText) search.findViewById(R.id.keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(shows(results, serverResults("bees")));
    }

    @Test
    public void noMatchShowsTheNoResultViewWithTheChipsAndAFailedSearchTheErrorView() throws Exception {
        SearchActivity search = openSearch();
        type(search, R.id.keyword, "volcano");
        click(search.findViewById(R.id.search));
        waitFor(visible(search, R.id.noResult));
        // With no match the chips stay visible, unlike the case where results show.
        assertEquals(View.VISIBLE, search.findViewById(R.id.flowLayout).getVisibility());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // With the server stopped, the next search fails and the error container shows instead of
        // results.
        StubServer.stop();
        type(search, R.id.keyword, "river");
        click(search.findViewById(R.id.search));
        waitFor(visible(search, R.id.errorContainer));
    }

    @Test
    public void theBoxShowsTheServersHintAndSearchingWithItEmptyOpensTheHintsArticle() throws Exception {
        // The board entry supplies the box's hint and the id of the article it opens.
        screens.server.setBoard("handpick_search_hint", "[{\"hint\": \"How bees agree on a new home\", \"articleId\": 4}]");
        SearchActivity search = openSearch();
        // cut to 14 characters
        assertEquals("How bees agree...", ((TextView) search.findViewById(R.id.keyword)).getHint().toString());

        // The box is still empty, so the button opens the hint's article instead of searching.
        click(search.findViewById(R.id.search));
        ArticleDetailActivity article = screens.startNext(search, ArticleDetailActivity.class);
        assertEquals("How bees agree on a new home", shownTitle(article));
    }

    @Test
    public void aWordSubmittedAgainWhileItsSearchLoadsOpensNoHintArticle() throws Exception {
        SearchActivity search = openSearch();
        type(search, R.id.keyword, "river");
        ((EditText) search.findViewById(R.id.keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The button is tapped before the looper runs the keyboard's search. The word is not
        // empty, so neither submit may open the hint article; the check below sees no started
        // activity.
        click(search.findViewById(R.id.search));
        waitFor(shows((RecyclerView) search.findViewById(R.id.recyclerView), serverResults("river")));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /**
     * Taps the home screen's search box, as a user starting the app, and waits for the search
     * screen's chips and hint.
     */
    private SearchActivity openSearch() throws Exception {
        // The app is started as the launcher would start it, so the search screen opens from a
        // real home screen.
        MainActivity main = screens.startFromLauncher();
        click(main.findViewById(R.id.main_menu_search));
        final SearchActivity search = screens.startNext(main, SearchActivity.class);
        // The chips and the server's hint arrive asynchronously, so the wait holds until both have
        // loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) search.findViewById(R.id.flowLayout)).getChildCount() > 0
                        && !"搜索".equals(((TextView) search.findViewById(R.id.keyword)).getHint().toString());
            }
        });
        return search;
    }

    /**
     * The titles of the articles the server finds for the words (two pages at most).
     */
    private static List<String> serverResults(String words) throws IOException {
        // limit=40 covers two pages of 20, which is enough for every search in these tests.
        List<String> titles = new ArrayList<>();
        for (JsonElement article : Screens.api("/handpick/search.json?limit=40&wd=" + words).getAsJsonArray()) {
            titles.add(article.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    /**
     * Whether the result list holds these titles, in order, as it shows them scrolled through.
     */
    private static Callable<Boolean> shows(final RecyclerView results, final List<String> titles) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                // Reading always restarts at the top, so titles are collected in adapter order.
                results.scrollToPosition(0);
                // the next frame lays it out
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Each pass reads the holder for the next unread position. If that position is not
                // laid out yet, the pass scrolls half a screen down and tries again. For 25
                // results with about 8 on screen, it reads 8, scrolls, reads the next ones, and so
                // on. The 100-pass cap stops a list that never lays out a position from looping
                // forever.
                for (int scrolls = 0; shown.size() < results.getAdapter().getItemCount() && scrolls < 100; scrolls++) {
                    RecyclerView.ViewHolder result = results.findViewHolderForAdapterPosition(shown.size());
                    if (result == null) {
                        results.scrollBy(0, results.getHeight() / 2);
                    } else {
                        shown.add(((TextView) result.itemView.findViewById(R.id.title)).getText().toString());
                    }
                }
                // A list still holding fewer rows, such as 20 of 25, gives a shorter list and so
                // false; waitFor then polls again.
                return titles.equals(shown);
            }
        };
    }

    /**
     * Polls until the view with this id becomes VISIBLE; it does not check whether other views are
     * hidden.
     */
    private static Callable<Boolean> visible(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }
}
