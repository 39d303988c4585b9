/*
 * Decides whether a newer release exists by querying a JSON release endpoint and caching the
 * result in a private "updates" preferences file. query fetches and validates the release, stores
 * its tag, page link and self-update asset URLs, then returns fromCache. Because of this, online
 * and offline verdicts are computed the same way, from stored values compared against the
 * installed versionName. url gates everything: an empty URL makes available, enabled and query
 * report nothing. The same file also keeps the last check time used by fresh, the opt-out flag and
 * one skipped tag.
 */
package io.github.fensarex.gbaport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** whether a newer release exists; a failed check yields a not-ok result instead of throwing */
final class UpdateChecker {

    /**
     * Set separately for connecting and for each read, so a stalled check fails within seconds
     * instead of holding its thread.
     */
    private static final int TIMEOUT_MS = 2500;
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    private UpdateChecker() {
    }

    /**
     * Every method goes through this one file, so the keys "check", "last", "tag", "link", "apk",
     * "apkname", "sums" and "skipped" share a namespace.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** update URL to query: the built-in default; debuggable builds may override it with the
     * contents of files/update_url (empty file = disabled) */
    static String url(Context c) {
        // Only debuggable builds look for the override file; other builds go straight to the
        // string resource.
        if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            File override = new File(c.getFilesDir(), "update_url");
            if (override.isFile()) {
                try (InputStream in = new FileInputStream(override)) {
                    // An existing but empty file trims to "", which available and query treat as
                    // checking turned off; a read error falls back to the resource instead.
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                } catch (IOException ignored) {
                    // fall through to the built-in default
                }
            }
        }
        return c.getString(R.string.update_url).trim();
    }

    static boolean available(Context c) {
        return !url(c).isEmpty();
    }

    static boolean enabled(Context c) {
        // The stored flag defaults to true, so checks run until setEnabled(c, false) is saved;
        // with no URL the flag is ignored.
        return available(c) && prefs(c).getBoolean("check", true);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("check", on).apply();
    }

    /** the installed versionName, or "0" when it can't be read */
    static String installedVersion(Context c) {
        try {
            // A null versionName is treated like a failed lookup, so the app counts as older than
            // any release with a nonzero segment.
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return v == null ? "0" : v;
        } catch (Exception e) {
            return "0";
        }
    }

    /** negative, zero or positive like a comparator; numeric, segment by segment */
    static int compare(String a, String b) {
        // Absent trailing segments count as 0, so "1.2" equals "1.2.0"; "v1.10" against "1.9"
        // compares 10 with 9 and returns 1, unlike string order.
        String[] pa = parts(a), pb = parts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static String[] parts(String version) {
        String v = version.trim();
        // Only one leading v or V is dropped before splitting on literal dots.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        return v.split("\\.");
    }

    private static long number(String p) {
        int i = 0;
        while (i < p.length() && Character.isDigit(p.charAt(i))) i++;
        // Takes the leading digit run, so "3rc1" gives 3; a segment with no leading digit, or with
        // more than nine digits, counts as 0, keeping parseLong in range.
        return i == 0 || i > 9 ? 0 : Long.parseLong(p.substring(0, i));
    }

    /** true when the tag, after an optional leading v, starts with a digit */
    static boolean looksLikeVersion(String tag) {
        // A null tag becomes empty and so is rejected.
        String t = tag == null ? "" : tag.trim();
        if (t.startsWith("v") || t.startsWith("V")) t = t.substring(1);
        return !t.isEmpty() && Character.isDigit(t.charAt(0));
    }

    static final class Result {
        final boolean ok, newer;
        final String tag, url;
        /** self-update artifacts (the APK release asset, its name and the SHA256SUMS asset);
         * empty when the release didn't carry them */
        final String apkUrl, apkName, sumsUrl;

        Result(boolean ok, boolean newer, String tag, String url) {
            this(ok, newer, tag, url, "", "", "");
        }

        Result(boolean ok, boolean newer, String tag, String url, String apkUrl, String apkName, String sumsUrl) {
            this.ok = ok;
            this.newer = newer;
            this.tag = tag;
            this.url = url;
            this.apkUrl = apkUrl;
            this.apkName = apkName;
            this.sumsUrl = sumsUrl;
        }

        /**
         * All three asset fields must be set; a release missing any of them can be reported but
         * not self-installed.
         */
        boolean canInstall() {
            return !apkUrl.isEmpty() && !apkName.isEmpty() && !sumsUrl.isEmpty();
        }
    }

    /** blocking; call off the main thread */
    static Result query(Context c) {
        String api = url(c);
        // No URL means a not-ok result without touching the network.
        if (api.isEmpty()) return new Result(false, false, "", "");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            conn.setRequestProperty("User-Agent", "gba-port-android");
            // A non-200 reply returns before the cache is written, so the previous cached verdict
            // stays.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return new Result(false, false, "", "");
            String body;
            try (InputStream in = conn.getInputStream()) {
                // Reads at most 1 MiB; a longer body is cut off at that size.
                body = new String(in.readNBytes(1024 * 1024), StandardCharsets.UTF_8);
            }
            JSONObject json = new JSONObject(body);
            String tag = json.optString("tag_name", "");
            String link = json.optString("html_url", "");
            // A tag without a leading digit, or a page link that isn't https, is rejected before
            // caching, leaving the old cache untouched.
            if (!looksLikeVersion(tag) || !link.startsWith("https://")) return new Result(false, false, "", "");
            // the latest release's artifacts for the self-updater; only GitHub download links count
            String apkUrl = "", apkName = "", sumsUrl = "";
            JSONArray assets = json.optJSONArray("assets");
            // When several assets match the .apk pattern, the last one wins; with no assets array
            // the three fields stay empty.
            for (int index = 0; assets != null && index < assets.length(); index++) {
                JSONObject asset = assets.optJSONObject(index);
                if (asset == null) continue;
                String name = asset.optString("name", "");
                String downloadUrl = asset.optString("browser_download_url", "");
                if (!downloadUrl.startsWith("https://github.com/")) continue;
                if (name.matches("[A-Za-z0-9._-]+\\.apk")) { apkUrl = downloadUrl; apkName = name; }
                else if (name.equals("SHA256SUMS")) sumsUrl = downloadUrl;
            }
            // Written only after validation; a release without matching assets overwrites earlier
            // asset URLs with empty strings.
            prefs(c).edit().putLong("last", System.currentTimeMillis())
                    .putString("tag", tag).putString("link", link)
                    .putString("apk", apkUrl).putString("apkname", apkName).putString("sums", sumsUrl).apply();
            return fromCache(c);
        } catch (Exception e) {
            // Any failure here, such as a bad URL, I/O error or JSON error, becomes a not-ok
            // result.
            return new Result(false, false, "", "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** cached verdict from the last query; available offline */
    static Result fromCache(Context c) {
        SharedPreferences p = prefs(c);
        String tag = p.getString("tag", "");
        String link = p.getString("link", "");
        // Nothing cached yet gives a not-ok result.
        if (tag.isEmpty() || link.isEmpty()) return new Result(false, false, "", "");
        // newer holds only when the cached tag is strictly greater; e.g. "v2.0" against installed
        // "1.9.3" compares 2 with 1 and is true.
        return new Result(true, compare(tag, installedVersion(c)) > 0, tag, link,
                p.getString("apk", ""), p.getString("apkname", ""), p.getString("sums", ""));
    }

    /** a check ran within the last 24h */
    static boolean fresh(Context c) {
        // "last" defaults to 0, so a never-checked install is always stale; only a query that
        // passes validation updates it.
        return System.currentTimeMillis() - prefs(c).getLong("last", 0) < DAY_MS;
    }

    // the one tag the user chose to skip
    static boolean skipped(Context c, String tag) {
        // Only one tag is stored, so skipping a new tag replaces the previous one.
        return tag.equals(prefs(c).getString("skipped", ""));
    }

    static void skip(Context c, String tag) {
        prefs(c).edit().putString("skipped", tag).apply();
    }
}
