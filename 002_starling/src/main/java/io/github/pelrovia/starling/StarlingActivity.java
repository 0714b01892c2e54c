/*
 * Runs the native game inside a NativeActivity and gives it Android services through public
 * methods, many of which move onto the UI thread with runOnUiThread before touching views, dialogs
 * or activities. Startup order matters: onCreate calls StartupRecovery.begin, lets loadGame load a
 * chosen mod build or the stock library, passes the shared folder to native code, and only then
 * calls super.onCreate. A pre-draw listener holds back drawing until showFirstFrame sets drawn,
 * either from firstFrame or from a ten-second timeout. State shared across calls includes
 * modBuild, which links loading to the later mod permission prompt, and gyroTurned, which the
 * sensor listener fills and takeGyro drains under its own lock. Account secrets are sealed with an
 * AES-GCM key kept in the Android Keystore.
 */
package io.github.pelrovia.starling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class StarlingActivity extends NativeActivity {
    /**
     * Name of the environment variable that holds the path of a loaded mod build; it is set only
     * while that build is being loaded or after it loaded.
     */
    private static final String GAME_LIBRARY = "STARLING_GAME_LIBRARY";

    /**
     * Name of the environment variable that receives NativeMods.stamp when that value is not null.
     */
    private static final String APK_STAMP = "STARLING_APK";

    /**
     * Keeps askModPermissions to at most one prompt for each activity instance.
     */
    private boolean modPermissionsAsked;

    /**
     * The mod build that System.load accepted, or null when the stock library runs;
     * askModPermissions reads it.
     */
    private File modBuild;

    // Loads a chosen native mod build if there is one, else the stock game library.
    private void loadGame() {
        // Stack size for threads the game's Rust code spawns.
        try {
            // The values are 16 MiB on 64-bit processes and 8 MiB on 32-bit ones; passing false as
            // the overwrite flag keeps a value already in the environment.
            Os.setenv("RUST_MIN_STACK", android.os.Process.is64Bit() ? "16777216" : "8388608", false);
        } catch (ErrnoException e) {}
        // Environment variables are set before any library loads, so the game's code can read them
        // as soon as it starts.
        String stamp = NativeMods.stamp(this);
        if (stamp != null) {
            try {
                Os.setenv(APK_STAMP, stamp, true);
            } catch (ErrnoException e) {}
        }
        // If setenv throws, System.load is skipped and the catch falls back to the stock library
        // in the same way as a failed load.
        File build = NativeMods.chosen(this, versionName());
        if (build != null) {
            try {
                Os.setenv(GAME_LIBRARY, build.getPath(), true);
                System.load(build.getPath());
                modBuild = build;
                return;
            } catch (UnsatisfiedLinkError | ErrnoException e) {
                try {
                    // Removing the variable after a failure means the stock library never sees the
                    // path of a build that did not load.
                    Os.unsetenv(GAME_LIBRARY);
                } catch (ErrnoException ignored) {}
                // The error message goes to NativeMods.failed, and control falls through to the
                // stock library below.
                NativeMods.failed(this, e.getMessage());
            }
        }
        // Reached when there is no chosen build or it failed; a build that loaded returned early
        // above.
        System.loadLibrary("horizon_android");
    }

    /**
     * Starts DiagnosticsActivity from the UI thread, so native code on any thread may call it.
     */
    public void openDiagnostics() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                startActivity(new Intent(StarlingActivity.this, DiagnosticsActivity.class));
            }
        });
    }

    public void shareDiagnostic(String name) {
        // Only report files with the expected name get shared.
        if (!name.matches("starling-diagnostics-[0-9]+\\.zip")) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Uri uri = Uri.parse("content://" + getPackageName() + ".updates/diagnostics/" + name);
                Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The URI is both the stream extra and the ClipData, and the read grant flag lets
                // the chosen app open it without other access.
                intent.setClipData(ClipData.newRawUri("diagnostic report", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e) {
                    // Without any app that accepts the share, the attempt is only logged.
                    Log.w("starling", "No report sharing activity", e);
                }
            }
        });
    }

    @Override protected void onCreate(Bundle state) {
        // StartupRecovery.begin runs before loadGame, so it is already called when a library
        // crashes while loading.
        StartupRecovery.begin(this);
        loadGame();
        // Tell the game where the shared folder is before the native activity starts.
        onStorage(sharedFolder(this));
        super.onCreate(state);
        // The clipboard field stays null until this point, so clipboardText and setClipboardText
        // called earlier act as if there were no clipboard.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hold drawing until the first frame arrives, but stop waiting after ten seconds.
        var decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Returning false cancels each draw pass; once drawn is true the listener removes
                // itself and lets the pass go ahead.
                if (drawn) { decor.getViewTreeObserver().removeOnPreDrawListener(this); return true; }
                return false;
            }
        });
        // This timeout calls showFirstFrame without StartupRecovery.shown or NativeMods.started,
        // so a build that never shows still counts toward being set aside. If the game also
        // reports a frame, showFirstFrame runs twice.
        decor.postDelayed(this::showFirstFrame, 10000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Draw into display cutouts. We handle the spacing from there manually.
            var params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        // Send safe insets to the game and hide system bars again when they show up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                // Cutout insets are sent on every inset change, including rotation.
                sendSafeInsets(insets);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The keyboard's height.
                    var ime = insets.getInsets(WindowInsets.Type.ime());
                    // ime.bottom is zero while the keyboard is hidden, so the game also hears when
                    // it closes.
                    onImeHeight(ime.bottom);

                    boolean showBars = insets.isVisible(WindowInsets.Type.navigationBars())
                        || insets.isVisible(WindowInsets.Type.statusBars());
                    // Posting defers hiding until this inset dispatch has finished instead of
                    // changing bars in the middle of it.
                    if (showBars) v.post(this::hideSystemBars);
                }

                // Passing the insets on to the view's default handling keeps normal inset
                // processing going.
                return v.onApplyWindowInsets(insets);
            });
        }

        hideSystemBars();
    }

    /**
     * Reports the display cutout's safe margins in pixels, or four zeros when the screen has no
     * cutout.
     */
    private static void sendSafeInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        var cutout = insets.getDisplayCutout();
        try {
            if (cutout == null) {
                onSafeInsets(0, 0, 0, 0);
            } else {
                onSafeInsets(
                    cutout.getSafeInsetLeft(),
                    cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(),
                    cutout.getSafeInsetBottom()
                );
            }
        } catch (UnsatisfiedLinkError e) {}
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Bars can come back while focus is lost, so they are hidden again each time the window
        // regains focus.
        if (focus) hideSystemBars();
    }

    public void capturePointer(boolean capture) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The flag is set before the request, so a loss reported to
                // onPointerCaptureChanged is checked against what the game last asked for.
                pointerWanted = capture;
                View decor = getWindow().getDecorView();
                if (capture) decor.requestPointerCapture();
                else decor.releasePointerCapture();
            }
        });
    }

    @Override public void onPointerCaptureChanged(boolean has) {
        super.onPointerCaptureChanged(has);
        // Capture went away while the game still wanted it: tell the game.
        if (!has && pointerWanted) {
            pointerWanted = false;
            onPointerCaptureLost();
        }
    }

    /**
     * Returns 0 when the id does not match a connected input device.
     */
    public int padVendor(int id) {
        InputDevice device = InputDevice.getDevice(id);
        return device == null ? 0 : device.getVendorId();
    }

    public String padName(int id) {
        InputDevice device = InputDevice.getDevice(id);
        // Returns null, not an empty string, for an unknown device.
        return device == null ? null : device.getName();
    }

    // Rumbles a gamepad: the first motor takes the left strength, the others the right.
    public void vibratePad(int id, int ms, int left, int right) {
        InputDevice device = InputDevice.getDevice(id);
        // Calls with no duration or for a missing device are ignored without error.
        if (device == null || ms <= 0) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = device.getVibratorManager();
            int[] ids = manager.getVibratorIds();
            var combo = CombinedVibration.startParallel();
            boolean any = false;
            for (int p = 0; p < ids.length; p++) {
                // Strengths are capped at 255, the top of VibrationEffect's amplitude range; for
                // example, with two motors and left 300, right 0, the first motor gets 255 and the
                // second is skipped.
                int strength = Math.min(p == 0 ? left : right, 255);
                // Zero or negative strengths are skipped because createOneShot needs a positive
                // amplitude.
                if (strength > 0) {
                    combo.addVibrator(ids[p], VibrationEffect.createOneShot(ms, strength));
                    any = true;
                }
            }
            // When every motor has zero strength, no vibration call is made at all.
            if (any) manager.vibrate(combo.combine());
        } else {
            // A single vibrator carries the stronger of the two channels.
            Vibrator vibrator = device.getVibrator();
            // For example, left 80 and right 200 give 200.
            int strength = Math.min(Math.max(left, right), 255);
            if (vibrator.hasVibrator() && strength > 0) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, strength));
            }
        }
    }

    private SensorManager sensors;

    /**
     * Timestamp of the previous gyroscope event in nanoseconds, or 0 before the first sample after
     * enabling.
     */
    private long gyroLast;

    // Radians turned around the X and Y axes since takeGyro last cleared it.
    private final float[] gyroTurned = new float[2];

    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event) {
            long last = gyroLast;
            gyroLast = event.timestamp;
            // Event timestamps are in nanoseconds, so the factor gives seconds; events 5 ms apart
            // give 0.005.
            float dt = (event.timestamp - last) * 1e-9f;
            // Skip the first sample and gaps over a tenth of a second.
            if (last == 0 || dt <= 0 || dt > 0.1f) return;
            synchronized (gyroTurned) {
                // Rate in radians per second times seconds gives the angle; for example 2.0 rad/s
                // over 0.005 s adds 0.01 rad around X.
                gyroTurned[0] += event.values[0] * dt;
                gyroTurned[1] += event.values[1] * dt;
            }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Returns false when the device has no gyroscope, and true once the listener has been
     * registered or removed.
     */
    public boolean gyroscope(boolean enable) {
        if (sensors == null) sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) return false;
        if (enable) {
            // Resetting the timestamp makes the listener skip the first new sample instead of
            // integrating across the time it was off.
            gyroLast = 0;
            // The sampling period is given in microseconds, so 5000 asks for about 200 samples a
            // second.
            sensors.registerListener(gyroListener, sensor, 5000);
        } else {
            sensors.unregisterListener(gyroListener);
        }
        // Both enabling and disabling clear the turn collected so far.
        synchronized (gyroTurned) { gyroTurned[0] = 0; gyroTurned[1] = 0; }
        return true;
    }

    // Returns the turn since the last call, plus the display rotation.
    public float[] takeGyro() {
        // The rotation is one of the Surface.ROTATION_ constants, returned as the third float so
        // the caller can map sensor axes to the screen.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        synchronized (gyroTurned) {
            // Reading and clearing under one lock means a sample that arrives between the two is
            // never lost.
            float[] turned = { gyroTurned[0], gyroTurned[1], rotation };
            gyroTurned[0] = 0; gyroTurned[1] = 0;
            return turned;
        }
    }

    /**
     * Vibrates the device itself, not a gamepad, at default strength; a duration of zero or less
     * cancels any vibration in progress.
     */
    public void vibrate(int milliseconds) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager)
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            @SuppressWarnings("deprecation")
            var v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator = v;
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            if (milliseconds <= 0) {
                vibrator.cancel();
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick with a URI is handled; cancelled pickers and empty results are
        // ignored.
        if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK &&
            data != null && data.getData() != null) {
            // PICK_FILE results come from pickFile, and the third argument is passed as null.
            LauncherActivity.receive(this, data.getData(), null);
        } else if (requestCode == PICK_HORIZON && resultCode == Activity.RESULT_OK &&
            data != null && data.getData() != null) {
            // PICK_HORIZON results come from importFromHorizonAndroid.
            HorizonImport.start(this, data.getData());
        }
    }

    @Override protected void onDestroy() {
        // The call ends the whole process, so a later launch starts in a fresh process where
        // loadGame loads a library again.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    public void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                InputMethodManager manager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding uses the decor view's window token, so it works whichever view currently
                // has the keyboard.
                if (manager != null)
                    manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });
    }

    /**
     * Created on the first showTextMirror call and then reused; it stays in the content view while
     * hidden.
     */
    private TextMirror mirror;

    public void showTextMirror(String text, int cursor, int anchor, int maxLength, int flags, int generation) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (mirror == null) {
                    mirror = new TextMirror(StarlingActivity.this);
                    // The 1×1 layout keeps the view attached to the window while it takes almost
                    // no space on screen.
                    addContentView(mirror, new ViewGroup.LayoutParams(1, 1));
                }
                mirror.show(text, cursor, anchor, maxLength, flags, generation);
            }
        });
    }

    public void updateTextMirror(String text, int cursor, int anchor, int maxLength, int flags, int generation) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Updates that arrive before any show are dropped.
                if (mirror != null) mirror.update(text, cursor, anchor, maxLength, flags, generation);
            }
        });
    }

    public void hideTextMirror() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (mirror == null) return;
                mirror.hide();
                // Give focus back to the window.
                View content = getWindow().getDecorView();
                // requestFocus fails in touch mode on a view that is not focusable in touch mode,
                // so that flag is set first.
                content.setFocusableInTouchMode(true);
                content.requestFocus();
            }
        });
    }

    /**
     * Records the first frame with StartupRecovery and NativeMods before releasing the held
     * drawing.
     */
    public void firstFrame() {
        StartupRecovery.shown(this);
        NativeMods.started(this);
        showFirstFrame();
    }

    private void showFirstFrame() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Setting drawn before invalidate lets the pre-draw listener pass the draw pass
                // that invalidate triggers.
                drawn = true;
                getWindow().getDecorView().invalidate();
                // The prompt comes after the first frame, so the dialog appears over a drawn game.
                askModPermissions();
            }
        });
    }

    private void askModPermissions() {
        // No prompt appears for the stock library, after an earlier prompt, or for a build whose
        // permissions the player declined.
        if (modPermissionsAsked || modBuild == null ||
            NativeMods.permissionsDeclined(modBuild)) return;
        modPermissionsAsked = true;

        Map<String, List<String>> asked = NativeMods.permissions(modBuild);
        List<String> needed = new ArrayList<>();
        var reasons = new StringBuilder();
        for (String[] p : MOD_PERMISSION_NAMES) {
            List<String> by = asked.get(p[0]);
            // A permission is skipped if no mod asked for it or Android has already granted it.
            if (by == null || checkSelfPermission(p[1]) == PackageManager.PERMISSION_GRANTED) continue;
            needed.add(p[1]);
            if (reasons.length() > 0) reasons.append('\n');
            // For example, with asked holding "microphone" for mods "echo" and "tuner" and the
            // permission not yet granted, the line reads "Echo and Tuner want the microphone."
            reasons.append(modNames(by)).append(by.size() == 1 ? " wants " : " want ")
                .append(p[2]).append('.');
        }
        if (needed.isEmpty()) return;

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("A native mod needs a permission")
            .setMessage(reasons + "\n\nAndroid asks you next. You can change it later in the app's settings.")
            .setPositiveButton("Continue", (dialog, button) -> requestPermissions(needed.toArray(new String[0]), MOD_PERMISSIONS))
            .setNegativeButton("Not now", (dialog, button) -> NativeMods.declinePermissions(modBuild))
            .show();
    }

    /**
     * Request codes that onActivityResult uses to tell the pickers apart.
     */
    private static final int PICK_FILE = 1;
    private static final int PICK_HORIZON = 2;
    /**
     * True while the game wants pointer capture; onPointerCaptureChanged reads it.
     */
    private boolean pointerWanted;

    /// What native mods may ask for: the key mods use, the Android permission, and the words
    /// telling the player what it is ("the microphone").
    private static final String[][] MOD_PERMISSION_NAMES = {
        { "microphone", Manifest.permission.RECORD_AUDIO, "the microphone" },
    };
    /**
     * Request code for the permission request made from the mod permission dialog.
     */
    private static final int MOD_PERMISSIONS = 3;

    public void askBuildServer(String current) {
        runOnUiThread(new Runnable() {
            @Override public void run() { showBuildServerDialog(current); }
        });
    }

    private void showBuildServerDialog(String current) {
        var field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("https://example.com");
        field.setText(current);
        // Sizes are in dp multiplied by density; at a density of 2.0 the corner radius is 16 px
        // and the side padding 24 px.
        float d = getResources().getDisplayMetrics().density;
        var box = new GradientDrawable();
        box.setColor(0xff1e2127); box.setCornerRadius(8 * d); box.setStroke(Math.round(d), 0xff8b7cf6);
        field.setBackground(box);
        field.setTextColor(0xffffffff); field.setHintTextColor(0xff8a8f98);
        field.setPadding(Math.round(12 * d), Math.round(10 * d), Math.round(12 * d), Math.round(10 * d));
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from taking over the screen with its own edit
        // field in landscape.
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        var frame = new FrameLayout(this);
        int px = Math.round(20 * d);
        frame.setPadding(px, 0, px, 0);
        frame.addView(field);

        var warning = new SpannableStringBuilder(
            "WE TAKE NO RESPONSIBILITY FOR OTHER BUILD SERVERS"
        );
        // The spans cover characters 0 to 49, exactly the length of the heading, so the text
        // appended later keeps normal style.
        warning.setSpan(new ForegroundColorSpan(0xffff5252), 0, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        warning.setSpan(new RelativeSizeSpan(1.3F), 0, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        warning.setSpan(new StyleSpan(Typeface.BOLD), 0, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        warning.append(
            "\n\nThe game another server sends back runs inside Starling with full access, "
                + "including your worlds and your signed-in account. Only use a server you run "
                + "yourself or fully trust. Your native mods are the only files sent to it."
        );

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Build server")
            .setMessage(warning)
            .setView(frame)
            .setPositiveButton("Use this server", (dialog, button) -> {
                String address = field.getText().toString();
                // The address is saved only when NativeMods.isBuildServer accepts it; otherwise a
                // toast appears and the setting stays as it was.
                if (NativeMods.isBuildServer(address)) NativeMods.chooseBuildServer(this, address);
                else Toast.makeText(this, "That is not an https:// address. Nothing changed.",
                    Toast.LENGTH_LONG).show();
            })
            .setNeutralButton("Use Starling's", (dialog, button) ->
                NativeMods.chooseBuildServer(this, null))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /// Set once the first frame is shown; until then the window holds back drawing.
    private volatile boolean drawn;

    /// Joins mod names as "A, B and C", each capitalized.
    private static String modNames(List<String> names) {
        var list = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // For ["a", "b", "c"] this gives "A, B and C"; a single name gets no separator, and an
            // empty list gives an empty string.
            if (i > 0) list.append(i == names.size() - 1 ? " and " : ", ");
            // Empty names are kept as they are, since charAt(0) would throw on them.
            list.append(name.isEmpty() ? name
                : Character.toUpperCase(name.charAt(0)) + name.substring(1));
        }
        return list.toString();
    }

    /// "Starling", "StarlingDev" or "StarlingPreview" on shared storage, chosen by package
    /// name; null without file access.
    static String sharedFolder(Context context) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, the all-files access setting decides; before that, the
            // storage write permission decides.
            granted = android.os.Environment.isExternalStorageManager();
        } else {
            granted = context.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        String id = context.getPackageName();
        // For example, a package id ending in ".dev" gives the folder StarlingDev under external
        // storage.
        String name = id.endsWith(".dev") ? "StarlingDev"
            : id.endsWith(".preview") ? "StarlingPreview" : "Starling";
        return granted
            ? new File(android.os.Environment.getExternalStorageDirectory(), name).getPath()
            : null;
    }

    /**
     * Checks access anew on each call, so a grant made in Settings counts without restarting.
     */
    public boolean fileAccessAllowed() { return sharedFolder(this) != null; }

    public void openFileAccessSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Below Android 11, a runtime permission dialog is shown instead of a settings
                    // page.
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                }
            });
            return;
        }
        var appSettings = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getPackageName()));
        var fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        // The per-app settings page is tried first and the general list second; if neither can
        // start, nothing happens.
        for (Intent intent : new Intent[]{ appSettings, fallback }) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {}
        }
    }

    /// Starts the launcher anew and closes this activity.
    public void restart() {
        Intent intent = new Intent(this, LauncherActivity.class)
            .putExtra(LauncherActivity.AFTER, android.os.Process.myPid())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        runOnUiThread(new Runnable() {
            @Override public void run() { finish(); overridePendingTransition(0, 0); }
        });
    }

    /**
     * Returns true at once, before the picker opens; the chosen file arrives later in
     * onActivityResult.
     */
    public boolean pickFile() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (ActivityNotFoundException e) {}
            }
        });
        return true;
    }

    ///
    /// Import from Horizon Android
    ///

    public boolean horizonAndroidInstalled() { return HorizonImport.installed(this); }

    /**
     * Returns false only when Horizon Android is not installed; a picker that then fails to start
     * is ignored.
     */
    public boolean importFromHorizonAndroid() {
        if (!HorizonImport.installed(this)) return false;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try { startActivityForResult(HorizonImport.picker(), PICK_HORIZON); }
                catch (ActivityNotFoundException e) {}
            }
        });
        return true;
    }

    private static native void onPointerCaptureLost();

    /**
     * Opens a folder in the device's file browser, through this app's documents provider or,
     * for shared storage, by its path. Shows a toast when a known folder cannot be shown.
     */
    public boolean openFolder(String path) {
        File folder = new File(path);
        // A non-null id means GameFolder recognises the path as one of the game's folders, which
        // this app's own documents provider can show.
        String game = GameFolder.choose(getFilesDir(), sharedFolder(this)).idOf(folder);
        if (game != null && viewFolder(DocumentsContract
            .buildDocumentUri(getPackageName() + ".documents", game))) return true;

        // Otherwise, a folder on shared storage by its path.
        String shared = android.os.Environment.getExternalStorageDirectory().getPath();
        // With shared storage at "/x", the path "/x/Starling/worlds" gives the document id
        // "primary:Starling/worlds"; the trailing slash keeps the root itself and paths such as
        // "/x2/..." from matching.
        if (path.startsWith(shared + "/") && viewFolder(DocumentsContract
            .buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + path.substring(shared.length() + 1)))) return true;

        // Tell the player only about folders that should have opened.
        if (game != null || path.startsWith(shared + "/")) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(StarlingActivity.this, R.string.open_folder_failed,
                        Toast.LENGTH_LONG).show();
                }
            });
        }
        // Also returns false for paths outside both places, and those show no toast.
        return false;
    }

    private boolean viewFolder(Uri uri) {
        // The two file manager packages are tried first, and null means any app that can view a
        // directory.
        for (String browser : new String[] { "com.google.android.documentsui",
            "com.android.documentsui", null }) {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (browser != null) intent.setPackage(browser);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                // A failure with one browser is logged and the next one is tried.
                Log.i("starling", "No folder view in " + browser + ": " + e);
            }
        }
        return false;
    }

    public void keepWorking(String title, String status, boolean busy) {
        // Hands the title, status and busy flag to WorkService.hold.
        WorkService.hold(this, title, status, busy);
    }

    public boolean openLink(String url) {
        // Only https links open.
        if (!url.startsWith("https://")) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /// The DNS servers of the active network.
    public String[] dnsServers() {
        var cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        // An empty array covers no connectivity service, no active network, and no link
        // properties.
        if (link == null) return new String[0];
        List<InetAddress> servers = link.getDnsServers();
        var text = new String[servers.size()];
        // getHostAddress gives the numeric text form of each address.
        for (int i = 0; i < text.length; i++) text[i] = servers.get(i).getHostAddress();
        return text;
    }

    private ClipboardManager clipboard;

    public String clipboardText() {
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        // coerceToText also turns non-text items, such as a URI, into text; only the first item is
        // read.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? null : text.toString();
    }

    public boolean setClipboardText(String value) {
        if (clipboard == null) return false;
        // The label "Starling" describes the clip; the text passed in is what gets copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("Starling", value));
        return true;
    }

    public float maxRefreshRate() {
        // Activity.getDisplay exists only from Android 11, so older versions ask the window
        // manager.
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? getDisplay() : getWindowManager().getDefaultDisplay();
        float max = 0;
        // Returns the highest rate among the supported modes, for example 120 when the modes are
        // 60 and 120, or 0 with no display.
        if (display != null) for (var mode : display.getSupportedModes()) {
            max = Math.max(max, mode.getRefreshRate());
        }
        return max;
    }

    public String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null if the package manager cannot find this app's own package.
            return null;
        }
    }

    public boolean releaseBuild() {
        // True unless the app is built as debuggable.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public boolean installUpdate(String fileName) {
        // The grant flag lets the installer read the file through UpdateProvider; false means no
        // app could handle it or starting it was refused.
        Uri uri = UpdateProvider.uri(getPackageName(), fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, UpdateProvider.TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    ///
    /// Android Keystore: an AES key that seals and opens the account secret.
    ///

    private static final String SECRET_KEY = "starling-account";

    private static SecretKey secretKey() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore needs load(null) before use; getKey returns null when the alias is
        // missing, which leads to generating a new key.
        store.load(null);
        var stored = store.getKey(SECRET_KEY, null);
        if (stored instanceof SecretKey key) return key;

        var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is 256-bit AES, for GCM only and with no padding, and it lives in the keystore
        // under the alias SECRET_KEY.
        generator.init(new KeyGenParameterSpec.Builder(SECRET_KEY,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    public byte[] sealSecret(byte[] plain) {
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The cipher is given no IV, so it makes a fresh one on each call and the IV must be
            // stored next to the result.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] iv = cipher.getIV();
            // doFinal returns the ciphertext with the GCM authentication tag appended.
            byte[] body = cipher.doFinal(plain);
            // Layout: the IV's length in one byte, the IV, then the ciphertext.
            byte[] out = new byte[1 + iv.length + body.length];
            // For a 12-byte IV, out[0] is 12, the IV fills bytes 1 to 12 and the ciphertext begins
            // at byte 13.
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(body, 0, out, 1 + iv.length, body.length);
            return out;
        } catch (Exception e) {
            // Any failure, including a keystore error, gives null instead of an exception.
            return null;
        }
    }

    public byte[] openSecret(byte[] stored) {
        try {
            // The mask turns the signed first byte into a length from 0 to 255.
            int nonceLen = stored[0] & 0xff;
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                new GCMParameterSpec(128, stored, 1, nonceLen));
            // Decryption covers the bytes after the IV and fails if they were changed, since GCM
            // checks the tag.
            return cipher.doFinal(stored, 1 + nonceLen, stored.length - 1 - nonceLen);
        } catch (Exception e) {
            // Null or truncated input and failed tag checks all give null.
            return null;
        }
    }

    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // With this behaviour, a swipe shows the bars only for a while, and they hide
                // again by themselves.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before Android 11 the deprecated visibility flags do the same work, with
            // IMMERSIVE_STICKY bringing the bars back only for a time.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Native callbacks: insets are in pixels, and onStorage may receive null when there is no file
     * access.
     */
    private static native void onSafeInsets(int leftPx, int topPx, int rightPx, int bottomPx);
    private static native void onImeHeight(int heightPx);
    private static native void onStorage(String sharedPath);
}
