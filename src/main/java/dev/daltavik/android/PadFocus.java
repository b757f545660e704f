/*
 * Gives gamepad users a visible focus cue and a B-button exit in dialogs. frame builds a layered
 * outline drawable. watch hooks a window's focus changes and moves that drawable onto each newly
 * focused view as its foreground, putting back the foreground it replaced. Builder combines both
 * for AlertDialogs: create installs the B handler, and show starts watching the window and reuses
 * the frame as the list selector. The other static methods are small pure helpers for key
 * handling.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/// Gamepad navigation helpers: visible focus frames and B-to-cancel dialogs.
final class PadFocus {
    private PadFocus() {}

    /// Two-layer focus frame.
    /// Outer layer: translucent accent fill with a white outline.
    /// Inner layer: an inset dark outline.
    static Drawable frame(Context context) {
        GradientDrawable fill = new GradientDrawable();
        // The mask keeps only the accent's RGB bits, and the OR sets the alpha byte to 0x26. The
        // fill is therefore see-through over the view's content, whatever alpha the resource color
        // has.
        fill.setColor((context.getColor(R.color.bn_accent) & 0xFFFFFF) | 0x26000000);
        fill.setStroke(Ui.dp(context, 3), 0xFFFFFFFF);
        fill.setCornerRadius(Ui.dp(context, 14));
        GradientDrawable border = new GradientDrawable();
        border.setStroke(Ui.dp(context, 2), 0xFF1B1208);
        border.setCornerRadius(Ui.dp(context, 12));
        LayerDrawable frame = new LayerDrawable(new Drawable[] {fill, border});
        // The inner layer is inset by the outer stroke width of 3dp, so the dark outline sits just
        // inside the white one. It has a slightly smaller corner radius to follow the outer curve.
        frame.setLayerInset(1, Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3));
        return frame;
    }

    /// Draw on whichever view currently has keyboard/d-pad focus.
    static void watch(Window window) {
        // One-element arrays let the listener lambda keep the framed view and its replaced
        // foreground across callbacks. Only one view per window is framed at a time.
        final View[] focused = new View[1];
        final Drawable[] original = new Drawable[1];
        ViewTreeObserver.OnGlobalFocusChangeListener listener = (from, to) -> {
            View old = focused[0];
            if (old != null) {
                // Restore the previous foreground.
                old.setForeground(original[0]);
                focused[0] = null;
                original[0] = null;
            }
            // Lists are excluded because Builder.show draws the frame as their item selector
            // instead. In touch mode no frame is drawn, so touching the screen drops the cue at
            // the next focus change.
            if (to != null && !to.isInTouchMode()
                    && !(to instanceof EditText) && !(to instanceof ListView)) {
                focused[0] = to;
                // The old foreground is saved before it is replaced so the next focus change can
                // put it back. A fresh frame drawable is built for every focus change.
                original[0] = to.getForeground();
                to.setForeground(frame(to.getContext()));
            }
        };
        window.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
        // A view focused before the listener was added gets no focus change, so frame it now.
        listener.onGlobalFocusChanged(null, window.getCurrentFocus());
    }

    /// Focusable views under root, in forward order.
    static ArrayList<View> focusables(View root) {
        return root.getFocusables(View.FOCUS_FORWARD);
    }

    /// The selected view, else the first one, else null.
    static View first(ArrayList<View> order) {
        // A view already marked selected takes priority, so callers resume on it. An empty list
        // gives null, which callers must handle.
        for (View view : order) {
            if (view.isSelected()) return view;
        }
        return order.isEmpty() ? null : order.get(0);
    }

    /// B dismisses.
    static boolean isBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    /// Tab steps for the shoulder buttons: L1 back, R1 forward.
    static int tabStep(int keyCode) {
        // Any other key gives 0, so callers can add the step without checking the key first.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) return -1;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) return 1;
        return 0;
    }

    /// Dialog builder with B-to-cancel and visible focus frames.
    static class Builder extends AlertDialog.Builder {
        Builder(Context context) { super(context); }
        Builder(Context context, int themeId) { super(context, themeId); }

        /// B cancels the dialog.
        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            // Non-B keys return false, so the dialog's normal key and focus handling still sees
            // them.
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                if (!isBack(keyCode)) return false;
                // Cancel on release only; the press is consumed as well.
                if (event.getAction() == KeyEvent.ACTION_UP) dialog1.cancel();
                return true;
            });
            return dialog;
        }

        /// Frames the focused view and list items.
        @Override
        public AlertDialog show() {
            AlertDialog dialog = super.show();
            Window win = dialog.getWindow();
            // getWindow can return null. In that case neither focus watching nor the focus request
            // below happens.
            if (win != null) watch(win);
            // List items show the frame as their selector.
            ListView list = dialog.getListView();
            if (list != null) list.setSelector(frame(dialog.getContext()));
            View current = dialog.getCurrentFocus();
            if (current != null && !current.isInTouchMode() && win != null) {
                current.requestFocus();
            }
            return dialog;
        }
    }

}
