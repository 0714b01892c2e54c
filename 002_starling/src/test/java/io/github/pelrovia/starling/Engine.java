package io.github.pelrovia.starling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The engine's side: starts the game as the launcher does, runs what the app posted to the UI
    thread, waits out the app's workers, and reads back what the engine was handed. */
final class Engine {
    private Engine() {}

    static GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's worker thread of that name, then runs what it posted. */
    static void join(String thread) throws InterruptedException {
        for (Thread running : Thread.getAllStackTraces().keySet())
            if (running.getName().equals(thread)) running.join(10000);
        idle();
    }

    /** The engine's calls since Host.prepare() whose names begin so. */
    static List<String> calls(String name) throws IOException {
        return Host.engineCalls().stream().filter(call -> call.startsWith(name)).toList();
    }

    /** Presses a button of the dialog on screen, as the player does. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
