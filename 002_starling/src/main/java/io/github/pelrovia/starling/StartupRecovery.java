/*
 * Tracks whether the previous app start was cut short, using a marker file in the app's files
 * directory and the session summary JSON at performance/current-session.json. begin creates the
 * marker before a start, and shown or offered delete it. offered also sets recovery_offered in the
 * summary, so the same interruption is not reported again. interrupted is true while the marker
 * survives, or when the summary records a startup phase with neither recovery_offered nor
 * clean_exit set.
 */
package io.github.pelrovia.starling;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

final class StartupRecovery {
    static final String RECOVERY = "io.github.pelrovia.starling.INTERRUPTED_START";
    private static File marker(Context context) {
        return new File(context.getFilesDir(), "starling-starting");
    }
    static void begin(Context context) {
        try { new FileOutputStream(marker(context)).close(); } catch (IOException e) { Log.w("starling", "Cannot record startup", e); }
    }
    static void shown(Context context) {
        marker(context).delete();
    }
    static void offered(Context context) {
        marker(context).delete();
        File file = new File(context.getFilesDir(), "performance/current-session.json");
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            // A missing or unparsable summary lands in the catch below, and the warning is logged
            // only when the file exists, so having no summary at all stays silent.
            JSONObject summary = new JSONObject(new String(atomic.readFully(), "UTF-8"));
            summary.put("recovery_offered", true);
            output = atomic.startWrite();
            output.write(summary.toString().getBytes("UTF-8"));
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            if (file.exists()) Log.w("starling", "Cannot acknowledge recovery", error);
        }
    }
    static boolean interrupted(Context context) {
        if (marker(context).exists()) return true;
        File file = new File(context.getFilesDir(), "performance/current-session.json");
        try (FileInputStream input = new FileInputStream(file)) {
            // Only a single read of up to 16384 bytes is parsed, so a summary that does not arrive
            // whole fails to parse and counts as not interrupted.
            byte[] bytes = new byte[16384];
            int loaded = input.read(bytes);
            if (loaded <= 0) return false;
            JSONObject summary = new JSONObject(new String(bytes, 0, loaded, "UTF-8"));
            String phase = summary.optString("phase");
            if (summary.optBoolean("recovery_offered") || summary.optBoolean("clean_exit")) return false;
            return "native_start".equals(phase) || "renderer_init".equals(phase) || "resource_loading".equals(phase);
        } catch (Exception error) {
            return false;
        }
    }
}
