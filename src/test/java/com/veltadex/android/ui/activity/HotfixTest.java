/*
 * Publishes a patch description and a patch file on the stub server, starts the app, and checks
 * whether the downloaded file is handed on as a pending job. The hash in the description names the
 * download's file under external storage and is also the content tag the file must match.
 * qiniuEtag computes that tag from bytes, so whether the published hash fits PATCH decides which
 * path the app takes.
 */
package com.veltadex.android.ui.activity;

import static com.veltadex.android.ui.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * MainActivity's check for a hot patch at its start, against the stub patch server (over https).
 */
@RunWith(RobolectricTestRunner.class)
public class HotfixTest {

    private static final byte[] PATCH = "a patch of the app's code".getBytes(StandardCharsets.UTF_8);

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void aPublishedPatchIsDownloadedUnderItsHashAndHandedToTinker() throws Exception {
        // The tag of the very bytes that are served, so the download matches it.
        String hash = qiniuEtag(PATCH);
        screens.server.publishPatch(patchInfo(hash), PATCH);
        StartApp.startFromLauncher();
        // The download runs off the main thread, and a pending job is the sign that the handoff
        // has happened.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pendingJobs().isEmpty();
            }
        });
        File file = new File(Environment.getExternalStorageDirectory(), "patch/" + hash);
        assertArrayEquals(PATCH, Files.readAllBytes(file.toPath()));
        // Tinker's patch service, to run as a job on the patch file
        assertEquals(file.getAbsolutePath(), pendingJobs().get(0).getExtras().getString("patch_path_extra"));
    }

    @Test
    public void aPatchWhoseFileDoesNotMatchItsHashIsNotHandedOn() throws Exception {
        // The published hash belongs to other bytes while the server serves PATCH, so the file
        // cannot match it.
        String hash = qiniuEtag("another patch".getBytes(StandardCharsets.UTF_8));
        screens.server.publishPatch(patchInfo(hash), PATCH);
        StartApp.startFromLauncher();
        final File file = new File(Environment.getExternalStorageDirectory(), "patch/" + hash);
        // The file still lands under the published hash; reaching PATCH's full length means the
        // download is done.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == PATCH.length;
            }
        });
        // The half second and the idle give any check or handoff after the download time to run
        // before asserting that no job was scheduled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pendingJobs().isEmpty());
    }

    private static String patchInfo(String hash) {
        // A description in JSON with a name, a version, the hash, and a download url that ends in
        // the hash.
        return "{\"name\": \"VeltadexHandpick\", \"version\": \"4.3.14\", \"hash\": \"" + hash + "\","
                + " \"url\": \"https://patch-server.example/files/" + hash + "\"}";
    }

    /**
     * Qiniu's etag of a file under 4 MB: 0x16, then the SHA-1 of its bytes, in url-safe base64.
     */
    private static String qiniuEtag(byte[] bytes) throws Exception {
        // 21 bytes: the one-byte prefix and the 20-byte SHA-1. Because 21 is a multiple of 3, the
        // base64 text is 28 characters with no padding.
        byte[] tag = new byte[21];
        tag[0] = 0x16;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(bytes), 0, tag, 1, 20);
        return Base64.getUrlEncoder().encodeToString(tag);
    }

    private static List<JobInfo> pendingJobs() {
        // Reads Robolectric's job scheduler, where a scheduled job shows up as a pending job.
        return ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
    }
}
