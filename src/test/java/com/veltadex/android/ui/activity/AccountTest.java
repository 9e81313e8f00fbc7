/*
 * Drives the account screen of a logged-in user against the stub server that the Screens rule
 * holds. Each test logs in through the drawer's header, opens the account page and acts on its
 * rows and dialogs. It then checks the toasts, the status texts and, through Screens.api, the
 * server's own record. logIn, openAccount and openBindPhone chain so that a test starts from a
 * ready account screen, and confirm answers the dialog shown last. Checks that follow a request
 * poll with waitFor instead of asserting at once. The AuthManager singleton carries the session's
 * access token, which the server queries reuse.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.finished;
import static com.veltadex.android.ui.activity.Screens.shows;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.type;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.veltadex.android.R;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.AuthManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The account screen, opened from the drawer's header by a logged-in user, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void aPickedImageBecomesTheAvatar() throws Exception {
        // the device has a gallery and a crop app
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both fake apps accept image data with the default category, so the picker's gallery
        // intent and the crop intent each resolve to an activity instead of finding none.
        addActivity(packages, "gallery", Intent.ACTION_GET_CONTENT);
        addActivity(packages, "crop", "com.android.camera.action.CROP");
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/picture.png");
        picture.getParentFile().mkdirs();
        // The same fetched bytes go into the picture and later into the crop output, so the stored
        // avatar can be compared with them byte for byte at the end.
        byte[] bytes = AuthManagerTest.fetch("http://" + StubServer.IMAGE_HOST + "/images/any-picture.png");
        Files.write(picture.toPath(), bytes);

        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        click(account.findViewById(R.id.avatarContainer));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.album));
        ShadowActivity shadow = shadowOf(account);
        // the gallery gives the picture, the crop app writes the square it cuts where it is told
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivity();
        // The test writes the bytes to the output path the crop intent names in EXTRA_OUTPUT, as a
        // crop app would, before answering it with RESULT_OK.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), bytes);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor(toastShows("操作成功"));

        // The avatar URL is taken from the server's user record. It must equal the one AuthManager
        // now holds, and fetching it must return exactly the picked bytes.
        String avatarUrl = serverUser("reader").getAsJsonObject("avatar").get("large").getAsString();
        assertEquals(avatarUrl, AuthManager.getInstance().getUser().getAvatarLarge());
        assertArrayEquals(bytes, AuthManagerTest.fetch(avatarUrl));
    }

    @Test
    public void aFreeNicknameReplacesTheOldOne() throws Exception {
        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        click(account.findViewById(R.id.nicknameContainer));
        assertEquals("修改昵称", text(account, R.id.toolbar_title));

        // The stub server is expected to treat Editor as taken, so the first save ends in the
        // name-in-use toast and the edit page stays open for a second try.
        type(account, R.id.nickname, "Editor");
        click(account.findViewById(R.id.save));
        waitFor(toastShows("该昵称已被使用"));
        type(account, R.id.nickname, "Stargazer");
        click(account.findViewById(R.id.save));
        waitFor(toastShows("操作成功"));

        // After a good save, the page returns to the account info title and the server record
        // carries the new nickname.
        waitFor(shows(account, R.id.nickname, "Stargazer"));
        assertEquals("账号信息", text(account, R.id.toolbar_title));
        assertEquals("Stargazer", serverUser("reader").get("nickname").getAsString());
    }

    @Test
    public void aQqAccountIsBoundAndUnboundAfterAsking() throws Exception {
        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        // Binding happens on a single tap with no dialog, while unbinding goes through confirm
        // first.
        assertEquals("绑定", text(account, R.id.qqStatus));

        click(account.findViewById(R.id.qqContainer));
        waitFor(shows(account, R.id.qqStatus, "已绑定"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // serverBindings asks the server itself, so this holds beyond what the screen shows.
        assertTrue(serverBindings().has("qq"));

        click(account.findViewById(R.id.qqContainer));
        confirm("解绑账号");
        waitFor(shows(account, R.id.qqStatus, "绑定"));
        assertEquals("已解除绑定", ShadowToast.getTextOfLatestToast());
        assertFalse(serverBindings().has("qq"));
    }

    @Test
    public void aPhoneIsBoundWithItsVerifyCodeAndUnboundAfterAsking() throws Exception {
        final String phone = "13900000000";
        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        // With a null captcha, openBindPhone types the captcha the server served and the code it
        // sent, so confirming here should succeed.
        Dialog bind = openBindPhone(account, phone, null);
        click(bind.findViewById(R.id.confirm));
        waitFor(shows(account, R.id.phoneStatus, "已绑定"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The bound number is read back from the server's phone info for the current access token.
        assertEquals(phone, Screens.api("/auth/phone/info.json?access_token=" + AuthManager.getInstance().getAccessToken())
                .getAsJsonObject().get("phone").getAsString());

        click(account.findViewById(R.id.phoneContainer));
        confirm("解绑手机号");
        waitFor(shows(account, R.id.phoneStatus, "绑定"));
        assertEquals("已解除绑定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBindPhoneDialogNamesAWrongCaptchaAndAWrongVerifyCode() throws Exception {
        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        // With a wrong captcha no code is sent. The toast names the captcha, and the request
        // button still shows its first label.
        Dialog bind = openBindPhone(account, "13600000000", "wrong");
        waitFor(toastShows("图形验证码错误"));
        assertEquals("发送验证码", text(bind, R.id.requestVerifyCode));

        // The dialog is dismissed so that the next openBindPhone reads a new dialog and a new
        // captcha through getLatestDialog.
        bind.dismiss();
        bind = openBindPhone(account, "13600000000", null);
        type(bind, R.id.verifyCode, "wrong");
        click(bind.findViewById(R.id.confirm));
        waitFor(toastShows("短信验证码错误"));
        assertEquals("绑定", text(account, R.id.phoneStatus));
    }

    @Test
    public void aWeiboAccountOfAnotherUserIsNotBound() throws Exception {
        UserInfoActivity account = openAccount("reader@example.com", "reader-pass");
        // The stub server is expected to report this third-party account as bound to another user.
        // The tap therefore ends in a toast, and no binding is stored.
        click(account.findViewById(R.id.weiboContainer));
        waitFor(toastShows("该账号已被绑定"));
        assertEquals("绑定", text(account, R.id.weiboStatus));
        assertFalse(serverBindings().has("weibo"));
    }

    @Test
    public void anAccountWithoutPasswordKeepsItsOnlySignInUntilItsPhoneBringsOne() throws Exception {
        // a user registered through a Douban account
        MainActivity main = screens.startFromLauncher();
        // Logging in through this third-party button with no existing user leads to the
        // create-account step, where a nickname finishes the registration.
        LoginActivity login = screens.openLogin(main);
        click(login.findViewById(R.id.loginDouban));
        waitFor(shows(login, R.id.toolbar_title, "创建账号"));
        type(login, R.id.nickname, "Wanderer");
        click(login.findViewById(R.id.confirm));
        waitFor(finished(login));
        // the bind info is loaded at the app's next start, by the splash
        UserInfoActivity account = screens.openAccount(screens.startFromLauncher());
        assertEquals("已绑定", text(account, R.id.doubanStatus));

        // Unbinding the only sign-in is refused after the confirm dialog, and the row stays bound.
        click(account.findViewById(R.id.doubanContainer));
        confirm("解绑账号");
        waitFor(toastShows("这是唯一的登录方式，不能解除绑定"));
        assertEquals("已绑定", text(account, R.id.doubanStatus));

        // with no email, binding a phone asks for a password too
        Dialog bind = openBindPhone(account, "13700000000", null);
        // The password fields show for this account. The mismatch toast is read at once, without
        // waitFor, so it is expected before any request goes out.
        assertTrue(bind.findViewById(R.id.password).isShown());
        type(bind, R.id.password, "wanderer-pass");
        type(bind, R.id.passwordConfirm, "wanderer-pas");
        click(bind.findViewById(R.id.confirm));
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.passwordConfirm, "wanderer-pass");
        click(bind.findViewById(R.id.confirm));
        waitFor(shows(account, R.id.phoneStatus, "已绑定"));

        // Once the phone brings a password, the same unbind now succeeds.
        click(account.findViewById(R.id.doubanContainer));
        confirm("解绑账号");
        waitFor(shows(account, R.id.doubanStatus, "绑定"));
    }

    @Test
    public void loggingOutClearsTheSessionAndLeavesTheFavoritesForTheLoggedOutHome() throws Exception {
        final MainActivity main = logIn("reader@example.com", "reader-pass");
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // The drawer item at position 2 is expected to open the favorites page. The wait confirms
        // that its tab shows before the logout.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.favorite_tab) != null && main.findViewById(R.id.favorite_tab).isShown();
            }
        });

        click(main.findViewById(R.id.menu_nickname));
        UserInfoActivity account = screens.startNext(main, UserInfoActivity.class);
        // The logout is expected to show its toast and finish the account screen at once, so both
        // are checked without waiting.
        click(account.findViewById(R.id.logout));
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertTrue(account.isFinishing());

        // returnTo brings main back in front so it can react to the logout made on the account
        // screen.
        screens.returnTo(main);
        waitFor(shows(main, R.id.menu_nickname, "请登录"));
        // the favorites page is left for the home page
        assertTrue(main.findViewById(R.id.main_toolbar_logo).isShown());
        assertFalse(main.findViewById(R.id.favorite_tab).isShown());
        // the stored session is gone too
        AuthManager.getInstance().restoreState();
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void aRequestOnAnEndedSessionLogsOutAndOpensTheLogin() throws Exception {
        MainActivity main = logIn("reader@example.com", "reader-pass");
        // the replies of an article, where the editor's reply waits for a like
        ReplyListActivity replies = screens.start(ReplyListActivity.createIntent(main, 2), ReplyListActivity.class);
        final RecyclerView list = (RecyclerView) replies.findViewById(R.id.reply_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row's like count view may be missing at first, so the wait holds until the
                // first row has it.
                return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.reply_like_count) != null;
            }
        });

        // The server ends the session while the app still holds its token, so the next
        // authenticated request, the like tap, uses a token the server no longer accepts.
        screens.server.endSession(AuthManager.getInstance().getAccessToken());
        Screens.tap(list, list.getChildAt(0).findViewById(R.id.reply_like_count));
        waitFor(toastShows("登录信息失效，请重新登录"));
        assertFalse(AuthManager.getInstance().isLoggedIn());
        // The app is expected to clear its session and start LoginActivity from the reply screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(replies).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts the app from the launcher and logs in with a password from the drawer's header.
     */
    private MainActivity logIn(String username, String password) throws Exception {
        MainActivity main = screens.startFromLauncher();
        LoginActivity login = screens.openLogin(main);
        click(login.findViewById(R.id.loginVeltadex));
        screens.logInWithPassword(login, username, password);
        // finished waits until the login screen closes after the password is accepted. returnTo
        // then resumes main, so callers get main in front.
        waitFor(finished(login));
        screens.returnTo(main);
        return main;
    }

    private UserInfoActivity openAccount(String username, String password) throws Exception {
        return screens.openAccount(logIn(username, password));
    }

    /**
     * Answers the confirm dialog shown last with its positive button, checking its title.
     */
    private static void confirm(String title) {
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(title, text(ask, R.id.dialog_title));
        click(ask.findViewById(R.id.dialog_positive_btn));
    }

    /**
     * Taps the phone row and, in the dialog it opens, types the phone and the captcha (the one
     * shown when null), and asks for a verify code; a code sent is typed in.
     */
    private Dialog openBindPhone(UserInfoActivity account, final String phone, String captcha) throws Exception {
        // The number of captchas served before the tap lets newCaptchaCode pick the one this new
        // dialog loads, not an earlier one.
        int captchasServed = screens.server.getCaptchaCodesServed().size();
        click(account.findViewById(R.id.phoneContainer));
        Dialog bind = ShadowDialog.getLatestDialog();
        type(bind, R.id.phoneNumber, phone);
        String shown = screens.newCaptchaCode(captchasServed);
        type(bind, R.id.captcha, captcha == null ? shown : captcha);
        click(bind.findViewById(R.id.requestVerifyCode));
        // Only the real captcha makes the server send a code. The wait polls the stub server until
        // a code exists for this phone, and that code is then typed in.
        if (captcha == null) {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screens.server.getVerifyCode(phone) != null;
                }
            });
            type(bind, R.id.verifyCode, screens.server.getVerifyCode(phone));
        }
        return bind;
    }

    private static void addActivity(ShadowPackageManager packages, String name, String action) {
        // Each fake app gets a package of its own built from its name. addActivityIfNotPresent
        // keeps a repeated name from being added twice.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception for a malformed type, so it is rethrown
            // unchecked to keep this helper free of a throws clause.
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    private static JsonObject serverUser(String ukey) throws IOException {
        // The user query is filtered by ukey and the first element is taken, so an unknown ukey
        // throws on the empty array instead of returning null.
        return Screens.api("/community/user.json?ukey=" + ukey).getAsJsonArray().get(0).getAsJsonObject();
    }

    /**
     * The logged-in user's third-party accounts on the server.
     */
    private static JsonObject serverBindings() throws IOException {
        // The returned object has a key for each bound service, which is why the tests check it
        // with has.
        return Screens.api("/auth/external_oauth2.json?access_token=" + AuthManager.getInstance().getAccessToken()).getAsJsonObject();
    }
}
