/*
 * Holds the pure rules that other classes call: escaping strings for scripts; reducing URLs to
 * origins and deciding which stay in the app, go to another app, or may come from an alert;
 * reading computed CSS colours and judging their lightness; and checking release feeds, versions,
 * update URLs and downloaded bytes. It keeps no state beyond its compiled patterns, so every
 * method depends only on its arguments, except that opensOutside also reads MainActivity.LOCAL.
 * URL parsing goes through java.net.URI in uri, and any parse failure becomes null, which callers
 * treat as a refusal.
 */
package com.galrovia.maghaven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules that the screens share: addresses, links, colours, releases and downloads.
 */
final class Lib {

    private Lib() {}

    /** The host that updates may come from, over https only. */
    private static final String UPDATE_HOST = "downloads.studio.example";

    /**
     * Groups 1 to 3 are the channels and the optional group 4 is the alpha. Numbers may have
     * decimals but no sign or percent, so "rgb(10%, 0, 0)" and the space-separated form do not
     * match.
     */
    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");
    /**
     * Digit runs joined by single dots: "1.2.10" passes, while "1.2-beta", "1." and ".1" do not.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    /** s as a quoted string literal, safe in JSON and pasted into evaluateJavascript. */
    static String jsonString(String s) {
        // Null becomes the bare literal null, not the quoted text "null".
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    // Control characters, and the two line ends that JavaScript has and JSON not.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        // Written as a u-escape with four lower-case hex digits, so character 0x01
                        // becomes backslash, u, 0001.
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    private static URI uri(String url) {
        try {
            // Any exception while parsing becomes null, so an unparseable URL is handled like one
            // with no origin.
            return url == null ? null : new URI(url);
        } catch (Exception e) {
            return null;
        }
    }

    /** scheme://host[:port] in lower case, the default port dropped; null where there is no host. */
    static String origin(String url) {
        URI u = uri(url);
        if (u == null || u.getScheme() == null || u.getHost() == null) return null;
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        int port = u.getPort();
        boolean usual = port == -1 || ("https".equals(scheme) && port == 443)
                || ("http".equals(scheme) && port == 80);
        return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + (usual ? "" : ":" + port);
    }

    /** What the setup screen typed, as the https origin to save; null when it can't be one. */
    static String normalizeServer(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // The (?s) lets the dot cross line ends, so a space or newline anywhere inside, as in
        // "haven .example", refuses the input.
        if (s.isEmpty() || s.matches("(?s).*\\s.*")) return null;
        if (!s.contains("://")) s = "https://" + s;
        if (!s.toLowerCase(Locale.ROOT).startsWith("https://")) return null;
        String o = origin(s);
        if (o == null) return null;
        // Reparsing a non-null origin always gives back its host, so host is not null here.
        String host = uri(o).getHost();
        // The host needs a dot that is neither first nor last, so "localhost" and "example." are
        // refused.
        return host.indexOf('.') > 0 && !host.endsWith(".") ? o : null;
    }

    /** The URL is on the saved server's origin. */
    static boolean staysInApp(String url, String server) {
        return server != null && server.equals(origin(url));
    }

    /** Only what another app may be handed: http, https, mailto and tel, never the app's own pages. */
    static boolean opensOutside(String url) {
        if (url == null) return false;
        int colon = url.indexOf(':');
        // A missing colon or one in first place means there is no scheme.
        if (colon < 1) return false;
        String scheme = url.substring(0, colon).toLowerCase(Locale.ROOT);
        if ("mailto".equals(scheme) || "tel".equals(scheme)) return true;
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        String o = origin(url);
        // A host-less web URL such as "https:nohost" has a null origin and is refused, as are the
        // app's own LOCAL pages.
        return o != null && !o.equals(origin(MainActivity.LOCAL));
    }

    /** An alert's path, kept only when it is a path on the server. */
    static String alertPath(String path) {
        // Only a single leading slash is accepted; "//evil.example/x" and "/\evil.example", which
        // a browser can read as addresses on another host, are refused.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.startsWith("/\\")) {
            return null;
        }
        for (int i = 0; i < path.length(); i++) {
            if (Character.isWhitespace(path.charAt(i))) return null;
        }
        return path;
    }

    /** The server is known, the URL is on it, and the page on screen is that URL, a #fragment aside. */
    static boolean samePlace(String url, String pageUrl, String server) {
        // Fragments are cut from both URLs before the exact comparison, so /inbox and /inbox#top
        // match but a different query string does not.
        return staysInApp(url, server) && pageUrl != null
                && withoutFragment(url).equals(withoutFragment(pageUrl));
    }

    private static String withoutFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /** The content type of an asset, by its ending. */
    static String mime(String path) {
        // The ending is matched without regard to case; any other ending falls through to
        // octet-stream.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    /** An opaque ARGB colour from a computed rgb() or rgba(); null for a transparent or unreadable value. */
    static Integer cssColor(String css) {
        if (css == null) return null;
        Matcher m = RGB.matcher(css.trim());
        if (!m.matches()) return null;
        try {
            // An alpha of 0 or below counts as transparent. Any positive alpha, even 0.5, yields a
            // fully opaque colour because only the channels are kept.
            if (m.group(4) != null && Double.parseDouble(m.group(4)) <= 0) return null;
            int colour = 0xFF000000;
            for (int i = 1; i <= 3; i++) {
                long v = Math.round(Double.parseDouble(m.group(i)));
                // Each channel is rounded, capped at 255 and shifted into place: red by 16, green
                // by 8 and blue by 0. So rgb(250, 250, 250) gives 0xFFFAFAFA.
                colour |= (int) Math.min(255, v) << (8 * (3 - i));
            }
            return colour;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Light enough to want dark system-bar icons: black contrasts with it more than white does,
     * by relative luminance.
     */
    static boolean isLight(int colour) {
        // The shifts are not masked because linear keeps only the low byte. The weights are the
        // sRGB relative-luminance coefficients, and the two sides are the contrast ratios against
        // black and against white. White gives l = 1, so 21 against 1, which means light.
        double l = 0.2126 * linear(colour >> 16) + 0.7152 * linear(colour >> 8) + 0.0722 * linear(colour);
        return (l + 0.05) / 0.05 > 1.05 / (l + 0.05);
    }

    private static double linear(int channel) {
        double c = (channel & 0xFF) / 255.0;
        // Standard sRGB decoding: small values are linear, the rest follow the 2.4 power curve.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** The release list names a dotted numeric version, a URL, a size above 0 and a SHA-256. */
    static boolean feedOk(String version, String url, long size, String sha256) {
        // The URL is only required to be non-empty here; its form is not checked.
        return version != null && VERSION.matcher(version).matches()
                && url != null && !url.isEmpty() && size > 0
                && sha256 != null && SHA256.matcher(sha256).matches();
    }

    /** Dotted versions compared number by number; an empty version is the lowest. */
    static int compare(String a, String b) {
        boolean noA = a == null || a.isEmpty(), noB = b == null || b.isEmpty();
        // If either is empty, two empties are equal and otherwise the empty one is lower, so ""
        // against "0" gives -1.
        if (noA || noB) return noA == noB ? 0 : noA ? -1 : 1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as "0", so 1.2 equals 1.2.0, and 1.10 beats 1.9 because 10 is
            // above 9.
            int c = compareNumber(i < x.length ? x[i] : "0", i < y.length ? y[i] : "0");
            if (c != 0) return c;
        }
        return 0;
    }

    /** Two numbers of any length, by their leading digits, with no overflow. */
    private static int compareNumber(String a, String b) {
        String x = digits(a), y = digits(b);
        // With leading zeros gone, the longer digit string is the larger number. Equal lengths
        // compare character by character, which matches numeric order for digits. So
        // "99999999999999999999" beats "9" without any parsing.
        if (x.length() != y.length()) return x.length() < y.length() ? -1 : 1;
        return Integer.signum(x.compareTo(y));
    }

    private static String digits(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        // Anything after the leading digits is ignored, so "12abc" counts as 12. A part with no
        // digits, or with only zeros, becomes empty and equals 0.
        return s.substring(0, end).replaceFirst("^0+", "");
    }

    /** https on the update host, default port, no user info; nothing else. */
    static boolean updateUrlOk(String url) {
        URI u = uri(url);
        // The scheme is compared as given, so "HTTPS" is refused. An opaque URI has no authority
        // and fails here.
        if (u == null || !"https".equals(u.getScheme()) || u.getRawAuthority() == null) return false;
        // The raw authority includes user info and port, so "me@host" or ":8443" cannot equal
        // either allowed form.
        String authority = u.getRawAuthority().toLowerCase(Locale.ROOT);
        return authority.equals(UPDATE_HOST) || authority.equals(UPDATE_HOST + ":443");
    }

    /**
     * Writes the stream to dest while hashing it. True only when exactly size bytes with that
     * SHA-256 came; nothing past size is read. dest is deleted on a mismatch.
     */
    static boolean saveChecked(InputStream in, File dest, long size, String sha256) throws IOException {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so this catch only rewraps the checked
            // exception.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long total = 0;
        byte[] buf = new byte[8192];
        try (OutputStream out = new FileOutputStream(dest)) {
            // One byte more than size is asked for, so a longer stream is seen without reading on.
            while (total <= size) {
                // With size 11 and a 20-byte stream, the read asks for at most 12 bytes, total
                // reaches 12, which is above 11, and the loop stops with 8 bytes still unread.
                // After min, the count always fits an int.
                int n = in.read(buf, 0, (int) Math.min(buf.length, size + 1 - total));
                if (n < 0) break;
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                total += n;
            }
        }
        StringBuilder hex = new StringBuilder();
        // The hash is written as lower-case hex; the comparison below ignores case.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        // A short stream ends with total below size, and a long one ends at size + 1. Either case,
        // or a hash mismatch, deletes dest after the try block has closed it.
        if (total == size && hex.toString().equalsIgnoreCase(sha256)) return true;
        dest.delete();
        return false;
    }
}
