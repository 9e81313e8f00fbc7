/*
 * Drives the account layer against the stub server provided by the Screens rule: password login
 * with a captcha, session restore, token refresh, nickname checks and an avatar upload. Each test
 * first restores state as the application does at start, and most log in through logIn, which the
 * push tests reuse. Observables are waited on with toBlocking or a TestSubscriber with a timeout;
 * the avatar upload instead pumps the main looper until it ends.
 */
package com.veltadex.android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.veltadex.android.AppSettings;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.Error;
import com.veltadex.android.model.PasswordAuth;
import com.veltadex.android.model.User;
import com.veltadex.android.ui.activity.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.observers.TestSubscriber;
import stubserver.StubServer;

/**
 * The account layer against the stub server, reached through the JVM's proxy settings, called as
 * the login, nickname and account screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    /**
     * The rule supplies the stub server used by logIn and passwordAuth.
     */
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void startApp() {
        // as the application starts
        AppSettings.init(RuntimeEnvironment.getApplication());
        // Settings must be initialised before the session is restored.
        AuthManager.getInstance().restoreState();
    }

    @Test
    public void passwordLoginChecksThePasswordAndTheSessionOutlivesARestart() throws IOException {
        TestSubscriber<AuthInfo> wrong = new TestSubscriber<>();
        // The wrong password is sent with a correct captcha, so the failure comes from the
        // password check alone.
        AuthManager.getInstance().loginWithPassword(passwordAuth(screens.server, "wrong-pass")).subscribe(wrong);
        wrong.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // The error code is read from the first error event; a login that never failed would throw
        // here instead.
        assertEquals("290023", Error.parseErrorCode(wrong.getOnErrorEvents().get(0)));
        assertFalse(AuthManager.getInstance().isLoggedIn());

        User user = logIn(screens.server);
        String accessToken = AuthManager.getInstance().getAccessToken();
        assertEquals("Reader", user.getNickname());
        assertTrue(AuthManager.getInstance().isLoggedIn());

        // a change never saved is lost when the process ends; the saved session comes back
        AuthManager.getInstance().getUser().setNickname("Unsaved");
        // Running init and restoreState again does what a restart would, so only the saved state
        // survives.
        AppSettings.init(RuntimeEnvironment.getApplication());
        AuthManager.getInstance().restoreState();
        assertEquals("Reader", AuthManager.getInstance().getUser().getNickname());
        assertEquals("reader", AuthManager.getInstance().getUser().getUkey());
        assertEquals(accessToken, AuthManager.getInstance().getAccessToken());
        // The restored token still authorises requests: the notice count comes back as the stub
        // server reports it.
        assertEquals(2, AuthManager.getInstance().getNoticeCount().toBlocking().single().getUnreadCount());
    }

    @Test
    public void aSessionSavedWithoutItsUserStillRefreshesItsBindInfo() throws IOException {
        // the password is taken, and the process ends before the user's profile comes back
        AuthManager.getInstance().loginWithPassword(passwordAuth(screens.server, "reader-pass")).toBlocking().single();
        // Clearing the user field reproduces a session saved before the profile arrived.
        ReflectionHelpers.setField(AuthManager.getInstance(), "user", null);
        AuthManager.getInstance().restoreState();

        // as the splash does for a saved session
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        AuthManager.getInstance().refreshBindInfo().subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // The bind info is refreshed even with no user loaded.
        assertTrue(AuthManager.getInstance().getBindInfo().email);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() throws IOException {
        logIn(screens.server);
        String expired = AuthManager.getInstance().getAccessToken();
        // The server now rejects the old token, so the next request must go through a refresh.
        screens.server.expireAccessToken(expired);

        // The call still succeeds and a new access token replaces the expired one, while the
        // session stays logged in.
        assertEquals(2, AuthManager.getInstance().getNoticeCount().toBlocking().single().getUnreadCount());
        assertNotEquals(expired, AuthManager.getInstance().getAccessToken());
        assertTrue(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void aFreeNicknameIsTakenAndThenNoLongerFree() throws IOException {
        logIn(screens.server);
        // A nickname the server already holds reads as unavailable.
        assertFalse(AuthManager.getInstance().checkNicknameAvailable("editor").toBlocking().single());

        final String nickname = "Stargazer";
        AuthManager.getInstance().checkNicknameAvailable(nickname)
                .flatMap(new Func1<Boolean, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(Boolean available) {
                        // The profile is only updated when the name is free; otherwise the chain
                        // ends in an error and single() throws.
                        return available ? AuthManager.getInstance().updateProfile(nickname, null)
                                : Observable.error(new IllegalArgumentException("Nickname is unavailable!"));
                    }
                })
                .toBlocking().single();

        assertFalse(AuthManager.getInstance().checkNicknameAvailable(nickname).toBlocking().single());
        // The nickname is read back from the server, not from local state.
        assertEquals(nickname, AuthManager.getInstance().refreshUser("reader").toBlocking().single().getNickname());
    }

    @Test
    public void anUploadedAvatarBecomesTheUsersAvatar() throws Exception {
        logIn(screens.server);
        File avatar = File.createTempFile("avatar", ".png");
        // The picture comes from the stub server's image host, so the later byte comparison has a
        // known source.
        byte[] bytes = fetch("http://" + StubServer.IMAGE_HOST + "/images/any-picture.png");
        Files.write(avatar.toPath(), bytes);

        final String[] avatarUrl = new String[1];
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        Uploader.getInstance().upload(avatar)
                .flatMap(new Func1<Uploader.UploadResult, Observable<?>>() {
                    @Override
                    public Observable<?> call(Uploader.UploadResult uploadResult) {
                        // The upload response is JSON whose "result" field holds the new image
                        // URL, which then becomes the avatar.
                        avatarUrl[0] = new JsonParser().parse(uploadResult.getResponse().toString())
                                .getAsJsonObject().get("result").getAsString();
                        return AuthManager.getInstance().updateProfile(null, avatarUrl[0]);
                    }
                })
                .subscribe(subscriber);
        // the upload's completion is posted to the main thread
        for (int i = 0; i < 200 && subscriber.getCompletions() == 0 && subscriber.getOnErrorEvents().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        subscriber.assertNoErrors();
        subscriber.assertCompleted();

        assertEquals(avatarUrl[0], AuthManager.getInstance().refreshUser("reader").toBlocking().single().getAvatarLarge());
        // The avatar URL serves the same bytes that were uploaded.
        assertArrayEquals(bytes, fetch(avatarUrl[0]));
    }

    private static PasswordAuth passwordAuth(StubServer server, String password) throws IOException {
        // the login screen shows the captcha image for its nonce, and the user types its code
        String captchaRand = AuthManager.getInstance().generateNonce();
        fetch(AuthManager.getInstance().getCaptchaUrl(captchaRand));
        PasswordAuth auth = new PasswordAuth();
        auth.setUsername("reader@example.com");
        auth.setPassword(password);
        // The stub server gives the code for this nonce, as a user reading the image would type
        // it.
        auth.setCaptcha(server.getCaptchaCode(captchaRand));
        auth.setCaptcha_rand(captchaRand);
        return auth;
    }

    /**
     * Logs the reader in as the login screen does (password, captcha), without its bind-info refresh.
     */
    public static User logIn(StubServer server) throws IOException {
        // fetchUser is chained after the login, so the returned user is loaded from the new
        // session.
        return AuthManager.getInstance().loginWithPassword(passwordAuth(server, "reader-pass"))
                .flatMap(new Func1<AuthInfo, Observable<User>>() {
                    @Override
                    public Observable<User> call(AuthInfo authInfo) {
                        return AuthManager.getInstance().fetchUser(authInfo);
                    }
                })
                .toBlocking().single();
    }

    public static byte[] fetch(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when a read fails.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
