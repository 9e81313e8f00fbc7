/*
 * Robolectric tests that open the article detail screen from the home list, a category tab, the
 * favorites, the carousel, the top article and a plain card, then check which article each page
 * shows and which comes next on a swipe. Each test starts the app with StartApp and taps a view
 * through ArticlePages.tap, which returns the intent the tap started. startDetail builds the
 * detail activity from that intent, and shownUrl reads what the visible page fragment's web view
 * loaded last. Read state is checked on the ArticleRepository singleton. The helpers at the end
 * find a category tab by its label, drag the swipe-back layout upward and list the pager adapter's
 * article ids in order.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.ArticlePages.card;
import static com.veltadex.android.ui.activity.ArticlePages.carouselPage;
import static com.veltadex.android.ui.activity.ArticlePages.logIn;
import static com.veltadex.android.ui.activity.ArticlePages.pageLoaded;
import static com.veltadex.android.ui.activity.ArticlePages.pageUrl;
import static com.veltadex.android.ui.activity.ArticlePages.pager;
import static com.veltadex.android.ui.activity.ArticlePages.settle;
import static com.veltadex.android.ui.activity.ArticlePages.shownArticle;
import static com.veltadex.android.ui.activity.ArticlePages.shownPage;
import static com.veltadex.android.ui.activity.ArticlePages.shownUrl;
import static com.veltadex.android.ui.activity.ArticlePages.webView;
import static com.veltadex.android.ui.activity.ArticlePages.startDetail;
import static com.veltadex.android.ui.activity.ArticlePages.shownView;
import static com.veltadex.android.ui.activity.ArticlePages.swipeToNext;
import static com.veltadex.android.ui.activity.ArticlePages.swipeToPrevious;
import static com.veltadex.android.ui.activity.ArticlePages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;
import com.veltadex.android.ui.widget.SwipeBackLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Opening and paging articles from the app's lists, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void homeCardOpensItsArticleAndSwipingPagesThroughTheHomeListLoadingMore() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // tap gives back the started intent, and startDetail waits up to 100 rounds of 50 ms for
        // the pager to get its adapter, then settles another 200 ms.
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        assertEquals(pageUrl(4), shownUrl(detail));
        // article(4) carries only the id, so only the id is there to match the read article.
        assertTrue(ArticleRepository.getInstance().isRead(article(4)));

        ViewPager pager = pager(detail);
        // swipeToNext drags the pager one full width leftward in ten fake-drag steps, then settles
        // 500 ms.
        swipeToNext(pager);
        assertEquals(pageUrl(5), shownUrl(detail));
        assertTrue(ArticleRepository.getInstance().isRead(article(5)));

        // near the end of the first page of the home list the next is loaded: each article once,
        // ads left out
        for (int i = 0; i < 12; i++) {
            swipeToNext(pager);
        }
        // The 1000 ms settle lets the next page of the list arrive before the adapter's articles
        // are read.
        settle(1000);
        // Expected order: 1, 3, 2 as the home list shows them, then 4 through 32, which makes 3 +
        // 29 = 32 entries.
        List<Integer> ids = new ArrayList<>(Arrays.asList(1, 3, 2));
        for (int id = 4; id <= 32; id++) {
            ids.add(id);
        }
        // ids walks the adapter's articles in order, so this checks the order as well as that no
        // id repeats.
        assertEquals(ids, ids(pager));
    }

    @Test
    public void categoryCardPagesThroughItsCategory() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // tab matches the label text of the category strip's tabs; the settle gives the Science
        // list time to load.
        tab(main, "Science").performClick();
        settle(1000);
        // Categories use R.id.list rather than the home screen's article_list; card scrolls half a
        // list height at a time, up to 30 times.
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.list, "How bees agree on a new home")));
        assertEquals(pageUrl(4), shownUrl(detail));

        swipeToNext(pager(detail));
        // In the category, article 7 follows 4, where the home list goes on to 5, so the pager
        // pages through the list the card came from.
        assertEquals(pageUrl(7), shownUrl(detail));
    }

    @Test
    public void favoriteCardPagesThroughTheFavorites() throws Exception {
        // The login runs through AuthManager against the stub server before the app starts.
        logIn(screens.server);
        MainActivity main = StartApp.startFromLauncher();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // the drawer menu: home, messages, favorites, settings
        menu.performItemClick(null, 2, 0);
        // The settle lets the favorites list load before its card is looked up.
        settle(1000);
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.list, "The chemistry of a thunderstorm")));
        assertEquals(pageUrl(7), shownUrl(detail));

        swipeToNext(pager(detail));
        // In the favorites, 3 follows 7.
        assertEquals(pageUrl(3), shownUrl(detail));
    }

    @Test
    public void carouselTextLinkAndTopArticleOpenTheirArticles() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // the carousel pages through its own articles, the ad's page among them
        ArticleDetailActivity detail = startDetail(tap(main, carouselPage(main, "The dance of the bees")));
        assertEquals(pageUrl(4), shownUrl(detail));
        swipeToNext(pager(detail));
        // After 4 comes 33, the page of the carousel's ad.
        assertEquals(pageUrl(33), shownUrl(detail));

        // the text link and a top article open one page
        detail = startDetail(tap(main, main.findViewById(R.id.top_news)));
        // The top article opens article 10, and the adapter count of 1 leaves nothing to swipe to.
        assertEquals(pageUrl(10), shownUrl(detail));
        assertEquals(1, pager(detail).getAdapter().getCount());
        detail = startDetail(tap(main, card(main, R.id.article_list, "Why the night sky is dark")));
        // This card opens article 1 alone, again with a single page in the adapter.
        assertEquals(pageUrl(1), shownUrl(detail));
        assertEquals(1, pager(detail).getAdapter().getCount());
    }

    @Test
    public void pullingUpAtTheEndOfAPageShowsTheNextAndTheCloseButtonClosesTheScreen() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        // drags scroll the page to its end, then a drag pulls it away (the calendar page beside
        // it, made after it, must not take over the scroll the pull follows)
        for (int i = 0; i < 5 && shownArticle(detail).getId() == 4; i++) {
            // Each pullUp is one full drag; the loop stops as soon as the shown article is no
            // longer 4, after five tries at most.
            pullUp((SwipeBackLayout) detail.findViewById(R.id.swipeBack));
        }
        // Pulling past the end of article 4 brings up 5, its next on the home list.
        assertEquals(5, shownArticle(detail).getId());

        Toolbar toolbar = (Toolbar) shownPage(detail).getView().findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child with no id of its own, so every
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // isFinishing is true once the activity has called finish.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void largeFontSettingEnlargesTheArticleText() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        // The text zoom starts at 100 percent.
        assertEquals(100, webView(shownPage(detail)).getSettings().getTextZoom());

        // the drawer menu: home, messages, favorites, settings
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        menu.performItemClick(null, 3, 0);
        settle(500);
        // This turns on the large font switch on the settings screen.
        main.findViewById(R.id.large_font_switch).performClick();
        // Position 0 goes back to the home list so the card can be tapped again.
        menu.performItemClick(null, 0, 0);
        settle(500);
        // A fresh detail screen is opened so that its page is built after the setting changed.
        detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        // With large font on, the zoom is 150 percent.
        assertEquals(150, webView(shownPage(detail)).getSettings().getTextZoom());
    }

    @Test
    public void readingPositionIsKeptWhenThePageIsShownAgain() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        // pageLoaded has the web view client report the page finished and runs the page's delayed
        // work before the scroll is set.
        pageLoaded(detail);
        // shownView returns only the scrollView that is on screen, since the pager keeps neighbour
        // pages aside.
        shownView(shownPage(detail).getView(), R.id.scrollView).scrollTo(0, 100);

        // two pages on the pager lets the page go; back on it, the page is where it was left
        ViewPager pager = pager(detail);
        swipeToNext(pager);
        swipeToNext(pager);
        swipeToPrevious(pager);
        swipeToPrevious(pager);
        // Two swipes forward and two back land on article 4 again.
        assertEquals(4, shownArticle(detail).getId());
        settle(1000);
        // The page is reported loaded again before its scroll position is read.
        pageLoaded(detail);
        // The 100 pixels scrolled before are back.
        assertEquals(100, shownView(shownPage(detail).getView(), R.id.scrollView).getScrollY());
    }

    /**
     * Builds an Article that carries only the given id, for the repository's isRead checks.
     */
    static Article article(int id) {
        Article article = new Article();
        article.setId(id);
        return article;
    }

    /**
     * A finger drags the page up from its lower part to near its top, and lets go.
     */
    private static void pullUp(SwipeBackLayout layout) throws InterruptedException {
        // All events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        // The drag starts at the horizontal middle and at 80 percent of the height.
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() * 0.8f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, each 7 percent of the height higher; with a height of 1000,
            // y goes from 800 to 730 and on to 100.
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * layout.getHeight() * 0.07f, 0));
        }
        // The finger lifts at 220 ms, 70 percent of the height above the start, the same spot as
        // the last move.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y - layout.getHeight() * 0.7f, 0));
        // the screen's frames, which carry the page on to its end
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms run about 960 ms of main looper time, and drawing each frame makes
        // the views compute their scroll on every frame.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.getRootView().draw(canvas);
        }
        // The settle lets the page change that the pull set off finish.
        settle(500);
    }

    private static View tab(MainActivity main, String title) {
        // The tab strip's first child holds the tabs, and each tab is a TextView.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        // Failing here names the missing tab, where returning null would fail later with no name.
        throw new AssertionError("no tab " + title);
    }

    /**
     * Lists the ids of the adapter's articles in pager order.
     */
    private static List<Integer> ids(ViewPager pager) {
        List<Integer> ids = new ArrayList<>();
        for (Article article : ((ArticlePagerAdapter) pager.getAdapter()).getArticles()) {
            ids.add(article.getId());
        }
        return ids;
    }
}
