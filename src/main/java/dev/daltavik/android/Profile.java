/*
 * Turns a built-in tab-separated table into a list of Profile records, parsed once on the first
 * all() call under the class lock and then looked up by title id. Each profile keeps a resolution
 * spec that three groups of methods read. "window" passes the window size through unchanged.
 * "scale:" entries are chosen by scalePick and become env lines, labels and docked/handheld modes.
 * "render:" fields decide the offered outputs, the render percentages, the internal sizes and the
 * texture pool tiers. Launch options are parsed into Option values and sent as env lines through a
 * caller's enabled predicate, which also pulls in implied options; build strings map update
 * numbers to module hashes for the support messages.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The game profiles the app ships, parsed from a tab-separated table with
 * one line per title: title id, name, shader count, shader inputs, builds,
 * requirements, status, then the optional tuning columns.
 */
final class Profile {
    /**
     * Fallback that renderSetting uses when the requested percentage is not one of RENDER_PCTS; 50
     * is itself in that list.
     */
    static final int RENDER_PCT_DEFAULT = 50;
    /**
     * Cache filled once by all(); it is only read or written inside the synchronized all().
     */
    private static List<Profile> all;
    /**
     * Indexed by the mode numbers that modes() and modeOf return: 0 for docked, 1 for handheld.
     */
    static final String[] MODE_NAMES = {"Docked", "Handheld"};
    /**
     * Listed from tallest to shortest, and renderOutputs depends on that order to place "original"
     * just before the first size that is no taller than the original height.
     */
    static final String[] SIZES = {
        "2560x1440", "1920x1080", "1280x720", "960x540", "848x480"
    };
    /**
     * The only percentages renderSetting keeps. renderPctLabel pairs each index with the caller's
     * names array, so that array must follow the same order and have at least as many entries.
     */
    static final int[] RENDER_PCTS = {100, 67, 59, 50, 33};

    /**
     * Each flag is set by parse only when its column (13, 16, 14, 27, 17, 18 or 19) is exactly
     * "1"; any other text, or a missing column, leaves it false.
     */
    boolean decoupled;
    boolean dlss;
    boolean drs;
    /**
     * Column 15; a negative number is clamped to 0, and a cell that is empty or not a number also
     * gives 0.
     */
    int fpsLimit;
    boolean linkPlay;
    boolean presentOnly;
    boolean steps;
    boolean vegetationDetail;
    /**
     * Columns 7 and 8, kept verbatim; an empty string means the column was absent or blank.
     */
    String delta = "";
    String stamp = "";
    /** Resolution control of the game:
     *    window                        the window size is passed as is
     *    scale:WxH=S/mode,...          window sizes mapped to the game's
     *                                  graphics scale S and its operation
     *                                  mode ("console"/"handheld")
     *    render:min:original:cap:pool:tiers:row
     *                                  an in-game render scale; tiers are
     *                                  "/"-separated "pool=WxH" entries */
    String resolution = "";
    /**
     * Column 11 replaces this default only when that cell is non-empty.
     */
    String gpuTs = "submission";
    /**
     * Column 12. renderSetting falls back to this size when a requested output is not offered,
     * provided the size is itself among the offered outputs.
     */
    String window = "";
    /**
     * Starts as an immutable empty list; parse replaces it with parseOptions of column 20.
     */
    List<Option> options = Collections.emptyList();
    String scenes = "";
    String presets = "";
    String recommend = "";
    String skipLayers = "";
    String presetFrom = "";
    String cameraAspects = "";
    /** Comma-separated "variant=aspect" pairs. */
    String variants = "";
    /**
     * Column 10, kept verbatim.
     */
    String romfsChecks = "";
    /**
     * Columns 5, 6, 0, 1, 2, 3 and 4 of a table row; these are set in the constructor, while parse
     * fills the tuning fields afterwards.
     */
    final String reqs;
    final String status;
    final String titleId;
    final String name;
    final int shaderTotal;
    final String shaderInputs;
    final String builds;

    Profile(String titleId, String name, int shaderTotal, String shaderInputs, String builds,
            String reqs, String status) {
        this.reqs = reqs;
        this.status = status;
        this.titleId = titleId;
        this.name = name;
        this.shaderTotal = shaderTotal;
        this.shaderInputs = shaderInputs;
        this.builds = builds;
    }

    /** The variant listed for an aspect, or null when there is none. */
    String aspectVariant(String aspect) {
        // The first item whose text after '=' equals the aspect wins, so "43=4:3" with aspect
        // "4:3" gives "43". Items with no '=' or a leading '=' are skipped, and an empty variants
        // string yields one empty item and so null.
        for (String item : variants.split(",")) {
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(eq + 1).equals(aspect)) return item.substring(0, eq);
        }
        return null;
    }

    /**
     * Render configs are not counted here; only "window" and scale tables report a resolution
     * setting.
     */
    boolean hasResolution() {
        return resolution.equals("window") || resolution.startsWith("scale:");
    }

    /** Env lines that set the game's resolution for a window size. */
    List<String> resolutionEnv(String windowSize) {
        // "window" gives one DM_WINDOW_SIZE line. A scale table gives the scale and opmode lines,
        // for example window 1280x720 against "1280x720=2/handheld" gives scale 2 and opmode 0.
        // Any other spec, or a table with no usable entry, gives an empty list.
        List<String> env = new ArrayList<>();
        if (resolution.equals("window")) {
            env.add("DM_WINDOW_SIZE=" + windowSize);
            return env;
        }
        // scaleRow returns null both when there is no scale table and when the chosen entry's
        // scale is not a number.
        int[] row = scaleRow(windowSize);
        if (row != null) {
            env.add("DM_GRAPHICS_SCALE=" + row[0]);
            env.add("DM_OPMODE=" + row[1]);
        }
        return env;
    }

    /** The options that are live from the runtime emitter table. */
    static List<Option> parseOptions(String field) {
        // Each ';' item has the form env|label|description, optionally followed by
        // |live|implies|needs. Items with fewer than three fields or a blank env are dropped. Only
        // a fourth field equal to "live" (in any case) marks the option live, so "restart" or an
        // empty field means not live. For example "A|x|y|restart|B|M" gives env A, not live,
        // implies B, needs M.
        if (field == null || field.trim().isEmpty()) return Collections.emptyList();
        List<Option> out = new ArrayList<>();
        for (String item : field.split(";")) {
            String trimmed = item.trim();
            if (trimmed.isEmpty()) continue;
            // The -1 limit keeps empty inner and trailing fields, so implies and needs stay at
            // positions 4 and 5 even when earlier fields are blank.
            String[] pipe = trimmed.split("\\|", -1);
            if (pipe.length >= 3 && !pipe[0].trim().isEmpty())
                out.add(new Option(pipe[0].trim(), pipe[1].trim(), pipe[2].trim(),
                        pipe.length > 3 && "live".equalsIgnoreCase(pipe[3].trim()),
                        pipe.length > 4 ? pipe[4].trim() : "",
                        pipe.length > 5 ? pipe[5].trim() : ""));
        }
        return Collections.unmodifiableList(out);
    }

    /** Finds the option whose enable pulls {@code on} in (its implies env),
     *  provided that option is itself enabled; null when nothing does. */
    static Option findImpliedBy(List<Option> options, Option on, Predicate<String> enabled) {
        // Only one level is followed: the option that implies must pass the enabled predicate
        // itself, and the first match in list order is returned. The identity check stops an
        // option from implying itself.
        if (options == null || on == null) return null;
        for (Option param : options) {
            if (param != on && !param.implies.isEmpty()
                    && param.implies.equals(on.env) && enabled.test(param.env))
                return param;
        }
        return null;
    }

    /** Each option that is enabled, or implied by an enabled one, sent as
     *  {@code env=1}. */
    static List<String> buildOptionsEnv(List<Option> options, Predicate<String> enabled) {
        // Keeps list order and emits at most one line per option. With A implying B and only A
        // enabled, the result is ["A=1", "B=1"]: B is added because an enabled A pulls it in.
        List<String> env = new ArrayList<>();
        if (options == null || options.isEmpty()) return env;
        for (Option p : options)
            if (enabled.test(p.env) || findImpliedBy(options, p, enabled) != null)
                env.add(p.envLine());
        return env;
    }

    /** Flat env-line list of the enabled set (see buildOptionsEnv). */
    List<String> optionsEnv(Predicate<String> enabled) {
        // Uses this profile's parsed options with the caller's enabled predicate.
        return buildOptionsEnv(options, enabled);
    }

    /** Reads the fixup manifest main.fixups.tsv and reports whether a
     *  "# marker" line with 1 in its third field is present. */
    static boolean hasFixupMarker(File dir, String marker) {
        // Returns false for a null or non-directory dir, a blank marker, or a missing manifest. An
        // IOException is swallowed, so a read that fails partway reports only what was found
        // before the failure.
        if (dir == null || !dir.isDirectory() || marker == null
                || marker.trim().isEmpty()) return false;
        File tsv = new File(dir, "main.fixups.tsv");
        if (!tsv.isFile()) return false;
        // The line must begin with "# " followed by the trimmed marker, and its second field
        // must be exactly that marker.
        String prefix = "# " + marker.trim();
        try (BufferedReader reader =
                Files.newBufferedReader(tsv.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    // Split on whitespace, "# NAME 1" becomes ["#", "NAME", "1"], which puts the
                    // flag at index 2.
                    String[] fields = line.split("\\s+");
                    if (fields.length >= 3 && fields[1].equals(marker.trim())
                            && "1".equals(fields[2])) return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * True only for scale tables; the overload below tells "no table" apart from "no matching
     * entry".
     */
    boolean resolutionLive() {
        return resolution.startsWith("scale:");
    }

    /** Graphics scale and operation mode for a window size, {-1, -1} when no
     *  entry fits, null when the profile has no scale table. */
    int[] resolutionLive(String windowSize) {
        // null means there is no scale table, while {-1, -1} means there is a table but no entry
        // could be picked or parsed.
        if (!resolutionLive()) return null;
        int[] row = scaleRow(windowSize);
        return row != null ? row : new int[] {-1, -1};
    }

    /** {scale, opmode} of the scale entry picked for a window size; opmode is
     *  0 for handheld and 1 otherwise. */
    private int[] scaleRow(String windowSize) {
        // An entry has the form "WxH=S/mode", and the scale is the text between '=' and '/'.
        // "1920x1080=0/handheld" gives {0, 0} and "2560x1440=1/console" gives {1, 1}; any mode
        // other than "handheld" counts as 1.
        String entry = scalePick(windowSize);
        if (entry == null) return null;
        int[] row = new int[2];
        // scalePick only returns entries with a '=' not in first place and a '/' after it, so both
        // substrings below are in range.
        int eq = entry.indexOf('=');
        int slash = entry.indexOf('/');
        try {
            row[0] = Integer.parseInt(entry.substring(eq + 1, slash));
            row[1] = entry.substring(slash + 1).equals("handheld") ? 0 : 1;
            return row;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The label, extended by the size the game draws at when the picked
     *  entry is not the window size itself. */
    String windowLabel(String windowSize, String label) {
        // The label grows only when the chosen entry is for a different size and that size parses
        // as WxH. For example, window 3200x1800 against a table topped by 2560x1440 gives "label ·
        // draws 2560x1440 here". An "original" entry never extends the label.
        String entry = scalePick(windowSize);
        if (entry != null && !entry.startsWith(windowSize + "=")) {
            String drawn = entry.substring(0, entry.indexOf('='));
            if (size(drawn) != null) return label + " · draws " + drawn + " here";
        }
        return label;
    }

    /** The docked and handheld sizes of a two-entry scale table, or null
     *  when the table does not hold exactly one of each. */
    String[] modes() {
        // The 6 skips "scale:". The table "2560x1440=1/console,1920x1080=0/handheld" gives
        // {"2560x1440", "1920x1080"}. A table with three entries gives null, and so do modeLabel
        // and modeOf.
        if (!resolution.startsWith("scale:")) return null;
        String[] entries = resolution.substring(6).split(",");
        if (entries.length != 2) return null;
        String[] sizes = new String[2];
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            int slash = entry.indexOf('/');
            // This also rejects entries whose size is not WxH, such as "original", so such tables
            // have no modes.
            if (eq <= 0 || slash < eq || size(entry.substring(0, eq)) == null) return null;
            String mode = entry.substring(slash + 1);
            int i = mode.equals("console") ? 0 : mode.equals("handheld") ? 1 : -1;
            // Two console entries or two handheld entries, or any other mode word, reject the
            // whole table.
            if (i < 0 || sizes[i] != null) return null;
            sizes[i] = entry.substring(0, eq);
        }
        return sizes;
    }

    /**
     * Shows the height of the mode's size, for example mode 0 with 2560x1440 gives "Docked
     * (1440p)". mode must be 0 or 1.
     */
    String modeLabel(int mode) {
        String[] sizes = modes();
        if (sizes == null) return null;
        return MODE_NAMES[mode] + " (" + size(sizes[mode])[1] + "p)";
    }

    /** 0 docked, 1 handheld, -1 neither, for a window size. */
    int modeOf(String windowSize) {
        // The window is compared through the entry scalePick chooses, so window 3200x1800 maps to
        // the docked 2560x1440 and gives 0. An "original" window matches no WxH entry, and it is
        // counted as docked.
        String[] sizes = modes();
        if (sizes == null) return -1;
        String entry = scalePick(windowSize);
        if (entry == null) return windowSize.equals("original") ? 0 : -1;
        String drawn = entry.substring(0, entry.indexOf('='));
        if (drawn.equals(sizes[0])) return 0;
        if (drawn.equals(sizes[1])) return 1;
        return -1;
    }

    /** The size the game draws at for a window size. */
    String windowRow(String windowSize) {
        // Specs that are not scale tables return the window size unchanged; a scale table returns
        // null when nothing can be picked.
        if (windowSize == null || !resolution.startsWith("scale:")) return windowSize;
        String entry = scalePick(windowSize);
        return entry == null ? null : entry.substring(0, entry.indexOf('='));
    }

    /** The scale entry for a window size: its own entry, else the largest
     *  one that fits inside it, else the smallest one. */
    private String scalePick(String windowSize) {
        // An exact string match wins at once, and this is the only way an "original" entry is
        // chosen. Otherwise the largest-area entry that fits both dimensions is used, with the
        // first one kept on ties; if none fits, the smallest entry is used. Window 1000x600
        // against 2560x1440, 1920x1080 and 1280x720 fits none, so it falls back to 1280x720.
        if (!resolution.startsWith("scale:")) return null;
        int[] want = size(windowSize);
        long bestArea = -1L;
        long smallestArea = Long.MAX_VALUE;
        String best = null;
        String smallest = null;
        for (String entry : resolution.substring(6).split(",")) {
            int eq = entry.indexOf('=');
            int slash = entry.indexOf('/');
            if (eq <= 0 || slash < eq) continue;
            String entrySize = entry.substring(0, eq);
            if (entrySize.equals(windowSize)) return entry;
            int[] p = size(entrySize);
            // When the window size is not WxH, for example "original" with no entry of its own,
            // every entry is skipped and the result is null.
            if (p == null || want == null) continue;
            // The product is computed as a long so that large sizes cannot overflow int.
            long area = (long) p[0] * p[1];
            if (p[0] <= want[0] && p[1] <= want[1] && area > bestArea) {
                bestArea = area;
                best = entry;
            }
            if (area < smallestArea) {
                smallestArea = area;
                smallest = entry;
            }
        }
        return best != null ? best : smallest;
    }

    /** {width, height} of a "WxH" string, or null. */
    private static int[] size(String s) {
        // A string with no 'x', or one that starts with 'x', is not a size; "original" therefore
        // yields null.
        int x = s.indexOf('x');
        if (x <= 0) return null;
        try {
            return new int[] {Integer.parseInt(s.substring(0, x)), Integer.parseInt(s.substring(x + 1))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean renderCfg() { return resolution.startsWith("render:"); }

    /**
     * The -1 limit keeps empty fields in place. Index 0 is "render", then come min height,
     * original size, cap, default pool, tiers and row threshold. For example
     * "render:720:2048x1152:1280x720:1000:1500=1920x1080/2000=2560x1440:1440".
     */
    private String renderField(int i) {
        String[] f = resolution.split(":", -1);
        return f.length > i ? f[i] : "";
    }

    /**
     * A missing or non-numeric field falls back to 720, 1920x1080 and 1280x720 respectively.
     */
    private int renderMin() {
        try { return Integer.parseInt(renderField(1)); } catch (NumberFormatException e) { return 720; }
    }
    private int[] renderOriginal() {
        int[] p = size(renderField(2));
        return p != null ? p : new int[] {1920, 1080};
    }
    private int[] renderCap() {
        int[] p = size(renderField(3));
        return p != null ? p : new int[] {1280, 720};
    }
    /**
     * Returns an empty array when field 5 is empty; otherwise it returns the "pool=WxH" strings in
     * the order they are listed.
     */
    private String[] renderTiers() {
        return renderField(5).isEmpty() ? new String[0] : renderField(5).split("/");
    }

    /** Window sizes offered under a render config: the sizes from the
     *  minimum row up, plus one "original" entry for the game's original
     *  size. */
    String[] renderOutputs() {
        // With min 720 and original 2048x1152: 2560x1440 is added; at 1920x1080 (1080 ≤ 1152)
        // "original" is added first and then 1920x1080; 1280x720 is added; 960x540 is skipped. The
        // result is [2560x1440, original, 1920x1080, 1280x720].
        int origH = renderOriginal()[1];
        List<String> out = new ArrayList<>();
        boolean original = false;
        for (String s : SIZES) {
            int[] p = size(s);
            if (p[1] < renderMin()) continue;
            if (!original && p[1] <= origH) { out.add("original"); original = true; }
            // A listed size with exactly the original height is left out, because "original"
            // already stands for it.
            if (p[1] != origH) out.add(s);
        }
        // When every size in the loop is taller than the original, or skipped, "original" is
        // placed last.
        if (!original) out.add("original");
        return out.toArray(new String[0]);
    }

    /** Concrete WxH of an {@link #renderOutputs} token. */
    int[] renderOut(String out) {
        // Any token other than "original" is parsed as WxH, so an unknown token gives null.
        if (out.equals("original")) return renderOriginal();
        return size(out);
    }

    /**
     * sizeMsg and origMsg each receive a height. overMsg wraps the already formatted size text
     * when the output is taller than the original, for example 1440 against an original height of
     * 1152.
     */
    String renderOutLabel(String out, String sizeMsg, String origMsg, String overMsg) {
        if (out.equals("original"))
            return String.format(Locale.ROOT, origMsg, renderOriginal()[1]);
        int[] p = size(out);
        String s = String.format(Locale.ROOT, sizeMsg, p[1]);
        return p[1] > renderOriginal()[1] ? String.format(Locale.ROOT, overMsg, s) : s;
    }

    /**
     * 100 is wrapped in the caller's color format; a percentage not in RENDER_PCTS is shown as "N
     * %".
     */
    static String renderPctLabel(int pct, String[] names, String color) {
        for (int i = 0; i < RENDER_PCTS.length; i++)
            if (RENDER_PCTS[i] == pct)
                return pct == 100 ? String.format(Locale.ROOT, color, names[i]) : names[i];
        return pct + " %";
    }

    /** The render setting for the requested output, percentage and quality
     *  (-1 for unset), brought into the offered values. */
    Render renderSetting(String out, int pct, int quality) {
        // The output is normalised in this order. A WxH equal to the original becomes "original".
        // A size below the min height becomes the last offered output. Any other size that is not
        // offered becomes window if window is offered, or else "1920x1080".
        List<String> outputs = Arrays.asList(renderOutputs());
        if (out == null) out = "";
        int[] orig = renderOriginal();
        int[] p = size(out);
        boolean original = out.equals("original") || (p != null && p[0] == orig[0] && p[1] == orig[1]);
        if (original) out = "original";
        else if (p != null && p[1] < renderMin()) out = outputs.get(outputs.size() - 1);
        else if (!outputs.contains(out)) out = outputs.contains(window) ? window : "1920x1080";
        int chosen = RENDER_PCT_DEFAULT;
        // A percentage not in RENDER_PCTS, including -1 for unset, becomes 50.
        for (int allowed : RENDER_PCTS) if (allowed == pct) chosen = pct;
        // With quality unset, quality is on only when the output is the original and the
        // percentage was also unset; otherwise quality == 1 turns it on. For example, output
        // 1280x720 with quality -1 gives performance.
        boolean q = quality < 0 ? original && pct < 0 : quality == 1;
        return new Render(out, chosen, q);
    }

    /**
     * Always three lines in this order; the output may be the token "original".
     */
    static List<String> renderEnv(Render r) {
        return List.of("DM_WINDOW_SIZE=" + r.out, "DM_RENDER_PCT=" + r.pct,
                "DM_GFX_QUALITY=" + (r.quality ? "quality" : "performance"));
    }

    /** Output height of a setting, 0 for the original size. */
    int renderOutH(Render r) {
        // Returning 0 lets callers tell the original output apart from any real height.
        return r.out.equals("original") ? 0 : renderOut(r.out)[1];
    }

    /** {output height, percentage, quality} that changed from current to
     *  next, -1 for each unchanged value; null when nothing changed. */
    int[] renderLive(Render current, Render next) {
        // From 1920x1080@50/performance to 1920x1080@67/performance the result is {-1, 67, -1}. A
        // change to the original output reports height 0, which differs from -1.
        if (next.equals(current)) return null;
        return new int[] {
            next.out.equals(current.out) ? -1 : renderOutH(next),
            next.pct == current.pct ? -1 : next.pct,
            next.quality == current.quality ? -1 : next.quality ? 1 : 0};
    }

    /** The internal render size of a setting. */
    int[] renderSize(Render r) {
        // "original" resolves to the original size, so it scales like any other output. 33 is an
        // integer third with no even rounding, and 67 and 50 are exact fractions. For example,
        // 1920x1080 at 67 gives 1280x720, and at 59 gives 1132x638.
        int[] out = renderOut(r.out);
        if (r.pct == 100) return out;
        if (r.pct == 33) return new int[] {out[0] / 3, out[1] / 3};
        int num = r.pct == 67 ? 2 : r.pct == 50 ? 1 : r.pct;
        int den = r.pct == 67 ? 3 : r.pct == 50 ? 2 : 100;
        return new int[] {even(out[0], num, den), even(out[1], num, den)};
    }

    /** v * num / den rounded to the nearest even value, at least 2. */
    private static int even(int v, int num, int den) {
        // Adding den before dividing by 2·den rounds v·num/den to the nearest even value, with
        // halves rounding up. For 1080·59/100 = 637.2: (63720+100)/200 = 319, times 2 gives 638.
        // The long keeps the product from overflowing.
        long rounded = ((long) v * num + den) / (den * 2L) * 2L;
        return rounded < 2L ? 2 : (int) rounded;
    }

    /** Whether switching to next needs a restart: its render size exceeds
     *  what the running setting's pool holds, or, with nothing running, its
     *  pool differs from the last setting's. */
    boolean renderRestartNote(Render next, Render running, Render last, boolean scaled) {
        // A profile without tiers never asks for a restart. With tiers
        // 1500=1920x1080/2000=2560x1440, a running pool of 1500 holds up to 1920x1080, so a next
        // setting of 2560x1440@100 needs a restart.
        if (renderTiers().length == 0) return false;
        if (running != null) {
            int[] cap = renderPoolCap(renderPool(running, scaled));
            int[] need = renderSize(next);
            return need[0] > cap[0] || need[1] > cap[1];
        }
        // With nothing running, the pools are compared; without a last setting there is nothing to
        // compare, so the result is false.
        return last != null && renderPool(last, scaled) != renderPool(next, scaled);
    }

    /** The pool size for a render setting: the first tier whose size holds
     *  the render size, else the default pool. */
    int renderPool(Render r, boolean scaled) {
        String[] tiers = renderTiers();
        int defaultPool, rowThreshold;
        // A default pool that is not a number makes the result 0. rowThreshold is set here only so
        // it is definitely assigned; a missing row threshold leaves it 0.
        try { defaultPool = Integer.parseInt(renderField(4)); rowThreshold = 0; }
        catch (NumberFormatException e) { return 0; }
        try { rowThreshold = Integer.parseInt(renderField(6)); } catch (NumberFormatException e) {}
        int[] need = renderSize(r);
        int[] base = renderCap();
        // The tier loop runs only when the render size exceeds the base cap, and it starts from
        // the last tier so that a size no tier holds still gets the largest one.
        int t = need[0] > base[0] || need[1] > base[1] ? tiers.length - 1 : -1;
        // Example with base 1280x720 and tiers 1920x1080 then 2560x1440: 2560x1440@100 fails tier
        // 0, fits tier 1, and takes pool 2000.
        for (int j = 0; t >= 0 && j < tiers.length; j++) {
            int[] tc = size(tiers[j].substring(tiers[j].indexOf('=') + 1));
            if (tc != null && need[0] <= tc[0] && need[1] <= tc[1]) { t = j; break; }
        }
        // An output at least as tall as the row threshold gets the first tier even when it fits
        // the base cap, so 2560x1440@50 with threshold 1440 takes pool 1500.
        if (rowThreshold > 0 && renderOut(r.out)[1] >= rowThreshold && t < 0) t = 0;
        // When unscaled, the first tier replaces the default pool, so 1920x1080@50 gets pool 1500
        // unscaled and the default 1000 when scaled.
        if (!scaled && t < 0 && tiers.length > 0) t = 0;
        return t >= 0 ? Integer.parseInt(tiers[t].substring(0, tiers[t].indexOf('='))) : defaultPool;
    }

    /** The largest render size a pool holds. */
    int[] renderPoolCap(int pool) {
        int[] applied = renderCap();
        for (String tier : renderTiers()) {
            int eq = tier.indexOf('=');
            if (eq > 0 && pool >= Integer.parseInt(tier.substring(0, eq)))
                applied = size(tier.substring(eq + 1));
        }
        return applied;
    }

    /** Whether any shipped profile carries a resolution setting. */
    static boolean anyResolution() {
        // Calling all() here parses the shipped table if it has not been parsed yet.
        for (Profile game : all()) if (game.hasResolution()) return true;
        return false;
    }

    /**
     * Splits on '\n' only. The -1 limit keeps trailing empty columns, so indexes stay fixed. Rows
     * with fewer than five cells, or whose first cell is not sixteen upper-case hex digits, are
     * skipped. An empty name falls back to the title id.
     */
    static List<Profile> parse(String table) {
        List<Profile> profiles = new ArrayList<>();
        for (String line : table.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 5 || !f[0].matches("[0-9A-F]{16}")) continue;
            int shaderTotal = 0;
            try {
                shaderTotal = Integer.parseInt(f[2]);
            } catch (NumberFormatException e) {
                // unknown count stays 0
            }
            Profile p = new Profile(f[0], f[1].isEmpty() ? f[0] : f[1], shaderTotal, f[3], f[4],
                    f.length > 5 ? f[5] : "", f.length > 6 ? f[6] : "");
            p.delta = f.length > 7 ? f[7] : "";
            p.stamp = f.length > 8 ? f[8] : "";
            p.resolution = f.length > 9 ? f[9] : "";
            p.romfsChecks = f.length > 10 ? f[10] : "";
            if (f.length > 11 && !f[11].isEmpty()) p.gpuTs = f[11];
            p.window = f.length > 12 ? f[12] : "";
            p.decoupled = f.length > 13 && f[13].equals("1");
            p.drs = f.length > 14 && f[14].equals("1");
            try {
                // Only this column and the shader count parse numbers; a bad cell resets the value
                // to 0 and does not drop the row.
                p.fpsLimit = f.length > 15 && !f[15].isEmpty() ? Math.max(0, Integer.parseInt(f[15])) : 0;
            } catch (NumberFormatException e) {
                p.fpsLimit = 0;
            }
            p.dlss = f.length > 16 && f[16].equals("1");
            p.presentOnly = f.length > 17 && f[17].equals("1");
            p.steps = f.length > 18 && f[18].equals("1");
            p.vegetationDetail = f.length > 19 && f[19].equals("1");
            p.options = parseOptions(f.length > 20 ? f[20] : "");
            p.scenes = f.length > 21 ? f[21] : "";
            p.presets = f.length > 22 ? f[22] : "";
            p.skipLayers = f.length > 23 ? f[23] : "";
            p.recommend = f.length > 24 ? f[24] : "";
            p.variants = f.length > 25 ? f[25] : "";
            p.presetFrom = f.length > 26 ? f[26] : "";
            p.linkPlay = f.length > 27 && f[27].equals("1");
            p.cameraAspects = f.length > 28 ? f[28] : "";
            profiles.add(p);
        }
        // Callers get an immutable list, so the cached set in all() cannot be changed through it.
        return Collections.unmodifiableList(profiles);
    }

    /** One panel state: the output size, the render percentage and the
     *  quality setting. */
    static final class Render {
        /**
         * Value type compared by all three fields, which is what renderLive relies on to detect
         * "nothing changed"; out must be non-null because equals and hashCode call its methods.
         */
        final String out; final int pct; final boolean quality;
        Render(String out, int pct, boolean quality) {
            this.out = out; this.pct = pct; this.quality = quality;
        }
        @Override public boolean equals(Object o) {
            return o instanceof Render && ((Render) o).out.equals(out)
                    && ((Render) o).pct == pct && ((Render) o).quality == quality;
        }
        @Override public int hashCode() {
            // Uses the same three fields as equals, so equal settings always hash alike.
            return out.hashCode() * 31 + pct * 2 + (quality ? 1 : 0);
        }
        @Override public String toString() {
            // For example "1920x1080@50/performance".
            return out + "@" + pct + (quality ? "/quality" : "/performance");
        }
    }

    /**
     * The lock makes concurrent first callers parse once, and every caller then shares the same
     * list.
     */
    static synchronized List<Profile> all() {
        if (all == null) all = parse("040074A01BF12000\tDonkey Kong Bananza\t22852\t5dd843bed8d1\t458752 main=e25c90c1c136638885659fd55bf8a03b sdk=18265daea2105b31f25346adfbbd09b5\trequired|ram_gib|10|Memory: the game keeps 6-8 GB in use while playing, which a phone with less than about 12 GB cannot give it;degraded|ram_gib|14|Memory: tested on a 16 GB phone only, with less, Android may stop the game when memory runs short;required|feature.geometryShader|1|Geometry shaders: the terrain is drawn with them, without them those draws are skipped;required|feature.shaderStorageImageWriteWithoutFormat|1|Storage image writes without a format: most of the game's compute and effect shaders use them;required|feature.shaderStorageImageReadWithoutFormat|1|Storage image reads without a format: some of the game's shaders use them;required|feature.shaderDrawParameters|1|Shader draw parameters: every vertex shader of the game reads them;degraded|feature.bufferDeviceAddress|1|Buffer device addresses: two of the game's shaders read memory through them;degraded|feature.shaderInt64|1|64-bit integers in shaders: two of the game's shaders use them;required|feature.textureCompressionBC|1|BC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|feature.textureCompressionASTC_LDR|1|ASTC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|limit.maxComputeSharedMemorySize|11904|Compute shared memory: the game's largest compute shader takes 11,904 bytes\tplayable\t0035e16073bf=46,6257cc4482ac=0,bdedc945dff0=48,d64f157175fd=72\t6257cc4482ac:9006c308086a65120a30cf510c0b01223a23f5714e453c11f4ab1396fd76087f:5c8f626fb911c23df8ef943e24f3ce2d567effd72130e31fc5b4ee86714e0621\twindow\tSystem/RegionLangMask.txt|4|main\tsegment\t\t1\t1\t\t\t\t\t\t\t\t\t\t\t\t\t\t21:9,4:3,10:9,1:1\n0400C3F00006E000\tMario Kart World\t11604\ta2e9850bf2ce\t0 @1.8.0 main=d00e4f399e411d0613aa8d26b1c02fef subsdk0=746302f49f095cfca3d2188423c2bd77 subsdk1=8dec9c0b1bed821364e77b10a07b9a28 sdk=7a68b13d88183767fb9c7babffe89f3d\trequired|ram_gib|14|Memory: the game needs a 16 GB phone (14 GiB reported), 12 GB phones run out of memory;degraded|limit.maxComputeSharedMemorySize|49152|Compute shared memory: 168 of the game's compute shaders take 48 KiB, more than this GPU's limit, and what that leaves out is not measured yet;required|feature.textureCompressionBC|1|BC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|feature.textureCompressionASTC_LDR|1|ASTC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;degraded|sparse.residencyImages|1|Sparse residency images: without them the large texture arrays are dense images that start at a coarser level (lower detail near the camera, more memory);degraded|sparse.format.bc6h|1|Sparse BC6H textures: the large BC6H texture arrays start at a coarser level (lower detail near the camera);degraded|sparse.format.astc8x8|1|Sparse ASTC 8x8 textures: the large ASTC texture arrays start at a coarser level (lower detail near the camera)\tplayable\t0035e16073bf=66,6257cc4482ac=0,bdedc945dff0=68,d64f157175fd=101\t6257cc4482ac:9e2c7ba76698d09f8a7fd82474d3e70764c4c415399f11e6e6a86dfe58269ab7:403fd3dcf75a58b5e026fa04a744033db0d2e516fa055d133c7f92252d662141\tscale:2560x1440=1/console,1920x1080=0/handheld,1280x720=2/handheld\tSystem/RegionLangMask.txt|4|main\tsubmission\t\t\t\t\t\t\t1\t\t\t\t\t\t\t\t\t\t21:9,4:3,10:9,1:1\n0400486024DEC000\tThe Legend of Zelda: Ocarina of Time\t42848\t0a7aeafde2d0\t131072 main=e0f3ccfaf50065ae4ea01eb5aeb13b1a subsdk0=b0110087a7b339ef74588d3bd0b4dd5d sdk=1643a838814f9c10c696f930ed681e7f\t\tbring-up\t0035e16073bf=2674,6257cc4482ac=0,72c5210a46e5=2676,c3a177c4698f=2697\t6257cc4482ac:1e6f18380445690104721b7b85d5f0989ab5d935c51c6224ab4984f960c5279b:3064e8341ad2187b04526f66265d00076d5c24c19cb79425c5391825a3fd41e5\tscale:original=1/console,2560x1440=1/console,1920x1080=0/handheld,1280x720=2/handheld\t\tsegment\t\t\t\t60\t\t\t1\t1\tDM_OOT_MAX_RESOLUTION|\u6700\u5927\u5206\u8fa8\u7387|\u8ba9 3D \u573a\u666f\u4fdd\u6301\u5b8c\u6574\u5c3a\u5bf8\uff1a\u66f4\u6e05\u6670\uff0c\u4f46 GPU \u8d1f\u62c5\u66f4\u91cd\u3002\u5efa\u8bae\u914d\u5408\u300c\u5206\u8fa8\u7387 \u203a \u8d28\u91cf\u300d\u4f7f\u7528\u3002|restart|DM_OOT_TEXTURE_POOL_X2|OOT_PATCHES;DM_OOT_TEXTURE_POOL_X2|\u7eb9\u7406\u6c60 \u00d72|\u6e38\u620f\u521d\u59cb\u56fe\u5f62\u5185\u5b58\u7ffb\u500d\u3002\u300c\u6700\u5927\u5206\u8fa8\u7387\u300d\u9700\u8981\u5b83\u3002|restart||OOT_PATCHES;DM_OOT_FPS_UNLOCK|\u89e3\u9501\u5e27\u7387|\u6e38\u620f\u903b\u8f91\u8ddf\u968f\u771f\u5b9e\u65f6\u95f4\uff0c\u5e27\u7387\u53d8\u5316\u65f6\u901f\u5ea6\u4fdd\u6301\u4e0d\u53d8\u3002\u4e0d\u4f1a\u63d0\u9ad8\u5e27\u7387\u3002|restart||OOT_PATCHES;DM_VK_OQ_SPLIT_PASS|\u4fdd\u7559\u6d1e\u7a74\u5899\u4f53\uff08\u9ad8\u901a\uff09|\u4fee\u590d\u9ad8\u901a\u9a71\u52a8\u4e0b\u6b7b\u4ea1\u5c71\u5c0f\u5f84\u4e0a\u6d88\u5931\u7684\u5899\u4e0e\u5ca9\u77f3\u3002\u90e8\u5206\u673a\u578b\u4f1a\u591a\u8017 GPU \u65f6\u95f4\uff0c\u770b\u5230\u7a7a\u6d1e\u53ef\u4ee5\u8bd5\u8bd5\u3002\u5bf9 Turnip \u65e0\u6548\u3002|restart||\t720p|Fixed 0.6133|0.6133|fixed;720p-min|At least 0.6133 (dynamic)|0.6133|floor;540p|Fixed 0.46875|0.46875|fixed;480p|Fixed 0.4167|0.4166667|fixed;360p|Fixed 0.3125|0.3125|fixed\tquality|\u8d28\u91cf|1920x1080|default|0|1920|1080|measured;medium|\u5747\u8861|1920x1080|fixed|720|1920|1080|measured;performance|\u6027\u80fd|1280x720|fixed|540|1280|720|measured\t5684f5e658eda176,47eb514f6d5e9faf\tdriver.id=8,driver.version>=0x80320000|driver=system;any|res_preset=performance vegetation=off\t\tbalanced=medium;max-performance=performance\t\t21:9,4:3,10:9,1:1\n0400A3A01EE4C000\tPokemon Pokopia\t8161\tc456869c588b\t655360 main=76a489f3bd3642fa5e18bd83d32c98ba subsdk0=9646a69cb1024ba919fddaa4265e6bc5 sdk=cc7da00d672399efe7958790d17fae39\t\tplayable\t0035e16073bf=0,31b81e5c07ac=8128,6257cc4482ac=0,bdedc945dff0=0,d64f157175fd=3397,e1df98a9c83c=26\t6257cc4482ac:196d12b3e6a7fa5c5fd76bdb389c5dcade8268f052140bbf21f43e2a5dd99be0:78efe7100bedd738c73a8b5befc0210f2f0372e8d2db80902824c2b5a35b50b9\twindow\t\tsubmission\t\t\t\t60\t\t1\t\t\t\t\t\t\t\t\t\t1\t\n0400380020056000\tSplatoon Raiders\t27192\t061982ba7482\t65536 main=663c2e087a083f05307f229dfc4042d5 subsdk0=07e685d1c23a77a389fd205288ae904c sdk=41d4de4a3b78214ad20c896960df0e5e\t\tbring-up\t0035e16073bf=47,6257cc4482ac=0,c3a177c4698f=49\t6257cc4482ac:7eb421eae8ddeee4ec5dd2be81b74d55c960a680e03054114b8bf8f745fb8675:305df04ccde39912980de6bc3f9b5d929507fe04bbf14caec1108c80450e132c\tscale:2560x1440=1/console,1920x1080=0/handheld,1280x720=2/handheld\t\tsegment\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n04007EF01F8AE000\tFire Emblem Fortune's Weave\t16888\t58328bffa1aa\t131072 main=db93b0125f4850601d61c3edde012f8e subsdk2=7d73f8e808341683306a4425a4989ed5 sdk=5b1602f3a2965f44ab13124cadbdf148\t\tplayable\t6257cc4482ac=0\t6257cc4482ac:42c6d931fab337d430aba98c93d52e0bcaafcd692e0a29836bf89a57941cdfee:3c50fcbca46443ac9ddfa69d854afd39e6c7d98f4bc7b2faa547eed7879ad3f5\trender:720:2048x1152:1280x720:1008:1536=1920x1080/2048=2560x1440:1440\t\tsubmission\t1920x1080\t\t\t\t1\t\t\t\t\t\t\t\tdriver.id=8,driver.version&0xffc00000=0x80000000,driver.version&0x3ff000<0x320000|driver=18;any|upscaler=fsr3\t43=4:3\t\t\t\n0400E88025B1A000\tStar Fox\t2856\t5966a1156394\t131072 main=a7730d0f74d168d90422354c8317f76f subsdk0=593524e167fecd3c7a42a184c9da3963 subsdk3=973102ab6bb2be3dc4f0c3a4c9e7e1c4 sdk=41d4de4a3b78214ad20c896960df0e5e\t\tbring-up\t\t\t\t\tsubmission\t\t\t\t\t1\t\t\t\t\ts060|60%: 3D up to 1152x648|0.6|arg|-render_resolution_scale_console=0.6 -render_resolution_scale_handheld=0.6;s075|75%: 3D up to 1440x810|0.75|arg|-render_resolution_scale_console=0.75 -render_resolution_scale_handheld=0.75;s100|100%: 3D up to 1920x1080|1.0|arg|-render_resolution_scale_console=1.0 -render_resolution_scale_handheld=1.0;nodynres|The game's 50%, no dynamic resolution: 3D 960x540|-|arg|-no_render_dynres_enabled\t\t\t\t\t\t\t");
        return all;
    }

    /** Profile for a title id, or null when the shipped set does not
     *  carry it. */
    static Profile of(String titleId) {
        // Linear scan with an exact, case-sensitive match; the first profile with that id is
        // returned.
        for (Profile p : all()) if (p.titleId.equals(titleId)) return p;
        return null;
    }

    /** The first shipped profile. */
    static Profile first() { return all().get(0); }

    /** The message shown when this app does not ship the title, or null
     *  when it does. */
    static String missing(String titleId, String title) {
        // A shipped title gives null. Otherwise the Chinese message uses the title, or a generic
        // phrase when the title is null, empty or just the id.
        if (of(titleId) != null) return null;
        return "本版应用不含 "
                + (title == null || title.isEmpty() || title.equals(titleId) ? "此游戏" : title)
                + " (" + titleId + "）。请安装包含它的版本。";
    }

    String supported() {
        // One buildName per buildMap entry, in table order, joined with " or ".
        java.util.List<String> names = new java.util.ArrayList<>();
        for (long id : buildMap().keySet()) names.add(buildName(id));
        return "本应用支持 " + name + " (" + titleId + ") " + String.join(" or ", names) + " 而已。";
    }

    /** The build names for the support table. */
    String supportedShort() {
        // Prefers each build's display version and falls back to the versionName text.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (long id : buildMap().keySet()) {
            String disp = display(id);
            names.add(disp != null ? disp : versionName(id));
        }
        return String.join(" or ", names);
    }

    /** One readable build name: the display name, then the update number
     *  with the main module hash prefix beside it. */
    String buildName(long id) {
        // The main module hash is cut to 16 characters and an ellipsis is added. With a display
        // version, the update number (or base-game text for 0) and the hash go in parentheses;
        // without one, only the hash is added to versionName.
        String disp = display(id), signature = buildMap().getOrDefault(id, Map.of()).get("main");
        String sigs = signature == null ? "" : "main " + signature.substring(0, Math.min(16, signature.length())) + "…";
        return disp != null
                ? disp + " (" + (id == 0 ? "基础游戏，版本 0" : "更新 " + id) + (sigs.isEmpty() ? "" : ", " + sigs) + ")"
                : versionName(id) + (sigs.isEmpty() ? "" : " (" + sigs + ")");
    }

    /** The display version an update number maps to, null when the table
     *  does not record one. */
    String display(long id) {
        // Items are ';'-separated with space-separated fields, such as "3 @1.2.0 main=ab". The
        // first item with a matching number and an "@" field gives its text after '@'.
        for (String item : builds.split(";")) {
            String[] fields = item.trim().split(" ");
            if (fields.length > 1 && fields[0].equals(String.valueOf(id)))
                for (String field : fields)
                    if (field.startsWith("@"))
                        return field.substring(1);
        }
        return null;
    }

    /** Builds a profile checks: update number -> module hashes */
    Map<Long, Map<String, String>> buildMap() {
        // A LinkedHashMap keeps table order. Items without a numeric first field are skipped, and
        // fields without '=' (such as "@1.2.0") are ignored. For example "0 @1.2.0 main=AB sdk=CD"
        // gives {0: {main: ab, sdk: cd}}, with hashes lowercased.
        Map<Long, Map<String, String>> builds = new LinkedHashMap<>();
        for (String item : this.builds.split(";")) {
            String[] fields = item.trim().split(" ");
            if (fields.length < 2 || !fields[0].matches("\\d+")) continue;
            Map<String, String> modules = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                int split = fields[i].indexOf('=');
                if (split > 0)
                    modules.put(fields[i].substring(0, split), fields[i].substring(split + 1).toLowerCase(Locale.ROOT));
            }
            builds.put(Long.parseLong(fields[0]), modules);
        }
        return builds;
    }

    /** A launch option, named by its runtime env switch. */
    public static final class Option {
        /**
         * The constructors turn null into "", so equals, hashCode and toString never meet null
         * fields.
         */
        public final String env;
        public final String label;
        public final String description;
        public final boolean live;
        /** Env name of an option this one pulls in when enabled, or empty. */
        public final String implies;
        /** Construction fixup marker required for the option, or empty. */
        public final String needs;

        public Option(String env, String label, String description, boolean live,
                      String implies, String needs) {
            this.env = env != null ? env : "";
            this.label = label != null ? label : "";
            this.description = description != null ? description : "";
            this.live = live;
            this.implies = implies != null ? implies : "";
            this.needs = needs != null ? needs : "";
        }

        /**
         * Builds an option with no implies and no needs.
         */
        public Option(String env, String label, String description, boolean live) {
            this(env, label, description, live, "", "");
        }

        /** Whether this option pulls another on when enabled. */
        public boolean hasImplies() { return !implies.isEmpty(); }
        /**
         * True when the option names a fixup marker it depends on.
         */
        public boolean hasNeeds() { return !needs.isEmpty(); }
        /** The env line the runtime reads: the switch set to 1. */
        public String envLine() { return env + "=1"; }
        /**
         * An option without a needs marker is always supported; otherwise the marker must be
         * flagged in dir's manifest.
         */
        public boolean isSupported(File dir) {
            return needs.isEmpty() || hasFixupMarker(dir, needs);
        }

        @Override
        public boolean equals(Object o) {
            // Compares all six fields, matching hashCode below.
            if (this == o) return true;
            if (!(o instanceof Option)) return false;
            Option p = (Option) o;
            return live == p.live && env.equals(p.env) && label.equals(p.label)
                    && description.equals(p.description) && implies.equals(p.implies)
                    && needs.equals(p.needs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(env, label, description, live, implies, needs);
        }

        @Override
        public String toString() {
            // Writes live or restart and appends implies and needs as "key=value" parts only when
            // they are set.
            return env + "|" + label + "|" + description + "|" + (live ? "live" : "restart")
                    + (hasImplies() ? "|implies=" + implies : "")
                    + (hasNeeds() ? "|needs=" + needs : "");
        }
    }

    /**
     * 0 gives the base-game text; any other number gives the update text followed by that number.
     */
    static String versionName(long build) { return build == 0 ? "基础游戏" : "更新 " + build; }

}
