/*
 * Robolectric test of WorkService as GameActivity drives it. Each keepWorking call with a name and
 * text holds work, and the foreground notification shows the newest held text. Releasing the last
 * hold ends the foreground state and stops the service. Start intents are delivered by hand,
 * because Robolectric only records them.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {
    /**
     * The service is created once per test, and every start intent is handed to this same
     * instance.
     */
    private final ServiceController<WorkService> service = Robolectric.buildService(WorkService.class).create();
    private final ShadowService shadow = shadowOf(service.get());
    /**
     * Numbers the start ids from 1 upward, as the system would.
     */
    private int starts;

    @Test public void heldWorkKeepsTheServiceInTheForegroundUntilReleased() throws Exception {
        Host.prepare();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        game.keepWorking("import", "Copying worlds", true);
        game.keepWorking("upload", "Sending logs", true);
        // With two holds, the newer one, upload, is shown. Releasing it falls back to the text of
        // import.
        assertEquals("Sending logs", shown());
        game.keepWorking("upload", null, false);
        assertEquals("Copying worlds", shown());
        // The service keeps running while import is still held.
        assertFalse(shadow.isStoppedBySelf());
        game.keepWorking("import", null, false);
        deliver();
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    /** Hands the service each start the app asked for, as the system does. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertEquals(WorkService.class.getName(), intent.getComponent().getClassName());
            service.withIntent(intent).startCommand(0, ++starts);
        }
    }

    /** The text of the foreground notification after the starts so far. */
    private String shown() {
        deliver();
        return shadow.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
