/*
 * Starts the SDL game and prepares what it needs. Before the base context attaches it applies the
 * saved interface language. Before SDL starts in onCreate it copies every asset listed in
 * index.txt from the APK into the private files directory. The public haptic and setProgress
 * methods give a short vibration tick and a centred text label; setProgress posts its work to the
 * UI thread, so it can be called from any thread. System bars are hidden each time the window
 * regains focus, and finishing the activity ends the whole process.
 */
package io.github.fensarex.gbaport;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

/** Lanza SDL con el juego. Aquí sólo hay lo imprescindible: librerías,
 * copia de assets y una vibración corta. */
public class GameActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these libraries in array order, and by default it takes the last entry
        // as the library that holds the program's entry point.
        return new String[] { "SDL2", "tcc", "main" };
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Lang.apply runs before super so that the default Locale is already set, and lang.txt
        // written, when setProgress later reads the language.
        Lang.apply(base);
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assets are copied before super.onCreate, so the files are on disk before SDL starts the
        // native code.
        copyAssets();
        super.onCreate(savedInstanceState);
    }

    /**
     * Each line of index.txt is a path relative to the APK assets, and the file is copied to
     * files/assets/<same path>; for example, data/x.bin lands in files/assets/data/x.bin. Existing
     * copies are overwritten on every launch.
     */
    private void copyAssets() {
        try {
            AssetManager am = getAssets();
            StringBuilder idx = new StringBuilder();
            try (InputStream is = am.open("index.txt")) {
                // The whole index is gathered before splitting, so a line may cross an 8 KB read
                // boundary.
                byte[] b = new byte[8192]; int n;
                while ((n = is.read(b)) > 0) idx.append(new String(b, 0, n, "UTF-8"));
            }
            for (String rel : idx.toString().split("\n")) {
                // Blank lines, such as the one after a trailing newline, are skipped.
                if (rel.isEmpty()) continue;
                File out = new File(getFilesDir(), "assets/" + rel);
                // The result of mkdirs is ignored; if the directory cannot be made, the
                // FileOutputStream below fails instead.
                out.getParentFile().mkdirs();
                try (InputStream in = am.open(rel);
                     FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) fo.write(b, 0, n);
                }
            }
        } catch (Exception e) {
            // One catch covers the whole loop, so the first failing entry stops the copies after
            // it, while onCreate still goes on into SDL.
            Log.e("gbaport", "assets: " + e);
        }
    }

    /** Vibración corta. */
    public void haptic() {
        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped silently.
        if (v != null && v.hasVibrator())
            v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
    }

    /**
     * Overlay label, touched only on the UI thread; it is null while hidden.
     */
    private android.widget.TextView progress;

    /** Indicador de preparación. null = ocultar. */
    public void setProgress(final String what) {
        // A null argument removes the label. "gen" shows the analysing text, and any other value
        // shows the preparing text. The view is created once and then reused.
        runOnUiThread(() -> {
            if (what == null) {
                if (progress != null) {
                    ((android.view.ViewGroup)progress.getParent()).removeView(progress);
                    progress = null;
                }
                return;
            }
            boolean es = java.util.Locale.getDefault().getLanguage().equals("es");
            String txt;
            if (what.equals("gen")) txt = es ? "Analizando la ROM…" : "Analysing the ROM…";
            else                    txt = es ? "Preparando el juego…" : "Getting the game ready…";
            if (progress == null) {
                progress = new android.widget.TextView(this);
                progress.setTextColor(Pixel.TEXT);
                progress.setBackgroundColor(0xE00C2014);
                progress.setTextSize(20);
                progress.setGravity(android.view.Gravity.CENTER);
                progress.setPadding(60, 40, 60, 40);
                // addContentView places the label after SDL's content, so it is drawn on top,
                // centred.
                addContentView(progress, new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.CENTER));
            }
            progress.setText(txt);
        });
    }

    /** Oculta las barras del sistema al recuperar el foco. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden only on gaining focus, since other windows or dialogs can bring them
        // back.
        if (!hasFocus) return;
        android.view.WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(android.view.WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(android.view.WindowInsetsController
                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is true only for a real close, not for a configuration-change destroy, so
        // only a real close kills the process.
        super.onDestroy();
        /* Al cerrar la actividad se mata el proceso. */
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }
}
