/*
 * Turns a game's declared requirements and the host's key=value device report into a list of pass,
 * warning, fail and info checks, then renders them as text. Callers parse requirements with
 * parseReqs and build the fact map with merge, which adds memory and SDK level to the host facts.
 * They then score both with evaluate against the shared HOST list and pass the checks and facts to
 * summary or report. Every minimum and reported value goes through compare, so both are read as
 * dotted numbers. The remaining helpers sift a profile's environment lines, flagging unknown DM_
 * switches with a nearest-spelling hint.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Judges whether this device can run a game: parses requirements and the
 * host's gathered facts, scores them into checks and renders the summary
 * line and the human report.
 */
final class Readiness {

    /** One shippability check, judged by {@link #evaluate}. */
    static final class Req {
        final boolean required;  // requires (FAIL) vs. recommends (WARNING)
        final String fact;       // dotted fact name, "ram_gib", or "android.sdk"
        /**
         * Lowest acceptable value, read by compare against the reported fact: "1" means present
         * for on/off facts, and "1.3" is a minimum version.
         */
        final String min;
        final String title;
        final String why;        // text after the title's ": " ("" = none)

        Req(boolean required, String fact, String min, String needIs) {
            this.required = required;
            this.fact = fact;
            this.min = min;
            // Only an ASCII colon followed by a space splits, and one at index 0 does not. For
            // example, "Memory: large levels" gives title "Memory" and why "large levels".
            int colon = needIs.indexOf(": ");
            title = colon > 0 ? needIs.substring(0, colon) : needIs;
            why = colon > 0 ? needIs.substring(colon + 2) : "";
        }
    }

    /** Host-health requirements every game shares. */
    static final List<Req> HOST = Collections.unmodifiableList(List.of(
            new Req(true, "android.sdk", "33", "Android 13 及以上：应用基于它构建"),
            new Req(true, "vk.instance", "1.3", "Vulkan 1.3 加载器：图形重放按 Vulkan 1.3 编写"),
            new Req(true, "vk.api", "1.3", "Vulkan 1.3 GPU 驱动：图形重放按 Vulkan 1.3 编写"),
            new Req(true, "queue.graphicsCompute", "1", "图形与计算队列：所有提交都走同一个这样的队列"),
            new Req(true, "feature.timelineSemaphore", "1", "时间线信号量：游戏的 fence 建立在它之上"),
            new Req(true, "feature.dynamicRendering", "1", "动态渲染：每个渲染通道都用它记录"),
            new Req(true, "ext.VK_KHR_swapchain", "1", "交换链：没有它画面无法上屏"),
            // Fail-aliased: the alias gate below passes validated map-memory
            // asks even when these report unsupported.
            new Req(true, "ext.VK_KHR_map_memory2", "1", "内存映射 2：放置式内存映射需要它"),
            new Req(true, "ext.VK_EXT_map_memory_placed", "1",
                    "放置式内存映射：游戏的 GPU 内存映射在游戏自己的地址上；没有它什么都画不出来"),
            new Req(true, "feature.memoryMapPlaced", "1",
                    "放置式内存映射：游戏的 GPU 内存映射在游戏自己的地址上；没有它什么都画不出来"),
            new Req(true, "feature.descriptorBindingSampledImageUpdateAfterBind", "1",
                    "纹理表（绑定后更新）：游戏的纹理池存放在其中"),
            new Req(true, "feature.descriptorBindingPartiallyBound", "1",
                    "纹理表（部分绑定）：游戏的纹理池存放在其中"),
            new Req(true, "feature.runtimeDescriptorArray", "1",
                    "纹理表（运行时数组）：游戏的纹理池存放在其中")
    ));

    /** Parse repeated (kind|fact|min|need_is);(...) records. */
    static List<Req> parseReqs(String s) {
        // Example: "required|ram_gib|4|Memory: large levels;degraded|ext.X|1|" yields a required
        // ram_gib check of at least 4. It also yields a recommended ext.X check whose title falls
        // back to "ext.X" because need_is is blank.
        List<Req> out = new ArrayList<>();
        if (s != null) {
            for (String rec : s.split(";")) {
                // The -1 limit keeps trailing empty fields, so a record ending in "|" still has
                // four parts. Records of any other kind, or with an empty fact or minimum, are
                // dropped without notice.
                String[] parts = rec.split("\\|", -1);
                if (parts.length >= 4
                        && (parts[0].equals("required") || parts[0].equals("degraded"))
                        && !parts[1].isEmpty() && !parts[2].isEmpty()) {
                    out.add(new Req(parts[0].equals("required"), parts[1].trim(),
                            parts[2].trim(),
                            (parts[3].trim().isEmpty() ? parts[1] : parts[3]).trim()));
                }
            }
        }
        return out;
    }

    /** Parse k=v lines into an insertion-ordered map; the first "=" splits. */
    static Map<String, String> facts(String vkinfo) {
        // Insertion order is what the report's fact dump prints; a repeated key overwrites the
        // value but keeps its first position.
        Map<String, String> m = new LinkedHashMap<>();
        if (vkinfo == null) return m;
        for (String line : vkinfo.split("\n")) {
            int i = line.indexOf('=');
            // Lines without "=", or starting with it, are skipped; a value may itself contain "=".
            if (i > 0) m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return m;
    }

    /** Compare dotted version strings numerically per component; missing and
     *  non-numeric components count 0 ("1.3" < "1.3.275"). */
    static int compare(String a, String b) {
        // Example: compare("1.3.275", "1.3") matches 1 and 3, then sets 275 against a padded 0 and
        // returns 1. A hex component "0x10" counts as 16, and the result is only ever -1, 0 or 1.
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            double x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** A decimal or 0x-prefixed hex component; a garbage value yields 0
     *  rather than an exception. */
    private static double num(String s) {
        try {
            // An empty component, a bare "0x" or a word all end in the catch and count as 0.
            return s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Host-collected facts plus the Java-side ones (memory and SDK level). */
    static Map<String, String> merge(String vkinfo, double ramGiB, int sdk) {
        Map<String, String> f = facts(vkinfo);
        // Only a null report marks facts unchecked. An empty string gives no facts and no marker,
        // so evaluate then fails the host facts as unreported instead of warning.
        if (vkinfo == null && !f.containsKey("unchecked")) {
            // No report from the host: mark the GPU features as unchecked.
            f.put("unchecked", "此版本的宿主无法报告 GPU 特性");
        }
        // These two are written after the host lines, so they always override same-named host
        // facts. Locale.ROOT keeps a dot decimal, e.g. 7.84 becomes "7.8", which compare can read.
        f.put("ram_gib", String.format(Locale.ROOT, "%.1f", ramGiB));
        f.put("android.sdk", String.valueOf(sdk));
        return f;
    }

    static final long VENDOR_QUALCOMM = 0x5143L;

    /**
     * Whether a custom GPU driver fits this device: only a Qualcomm GPU
     * vendor does. An unknown or unparsable vendor allows it.
     */
    static boolean customDriversFit(Map<String, String> facts) {
        String vendor = facts == null ? null : facts.get("gpu.vendor");
        // A missing map or a missing or blank vendor allows custom drivers.
        if (vendor == null || vendor.isEmpty()) return true;
        try {
            // Decode, not parse: accepts a 0x-prefixed hex id as well as decimal.
            return Long.decode(vendor.trim()) == VENDOR_QUALCOMM;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The loaded driver's name and version, decoded from the reported
     * {@code driver.id} and {@code driver.version}; null when the version is
     * unreadable or the driver id is not one named here.
     */
    static String driverWord(Map<String, String> facts) {
        if (facts == null) return null;
        long version;
        try {
            // Decode, not parse: the version may carry a 0x prefix.
            version = Long.decode(facts.getOrDefault("driver.version", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // For id 18 (Turnip) the version splits into three fields. Example: 4206597 has 1 in the 10 bits
        // from bit 22, 3 in bits 12 to 21 and 5 in the low 12 bits, giving "1.3.5" after the name.
        switch (facts.getOrDefault("driver.id", "").trim()) {
            case "18":
                return "Turnip " + ((version >> 22) & 0x3FF) + "."
                        + ((version >> 12) & 0x3FF) + "." + (version & 0xFFF);
            case "8":
                // The same 4206597 under id 8 gives "3.5", because the field from bit 22 up is not
                // shown.
                return "Qualcomm " + ((version >> 12) & 0x3FF) + "." + (version & 0xFFF);
            default:
                return null;
        }
    }

    /** The adapter's name, tidied: trademark marks "(TM)" / "(R)" dropped and
     *  runs of whitespace collapsed. Null when there is nothing worth naming. */
    static String gpuName(String raw) {
        if (raw == null) return null;
        // The replacements are case-sensitive, so "(tm)" stays. Example: " Foo(R)  GPU (TM) "
        // becomes "Foo GPU".
        String s = raw.replace("(TM)", "").replace("(R)", "")
                .replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? null : s;
    }

    /** The GPU line of a report - the adapter name, its Vulkan version, the
     *  driver's name, id and version, and whether that driver is the system
     *  one or a custom one. */
    static String gpu(Map<String, String> f) {
        // Without gpu.name the line only says the GPU was not reported, and the error note takes
        // precedence over the unchecked one.
        if (!f.containsKey("gpu.name")) {
            String line = "GPU 未报告";
            if (f.containsKey("error")) {
                line += " (" + f.get("error") + ")";
            } else if (f.containsKey("unchecked")) {
                line += " (" + f.get("unchecked") + ")";
            }
            return line;
        }
        // Each missing field prints as "?", and driver.info is added only when non-empty.
        StringBuilder g = new StringBuilder(f.get("gpu.name"))
                .append("，Vulkan ").append(f.getOrDefault("vk.api", "?"));
        g.append("；驱动 ").append(f.getOrDefault("driver.name", "?"));
        String dinfo = f.getOrDefault("driver.info", "");
        if (!dinfo.isEmpty()) g.append(" (").append(dinfo).append(')');
        g.append("，驱动 ID ").append(f.getOrDefault("driver.id", "?"))
         .append("，版本 ").append(f.getOrDefault("driver.version", "?"));
        // A non-empty driver.custom names the custom driver; an empty or absent one means the
        // system driver.
        String want = f.getOrDefault("driver.custom", "");
        g.append(want.isEmpty() ? "，系统驱动" : "，自定义驱动 " + want);
        return g.toString();
    }

    /** One-line verdict: the game, FAIL / WARN / PASS, the GPU, memory and
     *  SDK, then the titles of the failed and degraded checks. */
    static String summary(String game, Map<String, String> facts, List<Check> checks) {
        // Facts should come from merge, otherwise memory and SDK print as "null".
        StringBuilder s = new StringBuilder("[readiness] ").append(game).append(": ");
        // Any FAIL outranks any WARNING, and INFO checks never change the verdict.
        s.append(any(checks, Status.FAIL) ? "FAIL"
                : any(checks, Status.WARNING) ? "WARN" : "PASS");
        s.append("; ").append(gpu(facts));
        s.append("；内存 ").append(facts.get("ram_gib"))
         .append(" GiB，Android SDK ").append(facts.get("android.sdk"));
        // Only the failing and degraded titles are listed, not every requirement.
        for (Status want : new Status[]{Status.FAIL, Status.WARNING}) {
            List<Check> failing = of(checks, want);
            if (!failing.isEmpty()) {
                // Titles are joined with ", " in evaluation order, with the required group before
                // the degraded one.
                s.append("; ").append(want == Status.FAIL ? "缺失（必需）：" : "缺失（降级）：");
                String sep = "";
                for (Check c : failing) {
                    s.append(sep).append(c.title);
                    sep = ", ";
                }
            }
        }
        return s.toString();
    }

    /** Multi-line human report: GPU, memory and SDK, each check, then every fact. */
    static String report(String title, Map<String, String> facts, List<Check> checks) {
        StringBuilder s = new StringBuilder(title).append("\nGPU：");
        s.append(gpu(facts)).append("\n内存：");
        s.append(facts.get("ram_gib")).append(" GiB；Android SDK ").append(facts.get("android.sdk")).append('\n');
        // Each check prints through Check.toString, so its fix and fact fields do not appear.
        for (Check c : checks) {
            s.append(c).append('\n');
        }
        s.append("-- facts --\n");
        // Facts print in insertion order: host lines first, then ram_gib and android.sdk.
        for (Map.Entry<String, String> e : facts.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return s.toString();
    }

    /**
     * In this code INFO comes only from status(), and it affects neither the verdict nor the
     * missing-title lists.
     */
    enum Status { PASS, WARNING, FAIL, INFO }

    /**
     * fact is set only on failed requirement checks; fix is a hint keyword: "driver", "memory" or
     * null.
     */
    static final class Check {
        final String fact;
        final String title;
        final Status status;
        final String message;
        final String fix;

        Check(String title, Status status, String message, String fix) {
            this(title, status, message, fix, null);
        }

        Check(String title, Status status, String message, String fix, String fact) {
            this.fact = fact;
            this.title = title;
            this.status = status;
            this.message = message;
            this.fix = fix;
        }

        @Override
        public String toString() {
            return "[" + status + "] " + title + ": " + message;
        }
    }

    /** Score gathered facts against the host requirements plus the game's
     *  declared ones. */
    static List<Check> evaluate(Map<String, String> facts, List<Req> gameReqs) {
        List<Check> checks = new ArrayList<>();
        String error = facts.get("error"), unchecked = facts.get("unchecked");
        // Host requirements are scored first. A required host failure therefore hides a game's
        // recommendation on the same fact and any later check with the same title.
        List<Req> reqs = new ArrayList<>(HOST);
        reqs.addAll(gameReqs);
        // failedFacts holds the fact names and the title-prefixed keys of required failures.
        // emitted holds the dedup keys plus the "error" marker for the one shared GPU check.
        List<String> failedFacts = new ArrayList<>(), emitted = new ArrayList<>();
        for (Req req : reqs) {
            String reported = facts.get(req.fact);
            // Memory and android.* facts come from Java and are always present after merge, so
            // only host facts take the missing-report path.
            boolean isHostFact = !req.fact.equals("ram_gib") && !req.fact.startsWith("android.");
            // A host fact that is missing while the report carries an error or unchecked note
            // becomes one shared check: FAIL with the error, else WARNING. Host facts that are
            // present are still scored normally.
            if (reported == null && isHostFact && (error != null || unchecked != null)) {
                if (!emitted.contains("error")) {
                    emitted.add("error");
                    checks.add(error != null
                            ? new Check("GPU 特性", Status.FAIL,
                            "无法使用该 GPU 驱动（" + error + "）：游戏需要 Vulkan 1.3。", "driver")
                            : new Check("GPU 特性", Status.WARNING,
                            "未检查（" + unchecked + "）：无法确定这块 GPU 是否具备游戏所需的能力。", null));
                }
                continue;
            }
            // Example: if HOST fails ext.VK_EXT_map_memory_placed, feature.memoryMapPlaced has the
            // identical title and is skipped, so only one failure shows.
            if ((!req.required && failedFacts.contains(req.fact))
                    || failedFacts.contains("标题 " + req.title)) {
                continue; // already covered by an earlier required failure on the same fact or title
            }
            // Exact repeats of fact, minimum and title across the host and game lists yield one
            // check.
            String key = req.fact + " " + req.min + " " + req.title;
            if (emitted.contains(key)) {
                continue;
            }
            emitted.add(key);
            // compare("1", min) >= 0 limits the alias to minimums of at most 1, so a minimum of
            // "2" still goes through normal scoring.
            if ("1".equals(facts.get("memory.fdAlias"))
                    && compare("1", req.min) >= 0
                    && (req.fact.equals("ext.VK_EXT_map_memory_placed")
                    || req.fact.equals("feature.memoryMapPlaced")
                    || req.fact.equals("ext.VK_KHR_map_memory2"))) {
                // A validated exported-memory alias stands in for placed memory mapping.
                checks.add(new Check(req.title, Status.PASS,
                        "可通过经过验证的导出内存别名提供客户机地址内存（memory.fdAlias=1）。",
                        null));
                continue;
            }
            // Example: vk.api "1.3.275" against "1.3" passes and "1.2.198" fails. A non-numeric
            // report such as "yes" reads as 0 and fails a minimum of "1".
            boolean ok = reported != null && compare(reported, req.min) >= 0;
            String got = (reported == null ? "未报告" : "reports " + reported);
            if (ok) {
                checks.add(new Check(req.title, Status.PASS,
                        "已具备（" + label(req.fact) + " " + reported + "，需要 " + req.min + ").", null));
            } else {
                // Only required failures feed the suppression list; degraded failures never hide
                // later checks.
                if (req.required) {
                    failedFacts.add(req.fact);
                    failedFacts.add("标题 " + req.title);
                }
                // why gets its first letter upper-cased, which leaves non-Latin text unchanged,
                // plus a trailing ". ". fix points to memory for ram_gib and to the driver for
                // everything else.
                String why = req.why.isEmpty() ? "" : (req.why.substring(0, 1).toUpperCase(Locale.ROOT) + req.why.substring(1) + ". "), message = (req.required ? "本设备缺少它；此游戏需要它。 " : "缺失：此游戏没有它也能运行，但效果会降低。 ") + why + "(" + label(req.fact) + " " + got + "，需要 " + req.min + ")", fix = req.fact.equals("ram_gib") ? "memory" : "driver";
                checks.add(new Check(req.title, req.required ? Status.FAIL : Status.WARNING, message,
                        fix, req.fact));
            }
        }
        return checks;
    }

    /** A game's Android status as a check: WARNING for bring-up, INFO for any
     *  other status, null when playable or not given. */
    static Check status(String game) {
        // Returning null lets callers skip the check entirely; any unrecognised status is shown
        // as-is as an INFO message.
        if (game == null || game.isEmpty() || game.equals("playable")) {
            return null;
        }
        if (game.equals("bring-up")) {
            return new Check("在 Android 上的状态", Status.WARNING,
                    "此游戏在 Android 上仍在开发中：在任何手机上（包括这台）都可能退出或绘制异常。", null);
        }
        return new Check("在 Android 上的状态", Status.INFO, game, null);
    }

    /** The profile's KEY=value lines whose key is not a registry switch. */
    static String[] gameEnv(List<String> gameLines, Set<String> registry) {
        // Whole lines are kept unchanged, and only the key is trimmed for the lookup; lines
        // without "=" or with an empty key are dropped.
        List<String> acted = new ArrayList<>();
        for (String line : gameLines) {
            int eq = line.indexOf('=');
            if (eq > 0 && !registry.contains(line.substring(0, eq).trim())) {
                acted.add(line);
            }
        }
        return acted.toArray(new String[0]);
    }

    /** distinct unknown DM_* NAMES in the profile, first-seen order (dedupe
     *  per name, not per line - a switch set twice warns once). */
    static List<String> unknownSwitches(List<String> envLines, Set<String> registry) {
        List<String> unknown = new ArrayList<>();
        for (String line : envLines) {
            int eq = line.indexOf('=');
            // A line without a key yields "", which never starts with DM_, so it is skipped.
            String name = eq > 0 ? line.substring(0, eq).trim() : "";
            // Unregistered names outside the DM_ prefix are ignored here.
            if (name.startsWith("DM_") && !registry.contains(name) && !unknown.contains(name)) {
                unknown.add(name);
            }
        }
        return unknown;
    }

    /** The registry switch closest to name within a small edit distance,
     *  to the lexicographically smallest on ties - deterministic, so the
     *  warning never hesitates between two spellings. */
    static String closest(String name, Set<String> registry) {
        String best = null;
        // bestD starts at 3 as an exclusive ceiling, since a candidate must beat it, so a distance
        // of 3 is never chosen.
        int bestD = 3;
        for (String candidate : registry) {
            // Edit distance is at least the length difference, so such candidates cannot win and
            // skip the costlier computation.
            if (Math.abs(candidate.length() - name.length()) >= bestD) {
                continue;
            }
            int d = edits(name, candidate);
            // Ties keep the lexicographically smaller name whatever the set's iteration order.
            // Example: "DM_VK_DRIVR" is one insertion away from "DM_VK_DRIVER".
            if (d < bestD || (d == bestD && best != null && candidate.compareTo(best) < 0)) {
                best = candidate;
                bestD = d;
            }
        }
        return bestD <= 2 ? best : null; // 1-2 edits: typo territory, not coincidence
    }

    /** Levenshtein edit distance, two rows at a time. */
    private static int edits(String a, String b) {
        // Only two rows of length b+1 are kept: row is the previous line of the table and next the
        // one being filled, swapped after each character of a.
        int[] row = new int[b.length() + 1], next = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            next[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // The three terms are insertion, deletion and substitution, which is free on
                // matching characters. Example: "kitten" to "sitting" gives 3.
                next[j] = Math.min(Math.min(next[j - 1] + 1, row[j] + 1),
                        row[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] sw = row;
            row = next;
            next = sw;
        }
        // After the last swap, row holds the final filled line.
        return row[b.length()];
    }

    /** The standard report line for one unknown DM_* name, with a spelling
     *  hint when a registry switch is close. */
    static String unknownLine(String name, String reason, Set<String> registry) {
        // reason is the caller's note, placed in parentheses; the hint appears only when closest
        // finds a name within two edits.
        String hint = closest(name, registry);
        return "[RED] " + name + " (" + reason
                + "）不是本构建的开关：没有代码读取它"
                + (hint != null ? "；你是指 " + hint + "?" : "")
                + "（docs/env_switches.tsv 列出了这些开关）";
    }

    /** The profile's DM_VK_DRIVER= and DM_VK_HOOKDIR= lines, in profile order. */
    static String[] driverEnv(List<String> lines) {
        List<String> dm = new ArrayList<>();
        for (String l : lines) {
            // The prefix match is case-sensitive and untrimmed, so an indented or lower-case line
            // is not picked up.
            if (l.startsWith("DM_VK_DRIVER=") || l.startsWith("DM_VK_HOOKDIR=")) {
                dm.add(l);
            }
        }
        return dm.toArray(new String[0]);
    }

    private static String label(String fact) {
        // The memory label already ends in its own colon; other facts get their name plus ":",
        // giving "fact: value" in messages.
        if (fact.equals("ram_gib")) return "内存（GiB）：";
        if (fact.equals("android.sdk")) return "Android SDK";
        return fact + ":";
    }

    /** Whether any check has the given status. */
    static boolean any(List<Check> checks, Status want) {
        for (Check c : checks) {
            // Stops at the first match; an empty list gives false.
            if (c.status == want) return true;
        }
        return false;
    }

    static List<Check> of(List<Check> checks, Status want) {
        // Returns a new list in evaluation order, empty when nothing matches; summary uses it for
        // the missing titles.
        List<Check> out = new ArrayList<>();
        for (Check c : checks) {
            if (c.status == want) out.add(c);
        }
        return out;
    }
}
