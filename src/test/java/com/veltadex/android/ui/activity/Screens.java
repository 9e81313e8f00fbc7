package com.veltadex.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veltadex.android.R;
import com.veltadex.android.core.database.DBManager;
import com.veltadex.android.core.hotfix.HotfixManager;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.CalendarServer;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;

import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.app.ApplicationLike;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import stubserver.StubServer;

/**
 * A test's stub server, the screens it starts (the app's own intents) and the taps, typing and
 * waiting a user does on them. Each test runs the app as a new install in a new process: before
 * it the server starts afresh and the app is pointed at it; after it the user leaves the app and
 * its process ends (every screen still open closes, so that no later test's posts on the bus reach
 * it), the user is logged out and the server stops.
 */
public class Screens extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Exception {
        newProcess();
        server = StubServer.start();
        server.useAsProxy();
    }

    /**
     * Robolectric keeps static state from test to test: what the app's singletons kept of an
     * earlier process goes, as with the end of that process (the store's database handles, which
     * point into an earlier install's files, and its articles and read marks; the favorites; the
     * splashes; FileProvider's roots). Tinker, installed at the first process's start with that
     * process's application, is installed as this process's start does.
     */
    public static void newProcess() {
        ReflectionHelpers.setField(DBManager.getInstance(), "readableDatabase", null);
        ReflectionHelpers.setField(DBManager.getInstance(), "writableDatabase", null);
        renew(ArticleRepository.getInstance());
        renew(SplashServer.getInstance());
        FavoriteServer.getInstance().reset();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(Tinker.class, "sInstance", null);
        ReflectionHelpers.setField(HotfixManager.getInstance(), "installed", false);
        HotfixManager.getInstance().install(
                (ApplicationLike) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "applicationLike"));
    }

    /**
     * The singleton's fields become those of a new one.
     */
    private static void renew(Object singleton) {
        Object fresh = ReflectionHelpers.callConstructor(singleton.getClass());
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(singleton, field.getName(), ReflectionHelpers.getField(fresh, field.getName()));
            }
        }
    }

    @Override
    protected void after() {
        // what the screens began runs on while the user stays a moment (the home list tells its
        // load done after 500 ms, the article page binds its ad after 500 ms), and the calendar
        // images a list began to draw are done (an image arriving once the test has ended would
        // never be taken, and no later test could draw that calendar)
        List<?> drawing = ReflectionHelpers.getField(CalendarServer.getInstance(), "pendingIds");
        for (int i = 0; i < 100 && (i < 20 || !drawing.isEmpty()); i++) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(25));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        closeScreens(true);
        // what the app began on closing runs (a bus subscription made there, FavoriteServer's at
        // MainActivity's stop, otherwise never takes a message)
        shadowOf(Looper.getMainLooper()).idle();
        AuthManager.getInstance().reset();
        StubServer.stop();
        StubServer.clearProxy();
    }

    /**
     * The controller that started the activity, to take it on through its lifecycle as the
     * system does.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) ReflectionHelpers.getField(Shadow.extract(activity), "controller");
    }

    MainActivity startFromLauncher() throws InterruptedException {
        closeScreens(false);
        return StartApp.startFromLauncher();
    }

    <T extends Activity> T start(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the screen the activity last asked for, checking it is of the type.
     */
    <T extends Activity> T startNext(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(intent, type);
    }

    /**
     * The title of the article an article page shows, once its articles are loaded.
     */
    static String shownTitle(ArticleDetailActivity detail) throws Exception {
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
        return ((ArticlePagerAdapter) pager.getAdapter()).getArticles().get(pager.getCurrentItem()).getTitle();
    }

    /**
     * Leaves the screens above the activity and comes back to it.
     */
    void returnTo(Activity activity) {
        closeScreens(false);
        // restart() starts it again (onStart) too
        controller(activity).pause().stop().restart().resume();
    }

    /**
     * Ends the screens that finished (or all those open), as the system does.
     */
    private static void closeScreens(boolean all) {
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (all || activity.isFinishing()) {
                    controller(activity).close();
                }
            }
        }
    }

    /**
     * Taps the drawer's header as a logged-out user and starts the screen it opens.
     */
    LoginActivity openLogin(MainActivity main) {
        click(main.findViewById(R.id.menu_nickname));
        return startNext(main, LoginActivity.class);
    }

    /**
     * Taps the drawer's header as a logged-in user and starts the screen it opens, once it shows
     * the phone's state.
     */
    UserInfoActivity openAccount(MainActivity main) throws Exception {
        click(main.findViewById(R.id.menu_nickname));
        final UserInfoActivity account = startNext(main, UserInfoActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(account, R.id.phoneStatus).length() > 0;
            }
        });
        return account;
    }

    /**
     * Fills the password login form, reading the captcha off the image it shows, and taps login.
     */
    void logInWithPassword(LoginActivity login, String username, String password) throws Exception {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        type(login, R.id.captcha, newCaptchaCode(0));
        click(login.findViewById(R.id.login));
    }

    /**
     * The code of the captcha image a screen shows, once the server has served more than the
     * count of images it had served before.
     */
    String newCaptchaCode(final int servedBefore) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getCaptchaCodesServed().size() > servedBefore;
            }
        });
        List<String> codes = server.getCaptchaCodesServed();
        return codes.get(codes.size() - 1);
    }

    /**
     * Taps a row of the drawer's menu (0 home, 1 messages, 2 favorites, 3 settings).
     */
    static void tapMenuRow(MainActivity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the settings page from the drawer; gives its view.
     */
    static View openSettings(MainActivity main) {
        tapMenuRow(main, 3);
        return main.getSupportFragmentManager().findFragmentByTag("menu_setting").getView();
    }

    /**
     * The device gets an app whose screen takes the intents of the filter (and the default
     * category).
     */
    static void installApp(String name, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName screen = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packages.addActivityIfNotPresent(screen);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(screen, filter);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap on a view inside the list, as the list's touch handling sees it.
     */
    static void tap(ViewGroup list, View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        };
    }

    static Callable<Boolean> toastShows(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * The result of an API request to the stub server.
     */
    static JsonElement api(String pathAndQuery) throws IOException {
        try (InputStream in = new URL("http://" + StubServer.API_HOST + pathAndQuery).openStream()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("result");
        }
    }

    /**
     * Idles the main looper while io work runs, until the condition holds (10 s at most).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("still waiting after 10 s; last toast: " + ShadowToast.getTextOfLatestToast(), condition.call());
    }
}
