/*
 * Turns the profile's preset string into immutable Preset records and maps between them and the
 * stored settings. parse drops malformed entries one by one, and presets reads the string from a
 * profile. current works out which preset the chooser shows: from the stored renderer choice, or,
 * for legacy data, by matching the window and scene scale. window and scene give the settings to
 * store for a chosen id, and label and itemText build the chooser text.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolution presets from the profile: "id|label|window|mode|h|outW|outH|src"
 * entries joined by ';'.
 */
final class ResPresets {
    static final class Preset {
        final String id;
        final String label;
        final String window;
        final String mode;
        final int height;
        final int outW;
        final int outH;
        /**
         * True only when the last field reads exactly measured; any other value marks the scene
         * size as approximate.
         */
        final boolean measured;

        Preset(String id, String label, String window, String mode, int height, int outW, int outH, boolean measured) {
            this.id = id;
            this.label = label;
            this.window = window;
            this.mode = mode;
            this.height = height;
            this.outW = outW;
            this.outH = outH;
            this.measured = measured;
        }

        /**
         * Any mode but default replaces the game's own 3D resolution; after parsing, that means
         * floor or fixed.
         */
        boolean overlay() {
            return !mode.equals("default");
        }

        /**
         * Height over output height, so 720 over 1080 gives about 0.667; zero for default mode or
         * a zero output height.
         */
        double scale() {
            return overlay() && outH > 0 ? (double) height / outH : 0;
        }

        /** "1715x964" (marked approximate for unmeasured presets). */
        String sceneSize() {
            // Width is the output width scaled the same way, so outW 1920 at scale 0.667 rounds to
            // 1280 and gives 1280x720.
            return (measured ? "" : "约 ") + Math.round(outW * scale()) + "x" + height;
        }

        String detail() {
            return "窗口 " + (window.equals("original") ? "游戏自带" : window)
                    + " · 3D "
                    + (!overlay() ? "游戏自带的动态分辨率"
                    : mode.equals("floor") ? "动态，至少 " + sceneSize() : sceneSize());
        }

        @Override
        public String toString() {
            return id + "|" + label + "|" + window + "|" + mode + "|" + height + "|" + outW + "|" + outH
                    + "|" + (measured ? "measured" : "open");
        }
    }

    /** Resolution scales within this factor count as the same setting. */
    static final double MATCH = 0.1;

    /** Selection id for a setting that matches no preset. */
    static final String ADVANCED = "advanced";

    static final String NOTE = "Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.";

    private ResPresets() {
    }

    /** Parses "id|label|window|mode|h|outW|outH|src" entries joined by ';'. */
    static List<Preset> parse(String spec) {
        if (spec == null || spec.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Preset> out = new ArrayList<>();
        for (String seg : spec.split(";")) {
            // The -1 limit keeps trailing empty fields, so an entry that ends in empty fields
            // still counts eight and passes the length check.
            String[] p = seg.trim().split("\\|", -1);
            // A bad id, an empty window or fewer than eight fields drops only that entry, not the
            // whole spec.
            if (p.length < 8 || !p[0].trim().matches("[A-Za-z0-9_-]+") || p[2].trim().isEmpty()) {
                continue;
            }
            String mode = p[3].trim();
            if (!mode.equals("default") && !mode.equals("floor") && !mode.equals("fixed")) {
                continue;
            }
            int h;
            int outW;
            int outH;
            try {
                h = Integer.parseInt(p[4].trim());
                outW = Integer.parseInt(p[5].trim());
                outH = Integer.parseInt(p[6].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Default-mode presets keep whatever numbers they carry; overlay presets need positive
            // sizes and a height no taller than the output, so their scale stays within (0, 1].
            if (!mode.equals("default") && (h <= 0 || outW <= 0 || outH <= 0 || h > outH)) {
                continue;
            }
            String id = p[0].trim();
            out.add(new Preset(id, p[1].trim().isEmpty() ? id : p[1].trim(), p[2].trim(), mode, h, outW, outH,
                    p[7].trim().equals("measured")));
        }
        return Collections.unmodifiableList(out);
    }

    static List<Preset> presets(Profile p) {
        return p == null ? Collections.emptyList() : parse(p.presets);
    }

    /** One chooser row: the label with its tag, then the detail line. */
    static String itemText(Preset p, boolean isLegacyDefault, boolean isRecommended) {
        String tag = isRecommended ? "（推荐）" : isLegacyDefault ? "（游戏自带）" : "";
        return p.label + tag + "\n" + p.detail();
    }

    /**
     * Maps a stored value that is no known preset id through the "old=new"
     * entries of {@code stored} to a known preset id, or leaves it untouched.
     */
    static String mapStored(List<Preset> presets, String stored, String raw) {
        // Empty, advanced and already-known ids pass through unchanged, as does any value when
        // there is no mapping string.
        if (raw == null || raw.isEmpty() || ADVANCED.equals(raw) || of(presets, raw) != null || stored == null) {
            return raw;
        }
        for (String seg : stored.split(";")) {
            int eq = seg.indexOf('=');
            // A missing '=' gives -1 and a leading one gives 0, so both skip the entry; a matching
            // key whose target is unknown lets later entries be tried.
            if (eq <= 0 || !seg.substring(0, eq).trim().equals(raw)) {
                continue;
            }
            String id = seg.substring(eq + 1).trim();
            if (of(presets, id) != null) {
                return id;
            }
        }
        return raw;
    }

    static Preset of(List<Preset> presets, String id) {
        if (presets == null || id == null) {
            return null;
        }
        for (Preset p : presets) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Derives the chooser selection from the stored choice, window and scene
     * settings: a preset whose window and scene match is selected. Window values
     * are normalized through the profile before comparing.
     */
    static String current(List<Preset> presets, Profile profile, List<SceneRes.Preset> scenes,
                          String renderer, boolean legacyWire, String window, String scene) {
        if (presets == null || presets.isEmpty()) {
            return "";
        }
        if (ADVANCED.equals(renderer)) {
            return ADVANCED;
        }
        if (of(presets, renderer) != null) {
            return renderer;
        }
        // Without legacy settings to inspect, a choice that names no preset falls back to the
        // first preset.
        if (!legacyWire) {
            return presets.get(0).id;
        }
        String win = profile != null ? profile.windowRow(window) : window;
        SceneRes.Preset scenePreset = scene == null || scene.isEmpty() ? null : SceneRes.of(scenes, scene);
        // A scene value that SceneRes.of cannot find means the settings did not come from the
        // presets.
        if (scenePreset == null && scene != null && !scene.isEmpty()) {
            return ADVANCED; // the scene setting matches no known scene preset
        }
        Preset best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Preset p : presets) {
            String pw = profile != null ? profile.windowRow(p.window) : p.window;
            if (win == null || !win.equals(pw)) {
                continue;
            }
            // With no scene override, the first default-mode preset in list order on the same
            // window wins outright.
            if (scenePreset == null) {
                if (!p.overlay()) {
                    return p.id;
                }
                continue;
            }
            // Only overlay presets of the same mode as the scene preset, and only when that scene
            // has a usable scale, are compared.
            if (!p.overlay() || !p.mode.equals(scenePreset.mode) || Double.isNaN(scenePreset.scale)) {
                continue;
            }
            double diff = Math.abs(p.scale() - scenePreset.scale);
            // The 1e-9 slack keeps a difference of exactly 0.1 from failing on rounding; a scale
            // of 0.667 against 0.75 differs by 0.083 and matches, and the closest match is kept.
            if (diff <= MATCH + 1e-9 && diff < bestDiff) {
                best = p;
                bestDiff = diff;
            }
        }
        return best != null ? best.id : ADVANCED;
    }

    /** Window setting for a preset id, or the current one when the id is no preset. */
    static String window(List<Preset> presets, String id, String current) {
        Preset p = of(presets, id);
        return p != null ? p.window : current;
    }

    static String scene(List<Preset> presets, String id, String current) {
        Preset p = of(presets, id);
        if (p != null) {
            // Overlay presets store their own id as the scene value; default-mode presets clear
            // it.
            return p.overlay() ? p.id : "";
        }
        // Advanced keeps the current scene setting; any other unknown id clears it.
        return ADVANCED.equals(id) && current != null ? current : "";
    }

    /** One-line summary for the chooser row. */
    static String label(List<Preset> presets, String id) {
        Preset p = of(presets, id);
        if (p != null) {
            return p.label + " · " + p.detail();
        }
        return "高级";
    }
}
