package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A profile's recommendations for this phone: rules joined by {@code ;}, each
 * {@code conditions|assignments}. Conditions are {@code any} or comma-joined tests that must all
 * hold, {@code fact[&mask]op number} on {@code driver.id} / {@code driver.version} with op
 * {@code =}, {@code >=} or {@code <} and hex or decimal numbers; assignments are space-separated
 * {@code setting=value}. For each setting the first matching rule that names it wins.
 */
final class Recommend {
    private Recommend() {}

    /** Recommended upscaler values of a DLSS game, parallel to {@link DlssTune#MODE_NAMES}. */
    static final String[] DLSS_MODES = {"gsr2", "fsr1", "bilinear", "fsr3"};
    /** Recommended upscaler values, parallel to {@link GameUpscaler#MODES}. */
    static final String[] UPSCALERS = {"nearest", "bilinear", "fsr1", "native", "sgsr1"};
    /** Recommended dynamic-resolution values, parallel to {@link Prefs#DRS_NAMES}. */
    static final String[] DRS_VALUES = {"off", "80", "70", "60", "50", "40", "30"};

    /** The facts the rules test; {@link #keep} stores only these. */
    private static final String[] FACTS = {"driver.id", "driver.version"};

    /** One setting of a game: its current value and the recommended one (null none). */
    static final class State {
        final String setting, label, current, recommended;
        /** Whether the game holds its own value of this setting. */
        final boolean own;

        State(String setting, String label, String current, boolean own, String recommended) {
            this.setting = setting;
            this.label = label;
            this.current = current;
            this.own = own;
            this.recommended = recommended;
        }

        /** The game's own value differs from the recommendation. */
        boolean changed() {
            return own && recommended != null && !recommended.equals(current);
        }
    }

    /** One test of a rule: a fact, masked, compared with a number. */
    private static final class Test {
        final String fact, op;
        final long mask, value;

        Test(String fact, long mask, String op, long value) {
            this.fact = fact;
            this.mask = mask;
            this.op = op;
            this.value = value;
        }

        boolean holds(Map<String, String> facts) {
            String raw = facts == null ? null : facts.get(fact);
            if (raw == null) return false;
            long v;
            try {
                v = Long.decode(raw.trim()) & mask;
            } catch (NumberFormatException e) {
                return false;
            }
            return op.equals("=") ? v == value : op.equals(">=") ? v >= value : v < value;
        }
    }

    /** One rule: its tests (empty for {@code any}) and what it assigns. */
    static final class Rule {
        final List<Test> tests = new ArrayList<>();
        final Map<String, String> assign = new LinkedHashMap<>();

        boolean matches(Map<String, String> facts) {
            for (Test t : tests) if (!t.holds(facts)) return false;
            return true;
        }
    }

    /** The rules of a recommend column; a rule that does not parse is left out. */
    static List<Rule> parse(String text) {
        List<Rule> rules = new ArrayList<>();
        if (text == null) return rules;
        for (String part : text.split(";")) {
            int bar = part.indexOf('|');
            if (bar < 0) continue;
            Rule r = new Rule();
            String cond = part.substring(0, bar).trim();
            try {
                if (!cond.equals("any"))
                    for (String t : cond.split(",")) r.tests.add(test(t.trim()));
            } catch (RuntimeException e) {
                continue;
            }
            for (String a : part.substring(bar + 1).trim().split("\\s+")) {
                int eq = a.indexOf('=');
                if (eq > 0) r.assign.put(a.substring(0, eq), a.substring(eq + 1));
            }
            rules.add(r);
        }
        return rules;
    }

    private static Test test(String t) {
        String op = t.contains(">=") ? ">=" : t.contains("<") ? "<" : "=";
        int at = t.indexOf(op);
        if (at <= 0) throw new IllegalArgumentException(t);
        String left = t.substring(0, at).trim();
        long mask = -1L;
        int amp = left.indexOf('&');
        if (amp >= 0) {
            mask = Long.decode(left.substring(amp + 1).trim());
            left = left.substring(0, amp).trim();
        }
        return new Test(left, mask, op, Long.decode(t.substring(at + op.length()).trim()));
    }

    /** The recommended values for a driver with these facts, by setting. */
    static Map<String, String> values(List<Rule> rules, Map<String, String> facts) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Rule r : rules)
            if (r.matches(facts))
                for (Map.Entry<String, String> e : r.assign.entrySet())
                    out.putIfAbsent(e.getKey(), e.getValue());
        return out;
    }

    /** The driver the rules want on a phone whose system driver has these facts; null none. */
    static String driver(List<Rule> rules, Map<String, String> system) {
        return values(rules, system).get("driver");
    }

    /**
     * The wanted driver as a choice: ":system" for "system"; for a driver id, the system driver
     * when it has that id, else the global choice when it is an installed driver with that id,
     * else the newest installed one with it; an installed folder name as itself. Null when no
     * driver fits.
     */
    static String resolveDriver(String wanted, Map<String, String> system,
            Map<String, Map<String, String>> installed, String global) {
        if (wanted == null) return null;
        if (wanted.equals("system")) return ":system";
        if (installed.containsKey(wanted)) return wanted;
        if (wanted.equals(fact(system, "driver.id"))) return ":system";
        if (installed.containsKey(global) && wanted.equals(fact(installed.get(global), "driver.id")))
            return global;
        String best = null;
        long bestVersion = Long.MIN_VALUE;
        for (Map.Entry<String, Map<String, String>> e : installed.entrySet()) {
            if (!wanted.equals(fact(e.getValue(), "driver.id"))) continue;
            long v;
            try {
                v = Long.decode(fact(e.getValue(), "driver.version"));
            } catch (RuntimeException ex) {
                v = -1;
            }
            if (best == null || v > bestVersion) {
                best = e.getKey();
                bestVersion = v;
            }
        }
        return best;
    }

    private static String fact(Map<String, String> facts, String key) {
        String v = facts == null ? null : facts.get(key);
        return v == null ? null : v.trim();
    }

    /** The facts worth storing from a driver's readiness report, as k=v lines ("" none). */
    static String keep(String raw) {
        Map<String, String> f = Readiness.facts(raw);
        StringBuilder s = new StringBuilder();
        for (String k : FACTS)
            if (f.containsKey(k) && !f.get(k).isEmpty()) s.append(k).append('=').append(f.get(k)).append('\n');
        return s.toString();
    }

    /**
     * The system driver's facts as GLES tells them: a Qualcomm {@code V@major.minor} version
     * gives driver id 8 and the version as Vulkan reports it (512.major.minor). Other drivers
     * give nothing.
     */
    static String glFacts(String vendor, String version) {
        if (vendor == null || version == null || !vendor.toLowerCase(Locale.ROOT).contains("qualcomm"))
            return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("V@(\\d+)\\.(\\d+)").matcher(version);
        if (!m.find()) return "";
        long v = (512L << 22) | (Long.parseLong(m.group(1)) & 0x3FF) << 12 | (Long.parseLong(m.group(2)) & 0xFFF);
        return "driver.id=8\ndriver.version=0x" + Long.toHexString(v) + "\n";
    }

    /** Index of a recommended value in a value list, -1 when absent. */
    static int index(String[] values, String value) {
        if (value == null) return -1;
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /** An on/off recommendation as a boolean; {@code def} when there is none. */
    static boolean bool(String value, boolean def) {
        if ("on".equals(value)) return true;
        if ("off".equals(value)) return false;
        return def;
    }

    static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /**
     * A recommended frame cap: "own" (the game's own rate) is 0, a number is itself; null when
     * there is none. A paced game's 60 is its no-cap 0.
     */
    static Integer cap(String value, boolean limited) {
        if (value == null) return null;
        if (value.equals("own")) return 0;
        try {
            int fps = Integer.parseInt(value.trim());
            return limited && fps >= 60 ? 0 : fps;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A cap as a recommended value: "own" for none (0 or below), else the number. */
    static String capName(int cap, boolean limited) {
        return cap <= 0 ? "own" : String.valueOf(cap);
    }

    /** A setting's name. */
    static String label(String setting) {
        switch (setting) {
            case "res_preset": return "分辨率";
            case "driver": return "GPU 驱动";
            case "upscaler": return "放大方式";
            case "hold60": return "锁定 60 帧";
            case "fps_cap": return "帧率上限";
            case "drs": return "动态分辨率";
            case "vegetation": return "完整植被";
            case "skip_layers": return "关闭隐藏图层";
            default: return setting;
        }
    }

    /** How many settings the game holds apart from their recommendation. */
    static int changedCount(List<State> states) {
        int n = 0;
        for (State s : states) if (s.changed()) n++;
        return n;
    }

    /** The line saying how many settings differ; null for none. */
    static String changedLine(int n) {
        return n <= 0 ? null : n + " 项设置与推荐不同。";
    }

    /** The recommended values, named by {@code name}, joined; null when nothing is recommended. */
    static String line(List<State> states, BiFunction<String, String, String> name) {
        List<String> parts = new ArrayList<>();
        for (State s : states)
            if (s.recommended != null) parts.add(name.apply(s.setting, s.recommended));
        return parts.isEmpty() ? null : String.join(" · ", parts);
    }

    /** A row's tag: "已改动" when it differs, "推荐" when it is at the recommendation, else null. */
    static String tag(State s) {
        if (s.changed()) return "已改动";
        return s.recommended != null && s.recommended.equals(s.current) ? "推荐" : null;
    }

    /** The per-game preference keys that hold a setting's own value. */
    static List<String> prefKeys(String setting, boolean dlss) {
        switch (setting) {
            case "res_preset": return List.of("res_preset", "window", "scene_res");
            case "driver": return List.of("gpu_driver");
            case "upscaler": return List.of(dlss ? "dlss_mode" : "ndsr_choice2");
            case "fps_cap": return List.of("fps_cap");
            case "drs": return List.of("drs2");
            case "vegetation": return List.of("full_vegetation");
            case "skip_layers": return List.of("vk_skip_layers");
            case "hold60": return List.of("hold60");
            default:
                if (setting.startsWith("option.")) return List.of("opt_" + setting.substring(7));
                return Collections.emptyList();
        }
    }
}
