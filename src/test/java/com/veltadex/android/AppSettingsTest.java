/*
 * Checks that AppSettings keeps what its setters write: a first init gives the defaults, then a
 * second init, as on a fresh start, must read back every value set in between.
 */
package com.veltadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsWrittenBySettersAreReadBackByInit() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
        // Reply notifications start on and night mode off before anything is written.
        assertTrue("reply notifications default to on", AppSettings.isReplyNotificationOn());
        assertFalse(AppSettings.isNightModeOn());

        AppSettings.setNightModeOn(true);
        AppSettings.setReplyNotificationOn(false);
        AppSettings.setLargeFontOn(true);
        AppSettings.setPreDownloadOn(true);
        AppSettings.setPureMode(true);

        // Calling init again reloads the settings, so the assertions below fail for any setter
        // whose value is not kept.
        AppSettings.init(context);
        assertTrue(AppSettings.isNightModeOn());
        assertFalse(AppSettings.isReplyNotificationOn());
        assertTrue(AppSettings.isLargeFontOn());
        assertTrue(AppSettings.isPreDownloadOn());
        assertTrue(AppSettings.isPureMode());
        // init also fills the public versionCode field, checked here against a fixed value.
        assertEquals("4314", AppSettings.versionCode);
    }
}
