/*
 * Builds the sheet that edits a controller mapping and the smaller sheet that captures one pad
 * input. forDefault and forGame differ only in which preference they read and how they save or
 * reset. Both go through edit, which parses the stored string into a PadMap, shows one row per
 * Switch button and refreshes the row values after each change. Tapping a row opens capture, which
 * reports the pressed source, and edit then calls assign on the shared map. Nothing is stored
 * until the positive button runs the save callback.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/// Controller mapping editor sheets.
final class PadMapUi {
    private PadMapUi() {}

    /// Editor for the default mapping used by all games.
    static void forDefault(Activity activity, Runnable onChanged) {
        // Only an xbox setting of 2 is passed through. Any other value, 1 included, edits against
        // the variant-0 defaults.
        edit(activity, "按键映射",
                "适用于所有没有单独映射的游戏，下次启动生效。",
                Prefs.padMap(activity), Prefs.xboxButtons(activity) == 2 ? 2 : 0,
                spec -> {
                    Prefs.padMapDefault(activity, spec);
                    onChanged.run();
                },
                "恢复默认", () -> {
                    Prefs.padMapDefault(activity, "");
                    onChanged.run();
                });
    }

    /// Per-game-sheet entry point.
    static void forGame(Activity activity, Game game, Runnable onChanged) {
        String id = game.titleId;
        edit(activity, "按键映射 · " + game.name, "For " + game.name +
                        " 仅对此游戏，下次启动生效。「重置」：恢复为设置中的映射。",
                Prefs.padMap(activity, id),
                Prefs.xboxButtons(activity, id) == 2 ? 2 : 0,
                spec -> {
                    Prefs.padMap(activity, id, spec);
                    onChanged.run();
                },
                "恢复默认", () -> {
                    // Reset passes null for the game entry, not the empty string that forDefault
                    // stores.
                    Prefs.padMap(activity, id, null);
                    onChanged.run();
                });
    }

    /// Row summary; a null titleId means the default mapping.
    static String label(Activity activity, String titleId) {
        if (titleId == null) return PadMap.summary(Prefs.padMap(activity));
        return PadMap.gameLabel(Prefs.ownPadMap(activity, titleId),
                Prefs.padMap(activity, titleId));
    }

    /// Shared editor. Saving an untouched map stores the empty string.
    private static void edit(Activity activity, String title, String intro, String current, int xboxVariant, java.util.function.Consumer<String> save, String resetLabel, Runnable reset) {
        // The map is built once per sheet and shared by all row callbacks, so edits accumulate
        // until save. Cancel simply drops the map.
        PadMap map = PadMap.parse(current, xboxVariant);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.small(activity, intro + " 先点一个「Switch」按钮，再按下要映射的手柄按键。"));
        // The array is indexed by Switch button, not by row position. EDIT_ORDER lists every index
        // from 0 to 15 exactly once, so every slot is filled before show first runs.
        Ui.Setting[] rows = new Ui.Setting[PadMap.SWITCH.length];
        Runnable show = () -> {
            for (int button : PadMap.EDIT_ORDER) {
                rows[button].value("手柄：" + map.pressedBy(button));
            }
        };
        for (int button : PadMap.EDIT_ORDER) {
            rows[button] = new Ui.Setting(activity, "🎮", "Switch " + PadMap.SWITCH_NAMES[button], v -> {
                capture(activity, button, source -> {
                    // assign runs before show, so the refreshed rows also reflect any other source
                    // that gave up or took over a button.
                    map.assign(source, button);
                    show.run();
                });
            }).chevron(activity);
            Ui.add(body, rows[button].view, 0);
        }
        show.run();
        Ui.sheet(activity, title, body)
                .setPositiveButton("保存", (d, w) -> save.accept(map.edited() ? map.spec() : ""))
                .setNeutralButton(resetLabel, (d, w) -> reset.run())
                .setNegativeButton("取消", null)
                .show();
    }

    /// Sub-sheet that waits for one gamepad button, trigger or hat press and reports its source.
    private static void capture(Activity activity, int button, IntConsumer chosen) {
        FrameLayout body = new FrameLayout(activity);
        TextView prompt = Ui.small(activity, "请按下手柄按键对应 Switch " + PadMap.SWITCH_NAMES[button] + ".");
        prompt.setTextSize(16);
        body.addView(prompt);
        // The body is focusable in touch mode too, so it can take focus on show even after touch
        // input. Joystick motion events are delivered to the focused view, which is how the motion
        // listener below receives them.
        body.setFocusable(true);
        body.setFocusableInTouchMode(true);
        AlertDialog dialog = Ui.sheet(activity, "Switch " + PadMap.SWITCH_NAMES[button], body)
                .setNegativeButton("取消", null)
                .create();
        // The flag guards against a second report. A held trigger keeps sending move events, and
        // another input can arrive before dismiss takes effect.
        boolean[] once = {false};
        IntConsumer pick = source -> {
            if (once[0] || source < 0) return;
            once[0] = true;
            chosen.accept(source);
            dialog.dismiss();
        };
        // Known keys are consumed and picked on release.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            int source = PadMap.sourceOfKey(keyCode);
            // Keys outside the table return false, so the dialog still handles them normally.
            if (source < 0) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) pick.accept(source);
            return true;
        });
        body.setOnGenericMotionListener((v, event) -> {
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
            if (event.getAction() != MotionEvent.ACTION_MOVE) return false;
            // Triggers are checked first, then hat X, then hat Y, so one event reports at most one
            // source. BRAKE and GAS are read alongside the trigger axes, taking whichever is
            // larger.
            if (Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f) {
                pick.accept(PadMap.source("BUTTON_L2"));
            } else if (Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f) {
                pick.accept(PadMap.source("BUTTON_R2"));
            } else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) < -0.5f) {
                pick.accept(PadMap.source("DPAD_LEFT"));
            } else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) > 0.5f) {
                pick.accept(PadMap.source("DPAD_RIGHT"));
            } else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) < -0.5f) {
                pick.accept(PadMap.source("DPAD_UP"));
            } else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0.5f) {
                pick.accept(PadMap.source("DPAD_DOWN"));
            }
            // Every joystick move is consumed, including stick motion and values below the
            // thresholds.
            return true;
        });
        dialog.setOnShowListener(d -> body.requestFocus());
        dialog.show();
    }

}
