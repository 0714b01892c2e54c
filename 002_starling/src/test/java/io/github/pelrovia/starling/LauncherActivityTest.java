package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test public void plainStartOpensTheGameOnTheStockEngine() throws Exception {
        Host.prepare();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        GameActivity started = Robolectric.buildActivity(GameActivity.class, game).create().get();
        assertTrue(new File(started.getFilesDir(), "starling-starting").exists());
        // Robolectric's app ops allow all-files access, so the engine gets the shared folder.
        String shared = new File(Environment.getExternalStorageDirectory(), "Starling").getPath();
        assertEquals(List.of("onStorage\t" + shared), Host.engineCalls());
    }
}
