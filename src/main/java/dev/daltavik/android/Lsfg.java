package dev.daltavik.android;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Frame generation (LSFG): the side panel's rows for it and sending the choice to the engine.
 * A multiplier of the 30 fps base, or a target rate, offered only as far as the panel's refresh
 * rates reach ({@link PanelRates}). Kept for every game, like the overlay.
 */
final class Lsfg {
    private Lsfg() {}

    /** The rows: on/off, the multiplier, the target rate; returns the line the caller fills with
     *  the engine's state. {@code changed} runs after every change, once it is saved. */
    static TextView rows(Activity act, LinearLayout box, String tag, Runnable changed) {
        float[] rates = rates(act);
        int hz = maxHz(act, rates);
        int[] mults = PanelRates.multipliers(hz);
        int[] targets = PanelRates.targets(hz, rates);

        CheckBox on = new CheckBox(act);
        on.setText("插帧（LSFG）" + (tag == null ? "" : tag));
        on.setChecked(Prefs.of(act).getBoolean("lsfg", false));
        box.addView(on);

        TextView multHead = new TextView(act);
        multHead.setText("倍数");
        box.addView(multHead);
        RadioGroup mult = new RadioGroup(act);
        mult.setOrientation(LinearLayout.HORIZONTAL);
        int curMult = PanelRates.clamp(Prefs.of(act).getInt("lsfg_mult", PanelRates.MULTS[0]), mults);
        for (int i = 0; i < mults.length; i++) {
            RadioButton b = new RadioButton(act);
            // Ids 5600 + index into the offered multipliers.
            b.setId(5600 + i);
            b.setText("×" + mults[i] + "（" + mults[i] * PanelRates.BASE_FPS + " fps）");
            mult.addView(b);
        }
        mult.check(5600 + indexOf(mults, curMult));
        box.addView(mult);

        TextView targetHead = new TextView(act);
        targetHead.setText("目标帧率");
        box.addView(targetHead);
        RadioGroup target = new RadioGroup(act);
        target.setOrientation(LinearLayout.HORIZONTAL);
        int curTarget = PanelRates.clamp(Prefs.of(act).getInt("lsfg_target", 0), targets);
        for (int i = 0; i < targets.length; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(5620 + i);
            // 0 keeps the game's own rate, times the multiplier.
            b.setText(targets[i] == 0 ? "按倍数" : targets[i] + " fps");
            target.addView(b);
        }
        target.check(5620 + indexOf(targets, curTarget));
        box.addView(target);

        TextView now = new TextView(act);
        now.setTextSize(12);
        now.setTextColor(0xFFCCCCCC);
        box.addView(now);

        // The choices show only while frame generation is on.
        Runnable shown = () -> {
            int v = on.isChecked() ? View.VISIBLE : View.GONE;
            multHead.setVisibility(v);
            mult.setVisibility(v);
            targetHead.setVisibility(v);
            target.setVisibility(v);
        };
        shown.run();
        // Listeners go on after the checks above, so building the rows saves nothing.
        on.setOnCheckedChangeListener((b, c) -> {
            Prefs.of(act).edit().putBoolean("lsfg", c).commit();
            shown.run();
            changed.run();
        });
        mult.setOnCheckedChangeListener((g, id) -> {
            Prefs.of(act).edit().putInt("lsfg_mult", mults[id - 5600]).commit();
            changed.run();
        });
        target.setOnCheckedChangeListener((g, id) -> {
            Prefs.of(act).edit().putInt("lsfg_target", targets[id - 5620]).commit();
            changed.run();
        });
        return now;
    }

    /** Sends the saved choice, moved onto what this panel offers: a multiplier of 0 is off, a
     *  target of 0 follows the multiplier. */
    static void push(Activity act) {
        float[] rates = rates(act);
        int hz = maxHz(act, rates);
        boolean on = Prefs.of(act).getBoolean("lsfg", false);
        int mult = PanelRates.clamp(Prefs.of(act).getInt("lsfg_mult", PanelRates.MULTS[0]),
                PanelRates.multipliers(hz));
        int target = PanelRates.clamp(Prefs.of(act).getInt("lsfg_target", 0),
                PanelRates.targets(hz, rates));
        Native.frameGenSet(on ? mult : 0, on ? target : 0);
    }

    /** The refresh rates of the screen's modes; empty without a display. */
    private static float[] rates(Activity act) {
        Display d = act.getWindowManager().getDefaultDisplay();
        if (d == null) return new float[0];
        Display.Mode[] modes = d.getSupportedModes();
        float[] out = new float[modes.length];
        for (int i = 0; i < modes.length; i++) out[i] = modes[i].getRefreshRate();
        return out;
    }

    private static int maxHz(Activity act, float[] rates) {
        Display d = act.getWindowManager().getDefaultDisplay();
        return PanelRates.maxHz(rates, d == null ? 0f : d.getRefreshRate());
    }

    /** The index of a value in options; clamp has put it there. */
    private static int indexOf(int[] options, int v) {
        for (int i = 0; i < options.length; i++) if (options[i] == v) return i;
        return 0;
    }
}
