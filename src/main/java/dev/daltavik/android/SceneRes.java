/*
 * Parses a profile's scenes string into presets and turns a chosen preset name into one of two
 * environment lines: an overlay folder under sdcard, or extra game arguments. It also builds the
 * matching log note and the picker label. Lookups go through of, so any unknown or empty name
 * falls back to the game default: null lines, a "Game default" label, and a note that is null or
 * marked RED.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Scene resolution presets of a title profile: either a romfs
 * overlay folder exported as DM_ROMFS_OVERLAY, or extra game
 * arguments exported as DM_GAME_ARGS_ADD. */
final class SceneRes {
    /** Environment variable naming the overlay folder. */
    static final String ENV = "DM_ROMFS_OVERLAY";
    /** Environment variable carrying the extra game arguments. */
    static final String ARGS_ENV = "DM_GAME_ARGS_ADD";

    private SceneRes() {
    }

    /** A resolution preset shown beside the game default. */
    static final class Preset {
        /**
         * Key matched by of and looked up in the knobs map.
         */
        final String name;
        final String label;
        /** The scale given in the profile; NaN when unspecified. */
        final double scale;
        /** "arg" for argument presets, anything else for overlays. */
        final String mode;
        /** Argument line, or blank for overlay presets. */
        final String args;

        /**
         * With NaN scale and an empty mode, the preset is an overlay preset.
         */
        Preset(String name, String label) {
            this(name, label, Double.NaN, "");
        }

        Preset(String name, String label, double scale, String mode) {
            this(name, label, scale, mode, "");
        }

        Preset(String name, String label, double scale, String mode, String args) {
            this.name = name;
            this.label = label;
            this.scale = scale;
            this.mode = mode;
            this.args = args;
        }

        /**
         * Exact, case-sensitive match, so "Arg" counts as an overlay preset.
         */
        boolean arg() {
            return mode.equals("arg");
        }

        @Override
        public String toString() {
            return name + "|" + label;
        }
    }

    /** profile.scenes encoding: ;-separated entries of
     * name|label|scale|mode|args. Malformed entries are dropped.
     * Never null. */
    static List<Preset> parse(String encoded) {
        // Null or blank input gives the shared immutable empty list.
        if (encoded == null || encoded.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Preset> out = new ArrayList<>();
        for (String raw : encoded.split(";")) {
            String[] parts = raw.trim().split("\\|", -1);
            // Names are limited to letters, digits, "_" and "-", so an entry named "hd 2" is
            // dropped.
            if (parts.length < 1 || parts[0].trim().isEmpty()
                    || !parts[0].trim().matches("[A-Za-z0-9_-]+")) {
                continue;
            }
            String name = parts[0].trim();
            double scale = Double.NaN;
            if (parts.length > 2) {
                // A scale that does not parse stays NaN; the entry is still kept.
                try {
                    scale = Double.parseDouble(parts[2].trim());
                } catch (NumberFormatException ignore) {
                }
            }
            String mode = parts.length > 3 ? parts[3].trim() : "";
            String args = parts.length > 4 ? parts[4].trim() : "";
            // Example: "hd|HD|2|arg|--res 1440" is kept, while "hd|HD|2|arg|res" is dropped.
            if ("arg".equals(mode) && !args.startsWith("-")) {
                continue; // argument presets must start with an option
            }
            // A blank or absent label falls back to the name; args are kept only for argument
            // presets.
            out.add(new Preset(name, parts.length > 1 && !parts[1].trim().isEmpty()
                    ? parts[1].trim() : name, scale, mode,
                    "arg".equals(mode) ? args : ""));
        }
        // Duplicate names are kept, and of returns the first of them.
        return Collections.unmodifiableList(out);
    }

    /** The profile's scene presets; empty for no profile. */
    static List<Preset> presets(Profile game) {
        if (game == null) {
            return Collections.emptyList();
        }
        return parse(game.scenes);
    }

    /**
     * Linear scan returning the first preset with an equal name.
     */
    static Preset of(List<Preset> presets, String name) {
        if (presets == null || name == null || name.isEmpty()) {
            return null;
        }
        for (Preset p : presets) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The overlay folder for a selected overlay preset, or null. */
    static File overlay(List<Preset> presets, Map<String, String> knobs, File sdcard, String name) {
        // An argument preset never yields an overlay folder.
        Preset p = of(presets, name);
        if (p == null || p.arg()) {
            return null;
        }
        return overlay(knobs, sdcard, p.name);
    }

    /** The argument line for a selected argument preset, or null. */
    static String argLine(List<Preset> presets, String name) {
        Preset p = of(presets, name);
        if (p != null && p.arg()) {
            // Example: "DM_GAME_ARGS_ADD=--res 1440".
            return ARGS_ENV + "=" + p.args;
        }
        return null;
    }

    /** The folder the knobs map gives a preset name, relative to
     * sdcard; null when missing, absolute, containing "..", or not a
     * directory. */
    static File overlay(Map<String, String> knobs, File sdcard, String name) {
        if (name == null || name.isEmpty() || knobs == null || sdcard == null) {
            return null;
        }
        String slot = knobs.get(name);
        // Any ".." anywhere in the slot is refused, including inside a segment such as "v1..2".
        if (slot == null || slot.isEmpty() || slot.startsWith("/")
                || slot.contains("..")) {
            return null;
        }
        File dir = new File(sdcard, slot);
        // Checked at call time; a folder that is not there yet gives null.
        return dir.isDirectory() ? dir : null;
    }

    /** The exported overlay line; null for no overlay. */
    static String envLine(File overlay) {
        return overlay == null ? null : ENV + "=" + overlay.getPath();
    }

    /** The log line for a scene selection; null for the game default. */
    static String note(List<Preset> presets, String name, File overlay) {
        // An empty name means the game default and gives no note; a name with no matching preset
        // gets a RED note.
        Preset p = of(presets, name);
        if (p == null) {
            return name == null || name.isEmpty() ? null
                    : "[RED] [nxlaunch] scene resolution " + name
                    + ": not a preset of this game's profile, the game's own palette";
        }
        if (p.arg()) {
            return "[nxlaunch] scene resolution " + p.name + " (" + p.label
                    + "): " + ARGS_ENV + " " + p.args;
        }
        return note(p.name, p.label, overlay);
    }

    static String note(String name, String label, File overlay) {
        // A null overlay means the knobs gave no usable folder for this preset.
        if (overlay == null) {
            return "[RED] [nxlaunch] scene resolution " + name + " (" + label
                    + "): the pack has no overlay for it (Prepare again), the game's own palette";
        }
        return "[nxlaunch] scene resolution " + name + " (" + label + "): " + ENV + " " + overlay.getPath();
    }

    /** The preset's label for the picker; "Game default" when the name
     * matches no preset. */
    static String label(List<Preset> presets, String name) {
        Preset p = of(presets, name);
        return p == null ? "Game default" : p.label;
    }
}
