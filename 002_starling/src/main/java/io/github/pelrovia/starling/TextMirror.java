package io.github.pelrovia.starling;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The invisible Android text view through which the soft keyboard edits a
 * Starling text field. Edits are reported to the native side with code point
 * positions; navigation keys and commits are forwarded as commands.
 */
final class TextMirror extends EditText {
    /**
     * Bits from 8 upward carry IME action options for single-line fields; see setKind.
     */
    static final int SUGGEST = 1, MULTILINE = 2, PASSWORD = 4;

    private final InputMethodManager keyboard;
    /**
     * flags starts at -1 so that the first setKind always applies an input type.
     */
    private int flags = -1, generation, maxLength;
    private boolean ready, reportPosted, muted;
    private int showTries;

    TextMirror(Context context) {
        super(context);
        keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No background, transparent text and highlight, so the mirror
        // itself is never visible.
        setBackground(null);
        setTextColor(0);
        setHighlightColor(0);
        setCursorVisible(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setFilters(new InputFilter[]{ new Limit() });
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { changed(); }
        });
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                if (event != null) return false;  // plain Enter keys pass through key(); real IME action buttons land here
                flush();
                onMirrorAction();
                return true;
            }
        });
        // onSelectionChanged can run from EditText's constructor before the fields exist, so
        // changed() ignores everything until this point.
        ready = true;
    }

    /** Brings the keyboard up on a focused field. */
    void show(String text, int cursor, int anchor, int maxLength, int flags, int generation) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        update(text, cursor, anchor, maxLength, flags, generation);
        requestFocus();
        removeCallbacks(showKeyboard);
        showTries = 0;
        showKeyboard.run();  // an immediate attempt, then up to half a second of persistence
    }

    /** Mirrors core truth without losing content that IMEs target asynchronously. */
    void update(String text, int cursor, int anchor, int maxLength, int flags, int generation) {
        // A pending edit is reported under the generation it was made in, before that generation
        // is replaced.
        flush();
        this.generation = generation;
        this.maxLength = maxLength;
        boolean restart;
        muted = true;
        try {
            Editable editable = getText();
            boolean changed = !editable.toString().equals(text);
            if (changed) {
                BaseInputConnection.removeComposingSpans(editable);  // a core replacement cannot leave suggestion brushstrokes behind
                editable.replace(0, editable.length(), text);
            }
            // A negative cursor keeps the current selection. Positions are code points, converted
            // and clamped by index().
            if (cursor >= 0) Selection.setSelection(editable, index(text, anchor), index(text, cursor));
            // When setKind applied a new kind, setInputType has already reset the session, so only
            // a same-kind content change restarts input here.
            restart = !setKind(flags) && changed;  // Buffer replacement under the same IME session is otherwise invisible, retokenize only at the boundary
        } finally {
            muted = false;
        }
        // The restart happens after muted is cleared, so reports triggered by the IME's reconnect
        // are not swallowed.
        if (restart) keyboard.restartInput(this);
    }

    void hide() {
        flush();
        removeCallbacks(showKeyboard);
        if (hasFocus()) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * Converts a code point position to a UTF-16 offset, clamped to [0, count]. For "a😀b",
     * position 2 gives offset 3.
     */
    private static int index(String text, int scalar) {
        return text.offsetByCodePoints(0, Math.max(0, Math.min(scalar, text.codePointCount(0, text.length()))));
    }

    private boolean setKind(int next) {
        if (next == flags) return false;
        flags = next;
        boolean secret = (next & PASSWORD) != 0;
        int type = (secret
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT)
            | ((next & SUGGEST) != 0
               ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
               : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if ((next & MULTILINE) != 0) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        int options = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | (secret ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0);
        // For example, flags 0x601 give single-line options including 6 (IME_ACTION_DONE).
        // Multiline fields suppress the action so Enter inserts a newline.
        options |= (next & MULTILINE) != 0
            ? EditorInfo.IME_FLAG_NO_ENTER_ACTION
            : next >>> 8;
        setImeOptions(options);
        // The selection is saved and restored, clamped to the text, around setInputType.
        int start = getSelectionStart(), end = getSelectionEnd();
        setInputType(type);  // may rearrange the Editable's own selection
        int length = getText().length();
        Selection.setSelection(getText(), Math.max(0, Math.min(start, length)), Math.max(0, Math.min(end, length)));
        return true;
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        changed();
    }

    private void changed() {
        // Coalesces bursts of text and selection changes into one posted report.
        if (!ready || muted || reportPosted) return;
        reportPosted = true;
        post(report);
    }

    /**
     * Sends any pending report synchronously, so the core sees the latest text before a key,
     * action or core update.
     */
    private void flush() {
        if (!reportPosted) return;
        removeCallbacks(report);
        reportPosted = false;
        report();
    }

    private final Runnable report = new Runnable() {
        @Override public void run() {
            reportPosted = false;
            report();
        }
    };

    private void report() {
        String text = getText().toString();
        int length = text.length();
        // UTF-16 offsets are clamped, then turned into code point counts. end, where the cursor
        // sits, is passed as cursor and start as anchor, the order update() takes them in.
        int start = Math.max(0, Math.min(getSelectionStart(), length));
        int end = Math.max(0, Math.min(getSelectionEnd(), length));
        onMirrorEdit(text, text.codePointCount(0, end), text.codePointCount(0, start), generation);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo attributes) {
        InputConnection connection = super.onCreateInputConnection(attributes);
        if (connection == null) return null;  // the environment's refusal stands
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return key(event);  // key events sent by the IME go through the same routing
            }
        };
    }

    /** Routes navigation and commit keys to the core and lets the editor handle the rest. */
    private boolean key(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_ESCAPE:
                if (down) {
                    flush();
                    onMirrorKey(code);
                }
                // Both down and up are consumed, but the command is sent only on down.
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if ((flags & MULTILINE) == 0) {  // single-line Enter commits the field
                    if (down) {
                        flush();
                        onMirrorAction();
                    }
                    return true;
                }
                dispatchKeyEvent(event);  // multiline Enter is an edit
                return true;
            case KeyEvent.KEYCODE_DEL:
                // Delete with an empty selection at position 0 has nothing to remove locally, so
                // it goes to the core instead.
                if (getSelectionStart() != getSelectionEnd() || getSelectionEnd() > 0) {
                    dispatchKeyEvent(event);
                    return true;
                }
                if (down) {
                    flush();
                    onMirrorKey(KeyEvent.KEYCODE_DEL);
                }
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (down) {
                    flush();
                    onMirrorKey(code);
                }
                return true;
        }
        // Every other key is handled by the view and reported as consumed.
        dispatchKeyEvent(event);
        return true;
    }

    private final class Limit implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned destination, int destinationStart,
                                   int destinationEnd) {
            // Core text under muted bypasses the limit. A maxLength of 0 or less means unlimited.
            if (muted || maxLength <= 0) return null;
            // For example, maxLength 5 with "abcd" and "bc" being replaced leaves 5 - (4 - 2) = 3
            // code points.
            int remaining = maxLength - (Character.codePointCount(destination, 0, destination.length())
                - Character.codePointCount(destination, destinationStart, destinationEnd));
            int incoming = Character.codePointCount(source, start, end);
            if (incoming <= remaining) return null;
            if (remaining <= 0) return "";
            // The cut is made at a code point boundary, so a surrogate pair is never split.
            return source.subSequence(start, Character.offsetByCodePoints(source, start, remaining));
        }
    }

    /** Retries showing the keyboard while the mirror keeps focus. */
    private final Runnable showKeyboard = new Runnable() {
        @Override public void run() {
            if (!hasFocus()) return;
            if (keyboard.showSoftInput(TextMirror.this, 0)) return;
            // At most 10 attempts 50 ms apart, about half a second, stopping once focus is lost or
            // the keyboard shows.
            if (++showTries < 10) postDelayed(this, 50);
        }
    };

    private static native void onMirrorEdit(String text, int cursor, int anchor, int generation);
    private static native void onMirrorKey(int key);
    private static native void onMirrorAction();
}
