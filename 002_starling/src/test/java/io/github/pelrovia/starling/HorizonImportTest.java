/*
 * Checks the import from Horizon Android. Until installHorizon registers that package and its
 * documents provider, GameActivity reports it absent and opens no picker. Once it is installed,
 * the game opens a folder-tree picker aimed at Horizon's root. pick() hands back a tree URI and
 * waits for the "starling-horizon-import" thread, which copies from the tree into
 * files/import-inbox. Each world folder becomes one zip, packs are copied unchanged, lock files
 * and loose files are left out, and a WorkService is started afterwards. A tree from any other
 * provider gets a toast instead.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.github.pelrovia.host.HorizonDocumentsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HorizonImportTest {
    private static void write(File folder, String path, String text) throws Exception {
        Path file = folder.toPath().resolve(path);
        // Parent folders are created first so that nested paths like worlds/Castle/db/CURRENT can
        // be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Horizon Android installed beside Starling, with its documents provider and its files. */
    private static File installHorizon(GameActivity game) {
        PackageInfo app = new PackageInfo();
        app.packageName = HorizonDocumentsProvider.PACKAGE;
        // Installing the package is what makes horizonAndroidInstalled() return true.
        shadowOf(game.getPackageManager()).installPackage(app);
        ProviderInfo info = new ProviderInfo();
        info.authority = HorizonDocumentsProvider.AUTHORITY;
        info.packageName = HorizonDocumentsProvider.PACKAGE;
        // The provider is declared exported, able to grant URI permissions, and guarded by
        // MANAGE_DOCUMENTS for reads and writes.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // The provider is created with this info so that the resolver reaches it under Horizon's
        // authority.
        Robolectric.buildContentProvider(HorizonDocumentsProvider.class).create(info);
        // Returns the folder the provider serves, so the test can put Horizon's files there.
        return new File(HorizonDocumentsProvider.folder(game), HorizonDocumentsProvider.ROOT);
    }

    private static void pick(GameActivity game, Intent picker, Uri tree) throws Exception {
        // Acts as the picker returning the chosen tree; the join then waits for the import thread
        // and runs what it posted.
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        Engine.join("starling-horizon-import");
    }

    @Test public void worldsAndPacksComeIntoTheInbox() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        assertFalse(game.horizonAndroidInstalled());
        // Without Horizon, the import is refused before any picker opens.
        assertFalse(game.importFromHorizonAndroid());
        File horizon = installHorizon(game);
        write(horizon, "worlds/Castle/level.dat", "castle");
        write(horizon, "worlds/Castle/db/CURRENT", "MANIFEST-1");
        // The lock file inside the world and the loose file beside the worlds are written only to
        // show that neither reaches the inbox.
        write(horizon, "worlds/Castle/session.lock", "");
        write(horizon, "worlds/notes.txt", "loose");
        write(horizon, "packs/Glow.mcpack", "glow");
        assertTrue(game.horizonAndroidInstalled());

        assertTrue(game.importFromHorizonAndroid());
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker opens at Horizon's "horizon" document.
        assertEquals(DocumentsContract.buildDocumentUri(HorizonDocumentsProvider.AUTHORITY, "horizon"),
            picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
        pick(game, picker.intent, DocumentsContract.buildTreeDocumentUri(HorizonDocumentsProvider.AUTHORITY, "horizon"));

        File inbox = new File(game.getFilesDir(), "import-inbox");
        // The names are sorted because File.list() returns them in no fixed order.
        assertEquals(List.of("Castle.zip", "Glow.mcpack"), List.of(inbox.list()).stream().sorted().toList());
        assertEquals("glow", Files.readString(new File(inbox, "Glow.mcpack").toPath()));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(inbox, "Castle.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                entries.add(entry.getName() + "=" + new String(zip.readAllBytes()));
        }
        // The zip holds the world's files under its folder name, in this order, and session.lock
        // is missing from it.
        assertEquals(List.of("Castle/db/CURRENT=MANIFEST-1", "Castle/level.dat=castle"), entries);
        // After the import, the game starts WorkService.
        assertEquals(WorkService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());

        // A tree from the external storage provider is refused with a toast that points the player
        // to Horizon.
        pick(game, picker.intent, DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:games"));
        assertEquals("That is not Horizon Android's folder: pick Horizon in the list of places",
            ShadowToast.getTextOfLatestToast());
    }
}
