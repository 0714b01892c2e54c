package io.github.pelrovia.starling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part before the app starts, and what the engine stand-in was handed. */
final class Host {
    private static final Path ENGINE_CALLS = Path.of(System.getenv("STARLING_ENGINE_RECORD"));

    private Host() {}

    /** Gives the device an external storage directory and the app's uid its package, which
        Environment.isExternalStorageManager() needs (Robolectric's app ops then allow all-files
        access), and clears the engine's record. */
    static void prepare() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated-0");
        shadowOf(app.getPackageManager())
            .setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Files.deleteIfExists(ENGINE_CALLS);
    }

    /** The engine's calls since prepare(), one line each: the native's name, then each argument
        after a tab (see stubs/engine). */
    static List<String> engineCalls() throws IOException {
        return Files.exists(ENGINE_CALLS) ? Files.readAllLines(ENGINE_CALLS) : List.of();
    }
}
