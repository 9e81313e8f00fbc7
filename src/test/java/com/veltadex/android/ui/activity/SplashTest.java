/*
 * Tests the launcher-started splash with Robolectric against the stub server. earlierRun launches
 * once, waits until the server's splash is cached, then ends the process with newProcess. The next
 * launch can then show the cached splash as an image fragment or a video fragment. The main
 * looper's clock is moved by hand, and settle lets background I/O finish without advancing the
 * clock. Timing checks are therefore exact: the splash appears 2000 ms after start, then the
 * display time or a skip, tap or error decides when MainActivity starts.
 */
package com.veltadex.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.TextureView;
import android.view.View;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.receiver.PushTest;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SplashImage;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.fragment.SplashFragment;
import com.veltadex.android.ui.fragment.SplashVideoFragment;

import cn.jpush.android.api.JPushInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The splash, as the launcher starts the app, against the stub server: an earlier run caches the
 * server's splash, the next one shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void aSplashCachedByAnEarlierRunShowsForItsDisplayTimeThenMain() throws Exception {
        // nothing cached yet: the first run goes straight on
        SplashActivity first = earlierRun(false);
        // No splash was cached, so no splash fragment was added.
        assertNull(first.getSupportFragmentManager().findFragmentById(R.id.frag_container));

        // the splash starts 2000 ms after onStart, within the launch, and shows for the server's
        // display time of 3000 ms
        long launching = SystemClock.uptimeMillis();
        // The clock is read before and after the launch, because the launch itself may advance it.
        // The two checks below bracket the end at 5000 ms from either side.
        SplashActivity splash = StartApp.launch();
        long launched = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        View shown = ((SplashFragment) splashFragment(splash)).getView();
        // A splash that has an article takes taps, and its skip button shows.
        assertTrue(shown.findViewById(R.id.splash).hasOnClickListeners());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.skip_splash).getVisibility());
        settle();
        // Idles up to 1 ms before 2000 + 3000 ms from the start of the launch: nothing has started
        // yet.
        ShadowLooper.idleMainLooper(launching + 4999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Idles up to 5000 ms after the launch finished: the display time has run out and
        // MainActivity starts.
        ShadowLooper.idleMainLooper(launched + 5000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertStarted(MainActivity.class, StartApp.awaitStarted(splash, 0));
    }

    @Test
    public void skipEndsTheSplashAtOnce() throws Exception {
        earlierRun(false);
        SplashActivity splash = StartApp.launch();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        splashFragment(splash).getView().findViewById(R.id.skip_splash).performClick();
        // the clock stands still: no timer ends it
        assertStarted(MainActivity.class, StartApp.awaitStarted(splash, 0));
    }

    @Test
    public void backInTheFirstTwoSecondsLeavesTheAppForGood() throws Exception {
        earlierRun(false);
        ActivityController<SplashActivity> splash = Screens.controller(StartApp.launch());
        // The back press comes with the clock still before the splash's 2000 ms start.
        settle();

        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Ten seconds covers the splash start and any display time, yet nothing starts after the
        // back press.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheSplashOpensItsArticleWithMainBeneath() throws Exception {
        earlierRun(false);
        SplashActivity splash = StartApp.launch();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        splashFragment(splash).getView().findViewById(R.id.splash).performClick();
        Intent detail = StartApp.awaitStarted(splash, 0);
        assertStarted(ArticleDetailActivity.class, detail);
        // The detail intent carries the splash's article in its "data" extra.
        assertEquals(7, ((Article) detail.getSerializableExtra("data")).getId());
        // MainActivity is the next start recorded after the detail, and the splash finishes.
        assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        // neither the display time nor the startup tasks open MainActivity again
        assertNull(StartApp.awaitStarted(splash, 1000));
    }

    @Test
    public void aNewVideoSplashReplacesTheCachedOneThenPlaysMutedAndEndsOnError() throws Exception {
        earlierRun(false);
        // The board now offers a video splash with a display time of 8000 ms, replacing the cached
        // image one.
        screens.server.setBoard("handpick_open_screen_page", "[{\"spec\": \"ad19201080\", \"video\":"
                + " \"http://img.example/images/splash.mp4\", \"version\": 1, \"time\": 8000, \"handpick_id\": 7}]");
        earlierRun(true);
        // the image splash the server dropped is deleted
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "splash_cache").list().length);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // the cached file plays 8 s and fails after 1 s
        final ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(8000, 0);
        // The error comes 1000 ms into the 8000 ms video.
        video.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return video;
            }
        });

        SplashActivity splash = StartApp.launch();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // the window gives the video its surface, which Robolectric does not draw
        TextureView videoView = (TextureView) ((SplashVideoFragment) splashFragment(splash)).getView()
                .findViewById(R.id.splash_video);
        // Calling the listener hands the video its surface; idling then lets playback start.
        videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // Both channels at volume 0 means the video plays muted, and it does not loop.
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(players.get(0)).getRightVolume(), 0f);
        assertFalse(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());

        settle();
        // Advancing 1000 ms reaches the scheduled error, which ends the splash.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // long before the display time of 8000 ms
        assertStarted(MainActivity.class, StartApp.awaitStarted(splash, 0));
    }

    @Test
    public void aPureChannelShowsNoSplash() throws Exception {
        earlierRun(false);
        // The pure board names this build's own channel.
        screens.server.setBoard("jingxuan_pure", "[{\"ordinal\": 1, \"channel_name\": \"" + AppSettings.channel + "\"}]");

        SplashActivity splash = StartApp.launch();
        // Pure mode is set by a background fetch, so the test polls for up to 5 s of real time.
        for (int i = 0; i < 100 && !AppSettings.isPureMode(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertStarted(MainActivity.class, StartApp.awaitStarted(splash, 0));
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.frag_container));
    }

    @Test
    public void aSplashPushToTheSleepingAppPreloadsTheNewSplashForTheNextStart() throws Exception {
        earlierRun(false);
        screens.server.setBoard("handpick_open_screen_page", "[{\"spec\": \"ad19201080\", \"image\":"
                + " \"http://img.example/images/splash-2.png\", \"version\": 2, \"time\": 3000, \"handpick_id\": 9}]");
        // A push whose content type is splash_ad reaches the app while no screen is open.
        PushTest.push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_CONTENT_TYPE, "splash_ad");
        // Polls for up to 10 s until the image is cached and the current splash is version 2.
        for (int i = 0; i < 200 && !(splashCached(false) && SplashServer.getInstance().getCurrentSplash().getVersion() == 2); i++) {
            Thread.sleep(50);
        }
        Screens.newProcess();

        SplashActivity splash = StartApp.launch();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        splashFragment(splash).getView().findViewById(R.id.splash).performClick();
        // The tap opens article 9, the new splash's article, so the next start uses the preloaded
        // splash.
        assertEquals(9, ((Article) StartApp.awaitStarted(splash, 0).getSerializableExtra("data")).getId());
    }

    /**
     * An earlier run from the launcher, through its splash to MainActivity, until its fetch has
     * cached the server's splash (an image or a video one); then its process ends.
     */
    private SplashActivity earlierRun(boolean video) throws Exception {
        SplashActivity splash = StartApp.launch();
        // With nothing cached, or the splash not yet due, the first run reaches MainActivity.
        assertStarted(MainActivity.class, StartApp.awaitStarted(splash, 100));
        // Polls for up to 10 s of real time for the background fetch to cache the splash.
        for (int i = 0; i < 200 && !splashCached(video); i++) {
            Thread.sleep(50);
        }
        // The next launch then begins from what this run saved.
        Screens.newProcess();
        return splash;
    }

    private static boolean splashCached(boolean video) {
        SplashImage current = SplashServer.getInstance().getCurrentSplash();
        // The check matches the kind of file the current splash uses.
        return video ? SplashServer.getInstance().hasVideoCached(current) : SplashServer.getInstance().hasImageCached(current);
    }

    private static Fragment splashFragment(SplashActivity splash) {
        return splash.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /**
     * Lets the startup tasks' io work finish, the clock standing still.
     */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms of real time, each idling only the tasks already due on the main
        // looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertStarted(Class<?> activity, Intent intent) {
        // Compares class names; a missing start compares as null, so the failure names the
        // expected class.
        assertEquals(activity.getName(), intent == null ? null : intent.getComponent().getClassName());
    }
}
