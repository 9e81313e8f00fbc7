package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Links into the app: MagicWindow's mLink to an article, through the splash, and the VIEW link
 * to a category of the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void anMLinkOpensItsArticleOverTheHomeScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://mlink/webswich?articleId=6&articleType=article"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = screens.start(link, SplashActivity.class);
        MainActivity main = screens.start(StartApp.awaitStarted(splash, 100), MainActivity.class);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        final ArticleDetailActivity article = screens.start(intent, ArticleDetailActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shownArticles(article).isEmpty();
            }
        });
        assertEquals("Fixing a bicycle chain on the road", shownArticles(article).get(0).getTitle());
    }

    @Test
    public void aViewLinkWithACategoryOpensThatCategorysTab() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://main?category=life"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.main_child_pager);
        try {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pager.getAdapter().getCount() > 1;
                }
            });
            assertEquals("Life", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

            // the app is open when the next link comes
            controller.newIntent(new Intent(link).setData(Uri.parse("app://main?category=culture")));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Culture", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static List<Article> shownArticles(ArticleDetailActivity article) {
        return ((ArticlePagerAdapter) ((ViewPager) article.findViewById(R.id.viewPager)).getAdapter()).getArticles();
    }
}
