package com.veltadex.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.PasswordAuth;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.fragment.ArticleDetailBaseFragment;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Steps of reading articles, shared by the article page tests: open a card of a list as a tap
 * does, find the page shown, let the web view report its page loaded, swipe the pager.
 */
public class ArticlePages {

    /**
     * The address of the article's page on the stub server.
     */
    public static String pageUrl(int id) {
        return "http://" + StubServer.API_HOST + "/handpick/article/" + id + ".html";
    }

    /**
     * Lets the app's io threads and the main looper (its clock too) run for about the given time.
     */
    public static void settle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Logs the reader in as the login screen does: the captcha image shown for the nonce, its code
     * typed, then the user fetched.
     */
    public static void logIn(StubServer server) throws IOException {
        String captchaRand = AuthManager.getInstance().generateNonce();
        new URL(AuthManager.getInstance().getCaptchaUrl(captchaRand)).openStream().close();
        PasswordAuth auth = new PasswordAuth();
        auth.setUsername("reader@example.com");
        auth.setPassword("reader-pass");
        auth.setCaptcha(server.getCaptchaCode(captchaRand));
        auth.setCaptcha_rand(captchaRand);
        AuthInfo authInfo = AuthManager.getInstance().loginWithPassword(auth).toBlocking().single();
        AuthManager.getInstance().fetchUser(authInfo).toBlocking().single();
    }

    /**
     * The card of the list (a RecyclerView) on screen showing this title, scrolling the list down
     * to it.
     */
    public static View card(Activity activity, int listId, String title) {
        RecyclerView list = shownView(activity.getWindow().getDecorView(), listId);
        for (int scrolls = 0; scrolls < 30; scrolls++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                for (int id : StartApp.TITLE_IDS) {
                    View view = list.getChildAt(i).findViewById(id);
                    if (view != null && title.equals(((TextView) view).getText().toString())) {
                        return list.getChildAt(i);
                    }
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * The view of this id that is on screen (pagers keep their neighbour pages aside).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shownView(View view, int id) {
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View shown = shownView(((ViewGroup) view).getChildAt(i), id);
            if (shown != null) {
                return (T) shown;
            }
        }
        return null;
    }

    /**
     * The page of the home carousel showing this title.
     */
    public static View carouselPage(MainActivity main, String title) {
        ViewGroup pages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.home_carousel_pager)).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView pageTitle = (TextView) pages.getChildAt(i).findViewById(R.id.carousel_title);
            if (title.equals(pageTitle.getText().toString())) {
                return pages.getChildAt(i);
            }
        }
        throw new AssertionError("no carousel page " + title);
    }

    /**
     * The activity comes to the front as the system brings it there: the others resumed pause,
     * so that the app's navigation and share messages reach this one alone.
     */
    public static <T extends Activity> T toFront(T activity) {
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed != activity) {
                Screens.controller(resumed).pause();
            }
        }
        if (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.PAUSED) {
            Screens.controller(activity).resume();
        }
        return activity;
    }

    /**
     * Taps the view and returns the activity it starts, waiting for the app's work. (Activities
     * left running here, the splash among them, take the app's navigation messages too: what they
     * started before is let go first.)
     */
    public static Intent tap(Activity activity, View view) throws InterruptedException {
        toFront(activity);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        view.performClick();
        return nextStarted(activity);
    }

    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            settle(50);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("nothing started from " + activity);
        }
        return intent;
    }

    /**
     * Starts the article page with the intent, as the system does, and waits for its articles.
     */
    public static ArticleDetailActivity startDetail(Intent intent) throws InterruptedException {
        ArticleDetailActivity detail = toFront(Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get());
        ViewPager pager = pager(detail);
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            settle(50);
        }
        settle(200);
        return detail;
    }

    public static ViewPager pager(Activity detail) {
        return (ViewPager) detail.findViewById(R.id.viewPager);
    }

    /**
     * The page the user sees.
     */
    public static ArticleDetailBaseFragment shownPage(ArticleDetailActivity detail) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ArticleDetailBaseFragment && fragment.getUserVisibleHint()
                    && fragment.isResumed()) {
                return (ArticleDetailBaseFragment) fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    public static WebView webView(Fragment page) {
        return (WebView) page.getView().findViewById(R.id.webView);
    }

    /**
     * The article of the page the user sees.
     */
    public static Article shownArticle(ArticleDetailActivity detail) {
        return (Article) shownPage(detail).getArguments().getSerializable("key_article");
    }

    /**
     * The address the shown page's web view loaded last (a page or a call into it).
     */
    public static String shownUrl(ArticleDetailActivity detail) {
        return webView(shownPage(detail)).getUrl();
    }

    /**
     * The shown page's web view tells its client the article's page is loaded (Robolectric's web
     * view loads nothing), then the page's delayed work runs.
     */
    public static void pageLoaded(ArticleDetailActivity detail) throws InterruptedException {
        WebView webView = webView(shownPage(detail));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl(shownArticle(detail).getId()));
        settle(1000);
    }

    /**
     * A user's swipe to the next page.
     */
    public static void swipeToNext(ViewPager pager) throws InterruptedException {
        swipe(pager, -1);
    }

    public static void swipeToPrevious(ViewPager pager) throws InterruptedException {
        swipe(pager, 1);
    }

    private static void swipe(ViewPager pager, int direction) throws InterruptedException {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        settle(500);
    }
}
