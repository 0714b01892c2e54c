/*
 * Builds a diagnostics screen entirely in code, with no layout resources. From it the user can
 * view or export a report built by native code, share the newest exported zip, and pick a graphics
 * API that is stored in a text settings file. onCreate reads the recovery extra, which decides
 * where the Start button goes and which button is accented. It then shows the saved API choice and
 * scans the performance folder for the newest archive name, keeping it in latest. report runs
 * makeReport on a worker thread and disables all tracked buttons until the UI thread gets the
 * result. An exported result replaces latest, which share turns into a content URI.
 */
package io.github.pelrovia.starling;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class DiagnosticsActivity extends Activity {
    private static final String GRAPHICS_FILE = "horizon-graphics.txt";
    private static final String GRAPHICS_KEY = "graphicsApi:";
    private static final String RENDERER_MARKER = "horizon-renderer-pending";
    /**
     * APIS, API_LABELS and apiButtons are parallel arrays: the same index gives the stored value,
     * its label resource and its button.
     */
    private static final String[] APIS = {"auto", "vulkan", "opengl"};
    private static final int[] API_LABELS = {
        R.string.diagnostics_api_auto,
        R.string.diagnostics_api_vulkan,
        R.string.diagnostics_api_opengl,
    };
    private final Button[] apiButtons = new Button[APIS.length];
    /**
     * Every button made by add is collected here so busy can toggle them together; the log
     * dialog's Close button stays in it only until that dialog is dismissed.
     */
    private final ArrayList<Button> actions = new ArrayList<>();
    private TextView status;
    /**
     * Bare file name of the newest diagnostics zip, not a path; null until one is found in
     * onCreate or returned by an export.
     */
    private String latest;
    private boolean recovery;
    /**
     * String resource shown in status at start and again after a log is viewed.
     */
    private int intro;
    private Typeface regular;
    private Typeface semibold;

    private int color(int id) {
        return getResources().getColor(id, getTheme());
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, e.g. 6dp at density 2.75 gives 16.5 + .5 = 17.0, so 17px.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private GradientDrawable shape(int fill, int radius, boolean border) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill);
        out.setCornerRadius(dp(radius));
        if (border) out.setStroke(dp(1), color(R.color.starling_rule));
        return out;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(out);
        return out;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent cause = getIntent();
        recovery = cause.getBooleanExtra(StartupRecovery.RECOVERY, false);
        intro = recovery ? R.string.diagnostics_recovery_intro : R.string.diagnostics_intro;
        regular = Typeface.createFromAsset(getAssets(), "diagnostic-fonts/Geist-Regular.ttf");
        semibold = Typeface.createFromAsset(getAssets(), "diagnostic-fonts/Geist-SemiBold.ttf");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color(R.color.starling_page));
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        panel.setBackground(shape(color(R.color.starling_page), 14, true));

        TextView title = new TextView(this);
        title.setText(R.string.diagnostics_title);
        title.setTextSize(18);
        title.setTextColor(color(R.color.starling_ink));
        title.setTypeface(semibold);
        panel.addView(title);

        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(color(R.color.starling_ink_soft));
        status.setTypeface(regular);
        status.setPadding(0, dp(18), 0, dp(18));
        status.setText(intro);
        panel.addView(status);

        View.OnClickListener startGame = new View.OnClickListener() {
            @Override public void onClick(View view) {
                startActivity(new Intent(DiagnosticsActivity.this, GameActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        };
        // In recovery mode Start gets its own row above the others; otherwise it sits beside
        // Share.
        if (recovery) add(row(panel), R.string.diagnostics_start, startGame);
        LinearLayout first = row(panel);
        add(first, R.string.diagnostics_view_log, new View.OnClickListener() {
            @Override public void onClick(View view) { report(false); }
        });
        add(first, R.string.diagnostics_export, new View.OnClickListener() {
            @Override public void onClick(View view) { report(true); }
        });
        LinearLayout second = row(panel);
        add(second, R.string.diagnostics_share, new View.OnClickListener() {
            @Override public void onClick(View view) { share(); }
        });
        if (!recovery) add(second, R.string.diagnostics_start, startGame);

        TextView api = new TextView(this);
        api.setText(R.string.diagnostics_api);
        api.setTextSize(14);
        api.setTextColor(color(R.color.starling_ink_soft));
        api.setTypeface(regular);
        api.setPadding(0, dp(12), 0, 0);
        panel.addView(api);
        LinearLayout apis = row(panel);
        for (int index = 0; index < APIS.length; index++) {
            String choice = APIS[index];
            // choice is a fresh local on each pass, so each listener passes its own API value.
            apiButtons[index] = add(apis, API_LABELS[index], new View.OnClickListener() {
                @Override public void onClick(View view) { chooseApi(choice); }
            });
        }
        showApi(graphicsApi());

        add(row(panel), R.string.diagnostics_close, new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        // The width is capped at 520dp, or at the screen width minus the root's 24dp padding on
        // both sides if that is smaller.
        int available = getResources().getDisplayMetrics().widthPixels - dp(48);
        root.addView(scroll, new FrameLayout.LayoutParams(Math.min(dp(520), available),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // Reported only when the screen was opened in recovery mode.
        if (recovery) StartupRecovery.offered(this);
        File[] archives = new File(getFilesDir(), "performance").listFiles();
        if (archives != null) for (File archive : archives) {
            // String compareTo keeps the lexicographically greatest matching name, so only digit
            // runs of equal length order numerically, e.g. -20.zip wins over -19.zip.
            if (archive.isFile() && archive.getName().matches("starling-diagnostics-[0-9]+\\.zip")
                    && (latest == null || latest.compareTo(archive.getName()) < 0))
                latest = archive.getName();
        }
    }

    private Button add(LinearLayout parent, int label, View.OnClickListener listener) {
        Button out = new Button(this);
        out.setText(label);
        out.setAllCaps(false);
        out.setTextSize(15);
        out.setTypeface(semibold);
        out.setMinHeight(dp(40));
        out.setMinimumHeight(dp(40));
        out.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Labels are compared as resource ids: Start is accented in recovery mode and Export
        // otherwise.
        style(out, label == (recovery ? R.string.diagnostics_start : R.string.diagnostics_export));
        out.setOnClickListener(listener);
        actions.add(out);
        // Zero width with weight 1 splits each row evenly among its buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Only the first child in a row skips the left gap, so the row lines up with the panel
        // edge.
        params.setMargins(parent.getChildCount() == 0 ? 0 : dp(6), dp(6), 0, dp(6));
        parent.addView(out, params);
        return out;
    }

    private void style(Button button, boolean accent) {
        int ink = color(accent ? R.color.starling_on_accent : R.color.starling_ink);
        // The disabled state keeps the ink RGB at alpha 0x66; the empty state array matches every
        // other state. & binds tighter than |, so the original alpha is masked off first.
        button.setTextColor(new ColorStateList(
            new int[][] {{-android.R.attr.state_enabled}, new int[0]},
            new int[] {0x66000000 | ink & 0xffffff, ink}));
        // A plain button is filled with ink at alpha 0x14, a light tint of the text colour.
        int fill = accent ? color(R.color.starling_accent) : 0x14000000 | color(R.color.starling_ink) & 0xffffff;
        ColorStateList ripple = ColorStateList.valueOf(0x24ECEDF3);
        // With a null mask the ripple is bounded by the rounded fill drawable.
        button.setBackground(new RippleDrawable(ripple, shape(fill, 10, false), null));
    }

    private void busy(boolean value) {
        for (Button button : actions) button.setEnabled(!value);
    }

    private File gameFolder() {
        return GameFolder.choose(getFilesDir(), StarlingActivity.sharedFolder(this)).root();
    }

    /**
     * Returns the trimmed text after the first line that starts with the key. It returns "auto"
     * when the file is missing or unreadable or has no such line. A value not in APIS leaves no
     * button highlighted.
     */
    private String graphicsApi() {
        File file = new File(gameFolder(), GRAPHICS_FILE);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                if (line.startsWith(GRAPHICS_KEY)) return line.substring(GRAPHICS_KEY.length()).trim();
        } catch (IOException ignored) {
        }
        return "auto";
    }

    private void showApi(String choice) {
        for (int index = 0; index < APIS.length; index++)
            style(apiButtons[index], APIS[index].equals(choice));
    }

    /**
     * A missing file counts as empty, so a new file holding just the key line is written. Any
     * other read error stops before writing. Example: "a=1", "graphicsApi:vulkan", "graphicsApi:x"
     * with opengl chosen becomes "a=1", "graphicsApi:opengl".
     */
    private void chooseApi(String choice) {
        File folder = gameFolder();
        File file = new File(folder, GRAPHICS_FILE);
        StringBuilder text = new StringBuilder();
        boolean found = false;
        // Keep the other settings, replace the first API line and drop any later ones.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(GRAPHICS_KEY)) {
                    if (found) continue;
                    line = GRAPHICS_KEY + choice;
                    found = true;
                }
                text.append(line).append('\n');
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException failed) {
            status.setText(getString(R.string.diagnostics_failed, String.valueOf(failed.getMessage())));
            return;
        }
        if (!found) {
            text.append(GRAPHICS_KEY).append(choice).append('\n');
        }
        try {
            // The folder may not exist yet; the mkdirs result is ignored, and a failure surfaces
            // as an IOException from FileOutputStream.
            folder.mkdirs();
            try (OutputStream stream = new FileOutputStream(file)) {
                stream.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Runs only after the write succeeds; the delete result is ignored.
            new File(folder, RENDERER_MARKER).delete();
        } catch (IOException failed) {
            status.setText(getString(R.string.diagnostics_failed, String.valueOf(failed.getMessage())));
            return;
        }
        showApi(choice);
        // Shows the label of the chosen API by finding its index in APIS.
        for (int index = 0; index < APIS.length; index++)
            if (APIS[index].equals(choice))
                status.setText(getString(R.string.diagnostics_api_set, getString(API_LABELS[index])));
    }

    private void report(boolean export) {
        busy(true);
        status.setText(R.string.diagnostics_working);
        // Folder paths are worked out on the UI thread before the worker starts; the report folder
        // falls back to the private one when there is no shared folder.
        String privateFolder = getFilesDir().getAbsolutePath();
        String shared = StarlingActivity.sharedFolder(this);
        String folder = shared == null ? privateFolder : shared;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Loading inside the try means a missing library (UnsatisfiedLinkError), like
                    // an IOException from makeReport, reaches the Throwable handler and is shown
                    // in status.
                    System.loadLibrary("horizon_android");
                    String result = makeReport(privateFolder, folder, export);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Skips UI updates if the activity was closed while the report ran.
                            if (isFinishing() || isDestroyed()) return;
                            busy(false);
                            if (export) {
                                // An export result is kept as the archive name that share later
                                // puts in its URI.
                                latest = result;
                                status.setText(R.string.diagnostics_exported);
                            } else {
                                showLog(result);
                                status.setText(intro);
                            }
                        }
                    });
                } catch (Throwable failed) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (isFinishing() || isDestroyed()) return;
                            busy(false);
                            status.setText(getString(R.string.diagnostics_failed,
                                    String.valueOf(failed.getMessage())));
                        }
                    });
                }
            }
        }, "diagnostic-export").start();
    }

    private void showLog(String report) {
        // Full-screen dialog; the panel inside it is sized and centred below.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color(R.color.starling_page));
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        panel.setBackground(shape(color(R.color.starling_page), 14, true));
        TextView title = new TextView(this);
        title.setText(R.string.diagnostics_view_log);
        title.setTextSize(18);
        title.setTypeface(semibold);
        title.setTextColor(color(R.color.starling_ink));
        panel.addView(title);
        TextView text = new TextView(this);
        text.setTextIsSelectable(true);
        text.setText(report);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(12);
        text.setTextColor(color(R.color.starling_ink_soft));
        text.setPadding(0, dp(18), 0, dp(18));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        // Zero height with weight 1 lets the log scroll fill the space above Close.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Built through add, so Close joins actions and follows busy; the dismiss listener removes
        // it so the list does not keep stale dialog buttons.
        Button close = add(row(panel), R.string.diagnostics_close, new View.OnClickListener() {
            @Override public void onClick(View view) { dialog.dismiss(); }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface ignored) {
                actions.remove(close);
            }
        });
        // Each dimension is capped at 900x600dp or at the screen size minus 48dp, whichever is
        // smaller.
        int width = Math.min(dp(900), getResources().getDisplayMetrics().widthPixels - dp(48));
        int height = Math.min(dp(600), getResources().getDisplayMetrics().heightPixels - dp(48));
        root.addView(panel, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        dialog.setContentView(root);
        dialog.show();
    }

    private void share() {
        if (latest == null) {
            status.setText(R.string.diagnostics_no_report);
            return;
        }
        // The URI uses authority packageName + ".updates" and path diagnostics/ followed by the
        // archive name.
        Uri uri = Uri.parse("content://" + getPackageName() + ".updates/diagnostics/" + latest);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // ClipData plus the read-grant flag carries read permission for the URI through the
        // chooser to the receiving app.
        send.setClipData(ClipData.newRawUri(getString(R.string.diagnostics_title), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(send, null));
        } catch (ActivityNotFoundException error) {
            status.setText(getString(R.string.diagnostics_failed, String.valueOf(error.getMessage())));
        }
    }

    /**
     * Implemented in the horizon_android library, which report loads before calling this on its
     * worker thread.
     */
    private native String makeReport(String privateFolder, String sharedFolder, boolean export)
        throws IOException;
}
