package com.galrovia.maghaven;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Updates: the notice, the download and the install prompt live in HTML
 * that ships inside this APK.
 *
 * The release list comes as JSON from the main page, or else is fetched
 * here; on a user press the file that list names is downloaded, after
 * checking where it is hosted.  Whatever is downloaded is verified by size
 * and SHA-256 before Android is asked to install it.
 */
public class UpdateActivity extends Activity {

    private FrameLayout root;
    private WebView web;

    /** The release on offer, set by updateCheck, read by updateInstall. */
    private volatile String feedVersion;
    private volatile String feedUrl;
    private volatile String feedSha;
    private volatile long feedSize;
    private volatile String given;
    private volatile boolean busy;

    /**
     * Gives "" if the package info cannot be read.
     */
    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The release the main page already fetched; when present the notice
        // can show without this activity re-downloading the very same JSON.
        given = getIntent().getStringExtra("feed");

        root = new FrameLayout(this);
        root.setBackgroundColor(0xff111316);
        root.setFitsSystemWindows(true);
        web = new WebView(this);
        web.setBackgroundColor(0xff111316);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The page comes only through the asset handler below, so direct file and content access
        // stay off.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "MagHavenApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Every request the page makes is answered by MainActivity.asset.
                return MainActivity.asset(UpdateActivity.this, req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Nothing loads from anywhere else; sending people to the
                // browser is not this window's job.
                return !req.getUrl().toString().startsWith(MainActivity.LOCAL);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Reports the page background to the app so the status bar
                // and nav bar follow the theme, whenever it changes.
                v.evaluateJavascript(MainActivity.THEME_WATCH, null);
            }
        });
        web.loadUrl(MainActivity.LOCAL + "update.html");
    }

    /** Back to the app. */
    private void close() {
        // Closing always returns to MainActivity and ends this window.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back button runs the app's single answer: the X.
        close();
    }

    /** Say what happened, and whether the user may press again. */
    private void say(final String text, final boolean again) {
        // evaluateJavascript must run on the UI thread. The boolean is written as the literal true
        // or false, and nothing happens if the page has no status handler.
        runOnUiThread(() -> web.evaluateJavascript(
                "window.__mhUpdateStatus&&window.__mhUpdateStatus("
                        + Lib.jsonString(text) + "," + again + ")", null));
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached before it is destroyed.
        if (web != null) {
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private class Bridge {
        /** Background colour of the page in view, for the system bars. */
        @JavascriptInterface
        public void theme(String color, String mode) {
            final Integer c = Lib.cssColor(color);
            // An unreadable colour leaves the bars as they are.
            if (c != null)
                runOnUiThread(() -> MainActivity.paintBars(getWindow(), root, c));
        }

        /** What this device is: the version and the theme, at startup. */
        @JavascriptInterface
        public String info() {
            // The JSON is built by hand, and each value is escaped by Lib.jsonString.
            return "{\"version\":" + Lib.jsonString(version())
                    + ",\"theme\":" + Lib.jsonString(
                    getSharedPreferences("maghaven", MODE_PRIVATE).getString("theme", "dark")) + "}";
        }

        /** Read the published list and say what is waiting.  Fetches no app
         *  code - only the same small JSON file the main page reads. */
        @JavascriptInterface
        public void updateCheck() {
            new Thread(() -> {
                String payload;
                try {
                    // Read and clear: only the first check may use the main page's copy of the
                    // list, and any later check fetches it afresh.
                    String raw = given;
                    given = null;       // After this it is stale truth.
                    JSONObject f = new JSONObject(raw != null ? raw
                            : MainActivity.fetch("https://downloads.studio.example/downloads/maghaven/apk.json",
                            version()));
                    String version = f.optString("version");
                    String url = f.optString("url");
                    String sha = f.optString("sha256");
                    // -1 stands for a missing size, for feedOk to judge.
                    long size = f.optLong("size", -1);
                    if (!Lib.feedOk(version, url, size, sha))
                        throw new Exception("the list is missing version, url, size or sha256");
                    // Only a strictly newer version is offered. The feed fields are stored only
                    // here, so after an equal or older result updateInstall finds feedUrl null and
                    // does nothing.
                    if (Lib.compare(version, version()) > 0) {
                        feedVersion = version;
                        feedUrl = url;
                        feedSha = sha;
                        feedSize = size;
                        // This is a JavaScript object literal, not JSON, because it is evaluated
                        // as code; every string goes through Lib.jsonString so quotes in the notes
                        // cannot break out of it.
                        payload = "{mode:'update',version:" + Lib.jsonString(version)
                                + ",notes:" + Lib.jsonString(f.optString("notes"))
                                + ",size:" + size + ",have:" + Lib.jsonString(version()) + "}";
                    } else {
                        payload = "{mode:'message',text:"
                                + Lib.jsonString("You're up to date (v" + version() + ").") + "}";
                    }
                } catch (Exception e) {
                    payload = "{mode:'message',text:"
                            + Lib.jsonString("Couldn't check for updates. Are you online?") + "}";
                }
                // The lambda needs a final copy of the payload.
                final String result = payload;
                runOnUiThread(() -> web.evaluateJavascript(
                        "window.__mhUpdate&&window.__mhUpdate(" + result + ")", null));
            }).start();
        }

        /** Download and install the release on offer, after every check. */
        @JavascriptInterface
        public void updateInstall() {
            // Returns silently while a download is running, or before any check has offered a
            // newer release.
            if (busy || feedUrl == null) return;
            if (!Lib.updateUrlOk(feedUrl)) {
                // Defence in depth: trust neither the page nor the list.
                say("Not installed. The download isn't from downloads.studio.example over https.", true);
                return;
            }
            // Without the install permission the user is sent to the system setting, and the
            // download waits for the next press.
            if (!getPackageManager().canRequestPackageInstalls()) {
                say("Android asks once before MagHaven may install its own updates. "
                        + "Turn on Allow from this source, come back, then press Update again.", false);
                // Bridge methods are called off the UI thread, so the activity is started on the
                // UI thread.
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        say("Couldn't open that setting. In Android's settings, let MagHaven "
                                + "install unknown apps, then press Update again.", true);
                    }
                });
                return;
            }
            busy = true;
            say("Downloading…", false);
            new Thread(() -> {
                // The same file is used for every download, so a new download replaces the
                // previous one.
                File dest = ApkProvider.file(UpdateActivity.this);
                try {
                    HttpURLConnection c =
                            (HttpURLConnection) new URL(feedUrl).openConnection();
                    boolean complete;
                    try {
                        // 30 seconds to connect, and 30 seconds at most between reads.
                        c.setConnectTimeout(30000);
                        c.setReadTimeout(30000);
                        c.setUseCaches(false);
                        // Redirects are not followed, so the only host contacted is the one
                        // updateUrlOk just approved; a 3xx reply fails the 200 check below and
                        // ends as "Couldn't download".
                        c.setInstanceFollowRedirects(false);
                        c.setRequestProperty("User-Agent", "MagHaven/" + version() + " (Android)");
                        if (c.getResponseCode() != 200)
                            throw new Exception("HTTP " + c.getResponseCode());
                        try (InputStream in = c.getInputStream()) {
                            // False means the bytes did not match feedSize or feedSha; nothing is
                            // installed in that case.
                            complete = Lib.saveChecked(in, dest, feedSize, feedSha);
                        }
                    } finally {
                        c.disconnect();
                    }
                    if (!complete) {
                        say("Not installed. The download doesn't match (size or "
                                + "SHA-256), so it was thrown away.", true);
                        return;
                    }
                    say("Opening Android's installer. Tap Install, then Open.", false);
                    runOnUiThread(() -> {
                        try {
                            // The installer reads the file through this content URI, so it needs
                            // the read grant.
                            startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE,
                                    Uri.parse("content://com.galrovia.maghaven.apk/update.apk"))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        } catch (Exception e) {
                            say("Android's installer did not open on this device.", true);
                        }
                    });
                } catch (Exception e) {
                    dest.delete();    // A truncated file must never stage itself.
                    say("Couldn't download the update. Are you online?", true);
                } finally {
                    // Runs on every path, including the early return after a mismatch, so the
                    // button can work again.
                    busy = false;
                }
            }).start();
        }

        /** Remember this version so the nag stays quiet about it. */
        @JavascriptInterface
        public void updateSkip() {
            // Nothing is remembered unless a check has offered a newer release.
            if (feedVersion != null)
                getSharedPreferences("maghaven", MODE_PRIVATE).edit()
                        .putString("skipVersion", feedVersion).apply();
            runOnUiThread(UpdateActivity.this::close);
        }

        /** Leave the update window. */
        @JavascriptInterface
        public void updateClose() {
            runOnUiThread(UpdateActivity.this::close);
        }
    }
}
