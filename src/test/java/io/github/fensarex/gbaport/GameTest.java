/*
 * Builds the game screen the way a user reaches it: a ROM with the accepted CRC is picked in the
 * launcher, Play is tapped, and the intent the launcher starts is used to build GameActivity. The
 * tests then check four things: that every asset listed in index.txt is copied byte for byte into
 * the files dir, and which native libraries were tried; that the progress overlay shows its text
 * in the chosen language and goes away; that haptics work and the system bars hide on focus; and
 * that the process is killed only once the activity is finished and destroyed.
 */
package io.github.fensarex.gbaport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** picks a good ROM in the launcher, taps Play and builds the activity it asks for */
    static ActivityController<GameActivity> play() throws Exception {
        Activity a = LauncherTest.launch();
        // 0xABCEBBB1 is the CRC the launcher accepts, as the refusal message in LauncherTest
        // shows, so Play becomes visible after this pick.
        LauncherTest.pick(a, new ByteArrayInputStream(LauncherTest.withCrc(0xABCEBBB1L)));
        ((View) LauncherTest.field(a, "play")).performClick();
        // Robolectric only records the start request instead of running it, so the test builds the
        // activity itself from that same intent and its extras.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the returned controller
        // holds a visible, resumed screen.
        return Robolectric.buildActivity(GameActivity.class, started).setup();
    }

    /**
     * Returns the overlay's current text, or null when the activity has cleared its progress
     * field, as it does when setProgress gets null.
     */
    static String overlay(GameActivity g, String what) throws Exception {
        g.setProgress(what);
        // Idling runs whatever the update posted to the main thread before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = (TextView) LauncherTest.field(g, "progress");
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void playStartsTheGameWithItsAssetsAndLibraries() throws Exception {
        GameActivity g = play().get();
        // index.txt holds one asset path per line, and each path must appear under files/assets/
        // with identical bytes.
        try (InputStream index = g.getAssets().open("index.txt")) {
            for (String rel : new String(index.readAllBytes()).split("\n")) {
                try (InputStream in = g.getAssets().open(rel)) {
                    assertArrayEquals(rel, in.readAllBytes(),
                            Files.readAllBytes(new File(g.getFilesDir(), "assets/" + rel).toPath()));
                }
            }
        }
        List<String> tried = new ArrayList<>();
        // Splitting at the first colon keeps "could not load X" and drops the loader's error
        // message, which varies.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) tried.add(item.msg.split(":")[0]);
        // All three loads fail under Robolectric, and the log shows the order the game asks for
        // them, with tcc between SDL2 and main.
        assertEquals(List.of("could not load SDL2", "could not load tcc", "could not load main"), tried);
    }

    @Test
    public void theOverlayFollowsTheChosenLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        GameActivity g = play().get();
        assertEquals("Analysing the ROM…", overlay(g, "gen"));
        TextView shown = (TextView) LauncherTest.field(g, "progress");
        assertEquals("Getting the game ready…", overlay(g, "copy"));
        // Changing the message reuses the same TextView rather than adding a second overlay.
        assertSame(shown, LauncherTest.field(g, "progress"));
        assertNull(overlay(g, null));
        // Clearing the overlay also detaches that view from its parent.
        assertNull(shown.getParent());

        Lang.toggle(g);
        // The default locale is set back to English, so the Spanish text below can only come from
        // the choice saved by the toggle.
        Locale.setDefault(Locale.ENGLISH);
        GameActivity es = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("Analizando la ROM…", overlay(es, "gen"));
        // Any step other than "gen" gets the preparing text, just as "copy" did in English.
        assertEquals("Preparando el juego…", overlay(es, "other"));
    }

    @Test
    public void hapticFocusAndClosing() throws Exception {
        ActivityController<GameActivity> c = play();
        GameActivity g = c.get();
        Vibrator v = (Vibrator) g.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator is told there is hardware, so that haptic() has something to drive.
        shadowOf(v).setHasVibrator(true);
        assertFalse(shadowOf(v).isVibrating());
        g.haptic();
        assertTrue(shadowOf(v).isVibrating());

        WindowInsetsController bars = g.getWindow().getInsetsController();
        // The bars are requested visible until the window gains focus.
        assertNotEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        c.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // Once focus arrives, the bars are hidden and come back only briefly after a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        int pid = android.os.Process.myPid();
        c.recreate();
        // A configuration recreate must leave the process alive.
        assertFalse(ShadowProcess.wasKilled(pid));
        c.get().finish();
        c.pause().stop().destroy();
        // The process is killed only when the finished activity reaches destroy.
        assertTrue(ShadowProcess.wasKilled(pid));
    }
}
