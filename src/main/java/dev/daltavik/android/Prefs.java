package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The launcher's preferences, global and per game. */
final class Prefs {

    /**
     * Static helpers only; no instances.
     */
    private Prefs() {
    }

    static SharedPreferences open(Context c, String name) {
        // MODE_MULTI_PROCESS makes each open reload the file if another process changed it. That
        // is why every accessor reopens through of() rather than caching the instance.
        return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static SharedPreferences of(Context c) {
        return open(c, "launcher");
    }

    /** The heads-up overlay toggle (on by default). */
    static boolean overlay(Context c) {
        return of(c).getBoolean("overlay", true);
    }

    static void overlay(Context c, boolean on) {
        of(c).edit().putBoolean("overlay", on).commit();
    }

    /** Whether one overlay item is shown; on by default. */
    static boolean overlayItem(Context c, String item) {
        // Each item is stored under "overlay_" plus its name.
        return of(c).getBoolean("overlay_" + item, true);
    }

    static void overlayItem(Context c, String item, boolean on) {
        of(c).edit().putBoolean("overlay_" + item, on).commit();
    }

    /** The pickable resolutions: "original", or a fixed size. */
    static final String[] WINDOWS = {"original", "2560x1440", "1920x1080", "1280x720", "960x540",
        "848x480"};

    /** Labels parallel to {@link #WINDOWS}. */
    static final String[] WINDOW_NAMES = {"原始（游戏自身尺寸）",
        "手机 1440p（2560x1440）", "手机 1080p（1920x1080）", "手机 720p（1280x720）",
        "手机 540p（960x540）", "手机 480p（848x480）"};

    /** The short labels, parallel to {@link #WINDOWS}. */
    static final String[] WINDOW_SHORT = {"原始", "1440p", "1080p", "720p", "540p", "480p"};

    static String windowName(String window, boolean brief) {
        int i = java.util.Arrays.asList(WINDOWS).indexOf(window);
        if (i < 0) return window; // a size outside the list is shown as it is
        return (brief ? WINDOW_SHORT : WINDOW_NAMES)[i];
    }

    /** The global resolution: the default for every game without its own. */
    static final String WINDOW_DEFAULT = "1920x1080";

    static String window(Context c) {
        return of(c).getString("window", WINDOW_DEFAULT);
    }

    static void window(Context c, String v) {
        of(c).edit().putString("window", v).commit();
    }

    /** One game's full preference key. */
    static String gameKey(String pref, String appKey) {
        // For example, gameKey("rumble", "g") gives "rumble@g". Global keys carry no "@", so they
        // stay apart from per-game ones.
        return pref + "@" + appKey;
    }

    /** Whether pads rumble; on by default. */
    static boolean rumble(Context c) {
        return of(c).getBoolean("rumble", true);
    }

    static void rumbleDefault(Context c, boolean on) {
        of(c).edit().putBoolean("rumble", on).commit();
    }

    static boolean rumble(Context c, String appKey) {
        // The fallback is read live, so changing the global value changes every game without its
        // own.
        return of(c).getBoolean(gameKey("rumble", appKey), rumble(c));
    }

    static void rumble(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("rumble", appKey), on).commit();
    }

    /** Whether worker threads are pinned to cores; off by default. */
    static boolean pinThreads(Context c) {
        return of(c).getBoolean("pin_threads", false);
    }

    static void pinThreadsDefault(Context c, boolean on) {
        of(c).edit().putBoolean("pin_threads", on).commit();
    }

    static boolean pinThreads(Context c, String appKey) {
        return of(c).getBoolean(gameKey("pin_threads", appKey), pinThreads(c));
    }

    static void pinThreads(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("pin_threads", appKey), on).commit();
    }

    /** The controller face-button modes: off, or one of two swaps. */
    static final String[] XBOX_NAMES = {"关闭", "X/Y 与 A/B 标签互换", "X/Y 标签互换，A/B 按键互换"};

    static int xboxButtons(Context c) {
        int v = of(c).getInt("xbox_buttons", 0);
        // An out-of-range stored value reads as 0 (off).
        return v < 0 || v >= XBOX_NAMES.length ? 0 : v;
    }

    static void xboxButtonsDefault(Context c, int v) {
        of(c).edit().putInt("xbox_buttons", v).commit();
    }

    static int xboxButtons(Context c, String appKey) {
        int v = of(c).getInt(gameKey("xbox_buttons", appKey), xboxButtons(c));
        // An out-of-range per-game value reads as 0, not as the global mode.
        return v < 0 || v >= XBOX_NAMES.length ? 0 : v;
    }

    static boolean ownXboxButtons(Context c, String appKey) {
        return of(c).contains(gameKey("xbox_buttons", appKey));
    }

    static void xboxButtons(Context c, String appKey, Integer v) {
        var e = of(c).edit();
        String k = gameKey("xbox_buttons", appKey);
        (v == null ? e.remove(k) : e.putInt(k, v)).commit();
    }

    static String xboxLabel(int v) {
        // No range check is done here; pass a value from xboxButtons.
        return XBOX_NAMES[v];
    }

    /** The stored pad order string ("" none). */
    static String padFirst(Context c) {
        return of(c).getString("pad_first", "");
    }

    static void padFirst(Context c, String fingerprints) {
        // Null is stored as "", the same as none.
        of(c).edit().putString("pad_first", fingerprints == null ? "" : fingerprints).commit();
    }

    /** The default pad mapping ("" none). */
    static String padMap(Context c) {
        return of(c).getString("pad_map", "");
    }

    static void padMapDefault(Context c, String map) {
        of(c).edit().putString("pad_map", map == null ? "" : map).commit();
    }

    /** This game's pad mapping, falling back to {@link #padMap(Context)}. */
    static String padMap(Context c, String appKey) {
        return of(c).getString(gameKey("pad_map", appKey), padMap(c));
    }

    static boolean ownPadMap(Context c, String appKey) {
        return of(c).contains(gameKey("pad_map", appKey));
    }

    static void padMap(Context c, String appKey, String map) {
        // Null removes the game's mapping, so it falls back to the default.
        put(c, gameKey("pad_map", appKey), map);
    }

    /** The rotation labels: fixed landscape or automatic. */
    static final String[] ROTATION_NAMES = {"Landscape", "自动"};

    /** Whether the screen rotates automatically; off by default. */
    static boolean rotationAuto(Context c) {
        return of(c).getBoolean("rotation_auto", false);
    }

    static void rotationAuto(Context c, boolean auto) {
        of(c).edit().putBoolean("rotation_auto", auto).commit();
    }

    /** The display labels: fit keeping the shape, or stretch to fill. */
    static final String[] DISPLAY_NAMES = {"适应（保持比例）", "拉伸铺满屏幕"};

    /** Whether this game is stretched to fill the screen instead of keeping its shape; off by default. */
    static boolean stretch(Context c, String appKey) {
        return of(c).getBoolean(gameKey("stretch", appKey), false);
    }

    static void stretch(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("stretch", appKey), on).commit();
    }

    /** This game's picture size in percent (100 by default), kept in range by {@link PictureFit#size}. */
    static int pictureSize(Context c, String appKey) {
        return PictureFit.size(of(c).getInt(gameKey("picture_size", appKey), 100));
    }

    static void pictureSize(Context c, String appKey, int percent) {
        of(c).edit().putInt(gameKey("picture_size", appKey), PictureFit.size(percent)).commit();
    }

    /** The panel size, kept in range by {@link PanelLook#of}. */
    static int panelSize(Context c) {
        return PanelLook.of(of(c).getInt("panel_size", 1));
    }

    static void panelSize(Context c, int size) {
        of(c).edit().putInt("panel_size", PanelLook.of(size)).commit();
    }

    /** The panel's pad layout, kept in range by {@link PadPanel#open}. */
    static int panelPad(Context c) {
        return PadPanel.open(of(c).getInt("panel_pad", 0));
    }

    static void panelPad(Context c, int layout) {
        of(c).edit().putInt("panel_pad", PadPanel.open(layout)).commit();
    }

    /** Whether the panel hint has already been shown. */
    static boolean panelHinted(Context c) {
        return of(c).getBoolean("panel_hint", false);
    }

    static void panelHinted(Context c, boolean hinted) {
        of(c).edit().putBoolean("panel_hint", hinted).commit();
    }

    /** The panel's text size, kept in range by {@link PanelLook#of}. */
    static int panelText(Context c) {
        return PanelLook.of(of(c).getInt("panel_text", 1));
    }

    static void panelText(Context c, int size) {
        of(c).edit().putInt("panel_text", PanelLook.of(size)).commit();
    }

    /** Whether this game's profile marks it as decoupled. */
    static boolean paced(String appKey) {
        var p = Profile.of(appKey);
        return p != null && p.decoupled;
    }

    /** Whether this game runs decoupled; on by default. */
    static boolean decouple(Context c, String appKey) {
        return of(c).getBoolean(gameKey("decouple", appKey), true);
    }

    static void decouple(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("decouple", appKey), on).commit();
    }

    /** Whether this game's profile marks it as having frame-rate steps. */
    static boolean steps(String appKey) {
        var p = Profile.of(appKey);
        return p != null && p.steps;
    }

    /** Whether this game draws full vegetation; defaults to the recommendation, else on. */
    static boolean fullVegetation(Context c, String appKey) {
        return of(c).getBoolean(gameKey("full_vegetation", appKey),
            Recommend.bool(rec(c, appKey, "vegetation"), true));
    }

    static void fullVegetation(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("full_vegetation", appKey), on).commit();
    }

    /** A per-game scene-scale override ("" when unset). */
    static String sceneRes(Context c, String appKey) {
        return of(c).getString(gameKey("scene_res", appKey), "");
    }

    static void sceneRes(Context c, String appKey, String res) {
        (res == null || res.isEmpty() ? of(c).edit().remove(gameKey("scene_res", appKey))
            : of(c).edit().putString(gameKey("scene_res", appKey), res)).commit();
    }

    /** A profile-declared on/off option; defaults to the recommendation, else off. */
    static boolean gameOption(Context c, String appKey, String env) {
        // Stored and recommended options use different prefixes. For env "X" and game "g", the
        // value is kept under "opt_X@g" and the recommendation is looked up as "option.X".
        return of(c).getBoolean(gameKey("opt_" + env, appKey),
            Recommend.bool(rec(c, appKey, "option." + env), false));
    }

    static void gameOption(Context c, String appKey, String env, boolean on) {
        of(c).edit().putBoolean(gameKey("opt_" + env, appKey), on).commit();
    }

    static final String HOLD60_TEXT = "Off: the game drops to 30 fps when it cannot keep 60, as on the console. On: the game always runs its 60 fps mode and Banana Native does not hold frames, so it never drops to 30; the frame rate is less even and the game runs a little slower while under 60. Only with the 60 fps cap";

    /** Whether the game holds its 60 fps mode; defaults to the recommendation, else off. */
    static boolean hold60(Context c, String appKey) {
        return of(c).getBoolean(gameKey("hold60", appKey),
            Recommend.bool(rec(c, appKey, "hold60"), false));
    }

    static void hold60(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("hold60", appKey), on).commit();
    }

    /** Whether this game is paced: decoupled, or with a profile fps limit. */
    static boolean limited(String appKey) {
        var p = Profile.of(appKey);
        return p != null && (p.decoupled || p.fpsLimit > 0);
    }

    /** The game's profile fps limit (0 none). */
    static int profileLimit(String appKey) {
        var p = Profile.of(appKey);
        return p == null ? 0 : p.fpsLimit;
    }

    /** A rate's label: "60 fps" for the no-limit row too. */
    static String paceLabel(int limit) {
        // For example, 0 or -1 gives "60 fps", and 30 gives "30 fps".
        return (limit <= 0 ? 60 : limit) + " fps";
    }

    /** The pace steps a paced game can run at (0 none). */
    static final int[] PACE_CAPS = {0, 45, 40, 30, 20};

    /**
     * The pace cap of a paced game: its own choice, else the recommendation, else its profile
     * limit, else the global cap; snapped by {@link #paceOf}.
     */
    static int paceCap(Context c, String appKey) {
        int limit = profileLimit(appKey);
        Integer rec = recCap(c, appKey);
        // The fallback order is the recommendation, then the profile limit if above 0, then the
        // global "fps_cap" (-1 when unset). paceOf then snaps it, so an unset or 60 global cap
        // means 0 (no pace cap).
        int fallback = rec != null ? rec : limit > 0 ? limit : of(c).getInt("fps_cap", -1);
        return paceOf(of(c).getInt(gameKey("fps_cap", appKey), fallback));
    }

    /** The recommended cap, or null when there is none. */
    static Integer recCap(Context c, String appKey) {
        return Recommend.cap(rec(c, appKey, "fps_cap"), limited(appKey));
    }

    /** Drop every per-game override so the game runs again on the defaults. */
    static void resetGame(Context c, String appKey) {
        var e = of(c).edit();
        // Only names in GAME_SETTINGS, lp_mode and the current profile's options are cleared. A
        // per-game key is reset here only once its name is in that list.
        for (String s : GAME_SETTINGS) e.remove(gameKey(s, appKey));
        e.remove(gameKey("lp_mode", appKey));
        var p = Profile.of(appKey);
        // Option keys are found through the profile, so they are cleared only while the game still
        // has one.
        if (p != null) for (var o : p.options) e.remove(gameKey("opt_" + o.env, appKey));
        // One commit, so all removals land together.
        e.commit();
    }

    /** The settings {@link #resetGame} clears. */
    static final String[] GAME_SETTINGS = {
        "window", "render_pct", "gfx_quality", "fps_cap", "gpu_driver", "gpu_ts",
        "pause_return", "ndsr_choice2", "ndsr_sharp", "drs2", "ram_saver", "decouple",
        "hold60", "full_vegetation", "gsr2_clarity", "dlss_sharp", "dlss_mode", "scene_res",
        "res_preset", "aspect"};

    /** Stores one driver's facts, writing only when they changed. */
    static void rememberFacts(Context c, String driver, String raw) {
        String kept = Recommend.keep(raw);
        // Empty facts never overwrite stored ones, and unchanged facts cause no disk write.
        if (!kept.isEmpty() && !kept.equals(of(c).getString("vk_facts@" + driver, "")))
            of(c).edit().putString("vk_facts@" + driver, kept).commit();
    }

    /** Stores the system driver's facts, only if none are stored yet. */
    static void rememberGlFacts(Context c, String raw) {
        String kept = Recommend.keep(raw);
        // The first non-empty system facts win; later, different ones are ignored.
        if (!kept.isEmpty() && of(c).getString("vk_facts@:system", "").isEmpty())
            of(c).edit().putString("vk_facts@:system", kept).commit();
    }

    static Map<String, String> facts(Context c, String driver) {
        return Readiness.facts(of(c).getString("vk_facts@" + driver, ""));
    }

    /** The recommended driver held for one game, so it stays the same while that game runs. */
    private static String pinnedDriver;
    private static String pinnedFor;

    static void pinDriver(Context c, String appKey) {
        // This must run before pinnedFor is set. Pinning the game that is already pinned keeps its
        // earlier value, because recommendedDriver returns the pinned one.
        pinnedDriver = recommendedDriver(c, appKey);
        pinnedFor = appKey;
    }

    /** The driver the game's profile recommends, resolved against the installed ones; null none. */
    static String recommendedDriver(Context c, String appKey) {
        // A null key has no recommendation.
        if (appKey == null) return null;
        // The pinned value is returned even when it is null, so a pinned game never recomputes
        // until another game is pinned.
        if (appKey.equals(pinnedFor)) return pinnedDriver;
        var p = Profile.of(appKey);
        if (p == null || p.recommend.isEmpty()) return null;
        Map<String, String> system = facts(c, ":system");
        String wanted = Recommend.driver(Recommend.parse(p.recommend), system);
        if (wanted == null) return null;
        // Installed drivers are keyed by folder name in install order. A repeated folder name
        // keeps the later facts.
        Map<String, Map<String, String>> installed = new LinkedHashMap<>();
        for (GpuDriver.Info d : GpuDriver.installed(c))
            installed.put(d.dir.getName(), facts(c, d.dir.getName()));
        // The global "gpu_driver" choice is passed along for resolution.
        return Recommend.resolveDriver(wanted, system, installed, of(c).getString("gpu_driver", ""));
    }

    /** The driver this game runs on: an installed driver's folder name, or ":system". */
    static String driverChoice(Context c, String appKey) {
        GpuDriver.Info d = GpuDriver.selected(c, appKey);
        return d == null ? ":system" : d.dir.getName();
    }

    /** The recommended values for this game, by setting name; empty without a recommendation. */
    static Map<String, String> recommended(Context c, String appKey) {
        Profile p = appKey == null ? null : Profile.of(appKey);
        if (p == null || p.recommend.isEmpty()) return Collections.emptyMap();
        // This copies the map so "driver" can be added without touching the map Recommend.values
        // returned.
        Map<String, String> values = new LinkedHashMap<>(Recommend.values(
            Recommend.parse(p.recommend), facts(c, driverChoice(c, appKey))));
        String driver = recommendedDriver(c, appKey);
        // The resolved driver replaces any "driver" entry from values.
        if (driver != null) values.put("driver", driver);
        return values;
    }

    /**
     * Each call rebuilds the whole recommendation, reading facts and, unless the game is pinned,
     * scanning installed drivers.
     */
    static String rec(Context c, String appKey, String setting) {
        return recommended(c, appKey).get(setting);
    }

    /** Each recommendable setting of this game with its current and recommended value. */
    static List<Recommend.State> recStates(Context c, String appKey) {
        List<Recommend.State> states = new ArrayList<>();
        var p = Profile.of(appKey);
        // Without a profile the list is empty, so backToRecommended then clears nothing.
        if (p == null) return states;
        Map<String, String> recs = recommended(c, appKey);
        // The preset row is shown only for games with presets.
        if (!ResPresets.presets(p).isEmpty())
            states.add(state("res_preset", resolutionChoice(c, appKey), ownResolution(c, appKey), recs));
        states.add(state("driver", driverChoice(c, appKey), GpuDriver.choice(c, appKey) != null, recs));
        boolean dlss = dlssGame(appKey);
        states.add(state("upscaler",
            dlss ? Recommend.DLSS_MODES[GameUpscaler.dlssMode(c, appKey)]
                : Recommend.UPSCALERS[GameUpscaler.mode(c, appKey)],
            dlss ? GameUpscaler.ownDlssMode(c, appKey) : GameUpscaler.ownMode(c, appKey), recs));
        if (steps(appKey))
            states.add(state("hold60", Recommend.onOff(hold60(c, appKey)), own(c, "hold60", appKey), recs));
        boolean limited = limited(appKey);
        states.add(state("fps_cap",
            Recommend.capName(limited ? paceCap(c, appKey) : fpsCap(c, appKey), limited),
            ownFpsCap(c, appKey), recs));
        if (drsGame(appKey))
            states.add(state("drs", Recommend.DRS_VALUES[drs(c, appKey)], ownDrs(c, appKey), recs));
        if (p.vegetationDetail)
            states.add(state("vegetation", Recommend.onOff(fullVegetation(c, appKey)),
                own(c, "full_vegetation", appKey), recs));
        if (skipLayersGame(appKey))
            states.add(state("skip_layers", Recommend.onOff(skipLayers(c, appKey)),
                own(c, "vk_skip_layers", appKey), recs));
        for (Profile.Option o : p.options) {
            String key = "option." + o.env;
            // Options are built directly because their label comes from the profile, not
            // Recommend.label.
            states.add(new Recommend.State(key, o.label, Recommend.onOff(gameOption(c, appKey, o.env)),
                own(c, "opt_" + o.env, appKey), recs.get(key)));
        }
        return states;
    }

    /** One setting's state; the driver ":system" is shown as "system". */
    private static Recommend.State state(String setting, String current, boolean own,
            Map<String, String> recs) {
        // ":system" is mapped to "system" on both sides so the current and recommended values
        // compare and display alike.
        String shown = setting.equals("driver") && ":system".equals(current) ? "system" : current;
        String wanted = recs.get(setting);
        if (setting.equals("driver") && ":system".equals(wanted)) wanted = "system";
        return new Recommend.State(setting, Recommend.label(setting), shown, own, wanted);
    }

    private static boolean own(Context c, String pref, String appKey) {
        return of(c).contains(gameKey(pref, appKey));
    }

    /** Drops the game's own values of every setting that has a recommendation. */
    static void backToRecommended(Context c, String appKey) {
        var e = of(c).edit();
        // Only settings with a recommendation lose their own values; the others keep them. Which
        // keys are removed depends on whether the game uses DLSS.
        for (Recommend.State st : recStates(c, appKey))
            if (st.recommended != null)
                for (String k : Recommend.prefKeys(st.setting, dlssGame(appKey)))
                    e.remove(gameKey(k, appKey));
        e.commit();
    }

    /** A recommended value's display name. */
    static String recName(Context c, String appKey, String setting, String value) {
        if (setting.equals("res_preset")) {
            ResPresets.Preset preset = ResPresets.of(ResPresets.presets(Profile.of(appKey)), value);
            if (preset != null) return preset.label;
            // An unknown preset id is shown as it is.
            return value;
        }
        if (setting.equals("driver")) {
            if (value.equals("system")) return "系统";
            for (GpuDriver.Info d : GpuDriver.installed(c))
                if (d.dir.getName().equals(value)) return d.name;
        }
        if (value.equals("on")) return "On";
        if (value.equals("off")) return "关闭";
        if (setting.equals("upscaler")) {
            boolean dlss = dlssGame(appKey);
            int i = Recommend.index(dlss ? Recommend.DLSS_MODES : Recommend.UPSCALERS, value);
            String name = i >= 0 ? (dlss ? DlssTune.MODE_NAMES : GameUpscaler.MODES)[i] : value;
            // Anything from " (" on is cut, so "Name (detail)" becomes "Name".
            return name.contains(" (") ? name.substring(0, name.indexOf(" (")) : name;
        }
        if (setting.equals("drs")) {
            int i = Recommend.index(Recommend.DRS_VALUES, value);
            if (i >= 0) return DRS_NAMES[i];
        } else if (setting.equals("fps_cap")) {
            // "own" stands for the game's own rate.
            return value.equals("own") ? "游戏自带" : value + " fps";
        }
        return value;
    }

    /** A recommended value's name as a card shows it. */
    static String recCardName(Context c, String appKey, String setting, String value) {
        String name = recName(c, appKey, setting, value);
        // On/off cards use the raw value, not recName's label; for example, hold60 "on" gives
        // "Hold 60 on".
        if (value.equals("on") || value.equals("off"))
            return (setting.equals("hold60") ? "Hold 60"
                : setting.startsWith("option.") ? optionLabel(appKey, setting)
                : Recommend.label(setting)) + " " + value;
        // For example, "30" becomes "30 fps cap".
        if (setting.equals("fps_cap")) return name + " cap";
        return setting.equals("drs") ? "Dynamic resolution " + name : name;
    }

    private static String optionLabel(String appKey, String setting) {
        var p = Profile.of(appKey);
        if (p != null)
            for (Profile.Option o : p.options)
                if (setting.equals("option." + o.env)) return o.label;
        return setting;
    }

    /** The dynamic-resolution steps, parallel to {@link #DRS_NAMES}. */
    static final int[][] DRS = {{100, 100}, {80, 100}, {70, 100}, {60, 100}, {50, 100},
        {40, 100}, {30, 100}};
    static final String[] DRS_NAMES = {"关闭", "80%", "70%", "60%", "50%", "40%", "30%"};

    /** The default dynamic-resolution position. */
    static final int DRS_DEFAULT = 5;

    /** Whether this game's profile supports dynamic resolution. */
    static boolean drsGame(String appKey) {
        var p = Profile.of(appKey);
        return p != null && p.drs;
    }

    static final String PRESENT_ONLY_NOTE = "Experimental for this game: the cap only limits how often the picture is shown, not the game itself. Expect bugs (for example the game running slower or faster).";

    /** Whether this game's cap only limits how often the picture is shown. */
    static boolean presentOnly(String appKey) {
        var p = Profile.of(appKey);
        return p != null && p.presentOnly;
    }

    static boolean dlssGame(String appKey) {
        var p = Profile.of(appKey);
        return p != null && p.dlss;
    }

    static int drs(Context c) {
        int v = of(c).getInt("drs2", 5);
        // An out-of-range global position reads as the default.
        return v < 0 || v >= DRS.length ? DRS_DEFAULT : v;
    }

    static void drsDefault(Context c, int position) {
        of(c).edit().putInt("drs2", position).commit();
    }

    static boolean ownDrs(Context c, String appKey) {
        return of(c).contains(gameKey("drs2", appKey));
    }

    /** This game's own step, else its recommendation, else the global default. */
    static int drs(Context c, String appKey) {
        int rec = Recommend.index(Recommend.DRS_VALUES, rec(c, appKey, "drs"));
        // The index is -1 without a recommendation, so the global step is used.
        int fallback = rec < 0 ? drs(c) : rec;
        int v = of(c).getInt(gameKey("drs2", appKey), fallback);
        // An out-of-range per-game value falls back rather than being clamped.
        return v < 0 || v >= DRS.length ? fallback : v;
    }

    static void drs(Context c, String appKey, Integer position) {
        var e = of(c).edit();
        String k = gameKey("drs2", appKey);
        (position == null ? e.remove(k) : e.putInt(k, position)).commit();
    }

    /** This game's resolution: its own, else {@link #defaultWindow}. */
    static String gameWindow(Context c, String appKey) {
        return of(c).getString(gameKey("window", appKey), defaultWindow(c, appKey));
    }

    /**
     * The global resolution if one is set, else the profile's when it is one of {@link #WINDOWS},
     * else {@value #WINDOW_DEFAULT}.
     */
    static String defaultWindow(Context c, String appKey) {
        // contains() is used so that an unset global does not hide the profile's size. For
        // example, with no global and a profile window of "1280x720" this gives "1280x720"; a size
        // outside WINDOWS gives "1920x1080".
        if (of(c).contains("window")) return window(c);
        var p = Profile.of(appKey);
        return p != null && java.util.Arrays.asList(WINDOWS).contains(p.window)
            ? p.window : WINDOW_DEFAULT;
    }

    static void gameWindow(Context c, String appKey, String v) {
        put(c, gameKey("window", appKey), v);
    }

    /** Whether the game holds its own resolution. */
    static boolean ownWindow(Context c, String appKey) {
        return of(c).contains(gameKey("window", appKey));
    }

    /** The stored preset id ("" none). */
    static String resPreset(Context c, String appKey) {
        return of(c).getString(gameKey("res_preset", appKey), "");
    }

    static void resPreset(Context c, String appKey, String id) {
        put(c, gameKey("res_preset", appKey), id);
    }

    /**
     * The resolution preset a game runs at: the stored one mapped onto the game's presets, else
     * the recommended one when nothing of the game's resolution is its own ("" without presets).
     */
    static String resolutionChoice(Context c, String appKey) {
        var p = Profile.of(appKey);
        List<ResPresets.Preset> options = ResPresets.presets(p);
        if (options.isEmpty()) return "";
        // Unlike ownResolution, a stored global window also counts as the game's own surface here.
        boolean ownSurface = ownWindow(c, appKey) || of(c).contains("window")
            || !sceneRes(c, appKey).isEmpty();
        String stored = ResPresets.mapStored(
            options, p.presetFrom, resPreset(c, appKey));
        String rec = rec(c, appKey, "res_preset");
        // The recommendation is used only when nothing of the resolution is the game's own and it
        // names one of the game's presets.
        String chosen = stored.isEmpty() && !ownResolution(c, appKey)
            && ResPresets.of(options, rec) != null ? rec : stored;
        return ResPresets.current(options, p, SceneRes.presets(p), chosen, ownSurface,
            gameWindow(c, appKey), sceneRes(c, appKey));
    }

    /** Whether the tester rows are shown as well; off by default. */
    static boolean testerRows(Context c) {
        return of(c).getBoolean("tester_rows", false);
    }

    static void testerRows(Context c, boolean on) {
        of(c).edit().putBoolean("tester_rows", on).commit();
    }

    /** Whether a game's resolution is shown as presets only: no tester rows and the game has presets. */
    static boolean simpleRes(Context c, String appKey) {
        return !testerRows(c) && !ResPresets.presets(Profile.of(appKey)).isEmpty();
    }

    /** Whether any resolution setting of the game is its own. */
    static boolean ownResolution(Context c, String appKey) {
        // The global window does not count here.
        return !resPreset(c, appKey).isEmpty() || ownWindow(c, appKey)
            || !sceneRes(c, appKey).isEmpty();
    }

    /** The window size the game starts with. */
    static String startWindow(Context c, String appKey) {
        return ResPresets.window(ResPresets.presets(Profile.of(appKey)),
            resolutionChoice(c, appKey), gameWindow(c, appKey));
    }

    /** The scene scale the game starts with: the preset's, else the per-game override. */
    static String startScene(Context c, String appKey) {
        List<ResPresets.Preset> options = ResPresets.presets(Profile.of(appKey));
        if (options.isEmpty()) return sceneRes(c, appKey);
        return ResPresets.scene(options, resolutionChoice(c, appKey), sceneRes(c, appKey));
    }

    /** The render setting a game runs at, from its resolution, render percent and quality. */
    static Profile.Render render(Context c, Profile p, String appKey) {
        return p.renderSetting(gameWindow(c, appKey),
            of(c).getInt(gameKey("render_pct", appKey), -1),
            of(c).getInt(gameKey("gfx_quality", appKey), -1));
    }

    /** Apply a render setting: the resolution and both knobs together, so they always agree. */
    static void render(Context c, String appKey, Profile.Render r) {
        // A single commit keeps the three keys in step.
        of(c).edit()
            .putString(gameKey("window", appKey), r.out)
            .putInt(gameKey("render_pct", appKey), r.pct)
            .putInt(gameKey("gfx_quality", appKey), r.quality ? 1 : 0)
            .commit();
    }

    /** Whether the device has at most 12 GB of memory (or cannot tell). */
    static boolean lowRam(Context c) {
        android.app.ActivityManager am = (android.app.ActivityManager)
            c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return true;
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // The long shift matters: 12 << 30 as an int overflows, while 12L << 30 is 12,884,901,888
        // bytes. A missing ActivityManager counts as low memory.
        return mi.totalMem <= 12L << 30;
    }

    /** The selectable fps caps (0 off). */
    static final int[] FPS_CAPS = {0, 60, 30, 20, 15};

    static int capOf(int fps) {
        // Zero and negatives pass through unchanged, so an unset value of -1 stays -1.
        if (fps <= 0) return fps;
        int best = 0; // the highest cap at or below the request
        // This rounds down to a listed cap. For example, 50 becomes 30 and 100 becomes 60. A
        // request below 15 finds no cap and becomes 0, meaning off.
        for (int c : FPS_CAPS) if (c > 0 && c <= fps && c > best) best = c;
        return best;
    }

    static int fpsCap(Context c) {
        return capOf(of(c).getInt("fps_cap", -1));
    }

    static void fpsCap(Context c, int fps) {
        of(c).edit().putInt("fps_cap", fps).commit();
    }

    /** This game's cap: its own, else the recommendation (not for paced games), else the global cap. */
    static int fpsCap(Context c, String appKey) {
        // Paced games skip the recommendation here because paceCap applies it for them.
        Integer rec = limited(appKey) ? null : recCap(c, appKey);
        return capOf(of(c).getInt(gameKey("fps_cap", appKey), rec != null ? rec : fpsCap(c)));
    }

    /** Whether the game has its own cap or a recommended one. */
    static boolean chosenFpsCap(Context c, String appKey) {
        // Unlike fpsCap, this counts a recommendation even for paced games.
        return ownFpsCap(c, appKey) || recCap(c, appKey) != null;
    }

    static boolean ownRate(Context c, String appKey) {
        return of(c).getBoolean(gameKey("own_rate", appKey), false);
    }

    /** Records the flag, writing only on change. */
    static void ownRate(Context c, String appKey, boolean set) {
        // Writes only on change.
        if (ownRate(c, appKey) == set) return;
        of(c).edit().putBoolean(gameKey("own_rate", appKey), set).commit();
    }

    /** A null value clears the game's own cap. */
    static void fpsCap(Context c, String appKey, Integer fps) {
        // Null removes the key, so the recommendation or global cap applies again.
        if (fps == null) of(c).edit().remove(gameKey("fps_cap", appKey)).commit();
        else of(c).edit().putInt(gameKey("fps_cap", appKey), fps).commit();
    }

    /** Whether this game has its own cap stored. */
    static boolean ownFpsCap(Context c, String appKey) {
        return of(c).contains(gameKey("fps_cap", appKey));
    }

    /** Whether the game is paused on returning to it; on by default. */
    static boolean pauseOnReturn(Context c, String appKey) {
        return of(c).getBoolean(gameKey("pause_return", appKey), true);
    }

    static void pauseOnReturn(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("pause_return", appKey), on).commit();
    }

    static boolean skipLayersGame(String appKey) {
        var p = Profile.of(appKey);
        return p != null && !p.skipLayers.isEmpty();
    }

    static String skipLayersKeys(String appKey) {
        var p = Profile.of(appKey);
        return p == null ? "" : p.skipLayers;
    }

    /** Whether the layers named in the game's profile are skipped; defaults to the recommendation, else off. */
    static boolean skipLayers(Context c, String appKey) {
        return of(c).getBoolean(gameKey("vk_skip_layers", appKey),
            Recommend.bool(rec(c, appKey, "skip_layers"), false));
    }

    static void skipLayers(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("vk_skip_layers", appKey), on).commit();
    }

    static boolean instancedDraws(Context c, String appKey) {
        return of(c).getBoolean(gameKey("vk_instance", appKey), false);
    }

    static void instancedDraws(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("vk_instance", appKey), on).commit();
    }

    /** Whether pipelines are built asynchronously; on by default. */
    static boolean psoAsync(Context c, String appKey) {
        return of(c).getBoolean(gameKey("vk_pso_async", appKey), true);
    }

    static void psoAsync(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("vk_pso_async", appKey), on).commit();
    }

    /** Whether the RAM saver is on; off by default. */
    static boolean ramSaver(Context c, String appKey) {
        return of(c).getBoolean(gameKey("ram_saver", appKey), false);
    }

    static void ramSaver(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("ram_saver", appKey), on).commit();
    }

    /** Whether classic render passes are used; off by default. */
    static boolean classicPasses(Context c, String appKey) {
        return of(c).getBoolean(gameKey("vk_classic_rp", appKey), false);
    }

    static void classicPasses(Context c, String appKey, boolean on) {
        of(c).edit().putBoolean(gameKey("vk_classic_rp", appKey), on).commit();
    }

    /** This game's GPU timestamp setting (null when unset). */
    static String gpuTs(Context c, String appKey) {
        return of(c).getString(gameKey("gpu_ts", appKey), null);
    }

    static void gpuTs(Context c, String appKey, String v) {
        put(c, gameKey("gpu_ts", appKey), v);
    }

    /** Whether ADB control is allowed; off by default. */
    static boolean adbControl(Context c) {
        return AdbControl.allowed(true, of(c).getBoolean("adb_control", false));
    }

    static void adbControl(Context c, boolean on) {
        of(c).edit().putBoolean("adb_control", on).commit();
    }

    /** Whether the screen is kept on while a game is being prepared; on by default. */
    static boolean keepScreenPreparing(Context c) {
        return of(c).getBoolean("keep_screen_preparing", true);
    }

    static void keepScreenPreparing(Context c, boolean on) {
        of(c).edit().putBoolean("keep_screen_preparing", on).commit();
    }

    /** This game's language (null when unset). */
    static String gameLang(Context c, String appKey) {
        return of(c).getString(gameKey("lang", appKey), null);
    }

    static void gameLang(Context c, String appKey, String code) {
        put(c, gameKey("lang", appKey), code);
    }

    /** A per-game environment string ("" when unset); stored trimmed, blank clears it. */
    static String gameEnv(Context c, String appKey) {
        return of(c).getString(gameKey("env", appKey), "");
    }

    static void gameEnv(Context c, String appKey, String env) {
        // The value is stored trimmed; null or blank removes the key.
        put(c, gameKey("env", appKey), env == null || env.trim().isEmpty() ? null : env.trim());
    }

    /** Store one string setting, or clear it when null. */
    private static void put(Context c, String k, String v) {
        if (v == null) of(c).edit().remove(k).commit();
        else of(c).edit().putString(k, v).commit();
    }

    /** A game's folder (null when unset). */
    static String folder(Context c, String appKey) {
        return of(c).getString("folder_" + appKey, null);
    }

    static void folder(Context c, String appKey, String v) {
        // This uses "folder_" + appKey rather than gameKey, so resetGame leaves it alone.
        of(c).edit().putString("folder_" + appKey, v).commit();
    }

    /** The old default save location, "saves/" beside the given directory. */
    static File oldSaveDefault(File externalFiles, String appKey) {
        // getAbsoluteFile makes sure a relative path still has a parent. For example, ".../files"
        // gives ".../saves/<appKey>".
        return new File(externalFiles.getAbsoluteFile().getParentFile(), "saves/" + appKey);
    }

    /** The save location this game's saves were migrated from (null none). */
    static String migratedFrom(Context c, String appKey) {
        return of(c).getString(gameKey("save_migrated", appKey), null);
    }

    static void migratedFrom(Context c, String appKey, String v) {
        put(c, gameKey("save_migrated", appKey), v);
    }

    /** The save backups directory, "save-backups/" beside the given directory. */
    static File backupsDir(File externalFiles, String appKey) {
        return new File(externalFiles.getAbsoluteFile().getParentFile(), "save-backups/" + appKey);
    }

    /** The build tag: the build's identity together with this install's signers. */
    static String buildTag(Context c) {
        return Signer.tag(buildTag(), true, signers(c));
    }

    /** SHA-256 digests of this install's signing certificates; loaded once. */
    private static String[] signers;

    static synchronized String[] signers(Context c) {
        // The digests are computed once per process; synchronized keeps concurrent first calls
        // from racing.
        if (signers != null) return signers;
        try {
            android.content.pm.PackageInfo info = c.getPackageManager().getPackageInfo(
                c.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.SigningInfo si = info.signingInfo;
            // No signing info yields an empty list.
            android.content.pm.Signature[] raw = si == null
                ? new android.content.pm.Signature[0] : si.getApkContentsSigners();
            String[] trust = new String[raw.length];
            for (int i = 0; i < raw.length; i++)
                trust[i] = Signer.sha256(raw[i].toByteArray());
            signers = trust;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // A missing package caches an empty list, which is never retried.
            signers = new String[0];
        }
        return signers;
    }

    /** A short id of this install's signers. */
    static String signerId(Context c) {
        return Signer.shortId(signers(c));
    }

    static String buildId() {
        return Signer.buildId(true, "0.3.21", "f2c0ba29f086", "", "HEAD");
    }

    private static String buildTag() {
        return Signer.buildTag(true, buildId());
    }

    /** The per-game aspect mode (null when unset). */
    static String aspect(Context c, String appKey) {
        return of(c).getString(gameKey("aspect", appKey), null);
    }

    static void aspect(Context c, String appKey, String aspect) {
        put(c, gameKey("aspect", appKey), aspect);
    }

    /** Snap a stored cap down to one of {@link #PACE_CAPS}: 0 outside 1..59, at least 20 inside. */
    static int paceOf(int fps) {
        // For example: 60 or more, 0 or -1 become 0; 50 becomes 45; 35 becomes 30; 10 is raised to
        // 20, not lowered. Outputs must stay within PACE_CAPS.
        if (fps <= 0 || fps >= 60) return 0;
        if (fps >= 45) return 45;
        if (fps >= 40) return 40;
        if (fps >= 30) return 30;
        return 20;
    }
}
