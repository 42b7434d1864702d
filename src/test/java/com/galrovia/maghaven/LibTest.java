package com.galrovia.maghaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

/** The rules in Lib that the screens share: addresses, links, colours, releases and downloads. */
public class LibTest {

    static final String SERVER = "https://haven.example";

    @Test
    public void jsonStringCannotBreakOutOfTheLiteral() {
        assertEquals("\"a\\\"b\\\\c\\n\\u2028\\u0001\"", Lib.jsonString("a\"b\\c\n\u2028\u0001"));
    }

    @Test
    public void normalizeServerSavesOnlyAnHttpsOrigin() {
        assertEquals(SERVER, Lib.normalizeServer(" haven.example/ "));
        assertEquals(SERVER, Lib.normalizeServer("HTTPS://Haven.Example:443/home?x=1"));
        assertEquals("https://haven.example:8443", Lib.normalizeServer("haven.example:8443"));
        for (String bad : new String[]{null, "", "  ", "localhost", "haven .example",
                "http://haven.example", "ftp://haven.example", "https://"}) {
            assertNull(bad, Lib.normalizeServer(bad));
        }
    }

    @Test
    public void originAndSamePlace() {
        assertEquals(SERVER, Lib.origin("https://Haven.example:443/a/b?c#d"));
        assertEquals(SERVER, Lib.origin(SERVER + "/"));
        assertEquals("http://haven.example:8080", Lib.origin("http://haven.example:8080/x"));
        assertNull(Lib.origin("mailto:me@haven.example"));
        assertTrue(Lib.staysInApp(SERVER + "/x", SERVER));
        assertFalse(Lib.staysInApp("https://haven.example.evil.test/x", SERVER));

        assertTrue(Lib.samePlace(SERVER + "/inbox", SERVER + "/inbox#top", SERVER));
        assertFalse(Lib.samePlace(SERVER + "/inbox", SERVER + "/other", SERVER));
        assertFalse(Lib.samePlace(SERVER + "/inbox", SERVER + "/inbox", null));
        assertFalse(Lib.samePlace("https://other.example/inbox", "https://other.example/inbox", SERVER));
    }

    @Test
    public void alertPathKeepsOnlyAPathOnTheServer() {
        assertEquals("/inbox/3?x=1", Lib.alertPath("/inbox/3?x=1"));
        for (String bad : new String[]{null, "", "inbox", "//evil.example/x", "/\\evil.example",
                "https://evil.example/", "/a b", "/a\nb"}) {
            assertNull(bad, Lib.alertPath(bad));
        }
    }

    @Test
    public void opensOutsideOnlyWhatAnotherAppMayTake() {
        for (String ok : new String[]{"https://elsewhere.example/", "HTTP://elsewhere.example/a",
                "mailto:me@haven.example", "tel:+15550100"}) {
            assertTrue(ok, Lib.opensOutside(ok));
        }
        for (String no : new String[]{null, "javascript:alert(1)", "intent://x#Intent;end",
                "file:///sdcard/a", "content://x/y", "data:text/html,hi", MainActivity.LOCAL + "setup.html",
                "https:nohost"}) {
            assertFalse(no, Lib.opensOutside(no));
        }
    }

    @Test
    public void cssColorAndIsLight() {
        int light = Lib.cssColor("rgb(250, 250, 250)");
        assertEquals(0xFFFAFAFA, light);
        assertTrue(Lib.isLight(light));
        int dark = Lib.cssColor("rgba(17, 19, 22, 1)");
        assertEquals(0xFF111316, dark);
        assertFalse(Lib.isLight(dark));
        assertFalse(Lib.isLight(0xFF1A5FD6));
        assertTrue(Lib.isLight(0xFFFFD54F));
        assertNull(Lib.cssColor("rgba(0, 0, 0, 0)"));
        assertNull(Lib.cssColor("transparent"));
        assertNull(Lib.cssColor(null));
    }

    @Test
    public void feedOkAndCompare() {
        String sha = "ab".repeat(32);
        assertTrue(Lib.feedOk("1.2.10", "https://x", 10, sha));
        assertFalse(Lib.feedOk("1.2-beta", "https://x", 10, sha));
        assertFalse(Lib.feedOk("1.2", "", 10, sha));
        assertFalse(Lib.feedOk("1.2", "https://x", 0, sha));
        assertFalse(Lib.feedOk("1.2", "https://x", 10, sha.substring(1)));

        assertTrue(Lib.compare("1.10", "1.9") > 0);
        assertTrue(Lib.compare("1.9", "1.10") < 0);
        assertEquals(0, Lib.compare("1.2", "1.2.0"));
        assertTrue(Lib.compare("", "0") < 0);
        assertTrue(Lib.compare("2", "") > 0);
        assertTrue(Lib.compare("1.99999999999999999999", "1.9") > 0);
    }

    @Test
    public void updateUrlOkOnlyForTheDownloadHostOverHttps() {
        assertTrue(Lib.updateUrlOk("https://downloads.studio.example/maghaven/a.apk"));
        assertTrue(Lib.updateUrlOk("https://downloads.studio.example:443/a.apk"));
        for (String no : new String[]{null, "http://downloads.studio.example/a.apk",
                "https://downloads.studio.example:8443/a.apk", "https://me@downloads.studio.example/a.apk",
                "https://downloads.studio.example.evil.test/a.apk", "https://evil.test/downloads.studio.example"}) {
            assertFalse(no, Lib.updateUrlOk(no));
        }
    }

    @Test
    public void saveCheckedKeepsOnlyTheExactBytes() throws Exception {
        byte[] good = "the release".getBytes(StandardCharsets.UTF_8);
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(good));
        File dest = File.createTempFile("update", ".apk");

        assertTrue(Lib.saveChecked(new ByteArrayInputStream(good), dest, good.length, sha));
        assertEquals("the release", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        assertFalse(Lib.saveChecked(new ByteArrayInputStream(good, 0, 5), dest, good.length, sha));
        assertFalse(dest.exists());

        ByteArrayInputStream longer = new ByteArrayInputStream("the release and more".getBytes(StandardCharsets.UTF_8));
        assertFalse(Lib.saveChecked(longer, dest, good.length, sha));
        assertFalse(dest.exists());
        assertTrue("read on past size", longer.available() >= "and more".length());

        assertFalse(Lib.saveChecked(new ByteArrayInputStream(good), dest, good.length, "00".repeat(32)));
        assertFalse(dest.exists());
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
