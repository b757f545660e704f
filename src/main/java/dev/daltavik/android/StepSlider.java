package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A labeled integer SeekBar over named steps with optional under-slider hints
 * (left / right). Two presentations:
 *  - {@link #view}: an inline block placed into an existing layout.
 *  - {@link #dialog}: a standalone picker with an optional "defaults" box.
 */
final class StepSlider {
    private StepSlider() {}

    /** The title a dialog shows: the setting label + the step the bar points at. */
    static String title(String label, String[] steps, int level) { return label + ": " + steps[level]; }

    /**
     * The bar as an inline block (SeekBar + optional hint row), for embedding in
     * an existing layout. The title is set here and on every progress change;
     * {@code onStep} fires only for user changes.
     */
    static LinearLayout view(Context ctx, String label, String[] steps, int level,
            String leftHint, String rightHint, Consumer<String> setTitle,
            IntConsumer onStep) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        // An out-of-range level or empty steps throws here, before any view is built.
        setTitle.accept(title(label, steps, level));
        SeekBar bar = new SeekBar(ctx);
        // Max of steps.length - 1 keeps every progress value a valid index into steps.
        bar.setMax(steps.length - 1);
        // Set before the listener is attached, so this fires no callback and onStep does not run.
        bar.setProgress(level);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                setTitle.accept(title(label, steps, p));
                // Programmatic changes update only the title.
                if (user) onStep.accept(p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(bar);
        if (leftHint != null || rightHint != null) {
            LinearLayout hints = new LinearLayout(ctx);
            hints.setOrientation(LinearLayout.HORIZONTAL);
            TextView l = new TextView(ctx), r = new TextView(ctx);
            l.setText(leftHint == null ? "" : leftHint);
            r.setText(rightHint == null ? "" : rightHint);
            l.setTextSize(12); r.setTextSize(12);
            r.setGravity(Gravity.END);
            // Zero width with equal weights splits the row in halves, so the right hint stays at
            // the far edge.
            hints.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            hints.addView(r, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            box.addView(hints);
        }
        return box;
    }

    /**
     * @param initial  current step index.
     * @param initialOff whether a value is set; the defaults box starts ticked when false.
     * @param onResult step index, or null when the defaults box is ticked.
     */
    static void dialog(Context ctx, String label, String unit, String[] steps, int initial,
            String leftHint, String rightHint, String defaultName, boolean initialOff,
            Consumer<Integer> onResult, Runnable after) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        // Single-element arrays let the lambdas write state that is read later.
        final int[] progress = {initial};
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // The first setTitle call comes before dialogRef is filled and is dropped. The builder
        // sets the opening title instead.
        LinearLayout bar = view(ctx, label, steps, initial, leftHint, rightHint,
                t -> { if (dialogRef[0] != null) dialogRef[0].setTitle(t + unit); },
                p -> progress[0] = p);
        CheckBox off = null;
        if (defaultName != null) {
            off = new CheckBox(ctx);
            off.setText("默认（" + defaultName + ")");
            off.setChecked(!initialOff);
            // A ticked box dims the bar to 0.4 but leaves it movable.
            bar.setAlpha(initialOff ? 1f : 0.4f);
            off.setOnCheckedChangeListener((b, isOff) -> bar.setAlpha(isOff ? 0.4f : 1f));
            box.addView(off);
        }
        box.addView(bar);
        // Effectively final copy so the OK lambda can capture it.
        CheckBox offBox = off;
        dialogRef[0] = new PadFocus.Builder(ctx)
                .setTitle(title(label, steps, initial) + unit)
                .setView(box)
                .setPositiveButton("OK", (d, w) -> {
                    // Without user moves this is still initial. Cancel calls neither onResult nor
                    // after.
                    onResult.accept(offBox != null && offBox.isChecked() ? null : progress[0]);
                    after.run();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
