/*
 * Tests the update flow against a release feed, apk.json, which Hosts serves next to the APK it
 * names. On the first MainActivity start of a process, a delayed check opens UpdateActivity with
 * the feed when its version is newer and is not the saved skipVersion. UpdateActivity's
 * updateCheck, updateInstall and updateSkip bridge calls do three things. They answer the page,
 * hand a size- and SHA-256-checked download to Android's installer through ApkProvider's content
 * URI, and remember the skipped version. The flag autoChecked is static, so newRun resets it by
 * reflection to act as a new process.
 */
package com.galrovia.maghaven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import loopback.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update check, notice, install and skip. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {

    /**
     * A fixed download body. Its length and SHA-256 fill the feed, so a matching download can be
     * told apart from a mismatched one.
     */
    static final byte[] APK = "a newer MagHaven".getBytes(StandardCharsets.UTF_8);

    /** Publishes a release of APK whose list gives sha256. */
    static void feed(String version, String sha256) throws Exception {
        String url = "https://downloads.studio.example/downloads/maghaven/maghaven.apk";
        Hosts.put("downloads.studio.example", "/downloads/maghaven/maghaven.apk", APK);
        // The notes carry escaped quotes, and the check test expects them re-escaped inside the
        // JavaScript string handed to the page.
        Hosts.put("downloads.studio.example", "/downloads/maghaven/apk.json", ("{\"version\":\"" + version
                + "\",\"url\":\"" + url + "\",\"size\":" + APK.length + ",\"sha256\":\"" + sha256
                + "\",\"notes\":\"Faster \\\"sync\\\".\"}").getBytes(StandardCharsets.UTF_8));
    }

    static String sha(byte[] bytes) throws Exception {
        return LibTest.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A new process: the check has not run yet. */
    static void newRun() throws Exception {
        Field checked = MainActivity.class.getDeclaredField("autoChecked");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    /** MainActivity as a new process starts it. */
    MainActivity firstStart() throws Exception {
        newRun();
        MainActivity a = start(new Intent()).get();
        // Advances the main looper's clock three seconds so that the check MainActivity delays at
        // start gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    UpdateActivity checked() throws Exception {
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        call(u, "updateCheck");
        await(() -> js(u).startsWith("window.__mhUpdate&&"));
        return u;
    }

    @Test
    public void aNewerReleaseOpensTheNoticeAfterThreeSecondsUnlessSkipped() throws Exception {
        feed("9.0.0", sha(APK));
        MainActivity a = firstStart();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent notice = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue(notice.getStringExtra("feed").contains("\"version\":\"9.0.0\""));

        // Robolectric keeps started intents in one shared list, so a's shadow also sees the start
        // made by the recreated activity once the flag is reset.
        newRun();
        start(new Intent()).recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Recording 9.0.0 as skipped must keep the notice from opening for that release.
        prefs.edit().putString("skipVersion", "9.0.0").apply();
        MainActivity b = firstStart();
        // An absence can't be awaited, so the test waits half a second in real time for the fetch
        // and then runs whatever it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void updateCheckOffersANewerReleaseOrSaysUpToDate() throws Exception {
        feed("9.0.0", sha(APK));
        UpdateActivity u = checked();
        // have is the installed app's version, and size is the feed's byte count passed through
        // unchanged.
        assertEquals("window.__mhUpdate&&window.__mhUpdate({mode:'update',version:\"9.0.0\","
                + "notes:\"Faster \\\"sync\\\".\",size:" + APK.length + ",have:\"1.0.0\"})", js(u));

        // A feed equal to the installed version gives the up-to-date message instead of an offer.
        feed("1.0.0", sha(APK));
        call(u, "updateCheck");
        await(() -> js(u).contains("You're up to date (v1.0.0)."));
    }

    @Test
    public void installOpensAndroidsInstallerOnTheCheckedDownloadOnly() throws Exception {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        feed("9.0.0", sha(APK));
        UpdateActivity u = checked();
        call(u, "updateInstall");
        await(() -> shadowOf(u).peekNextStartedActivity() != null);
        Intent install = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        // The download is shared through the app's own content provider authority, so the
        // installer reads it through the read grant checked next.
        assertEquals("content://com.galrovia.maghaven.apk/update.apk", apk.toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(apk));
        try (InputStream in = context.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(APK, in.readAllBytes());
        }

        // The size still matches APK but the SHA-256 does not, so the hash check alone must reject
        // this download.
        feed("9.0.0", sha("something else".getBytes(StandardCharsets.UTF_8)));
        UpdateActivity bad = checked();
        call(bad, "updateInstall");
        await(() -> js(bad).contains("doesn't match (size or SHA-256), so it was thrown away.\",true)"));
        assertFalse(ApkProvider.file(bad).exists());
        assertNull(shadowOf(bad).getNextStartedActivity());
    }

    @Test
    public void skipRemembersTheVersionAndBackReturnsToTheApp() throws Exception {
        feed("9.0.0", sha(APK));
        UpdateActivity u = checked();
        // Skipping records the version, returns to MainActivity and finishes the notice.
        call(u, "updateSkip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9.0.0", prefs.getString("skipVersion", null));
        assertEquals(MainActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());
        assertTrue(u.isFinishing());

        UpdateActivity back = checked();
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }
}
