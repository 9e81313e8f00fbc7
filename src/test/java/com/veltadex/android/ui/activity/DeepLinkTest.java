/*
 * Tests entering the app through links. A handpick link with an article id resolves to the splash,
 * which starts MainActivity, which then starts ArticleDetailActivity for that article. An article
 * opened by id with the stub server stopped shows a network error toast. A handpick home link with
 * a category selects that tab, both when MainActivity starts and when a second link reaches it
 * through newIntent. browse resolves each link through the package manager as the system does,
 * checks which activity takes it and that the activity is exported, then makes the intent
 * explicit.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.veltadex.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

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
        // The link asks for article 6.
        Intent link = browse("handpick://link/webswich?articleId=6&articleType=article", SplashActivity.class);
        SplashActivity splash = screens.start(link, SplashActivity.class);
        // awaitStarted waits, up to 100 tries, for the intent the splash starts, and MainActivity
        // is built from it.
        MainActivity main = screens.start(StartApp.awaitStarted(splash, 100), MainActivity.class);

        // MainActivity passes the link's article on by starting the detail screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        ArticleDetailActivity article = screens.start(intent, ArticleDetailActivity.class);
        // Article 6 is the bicycle chain article on the stub server.
        assertEquals("Fixing a bicycle chain on the road", Screens.shownTitle(article));
    }

    @Test
    public void anArticleOpenedByIdWhileTheServerIsGoneSaysTheNetworkFailed() throws Exception {
        // Stopping the server makes the article load by id fail.
        StubServer.stop();
        screens.start(ArticleDetailActivity.createIntentForId(RuntimeEnvironment.getApplication(), 6), ArticleDetailActivity.class);
        // waitFor polls until this toast shows.
        waitFor(Screens.toastShows("网络错误，请稍后再试"));
    }

    @Test
    public void aViewLinkWithACategoryOpensThatCategorysTab() throws Exception {
        Intent link = browse("handpick://home?category=life", MainActivity.class);
        MainActivity main = screens.start(link, MainActivity.class);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.main_child_pager);
        // The tabs come from the server, so the test waits until more than one category is there.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() > 1;
            }
        });
        assertEquals("Life", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // the app is open when the next link comes
        Screens.controller(main).newIntent(new Intent(link).setData(Uri.parse("handpick://home?category=culture")));
        // Idling lets the tab switch run before the current page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Culture", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /**
     * A link as a browser sends it: an implicit VIEW intent, resolved to the activity that the
     * manifest names for it.
     */
    private static Intent browse(String uri, Class<?> screen) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit intent, as the system
        // requires.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(screen.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);
        // Naming the class makes the intent explicit, so it starts the activity the manifest
        // chose.
        return link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }
}
