/*
 * Drives the about screen and its recommended apps through Robolectric, against the stub server
 * that the Screens rule holds. openAbout starts the app from the launcher and taps the settings
 * page's about row. openRecommendedApps takes that activity, taps the recommend row and waits
 * until the list has rows, because those rows come from the server after the screen starts. names
 * reads the app name of each row that is laid out.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.text;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veltadex.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The about screen, opened from the settings page, and its recommended apps, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void aboutShowsTheVersionAndTheServersRecommendedAppsWhichOpenTheirPage() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("关于", text(about, R.id.toolbar_title));
        assertEquals("版本 4.3.14", text(about, R.id.about_version));

        RecommendAppActivity apps = openRecommendedApps(about);
        assertEquals("应用推荐", text(apps, R.id.toolbar_title));
        RecyclerView list = (RecyclerView) apps.findViewById(R.id.app_list);
        assertEquals("Name the stars above you.", ((TextView) list.getChildAt(0).findViewById(R.id.app_describe)).getText().toString());
        // The tap is checked through the shadow's next started intent. It should be a view intent
        // for the app's download address, not a screen of this app.
        click(list.getChildAt(0));
        Intent page = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://img.example/apps/starchart.apk"), page.getData());
    }

    @Test
    public void appsWithoutANumberAreLeftOut() throws Exception {
        // The board is set before the app starts, so the list loads only these two entries. The
        // first has no App_num and is expected to be dropped.
        screens.server.setBoard("Advertise_Android", "["
                + "{\"App_name\":\"Tide Table\",\"App_summary\":\"Tides.\",\"App_url\":\"http://img.example/apps/tides.apk\"},"
                + "{\"App_name\":\"Star Chart\",\"App_summary\":\"Stars.\",\"App_url\":\"http://img.example/apps/starchart.apk\",\"App_num\":1}]");
        assertEquals(Arrays.asList("Star Chart"), names(openRecommendedApps(openAbout())));
    }

    private AboutActivity openAbout() throws InterruptedException {
        MainActivity main = screens.startFromLauncher();
        click(Screens.openSettings(main).findViewById(R.id.about_us));
        return screens.startNext(main, AboutActivity.class);
    }

    private RecommendAppActivity openRecommendedApps(AboutActivity about) throws Exception {
        click(about.findViewById(R.id.about_recommend_app));
        final RecommendAppActivity apps = screens.startNext(about, RecommendAppActivity.class);
        // Without this wait, names could read an empty list before the server's reply fills it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !names(apps).isEmpty();
            }
        });
        return apps;
    }

    private static List<String> names(RecommendAppActivity apps) {
        RecyclerView list = (RecyclerView) apps.findViewById(R.id.app_list);
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has laid out as children are read, not every item of its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }
}
