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
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * A test's stub server, the screens it starts (the app's own intents) and the taps, typing and
 * waiting a user does on them. Before each test the server starts afresh and the app is pointed
 * at it; after it, the started screens end (so the next test's posts on the bus reach none of
 * them), the user is logged out and the server stops.
 */
class Screens extends ExternalResource {

    StubServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        StartApp.stopScreensLeftOpen();
        forgetEarlierProcess();
        server = StubServer.start();
        server.useAsProxy();
    }

    /**
     * Robolectric keeps static state from test to test, while each test's app is a new install:
     * the store's database handles and FileProvider's roots cached by an earlier test point into
     * that test's files. They go, as with the end of that test's process.
     */
    private static void forgetEarlierProcess() throws Exception {
        for (String handle : new String[]{"readableDatabase", "writableDatabase"}) {
            Field field = DBManager.class.getDeclaredField(handle);
            field.setAccessible(true);
            field.set(DBManager.getInstance(), null);
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Override
    protected void after() {
        // the screens' own delayed work (the article page binds its ad after 500 ms) runs while
        // they are still there, as it does for a user who stays that long
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
            // what the app began on closing runs, as in a process that goes on (a bus subscription
            // made there, FavoriteServer's at MainActivity's stop, otherwise never takes a message)
            shadowOf(Looper.getMainLooper()).idle();
        }
        StartApp.leaveApp();
        AuthManager.getInstance().reset();
        StubServer.stop();
        StubServer.clearProxy();
    }

    MainActivity startFromLauncher() throws InterruptedException {
        closeFinished();
        ActivityController<MainActivity> main = StartApp.startMainFromLauncher();
        started.add(main);
        return main.get();
    }

    <T extends Activity> T start(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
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
        closeFinished();
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                // restart() starts it again (onStart) too
                controller.pause().stop().restart().resume();
            }
        }
    }

    /**
     * Ends the screens that finished, as the system does.
     */
    private void closeFinished() {
        for (Iterator<ActivityController<?>> i = started.iterator(); i.hasNext(); ) {
            ActivityController<?> controller = i.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                i.remove();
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
