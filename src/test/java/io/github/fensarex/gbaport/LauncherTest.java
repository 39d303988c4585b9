/*
 * Holds the helpers the other test classes share, and tests the launcher screen. field reads
 * private members by reflection. launch builds whatever activity the manifest marks as launcher.
 * withCrc forges data with a chosen CRC32. pick goes through the document picker with a supplied
 * stream. root and menu walk the layout. The tests cover the first start without a ROM, the
 * two-column layout on wide screens, saving an accepted ROM as rom.gba in the external files dir,
 * refusing a wrong or oversized file, the globe language switch, and the licence dialog.
 */
package io.github.fensarex.gbaport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * name must be declared there.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so a renamed field fails the test
            // instead of forcing checked exceptions on every caller.
            throw new AssertionError(e);
        }
    }

    static String text(Activity a) {
        return ((TextView) field(a, "status")).getText().toString();
    }

    /** starts the activity of the manifest's MAIN/LAUNCHER entry, as the home screen does */
    static Activity launch() throws Exception {
        return launcher().get();
    }

    static ActivityController<? extends Activity> launcher() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(c.getPackageName());
        // Resolving through the package manager follows whatever the manifest declares, and get(0)
        // throws if no activity matches.
        ResolveInfo ri = c.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls =
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup();
    }

    /** data whose CRC32 is crc: a few bytes of its own, then four bytes worked out backwards */
    static byte[] withCrc(long crc) {
        // This is the reflected CRC-32 table for polynomial 0xEDB88320, the one
        // java.util.zip.CRC32 uses, so the forged bytes agree with the launcher's check.
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            table[i] = c;
        }
        // "not a game" fills bytes 0 to 9, and the padding leaves bytes 10 to 13 as zeros, to be
        // overwritten with the forged tail.
        byte[] data = java.util.Arrays.copyOf("not a game".getBytes(), 14);
        CRC32 head = new CRC32();
        head.update(data, 0, 10);
        int[] index = new int[4];
        // The loop works backwards from the final register, which is the complement of the CRC:
        // for 0xABCEBBB1 it starts at 0x5431444E. The (int) cast keeps only the low 32 bits of
        // crc.
        int r = ~(int) crc;
        for (int k = 3; k >= 0; k--) {
            // The top bytes of the 256 table entries are all distinct, so exactly one index
            // matches. With no break, that single match is the one kept.
            for (int i = 0; i < 256; i++) if (table[i] >>> 24 == r >>> 24) index[k] = i;
            // This undoes one forward step, (r >>> 8) ^ table[i], recovering the register before
            // it, minus its low byte, which the shift leaves as zero.
            r = (r ^ table[index[k]]) << 8;
        }
        // Going forward from the real register after the 10 fixed bytes, each forged byte is
        // chosen so that its XOR with the register's low byte equals the index found above.
        r = ~(int) head.getValue();
        for (int k = 0; k < 4; k++) {
            data[10 + k] = (byte) (index[k] ^ r);
            // This is the same step CRC32 takes for each byte, so after four bytes the register
            // equals ~crc and getValue() returns crc.
            r = (r >>> 8) ^ table[index[k]];
        }
        return data;
    }

    /** taps the pick button and answers the document picker with stream */
    static void pick(Activity a, InputStream stream) throws Exception {
        ((View) field(a, "pick")).performClick();
        // The click must have asked for ACTION_OPEN_DOCUMENT; the result is then delivered to that
        // same request.
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, sent.intent.getAction());
        // nanoTime gives every pick its own URI, so a later pick never gets a stream registered
        // earlier.
        Uri uri = Uri.parse("content://picker/rom" + System.nanoTime());
        shadowOf(a.getContentResolver()).registerInputStream(uri, stream);
        // RESULT_OK with the URI as data is what the picker sends back when the user chooses a
        // file.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** the content view: background, scrolling menu, globe button */
    static FrameLayout root(Activity a) {
        // The content frame's first child is the activity's own root, whose children are, in
        // order, background, scroll view and globe.
        return (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static LinearLayout menu(Activity a) {
        // Child 1 of the root is the ScrollView, and its only child is the menu.
        return (LinearLayout) ((ScrollView) root(a).getChildAt(1)).getChildAt(0);
    }

    @Test
    public void startsWithoutRomAskingForOne() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof LauncherActivity);
        assertTrue(text(a).startsWith("Choose your own copy"));
        assertEquals(View.GONE, ((View) field(a, "play")).getVisibility());
        assertEquals("Choose ROM", field(field(a, "pick"), "label"));
        // No check-for-updates button is built in this setup, unlike UpdateTest, which writes an
        // update_url file first.
        assertNull(field(a, "check"));
        LinearLayout menu = menu(a);
        assertEquals(LinearLayout.VERTICAL, menu.getOrientation());
        assertTrue(menu.getChildAt(0) instanceof Pixel.Title);
        // Menu child 1 is a container whose first child is the status text.
        assertTrue(((ViewGroup) menu.getChildAt(1)).getChildAt(0) == field(a, "status"));
    }

    @Test
    public void wideScreenSplitsTheMenuInTwoColumns() throws Exception {
        // At 640 by 360 dp the launcher chooses the horizontal layout: title in one column,
        // buttons in the other.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        LinearLayout menu = menu(launch());
        assertEquals(LinearLayout.HORIZONTAL, menu.getOrientation());
        assertEquals(2, menu.getChildCount());
        assertTrue(((ViewGroup) menu.getChildAt(0)).getChildAt(0) instanceof Pixel.Title);
        assertTrue(((ViewGroup) menu.getChildAt(1)).getChildAt(0) instanceof Pixel.Button);
    }

    @Test
    public void theExpectedRomIsSavedAndFoundOnTheNextStart() throws Exception {
        Activity a = launch();
        byte[] rom = withCrc(0xABCEBBB1L);
        pick(a, new ByteArrayInputStream(rom));
        // An accepted pick is stored as rom.gba in the app's external files dir.
        File saved = new File(a.getExternalFilesDir(null), "rom.gba");
        assertArrayEquals(rom, Files.readAllBytes(saved.toPath()));
        assertTrue(text(a).startsWith("ROM ready"));
        assertEquals(View.VISIBLE, ((View) field(a, "play")).getVisibility());
        assertEquals("Change ROM", field(field(a, "pick"), "label"));
        // A fresh launch finds the saved file, so the ready status survives a restart.
        assertTrue(text(launch()).startsWith("ROM ready"));
    }

    @Test
    public void otherFilesAreRefusedAndTheOldRomKept() throws Exception {
        Activity a = launch();
        byte[] rom = withCrc(0xABCEBBB1L);
        pick(a, new ByteArrayInputStream(rom));
        // The refusal reports the CRC as eight upper-case hex digits, zero-padded, as 0000BEEF
        // shows.
        pick(a, new ByteArrayInputStream(withCrc(0x0000BEEFL)));
        assertTrue(text(a), text(a).startsWith(
                "This is not the expected ROM (CRC32 0000BEEF, expected ABCEBBB1)."));
        File dir = a.getExternalFilesDir(null);
        assertArrayEquals(rom, Files.readAllBytes(new File(dir, "rom.gba").toPath()));
        assertEquals(View.VISIBLE, ((View) field(a, "play")).getVisibility());

        // This stream yields 32 MiB plus one byte of zeros, one byte past the size the launcher
        // rejects as too big.
        pick(a, new InputStream() {
            long left = 32L * 1024 * 1024 + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                // Math.min returns a long no larger than len, so the int cast cannot overflow.
                int n = (int) Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        assertTrue(text(a).startsWith("Could not read the file: too big"));
        // The partial copy in rom.tmp is deleted when reading fails.
        assertFalse(new File(dir, "rom.tmp").exists());

        ((View) field(a, "pick")).performClick();
        // A cancelled picker sends no data, and neither the status nor the saved ROM may change.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(text(a).startsWith("Could not read the file: too big"));
        assertArrayEquals(rom, Files.readAllBytes(new File(dir, "rom.gba").toPath()));
    }

    @Test
    public void theGlobeSwitchesTheLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        ActivityController<? extends Activity> c = launcher();
        Activity a = c.get();
        // Child 2 of the root is the globe button. One tap saves "es" both in the "lang"
        // preferences and in files/lang.txt, and sets the default locale.
        root(a).getChildAt(2).performClick();
        assertEquals("es", a.getSharedPreferences("lang", 0).getString("lang", ""));
        assertEquals("es", new String(Files.readAllBytes(new File(a.getFilesDir(), "lang.txt").toPath())));
        assertEquals("es", Locale.getDefault().getLanguage());
        // The activity is recreated through the main looper, so only after idling does the
        // controller hold a new instance.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(a, c.get());
        assertTrue(text(c.get()).startsWith("Elige tu propia copia"));
        assertEquals("Elegir ROM", field(field(c.get(), "pick"), "label"));

        // A second tap switches back to English.
        root(c.get()).getChildAt(2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("en", a.getSharedPreferences("lang", 0).getString("lang", ""));
        assertTrue(text(c.get()).startsWith("Choose your own copy"));
    }

    @Test
    public void withNothingSavedTheSystemLanguageDecides() throws Exception {
        // Only the language counts, so es-MX gets Spanish, while French, with no translation,
        // falls back to English.
        Locale.setDefault(new Locale("es", "MX"));
        assertTrue(text(launch()).startsWith("Elige"));
        Locale.setDefault(Locale.FRENCH);
        assertTrue(text(launch()).startsWith("Choose"));
    }

    @Test
    public void licencesShowTheThreeNotices() throws Exception {
        Activity a = launch();
        ((View) field(a, "licences")).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView wrapping one TextView that holds all the notices.
        String shown = ((TextView) ((ScrollView) shadowOf(d).getView()).getChildAt(0)).getText().toString();
        for (String name : new String[] {"NOTICE.txt", "libtcc-LGPL-2.1.txt", "SDL2-zlib.txt"}) {
            try (InputStream in = a.getAssets().open("licenses/" + name)) {
                assertTrue(name, shown.contains(new String(in.readAllBytes())));
            }
        }
        // No notice may have fallen back to the read-failure text.
        assertFalse(shown.contains("Could not read"));
    }
}
