/*
 * Checks the home article list under Robolectric against the stub server. It covers the card kinds
 * the list shows, the carousel and top link in its first row, and pull-to-refresh of newer
 * articles with the message bar. It also covers loading older pages at the end and opening an
 * article from a card. Expected titles come from StartApp.serverTitles with the same queries the
 * list is compared against. shownCards and readTitles walk the list by scrolling in fractions of
 * its height, since only rows laid out are children of the RecyclerView.
 */
package com.veltadex.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CarouselItem;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;
import com.veltadex.android.ui.view.CarouselLayout;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The home feed, as the launcher starts the app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * The card views that tell each kind of row: article, calendar, picture, video, ad, gif ad.
     */
    private static final int[] CARDS = {R.id.article_title, R.id.calendar_title, R.id.image_title,
            R.id.video_title, R.id.ad_pic, R.id.ad_gif_title};

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theNewestArticlesShowAsCardsByTypeUnderTheCarouselAndTextLink() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.article_list);
        // the carousel, the text link and the ads come after the articles
        Set<Integer> cards = new HashSet<>();
        // Up to 100 passes at 50 ms each; every pass scans the whole list again, because later
        // rows arrive after the first articles, until all six card ids have been seen.
        for (int i = 0; i < 100 && cards.size() < CARDS.length; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            cards = shownCards(list);
        }
        assertEquals(CARDS.length, cards.size());

        // shownCards ends back at position 0, so child 0 is the header row with the top link and
        // carousel. Child 1 is the first article row, whose date text must match 1717200000
        // seconds, converted to milliseconds and formatted with the pattern and locale given.
        View top = list.getChildAt(0);
        assertEquals("Counting trees from space", ((TextView) top.findViewById(R.id.top_news)).getText().toString());
        List<String> carousel = new ArrayList<>();
        for (Object item : ((CarouselLayout) top.findViewById(R.id.home_carousel_pager)).getData()) {
            carousel.add(((CarouselItem) item).getCustom_title());
        }
        assertEquals(Arrays.asList("Why is the night sky dark?", "The dance of the bees", "Bread at dawn"), carousel);
        // the newest article's day heads the articles
        assertEquals(new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(1717200000 * 1000L)),
                ((TextView) list.getChildAt(1).findViewById(R.id.date_text)).getText().toString());
    }

    @Test
    public void pullingDownFetchesTheNewerArticlesAndTellsHowMany() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // The article is published after the first load, so only the refresh can bring it into the
        // list.
        screens.server.publishArticle("{\"id\": 34, \"title\": \"Northern lights tonight\", \"summary\": \"Look north after ten.\","
                + " \"category\": \"science\", \"source\": \"labnotes\", \"date_picked\": 1717286400}");

        RecyclerView list = (RecyclerView) main.findViewById(R.id.article_list);
        ListGestures.pullDown(list);
        PullToRefreshLayout refreshLayout = (PullToRefreshLayout) list.getParent();
        // isRefreshing is checked right after the gesture and before waiting, so the pull itself
        // must start the refresh.
        assertTrue(refreshLayout.isRefreshing());
        ListGestures.awaitRefreshed(refreshLayout);
        // Advances the main looper by 500 ms, so posts delayed after the refresh also run before
        // the message bar is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // after the two top articles
        assertEquals("Northern lights tonight", StartApp.articleTitles(main, 3).get(2));
        // the count of the page fetched
        assertEquals("我们又有20篇新内容啦", ((TextView) main.findViewById(R.id.message_bar_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_bar).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderArticles() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.article_list);

        ListGestures.scrollToTheNextPage(list);

        // the top articles, then all the others, newest first
        List<String> expected = StartApp.serverTitles("retrieve_type=by_top");
        for (String title : StartApp.serverTitles("retrieve_type=by_offset&ad=1&limit=40")) {
            if (!expected.contains(title)) {
                expected.add(title);
            }
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, StartApp.articleTitles(main, 40));
    }

    @Test
    public void aTapOpensTheArticleAtItsPlaceAndItsCardThenLooksRead() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.article_list);
        // the fourth newest, an article card below the top ones
        String title = StartApp.serverTitles("retrieve_type=by_offset&ad=1").get(3);
        View card = null;
        // Scrolls by a third of the height up to 40 times, checking the children after each layout
        // until one's article_title shows the title; card stays null if none matches.
        for (int scrolls = 0; card == null && scrolls < 40; scrolls++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.article_title);
                if (shown != null && title.equals(shown.getText().toString())) {
                    card = list.getChildAt(i);
                }
            }
            list.scrollBy(0, list.getHeight() / 3);
        }

        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent builds the detail activity, whose pager must open at index 3, the
        // article's index in the by_offset titles.
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        // the fourth page of the home articles
        assertEquals(3, pager.getCurrentItem());
        Article shown = ((ArticlePagerAdapter) pager.getAdapter()).getArticles().get(pager.getCurrentItem());
        assertEquals(title, shown.getTitle());
        detail.finish();

        // the home list rebuilt shows it read, and only it
        ListGestures.pullDown(list);
        ListGestures.awaitRefreshed((PullToRefreshLayout) list.getParent());
        // readTitles compares each title's current color with text_hint, so the set must hold
        // exactly the tapped title.
        assertEquals(Collections.singleton(title), readTitles(list, main.getResources().getColor(R.color.text_hint)));
    }

    /**
     * The titles the list shows read, scrolling it through.
     */
    private static Set<String> readTitles(RecyclerView list, int read) {
        Set<String> readTitles = new HashSet<>();
        // Checks the children at each of 40 steps of a third of the height; a title seen in
        // several steps is stored once. The list is not scrolled back afterward.
        for (int scrolls = 0; scrolls < 40; scrolls++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shownTitle = (TextView) list.getChildAt(i).findViewById(R.id.article_title);
                if (shownTitle != null && shownTitle.getCurrentTextColor() == read) {
                    readTitles.add(shownTitle.getText().toString());
                }
            }
            list.scrollBy(0, list.getHeight() / 3);
        }
        return readTitles;
    }

    /**
     * The kinds of card the list shows, scrolling it through; then back at its top.
     */
    private static Set<Integer> shownCards(RecyclerView list) {
        Set<Integer> cards = new HashSet<>();
        // Takes 40 half-height steps, collecting each CARDS id found in any child. The scroll back
        // to 0 and the idle leave the list at its top for the reads that follow.
        for (int scrolls = 0; scrolls < 40; scrolls++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                for (int card : CARDS) {
                    if (list.getChildAt(i).findViewById(card) != null) {
                        cards.add(card);
                    }
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return cards;
    }
}
