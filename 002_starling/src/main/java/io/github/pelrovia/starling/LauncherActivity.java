package io.github.pelrovia.starling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/** Starling's launcher entry point. It waits out a process that is restarting, takes in a file
    handed over by VIEW or SEND, sends an interrupted start to diagnostics, and otherwise opens
    the game. */
public final class LauncherActivity extends Activity {

    /** Extra carrying the pid of a process to wait out before the game opens. */
    static final String AFTER = "io.github.pelrovia.starling.AFTER";

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A missing intent or extra gives 0, which means there is nothing to wait for.
        int after = intent == null ? 0 : intent.getIntExtra(AFTER, 0);
        Uri file = handedFile(intent);

        // Waiting out a restart comes first, ahead of a handed file and the recovery check.
        if (after != 0) {
            showRestarting();
            new Thread(new Runnable() { @Override public void run() {
                /* Polls for the old process to be gone, for at most five seconds. */
                for (int ms = 0; ms < 5000; ms += 50) {
                    if (!new File("/proc/" + after).exists()) break;
                    try { Thread.sleep(50); } catch (InterruptedException interrupted) { break; }
                }
                // play() starts an activity, so it runs back on the UI thread.
                runOnUiThread(new Runnable() { @Override public void run() { play(); }});
            }}, "starling-restart").start();
            return;
        }

        if (file != null) {
            /* A dialog that cannot be dismissed stays up while the file is copied. */
            AlertDialog busy = new AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setMessage("Handing the file to Starling...")
                    .setCancelable(false)
                    .show();
            // receive() runs this callback whether or not the copy worked, so the dialog always
            // closes and the game opens.
            receive(this, file, new Runnable() { @Override public void run() {
                busy.dismiss();
                play();
            }});
            return;
        }

        /* A start that did not finish last time goes to diagnostics first. */
        if (StartupRecovery.interrupted(this)) {
            startActivity(new Intent(this, DiagnosticsActivity.class)
                    .putExtra(StartupRecovery.RECOVERY, true));
            finish();
            return;
        }

        play();
    }

    /** Opens the game in place of this activity, without a transition. */
    private void play() {
        Intent game = new Intent(this, GameActivity.class);
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(game);
        finish();
        // Called after startActivity and finish, this removes the switch animation.
        overridePendingTransition(0, 0);
    }

    /** The full-screen note shown while waiting for the old process to go. */
    private void showRestarting() {
        // On API 26 the orientation is left alone. Elsewhere, a refused request is caught below
        // and the note shows in the current orientation.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            try { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
            catch (IllegalStateException sealed) { /* the note shows in any orientation */ }
        }
        TextView note = new TextView(this);
        note.setText("Opening the world with its mods…");
        note.setTextColor(0xFFFFFFFF);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        note.setGravity(Gravity.CENTER);
        note.setBackgroundColor(0xFF000000);
        setContentView(note);
        /* Hides the system bars. */
        View screen = getWindow().getDecorView();
        // setDecorFitsSystemWindows and WindowInsetsController need API 30. Older versions use the
        // system UI flags, and a swipe brings the bars back for a while.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController insets = screen.getWindowInsetsController();
            if (insets != null) {
                insets.hide(android.view.WindowInsets.Type.systemBars());
                insets.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            screen.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /** The URI a VIEW or SEND carried, or null. */
    private static Uri handedFile(Intent what) {
        if (what == null) return null;
        // VIEW carries the URI in its data, and SEND carries it in EXTRA_STREAM.
        if (Intent.ACTION_VIEW.equals(what.getAction())) return what.getData();
        if (Intent.ACTION_SEND.equals(what.getAction()))
            return what.getParcelableExtra(Intent.EXTRA_STREAM);
        return null;
    }

    /** Copies the handed file into Starling's inbox off the UI thread, under a ".part" name that
        is dropped only once every byte is written, then runs done on the UI thread. */
    static void receive(final Activity activity, final Uri source, final Runnable done) {
        final File inbox = new File(activity.getFilesDir(), "import-inbox");
        // The name is looked up on the calling thread, before the copy thread starts.
        final String name = displayName(activity, source);
        new Thread(new Runnable() { @Override public void run() {
            inbox.mkdirs();
            File part = new File(inbox, name + ".part");
            Exception failure = null;
            try (java.io.InputStream input = activity.getContentResolver().openInputStream(source);
                 java.io.OutputStream output = new java.io.FileOutputStream(part)) {
                // The check sits inside the try, so a null stream takes the same path as any other
                // failure to read.
                if (input == null) throw new java.io.IOException("nothing to read");
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
            } catch (Exception threw) {
                failure = threw;
            }
            // After a failure the partial file is removed, so the exists() check below is false
            // and nothing is renamed.
            if (failure != null) {
                part.delete();
                Log.w("starling", "could not receive " + name, failure);
            }
            // If the rename fails, the part is deleted, so no unfinished file stays behind.
            if (part.exists() && !part.renameTo(new File(inbox, name))) part.delete();
            if (done != null) activity.runOnUiThread(done);
            }}, "starling-receive").start();
    }

    /** A sanitized name for the handed file: the provider's, else the URI's, else a fixed
        fallback; path separators and reserved characters replaced so a name cannot climb out of
        the inbox, and a name that ends in ".part" given a trailing "_" so it is not taken for an
        unfinished copy. */
    private static String displayName(Context context, Uri uri) {
        String found = null;
        try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) found = cursor.getString(0);
        } catch (Exception ignored) { /* an uncooperative provider keeps the fallback */ }
        // The URI's last path segment is used when the provider gave no name or could not be
        // asked.
        if (found == null) found = uri.getLastPathSegment();
        if (found == null || found.isEmpty()) found = "imported";
        // Replaces / \ : * ? " < > | with "_". For example, "a/b:c" becomes "a_b_c".
        found = found.replaceAll("[/\\\\:*?\"<>|]", "_");
        return found.endsWith(".part") ? found + "_" : found;
    }
}
