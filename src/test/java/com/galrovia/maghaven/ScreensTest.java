/*
 * Checks MainActivity's WebView client and bridge under Robolectric, with Hosts serving the
 * servers it contacts. Requests under MainActivity.LOCAL are answered from the app's bundled
 * pages, with 404 for unknown names and for ../ paths, and every other URL is left to WebView.
 * connect saves and loads only a MagHaven server, reached over https. A load error on the saved
 * server swaps in offline.html, and its retry loads the server again.
 */
package com.galrovia.maghaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import loopback.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local pages, joining a server, and being offline. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    @Test
    public void servesTheAppsOwnPagesAndLeavesTheRestToTheNetwork() throws Exception {
        MainActivity a = start(new Intent()).get();
        WebView web = web(a);
        WebViewClient pages = shadowOf(web).getWebViewClient();

        WebResourceResponse setup = pages.shouldInterceptRequest(web, request(MainActivity.LOCAL + "setup.html", true));
        assertEquals("text/html", setup.getMimeType());
        assertTrue(new String(setup.getData().readAllBytes(), StandardCharsets.UTF_8).contains("MagHavenApp.connect"));

        assertEquals(404, pages.shouldInterceptRequest(web, request(MainActivity.LOCAL + "none.html", true)).getStatusCode());
        // A ../ path may not climb out of the pages to other packaged files; it gets the same 404
        // as a page that does not exist.
        assertEquals(404, pages.shouldInterceptRequest(web, request(MainActivity.LOCAL + "../AndroidManifest.xml", true)).getStatusCode());
        // null hands the request back to WebView, so a server path is never answered from the
        // local pages, even one named setup.html.
        assertNull(pages.shouldInterceptRequest(web, request(SERVER + "/setup.html", true)));
    }

    @Test
    public void connectSavesAGoodServerAndSaysWhatIsWrongWithOthers() throws Exception {
        Hosts.put("haven.example", "/llms.txt", "# MagHaven\nA MagHaven server.".getBytes(StandardCharsets.UTF_8));
        Hosts.put("other.example", "/llms.txt", "# Some other site".getBytes(StandardCharsets.UTF_8));
        MainActivity a = start(new Intent()).get();
        show(a, MainActivity.LOCAL + "setup.html");

        // Rejected in turn, each with its own message: a bare name, an http address, and an https
        // host whose llms.txt is not a MagHaven one. The last message shows that an entry without
        // a scheme is tried as https.
        call(a, "connect", "localhost");
        await(() -> js(a).contains("That is not a web address."));
        call(a, "connect", "http://haven.example");
        await(() -> js(a).contains("Use the https address."));
        call(a, "connect", "other.example");
        await(() -> js(a).contains("https://other.example answered, but it is not a MagHaven server."));
        // Failures reach the page as a window.__mhConnect call with ok:false, guarded so that a
        // page without that function ignores them.
        assertTrue(js(a).startsWith("window.__mhConnect&&window.__mhConnect({ok:false"));
        assertNull(prefs.getString("server", null));

        // Mixed case, no scheme and a /welcome path must still save exactly SERVER, so the entry
        // is normalised before it is saved.
        call(a, "connect", "Haven.example/welcome");
        await(() -> SERVER.equals(shadowOf(web(a)).getLastLoadedUrl()));
        assertEquals(SERVER, prefs.getString("server", null));
    }

    @Test
    public void aFailedServerPageShowsOfflineWhichRetriesIt() throws Exception {
        prefs.edit().putString("server", SERVER).apply();
        MainActivity a = start(new Intent()).get();
        WebView web = show(a, SERVER);

        shadowOf(web).getWebViewClient().onReceivedError(web, request(SERVER + "/", true), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LOCAL + "offline.html", web.getUrl());
        assertTrue(((String) call(a, "info")).contains("\"server\":\"" + SERVER + "\""));

        call(a, "retry");
        assertEquals(SERVER, shadowOf(web).getLastLoadedUrl());
    }
}
