/*
 * Stand-in for SDL2's Java activity, which no registry serves. The game's native side
 * (libSDL2, libtcc, libmain) is an engine that is not rebuilt here: this only loads the
 * libraries that getLibraries() names, in order, logging those that can't be loaded, and
 * gives the activity a plain content view where the game's surface would be.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                // Failures just log and the loop goes on; SDL2's activity stops at the first and
                // shows an error dialog.
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "could not load " + lib + ": " + e.getMessage());
            }
        }
        setContentView(new FrameLayout(this));
    }
}
