/*
 * Robolectric test of the text mirror. GameActivity shows a TextMirror view holding the engine's
 * text, and the soft keyboard edits it through an InputConnection. Each edit, key and editor
 * action is expected to reach the engine as a tab-separated call that Engine.calls returns in
 * order.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMirrorTest {
    /** A single-line field whose keyboard shows a Done action. */
    private static final int DONE = EditorInfo.IME_ACTION_DONE << 8;

    /**
     * Sends each key code as a press and then a release, as a hardware key reaches the connection.
     */
    private static void keys(InputConnection keyboard, int... codes) {
        for (int code : codes) {
            keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test public void keyboardEditsReachTheEngine() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        // The final argument, 7, comes back as the last field of the first edit record. The later
        // updates pass 8 and 9, and the last edit record carries 9.
        game.showTextMirror("😀b", 1, 1, 0, DONE, 7);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The mirror is taken as the last child added to the content view.
        TextMirror mirror = (TextMirror) content.getChildAt(content.getChildCount() - 1);
        InputMethodManager ime = game.getSystemService(InputMethodManager.class);
        assertTrue(mirror.hasFocus());
        assertTrue(shadowOf(ime).isSoftInputVisible());

        InputConnection keyboard = mirror.onCreateInputConnection(new EditorInfo());
        // The commit and the selection change are expected to arrive after Engine.idle as a single
        // edit record holding the resulting text, 😀éb.
        keyboard.commitText("é", 1);
        keyboard.setSelection(0, 3);
        Engine.idle();
        // Up, Tab and Escape arrive as key codes 19, 61 and 111. Enter is expected to arrive as an
        // action, and performEditorAction then gives a second onMirrorAction.
        keys(keyboard, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_ENTER);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        game.updateTextMirror("abc", 0, 0, 0, DONE, 8);
        // Delete on the text abc is reported as key 67 rather than as an edit.
        keys(keyboard, KeyEvent.KEYCODE_DEL);
        game.updateTextMirror("ab", 2, 2, 3, DONE, 9);
        // After the engine sets the text to ab, committing two emoji is expected to end as ab😀,
        // keeping only one of them.
        keyboard.commitText("😀😀", 1);
        Engine.idle();
        assertEquals(List.of("onMirrorEdit\t😀éb\t2\t0\t7", "onMirrorKey\t19", "onMirrorKey\t61",
            "onMirrorKey\t111", "onMirrorAction", "onMirrorAction", "onMirrorKey\t67",
            "onMirrorEdit\tab😀\t3\t3\t9"), Engine.calls("onMirror"));

        game.hideKeyboard();
        assertFalse(shadowOf(ime).isSoftInputVisible());
        game.hideTextMirror();
        // Once hidden, the mirror is expected to be unfocusable.
        assertFalse(mirror.isFocusable());
    }
}
