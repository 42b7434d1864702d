/*
 * Base for the Robolectric tests of MainActivity. Before each test it takes the application
 * context and the app's "maghaven" preferences and calls Hosts.clear. Its helpers drive the
 * activity as Android and page scripts would: start through the full lifecycle, show a URL with
 * its load callbacks, call the MagHavenApp bridge by reflection, build WebView-style requests,
 * read the last evaluated script, and wait on the main looper for work posted from other threads.
 */
package com.galrovia.maghaven;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import loopback.Hosts;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the app's tests share: the app started as Android starts it, and its pages' bridge. */
abstract class AppTest {

    /**
     * In the origin form that normalizeServer saves, so it can be compared as it is.
     */
    static final String SERVER = "https://haven.example";

    Context context;
    SharedPreferences prefs;

    @Before
    public void clean() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("maghaven", Context.MODE_PRIVATE);
        Hosts.clear();
    }

    ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, as a
        // real launch does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the content view holding one ViewGroup whose first child is the WebView;
        // changing that layout breaks every test that uses this helper.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Shows url as the page in view, with the load callbacks a WebView makes. */
    static WebView show(Activity a, String url) {
        WebView web = web(a);
        ShadowWebView shadow = shadowOf(web);
        // Callbacks are switched on before loadUrl so the WebViewClient sees the page start and
        // finish. The history entry makes url the current page, and idling runs what the load
        // posted.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        shadow.pushEntryToHistory(url);
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /** Calls the page bridge as a page's script would. */
    static Object call(Activity a, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("MagHavenApp");
        for (Method m : bridge.getClass().getMethods()) {
            // Methods are matched by name and argument count only. setAccessible lets the call
            // through even when the bridge's class itself is not public.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, then the assertion fails with "timed
        // out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A request as WebView makes it. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String js(Activity a) {
        String js = shadowOf(web(a)).getLastEvaluatedJavascript();
        // Empty instead of null so contains and startsWith checks fail rather than throw.
        return js == null ? "" : js;
    }
}
