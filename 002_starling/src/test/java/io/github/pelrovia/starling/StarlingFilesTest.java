/*
 * Checks GameActivity's calls that hand work to other apps. These cover picking a file, opening
 * the file access settings, opening folders and links, installing an update, sharing a diagnostic
 * report, and opening diagnostics or restarting through the launcher. Each call is checked by the
 * intent it starts, read back through ShadowActivity, and a picked file is also checked by what
 * lands in import-inbox. The last part makes starting an activity fail, to show which paths report
 * the failure to the player.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StarlingFilesTest {
    /**
     * This is the app's package, and it is also the prefix of the ".documents" and ".updates"
     * authorities used below.
     */
    private static final String PACKAGE = "io.github.pelrovia.starling";

    @Test public void pickedFileLandsInTheInbox() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        // The screenshot is picked back through the app's own documents provider, then copied into
        // the inbox on the "starling-receive" thread.
        File shot = new File(game.getFilesDir(), "screenshots/shot.png");
        shot.getParentFile().mkdirs();
        Files.writeString(shot.toPath(), "png");
        assertTrue(game.pickFile());
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
            DocumentsContract.buildDocumentUri(PACKAGE + ".documents", "starling/screenshots/shot.png")));
        Engine.join("starling-receive");
        assertEquals("png", Files.readString(new File(game.getFilesDir(), "import-inbox/shot.png").toPath()));
    }

    @Test public void engineOpensSettingsFoldersLinksUpdatesReportsAndTheLauncher() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        ShadowActivity shown = shadowOf(game);
        // The access is allowed because Host.prepare() gave the app's uid its package.
        assertTrue(game.fileAccessAllowed());
        game.openFileAccessSettings();
        Intent settings = shown.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen opens for this package.
        assertEquals("package:" + PACKAGE, settings.getDataString());

        File saves = new File(game.getFilesDir(), "saves");
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(saves.mkdirs() && download.mkdirs());
        // A folder inside the files directory opens through the app's own provider as
        // "starling/saves".
        assertTrue(game.openFolder(saves.getPath()));
        assertEquals(DocumentsContract.buildDocumentUri(PACKAGE + ".documents", "starling/saves"),
            shown.getNextStartedActivity().getData());
        // A folder in shared storage opens through the external storage provider as
        // "primary:Download".
        assertTrue(game.openFolder(download.getPath()));
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
            "primary:Download"), shown.getNextStartedActivity().getData());

        // An http link is refused and only https opens.
        assertFalse(game.openLink("http://example.com/"));
        assertTrue(game.openLink("https://example.com/"));
        assertEquals("https://example.com/", shown.getNextStartedActivity().getDataString());
        assertTrue(game.installUpdate("starling-2.apk"));
        Intent install = shown.getNextStartedActivity();
        // The APK is served by name through the updates provider, with UpdateProvider.TYPE as its
        // type.
        assertEquals("content://" + PACKAGE + ".updates/starling-2.apk", install.getDataString());
        assertEquals(UpdateProvider.TYPE, install.getType());

        // A name that climbs out with ".." starts nothing.
        game.shareDiagnostic("../starling-diagnostics-1.zip");
        assertNull(shown.getNextStartedActivity());
        game.shareDiagnostic("starling-diagnostics-17.zip");
        // A valid report is wrapped in a chooser, and its stream points under updates/diagnostics.
        Intent share = shown.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://" + PACKAGE + ".updates/diagnostics/starling-diagnostics-17.zip"),
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        game.openDiagnostics();
        assertEquals(DiagnosticsActivity.class.getName(), shown.getNextStartedActivity().getComponent().getClassName());
        game.restart();
        Intent launcher = shown.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // The restart hands the launcher this process's pid as AFTER and then finishes the game.
        assertEquals(Process.myPid(), launcher.getIntExtra(LauncherActivity.AFTER, 0));
        assertTrue(game.isFinishing());

        // No file browser on this device, and the launcher's VIEW filter off: a known folder says
        // so, any other path stays quiet.
        shadowOf(game.getApplication()).checkActivities(true);
        // With the launcher's VIEW filter off and unresolved activities made to fail, no app can
        // open a folder.
        game.getPackageManager().setComponentEnabledSetting(new ComponentName(game, LauncherActivity.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // A path that is not a known folder fails silently, while a known folder shows
        // open_folder_failed.
        assertFalse(game.openFolder("/nowhere"));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(game.openFolder(saves.getPath()));
        assertEquals(game.getString(R.string.open_folder_failed), ShadowToast.getTextOfLatestToast());
    }
}
