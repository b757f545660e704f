package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/*
 * Dynamic resolution picker.
 *
 * The slider moves over the array *index*, not the value, and runs in the
 * reverse order of Prefs.DRS.
 */
final class DrsSlider {

  private DrsSlider() {
  }

  /** Maps between a DRS index and a bar position; the bar runs reversed. */
  private static int pos(int index) {
    // This mapping is its own inverse, so it converts both ways. With 5 entries, index 0 is
    // position 4 and position 4 is index 0.
    return Prefs.DRS.length - 1 - index;
  }

  static String title(int index) {
    // Index 0 gets the native-size label. Every other index reads as a range up to 100%.
    return "动态分辨率：" + Prefs.DRS_NAMES[index]
      + (index == 0 ? "（原生尺寸）" : " 至 100%");
  }

  /**
   * The slider plus its readout. The bar runs reversed and starts at the
   * given index; the caller decides how the index travels back.
   */
  static LinearLayout view(Context ctx, int index, Consumer<String> setTitle, IntConsumer onChange) {
    var col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);

    setTitle.accept(title(index));

    var bar = new SeekBar(ctx);
    bar.setMax(Prefs.DRS.length - 1);
    bar.setProgress(pos(index));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
        // The progress is a bar position and must go back through pos() before any index lookup.
        int picked = pos(progress);
        setTitle.accept(title(picked));
        // The setProgress call above also fires this listener. Only user moves report a new index;
        // programmatic ones just refresh the title.
        if (fromUser) {
          onChange.accept(picked);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar b) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar b) {
      }
    });
    col.addView(bar);

    return col;
  }

  /**
   * Pick a dynamic render resolution.
   * @param suffix appended to the dialog title
   * @param index  current value
   * @param dontAsk checkbox text, or null for no checkbox
   * @param checked true when the slider starts active; the checkbox starts as the opposite
   * @param onResult receives the chosen index, or null if the checkbox is checked
   */
  static void dialog(Context ctx, String suffix, int index, String dontAsk, boolean checked,
                     Consumer<Integer> onResult, Runnable onDone) {
    var col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = Ui.dp(ctx, 20);
    col.setPadding(pad, pad / 2, pad, 0);

    // This holds the starting index, so OK without moving the slider returns the current value.
    int[] picked = {index};
    // This stays null until show() returns, so the title update inside view() is dropped. The
    // builder sets the initial title instead.
    final AlertDialog[] dialogRef = new AlertDialog[1];

    var slider = view(ctx, index,
      t -> { if (dialogRef[0] != null) dialogRef[0].setTitle(t + suffix); },
      p -> picked[0] = p);

    // A checked box greys out the slider.
    CheckBox lock = null;
    if (dontAsk != null) {
      lock = new CheckBox(ctx);
      lock.setText(dontAsk);
      lock.setChecked(!checked);
      slider.setAlpha(checked ? 1f : 0.4f);
      lock.setOnCheckedChangeListener((b, on) -> slider.setAlpha(on ? 0.4f : 1f));
      col.addView(lock);
    }
    col.addView(slider);

    CheckBox asked = lock;
    dialogRef[0] = new PadFocus.Builder(ctx)
      .setTitle(title(index) + suffix)
      .setView(col)
      .setPositiveButton("OK", (d, w) -> {
        // A checked box returns null and ignores the slider position.
        onResult.accept(asked != null && asked.isChecked() ? null : Integer.valueOf(picked[0]));
        onDone.run();
      })
      .setNegativeButton("取消", null)
      .show();
  }
}
