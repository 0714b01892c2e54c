/*
 * Checks LauncherActivity as the app's way in. On a plain launch it opens GameActivity, and when
 * AFTER is given it first waits for that process to end. Files handed over by VIEW or SEND are
 * copied into import-inbox under cleaned names, and a start that StartupRecovery finds interrupted
 * goes to DiagnosticsActivity instead. opened() builds the launcher and runs the main looper
 * through until() until something has started. It then checks that the started activity is the
 * expected one and that the launcher is finishing.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void plainStartOpensTheGameOnTheStockEngine() throws Exception {
        Host.prepare();
        // The manifest's launch intent for the package resolves to LauncherActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // Only create() is run, and that is already enough to write the start marker and hand the
        // engine its storage folder.
        GameActivity started = Robolectric.buildActivity(GameActivity.class, game).create().get();
        assertTrue(new File(started.getFilesDir(), "starling-starting").exists());
        // Robolectric's app ops allow all-files access, so the engine gets the shared folder.
        String shared = new File(Environment.getExternalStorageDirectory(), "Starling").getPath();
        // Exactly one engine call has been recorded since prepare(): onStorage, with the shared
        // folder as its argument.
        assertEquals(List.of("onStorage\t" + shared), Host.engineCalls());
    }

    @Test public void aRestartWaitsOutTheOldProcessThenOpensTheGame() throws Exception {
        // The "true" process exits at once, and waitFor() makes sure it is gone before its pid is
        // passed as AFTER.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        // As StarlingActivity.restart() starts it.
        LauncherActivity launcher = opened(new Intent(app, LauncherActivity.class)
            .putExtra(LauncherActivity.AFTER, (int) gone.pid()), GameActivity.class);
        // The launcher's first text view shows the opening message while it waits.
        TextView note = DiagnosticsActivityTest.all(launcher.getWindow().getDecorView(), TextView.class).get(0);
        assertEquals("Opening the world with its mods…", note.getText().toString());
    }

    @Test public void aHandedFileLandsInTheInboxUnderASafeName() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The viewed URI's last segment decodes to "a/b:c", which lands as "a_b_c"; the sent
        // "w.part" lands as "w.part_".
        Uri viewed = Uri.parse("content://other.app/a%2Fb%3Ac"), sent = Uri.parse("content://other.app/w.part");
        resolver.registerInputStream(viewed, new ByteArrayInputStream("viewed".getBytes()));
        resolver.registerInputStream(sent, new ByteArrayInputStream("sent".getBytes()));
        Uri empty = Uri.parse("content://other.app/empty");
        // This supplier gives no stream, so nothing is written for it, and the count below stays
        // at 2.
        resolver.registerInputStreamSupplier(empty, () -> null);
        File inbox = new File(app.getFilesDir(), "import-inbox");

        hand(new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "application/zip"));
        assertEquals("viewed", Files.readString(new File(inbox, "a_b_c").toPath()));
        hand(new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, sent));
        assertEquals("sent", Files.readString(new File(inbox, "w.part_").toPath()));
        hand(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, empty));
        assertEquals(2, inbox.list().length);
    }

    /**
     * The launcher is recreated by the turn while the file is still arriving on
     * "starling-receive", yet GameActivity must start only once.
     */
    @Test public void turningTheScreenWhileAFileArrivesOpensTheGameOnce() throws Exception {
        Uri viewed = Uri.parse("content://other.app/w.zip");
        shadowOf(app.getContentResolver()).registerInputStream(viewed, new ByteArrayInputStream("w".getBytes()));
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW).setData(viewed))
            .setup().configurationChange(turned);
        Engine.join("starling-receive");
        int games = 0;
        // Every start recorded on the application is read, across both launcher instances, and
        // only GameActivity starts are counted.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(GameActivity.class.getName())) games++;
        assertEquals(1, games);
        assertEquals("w", Files.readString(new File(app.getFilesDir(), "import-inbox/w.zip").toPath()));
    }

    /** Another app hands the file, through the manifest's filters. */
    private void hand(Intent intent) throws Exception {
        // Resolving the intent shows that the manifest's filters send it to LauncherActivity.
        assertEquals(LauncherActivity.class.getName(),
            app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        opened(intent, GameActivity.class);
        // The progress dialog carries its message and is no longer showing once the game has
        // opened.
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Handing the file to Starling...", shadowOf(busy).getMessage().toString());
        assertFalse(busy.isShowing());
    }

    @Test public void anInterruptedStartOpensDiagnosticsInRecoveryMode() throws Exception {
        Host.prepare();
        // The leftover marker, together with a summary stuck in renderer_init, makes this launch
        // count as an interrupted start.
        File marker = new File(app.getFilesDir(), "starling-starting");
        assertTrue(marker.createNewFile());
        File summary = new File(app.getFilesDir(), "performance/current-session.json");
        summary.getParentFile().mkdirs();
        Files.writeString(summary.toPath(), "{\"phase\":\"renderer_init\"}");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The recovery intent is the one that the diagnostics screen is built from next.
        Intent recovery = shadowOf(opened(launch, DiagnosticsActivity.class)).getNextStartedActivity();

        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class, recovery).setup().get();
        Button start = DiagnosticsActivityTest.all(screen.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Start game", start.getText().toString());
        assertEquals(app.getColor(R.color.starling_on_accent), start.getCurrentTextColor());
        // Opening diagnostics removes the marker and sets recovery_offered in the summary, and
        // that is why the next launch opens the game.
        assertFalse(marker.exists());
        assertTrue(new JSONObject(Files.readString(summary.toPath())).getBoolean("recovery_offered"));
        // Offered once: the next start opens the game.
        opened(launch, GameActivity.class);
    }

    @Test public void onlyAStartCutShortInItsEarlyPhasesIsInterrupted() throws Exception {
        File summary = new File(app.getFilesDir(), "performance/current-session.json");
        summary.getParentFile().mkdirs();
        // Of the 4 phases times 3 flag sets, only the 3 cases with an early phase and no flag
        // count as interrupted; in_game, clean_exit or recovery_offered each rule it out.
        for (String phase : new String[] { "native_start", "renderer_init", "resource_loading", "in_game" }) {
            for (String flag : new String[] { "", ",\"clean_exit\":true", ",\"recovery_offered\":true" }) {
                Files.writeString(summary.toPath(), "{\"phase\":\"" + phase + "\"" + flag + "}");
                assertEquals(phase + flag, !phase.equals("in_game") && flag.isEmpty(),
                    StartupRecovery.interrupted(app));
            }
        }
    }

    /** The launcher, once it has opened next and finished. */
    private static LauncherActivity opened(Intent intent, Class<?> next) throws Exception {
        // setup() runs the launcher's lifecycle, and the activity it starts may only appear after
        // work posted back from another thread.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(next.getName(), shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName());
        // The launcher always finishes after it hands over.
        assertTrue(launcher.isFinishing());
        return launcher;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The loop runs up to 1000 times with a 10 ms sleep each, so about ten seconds in all, and
        // it runs the main looper on every pass.
        for (int ms = 0; ms < 10000; ms += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // Reached only when the condition never held within the limit.
        fail("timed out");
    }
}
