package com.veltadex.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start, as the launcher starts the app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void launcherOpensHomeThroughSplashWithServersNewestArticles() throws Exception {
        MainActivity main = StartApp.startFromLauncher();

        // the home list puts the top articles before the newest
        List<String> expected = StartApp.serverTitles("retrieve_type=by_top");
        for (String title : StartApp.serverTitles("retrieve_type=by_offset&ad=1")) {
            if (!expected.contains(title)) {
                expected.add(title);
            }
        }
        assertEquals(expected.subList(0, 5), StartApp.articleTitles(main, 5));
        // the published version is this one: no update prompt, no error
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
