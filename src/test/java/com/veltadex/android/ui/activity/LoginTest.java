/*
 * Tries each way into an account from the login screen against the stub server, checking the
 * resulting toast, the session state, the bound-account flags and, where it applies, the drawer
 * header. Each test opens LoginActivity from a freshly launched main screen through screens and
 * picks a method by its button. It then waits on finished(login), because the server calls return
 * asynchronously. Other tests cover the form's checks and agreement links, favorites uploaded from
 * an older database file, and the web sign-up page whose cookies carry the new session.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.finished;
import static com.veltadex.android.ui.activity.Screens.shows;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.type;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltadex.android.R;
import com.veltadex.android.server.AuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Logging in from the drawer's header: with a password, through a third-party account, or by
 * registering; against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void passwordLoginShowsTheUserInTheDrawer() throws Exception {
        MainActivity main = screens.startFromLauncher();
        assertEquals("请登录", text(main, R.id.menu_nickname));

        LoginActivity login = screens.openLogin(main);
        // Picks the password method among the login options before the form is filled in.
        click(login.findViewById(R.id.loginVeltadex));
        screens.logInWithPassword(login, "reader@example.com", "reader-pass");
        waitFor(finished(login));

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A password login marks the account as bound to an email address.
        assertTrue(AuthManager.getInstance().getBindInfo().email);
        // Back on the main screen the header shows the user, polled because it loads
        // asynchronously.
        screens.returnTo(main);
        waitFor(shows(main, R.id.menu_nickname, "Reader"));
    }

    @Test
    public void favoritesKeptByTheOlderVersionGoToTheServerAtLogin() throws Exception {
        // an install upgraded from the older version keeps its database, favorites in "collection"
        File file = RuntimeEnvironment.getApplication().getDatabasePath("guokrcollection.db");
        // The database file must exist before login. The tables follow the older schema, and the
        // favorite in collection points at the feeds row with the same id 5.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table article (id integer, title text, summary text, page_source text, author text,"
                + " headline_img text, source_name text, date_picked integer, link text, link_v2 text)");
        old.execSQL("create table feeds (id integer, title text, summary text, viewed text, source_name text,"
                + " date_picked integer, headline_img_tb text)");
        old.execSQL("create table article_state (id integer)");
        old.execSQL("create table collection (id integer, date_picked integer)");
        old.execSQL("insert into feeds values (5, 'Paper maps in a digital age', '', '0', '', 1600000000, null)");
        old.execSQL("insert into collection values (5, 1600000000)");
        old.close();

        LoginActivity login = screens.openLogin(screens.startFromLauncher());
        click(login.findViewById(R.id.loginVeltadex));
        screens.logInWithPassword(login, "reader@example.com", "reader-pass");
        waitFor(finished(login));

        // The upload happens after the login screen closes, so this polls until the server's list
        // is the local favorite 5 ahead of 7 and 3, which the stub already holds for this user.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return serverFavorites().equals(Arrays.asList(5, 7, 3));
            }
        });
    }

    @Test
    public void theLoginFormNamesEachMistakeAndLinksTheAgreements() throws Exception {
        LoginActivity login = screens.openLogin(screens.startFromLauncher());
        click(login.findViewById(R.id.loginVeltadex));
        // Each row holds the username, password, captcha and expected toast. Each row fills one
        // more field, so the check for the first empty field fires. The last row shows that the
        // plain name is refused for its format.
        String[][] inputs = {
                {"", "", "", "请填写用户名"},
                {"reader", "", "", "请填写密码"},
                {"reader", "reader-pass", "", "请填写图形验证码"},
                {"reader", "reader-pass", "0000", "用户名格式不正确"}};
        for (String[] input : inputs) {
            type(login, R.id.username, input[0]);
            type(login, R.id.password, input[1]);
            type(login, R.id.captcha, input[2]);
            click(login.findViewById(R.id.login));
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }
        // A well-formed login with the wrong password reaches the server, is turned down there,
        // and leaves no session.
        screens.logInWithPassword(login, "reader@example.com", "wrong-pass");
        waitFor(toastShows("用户名或密码错误"));
        assertFalse(AuthManager.getInstance().isLoggedIn());

        TextView licences = (TextView) login.findViewById(R.id.licences);
        Spanned text = (Spanned) licences.getText();
        // Each entry holds the visible link text and its page's path word, separated by a space.
        for (String page : new String[]{"《用户协议》 agreement", "《隐私政策》 privacy"}) {
            // The span is found at the first character of the link text and clicked directly, as a
            // tap on it would be.
            int start = text.toString().indexOf(page.split(" ")[0]);
            text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(licences);
            Intent browser = shadowOf(login).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals("http://app.example/about/" + page.split(" ")[1] + "/", browser.getStringExtra("url"));
        }
    }

    @Test
    public void aNewDoubanAccountPicksAFreeNicknameAndIsLoggedIn() throws Exception {
        LoginActivity login = screens.openLogin(screens.startFromLauncher());
        click(login.findViewById(R.id.loginDouban));
        // the server knows no user for this account: the register screen takes the nickname
        waitFor(shows(login, R.id.toolbar_title, "创建账号"));
        // The register screen fills in the third-party account's own name as the nickname.
        assertEquals("douban user", text(login, R.id.nickname));

        // The prefilled name is refused on the spot, so its toast is read at once. The taken name
        // is refused by the server, hence the wait.
        click(login.findViewById(R.id.confirm));
        assertEquals("昵称含有不允许的字符", ShadowToast.getTextOfLatestToast());
        type(login, R.id.nickname, "editor");
        click(login.findViewById(R.id.confirm));
        waitFor(toastShows("该昵称已被使用"));
        type(login, R.id.nickname, "Stargazer");
        click(login.findViewById(R.id.confirm));
        // A free nickname registers the account, logs it in and closes the screen.
        waitFor(finished(login));

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Stargazer", AuthManager.getInstance().getUser().getNickname());
    }

    @Test
    public void aKnownWeiboAccountLogsItsUserIn() throws Exception {
        LoginActivity login = screens.openLogin(screens.startFromLauncher());
        click(login.findViewById(R.id.loginWeibo));
        // The stub server knows this account, so login completes without a register step.
        waitFor(finished(login));

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Editor", AuthManager.getInstance().getUser().getNickname());
        assertTrue(AuthManager.getInstance().getBindInfo().weibo);
    }

    @Test
    public void theSignUpPagesCookieLogsTheNewUserIn() throws Exception {
        LoginActivity login = screens.openLogin(screens.startFromLauncher());
        click(login.findViewById(R.id.register));
        // The register button loads the sign-up page into the screen's web view; its last loaded
        // address is where the form is sent.
        WebView page = (WebView) login.findViewById(R.id.webView);
        String signUpUrl = shadowOf(page).getLastLoadedUrl();

        // as the page does in the web view: the user sends its form, the new session comes as
        // cookies, and the page goes to its success address
        HttpURLConnection form = (HttpURLConnection) new URL(signUpUrl.replace("https:", "http:")).openConnection();
        // Redirects are not followed, so the Location header, which holds the page's success
        // address, can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("nickname=Newcomer&phone=13800000000&password=newcomer-pass".getBytes(StandardCharsets.UTF_8));
        // Every Set-Cookie value is stored for the sign-up address. The status line's entry has a
        // null key, which fails equalsIgnoreCase and is skipped.
        for (Map.Entry<String, List<String>> header : form.getHeaderFields().entrySet()) {
            for (String value : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : new ArrayList<String>()) {
                CookieManager.getInstance().setCookie(signUpUrl, value);
            }
        }
        // Reporting the success address as finished lets the screen take the session from the
        // stored cookies; the test then waits for the screen to close.
        shadowOf(page).getWebViewClient().onPageFinished(page, form.getHeaderField("Location"));
        waitFor(finished(login));

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Newcomer", AuthManager.getInstance().getUser().getNickname());
        assertTrue(AuthManager.getInstance().isLoggedIn());
    }

    /**
     * The ids of the logged-in user's favorites on the server, newest first.
     */
    private static List<Integer> serverFavorites() throws IOException {
        List<Integer> ids = new ArrayList<>();
        // The request carries the current access token, so this works only after login.
        for (JsonElement favorite : Screens.api("/handpick/collect.json?access_token="
                + AuthManager.getInstance().getAccessToken()).getAsJsonArray()) {
            ids.add(((JsonObject) favorite).get("pick_id").getAsInt());
        }
        return ids;
    }
}
