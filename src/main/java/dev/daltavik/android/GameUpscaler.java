/*
 * Keeps each game's upscaler choice and sharpness in preferences, resolves the effective values,
 * turns them into env lines and builds the settings rows for them. A value comes from the per-game
 * override if one exists. Otherwise it comes from the user default, or for the mode first from the
 * game's recommendation. Each per-game setter commits its change and then calls push, which
 * appends the game's current env lines to ctl.txt; lines also feeds env for launch. Games that
 * Prefs.dlssGame flags take a separate path through DlssTune in both lines and rows. Radio button
 * ids carry fixed offsets that the change listeners subtract to get back the array index.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

// 单款游戏的放大设置：偏好读写、env 行与设置界面行。
final class GameUpscaler {
  private GameUpscaler() {}

  /**
   * The stored mode is an index into this array, and NDSR at the same index gives the emitted
   * value: index 0 emits DM_VK_NDSR=3.
   */
  static final String[] MODES = {
    "最近邻（最快，块状）",
    "双线性（最快，最柔和）",
    "FSR 1（清晰，快）",
    "原生（最清晰，最慢）",
    "SGSR 1（锐利、快速、单遍）"
  };
  // 与 MODES 对应：DM_VK_NDSR 的实际取值。
  static final int[] NDSR = { 3, 1, 2, 0, 4 };
  // FSR 1 锐度：-1=关；与 SHARP_NAMES 一一对应。
  static final float[] SHARPS = { -1f, 1f, 0.5f, 0.25f, 0f };
  static final String[] SHARP_NAMES = { "关闭", "更柔和", "柔和", "默认", "最强" };

  /**
   * Both are indexes into MODES: MODE_FSR is the "FSR 1" entry and MODE_DEFAULT the "SGSR 1"
   * entry.
   */
  static final int MODE_FSR = 2;
  static final int MODE_DEFAULT = 4;

  // ---- 三层：用户默认 → 每游戏覆盖 → 生效值 ----
  static int mode(Context c) {
    int m = Prefs.of(c).getInt("ndsr_choice2", MODE_DEFAULT);
    // A stored value outside 0..MODES.length-1 falls back to MODE_DEFAULT, so a bad value of 7
    // reads as 4.
    return (m < 0 || m >= MODES.length) ? MODE_DEFAULT : m;
  }
  static void modeDefault(Context c, int m) { Prefs.of(c).edit().putInt("ndsr_choice2", m).commit(); }
  static boolean ownMode(Context c, String pkg) { return Prefs.of(c).contains(Prefs.gameKey("ndsr_choice2", pkg)); }
  /**
   * Falls back from the per-game override to the recommended upscaler index, then to the user
   * default. Recommend.index returning a negative value means no usable recommendation.
   */
  static int mode(Context c, String pkg) {
    int base = Prefs.dlssGame(pkg) ? -1  // DLSS 游戏不取推荐值
        : Recommend.index(Recommend.UPSCALERS, Prefs.rec(c, pkg, "upscaler"));
    if (base < 0) base = mode(c);
    int m = Prefs.of(c).getInt(Prefs.gameKey("ndsr_choice2", pkg), base);
    // An out-of-range override falls back to the game's base, not to MODE_DEFAULT.
    return (m < 0 || m >= MODES.length) ? base : m;
  }
  /**
   * A null value removes the override so the game follows its base again. commit is synchronous,
   * so push already reads the new value.
   */
  static void mode(Context c, String pkg, Integer m) { (m == null
      ? Prefs.of(c).edit().remove(Prefs.gameKey("ndsr_choice2", pkg))
      : Prefs.of(c).edit().putInt(Prefs.gameKey("ndsr_choice2", pkg), m)).commit(); push(c, pkg); }

  static float sharp(Context c) { return Prefs.of(c).getFloat("ndsr_sharp", 0.25f); }
  static void sharpDefault(Context c, float s) { Prefs.of(c).edit().putFloat("ndsr_sharp", s).commit(); }
  static boolean ownSharp(Context c, String pkg) { return Prefs.of(c).contains(Prefs.gameKey("ndsr_sharp", pkg)); }
  /**
   * With no override this returns the user default, which is 0.25 when the user never set one.
   */
  static float sharp(Context c, String pkg) { return Prefs.of(c).getFloat(Prefs.gameKey("ndsr_sharp", pkg), sharp(c)); }
  static void sharp(Context c, String pkg, Float v) { (v == null
      ? Prefs.of(c).edit().remove(Prefs.gameKey("ndsr_sharp", pkg))
      : Prefs.of(c).edit().putFloat(Prefs.gameKey("ndsr_sharp", pkg), v)).commit(); push(c, pkg); }
  /**
   * Matches by exact float equality. A value not in SHARPS, such as 0.3, is named as the first
   * entry, "关闭".
   */
  static String sharpName(float s) {
    for (int i = 0; i < SHARPS.length; i++) if (SHARPS[i] == s) return SHARP_NAMES[i];
    return SHARP_NAMES[0];
  }
  static String sharpName(Context c, String pkg) { return sharpName(sharp(c, pkg)); }
  /**
   * Uses the same exact match as sharpName and returns index 0 for an unknown value.
   */
  static int sharpIndex(float s) {
    for (int i = 0; i < SHARPS.length; i++) if (SHARPS[i] == s) return i;
    return 0;
  }

  // ---- clarity / DLSS sharpness：每游戏旋钮 ----
  static boolean ownClarity(Context c, String pkg) { return Prefs.of(c).contains(Prefs.gameKey("gsr2_clarity", pkg)); }
  static int clarity(Context c, String pkg) {  // 默认 2；越界收回 2
    return DlssTune.clamp(Prefs.of(c).getInt(Prefs.gameKey("gsr2_clarity", pkg), DlssTune.CLARITY_DEFAULT), DlssTune.CLARITY_NAMES.length, DlssTune.CLARITY_DEFAULT);
  }
  // m == null → 回到默认：清掉覆盖
  static void clarity(Context c, String pkg, Integer m) { (m == null
      ? Prefs.of(c).edit().remove(Prefs.gameKey("gsr2_clarity", pkg))
      : Prefs.of(c).edit().putInt(Prefs.gameKey("gsr2_clarity", pkg), m)).commit(); push(c, pkg); }

  static boolean ownDlssSharp(Context c, String pkg) { return Prefs.of(c).contains(Prefs.gameKey("dlss_sharp", pkg)); }
  static int dlssSharp(Context c, String pkg) {  // 默认 3；越界收回 3
    return DlssTune.clamp(Prefs.of(c).getInt(Prefs.gameKey("dlss_sharp", pkg), DlssTune.SHARP_DEFAULT), DlssTune.SHARPS.length, DlssTune.SHARP_DEFAULT);
  }
  static void dlssSharp(Context c, String pkg, Integer v) { (v == null
      ? Prefs.of(c).edit().remove(Prefs.gameKey("dlss_sharp", pkg))
      : Prefs.of(c).edit().putInt(Prefs.gameKey("dlss_sharp", pkg), v)).commit(); push(c, pkg); }

  // ---- DLSS 模式：每游戏锁定 ----
  static boolean ownDlssMode(Context c, String pkg) { return Prefs.of(c).contains(Prefs.gameKey("dlss_mode", pkg)); }
  static int dlssMode(Context c, String pkg) {  // 每游戏默认来自 Recommend；越界收回推荐
    int rec = Recommend.index(Recommend.DLSS_MODES, Prefs.rec(c, pkg, "upscaler"));
    if (rec < 0) rec = DlssTune.MODE_DEFAULT;
    return DlssTune.clamp(Prefs.of(c).getInt(Prefs.gameKey("dlss_mode", pkg), rec), DlssTune.MODE_NAMES.length, rec);
  }
  static void dlssMode(Context c, String pkg, Integer v) { (v == null
      ? Prefs.of(c).edit().remove(Prefs.gameKey("dlss_mode", pkg))
      : Prefs.of(c).edit().putInt(Prefs.gameKey("dlss_mode", pkg), v)).commit(); push(c, pkg); }

  // 本包生效的放大 env 行；发送与启动都用它。
  static List<String> lines(Context c, String pkg) {
    // Both values are resolved even for DLSS games, because DlssTune.lines also receives them.
    int m = mode(c, pkg); float s = sharp(c, pkg);
    if (Prefs.dlssGame(pkg)) {
      return DlssTune.lines(dlssMode(c, pkg), clarity(c, pkg), dlssSharp(c, pkg), m, s);
    }
    // For m = 2 (FSR 1) this emits NDSR=2, FSR=1 and PRESENT_NEAREST=0. The same sharpness s is
    // written to both sharpness keys.
    return Arrays.asList(
      "DM_VK_NDSR=" + NDSR[m],
      "DM_VK_NDSR_SHARP=" + s,
      "DM_VK_FSR=" + (m == MODE_FSR ? 1 : 0),
      "DM_VK_FSR_SHARP=" + s,
      "DM_VK_PRESENT_NEAREST=" + (NDSR[m] == 3 ? 1 : 0));
  }

  /**
   * Adds to the caller's list rather than replacing it.
   */
  static void env(Context c, String pkg, List<String> out) { out.addAll(lines(c, pkg)); }

  // 把本包的 env 行追加到 ctl.txt，让正在跑的游戏收到改动。
  private static void push(Context c, String pkg) {
    File d = c.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable; the change then stays
    // only in preferences.
    if (d == null) return;
    // 写不进去 → 记一条提示，此次改动下次启动生效。
    try (FileWriter w = new FileWriter(new File(d, "ctl.txt"), true)) {
      StringBuilder sb = new StringBuilder();
      for (String l : lines(c, pkg)) sb.append("env ").append(l).append('\n');
      w.write(sb.toString());
    } catch (IOException e) {
      Native.note("[RED] game upscaler: the setting could not be sent to the game (" + e.getMessage() + "）；下次启动生效");
    }
  }

  // native 状态大于 0 时记下已见旗；状态非 0 或曾见过即显示。
  static boolean shown(Context c, String pkg) {
    // A negative status makes the row visible without setting the seen flag; only a positive
    // status is remembered.
    int ndsrStatus = Native.ndsrStatus();
    final String NDSR_SEEN = Prefs.gameKey("ndsr_seen", pkg);
    boolean seen = ndsrStatus > 0;
    if (seen && !Prefs.of(c).getBoolean(NDSR_SEEN, false))
      Prefs.of(c).edit().putBoolean(NDSR_SEEN, true).apply();
    return ndsrStatus != 0 || Prefs.of(c).getBoolean(NDSR_SEEN, false);
  }

  // 本包的放大设置行。
  static void rows(Context c, String pkg, LinearLayout col) {
    if (Prefs.dlssGame(pkg)) { dlssRows(c, pkg, col); return; }
    TextView title = new TextView(c);
    title.setText("放大方式"); title.setPadding(0, 24, 0, 0);
    col.addView(title);
    RadioGroup g = new RadioGroup(c);
    for (int i = 0; i < MODES.length; i++) {
      RadioButton r = new RadioButton(c);
      // The mode listener subtracts this 3100 offset to recover the MODES index.
      r.setText(MODES[i]); r.setId(3100 + i);
      g.addView(r);
      if (i == mode(c, pkg)) r.setChecked(true);
    }
    col.addView(g);
    // FSR 锐度：仅选 FSR 1 时显示。
    TextView st = new TextView(c); st.setText("FSR 锐度");
    col.addView(st);
    RadioGroup sg = new RadioGroup(c);
    sg.setOrientation(RadioGroup.HORIZONTAL);
    for (int i = 0; i < SHARPS.length; i++) {
      RadioButton r = new RadioButton(c);
      r.setText(SHARP_NAMES[i]); r.setId(3200 + i);
      sg.addView(r);
      // Uses exact float comparison, so a sharpness matching no entry leaves every button
      // unchecked.
      if (SHARPS[i] == sharp(c, pkg)) r.setChecked(true);
    }
    // The listener is attached after the initial check, so building the rows does not write or
    // push a value.
    sg.setOnCheckedChangeListener((gr, id) -> sharp(c, pkg, SHARPS[id - 3200]));
    col.addView(sg);
    // Reads the mode back from preferences, so it reflects the setter that ran just before it.
    Runnable vis = () -> {  // 仅 FSR 显示锐度旋钮
      int visibility = mode(c, pkg) == MODE_FSR ? View.VISIBLE : View.GONE;
      st.setVisibility(visibility); sg.setVisibility(visibility);
    };
    vis.run();
    // Saves the new mode first and then updates visibility, which hides the sharpness row for any
    // mode but FSR 1.
    g.setOnCheckedChangeListener((gr, id) -> { mode(c, pkg, id - 3100); vis.run(); });
  }

  // DLSS 游戏的行：放大方式 + 运动清晰度 + 当前模式的锐度。
  private static void dlssRows(Context c, String pkg, LinearLayout col) {
    TextView title = new TextView(c);
    title.setText("放大方式"); title.setPadding(0, 24, 0, 0);
    col.addView(title);
    RadioGroup g = new RadioGroup(c);
    // DLSS mode ids use the 3300 offset, which the listener below subtracts.
    for (int i = 0; i < DlssTune.MODE_NAMES.length; i++) {
      RadioButton r = new RadioButton(c);
      r.setText(DlssTune.MODE_NAMES[i]); r.setId(3300 + i);
      g.addView(r);
      if (i == dlssMode(c, pkg)) r.setChecked(true);
    }
    col.addView(g);
    TextView cl = new TextView(c);
    col.addView(cl);
    // The slider starts at the game's current clarity and passes its label text to cl. Each step
    // saves through the per-game clarity setter, which pushes the change.
    View cs = StepSlider.view(c, "运动清晰度",
        DlssTune.clarityNames(), clarity(c, pkg), "稳定", "清除",
        cl::setText, v -> clarity(c, pkg, v));
    col.addView(cs);
    TextView sh = new TextView(c);
    col.addView(sh);
    // The initial title depends on the DLSS mode active when the rows are built. The label
    // callback below replaces everything before the colon with the title for the mode current at
    // that moment.
    View ss = StepSlider.view(c, DlssTune.sharpTitle(dlssMode(c, pkg)),
        DlssTune.sharpNames(), dlssSharp(c, pkg), "更柔和", "更锐利",
        t -> sh.setText(DlssTune.sharpTitle(dlssMode(c, pkg)) + t.substring(t.indexOf(':'))),
        v -> dlssSharp(c, pkg, v));
    col.addView(ss);
    Runnable vis = () -> {
      int m = dlssMode(c, pkg);
      int cv = DlssTune.showsClarity(m) ? View.VISIBLE : View.GONE;
      int sv = DlssTune.showsSharp(m) ? View.VISIBLE : View.GONE;
      cl.setVisibility(cv); cs.setVisibility(cv);
      sh.setVisibility(sv); ss.setVisibility(sv);
      // Rebuilds the sharpness label because a mode change can change its title even when the
      // sharpness value stays the same.
      sh.setText(StepSlider.title(DlssTune.sharpTitle(m), DlssTune.sharpNames(), dlssSharp(c, pkg)));
    };
    vis.run();
    // Attached after the initial checks, as in rows, so only user changes save and push a DLSS
    // mode.
    g.setOnCheckedChangeListener((gr, id) -> { dlssMode(c, pkg, id - 3300); vis.run(); });
  }
}
