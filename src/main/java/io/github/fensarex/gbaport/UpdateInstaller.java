package io.github.fensarex.gbaport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** download, verify and hand off an APK update. The APK is not trusted by its HTTPS source or
 * its release-asset metadata alone: its full SHA-256 must match the SHA256SUMS release asset. */
final class UpdateInstaller {
    /**
     * Action of the result broadcast; install() sets it on the intent handed to the session.
     */
    static final String ACTION = "io.github.example.gbaport.INSTALL_STATUS";
    private static final int TIMEOUT_MS = 15_000;
    // largest APK accepted
    private static final long MAX_APK = 200L * 1024 * 1024;

    /**
     * Spanish when the default locale's language is "es", English for every other language.
     */
    static String t(String english, String spanish) {
        return Locale.getDefault().getLanguage().equals("es") ? spanish : english;
    }

    private static String net() {
        return t("The download failed. Check your connection and try again.",
                "La descarga falló. Revisa la conexión e inténtalo de nuevo.");
    }

    static final class Failure extends Exception {
        final String text;

        Failure(String text) {
            super(text);
            this.text = text;
        }
    }

    interface Progress { void percent(int value); }

    private UpdateInstaller() {
    }

    private static HttpURLConnection open(String url) throws IOException {
        // A non-https URL fails before any connection opens and surfaces as a download failure.
        if (!url.startsWith("https://")) throw new IOException("not https");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "gba-port-android");
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Callers get a connection only on success, so this one is closed here.
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    /** SHA256SUMS line for {@code apkName} — accepts "hash  file" and "hash *file",
     * first match wins; null when the file has no such line */
    static String expectedHash(String sums, String apkName) {
        // Handles both LF and CRLF line endings.
        for (String line : sums.split("\\r?\\n")) {
            line = line.trim();
            int space = line.indexOf(' ');
            // The hash must fill exactly the 64 characters before the first space; lines laid out
            // otherwise are skipped.
            if (space != 64) continue; // 64 hex then " " then the filename
            String name = line.substring(space + 1).trim();
            if (name.startsWith("*")) name = name.substring(1);
            if (name.equals(apkName) && line.substring(0, 64).matches("[0-9A-Fa-f]{64}")) {
                // Lowercased to match the %02x digest text it is compared with.
                return line.substring(0, 64).toLowerCase();
            }
        }
        return null;
    }

    /** blocking; call off the main thread. reports integer progress 0-100 and returns the APK
     * path in the cache. {@link Failure} text is a ready user-facing message. */
    static File download(Context context, UpdateChecker.Result result, Progress progress,
                         AtomicBoolean cancelled) throws Failure {
        String sums;
        try {
            HttpURLConnection connection = open(result.sumsUrl);
            try (InputStream in = connection.getInputStream()) {
                // At most 64 KiB of the sums file is read; lines past that are never seen.
                sums = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException io) {
            throw new Failure(net());
        }
        String expected = expectedHash(sums, result.apkName);
        // A sums file with no line for this APK is reported like a mismatch, before any APK bytes
        // are fetched.
        if (expected == null) {
            throw new Failure(t(
                    "The downloaded file does not match its checksum, so it was not installed.",
                    "El fichero descargado no coincide con su suma de comprobación, así que no se instaló."));
        }
        // Fixed name, so each download overwrites the previous one.
        File out = new File(context.getCacheDir(), "update.apk");
        HttpURLConnection connection = null;
        try {
            connection = open(result.apkUrl);
            // -1 when the server sends no length; then only the running count below enforces the
            // cap and no progress is reported.
            long total = connection.getContentLengthLong();
            if (total > MAX_APK) throw new Failure(net());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = connection.getInputStream();
                 OutputStream file = new FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                long read = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect at the next read; the catch
                    // below deletes the partial file.
                    if (cancelled.get()) throw new Failure(t("Download cancelled.", "Descarga cancelada."));
                    digest.update(buffer, 0, n);
                    file.write(buffer, 0, n);
                    read += n;
                    if (read > MAX_APK) throw new Failure(net());
                    // For example, 50 MiB read of a 200 MiB total reports 25.
                    if (total > 0) progress.percent((int) (read * 100 / total));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equals(expected)) {
                // never keep or hand to the installer a binary that fails its release checksum
                out.delete();
                throw new Failure(t(
                        "The downloaded file does not match its checksum, so it was not installed.",
                        "El fichero descargado no coincide con su suma de comprobación, así que no se instaló."));
            }
            return out;
        } catch (Failure bad) {
            // Every failure path removes the partial or rejected file so it never stays in the
            // cache.
            out.delete();
            throw bad;
        } catch (Exception other) {
            out.delete();
            // Any other error, including a missing SHA-256 provider, is shown as a network
            // failure.
            throw new Failure(net());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** stream the verified APK into a PackageInstaller session; the system shows its own
     * install confirmation and reports the result to {@link UpdateReceiver} */
    static void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        // The PendingIntent is mutable so the system can add the status extras UpdateReceiver
        // reads; the session id as request code keeps each session's intent distinct.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out);
            }
            // streams must be closed before the session is committed
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, UpdateReceiver.class).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (IOException e) {
            // A session that could not be filled is dropped with whatever it staged.
            installer.abandonSession(sessionId);
            throw e;
        }
        // The bytes already live in the session, so the cache copy isn't needed for the install to
        // finish.
        apk.delete();
    }
}
