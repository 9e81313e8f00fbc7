package com.veltadex.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command (README, Start): runs the app against the stub server from the launcher intent
 * through the splash to the home screen, prints what the home screen shows and saves a screenshot
 * in target/start.png. Run with `mvn -B test -Dtest=StartApp`; the normal test run leaves it out,
 * its name not being a test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The title views of the home list's article cards (plain, calendar, picture, video). */
    static final int[] TITLE_IDS = {R.id.article_title, R.id.calendar_title, R.id.image_title, R.id.video_title};

    @Test
    public void start() throws Exception {
        StubServer.start().useAsProxy();
        try {
            MainActivity main = startFromLauncher();
            // the images the home screen loads come on Glide's threads
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            File file = saveScreenshot(main, new File("target/start.png"));
            System.out.println("toolbar title: " + ((TextView) main.findViewById(R.id.main_toolbar_logo)).getText());
            System.out.println("category tabs: " + texts((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_category_tab)).getChildAt(0)));
            System.out.println("first articles: " + articleTitles(main, 5));
            System.out.println("screenshot: " + file.getAbsolutePath());
        } finally {
            StubServer.stop();
            StubServer.clearProxy();
        }
    }

    /**
     * Starts SplashActivity with the launcher's intent, runs the splash timers and waits for its
     * io work until it starts MainActivity; then starts that and waits until the home list shows
     * articles and the message bar tells that their load is done.
     */
    public static MainActivity startFromLauncher() throws InterruptedException {
        return startMainFromLauncher().get();
    }

    /**
     * The same, giving MainActivity's controller, to take it on through its lifecycle.
     */
    public static ActivityController<MainActivity> startMainFromLauncher() throws InterruptedException {
        Intent next = awaitStarted(launch(), 100);
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open MainActivity but " + next);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        TextView message = (TextView) main.get().findViewById(R.id.message_bar_text);
        for (int i = 0; i < 200 && (message.length() == 0
                || shownTitles((RecyclerView) main.get().findViewById(R.id.article_list)).isEmpty()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return main;
    }

    /**
     * Starts SplashActivity with the launcher's intent.
     */
    public static SplashActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /**
     * Waits for the activity's io work, moving the clock on by the step each time, until an activity
     * is started: the last one started and not yet taken, or null.
     */
    public static Intent awaitStarted(Activity activity, long stepMillis) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /**
     * The titles of the first article cards of the home list, top down, scrolling it as far as
     * they take.
     */
    public static List<String> articleTitles(Activity main, int count) {
        return articleTitles((RecyclerView) main.findViewById(R.id.article_list), count);
    }

    /**
     * The same for any article list (a category page's too).
     */
    public static List<String> articleTitles(RecyclerView list, int count) {
        List<String> titles = new ArrayList<>();
        for (int scrolls = 0; titles.size() < count && scrolls < 2 * count + 10; scrolls++) {
            for (String title : shownTitles(list)) {
                if (!titles.contains(title)) {
                    titles.add(title);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        return titles.subList(0, Math.min(count, titles.size()));
    }

    /**
     * The titles of the articles the server lists for the query of handpick/v2/article.json.
     */
    public static List<String> serverTitles(String query) throws IOException {
        List<String> titles = new ArrayList<>();
        try (Reader reader = new InputStreamReader(new URL("http://" + StubServer.API_HOST
                + "/handpick/v2/article.json?" + query).openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement article : new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("result")) {
                titles.add(((JsonObject) article).get("title").getAsString());
            }
        }
        return titles;
    }

    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (int id : TITLE_IDS) {
                View title = list.getChildAt(i).findViewById(id);
                if (title != null) {
                    titles.add(((TextView) title).getText().toString());
                }
            }
        }
        return titles;
    }

    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static File saveScreenshot(Activity activity, File file) throws IOException {
        View decorView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
