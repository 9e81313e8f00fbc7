/*
 * Seeds the older version's database through its own DAOs, starts the app, and reads the app's
 * article store to check that each old row arrives with its title, link, read mark and favorite
 * flag. kept loads the store into a map by id, so an article that was not moved, or was later
 * cleared, reads as null. A second start after clearing the cache shows that the import does not
 * repeat, while the favorite survives the clearing.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltadex.android.R;
import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.io.db.DBManager;
import com.veltadex.android.guokrcollection.io.db.dao.ArticleDao;
import com.veltadex.android.guokrcollection.io.db.dao.ArticleStateDao;
import com.veltadex.android.guokrcollection.io.db.dao.CollectionDao;
import com.veltadex.android.guokrcollection.io.db.dao.FeedsDao;
import com.veltadex.android.server.ArticleRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The first start after an upgrade from the older version, whose database (guokrcollection.db)
 * the older version's own classes write here.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theOlderVersionsArticlesReadMarksAndFavoritesMoveIntoTheStoreOnce() throws Exception {
        // the older version kept a page it showed, a favorite from its feed and a feed read
        DBManager.getInstance().init(RuntimeEnvironment.getApplication());
        // 90001 is in both article and feeds and has a read mark in article_state, so it must
        // arrive read and with its link_v2.
        Article shown = oldArticle(90001, "Tide tables by hand");
        shown.setLink_v2("http://api.example/handpick/article/90001.html");
        ArticleDao.insert(shown);
        FeedsDao.insert(shown);
        ArticleStateDao.insert(90001);
        // 90002 is only in feeds and collection: a favorite that was never read.
        Article favorite = oldArticle(90002, "Knots for the harbour");
        FeedsDao.insert(favorite);
        CollectionDao.insert(favorite);
        // 90003 has no article_state row; only the viewed flag in feeds marks it read.
        FeedsDao.insert(oldArticle(90003, "Lamps of the lighthouse"));
        FeedsDao.setFeedViewed(90003);

        MainActivity main = screens.startFromLauncher();
        Map<Integer, com.veltadex.android.model.Article> kept = kept();
        assertEquals("Tide tables by hand", kept.get(90001).getTitle());
        assertEquals("http://api.example/handpick/article/90001.html", kept.get(90001).getLink_v2());
        assertTrue(kept.get(90001).isRead());
        assertFalse(kept.get(90001).isFavor());
        assertFalse(kept.get(90002).isRead());
        assertTrue(kept.get(90002).isFavor());
        assertTrue(kept.get(90003).isRead());
        // and the app knows them from its start on
        assertTrue(ArticleRepository.getInstance().isRead(kept.get(90003)));
        assertTrue(ArticleRepository.getInstance().getFavorArticles().contains(kept.get(90002)));

        // the cache cleared stays clear at the next start: the move is done once
        click(Screens.openSettings(main).findViewById(R.id.clean_cache));
        waitFor(toastShows(main.getString(R.string.setting_cache_clean_complete)));
        // If the move ran again, this start would bring the old rows back. Instead the cleared
        // articles stay gone and the favorite remains.
        screens.startFromLauncher();
        kept = kept();
        assertNull(kept.get(90001));
        assertNull(kept.get(90003));
        assertTrue(kept.get(90002).isFavor());
    }

    private static Article oldArticle(int id, String title) {
        Article article = new Article();
        article.setId(id);
        article.setTitle(title);
        article.setSummary("From the older version.");
        article.setSource_name("Hometown Daily");
        // Adding the id keeps each picked time distinct, as in 1600000090001 for id 90001.
        article.setDate_picked(1600000000000L + id);
        article.setHeadline_img_tb("http://img.example/images/old-" + id + ".png");
        return article;
    }

    /**
     * The articles in the app's store by id.
     */
    private static Map<Integer, com.veltadex.android.model.Article> kept() {
        Map<Integer, com.veltadex.android.model.Article> kept = new HashMap<>();
        for (com.veltadex.android.model.Article article
                : ArticleRepository.getInstance().loadLatestFromDb().toBlocking().first()) {
            kept.put(article.getId(), article);
        }
        return kept;
    }
}
