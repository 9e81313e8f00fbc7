/*
 * Checks the update flow that MainActivity runs at its start. The stub server publishes a version
 * record and a package, and the app shows an AppUpdateDialog fragment. Accepting the update
 * downloads the package with a progress notification and then hands it to an installer. Before
 * each test, setUpDevice registers an installer for the package type, gives this app's installed
 * info the signature MAKERS_KEY and loads apk from a file under target. The helpers find the
 * dialog among the support fragments, catch the next started intent and list active notifications;
 * tests call them through waitFor polling.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.click;
import static com.veltadex.android.ui.activity.Screens.toastShows;
import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.update.AppUpdateDialog;
import com.veltadex.android.update.UpdateChecker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * MainActivity's check for a newer version at its start, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";
    /**
     * The installed app gets this signature, and in the first test so does the downloaded package.
     * The second test, where the two don't match, expects no install.
     */
    private static final Signature MAKERS_KEY = new Signature("5a0b5a0b");

    @Rule
    public final Screens screens = new Screens();

    /**
     * Read anew in setUpDevice and published as the server's package in each test.
     */
    private byte[] apk;

    /**
     * The device has a package installer and this app installed, signed with its maker's key; the
     * server's package is this app's package.
     */
    @Before
    public void setUpDevice() throws Exception {
        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
        installer.addDataType(PACKAGE_TYPE);
        Screens.installApp("installer", installer);
        // The signatures are set on the shadow's mutable package info, so the app's own signature
        // reads as MAKERS_KEY.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{MAKERS_KEY};
        apk = Files.readAllBytes(new File("target/handpick.ap_").toPath());
    }

    @Test
    public void aNewerVersionIsOfferedAndYesDownloadsItWithProgressAndHandsItToTheInstaller() throws Exception {
        // Robolectric's package manager reads no signature from a file: it is told what the device
        // reads from the package, signed with the maker's key
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = RuntimeEnvironment.getApplication().getPackageName();
        downloaded.signatures = new Signature[]{MAKERS_KEY};
        // Registered under the path UpdateChecker downloads to, so a signature check on the
        // downloaded file finds MAKERS_KEY.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackageArchiveInfo(UpdateChecker.getApkFile().getAbsolutePath(), downloaded);
        // version(4315, 4300) gives version_name 4.3.15 and a least version of 4300. The update is
        // therefore offered as optional, unlike the forced 4320/4315 case in the next test.
        screens.server.publishAppVersion(version(4315, 4300), apk);
        // Pausing downloads holds the transfer midway, so the progress notification can be seen
        // before the file is complete.
        screens.server.pausePackageDownloads();

        MainActivity main = screens.startFromLauncher();
        Dialog dialog = awaitUpdateDialog(main);
        assertEquals("发现新版本 4.3.15", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Night mode on every page.", ((TextView) dialog.findViewById(R.id.update_log)).getText().toString());
        click(dialog.findViewById(R.id.dialog_positive_btn));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification[] shown = shownNotifications();
                // A progress above zero shows that bytes have arrived. Its maximum is then
                // expected to equal the package length.
                return shown.length > 0 && shown[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            }
        });
        Notification progress = shownNotifications()[0];
        assertEquals("知行阅读正在更新", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(apk.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        screens.server.resumePackageDownloads();
        // After the downloads resume, the installer intent is expected to carry a file-provider
        // content URI. The written file must equal apk, and the progress notification must be
        // gone.
        Intent install = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(PACKAGE_TYPE, install.getType());
        assertEquals(Uri.parse("content://com.veltadex.android.fileprovider/downloads/update.apk"), install.getData());
        // Masking with the flag checks only that the read grant is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(apk, Files.readAllBytes(UpdateChecker.getApkFile().toPath()));
        assertEquals(0, shownNotifications().length);
    }

    @Test
    public void laterLeavesQuietlyAForcedUpdateCantBeDeclinedAndAForeignPackageIsNotInstalled() throws Exception {
        screens.server.publishAppVersion(version(4315, 4300), apk);
        MainActivity main = screens.startFromLauncher();
        click(awaitUpdateDialog(main).findViewById(R.id.dialog_negative_btn));
        // Idling the main looper runs the work left by the tap, so the null toast, dialog and file
        // checks see the final state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(updateDialog(main));
        assertFalse(UpdateChecker.getApkFile().exists());

        // below the least version the update is forced; the package read from the file as it is
        // bears no signature of the maker's
        screens.server.publishAppVersion(version(4320, 4315), apk);
        main = screens.startFromLauncher();
        Dialog dialog = awaitUpdateDialog(main);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative_btn).getVisibility());
        assertFalse(updateDialog(main).isCancelable());
        click(dialog.findViewById(R.id.dialog_positive_btn));
        // The verification toast appears and no intent is started, so the installer never receives
        // the file.
        waitFor(toastShows("更新包校验失败"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String version(int version, int leastVersion) {
        // Builds the version record the server publishes. version_name is 4.3. followed by version
        // minus 4300, so 4315 gives 4.3.15 and 4320 gives 4.3.20.
        return "{\"version\":" + version + ",\"least_version\":" + leastVersion + ",\"version_name\":\"4.3."
                + (version - 4300) + "\",\"desc\":\"Night mode on every page.\","
                + "\"url\":\"http://img.example/apps/handpick-" + version + ".apk\"}";
    }

    private static Dialog awaitUpdateDialog(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateDialog(main) != null;
            }
        });
        // getDialog returns the fragment's Dialog, whose views hold the title, the log and the
        // buttons.
        return updateDialog(main).getDialog();
    }

    private static AppUpdateDialog updateDialog(MainActivity main) {
        // Returns the first AppUpdateDialog among the support fragments, or null when none is
        // attached. The Later check relies on that null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppUpdateDialog) {
                return (AppUpdateDialog) fragment;
            }
        }
        return null;
    }

    private static Intent awaitStarted(final MainActivity main) throws Exception {
        // A one-element array lets the anonymous Callable keep the intent it finds. Once the
        // intent is found, later polls don't call getNextStartedActivity again.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (started[0] == null) {
                    started[0] = shadowOf(main).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static Notification[] shownNotifications() {
        // Only notifications still posted are returned, so a cancelled progress notification
        // leaves an empty array.
        android.service.notification.StatusBarNotification[] shown = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        Notification[] notifications = new Notification[shown.length];
        for (int i = 0; i < shown.length; i++) {
            notifications[i] = shown[i].getNotification();
        }
        return notifications;
    }
}
