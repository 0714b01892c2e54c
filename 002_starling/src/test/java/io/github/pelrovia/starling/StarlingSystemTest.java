/*
 * Robolectric tests of GameActivity's device helpers: the active network's DNS servers, the
 * clipboard, the display's top refresh rate, version facts, sealing a secret with a keystore key,
 * and the build-server dialog. Each test sets state through Robolectric shadows or the
 * AndroidKeyStoreProvider stub, then checks what the activity answers or writes.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.EditText;

import io.github.pelrovia.host.AndroidKeyStoreProvider;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StarlingSystemTest {
    /**
     * Builds a 1080×2400 display mode with the given id and refresh rate. Only the rate matters to
     * the refresh test.
     */
    private static Display.Mode mode(int id, float hertz) {
        return ModeBuilder.modeBuilder(id).setWidth(1080).setHeight(2400).setRefreshRate(hertz).build();
    }

    @Test public void deviceFacts() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        // Before any link properties are set, the DNS list is an empty array rather than null.
        assertArrayEquals(new String[0], game.dnsServers());
        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.53"));
        link.addDnsServer(InetAddress.getByName("127.0.0.54"));
        // dnsServers reads the link properties of the active network, and the two addresses are
        // expected back as text in the order they were added.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        assertArrayEquals(new String[] { "127.0.0.53", "127.0.0.54" }, game.dnsServers());

        assertNull(game.clipboardText());
        assertTrue(game.setClipboardText("seed 42"));
        assertEquals("seed 42", game.clipboardText());

        // Of the modes at 60 Hz and 120 Hz, maxRefreshRate is expected to report the larger one,
        // 120.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, 60), mode(2, 120));
        assertEquals(120, game.maxRefreshRate(), 0);
        assertEquals("1.0", game.versionName());
        assertTrue(game.releaseBuild());
    }

    @Test public void accountSecretOpensOnlyAsSealed() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        byte[] plain = "account".getBytes(StandardCharsets.UTF_8);
        // Robolectric has no device keystore.
        assertNull(game.sealSecret(plain));
        // Security providers are shared by the whole process, so the provider is registered here
        // and removed again in the finally block.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            byte[] sealed = game.sealSecret(plain);
            // The expected length is 1 + 12 + the 7 bytes of "account" + 16, which is 36 bytes.
            assertEquals(1 + 12 + plain.length + 16, sealed.length);
            assertArrayEquals(plain, game.openSecret(sealed));
            // Flipping one bit of the last byte must make openSecret return null instead of the
            // plain text. A three-byte input and an empty array are also expected to give null.
            sealed[sealed.length - 1] ^= 1;
            assertNull(game.openSecret(sealed));
            assertNull(game.openSecret(new byte[] { 12, 1, 2 }));
            assertNull(game.openSecret(new byte[0]));
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }

    /**
     * Opens the dialog and returns its text field, the first child of the dialog's custom view.
     */
    private static EditText askBuildServer(GameActivity game, String current) {
        game.askBuildServer(current);
        ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return (EditText) box.getChildAt(0);
    }

    @Test public void buildServerDialogSavesOnlyHttpsAddresses() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        File saved = new File(game.getFilesDir(), "native/build-server");
        EditText address = askBuildServer(game, "https://builds.example");
        assertEquals("https://builds.example", address.getText().toString());
        // The surrounding spaces are expected to be trimmed before the address is saved to
        // native/build-server under the files folder.
        address.setText("  https://mine.example:8443/ ");
        Engine.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://mine.example:8443/", Files.readString(saved.toPath()));

        // An http address is refused: the file keeps its earlier content and a toast explains why.
        askBuildServer(game, "https://mine.example:8443/").setText("http://plain.example");
        Engine.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://mine.example:8443/", Files.readString(saved.toPath()));
        assertEquals("That is not an https:// address. Nothing changed.", ShadowToast.getTextOfLatestToast());

        askBuildServer(game, "https://mine.example:8443/");
        // The neutral button is expected to delete the saved file, leaving no build server set.
        Engine.press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(saved.exists());
    }
}
