/*
 * A local HttpServer on a free port answers from the served map by path, and a URL handler factory
 * sends every https URL to it, so the release's github.com links download locally. Before each
 * test, update_url in the files dir points the checker at /latest, which serves a v2.0 release
 * with an APK and a SHA256SUMS file. The gate latch holds each response body after its headers so
 * a test can act mid-download, and requests counts every hit. The tests cover manual and on-start
 * checks, version rules, which asset links allow an install, download, checksum and install paths,
 * and UpdateReceiver's handling of install status.
 */
package io.github.fensarex.gbaport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Release links are built from this prefix; the rerouting keeps only the path,
     * /owner/app/releases/....
     */
    static final String GH = "https://github.com/owner/app/releases/";
    static final byte[] APK = "an apk of the test's own".getBytes(StandardCharsets.UTF_8);

    /** what the local server answers, by path; a missing path gets 404 */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts every request, including those answered with 404.
     */
    static final AtomicInteger requests = new AtomicInteger();
    /**
     * A count of zero means responses are never held. The field is volatile because the server
     * thread reads it while tests replace it.
     */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    static HttpServer server;

    static {
        try {
            // Port 0 lets the system pick a free port; the URL factory and update_url later read
            // it back from getAddress().
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            try {
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // Headers go out before the wait, so the client sees 200 and the length, then
                // blocks reading the body until the gate opens.
                exchange.sendResponseHeaders(200, body.length);
                gate.await();
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // The exchange is closed on every path, including 404 and interruption.
                exchange.close();
            }
        });
        server.start();
        // the release's https://github.com/ download links come to this server instead
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // getFile keeps path and query and drops the host, so GH +
                        // "download/v2.0/app.apk" becomes
                        // /owner/app/releases/download/v2.0/app.apk, the key put in served before
                        // each test.
                        return new URL("http://127.0.0.1:" + server.getAddress().getPort()
                                + u.getFile()).openConnection();
                    }
                });
    }

    Context app;

    /**
     * Builds the JSON with plain concatenation and no escaping, so the arguments must not contain
     * quotes or backslashes.
     */
    static String release(String tag, String apkLink, String sumsLink) {
        return "{\"tag_name\":\"" + tag + "\",\"html_url\":\"" + GH + "tag/" + tag + "\",\"assets\":["
                + "{\"name\":\"app.apk\",\"browser_download_url\":\"" + apkLink + "\"},"
                + "{\"name\":\"SHA256SUMS\",\"browser_download_url\":\"" + sumsLink + "\"}]}";
    }

    static void serve(String path, String body) {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Writes two lower-case hex digits per byte, 64 in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Before
    public void pointAtTheLocalServer() throws Exception {
        // The server state is static and shared by all tests, so it is reset before each one.
        served.clear();
        requests.set(0);
        gate = new CountDownLatch(0);
        app = RuntimeEnvironment.getApplication();
        // The checker reads its query URL from this file, so here it asks the local /latest.
        Files.write(new File(app.getFilesDir(), "update_url").toPath(),
                ("http://127.0.0.1:" + server.getAddress().getPort() + "/latest").getBytes());
        serve("/latest", release("v2.0", GH + "download/v2.0/app.apk", GH + "download/v2.0/SHA256SUMS"));
        served.put("/owner/app/releases/download/v2.0/app.apk", APK);
        // The first line is for another file. The right line uses the " *name" binary-mode form,
        // so it must be found by name and accepted with the asterisk.
        serve("/owner/app/releases/download/v2.0/SHA256SUMS",
                "0000000000000000000000000000000000000000000000000000000000000000  other.apk\n"
                + sha256(APK) + " *app.apk\n");
    }

    @After
    public void noFileLeft() {
        // Every path, including failures and cancelling, must delete the downloaded update.apk
        // from the cache.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // The loop waits up to 500 rounds of 10 ms, about five seconds, idling the main looper
        // each time so results posted from the background thread get applied.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** launches with checks on start off, taps the check button and waits for its answer */
    static Activity checked() throws Exception {
        // Turning checks on start off keeps launch from making its own request, so only the click
        // queries.
        UpdateChecker.setEnabled(RuntimeEnvironment.getApplication(), false);
        Activity a = LauncherTest.launch();
        View check = (View) LauncherTest.field(a, "check");
        check.performClick();
        assertEquals("Checking for updates...", LauncherTest.text(a));
        // The button is disabled while a check runs and enabled again once the answer is shown.
        waitFor(check::isEnabled);
        return a;
    }

    @Test
    public void checkFindsANewerVersion() throws Exception {
        Activity a = checked();
        assertFalse(((CheckBox) LauncherTest.field(a, "auto")).isChecked());
        // The installed version is 1.0, and the newer tag is quoted as the release gives it.
        assertEquals("There is a new version: v2.0 (you have 1.0).", LauncherTest.text(a));
        // The found release turns the check button into Update.
        assertEquals("Update", LauncherTest.field(LauncherTest.field(a, "check"), "label"));
        // The found tag is cached under "tag" in the "updates" preferences.
        assertEquals("v2.0", app.getSharedPreferences("updates", 0).getString("tag", ""));
    }

    @Test
    public void checkAnswersUpToDateOrFailure() throws Exception {
        // v0.10 compares below 1.0 by numbers, so this counts as up to date.
        serve("/latest", release("v0.10", "", ""));
        assertEquals("You are up to date (version 1.0).", LauncherTest.text(checked()));
        // Each body must fail: unparsable JSON, a tag that is not a version, and a release page
        // that is plain http rather than https github.com.
        for (String body : new String[] {"not json", release("latest", "", ""),
                release("1.1", "", "").replace("https://github.com", "http://github.com")}) {
            serve("/latest", body);
            assertTrue(body, LauncherTest.text(checked()).startsWith("Could not check."));
        }
        served.remove("/latest");
        assertTrue(LauncherTest.text(checked()).startsWith("Could not check."));
        // Failed checks leave the tag cached by the last successful one.
        assertEquals("v0.10", app.getSharedPreferences("updates", 0).getString("tag", ""));
    }

    @Test
    public void versionRules() {
        // Parts compare as numbers, so 10 beats 9, and a leading v is ignored.
        assertTrue(UpdateChecker.compare("v1.10", "1.9") > 0);
        // A missing part counts as equal to zero.
        assertEquals(0, UpdateChecker.compare("1.0", "1"));
        // A "-" suffix is ignored, and an upper-case V is dropped like v.
        assertEquals(0, UpdateChecker.compare("2-beta", "V2"));
        // A longer version with the same leading parts is the newer one.
        assertTrue(UpdateChecker.compare("1.2", "1.2.1") < 0);
        // Surrounding spaces are trimmed, and a v with no digits is not a version.
        assertTrue(UpdateChecker.looksLikeVersion(" v3 "));
        assertFalse(UpdateChecker.looksLikeVersion("v"));
        assertFalse(UpdateChecker.looksLikeVersion(null));
    }

    @Test
    public void onlyGithubApkAndSumsAssetsAllowAnInstall() throws Exception {
        assertTrue(UpdateChecker.query(app).canInstall());
        // An APK link on another host than github.com blocks the install.
        serve("/latest", release("v2.0", "https://example.org/app.apk", GH + "SHA256SUMS"));
        assertFalse(UpdateChecker.query(app).canInstall());
        // This replace inserts "../" into both the APK asset's name and its link.
        serve("/latest", release("v2.0", GH + "app.apk", GH + "SHA256SUMS").replace("app.apk\"", "../app.apk\""));
        assertFalse(UpdateChecker.query(app).canInstall());
        // Only the name field ends in SHA256SUMS followed by a comma, so the sums asset alone is
        // renamed and no longer found.
        serve("/latest", release("v2.0", GH + "app.apk", GH + "SHA256SUMS").replace("SHA256SUMS\",", "sums.txt\","));
        assertFalse(UpdateChecker.query(app).canInstall());
    }

    @Test
    public void checkOnStartUsesAFreshCacheAndQueriesAStaleOne() throws Exception {
        // Checks on start default to on, so the first launch makes one request.
        assertTrue(((CheckBox) LauncherTest.field(LauncherTest.launch(), "auto")).isChecked());
        waitFor(() -> requests.get() == 1);
        app.getSharedPreferences("updates", 0).edit().putString("tag", "v3.0").apply();
        // The cache stamp written by that request is still under a day old, so the cached tag is
        // shown with no new request.
        assertEquals("There is a new version: v3.0 (you have 1.0).", LauncherTest.text(LauncherTest.launch()));
        assertEquals(1, requests.get());

        app.getSharedPreferences("updates", 0).edit()
                .putLong("last", System.currentTimeMillis() - UpdateChecker.DAY_MS - 1).apply();
        Activity a = LauncherTest.launch();
        waitFor(() -> LauncherTest.text(a).startsWith("There is a new version: v2.0"));
        assertEquals(2, requests.get());

        app.getSharedPreferences("updates", 0).edit().putLong("last", 0).apply();
        // A release equal to the installed 1.0 is queried but leaves the launcher's own status in
        // place.
        serve("/latest", release("v1.0", "", ""));
        Activity same = LauncherTest.launch();
        waitFor(() -> requests.get() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LauncherTest.text(same).startsWith("Choose your own copy"));

        ((CheckBox) LauncherTest.field(same, "auto")).performClick();
        // Unticking the box saves check=false, and later launches neither tick it nor query.
        assertFalse(app.getSharedPreferences("updates", 0).getBoolean("check", true));
        assertFalse(((CheckBox) LauncherTest.field(LauncherTest.launch(), "auto")).isChecked());
        assertEquals(3, requests.get());
    }

    /** finds the newer release with the check button, then taps Update */
    static Activity update() throws Exception {
        Activity a = checked();
        ((View) LauncherTest.field(a, "check")).performClick();
        return a;
    }

    /** taps Update (found before), does what the user does meanwhile, if anything, and returns the
     * toast that ends it */
    static String toastAfterUpdate(Activity a, Runnable meanwhile) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        ((View) LauncherTest.field(a, "check")).performClick();
        // The extra action runs before idling, while the download is held at the gate if the test
        // closed it.
        if (meanwhile != null) meanwhile.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens a gate that was set to one; when the gate is already open, countDown does nothing.
        gate.countDown();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateDownloadsVerifiesAndInstalls() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing());
        // The three requests are /latest, the APK and the sums file.
        assertEquals(3, requests.get());
        // The verified APK is handed to a single installer session.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Robolectric's installer reports to UpdateReceiver straight away, so its intent is the
        // first broadcast.
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(UpdateReceiver.class.getName(), result.getComponent().getClassName());
        // Robolectric's session reports at once and with no status: send the result the system would
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // Success shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void updateFailuresEndInTheirToast() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Activity a = update();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Without permission to install unknown apps, the app asks first and opens the settings
        // page for its own package.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("To install the update"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:io.github.fensarex.gbaport", settings.getDataString());
        // Only /latest was requested, so nothing is downloaded before the permission is granted.
        assertEquals(1, requests.get());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String mismatch = "The downloaded file does not match its checksum, so it was not installed.";
        String sums = "/owner/app/releases/download/v2.0/SHA256SUMS";
        serve(sums, sha256("other".getBytes()) + "  app.apk\n");
        assertEquals(mismatch, toastAfterUpdate(a, null));
        serve(sums, sha256(APK) + "  app.apk.old\n");
        requests.set(0);
        // With no line named exactly app.apk, the one request must be the sums file, so the APK is
        // never fetched.
        assertEquals(mismatch, toastAfterUpdate(a, null));
        assertEquals(1, requests.get());
        serve(sums, sha256(APK) + "  app.apk\n");
        // This holds the APK body, so the dialog's cancel button is pressed while the download is
        // still running.
        gate = new CountDownLatch(1);
        assertEquals("Download cancelled.", toastAfterUpdate(a,
                () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        served.remove("/owner/app/releases/download/v2.0/app.apk");
        String failed = "The download failed. Check your connection and try again.";
        // A 404 for the APK ends in the connection-failure toast.
        assertEquals(failed, toastAfterUpdate(a, null));

        // the language is switched mid-download: Android removes the old screen's dialog window with it
        gate = new CountDownLatch(1);
        assertEquals(failed, toastAfterUpdate(a, () -> {
            Window progress = ShadowAlertDialog.getLatestAlertDialog().getWindow();
            a.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // Removing the old dialog's window mid-download must not stop the failure from ending
            // in its toast.
            progress.getWindowManager().removeViewImmediate(progress.getDecorView());
        }));
        // No installer session is left after any of these failures.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void aReleaseWithoutItsAssetsOpensItsPage() throws Exception {
        // With empty asset links, Update opens the release's html_url in a browser.
        serve("/latest", release("v2.0", "", ""));
        Activity a = update();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GH + "tag/v2.0", view.getDataString());
    }

    @Test
    public void installResultsAreHandedOnOrShown() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        for (int status : new int[] {PackageInstaller.STATUS_PENDING_USER_ACTION,
                PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED,
                PackageInstaller.STATUS_FAILURE_STORAGE}) {
            // Every status carries the same message, so only the branch taken decides what
            // appears.
            app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra(Intent.EXTRA_INTENT, confirm)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space left"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // A confirmation needing user action is started from a non-activity context, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Success and an aborted install stay silent; only the storage failure shows a toast, with
        // the system's message appended.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("The update could not be installed: no space left", ShadowToast.getTextOfLatestToast());
    }
}
