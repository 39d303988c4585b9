/*
 * Reuses LauncherTest's launch and text helpers, then draws the decor view into an ARGB bitmap and
 * writes it as a lossless PNG.
 */
package io.github.fensarex.gbaport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/** The README's start command: launches the manifest's launcher activity under Robolectric,
 * prints its status text and, where native graphics run, saves target/launcher.png. Not part
 * of the test run (the name matches none of Surefire's test patterns). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity a = LauncherTest.launch();
        System.out.println(LauncherTest.text(a));
        // Outside native graphics mode the drawing has no real pixels, so the run ends after
        // printing the status.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        View v = a.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so it must already be
        // laid out.
        Bitmap picture = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist,
        // or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
