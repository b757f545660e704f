package dev.daltavik.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

/**
 * Bridges the game's text-input requests to an Android dialog on the game's screen.
 *
 * <p>Requests arrive on a game thread, while the dialog has to be on the main thread,
 * so the asking thread waits on the request until the UI thread produces a result.</p>
 */
final class TextInput {
    /**
     * Posts to the main looper, so show() runs on the UI thread whichever thread asks.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** The game's screen, while it is up. */
    private static GameActivity screen;

    /**
     * Only one request is held at a time; a newer ask replaces it. Reads and writes go through the
     * TextInput.class lock, because the game thread and the UI thread both touch it.
     */
    private static Request pending;

    private TextInput() {
    }

    /** Decodes UTF-8 bytes to a string; null gives an empty string. */
    private static String utf8(byte[] b) {
        return (b == null) ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Called from a game thread. Returns the user's input as UTF-8 bytes,
     * or null if cancelled.
     */
    static byte[] ask(byte[] title, byte[] sub, byte[] guide, byte[] defaultText, int maxLen, int minLen) {
        // Negative lengths become 0. A max of 0 means no limit.
        Request request = new Request(
                utf8(title), utf8(sub), utf8(guide), utf8(defaultText),
                Math.max(0, maxLen), Math.max(0, minLen));

        // maxLen==0 is unlimited. An impossible combination (minLen>maxLen) is only
        // noted, not rejected.
        if (request.max > 0 && request.min > request.max) {
            Native.note("[RED] keyboard: minimum length " + request.min
                    + " 超过最大值 " + request.max + "：最大值被当作最小值使用");
        }

        // Set before posting, so the posted show() finds it.
        synchronized (TextInput.class) {
            pending = request;
        }
        UI.post(TextInput::show);

        // Block the asking thread.
        synchronized (request) {
            // The loop tolerates spurious wake-ups. done is only set under this same lock in
            // finish().
            while (!request.done) {
                try {
                    request.wait();
                } catch (InterruptedException e) {
                    // An interrupt keeps the flag set and stops waiting. The game then gets
                    // whatever result is set, or null if none, the same as a cancel.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Cleared only if still this request, so a newer request that replaced it is not lost.
        synchronized (TextInput.class) {
            if (pending == request) {
                pending = null;
            }
        }
        return request.result == null ? null : request.result.getBytes(StandardCharsets.UTF_8);
    }

    /** Completes a request and wakes the waiting thread (UI thread). */
    private static void finish(Request request, String result) {
        // The dialog's listener is cleared before dismissing, then the reference is dropped so
        // show() may build a new one.
        if (request.dialog != null) {
            request.dialog.setOnDismissListener(null);
            request.dialog.dismiss();
            request.dialog = null;
        }
        synchronized (TextInput.class) {
            if (pending == request) {
                pending = null;
            }
        }
        // result and done are written under the lock the asking thread waits on.
        synchronized (request) {
            request.result = result;
            request.done = true;
            request.notifyAll();
        }
    }

    /** Called from the running GameActivity; opens any pending input box. */
    static void screen(GameActivity activity) {
        screen = activity;
        show();
    }

    /**
     * The screen is going away. An open input box is closed and kept, with what was typed,
     * for the next screen; only a finishing screen cancels it.
     */
    static void gone(GameActivity activity) {
        // A call from a screen that is no longer the registered one changes nothing.
        if (screen != activity) {
            return;
        }
        screen = null;
        Request request;
        synchronized (TextInput.class) {
            request = pending;
        }
        if (request == null) {
            return;
        }
        if (request.dialog != null) {
            // Keep what was typed as well.
            request.typed = ((EditText) request.dialog.findViewById(android.R.id.edit))
                    .getText().toString();
            request.dialog.setOnDismissListener(null);
            request.dialog.dismiss();
            request.dialog = null;
        }
        // No screen is coming back: give the game a cancel instead of leaving it waiting.
        if (activity.isFinishing()) {
            Native.note("[RED] keyboard: the game's screen closed while its input box was up: the game gets a cancel");
            finish(request, null);
        }
    }

    /** Length in characters. */
    private static int chars(CharSequence s) {
        return s.length();
    }

    /** Shows the window on the UI thread. */
    private static void show() {
        Request request;
        synchronized (TextInput.class) {
            request = pending;
        }
        GameActivity activity = screen;
        // Does nothing when no request is pending, it is already answered, a dialog is already up,
        // or there is no live screen. screen(...) calls this again later.
        if (request == null || request.done || request.dialog != null
                || activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }

        // If the minimum exceeds the maximum, treat the maximum as the minimum.
        int min = (request.max > 0) ? Math.min(request.min, request.max) : request.min;

        EditText field = new EditText(activity);
        field.setId(android.R.id.edit);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        if (request.max > 0) {
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(request.max)});
        }
        String initial = (request.typed != null) ? request.typed : request.initial;
        // Text kept from an earlier screen wins over the default. Either is cut to max characters:
        // with max 8, a 12-character default keeps its first 8.
        field.setText((request.max > 0 && initial.length() > request.max)
                ? initial.substring(0, request.max) : initial);
        field.setSelection(field.getText().length());
        if (!request.guide.isEmpty()) {
            field.setHint(request.guide);
        }

        // Padding around the field.
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout wrapper = new FrameLayout(activity);
        int pad = Math.round(20f * density);
        wrapper.setPadding(pad, Math.round(8f * density), pad, 0);
        wrapper.addView(field);

        StringBuilder message = new StringBuilder(request.sub);
        if (!request.guide.isEmpty()) {
            message.append(message.length() > 0 ? "\n" : "").append(request.guide);
        }
        if (min > 0) {
            message.append(message.length() > 0 ? "\n" : "")
                    .append("至少 ").append(min).append(" 个字符。");
        }
        AlertDialog.Builder builder = new PadFocus.Builder(activity)
                .setTitle(request.title.isEmpty() ? "输入文本" : request.title)
                .setView(wrapper)
                // The button must exist to be disabled; its click is replaced once shown,
                // so the dialog does not close before the length is checked.
                .setPositiveButton("OK", null)
                .setNegativeButton("取消", (d, w) -> finish(request, null))
                .setCancelable(true);
        if (message.length() > 0) {
            builder.setMessage(message);
        }
        AlertDialog dialog = builder.create();
        // Back cancels; touching outside does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> finish(request, null));

        // If the text is too short, nothing happens and the dialog stays open.
        Runnable confirm = () -> {
            // Enter can confirm too, so the length is checked here as well.
            if (chars(field.getText()) >= min) {
                finish(request, field.getText().toString());
            }
        };
        dialog.setOnShowListener(d -> {
            // Replace the default callback after .show(): confirm is validated in one place.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> confirm.run());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(chars(field.getText()) >= min);
            field.requestFocus();
        });
        // OK is enabled only with at least the minimum number of characters.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // There is no button until the dialog has been shown.
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(s) >= min);
                }
            }
        });
        field.setOnEditorActionListener((v, actionId, event) -> {
            // A soft keyboard may send only the action, a hardware one only the key.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // With a key event, only the down press confirms, so a single Enter press cannot
                // confirm twice. The action is consumed either way.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    confirm.run();
                }
                return true;
            }
            return false;
        });

        // The keyboard pops up while the dialog is open.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Stored before show(), so a repeated show() returns early instead of opening a second
        // dialog.
        request.dialog = dialog;
        dialog.show();
    }

    /** One keyboard request and its answer. */
    private static final class Request {
        final String title, sub, guide, initial;
        final int max, min;
        AlertDialog dialog;
        String typed;
        boolean done;
        String result;

        Request(String title, String sub, String guide, String initial, int max, int min) {
            this.title = title;
            this.sub = sub;
            this.guide = guide;
            this.initial = initial;
            this.max = max;
            this.min = min;
        }
    }
}
