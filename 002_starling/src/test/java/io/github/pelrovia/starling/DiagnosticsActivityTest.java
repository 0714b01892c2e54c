/*
 * Drives the diagnostics screen under Robolectric, clicking its buttons by label and reading its
 * texts. The single test walks the actions in order: share before any export, view the log,
 * export, share, set each graphics API, and start the game. It then reopens the screen to check
 * which archive is shared. The files sit in a Starling folder on external storage and in the app's
 * performance folder, and the helpers find views by walking the window's view tree.
 */
package io.github.pelrovia.starling;

import static io.github.pelrovia.starling.LauncherActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void eachActionDoesItsJob() throws Exception {
        Host.prepare();
        File shared = new File(Environment.getExternalStorageDirectory(), "Starling");
        File graphics = new File(shared, "horizon-graphics.txt"), pending = new File(shared, "horizon-renderer-pending");
        shared.mkdirs();
        // Two graphicsApi lines beside a scale line; each API choice below must rewrite this to
        // the scale line and one graphicsApi line, and remove the pending marker made next.
        Files.writeString(graphics.toPath(), "scale: 2\ngraphicsApi: vulkan\ngraphicsApi: auto\n");
        assertTrue(pending.createNewFile());
        // As StarlingActivity.openDiagnostics() starts it.
        DiagnosticsActivity screen = open();

        click(screen, "Share report");
        // With no archive yet, sharing sets this status instead of offering a report.
        assertEquals("No report yet. Export one first.", status(screen));
        click(screen, "View log");
        // until() polls until the button is enabled again, which marks that the log is ready,
        // before the dialog is read.
        until(() -> button(screen, "View log").isEnabled());
        View log = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The listing gives each file with its size: 47 is the byte length of the graphics text, 9
        // + 20 + 18 for its three lines.
        assertTrue(all(log, TextView.class).stream().map(text -> text.getText().toString()).anyMatch(text ->
            text.startsWith("Files under " + shared + ":\n") && text.contains("\nhorizon-graphics.txt 47\n")));

        click(screen, "Export report");
        until(() -> button(screen, "Export report").isEnabled());
        assertEquals("Report exported. Share sends it.", status(screen));
        // The first entry of the performance folder is the exported archive, whose name becomes
        // the last path segment of the shared content URI.
        String archive = new File(app.getFilesDir(), "performance").list()[0];
        assertEquals(Uri.parse("content://io.github.pelrovia.starling.updates/diagnostics/" + archive), shared(screen));

        for (String[] api : new String[][] { { "Automatic", "auto" }, { "Vulkan", "vulkan" }, { "OpenGL ES", "opengl" } }) {
            click(screen, api[0]);
            // Whatever API was set before, the rewrite keeps the scale line and leaves one
            // graphicsApi line, with no space after the colon.
            assertEquals("scale: 2\ngraphicsApi:" + api[1] + "\n", Files.readString(graphics.toPath()));
            assertFalse(pending.exists());
            assertEquals("Graphics API set to " + api[0] + ". It applies from the next start.", status(screen));
        }

        click(screen, "Start game");
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // Starting the game also finishes the diagnostics screen.
        assertTrue(screen.isFinishing());

        // The latest archive by name is picked up on opening; other names are not archives.
        new File(app.getFilesDir(), "performance/starling-diagnostics-1.zip").createNewFile();
        // A lower-numbered archive and a .part file are added beside the exported one before the
        // screen opens again.
        new File(app.getFilesDir(), "performance/starling-diagnostics-9.zip.part").createNewFile();
        DiagnosticsActivity again = open();
        assertEquals(archive, shared(again).getLastPathSegment());
        click(again, "Close");
        assertTrue(again.isFinishing());
    }

    private DiagnosticsActivity open() {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would, so the buttons exist when the test clicks them.
        return Robolectric.buildActivity(DiagnosticsActivity.class, new Intent(app, DiagnosticsActivity.class)).setup().get();
    }

    /** Shares the report and gives the stream the chooser offers. */
    private static Uri shared(Activity screen) {
        click(screen, "Share report");
        // Sharing starts a chooser, whose wrapped intent carries the report as its stream extra.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    private static void click(Activity screen, String label) {
        // performClick returns false when no click listener is set, so a button that does nothing
        // fails with its label.
        assertTrue(label, button(screen, label).performClick());
    }

    private static Button button(Activity screen, String label) {
        // The label must match exactly; get() throws when no button has it.
        return all(screen.getWindow().getDecorView(), Button.class).stream()
            .filter(button -> button.getText().toString().equals(label)).findFirst().get();
    }

    /** The status line, the second text on the screen after the title. */
    private static String status(Activity screen) {
        // Buttons are TextViews as well, so the index holds only while the title and the status
        // line come first in drawing order.
        return all(screen.getWindow().getDecorView(), TextView.class).get(1).getText().toString();
    }

    /** The views of a kind under view, in drawing order. */
    static <T extends View> List<T> all(View view, Class<T> kind) {
        List<T> found = new ArrayList<>();
        // The view is added before its children, so the list is in depth-first preorder.
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), kind));
        return found;
    }
}
