package io.github.fensarex.gbaport;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** starts the activity of the manifest's MAIN/LAUNCHER entry, as the home screen does */
    static Activity launch() throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(c.getPackageName());
        ResolveInfo ri = c.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls =
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    @Test
    public void startsWithoutRomAskingForOne() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof LauncherActivity);
        assertTrue(((TextView) field(a, "status")).getText().toString().startsWith("Choose your own copy"));
        assertEquals(View.GONE, ((View) field(a, "play")).getVisibility());
        assertEquals("Choose ROM", field(field(a, "pick"), "label"));
    }
}
