/*
 * Drives the source page through Robolectric against the stub server. The test publishes eight
 * extra articles for one source, opens an article of that source by id, and taps its source line.
 * It then checks the source page's header, its paging from 20 to 24 articles, and that a card
 * opens the matching article. The rows callable lets waitFor poll for the adapter's row count as
 * pages load.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.shownTitle;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.ui.fragment.ListGestures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The source page, opened from the source line of an article's page, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceDetailTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theSourceLineOpensTheSourcesHeaderAndEachOfItsArticlesPageByPageAndACardOpensItsArticle() throws Exception {
        // a page of the source's articles and four more
        for (int id = 41; id <= 48; id++) {
            // Each id gives a distinct title and a distinct, rising date_picked, so the eight
            // articles sort predictably among the source's others.
            screens.server.publishArticle("{\"id\": " + id + ", \"title\": \"Town notes " + id + "\", \"summary\": \"News from the square.\","
                    + " \"category\": \"life\", \"source\": \"hometown\", \"date_picked\": " + (1717286400 + id) + "}");
        }
        // the article's page, as a search result opens it
        MainActivity main = screens.startFromLauncher();
        // Article 6 is opened by id, the way a search result opens it.
        ArticleDetailActivity article = screens.start(ArticleDetailActivity.createIntentForId(main, 6), ArticleDetailActivity.class);
        shownTitle(article);
        // Robolectric's web view loads nothing: it tells the page its article is loaded
        WebView page = (WebView) article.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        // A second of looper time lets the page fill in its source line after the load notice.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(article.findViewById(R.id.sourceHolder).findViewById(R.id.relativeLayout));
        SourceDetailActivity source = screens.startNext(article, SourceDetailActivity.class);

        final RecyclerView list = (RecyclerView) source.findViewById(R.id.recyclerView);
        // 22 rows are the header, a first page of 20 articles and the loading footer.
        waitFor(rows(list, 22));
        View header = list.getChildAt(0);
        assertEquals("Hometown Daily", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("Life and culture close to home.", ((TextView) header.findViewById(R.id.summary)).getText().toString());

        ListGestures.scrollToTheNextPage(list);
        // 26 rows are the header, all 24 articles and the footer; the server confirms 24 when
        // asked for up to 40.
        waitFor(rows(list, 26));
        List<String> articles = StartApp.serverTitles("retrieve_type=by_source&source=hometown&limit=40");
        assertEquals(24, articles.size());
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // Back at the top, the titles read from the list are the server's titles, in the same
        // order.
        assertEquals(articles, StartApp.articleTitles(list, 40));

        list.scrollToPosition(3);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // Position 0 is the header, so adapter position 3 is the third article, index 2.
        click(list.findViewHolderForAdapterPosition(3).itemView);
        assertEquals(articles.get(2), shownTitle(screens.startNext(source, ArticleDetailActivity.class)));
    }

    /**
     * Whether the list holds this count of rows (the header and the loading footer among them).
     */
    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the adapter's count, not the laid-out children, so rows off screen
                // count too.
                return list.getAdapter().getItemCount() == count;
            }
        };
    }
}
