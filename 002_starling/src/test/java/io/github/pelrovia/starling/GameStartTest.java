/*
 * Checks how GameActivity chooses between a mod build staged under files/native and the stock
 * engine, and how it counts starts that have not yet drawn. stage() writes build b1 and points
 * "current" at it. The build holds the library, the game version it was made for in "for", this
 * install's stamp in "apk", and a build.json whose one mod asks for the microphone. Each test then
 * starts the game through Engine and calls firstFrame(). It reads back the "starts", "notice" and
 * "current" files, the dialogs shown and the engine's onStorage calls.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * files/native holds the builds together with the current, starts and notice files that the
     * assertions read.
     */
    private final File dir = new File(app.getFilesDir(), "native");

    /** Stages build b1 as the engine's mod builder leaves it: a copy of the engine stand-in (or
        bytes that are no library), made for this version and install, its mods asking for the
        microphone. */
    private void stage(String version, boolean library) throws Exception {
        Path build = Files.createDirectories(dir.toPath().resolve("b1"));
        // The real library comes from java.library.path; when library is false, 64 zero bytes take
        // its place, and those fail to load in the second test.
        Path stock = Path.of(System.getProperty("java.library.path"), NativeMods.LIBRARY);
        Files.write(build.resolve(NativeMods.LIBRARY), library ? Files.readAllBytes(stock) : new byte[64]);
        Files.writeString(build.resolve("for"), version);
        // The stamp comes from NativeMods for this app, so the staged build matches this install.
        Files.writeString(build.resolve("apk"), NativeMods.stamp(app));
        Files.writeString(build.resolve("build.json"),
            "{\"mods\": [{\"id\": \"echo\", \"permissions\": [\"microphone\"]}]}");
        Files.writeString(dir.toPath().resolve("current"), "b1\n");
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    @Test public void modBuildStartsCountedAndAsksForTheMicrophoneOnce() throws Exception {
        Host.prepare();
        stage("1.0", true);
        GameActivity game = Engine.start();
        // Starting counts one start before any frame has been drawn.
        assertEquals("1", read("starts"));
        // Ten seconds without a frame only stop holding back drawing: the start still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1", read("starts"));
        assertEquals(1, Engine.calls("onStorage").size());

        // Calling firstFrame() twice still shows the permission dialog only once, and it clears
        // both the start marker and the count.
        game.firstFrame();
        game.firstFrame();
        assertFalse(new File(app.getFilesDir(), "starling-starting").exists());
        assertFalse(new File(dir, "starts").exists());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith("Echo wants the microphone."));
        // Declining leaves a permissions-declined file in the build, so the next start below asks
        // nothing.
        Engine.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(dir, "b1/permissions-declined").exists());

        Engine.start().firstFrame();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test public void stockEngineStartsUnlessTheBuildFitsAndComesUp() throws Exception {
        Host.prepare();
        // A build made for 0.9 is not used, but "current" stays in place.
        stage("0.9", true);
        Engine.start().firstFrame();
        assertTrue(new File(dir, "current").exists());

        stage("1.0", true);
        // A count of 2 records two earlier starts that never reached a frame, so this start drops
        // the build and writes a notice.
        Files.writeString(dir.toPath().resolve("starts"), "2");
        Engine.start().firstFrame();
        assertFalse(new File(dir, "current").exists());
        assertTrue(read("notice").contains("closed twice before it showed"));

        // Bytes that are no library also drop the build, with a different notice.
        stage("1.0", false);
        Engine.start().firstFrame();
        assertFalse(new File(dir, "current").exists());
        assertTrue(read("notice").contains("could not be loaded"));
        // Each of the three starts called onStorage once, and since no mod build ran, no dialog
        // was shown.
        assertEquals(3, Engine.calls("onStorage").size());
        assertEquals(List.of(), ShadowAlertDialog.getShownDialogs());
    }
}
