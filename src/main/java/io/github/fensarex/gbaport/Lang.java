package io.github.fensarex.gbaport;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Idioma de la interfaz: el del sistema si es español, si no inglés; se
 * alterna con el botón de idioma.
 *
 * El idioma se guarda también en un archivo plano (lang.txt) además de las
 * preferencias.
 */
final class Lang {

    private Lang() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lang", Context.MODE_PRIVATE);
    }

    /** "es" o "en". */
    static String get(Context c) {
        // A stored value other than "en" or "es", or no value at all, falls back to the system
        // language.
        String saved = prefs(c).getString("lang", "");
        if (saved.equals("en") || saved.equals("es")) return saved;
        /* Sin preferencia guardada: el idioma del sistema si es español,
         * inglés en cualquier otro caso. */
        String sys = java.util.Locale.getDefault().getLanguage();
        return sys.equals("es") ? "es" : "en";
    }

    static void toggle(Context c) {
        // This flips between the only two values and saves the new choice before applying it.
        String next = get(c).equals("es") ? "en" : "es";
        prefs(c).edit().putString("lang", next).apply();
        apply(c);
    }

    /**
     * Guarda el idioma en archivo y fija el Locale por defecto.
     */
    static void apply(Context c) {
        String lang = get(c);
        // Once this is set, a later get() without a saved choice reads this same language back.
        java.util.Locale.setDefault(new java.util.Locale(lang));
        try (java.io.FileOutputStream fo =
                new java.io.FileOutputStream(new java.io.File(c.getFilesDir(), "lang.txt"))) {
            // A failed write is ignored. The Locale is already set by this point.
            fo.write(lang.getBytes("UTF-8"));
        } catch (Exception e) { /* se ignora */ }
    }
}
