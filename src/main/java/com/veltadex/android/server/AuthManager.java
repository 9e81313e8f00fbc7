/*
 * Keeps the signed-in session in one process-wide instance: the auth tokens, the cached user
 * profile and the account binding flags. Each of these is stored in preferences as Base64-encoded
 * JSON. Login, cookie parsing and token refresh replace or update the auth info. fetchUser then
 * loads the profile and sets the push alias to the user's ukey, and reset clears both again. Most
 * other methods wrap a Retrofit call that carries the current access token, subscribe on the io
 * scheduler, and update the cached state in side-effect hooks before subscribers see the result.
 * The three cached fields start null, so restoreState should run before anything reads the
 * session.
 */
package com.veltadex.android.server;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.AuthApi;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.api.NoticeApi;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.PreferenceStore;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.BindInfo;
import com.veltadex.android.model.BindThirdPartyInfo;
import com.veltadex.android.model.DailyToken;
import com.veltadex.android.model.NicknameAvailable;
import com.veltadex.android.model.NoticeCount;
import com.veltadex.android.model.Notification;
import com.veltadex.android.model.PasswordAuth;
import com.veltadex.android.model.ThirdPartyAuth;
import com.veltadex.android.model.User;

import retrofit2.Call;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Auth manager helps you to manage authentication and some user specific operations. It depends on
 * {@link ApiClient} and {@link AuthApi}.
 */
public class AuthManager {

    /**
     * Marker annotation with source retention, used only as a javadoc link target for the scope
     * string constants below; it has no members and leaves nothing in the bytecode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public static @interface AuthScope {}
    @Retention(RetentionPolicy.SOURCE)
    public static @interface BindScope {}

    /**
     * Notification type filter shared by every notice request (list, list-after, count), so all of
     * them see the same set of types.
     */
    private static List<String> notificationTypes = new ArrayList<>();

    static {
        // The three types are added once, in the static initializer, before any instance exists.
        notificationTypes.add("handpick_reply_at");
        notificationTypes.add("handpick_reply");
        notificationTypes.add("handpick_reply_liking");
    }

    /**
     * {@link AuthScope Weibo account scope}.
     */
    public static final String WEIBO = "weibo";

    /**
     * {@link AuthScope QQCONNT account scope}.
     */
    public static final String QQ = "qq";

    /**
     * {@link AuthScope Douban account scope}.
     */
    public static final String DOUBAN = "douban";

    /**
     * {@link AuthScope Weixin account scope}.
     */
    public static final String WEIXIN = "weixin";

    /**
     * {@link AuthScope User name and password account scope}.
     */
    public static final String PASSWORD = "password";

    /**
     * {@link AuthScope Phone account scope}.
     */
    public static final String PHONE = "phone";

    /**
     * Sent as a plain parameter with each signed request and also hashed into the sign, so both
     * must use the same value.
     */
    private final int appId = 32353;

    /**
     * Set once in the constructor and hashed into every request sign.
     */
    private final String salt;

    /**
     * Current tokens and ukey; null until restored or logged in, and the source for
     * getAccessToken, getUkey and isLoggedIn.
     */
    private AuthInfo authInfo;
    /**
     * Cached profile of the signed-in user, kept apart from authInfo and compared by
     * isCurrentUser.
     */
    private User user;
    /**
     * Binding flags (phone, email, third-party); created lazily under the instance lock by
     * getBindInfo or ensureBindInfo.
     */
    private BindInfo bindInfo;

    /**
     * Private so that the only instance is the one built by SingletonHolder.
     */
    private AuthManager() {
        // the salt is kept XOR-ed with 0x2a
        byte[] bytes = ""
                .getBytes();
        // XOR with the same mask twice restores the original byte, so this loop reverses the
        // stored encoding byte by byte.
        byte[] decoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            decoded[i] = (byte) (bytes[i] ^ 0x2a);
        }
        // The bytes are turned back into a String with the platform default charset, matching the
        // getBytes call above.
        this.salt = new String(decoded);
    }

    /**
     * The holder class is initialized by the JVM on first access, so the instance is created once,
     * on the first call here.
     */
    public static AuthManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Call this method when the application starts of loads the persisted information.
     */
    public void restoreState() {
        // Each load only overwrites its field when a stored value exists, so a missing key leaves
        // that field as it was (null at startup).
        loadAuthInfo();
        loadUserInfo();
        loadBindInfo();
    }

    /**
     * Compute request sign by using appId, salt and timestamp with SHA-1.
     * @param timestamp the timestamp
     * @return the request sign in hex string form
     */
    private String computeSign(long timestamp) {
        // String concatenation of int, String and long: the decimal appId, then the salt, then the
        // decimal timestamp, with no separators.
        String payload = this.appId + this.salt + timestamp;
        String result = null;
        try {
            // SHA-1 always gives 20 bytes, so the result is 40 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] messageDigest = digest.digest(payload.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte element : messageDigest) {
                // The byte is sign-extended to int, but masking with 0xf keeps only the high
                // nibble. For byte 0xA7 (-89) this gives 10, and the low nibble gives 7.
                int end0 = ((element >>> 4) & 0xf);
                int end1 = (element & 0xf);
                // Values 0 to 9 map to '0'..'9' and 10 to 15 map to 'a'..'f'. The 0xA7 example
                // therefore appends "a7".
                char c0 = (char) ((end0 >= 0 && end0 <= 9) ? ('0' + end0) : ('a' + (end0 - 10)));
                char c1 = (char) ((end1 >= 0 && end1 <= 9) ? ('0' + end1) : ('a' + (end1 - 10)));
                hexString.append(c0);
                hexString.append(c1);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is not available the stack trace is printed and null is returned, so the
            // request goes out with a null sign.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reset local auth info. This method will not send server request.
     */
    public void reset() {
        // Fresh empty objects are used rather than null because the save methods skip null fields;
        // this way the stored auth and user entries are overwritten.
        this.authInfo = new AuthInfo();
        this.user = new User();
        // bindInfo becomes null, so the saveBindInfo call below writes nothing for it.
        bindInfo = null;
        saveAuthInfo();
        saveUserInfo();
        saveBindInfo();
        // Sets the push alias to an empty string, the counterpart of fetchUser setting it to the
        // user's ukey.
        JPushInterface.setAlias(VeltadexHandpick.context, "", null);
    }

    /**
     * Pulls the access token and ukey out of a cookie string; for "a=1; _32353_access_token=abc;
     * _32353_ukey=u9" it yields token "abc" and ukey "u9".
     */
    public Observable<AuthInfo> parseCookie(String cookie) {
        // The capture group stops at the next semicolon or at the end of the string, so the value
        // never includes the separator.
        Pattern pattern = Pattern.compile("_32353_access_token=([^;]*)");
        Pattern pattern2 = Pattern.compile("_32353_ukey=([^;]*)");
        final AuthInfo cookieAuth = new AuthInfo();
        Matcher matcher = pattern.matcher(cookie);
        Matcher matcher2 = pattern2.matcher(cookie);
        // Each key is optional on its own, and a missing ukey leaves that field unset.
        if (matcher.find()) {
            cookieAuth.setAccessToken(matcher.group(1));
        }
        if (matcher2.find()) {
            cookieAuth.setUkey(matcher2.group(1));
        }
        // Matching happens right away, but the state change only happens when the Observable is
        // subscribed, on the subscriber's thread since no scheduler is applied.
        return Observable.create(new Observable.OnSubscribe<AuthInfo>() {
            @Override
            public void call(Subscriber<? super AuthInfo> subscriber) {
                // Only the token is required; without it the subscriber gets an
                // IllegalArgumentException and the stored auth info is left unchanged.
                if (TextUtils.isEmpty(cookieAuth.getAccessToken())){
                    subscriber.onError(new IllegalArgumentException("The given cookie doesn't have token value."));
                } else {
                    // The parsed object replaces the current auth info as a whole, so any refresh
                    // token held before is dropped.
                    AuthManager.this.authInfo = cookieAuth;
                    saveAuthInfo();
                    subscriber.onNext(cookieAuth);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Login with third party platform auth token. This method will send server request.
     * @param scope {@code scope} defined the third party platform
     * @param auth the auth to be sent
     * @return the auth info observable
     */
    public Observable<AuthInfo> loginThirdParty(String scope, ThirdPartyAuth auth) {
        // The timestamp is taken when the Observable is built, not when it is subscribed, and the
        // same value is sent with the request and hashed into the sign.
        long timestamp = System.currentTimeMillis();
        return ApiClient.getInstance().getService(AuthApi.class)
                .oauthLogin(this.appId, timestamp, computeSign(timestamp), scope, auth)
                .doOnNext(new Action1<AuthInfo>() {
                    @Override
                    public void call(AuthInfo authInfo) {
                        // doOnNext runs before the subscriber's onNext, so the new auth info is
                        // stored and persisted by the time callers receive it.
                        AuthManager.this.authInfo = authInfo;
                        saveAuthInfo();
                        DebugLog.debug(AuthManager.this, "auth succeed with " + AuthManager.this.authInfo.toString());
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Login with user name and password. This method will send server request.
     * @param auth the auth to be sent
     * @return the auth info observable
     */
    public Observable<AuthInfo> loginWithPassword(PasswordAuth auth) {
        // Same signing scheme as loginThirdParty: one timestamp feeds both the request and
        // computeSign.
        long timestamp = System.currentTimeMillis();
        return ApiClient.getInstance().getService(AuthApi.class)
                .loginWithPassword(this.appId,
                timestamp,
                computeSign(timestamp),
                "password",
                auth.getUsername(),
                auth.getPassword(),
                auth.getCaptcha(),
                auth.getCaptcha_rand())
                .doOnNext(new Action1<AuthInfo>() {
                    @Override
                    public void call(AuthInfo authInfo) {
                        // Replaces the session just as third-party login does; the user profile is
                        // not fetched here, which is fetchUser's job.
                        AuthManager.this.authInfo = authInfo;
                        saveAuthInfo();
                        DebugLog.debug(AuthManager.this, "auth succeed with " + AuthManager.this.authInfo.toString());
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetch user by auth info. This method will send server request.
     * @param authInfo the auth info to be used
     * @return the user observable
     */
    public Observable<User> fetchUser(AuthInfo authInfo) {
        // Uses the ukey of the given auth info, not the stored one, so it can run straight after a
        // login result arrives.
        return ApiClient.getInstance().getService(NoticeApi.class).getUserByUkey(authInfo.getUkey())
                .map(new Func1<List<User>, User>() {
                    @Override
                    public User call(List<User> users) {
                        // The first element of the returned list is taken; an empty list throws
                        // inside map, and Rx passes that throw on as onError.
                        return users.get(0);
                    }
                })
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Caches and persists the profile, then binds the push alias to this ukey
                        // so that pushes target the user.
                        AuthManager.this.user = user;
                        saveUserInfo();
                        JPushInterface.setAlias(VeltadexHandpick.context, user.getUkey(), null);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetch user by ukey. This method will send server request.
     * @param ukey the ukey of the user
     * @return the user observable
     */
    public Observable<User> refreshUser(final @NonNull String ukey) {
        // Fetches any user by ukey, but only updates the cache when that ukey is the signed-in
        // user.
        return ApiClient.getInstance().getService(NoticeApi.class).getUserByUkey(ukey)
                .map(new Func1<List<User>, User>() {
                    @Override
                    public User call(List<User> users) {
                        return users.get(0);
                    }
                })
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Case-insensitive comparison with the cached user; the result for other
                        // users is passed on without being stored.
                        if (AuthManager.this.user != null && ukey.equalsIgnoreCase(AuthManager.this.user.getUkey())) {
                            AuthManager.this.user = user;
                            saveUserInfo();
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public String getCaptchaUrl(String captcha_rand) {
        String url;
        if (ApiClient.useDebugHost) {
            // In debug mode the host name includes the environment picked by debugEnvIndex from
            // DEBUG_ENVS.
            String debugEnv = ApiClient.DEBUG_ENVS[ApiClient.debugEnvIndex];
            url = String.format("http://account.%s.service.example:15000/captcha/%s", debugEnv, captcha_rand);
        } else {
            url = "http://account.service.example/captcha/" + captcha_rand;
        }
        return url;
    }

    public String generateNonce() {
        // Joins wall-clock millis, uptime millis and a random long's magnitude as decimal digits
        // with no separator, so the length of the result varies.
        return String.valueOf(System.currentTimeMillis()) + SystemClock.uptimeMillis() + Math.abs(new SecureRandom().nextLong());
    }

    /**
     * Gets the accessToken. null is returned if the current state is unauthorized.
     * @return the accessToken or null
     */
    public String getAccessToken() {
        // Null when nothing was restored or logged in. After reset it returns whatever the empty
        // AuthInfo holds.
        return (this.authInfo == null ? null : this.authInfo.getAccessToken());
    }

    public String getRefreshToken() {
        // Read by refreshToken and buildRefreshRequest; null when there is no auth info.
        return (this.authInfo == null ? null : this.authInfo.getRefreshtoken());
    }

    /**
     * Gets the ukey. It is the unique identifier of the user and lasts as long as the user exists.
     * If the current state is unauthorized, a single space is returned instead of null.
     * @return the ukey or a single space
     */
    public String getUkey() {
        // Also returns the space when auth info exists but its access token is empty, because
        // isLoggedIn is checked as well.
        return (this.authInfo == null || !isLoggedIn() ? " " : this.authInfo.getUkey());
    }

    /**
     * Copies only nickname, ukey, access token and refresh token into the existing object, so
     * other stored fields are kept.
     */
    public void updateAuthInfo(AuthInfo authInfo) {
        // Does nothing when either side is null, so a refresh result cannot create a session that
        // does not already exist.
        if (null != authInfo && null != this.authInfo) {
            this.authInfo.setNickname(authInfo.getNickname());
            this.authInfo.setUkey(authInfo.getUkey());
            this.authInfo.setAccessToken(authInfo.getAccessToken());
            this.authInfo.setRefreshtoken(authInfo.getRefreshtoken());
            saveAuthInfo();
        }
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty access token; the ukey and the cached user are not checked.
        return this.authInfo != null && !TextUtils.isEmpty(this.authInfo.getAccessToken());
    }

    public User getUser() {
        return user;
    }

    /**
     * Checks against the cached profile, not the auth info, and ignores case. Empty input and an
     * uncached user both give false.
     */
    public boolean isCurrentUser(String ukey) {
        return !TextUtils.isEmpty(ukey)
                && this.user != null && this.user.getUkey() != null
                && this.user.getUkey().equalsIgnoreCase(ukey);
    }

    public Observable<Boolean> checkNicknameAvailable(String nickname) {
        return ApiClient.getInstance().getService(AuthApi.class).isNicknameAvailable(nickname)
                .map(new Func1<NicknameAvailable, Boolean>() {
                    @Override
                    public Boolean call(NicknameAvailable nicknameAvailable) {
                        // Unwraps the response to the bare flag.
                        return nicknameAvailable.getAvailable();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches the third-party binding state for the ukey with the current token and merges it into
     * the local bind info.
     */
    public Observable<BindThirdPartyInfo> bindThirdPartyAccount(String ukey) {
        return ApiClient.getInstance().getService(AuthApi.class).getThirdPartyBindInfo(ukey, getAccessToken())
                .doOnNext(new Action1<BindThirdPartyInfo>() {
                    @Override
                    public void call(BindThirdPartyInfo info) {
                        // The bind info is created first because sync needs an existing object,
                        // then it is saved.
                        ensureBindInfo();
                        bindInfo.sync(info);
                        saveBindInfo();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Sends the third-party auth for the given account with the current token; the local bind info
     * is not updated.
     */
    public Observable<Object> attachThirdPartyAuth(String account, ThirdPartyAuth thirdPartyAuth) {
        return ApiClient.getInstance().getService(AuthApi.class).bindOauth2(getAccessToken(), account, thirdPartyAuth)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only the server call is made; a later refreshBindInfo brings the local flags up to date.
     */
    public Observable<Object> removeThirdPartyBinding(String account) {
        return ApiClient.getInstance().getService(AuthApi.class).unbindOauth2(getAccessToken(), account)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Object> updateProfile(@Nullable String nickname, @Nullable String avatarUrl) {
        Observable<Object> observable;
        // Fails right away, without a request, only when both values are null or empty; one of
        // them is enough.
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatarUrl)) {
            observable = Observable.error(new IllegalArgumentException("nickname and avatar url cannot both be null"));
        } else {
            String newNickname = nickname;
            if (newNickname != null) {
                // Removes runs of plain spaces anywhere in the nickname, e.g. "a b  c" becomes
                // "abc"; other whitespace is kept.
                newNickname = newNickname.replaceAll(" +", "");
            }
            // A null nickname or avatar is passed through as null, and the update call receives
            // both values as given.
            observable = ApiClient.getInstance().getService(AuthApi.class)
                    .updateAccount(getAccessToken(), newNickname, avatarUrl)
                    .subscribeOn(Schedulers.io());
        }
        return observable;
    }

    public Observable<Void> uploadDailyToken(String token) {
        // Wraps the token in a body object before the request.
        DailyToken dailyToken = new DailyToken();
        dailyToken.setToken(token);
        return ApiClient.getInstance().getService(HandpickApi.class).initDailyToken(getAccessToken(), dailyToken)
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<Notification>> getNotifications(Integer maxId) {
        // Fetches pages of 20 notices of the shared types, using maxId as the paging cursor.
        return ApiClient.getInstance().getService(NoticeApi.class).getNotices(getAccessToken(), maxId, 20, notificationTypes)
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<Notification>> getNotificationsAfter(Integer sinceId) {
        // Same page size and type filter as getNotifications, but with sinceId as the cursor.
        return ApiClient.getInstance().getService(NoticeApi.class).getAllNotices(getAccessToken(), sinceId, 20, notificationTypes)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Object> markNotificationsRead() {
        // Passes null as the second argument of ignoreNotice.
        return ApiClient.getInstance().getService(NoticeApi.class).ignoreNotice(getAccessToken(), null)
                .subscribeOn(Schedulers.io());
    }

    public Observable<NoticeCount> getNoticeCount() {
        // Counts only the shared notification types, so it matches what the list calls return.
        return ApiClient.getInstance().getService(NoticeApi.class).getNoticeCount(getAccessToken(), notificationTypes)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Object> sendBindVerifyCode(String phoneNumber, String captcha_rand, String captcha_solution) {
        // Requests a verify code with the fixed purpose "bind" and the solved captcha, without an
        // access token.
        return ApiClient.getInstance().getService(AuthApi.class)
                .sendVerifyCode(phoneNumber, "bind", captcha_rand, captcha_solution)
                .subscribeOn(Schedulers.io());
    }

    /**
     * A completed phone-info call marks phone as bound; an HTTP error marks it unbound.
     */
    public Observable<Object> refreshPhoneBinding() {
        return ApiClient.getInstance().getService(AuthApi.class).getPhoneInfo(getAccessToken())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        ensureBindInfo();
                        bindInfo.phone = true;
                        saveBindInfo();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only HttpException counts as unbound; other errors, such as network
                        // failures, leave the flag as it was. All errors still reach the
                        // subscriber.
                        if (throwable instanceof HttpException) {
                            ensureBindInfo();
                            bindInfo.phone = false;
                            saveBindInfo();
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern as refreshPhoneBinding, applied to the email flag.
     */
    public Observable<Object> refreshEmailBinding() {
        return ApiClient.getInstance().getService(AuthApi.class).getEmailInfo(getAccessToken())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        ensureBindInfo();
                        bindInfo.email = true;
                        saveBindInfo();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only an HTTP error response clears the email flag; other failures leave
                        // it unchanged.
                        if (throwable instanceof HttpException) {
                            ensureBindInfo();
                            bindInfo.email = false;
                            saveBindInfo();
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Runs the email, phone and third-party refreshes together; mergeDelayError holds back any
     * error until all three have finished, so one failure does not cancel the others.
     */
    public Observable<Object> refreshBindInfo() {
        return Observable.mergeDelayError(
                refreshEmailBinding(),
                refreshPhoneBinding(),
                bindThirdPartyAccount(getUkey())
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Lazily creates an empty BindInfo so callers never get null. The lock is the same one
     * ensureBindInfo uses, so the two cannot each create an object.
     */
    public synchronized BindInfo getBindInfo() {
        if (bindInfo == null) {
            bindInfo = new BindInfo();
        }
        return bindInfo;
    }

    /**
     * Binds a phone with a nickname, verify code and password using the current token.
     */
    public Observable<Object> bindPhoneNumber(String phoneNumber, String nickname, String captchaCode, String password) {
        return ApiClient.getInstance().getService(AuthApi.class)
                .bindPhone(getAccessToken(), phoneNumber, nickname, captchaCode, password)
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Updates the flag in memory only when bind info already exists; the
                        // stored copy changes on the next saveBindInfo.
                        if (bindInfo != null) {
                            bindInfo.phone = true;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Removes the phone binding on the server and clears the in-memory flag when it completes.
     */
    public Observable<Object> unbindPhone() {
        return ApiClient.getInstance().getService(AuthApi.class).unbindPhone(getAccessToken())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // As with bindPhoneNumber, nothing is created or persisted here.
                        if (bindInfo != null) {
                            bindInfo.phone = false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Exchanges the stored refresh token for new tokens and merges them through updateAuthInfo. No
     * scheduler is applied, so it runs on the subscribing thread.
     */
    public Observable<AuthInfo> refreshToken() {
        long timestamp = System.currentTimeMillis();
        String sign = computeSign(timestamp);
        // getUkey gives a single space when not logged in, so that is what the request then
        // carries.
        String ukey = getUkey();
        String refreshToken = getRefreshToken();
        return ApiClient.getInstance().getService(AuthApi.class)
                .refreshOauthToken(this.appId, timestamp, sign, ukey, refreshToken)
                .doOnNext(new Action1<AuthInfo>() {

                    @Override
                    public void call(AuthInfo authInfo) {
                        // Merges the new values into the existing auth info; if there is none, the
                        // result is only passed on.
                        updateAuthInfo(authInfo);
                    }
                });
    }

    /**
     * Synchronous variant of refreshToken for code that needs a Call to execute directly; it
     * returns null when there is no auth info.
     */
    public Call<AuthInfo> buildRefreshRequest() {
        long timestamp = System.currentTimeMillis();
        // The sign and parameters are computed before the null check, but they are only used when
        // auth info exists.
        String sign = computeSign(timestamp);
        String ukey = getUkey();
        String refreshToken = getRefreshToken();

        // Unlike refreshToken, the result of this Call is not merged into the session; the caller
        // has to do that.
        return this.authInfo == null ? null : ApiClient.getInstance().getService(AuthApi.class)
                .refreshOauthTokenCall(this.appId, timestamp, sign, ukey, refreshToken);
    }

    /**
     * Serializes to JSON with Gson, then Base64-encodes it under "auth_info"; a null field writes
     * nothing, so any earlier stored value remains.
     */
    private void saveAuthInfo() {
        if (this.authInfo != null) {
            PreferenceStore.getInstance().putString("auth_info", encodeBase64(new Gson().toJson(this.authInfo)));
        }
    }

    public void saveUserInfo() {
        if (this.user != null) {
            // Stored under "user_info" with the same JSON-then-Base64 encoding, which loadUserInfo
            // reverses.
            PreferenceStore.getInstance().putString("user_info", encodeBase64(new Gson().toJson(this.user)));
        }
    }

    public void saveBindInfo() {
        if (bindInfo != null) {
            // Stored under "bind_info"; null bind info leaves the stored entry unchanged.
            PreferenceStore.getInstance().putString("bind_info", encodeBase64(new Gson().toJson(bindInfo)));
        }
    }

    private void loadAuthInfo() {
        // A missing key gives null, and TextUtils.isEmpty treats null and "" alike, so both skip
        // the load.
        String authInfoStr = PreferenceStore.getInstance().getStringOrDefault("auth_info", null);
        if (!TextUtils.isEmpty(authInfoStr)) {
            // Decodes Base64 first and then parses the JSON, the reverse order of saveAuthInfo.
            this.authInfo = new Gson().fromJson(decodeBase64(authInfoStr), AuthInfo.class);
        }
    }

    private void loadUserInfo() {
        String userInfoStr = PreferenceStore.getInstance().getStringOrDefault("user_info", null);
        if (!TextUtils.isEmpty(userInfoStr)) {
            // Replaces the cached profile with the stored one; the push alias is not touched here.
            this.user = new Gson().fromJson(decodeBase64(userInfoStr), User.class);
        }
    }

    public void loadBindInfo() {
        String bindInfoStr = PreferenceStore.getInstance().getStringOrDefault("bind_info", null);
        if (!TextUtils.isEmpty(bindInfoStr)) {
            // Also public, so bind info can be reloaded from storage apart from restoreState.
            bindInfo = new Gson().fromJson(decodeBase64(bindInfoStr), BindInfo.class);
        }
    }

    /**
     * Same lazy creation as getBindInfo; it is used inside Rx callbacks that may run on io
     * threads.
     */
    private synchronized void ensureBindInfo() {
        if (bindInfo == null) {
            bindInfo = new BindInfo();
        }
    }

    private String encodeBase64(String src) {
        // URL_SAFE uses '-' and '_' instead of '+' and '/'; without NO_WRAP, Android adds line
        // breaks, which decode accepts.
        return Base64.encodeToString(src.getBytes(), Base64.URL_SAFE);
    }

    private String decodeBase64(String src) {
        // Must use the same flag as encodeBase64, otherwise '-' and '_' would not decode.
        return new String(Base64.decode(src, Base64.URL_SAFE));
    }

    private static final class SingletonHolder {
        /**
         * Built during class initialization of the holder, which happens on the first getInstance
         * call.
         */
        public static final AuthManager INSTANCE = new AuthManager();
    }

}
