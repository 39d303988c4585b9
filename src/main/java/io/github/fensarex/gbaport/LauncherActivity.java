/*
 * Builds the main menu in code: a title, a status panel, buttons to play, choose a ROM, check for
 * updates and show licences, and a language toggle. A ROM counts as valid only when its CRC32
 * equals CRC. onActivityResult streams the picked document into rom.tmp while hashing it, then
 * renames it to rom.gba. refresh re-hashes rom.gba each time it is called and uses the result to
 * decide whether Play shows. Update checks run on worker threads and post results back through a
 * main-looper Handler. A newer release is kept in pending, and the check button then starts the
 * update instead.
 */
package io.github.fensarex.gbaport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Menú principal. Guía al usuario: avisos, comprobación de la ROM USA,
 * jugar y actualizar.
 */
public class LauncherActivity extends Activity {

    /**
     * Request code passed to startActivityForResult, so onActivityResult can recognise the ROM
     * pick.
     */
    private static final int REQ_ROM = 1;
    private static final int INK = Pixel.TEXT;
    /* CRC32 de la ROM USA. */
    private static final long CRC = 0xABCEBBB1L;
    private static final String TITLE = "The Legend of Zelda\nThe Minish Cap";

    /**
     * Single message area: refresh, checkNow and found all overwrite it.
     */
    private TextView status;
    /**
     * check stays null unless UpdateChecker.available was true when the menu was built.
     */
    private Pixel.Button play, pick, check, licences;
    private CheckBox auto;
    /**
     * Set by found. While it is non-null, tapping the check button starts that update instead of
     * querying again.
     */
    private UpdateChecker.Result pending;

    /**
     * Returns the Spanish text when the default Locale language is "es", which Lang.apply sets in
     * attachBaseContext; otherwise it returns the English text. After toggling to "es" and
     * recreating, s("Play", "Jugar") gives "Jugar".
     */
    private String s(String en, String es) {
        return java.util.Locale.getDefault().getLanguage().equals("es") ? es : en;
    }

    private File romFile() {
        return new File(getExternalFilesDir(null), "rom.gba");
    }

    /**
     * Returns -1 on any read failure. Since CRC32 values lie in 0 to 2^32-1, -1 never equals CRC,
     * so an unreadable file counts as invalid.
     */
    private static long crcOf(File f) {
        try (InputStream is = new FileInputStream(f)) {
            java.util.zip.CRC32 c = new java.util.zip.CRC32();
            byte[] b = new byte[65536];
            int n;
            while ((n = is.read(b)) > 0) c.update(b, 0, n);
            return c.getValue();
        } catch (Exception e) { return -1; }
    }

    /**
     * Every menu button gets the same top margin of 4 pixel units and is centred horizontally.
     */
    private Pixel.Button button(boolean primary) {
        Pixel.Button b = new Pixel.Button(this, primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 4 * Pixel.pixelScale(this);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        b.setLayoutParams(lp);
        return b;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super, so the Locale that s() reads in onCreate is already set.
        Lang.apply(base);
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Size of one pixel unit; the margins and widths below are multiples of it.
        final int px = Pixel.pixelScale(this);
        /* Diseño estable frente a las barras del sistema. */
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        FrameLayout root = new FrameLayout(this);
        root.addView(new Pixel.Background(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* En horizontal se parte en dos columnas. */
        LinearLayout main = new LinearLayout(this);
        main.setGravity(Gravity.CENTER);
        main.setPadding(10*px, 10*px, 10*px, 10*px);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 2400x1080 screen, 2400 > 1296 gives two columns; on 1080x2400, or a nearly square
        // 1000x900 screen (1000 > 1080 is false), the menu stays in one column.
        boolean wide = dm.widthPixels > dm.heightPixels * 1.2f;
        main.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        /* En apaisado: columna izquierda con el título, derecha con botones. */
        LinearLayout left = main, right = main;
        // In portrait, left and right both alias main, so everything stacks in insertion order. In
        // landscape the two columns have width 0 and weight 1, so they share the width equally.
        if (wide) {
            left = new LinearLayout(this);
            right = new LinearLayout(this);
            for (LinearLayout col : new LinearLayout[]{left, right}) {
                col.setOrientation(LinearLayout.VERTICAL);
                col.setGravity(Gravity.CENTER);
                main.addView(col, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }

        left.addView(new Pixel.Title(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        /* Estado, dentro de un cuadro de píxeles. */
        Pixel.Panel panel = new Pixel.Panel(this);
        status = new TextView(this);
        status.setTextColor(INK);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        panel.addView(status);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = 4 * px;
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        /* Ancho mínimo, limitado al espacio disponible. */
        int avail = (wide ? dm.widthPixels / 2 : dm.widthPixels) - 24 * px;
        // With px=4 on a 1080-wide portrait screen, avail = 1080 - 96 = 984, and the width becomes
        // min(984, 440) = 440. On a 400-wide screen it shrinks to 304.
        panel.setMinimumWidth(Math.min(avail, 110 * px));
        left.addView(panel, plp);

        /* Botones. */
        play = button(true); play.setLabel(s("Play", "Jugar"));
        // Play is visible only after refresh has validated the ROM.
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        right.addView(play);

        // The pick label is set by refresh, since it depends on whether a valid ROM exists.
        pick = button(false);
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type is accepted; the CRC check in onActivityResult is what rejects wrong files.
            i.setType("*/*");
            startActivityForResult(i, REQ_ROM);
        });
        right.addView(pick);

        // licences is added only after the update controls, so it ends up last in the column.
        licences = button(false);
        licences.setLabel(s("Licences", "Licencias"));
        licences.setOnClickListener(v -> showLicences());

        /* Comprobación de actualizaciones, solo si está disponible. */
        if (UpdateChecker.available(this)) {
            auto = new CheckBox(this);
            auto.setText(s("Check for updates on start (uses the Internet)",
                    "Buscar actualizaciones al empezar (usa Internet)"));
            auto.setTextColor(INK);
            auto.setChecked(UpdateChecker.enabled(this));
            // The preference is saved as soon as the box changes.
            auto.setOnCheckedChangeListener((cb, on) -> UpdateChecker.setEnabled(this, on));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.topMargin = 3 * px;
            clp.gravity = Gravity.CENTER_HORIZONTAL;

            check = button(false);
            check.setLabel(s("Check for updates", "Buscar actualizaciones"));
            check.setOnClickListener(v -> { if (pending != null) startUpdate(pending); else checkNow(); });

            right.addView(check);
            right.addView(auto, clp);
        }
        right.addView(licences);

        /* Todo el menú va dentro de un ScrollView. */
        ScrollView sv = new ScrollView(this);
        // fillViewport stretches main to at least the screen height, so CENTER gravity centres
        // short content, while taller content scrolls.
        sv.setFillViewport(true);
        sv.addView(main, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(sv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* Selector de idioma. Cambiarlo recrea el menú ya traducido. */
        Pixel.LangButton lang = new Pixel.LangButton(this, Lang.get(this));
        lang.setOnClickListener(v -> {
            // toggle stores the other language and calls Lang.apply; recreate then runs
            // attachBaseContext and onCreate again, so every label is rebuilt in the new language.
            Lang.toggle(this);
            recreate();
        });
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        llp.topMargin = 8 * px; llp.rightMargin = 8 * px;
        // Added last to root, so it is drawn above the ScrollView.
        root.addView(lang, llp);

        setContentView(root);

        // This must come after the views are built, because refresh touches play, pick and status.
        refresh(null);
        if (UpdateChecker.enabled(this)) autoCheck();
    }

    /** Comprobación al empezar: usa la caché si es fresca y solo avisa si
     * hay algo nuevo. Ante cualquier fallo se calla. */
    private void autoCheck() {
        // A fresh cache avoids the network, and its result is offered straight away on the UI
        // thread.
        if (UpdateChecker.fresh(this)) {
            offer(UpdateChecker.fromCache(this));
            return;
        }
        // query runs off the UI thread; its result is posted back through the main looper, because
        // only that thread may touch the views.
        android.os.Handler main = new android.os.Handler(getMainLooper());
        new Thread(() -> {
            UpdateChecker.Result r = UpdateChecker.query(this);
            main.post(() -> offer(r));
        }).start();
    }

    private void offer(UpdateChecker.Result r) {
        // The result can arrive after the activity has closed, and is dropped then.
        if (isFinishing() || isDestroyed()) return;
        // Unlike checkNow, the start-up check stays silent on failure or when already up to date.
        if (!r.ok || !r.newer) return;
        found(r);
    }

    private String newVersionText(UpdateChecker.Result r) {
        // %1$s is the release tag and %2$s the installed version.
        return String.format(s("There is a new version: %1$s (you have %2$s).",
                "Hay una versión nueva: %1$s (tienes %2$s)."),
                r.tag, UpdateChecker.installedVersion(this));
    }

    private void found(UpdateChecker.Result r) {
        pending = r;
        status.setText(newVersionText(r));
        // Relabels the button to Update and re-enables it, undoing the disable that checkNow made
        // while querying.
        check.setLabel(s("Update", "Actualizar"));
        check.setEnabled(true);
    }

    /** Abre la actualización: instalación propia o, si no se puede, la
     * página del lanzamiento. */
    private void startUpdate(UpdateChecker.Result r) {
        // When canInstall is false, r.url is opened with ACTION_VIEW instead of downloading.
        if (r.canInstall()) installUpdate(r);
        else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.url)));
    }

    private void installUpdate(UpdateChecker.Result r) {
        /* Sin el permiso de instalación la descarga no sirve de nada: se
         * avisa, se ofrece abrir el ajuste y se sale. */
        if (!getPackageManager().canRequestPackageInstalls()) {
            // The dialog only informs and offers the settings screen. Since pending stays set,
            // tapping Update again retries after the permission is granted.
            new android.app.AlertDialog.Builder(this,
                        android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage(s("To install the update, Android needs you to allow "
                            + "this app to install apps. Tap Open settings, turn it on, "
                            + "then come back and try again.",
                            "Para instalar la actualización, Android necesita que "
                            + "permitas a esta app instalar aplicaciones. Pulsa Abrir "
                            + "ajustes, actívalo, vuelve y inténtalo de nuevo."))
                    .setPositiveButton(s("Open settings", "Abrir ajustes"),
                            (d, w) -> startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton(s("Not now", "Ahora no"), null)
                    .show();
            return;
        }

        /* Diálogo con barra de progreso y botón de cancelar. */
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // Each progress value from the download is set directly on this 0..100 bar.
        bar.setMax(100);
        bar.setPadding(48, 32, 48, 0);
        // An AtomicBoolean is used because the Cancel button sets it on the UI thread while the
        // download thread reads it.
        final java.util.concurrent.atomic.AtomicBoolean cancel =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // setCancelable(false) stops back or outside taps from closing the dialog, so the Cancel
        // button is the only way to set the flag.
        final android.app.AlertDialog dlg =
                new android.app.AlertDialog.Builder(this,
                        android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(s("Downloading the update...",
                                "Descargando la actualización..."))
                        .setView(bar)
                        .setCancelable(false)
                        .setNegativeButton(s("Cancel", "Cancelar"),
                                (d, w) -> cancel.set(true))
                        .show();

        android.os.Handler main = new android.os.Handler(getMainLooper());
        // install is reached only if download returns without throwing.
        new Thread(() -> {
            String err = null;
            try {
                File apk = UpdateInstaller.download(this, r,
                        pct -> main.post(() -> bar.setProgress(pct)), cancel);
                UpdateInstaller.install(this, apk);
            } catch (UpdateInstaller.Failure f) {
                // A Failure carries its own user-facing text, while an IOException gets a generic
                // connection message.
                err = f.text;
            } catch (IOException e) {
                err = s("The download failed. Check your connection and try again.",
                        "La descarga falló. Revisa la conexión e inténtalo de nuevo.");
            }
            // Copied into a final local so the posted lambda can capture it.
            final String message = err;
            // The dialog is dismissed in every handled outcome, unless the activity was destroyed
            // meanwhile and its window went with it. A toast appears only on error.
            main.post(() -> {
                if (!isDestroyed()) dlg.dismiss();
                if (message != null)
                    android.widget.Toast.makeText(this, message,
                            android.widget.Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private void checkNow() {
        // The button is disabled so taps cannot start overlapping queries; it is enabled again
        // when the result arrives.
        check.setEnabled(false);
        status.setText(s("Checking for updates...", "Buscando actualizaciones..."));
        android.os.Handler main = new android.os.Handler(getMainLooper());
        new Thread(() -> {
            UpdateChecker.Result r = UpdateChecker.query(this);
            main.post(() -> {
                check.setEnabled(true);
                // There are three outcomes: the query failed, the app is up to date with its
                // installed version shown, or a newer release is found and handed to found.
                if (!r.ok) status.setText(s("Could not check. Check your connection and try again.",
                        "No se pudo comprobar. Revisa la conexión e inténtalo de nuevo."));
                else if (!r.newer) status.setText(String.format(
                        s("You are up to date (version %1$s).", "Estás al día (versión %1$s)."),
                        UpdateChecker.installedVersion(this)));
                else found(r);
            });
        }).start();
    }

    /** Muestra las licencias de las librerías incluidas. */
    private void showLicences() {
        // The three asset files are joined, each followed by a separator line. If one fails to
        // open or read, the error text is appended after whatever was already read, and the
        // remaining files are skipped.
        StringBuilder sb = new StringBuilder();
        try {
            for (String name : new String[]{"NOTICE.txt", "libtcc-LGPL-2.1.txt", "SDL2-zlib.txt"}) {
                try (InputStream is = getAssets().open("licenses/" + name)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = is.read(b)) > 0) sb.append(new String(b, 0, n, "UTF-8"));
                }
                sb.append("\n\n----------------------------------------\n\n");
            }
        } catch (Exception e) {
            sb.append(s("Could not read the licences: ", "No se pudieron leer las licencias: ")).append(e.getMessage());
        }

        TextView tv = new TextView(this);
        tv.setText(sb.toString());
        tv.setTextColor(INK);
        tv.setTextSize(12);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        tv.setPadding(40, 30, 40, 30);
        tv.setBackgroundColor(Pixel.SHADOW);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);

        new android.app.AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(s("Licences", "Licencias"))
                .setView(sv)
                .setPositiveButton(s("Close", "Cerrar"), null)
                .show();
    }

    /**
     * Hashes the whole rom.gba on each call. When extra is given, it appears above the standard
     * text, separated by a blank line.
     */
    private void refresh(String extra) {
        File f = romFile();
        // isFile is checked first, so a missing ROM is never hashed.
        boolean ok = f.isFile() && crcOf(f) == CRC;
        play.setVisibility(ok ? View.VISIBLE : View.GONE);
        pick.setLabel(ok ? s("Change ROM", "Cambiar ROM") : s("Choose ROM", "Elegir ROM"));

        /* Texto de estado según haya o no una ROM válida. */
        String txt = ok
                ? s("ROM ready (USA). It stays on this device.",
                    "ROM lista (USA). Se queda en este dispositivo.")
                : s("Choose your own copy of the ROM (USA, .gba). It is only copied into this app and is not sent anywhere.",
                    "Elige tu propia copia de la ROM (USA, .gba). Solo se copia dentro de esta app y no se envía a ningún sitio.");
        status.setText(extra != null ? extra + "\n\n" + txt : txt);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (req != REQ_ROM || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();

        /* Se copia a un nombre temporal calculando el CRC según va leyendo,
         * para rechazar otras ROMs sin cargarlas en memoria. */
        File tmp = new File(getExternalFilesDir(null), "rom.tmp");
        long crc = -1;
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            java.util.zip.CRC32 c = new java.util.zip.CRC32();
            long total = 0; int n; byte[] b = new byte[65536];
            while ((n = in.read(b)) > 0) { c.update(b, 0, n); out.write(b, 0, n); total += n;
                // The cap is 32 * 1024 * 1024 = 33554432 bytes. It is checked after each chunk is
                // written, so rom.tmp can pass the cap by up to one 64 KB chunk before the throw,
                // and the catch then deletes it. The message "too big" appears in the status text.
                if (total > 32L*1024*1024) throw new Exception("too big"); }
            crc = c.getValue();
        } catch (Exception e) {
            // Any failure deletes rom.tmp, so no partial copy stays behind.
            tmp.delete();
            refresh(s("Could not read the file: ", "No se pudo leer el archivo: ") + e.getMessage());
            return;
        }
        if (crc != CRC) {
            tmp.delete();
            // %08X prints the CRC as eight hex digits with zero padding, so a file with CRC 0x1234
            // shows as 00001234.
            refresh(String.format(s(
                    "This is not the expected ROM (CRC32 %08X, expected %08X). "
                  + "Use the USA version.",
                    "Esta no es la ROM esperada (CRC32 %08X, esperada %08X). "
                  + "Usa la versión USA."), crc, CRC));
            return;
        }
        File dst = romFile();
        // The old ROM is removed before the rename. If the rename then fails, neither file
        // remains, and refresh hides Play.
        dst.delete();
        if (!tmp.renameTo(dst)) { tmp.delete(); refresh(s("Could not save the ROM.", "No se pudo guardar la ROM.")); return; }
        // refresh re-hashes the new rom.gba, shows Play and switches the pick label to Change ROM.
        refresh(null);
    }
}
