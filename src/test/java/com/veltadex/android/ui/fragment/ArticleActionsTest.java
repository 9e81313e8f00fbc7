/*
 * Drives liking, favoriting and sharing on the article detail page with the ArticlePages and
 * StartApp helpers, checking both the views and what the stub server then reports. Most tests
 * start the app from its launcher intent, open a card from the home list and act on the page the
 * detail activity's pager shows. settle moves the clock on so the network replies arrive. Server
 * state is read back over plain HTTP through fetch, which unwraps the response's "result" member.
 * ArticleContentTest reuses the share helper.
 */
package com.veltadex.android.ui.fragment;

import static com.veltadex.android.ui.activity.ArticlePages.card;
import static com.veltadex.android.ui.activity.ArticlePages.carouselPage;
import static com.veltadex.android.ui.activity.ArticlePages.pager;
import static com.veltadex.android.ui.activity.ArticlePages.swipeToNext;
import static com.veltadex.android.ui.activity.ArticlePages.webView;
import static com.veltadex.android.ui.activity.ArticlePages.logIn;
import static com.veltadex.android.ui.activity.ArticlePages.settle;
import static com.veltadex.android.ui.activity.ArticlePages.shownPage;
import static com.veltadex.android.ui.activity.ArticlePages.startDetail;
import static com.veltadex.android.ui.activity.ArticlePages.tap;
import static com.veltadex.android.ui.activity.ArticlePages.toFront;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltadex.android.R;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.LoginActivity;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.dialog.ShareDialogFragment;
import com.veltadex.android.ui.view.FavorView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Liking, favoriting and sharing the article shown, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {

    /**
     * Screens supplies the server that logIn is given, for the tests that act as a signed-in user.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void likingAndUnlikingChangeTheCountAndTheServerKeepsIt() throws Exception {
        // Logging in first is needed: the logged-out test below shows that a favor tap then leads
        // to LoginActivity.
        logIn(screens.server);
        ArticleDetailActivity detail = openFromHome("Paper maps in a digital age");
        TextView like = likeView(shownPage(detail));
        // The count text is trimmed and only its digits are compared.
        assertEquals("0", like.getText().toString().trim());

        like.performClick();
        settle(1000);
        // The toast is compared exactly as the app shows it, after a second of settling for the
        // server's reply.
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", like.getText().toString().trim());
        // The server's like count for article 5 must follow the view, so the change is stored and
        // not only drawn.
        assertEquals(1, serverArticle(5).get("likings_count").getAsInt());

        like.performClick();
        settle(1000);
        assertEquals("取消点赞成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", like.getText().toString().trim());
        // A second tap brings both sides back to zero, so the control toggles and does not add
        // again.
        assertEquals(0, serverArticle(5).get("likings_count").getAsInt());
    }

    @Test
    public void favoritingAndUnfavoritingAgreeWithTheServer() throws Exception {
        logIn(screens.server);
        ArticleDetailActivity detail = openFromHome("How bees agree on a new home");
        FavorView favor = favorView(shownPage(detail));
        assertFalse(favor.isFavored());

        favor.performClick();
        settle(1000);
        assertTrue(favor.isFavored());
        // The server lists favorites latest first, so the new article 4 comes before 7 and 3,
        // which were favorited already.
        assertEquals(listOf(4, 7, 3), serverFavorites());

        favor.performClick();
        settle(1000);
        assertFalse(favor.isFavored());
        // Removing 4 leaves the earlier favorites in their previous order.
        assertEquals(listOf(7, 3), serverFavorites());
    }

    @Test
    public void favoritingLoggedOutAsksToLogIn() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        FavorView favor = favorView(shownPage(detail));
        // tap returns the intent the tap started; the favor state staying off shows that no
        // favorite was made.
        assertEquals(LoginActivity.class.getName(), tap(detail, favor).getComponent().getClassName());
        assertFalse(favor.isFavored());
    }

    @Test
    public void shareButtonShowsThePlatformsAndAPlatformTellsTheResult() throws Exception {
        ArticleDetailActivity detail = openFromHome("How bees agree on a new home");
        View dialog = share(detail);
        // Each of the six share targets must be visible, not merely present in the dialog's
        // layout.
        for (int id : new int[]{R.id.moments, R.id.wechat, R.id.weibo, R.id.qq, R.id.youdao, R.id.other}) {
            assertTrue(dialog.findViewById(id).isShown());
        }
        dialog.findViewById(R.id.weibo).performClick();
        settle(200);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // Once a platform is chosen and its success toast shown, no fragment is left under the
        // dialog's tag.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG));

        // the other apps get the title and the link
        Intent send = tap(detail, share(detail).findViewById(R.id.other));
        // The "other" target hands the system an ACTION_SEND intent; its text is the title, a
        // space and the article's page on the stub host, id 4 here.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("How bees agree on a new home http://" + StubServer.API_HOST + "/handpick/article/4.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adPageSharesWhatItsPageSets() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        // The detail page is opened from the carousel entry with this title, not from a list card.
        ArticleDetailActivity detail = startDetail(tap(main, carouselPage(main, "The dance of the bees")));
        // The next pager page is the ad, whose web page reports its share content through the
        // bridge.
        swipeToNext(pager(detail));
        // the ad's page tells the app what to share
        WebView webView = webView(shownPage(detail));
        ((ArticleDetailBaseFragment.WebBridge) shadowOf(webView).getJavascriptInterface("VeltadexBridge"))
                .setShareContent("Bread at dawn", "Order by six, eat by seven.", null, "http://img.example/bakery");

        // Of the four values set through the bridge, only the description reaches EXTRA_TEXT.
        Intent send = tap(detail, share(detail).findViewById(R.id.other));
        assertEquals("Order by six, eat by seven.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Taps the share button of the shown page; returns the share dialog's view.
     */
    static View share(ArticleDetailActivity detail) throws InterruptedException {
        // Each pager page has its own toolbar, so the share button is looked up in the shown
        // page's view.
        Toolbar toolbar = (Toolbar) shownPage(detail).getView().findViewById(R.id.toolbar);
        toFront(detail);
        toolbar.findViewById(R.id.share).performClick();
        DialogFragment dialog = null;
        // Polls up to 100 times, 50 ms apart, until the fragment under ShareDialogFragment.TAG
        // exists, has its Dialog and that dialog is showing.
        for (int i = 0; i < 100 && (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()); i++) {
            settle(50);
            dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
        }
        // The callers find the platform buttons by id in the decor view of the dialog's window.
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static ArticleDetailActivity openFromHome(String title) throws InterruptedException {
        MainActivity main = StartApp.startFromLauncher();
        return startDetail(tap(main, card(main, R.id.article_list, title)));
    }

    /** The like count at the bottom bar: the reply editor shows the text field, replies, likes, send. */
    private static TextView likeView(ArticleDetailBaseFragment page) {
        // Index 2 is the third child in the order the comment lists, the like count.
        return (TextView) ((ViewGroup) page.getView().findViewById(R.id.reply_editor)).getChildAt(2);
    }

    private static FavorView favorView(ArticleDetailBaseFragment page) {
        Toolbar toolbar = (Toolbar) page.getView().findViewById(R.id.toolbar);
        // The favor control is the action view of the toolbar menu's favor item, not a view in the
        // page layout.
        return (FavorView) toolbar.getMenu().findItem(R.id.favor).getActionView();
    }

    private static JsonObject serverArticle(int id) throws IOException {
        // Queried by pick_id, the server answers with an array whose first entry is that article.
        return fetch("/handpick/v2/article.json?pick_id=" + id).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** The ids of the user's favorites on the server, latest first. */
    private static List<Integer> serverFavorites() throws IOException {
        List<Integer> ids = new ArrayList<>();
        // The access token of the session logIn opened selects whose favorites are listed.
        JsonArray favorites = fetch("/handpick/collect.json?access_token=" + AuthManager.getInstance().getAccessToken()).getAsJsonArray();
        for (JsonElement favorite : favorites) {
            ids.add(favorite.getAsJsonObject().get("pick_id").getAsInt());
        }
        return ids;
    }

    private static JsonElement fetch(String path) throws IOException {
        try (Reader reader = new InputStreamReader(new URL("http://" + StubServer.API_HOST + path).openStream(), StandardCharsets.UTF_8)) {
            // Both callers treat the returned "result" member as a JSON array.
            return new JsonParser().parse(reader).getAsJsonObject().get("result");
        }
    }

    private static List<Integer> listOf(Integer... ids) {
        // Builds a list of the given ids in order, for comparison with the one serverFavorites
        // returns.
        List<Integer> list = new ArrayList<>();
        for (Integer id : ids) {
            list.add(id);
        }
        return list;
    }
}
