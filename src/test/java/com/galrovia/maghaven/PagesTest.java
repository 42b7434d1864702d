/*
 * Robolectric tests of MainActivity as a server page uses it. Most tests save SERVER, start the
 * activity and show its root, then drive the MagHavenApp bridge, the WebViewClient and the
 * WebChromeClient as WebView would. They then check the window, started intents, preferences and
 * the last evaluated script. Covered are theme colours, outside links, back navigation, alert
 * switching and its token, the push notification and its tap, the microphone permission, the file
 * chooser, fullscreen video and downloads. Ask and Params implement WebView's permission and
 * chooser types so that grants, denials and modes can be observed.
 */
package com.galrovia.maghaven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What server pages do through the window. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTest {

    MainActivity onServer() {
        // The server is saved before the activity starts, and its root is then shown so bridge
        // calls come from a server page.
        prefs.edit().putString("server", SERVER).apply();
        MainActivity a = start(new Intent()).get();
        show(a, SERVER);
        return a;
    }

    static WebChromeClient chrome(Activity a) { return shadowOf(web(a)).getWebChromeClient(); }

    @Test
    public void themePaintsTheBarsAndKeepsTheNameFromServerPagesOnly() throws Exception {
        MainActivity a = onServer();
        Window w = a.getWindow();
        // rgb(250, 250, 250) is light by Lib.isLight, so the status bar takes that colour with
        // dark icons, and the name "light" is saved under "theme".
        call(a, "theme", "rgb(250, 250, 250)", "light");
        assertEquals(0xFFFAFAFA, w.getStatusBarColor());
        assertTrue((w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals("light", prefs.getString("theme", null));

        // From the local setup page the colours still apply, with a 0xFF111316 navigation bar and
        // dark icons cleared, but the saved name stays "light", as info reports.
        show(a, MainActivity.LOCAL + "setup.html");
        call(a, "theme", "rgb(17, 19, 22)", "dark");
        assertEquals(0xFF111316, w.getNavigationBarColor());
        assertEquals(0, w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertTrue(((String) call(a, "info")).contains("\"theme\":\"light\""));
    }

    @Test
    public void linksToOtherSitesGoOutAndNeverLoadHere() {
        MainActivity a = onServer();
        WebView web = web(a);
        WebViewClient pages = shadowOf(web).getWebViewClient();
        // True means WebView must not load the link; an outside link is instead started as an
        // ACTION_VIEW intent.
        assertTrue(pages.shouldOverrideUrlLoading(web, request("https://elsewhere.example/x", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/x", out.getDataString());

        // A javascript: link is blocked and starts nothing. A server link loads in place (false),
        // and a subframe on another site is left to WebView.
        assertTrue(pages.shouldOverrideUrlLoading(web, request("javascript:alert(1)", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(pages.shouldOverrideUrlLoading(web, request(SERVER + "/inbox", true)));
        assertFalse(pages.shouldOverrideUrlLoading(web, request("https://elsewhere.example/frame", false)));
    }

    @Test
    public void backWalksTheServersHistoryThenMovesTheTaskToTheBack() {
        MainActivity a = onServer();
        show(a, SERVER + "/inbox");
        // With /inbox on top of the root, the first back calls goBack once; the second moves the
        // task back without finishing the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void alertsSwitchOnWithATokenAndOffAndSayWhyNot() throws Exception {
        MainActivity a = onServer();
        // Without Play services installed, the bridge answers at once with a script giving the
        // reason.
        call(a, "alertsOn");
        assertTrue(js(a).contains("They need Google Play services."));

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // An enabled Play services package makes App.canAlert true, and the granted notification
        // permission means nothing is asked.
        shadowOf(context.getPackageManager()).installPackage(gms);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(a, "alertsOn");
        // The token arrives from other work, so the looper is run until the page's script reports
        // ok:true.
        await(() -> js(a).contains("ok:true"));
        String token = prefs.getString("alertToken", "");
        assertFalse(token.isEmpty());
        assertTrue(js(a).contains("token:\"" + token + "\""));
        assertEquals("{\"can\":true,\"on\":true}", call(a, "alerts"));

        // Switching off still hands the page the old token and removes it from preferences.
        call(a, "alertsOff");
        assertTrue(js(a).contains("ok:true,token:\"" + token + "\""));
        assertNull(prefs.getString("alertToken", null));
        assertEquals("{\"can\":true,\"on\":false}", call(a, "alerts"));

        // With the permission denied, alertsOn asks Android; the test answers that request as
        // denied, and the page gets ok:false with an empty token and a reason.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(a, "alertsOn");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(js(a).contains("ok:false,token:\"\",text:\"Android did not allow alerts"));
    }

    @Test
    public void anAlertNotifiesUnlessItsPageIsShownAndItsTapMovesThePage() {
        prefs.edit().putString("server", SERVER).apply();
        // The message carries title, body and path the way the messaging library's event does, and
        // startCommand delivers it to onMessageReceived.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "New reply").putExtra("body", "Hi").putExtra("path", "/inbox/3");
        Robolectric.buildService(Alerts.class, message).create().startCommand(0, 1);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(Alerts.CHANNEL, shown.get(0).getChannelId());
        assertTrue((shown.get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, which is
        // what a tap would start.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.galrovia.maghaven.OPEN", tap.getAction());
        assertEquals("/inbox/3", tap.getStringExtra("path"));

        ActivityController<MainActivity> c = start(new Intent());
        // A page differing only by its #latest fragment counts as the alert's page, so the second
        // message posts nothing and the count stays at 1.
        show(c.get(), SERVER + "/inbox/3#latest");
        Robolectric.buildService(Alerts.class, message).create().startCommand(0, 2);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        show(c.get(), SERVER + "/home");
        // Delivering the saved tap intent while /home is shown moves the page by pushState with
        // the JSON-quoted path, not by a reload.
        c.newIntent(tap);
        assertTrue(js(c.get()).startsWith("history.pushState(null,'',\"/inbox/3\")"));
    }

    /**
     * Records what MainActivity grants or denies and always asks for audio capture from the given
     * origin.
     */
    static class Ask extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        Ask(String origin) { this.origin = origin; }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void theMicrophoneIsForTheServerOnlyOnceAndroidAllowsIt() {
        MainActivity a = onServer();
        Ask server = new Ask(SERVER + "/");
        // No grant happens before Android's RECORD_AUDIO permission; once the REQ_MIC result is
        // granted, audio capture is passed on to the page.
        chrome(a).onPermissionRequest(server);
        assertNull(server.granted);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, server.granted);

        // A request from another origin is denied at once, without asking Android.
        Ask other = new Ask("https://elsewhere.example/");
        chrome(a).onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    /**
     * Only the mode varies; createIntent gives a GET_CONTENT intent for any type, which the
     * chooser wraps.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final int mode;

        Params(int mode) { this.mode = mode; }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** What the chooser hands the page for a pick answered with result and data. */
    static Uri[] pick(MainActivity a, int mode, int result, Intent data) {
        // The slot starts as Uri.EMPTY so that a delivered null can be told apart from no callback
        // at all.
        Uri[][] got = {{Uri.EMPTY}};
        ValueCallback<Uri[]> page = uris -> got[0] = uris;
        assertTrue(chrome(a).onShowFileChooser(web(a), page, new Params(mode)));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Only multiple mode may allow several picks on the chooser intent.
        assertEquals(mode == Params.MODE_OPEN_MULTIPLE, chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // receiveResult routes the answer to the activity's result handling for the intent it
        // started.
        shadowOf(a).receiveResult(chooser, result, data);
        return got[0];
    }

    @Test
    public void theFileChooserHandsBackOneFileSeveralOrNone() {
        MainActivity a = onServer();
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        // One file comes back through the data URI, several through ClipData in order, and a
        // cancel yields null.
        assertArrayEquals(new Uri[]{one}, pick(a, Params.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(one)));

        Intent many = new Intent();
        ClipData clip = ClipData.newRawUri("files", one);
        clip.addItem(new ClipData.Item(two));
        many.setClipData(clip);
        assertArrayEquals(new Uri[]{one, two}, pick(a, Params.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, many));

        assertNull(pick(a, Params.MODE_OPEN, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void fullscreenVideoCoversThePageUntilBack() {
        MainActivity a = onServer();
        View video = new View(a);
        boolean[] hidden = {false};
        // The video view joins the WebView's parent and the WebView is hidden behind it.
        chrome(a).onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web(a).getVisibility());
        assertEquals(web(a).getParent(), video.getParent());

        // Back first leaves fullscreen: the callback runs, the view is removed and the WebView
        // shows again, with no goBack.
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
    }

    @Test
    public void serverFilesAreDownloadedWithTheSessionAndOthersHandedOut() {
        MainActivity a = onServer();
        // The server's session cookie is set so the download request can be checked for it.
        CookieManager.getInstance().setCookie(SERVER, "session=abc");
        // A file on the server is queued with DownloadManager and sent with its Cookie header.
        shadowOf(web(a)).getDownloadListener().onDownloadStart(SERVER + "/files/report.pdf", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(SERVER + "/files/report.pdf"), shadowOf(r).getUri());
        assertTrue(shadowOf(r).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));

        // A file on another host queues nothing and is handed to another app through an
        // ACTION_VIEW intent.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://elsewhere.example/f.zip", "agent",
                null, "application/zip", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://elsewhere.example/f.zip", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
