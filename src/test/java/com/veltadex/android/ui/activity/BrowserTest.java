/*
 * Robolectric tests of BrowserActivity and MallActivity against the stub server. An ad card opens
 * the browser on its page, and the page's share bridge leads through the share dialog to a send
 * intent. Links are routed by the web view client: https links load in place, mailto goes to the
 * system, and about:blank closes the browser with a toast. The mall steps back through web history
 * before it closes. follow asks the client's shouldOverrideUrlLoading first and loads the link
 * itself when the client declines, and history entries are pushed onto the shadow web view by
 * hand.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.veltadex.android.R;
import com.veltadex.android.server.AuthManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser and the mall, against the stub server. Robolectric's WebView renders and runs
 * nothing: the test does the page's part (its links, its calls to the share bridge).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The rule supplies screens.server, which the account test logs in against.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void anAdsPageLoadsAndItsShareBridgeSharesThePagesContent() throws Exception {
        MainActivity main = screens.startFromLauncher();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.article_list);
        // Scrolls by half a list height, up to 40 times, until an ad card holder has been bound.
        for (int i = 0; i < 40 && main.findViewById(R.id.home_ad_card_holder) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
        }
        click(main.findViewById(R.id.home_ad_card_holder));
        // startNext returns the activity main started, already of type BrowserActivity.
        BrowserActivity browser = screens.startNext(main, BrowserActivity.class);
        WebView page = (WebView) browser.findViewById(R.id.webView);
        // The ad's page is article 33 on the stub host.
        assertEquals("http://api.example/handpick/article/33.html", shadowOf(page).getLastLoadedUrl());

        // The bridge is fetched by the name the page's script calls it under.
        BrowserActivity.ShareBridge bridge = (BrowserActivity.ShareBridge) shadowOf(page).getJavascriptInterface("VeltadexBridge");
        // The arguments are the title, text, image address and link that the page would pass.
        bridge.share("Bread at dawn", "Warm bread at your door by seven.", "http://img.example/images/bread.png",
                "http://api.example/handpick/article/33.html");
        // Idling the main looper lets the share dialog fragment be committed before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment share = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        // The dialog's "other" choice hands the share on to a system send intent.
        click(share.getDialog().findViewById(R.id.other));
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text extra carries the share's second argument, not its title.
        assertEquals("Warm bread at your door by seven.", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webLinksStayInTheBrowserOtherLinksGoToTheSystemAndTheExitPageClosesIt() throws Exception {
        // the device has a mail app
        IntentFilter mail = new IntentFilter(Intent.ACTION_VIEW);
        // Without an app for mailto, the view intent could not be resolved.
        mail.addDataScheme("mailto");
        Screens.installApp("mail", mail);

        // the account screen's page to change the password
        AuthManagerTest.logIn(screens.server);
        // The app starts after the login, so the account screen has a user.
        MainActivity main = screens.startFromLauncher();
        // openAccount takes the main screen to the user account screen.
        UserInfoActivity account = screens.openAccount(main);
        click(account.findViewById(R.id.passwordContainer));
        BrowserActivity browser = screens.startNext(account, BrowserActivity.class);
        WebView page = (WebView) browser.findViewById(R.id.webView);
        // The password row opens the mobile security page first.
        assertEquals("https://account.example/settings/mobile_security/", shadowOf(page).getLastLoadedUrl());

        // An https link on the same host is loaded inside the web view.
        follow(page, "https://account.example/settings/password/");
        assertEquals("https://account.example/settings/password/", shadowOf(page).getLastLoadedUrl());
        follow(page, "mailto:help@example.com");
        // A mailto link leaves as an ACTION_VIEW intent for the installed mail app, and the
        // browser stays open.
        Intent mailing = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mailing.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mailing.getData());
        assertFalse(browser.isFinishing());

        // the page is done with the password and goes to the exit page
        follow(page, "about:blank");
        // The exit page brings up the browser's toast with this text, and the browser then
        // finishes.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theMallStepsBackThroughItsPagesBeforeClosing() {
        // EXTRA_URL gives the mall its first page.
        MallActivity mall = screens.start(new Intent(RuntimeEnvironment.getApplication(), MallActivity.class)
                .putExtra(BrowserActivity.EXTRA_URL, "http://img.example/mall/"), MallActivity.class);
        WebView page = (WebView) mall.findViewById(R.id.webView);
        // the pages the engine has loaded: the first, then the one a link opens
        ShadowWebView engine = shadowOf(page);
        // The shadow web view keeps no history of its own, so each loaded page is pushed as an
        // entry.
        engine.pushEntryToHistory(engine.getLastLoadedUrl());
        follow(page, "http://img.example/mall/bread/");
        engine.pushEntryToHistory(engine.getLastLoadedUrl());

        // The first back press goes one entry back, to the first page, and the mall stays open.
        mall.onBackPressed();
        assertEquals("http://img.example/mall/", page.getUrl());
        assertFalse(mall.isFinishing());
        // With only the first entry left, back closes the mall.
        mall.onBackPressed();
        assertTrue(mall.isFinishing());
    }

    /**
     * The page opens a link.
     */
    private static void follow(WebView page, String url) {
        // When the client does not take the link, the web view would load it, so the test loads
        // it.
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
        }
        // Idling the main looper lets whatever the client posted run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
