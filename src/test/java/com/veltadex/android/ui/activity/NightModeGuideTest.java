/*
 * Checks when the main screen shows its night mode guide. It moves the default time zone so that
 * the current hour reads as late evening, noon or early morning, then starts the app. setClockTo
 * changes a JVM-wide default, so restoreTimeZone puts the saved one back after each test. guide
 * finds the dialog by its tag, with null meaning it is not shown.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.veltadex.android.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The guide to night mode that MainActivity shows at its start late in the evening.
 */
@RunWith(RobolectricTestRunner.class)
public class NightModeGuideTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The default time zone as it was before any test changed it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void atNightTheGuideShowsOnceAndLeadsToTheSettings() throws Exception {
        setClockTo(23);
        MainActivity main = screens.startFromLauncher();
        // The guide's positive button dismisses it and switches to the settings page.
        click(guide(main).getDialog().findViewById(R.id.dialog_positive_btn));
        assertNull(guide(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("menu_setting").isVisible());

        // A later start, still at night, no longer shows it.
        assertNull(guide(screens.startFromLauncher()));
    }

    @Test
    public void byDayOrWithNightModeOnTheGuideStaysAway() throws Exception {
        setClockTo(12);
        MainActivity main = screens.startFromLauncher();
        assertNull(guide(main));
        // Turns night mode on, so at 2 o'clock the guide stays away; turning it off again lets the
        // guide show.
        click(Screens.openSettings(main).findViewById(R.id.night_mode_switch));

        setClockTo(2);
        main = screens.startFromLauncher();
        assertNull(guide(main));
        click(Screens.openSettings(main).findViewById(R.id.night_mode_switch));
        assertNotNull(guide(screens.startFromLauncher()));
    }

    private static DialogFragment guide(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("nightModeGuideDialog");
    }

    /**
     * The device's time zone becomes one where it is now that hour of the day.
     */
    private static void setClockTo(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Brings the hour difference into -12..11 even when it is negative, since Java's % keeps
        // the sign. For 23 with UTC at 20, the difference 3 gives (3 + 36) % 24 - 12 = 3. For 2
        // with UTC at 20, the difference -18 gives (-18 + 36) % 24 - 12 = 6, and 20 + 6 = 26 reads
        // as 2.
        int offset = ((hour - utcHour) % 24 + 24 + 12) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600 * 1000, "UTC" + offset));
    }
}
