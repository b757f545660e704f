/*
 * Turns the tail of a host log into a verdict and a short text report. rules() and noise() parse
 * tab-separated table text into Row lists, which are handed to the constructor. readTail, feedText
 * or direct calls push each line through feed. feed updates per-instance state: stage flags, rule
 * hits keyed by table index, normalised error groups, the last twelve lines, and the first native
 * or Java crash. verdict must run after feeding, since it combines that state with an exit record
 * from the caller. render prints the same state and redacts the lines it shows. Lines shaped like
 * keys are counted and dropped before any other step.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Digests the tail of a host log into a verdict and a short text report.
 * Rule and noise tables are loaded from tab-separated assets.
 */
final class LogDigest {

    static final String RULES_ASSET = "digest/log_rules.tsv";
    static final String NOISE_ASSET = "digest/log_noise.tsv";
    /**
     * docUrl appends a row's doc column to this value as is, so the separator between the two
     * comes from this value.
     */
    static final String DOCS_BASE = "https://code.example/someone/project/src/branch/android/";
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; readTail reads whatever tail it is given.
     */
    static final long TAIL_BYTES = 2L * 1024 * 1024;
    /**
     * render lists at most this many error groups and folds the rest into a "+N" line.
     */
    static final int MAX_GROUPS = 15;
    /**
     * Cap on distinct keys in both groups and expected. Past it, a new error line only raises
     * untracked, and a new expected key only raises expectedN.
     */
    static final int TRACK_GROUPS = 4000;
    /**
     * Code-point limit used by the one-argument redact.
     */
    static final int CUT = 200;

    // exit reasons, as reported by Android for the last run
    private static final int R_EXIT_SELF = 1;
    private static final int R_SIGNALED = 2;
    private static final int R_LOW_MEMORY = 3;
    private static final int R_CRASH = 4;
    private static final int R_CRASH_NATIVE = 5;
    private static final int R_ANR = 6;
    private static final int R_RESOURCES = 9;

    // UNICODE_CHARACTER_CLASS is only used off Android.
    private static final int FLAGS = "The Android Project".equals(System.getProperty("java.vendor"))
            ? 0 : Pattern.UNICODE_CHARACTER_CLASS;
    // A line that looks key-bearing gets dropped whole.
    static final Pattern KEY_LINE = Pattern.compile(
            "(?i)key\\w*[\\s=:\"'\\[\\],]*[0-9a-fA-F]{32,}", FLAGS);
    /**
     * Second key shape: a key-ish word, then "=" or ":", an optional quote, then 32 or more hex
     * digits ending at a word boundary.
     */
    static final Pattern KEY_LINE2 = Pattern.compile(
            "(?i)(?:title|master|prod|common|aes|kek|rights)[\\w ]*[=:]\\s*\"?[0-9a-fA-F]{32,}\\b", FLAGS);
    private static final String HEX = "[0-9a-fA-F]";
    /**
     * redact replaces each run of 32 or more hex digits with one "<hex>", however long the run is.
     */
    private static final Pattern HEX_RUN = Pattern.compile(HEX + "{32,}");
    /**
     * Finds any 32 consecutive hex digits, so it also hits longer runs. keyLike uses it as a cheap
     * gate before the two key shapes.
     */
    private static final Pattern HEX_LONG = Pattern.compile(HEX + "{32}");

    // content redaction: home/install paths and 32+ hex runs can appear in a kept line.
    private static final Pattern[] PATHS = {
        // Android path forms first (more specific), then the generic homes.
        Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/Android/data/[\\w.]+/files", FLAGS),
        Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/files", FLAGS),
        Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/cache", FLAGS),
        Pattern.compile("/data/app/[^\\s/]*/[\\w.]+-[^\\s/]+/", FLAGS),
        Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/", FLAGS),
        Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}/", FLAGS),
        Pattern.compile("/(?:Users|home)/[^\\s/]+", FLAGS),
    };
    /**
     * PATH_REP[i] replaces the matches of PATHS[i], so both arrays must keep the same length and
     * order. For example, "/storage/emulated/0/Android/data/a.b/files/x" becomes the first
     * replacement followed by "/x", before the generic sdcard form can take its prefix.
     */
    private static final String[] PATH_REP = {
        "<应用文件>", "<应用内部>", "<应用缓存>", "<apk>/",
        "<sdcard>/", "<sd card>/", "~",
    };
    /**
     * Empty when the property is unset, and redact then skips the home replacement.
     */
    private static final String HOME = System.getProperty("user.home", "");

    // grouping normalisation, most specific first.
    private static final Pattern[] NORM = {
        Pattern.compile("(?:/[\\w.~@+%=,-]+)+/?", FLAGS),
        Pattern.compile("\\b0x[0-9a-fA-F]+\\b", FLAGS),
        Pattern.compile("\\b(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{6,}\\b", FLAGS),
        Pattern.compile("\\d+(?:\\.\\d+)?", FLAGS),
        Pattern.compile("\\s+", FLAGS),
    };
    /**
     * NORM_REP[i] replaces the matches of NORM[i], and the order matters. "0x1f" becomes "#"
     * through the 0x pattern; if the digit pattern ran first, it would split it into "#x#f".
     */
    private static final String[] NORM_REP = {"<path>", "#", "#", "#", " "};

    // Startup stage markers, in order.
    private static final Pattern[] STAGES = {
        Pattern.compile("^\\[nxlaunch\\] (env |arg |hooks: )", FLAGS),
        Pattern.compile("^\\[dm\\] build: commit ", FLAGS),
        Pattern.compile("^\\[dm\\] thread slots: ", FLAGS),
        Pattern.compile("^\\[dm\\] (stubs=|sdk: NintendoSDK )", FLAGS),
        Pattern.compile("^\\[dm\\] (>>> nnosInitialize|guest AS )", FLAGS),
        Pattern.compile("^\\[dm\\] >>> nnMain", FLAGS),
        Pattern.compile("^\\[dm\\] \\[nvn\\] device API ", FLAGS),
        Pattern.compile("^\\[dm\\] (\\[nvn\\] (frame \\d+:|frame interval up to|timing up to)|"
                + "\\[vk\\] fps: |\\[longframe\\] frame )", FLAGS),
        Pattern.compile("^\\[dm\\] \\[mark\\] frame ", FLAGS),
    };

    /**
     * Every alternative contains one of errorLine's prefilter substrings, so the prefilter never
     * rejects a line this pattern would accept.
     */
    private static final Pattern ERROR_RX = Pattern.compile(
            "\\[RED\\]|\\bFATAL |CRASH sig=|terminating due to|Abort message|Fatal signal", FLAGS);
    /**
     * Error lines matching this are counted in expected, not in groups.
     */
    private static final Pattern EXPECTED_RX = Pattern.compile(
            "not yet on (?:Android|Vulkan)", FLAGS);
    /**
     * Group 1 is the signal number; group 2 is the rest of the line, which CRASH_FIELD scans.
     */
    private static final Pattern CRASH_RX = Pattern.compile(
            "^\\[dm\\] CRASH sig=(\\d+)(.*)$", FLAGS);
    /**
     * For example, " addr=0x0 pc=main+0x1c sp=..." yields addr "0x0" and pc "main+0x1c".
     */
    private static final Pattern CRASH_FIELD = Pattern.compile(
            "\\b(addr|pc|lr|sp)=(\\S+)", FLAGS);
    /**
     * Captures the token after a bracketed signed offset, e.g. "[+16]main+0x40" yields
     * "main+0x40".
     */
    private static final Pattern STACK_SCAN = Pattern.compile(
            "\\[[+-]\\d+\\](\\S+)", FLAGS);
    /**
     * A module name plus a lowercase hex offset, such as "subsdk3+0x1f0"; uppercase hex digits do
     * not match.
     */
    private static final Pattern GAME_MOD = Pattern.compile(
            "^(main|sdk|subsdk\\d*|rtld)\\+0x[0-9a-f]+$", FLAGS);
    // banner of an uncaught Java exception
    private static final Pattern JAVA_CRASH_RX = Pattern.compile(
            "\\[RED\\] crash: uncaught exception on thread (.+?)，游戏进程结束", FLAGS);

    /** One table row. */
    static final class Row {
        /**
         * Noise rows keep their note in cause and leave kind, meaning and doc empty.
         */
        final String id, kind, regex, cause, meaning, doc;
        final Pattern rx;

        Row(String id, String kind, String regex, String cause, String meaning, String doc) {
            this.id = id; this.kind = kind; this.regex = regex;
            this.cause = cause; this.meaning = meaning; this.doc = doc;
            // Compiled once per row. A malformed regex throws PatternSyntaxException here, so
            // loading the table fails.
            this.rx = Pattern.compile(regex, FLAGS);
        }
    }

    /**
     * Per-rule tally: the number of matching lines, the first and last line numbers, and the first
     * matching line as read.
     */
    static final class Hit {
        int count;
        int first;
        int last;
        String example;
    }

    /** A [RED]/error line group keyed by its normalisation. */
    static final class Group {
        /**
         * first and last are line numbers as counted by feed; render prints them as a range.
         */
        int count;
        int first;
        int last;
        String example; // first member, unredacted
    }

    /** First crash seen: the CRASH line, its fields, the lines before it, and the backtrace that follows. */
    static final class Crash {
        /**
         * Null when the signal did not parse; pc, lr and addr stay null when their fields are
         * absent.
         */
        Integer sig;
        String pc;
        String lr;
        String addr;
        int line;
        String text;
        /**
         * Up to twelve earlier lines with noise rows filtered out; render prints only the last
         * three.
         */
        final List<Object[]> before = new ArrayList<>(); // {int line, String text}
        /**
         * At most eight tokens, taken from the first "[dm] bt:" line inside the wait window.
         */
        List<String> bt = new ArrayList<>();
        List<String> stackScan = new ArrayList<>();
    }

    /** First uncaught Java exception and the redacted crash lines after it. */
    static final class Java {
        /**
         * Line number of the banner; trace lines are taken only after it.
         */
        int line;
        String thread;
        final List<String> trace = new ArrayList<>();
    }

    /** Outcome of a run. */
    static final class Verdict {
        /**
         * kind is the key that verdict picks; label and sentence are display text, and sentence
         * may be null.
         */
        String kind;
        String label;
        String sentence;
        String rule;
        String cause;
        String meaning;
        String doc;
        /**
         * First hit line of the attached rule, or 0 when no rule is attached.
         */
        int line;

        /** Absolute docs URL for {@code doc}, or null. */
        String docUrl() {
            return (doc == null || doc.isEmpty()) ? null : DOCS_BASE + doc;
        }
    }

    /**
     * Row order matters: search and firstRule return the earliest matching row.
     */
    final List<Row> rules;
    final List<Row> noise;

    /**
     * Set by readTail to the file's base name and printed in the report header.
     */
    String name = "";
    /**
     * Size of the whole file, not of the tail; render uses it for the MB figure.
     */
    long bytes;
    /**
     * Lines seen so far, dropped key lines included. After feed's first step it is the current
     * line's number, and readTail seeds it so numbers match the file.
     */
    int n;
    int droppedKeys;

    /**
     * Holds the last twelve non-key lines. Each line is added after it has been processed, so
     * crash() sees only earlier lines.
     */
    final ArrayDeque<Object[]> before = new ArrayDeque<>(); // {int line, String text}
    /**
     * stage[i] becomes true once STAGES[i] matches at the start of some line; the flags are never
     * reset.
     */
    final boolean[] stage = new boolean[STAGES.length];
    /**
     * Number of lines that contain the graceful-exit marker; any positive count allows normal_exit
     * late in verdict's order.
     */
    int graceful;
    /**
     * Insertion order keeps groups in order of first appearance, and render lists them in that
     * order.
     */
    final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
    /**
     * Error lines that needed a new group after TRACK_GROUPS was reached.
     */
    int untracked;
    /**
     * Counts every expected-stub line, including those whose key was not stored.
     */
    int expectedN;
    final HashMap<String, Integer> expected = new HashMap<>();
    final Map<Integer, Hit> hits = new HashMap<>(); // index in `rules` -> hit
    Crash crash;
    Java java;
    /**
     * Number of later lines still to inspect for a backtrace and stack scan; 0 means not waiting.
     */
    int crashWait;
    /**
     * Counts every CRASH line, including those after the first one, which is the only one parsed.
     */
    int crashN;

    /**
     * Load tab-separated table text: blank and "#" lines are skipped, the
     * first remaining line must start with {@code cols}, and each later line
     * becomes a row. Six columns make a rule row, otherwise a noise row.
     */
    static List<Row> table(String tsv, String... cols) {
        List<Row> out = new ArrayList<>();
        int no = 0;
        boolean header = false;
        // The -1 limit keeps trailing empty strings. no counts every physical line, so the header
        // error names the true line.
        for (String l : tsv.split("\n", -1)) {
            no++;
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] f = l.split("\t", -1);
            if (!header) {
                for (int i = 0; i < cols.length; i++) {
                    // The header must start with cols, and extra header columns are allowed. Text
                    // with only blank and "#" lines never sees a header and returns an empty list.
                    if (i >= f.length || !f[i].equals(cols[i])) {
                        throw new IllegalArgumentException(
                                "line " + no + ": header is not " + String.join(" ", cols));
                    }
                }
                header = true;
                continue;
            }
            String[] v = new String[cols.length]; // absent fields are empty
            for (int i = 0; i < v.length; i++) {
                v[i] = i < f.length ? f[i] : "";
            }
            // Only the six-column rule layout fills every field. The three-column noise layout
            // maps regex to regex and note to cause.
            out.add(cols.length == 6
                    ? new Row(v[0], v[1], v[2], v[3], v[4], v[5])
                    : new Row(v[0], "", v[1], v[2], "", ""));
        }
        return out;
    }

    static List<Row> rules(String tsv) {
        return table(tsv, "id", "kind", "regex", "cause", "meaning", "doc");
    }

    static List<Row> noise(String tsv) {
        return table(tsv, "id", "regex", "note");
    }

    /** First row matching {@code line}, or -1. */
    static int search(List<Row> rows, String line) {
        // Linear scan in table order, so when several rows match, the earliest wins.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).rx.matcher(line).find()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the cheap 32-hex gate first, then either key shape. A line with "key=" and 32 hex
     * digits is dropped, while a bare hash with no key word passes the gate, matches neither shape
     * and is kept.
     */
    static boolean keyLike(String line) {
        return HEX_LONG.matcher(line).find()
                && (KEY_LINE.matcher(line).find() || KEY_LINE2.matcher(line).find());
    }

    /** Cut to at most {@code limit} code points. */
    private static String cut(String s, int limit) {
        // String length is an upper bound on code points, so short strings skip the count.
        // offsetByCodePoints ends the cut on a code point boundary, so no surrogate pair is split.
        return s.length() > limit && s.codePointCount(0, s.length()) > limit
                ? s.substring(0, s.offsetByCodePoints(0, limit)) : s;
    }

    /** Strip trailing CR and LF characters. */
    private static String rstripNl(String s) {
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == '\r' || s.charAt(e - 1) == '\n')) {
            e--;
        }
        return s.substring(0, e);
    }

    /**
     * Redact a kept line: replace the home directory and app/storage paths,
     * collapse any long hex run, then cut to {@code limit} code points,
     * ending in "…" when cut.
     */
    static String redact(String line, int limit) {
        String s = line;
        // "/" is skipped because replacing it would turn every slash into "~". An empty home is
        // skipped because replacing "" inserts "~" between every character.
        if (!HOME.isEmpty() && !HOME.equals("/") && s.contains(HOME)) {
            s = s.replace(HOME, "~");
        }
        // Every path pattern needs a slash, so lines without one skip the loop.
        if (s.indexOf('/') >= 0) {
            for (int i = 0; i < PATHS.length; i++) {
                // quoteReplacement makes the replacement literal, so "$" and "\" are not read as
                // group references.
                s = PATHS[i].matcher(s).replaceAll(Matcher.quoteReplacement(PATH_REP[i]));
            }
        }
        // Trailing CR/LF is stripped first, so line terminators do not count toward the limit.
        s = HEX_RUN.matcher(rstripNl(s)).replaceAll("<hex>");
        // With limit 200, a 250-code-point line is cut to 199 points plus "…", giving exactly 200.
        // A line of 200 points is kept whole.
        return s.codePointCount(0, s.length()) <= limit ? s : cut(s, limit - 1) + "…";
    }

    static String redact(String line) {
        return redact(line, CUT);
    }

    /** The grouping key: variable tokens collapsed, surrounding whitespace trimmed. */
    static String normalise(String line) {
        String s = line;
        // For example, "[RED] load /a/b.so failed 0x1f at 12.5s" becomes "[RED] load <path> failed
        // # at #s".
        for (int i = 0; i < NORM.length; i++) {
            s = NORM[i].matcher(s).replaceAll(NORM_REP[i]);
        }
        // Inner whitespace runs are already single spaces; strip removes what is left at the ends.
        return s.strip();
    }

    /**
     * Whether a line counts as an error line. The substring checks are a
     * cheap prefilter before {@link #ERROR_RX}.
     */
    static boolean errorLine(String line) {
        return (line.contains("[RED]") || line.contains("FATAL") || line.contains("CRASH")
                || line.contains("terminating") || line.contains("Abort")
                || line.contains("Fatal")) && ERROR_RX.matcher(line).find();
    }

    /**
     * Takes the tables as given. Counters start at zero and are never reset, so one instance
     * digests one log.
     */
    LogDigest(List<Row> rules, List<Row> noise) {
        this.rules = rules;
        this.noise = noise;
    }

    /** Digest one line. Key lines are dropped and only counted. */
    void feed(String raw) {
        // Counted before the key check, so dropped lines still advance the numbering.
        n++;
        final String line = rstripNl(raw);
        if (keyLike(line)) {
            droppedKeys++;
            return;
        }
        // Runs before crash() below, so a CRASH line is never scanned as its own backtrace; only
        // the lines after it are.
        if (crashWait > 0) {
            crashMore(line);
        }
        for (int i = 0; i < STAGES.length; i++) {
            // lookingAt anchors at the start of the line, matching the ^ in each pattern.
            if (!stage[i] && STAGES[i].matcher(line).lookingAt()) {
                stage[i] = true;
            }
        }
        if (line.contains("正常退出")) {
            graceful++;
        }
        // Only the first matching rule is credited, so one line adds to one hit at most.
        int r = search(rules, line);
        if (r >= 0) {
            Hit h = hits.get(r);
            if (h == null) {
                h = new Hit();
                h.first = n;
                h.example = line;
                hits.put(r, h);
            }
            h.count++;
            h.last = n;
        }
        // CRASH lines also match ERROR_RX, so they are grouped here as well as parsed below.
        if (errorLine(line)) {
            error(n, line);
        }
        // The branches exclude each other: a CRASH line is never also taken as a Java banner or
        // trace line.
        if (line.startsWith("[dm] CRASH sig=")) {
            crash(n, line);
        } else if (line.contains("uncaught exception on thread") && java == null) {
            Matcher m = JAVA_CRASH_RX.matcher(line);
            if (m.find()) {
                java = new Java();
                java.line = n;
                java.thread = m.group(1);
            }
        } else if (java != null && java.trace.size() < 8 && line.contains("[RED] crash: ")
                && n > java.line) {
            // 13 is the length of "[RED] crash: ", so only the text after the marker is kept. It
            // is redacted now because the raw line is not stored.
            java.trace.add(redact(line.substring(line.indexOf("[RED] crash: ") + 13)));
        }
        // Added last, so when crash() runs, the ring holds the twelve lines before the CRASH line
        // and not the line itself.
        before.addLast(new Object[]{n, line});
        if (before.size() > 12) {
            before.removeFirst();
        }
    }

    /**
     * Expected stubs and other error lines use separate maps and separate key cuts: 160 and 400
     * code points. Only the other error lines keep line numbers and an example.
     */
    private void error(int no, String line) {
        if (EXPECTED_RX.matcher(line).find()) {
            expectedN++;
            String nk = cut(normalise(line), 160);
            // A new expected key past the cap is still counted in expectedN but not stored, so
            // render's expected group count can be lower than the real one.
            if (expected.size() >= TRACK_GROUPS && !expected.containsKey(nk)) {
                return;
            }
            expected.merge(nk, 1, Integer::sum);
            return;
        }
        String nk = cut(normalise(line), 400);
        Group g = groups.get(nk);
        if (g == null) {
            // Once the cap is reached, existing groups still grow, and lines needing a new group
            // only raise untracked.
            if (groups.size() >= TRACK_GROUPS) {
                untracked++;
                return;
            }
            g = new Group();
            g.first = no;
            g.example = line;
            groups.put(nk, g);
        }
        g.count++;
        g.last = no;
    }

    /**
     * Counts every CRASH line but parses only the first.
     */
    private void crash(int no, String line) {
        crashN++;
        if (crash != null) {
            return;
        }
        Crash c = new Crash();
        String rest = "";
        Matcher m = CRASH_RX.matcher(line);
        // lookingAt fails when "sig=" is not followed by digits. sig then stays null and rest
        // stays empty, so no fields are read.
        if (m.lookingAt()) {
            c.sig = Integer.valueOf(m.group(1));
            rest = m.group(2);
        }
        Matcher f = CRASH_FIELD.matcher(rest);
        while (f.find()) { // last duplicate wins
            switch (f.group(1)) {
                case "pc": c.pc = f.group(2); break;
                case "lr": c.lr = f.group(2); break;
                case "addr": c.addr = f.group(2); break;
                default: break; // sp is matched and discarded
            }
        }
        c.line = no;
        c.text = line;
        // Snapshot taken now; lines read later never enter c.before.
        for (Object[] e : before) {
            // keep only the lines before the crash that aren't known noise
            if (search(noise, (String) e[1]) < 0) {
                c.before.add(e);
            }
        }
        crash = c;
        // look for the backtrace and stack scan in the next lines
        crashWait = 80;
    }

    /**
     * Decrements the window on each non-key line after the crash, so at most 80 lines are
     * inspected. bt and stackScan are each filled once, from the first line of their kind.
     */
    private void crashMore(String line) {
        crashWait--;
        Crash c = crash;
        if (c == null) {
            crashWait = 0;
            return;
        }
        if (line.startsWith("[dm] bt:") && c.bt.isEmpty()) {
            // 8 is the length of "[dm] bt:"; tokens after the eighth are ignored.
            for (String t : line.substring(8).trim().split("\\s+")) {
                if (!t.isEmpty() && c.bt.size() < 8) {
                    c.bt.add(t);
                }
            }
        } else if (line.startsWith("[dm] stack scan") && c.stackScan.isEmpty()) {
            Matcher m = STACK_SCAN.matcher(line);
            // find() runs before the size test, so the loop stops once six entries are kept.
            while (m.find() && c.stackScan.size() < 6) {
                c.stackScan.add(m.group(1));
            }
        }
        // Once both are filled, later lines stop paying for this check.
        if (!c.bt.isEmpty() && !c.stackScan.isEmpty()) {
            crashWait = 0; // both filled: stop waiting
        }
    }

    /**
     * Read a log's tail and digest it line by line. Malformed UTF-8 is
     * replaced rather than faulting, so a log with stray bytes still
     * yields a verdict.
     */
    void readTail(File file, long tail) throws IOException {
        name = file.getName();
        long size = file.length();
        bytes = size;
        // For example, a size of 5,000,000 and a tail of 2,097,152 give an offset of 2,902,848. A
        // file no larger than the tail is read whole from 0.
        long offset = Math.max(0, size - tail);
        byte[] data;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (offset > 0) {
                // drop the first, partial, line
                raf.seek(offset - 1);
                int ch = raf.read();
                while (ch >= 0 && ch != (int) '\n') { offset++; ch = raf.read(); }
                // No newline remains in the tail, so nothing is read.
                if (ch < 0) offset = size;
            }
            data = new byte[(int) (size - offset)];
            raf.seek(offset);
            raf.readFully(data);
        }
        // The first line fed is numbered n + 1, e.g. 40,000 newlines before the offset make it
        // L40001.
        n = offset > 0 ? countNewlines(file, offset) : 0;
        feedText(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Reads the first upTo bytes in 64 KiB chunks and counts '\n' bytes. A file that ends early
     * just ends the count.
     */
    private static int countNewlines(File file, long upTo) throws IOException {
        int count = 0;
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            long left = upTo;
            while (left > 0) {
                // min keeps the last read from going past upTo.
                int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (r < 0) break;
                for (int i = 0; i < r; i++) if (buf[i] == '\n') count++;
                left -= r;
            }
        }
        return count;
    }

    /**
     * Feed text line by line: "\n", "\r\n", and a lone "\r" all end a line,
     * and the terminator is not part of the line.
     */
    void feedText(String text) {
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            while (end < length && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            // An empty span between two terminators is fed as an empty line, e.g. "a\n\nb" feeds
            // "a", "", "b". A final terminator adds no empty line, because the loop ends at
            // length.
            feed(text.substring(start, end));
            start = end;
            // A CR followed by an optional LF, so "\r\n" ends one line, not two.
            if (start < length && text.charAt(start) == '\r') {
                start++;
                if (start < length && text.charAt(start) == '\n') {
                    start++;
                }
            } else if (start < length) {
                start++; // '\n'
            }
        }
    }

    // ---- verdict ---------------------------------------------------------

    /** First rule of {@code kind} with a hit, in table order, or -1. */
    private int firstRule(String kind) {
        // Table order, not log order: the earliest row of the kind wins, even when a later row
        // matched earlier in the log.
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).kind.equals(kind) && hits.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * null becomes "", so the contains checks in verdict need no null test.
     */
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** Name what the log and the exit record show. */
    Verdict verdict(Map<String, String> state, int exitReason, int status, String exitDesc,
            boolean background) {
        // st is null when the map has no "state" entry, and each equals test is written to accept
        // that.
        String st = state.get("state");
        String desc = lower(exitDesc);
        int drv = firstRule("driver");
        int oom = firstRule("oom");
        int fatal = firstRule("fatal");
        int hang = firstRule("hang");
        // Set either by the low-memory reason code or by any of these words in the lower-cased
        // description.
        boolean memExit = exitReason == R_LOW_MEMORY
                || desc.contains("lmk") || desc.contains("内存不足")
                || desc.contains("lowmemory") || desc.contains("oom");
        // A native crash line in the log, a "native" state or a native-crash exit reason each
        // count as a death.
        boolean died = crash != null || "native".equals(st) || exitReason == R_CRASH_NATIVE;
        Verdict v = new Verdict();
        int rule;

        // 10, 11, 15, 16: exit reasons for a user stop or a package change
        if ("stopped".equals(st)
                || exitReason == ExitNotice.USER_REQUESTED
                || exitReason == ExitNotice.USER_STOPPED
                || exitReason == ExitNotice.PACKAGE_STATE_CHANGE
                || exitReason == ExitNotice.PACKAGE_UPDATED) {
            set(v, "stopped", "玩家已停止", null);
            // A stop wins over every later test, so no rule is attached even if the log has hits.
            // For example, a log with a driver hit and a stopped state still gives "stopped".
            rule = -1;
        } else if (drv >= 0) {
            set(v, "driver_lost", "驱动丢失", "GPU 驱动无响应，游戏不得不关闭。");
            rule = drv;
        } else if ("java".equals(st) || exitReason == R_CRASH || java != null) {
            set(v, "java_crash", "崩溃（应用）", "应用出错，不得不关闭游戏。");
            rule = firstRule("crash");
        } else if (died && hang >= 0 && crash != null && crash.sig != null && crash.sig == 14) {
            // a crash on signal 14 with a hang rule hit counts as a hang
            set(v, "hang", "无响应（看门狗）", rules.get(hang).cause);
            rule = hang;
        } else if (died) {
            // Within a death, an oom rule beats a fatal rule, and a fatal rule beats a plain
            // crash.
            if (oom >= 0) {
                set(v, "out_of_memory", "内存不足",
                        "Android 关闭了它：手机内存不足。游玩前关闭其它应用可能有所帮助。");
                rule = oom;
            } else if (fatal >= 0) {
                set(v, "host_fatal", "host 致命错误", "游戏遇到了本应用尚无法处理的情况，因此被停止。");
                rule = fatal;
            } else {
                set(v, "crashed", "crashed", "游戏出错并崩溃。");
                rule = firstRule("crash");
            }
        } else if (hang >= 0 && rules.get(hang).id.equals("watchdog")) {
            set(v, "hang", "无响应（看门狗）", rules.get(hang).cause);
            // Reached only when no death was seen and the first hang rule in table order has the
            // id "watchdog".
            rule = hang;
        } else if ("host_exit".equals(st)) {
            // A missing rc counts as "0", which gives a normal exit.
            if ("0".equals(state.getOrDefault("rc", "0"))) {
                set(v, "normal_exit", "正常运行后退出", null);
                rule = -1;
            } else {
                set(v, "host_error", "host 错误", "游戏因错误而结束。");
                // fatal may be -1 here, which leaves no rule attached.
                rule = fatal;
            }
        } else if (memExit) {
            set(v, "out_of_memory", "内存不足",
                    background
                            ? "Android 在它处于后台时关闭了它：手机内存不足。未保存的进度已丢失。"
                            : "Android 关闭了它：手机内存不足。游玩前关闭其它应用可能有所帮助。");
            // oom may be -1 here when only the exit record shows low memory.
            rule = oom;
        } else if (exitReason == R_ANR) {
            set(v, "anr", "无响应", "Android 因它无响应而关闭了它。");
            rule = -1;
        } else if (exitReason == R_RESOURCES) {
            set(v, "killed", "被 Android 终止", "Android 因它占用手机资源过多而关闭了它。");
            rule = -1;
        } else if (exitReason == R_SIGNALED) {
            set(v, "killed", "被 Android 终止",
                    background && status == 9
                            ? "Android 在它处于后台时关闭了它：手机内存不足。未保存的进度已丢失。"
                            : status == 9
                            ? "Android 未说明原因就关闭了它。通常是内存原因：游玩前关闭其它应用可能有所帮助。"
                            : "游戏出错并崩溃。");
            // status 9 matches the kill signal number, and the sentence depends on it and on
            // background.
            rule = -1;
        } else if (fatal >= 0) {
            set(v, "host_fatal", "host 致命错误", "游戏遇到了本应用尚无法处理的情况，因此被停止。");
            rule = fatal;
        } else if (graceful > 0) {
            set(v, "normal_exit", "正常运行后退出", null);
            rule = -1;
        } else if (exitReason == R_EXIT_SELF && status != 0) {
            set(v, "host_error", "host 错误", "游戏因错误而结束。");
            rule = -1;
        } else {
            set(v, "cut_short", "日志不完整",
                    "它没说明原因就退出了：日志末尾没有退出记录"
                            + "（被外部停止，或日志被截断）。");
            rule = -1;
        }

        // Every candidate index came from firstRule, which requires a hit, so hits.get(rule) is
        // present.
        if (rule >= 0) {
            Row r = rules.get(rule);
            v.rule = r.id;
            v.cause = r.cause;
            v.meaning = r.meaning;
            v.doc = r.doc;
            v.line = hits.get(rule).first;
        }
        int stageNo = -1;
        for (int i = 0; i < stage.length; i++) {
            if (stage[i]) {
                // A stage reached later in the list sets stageNo even if earlier stages never
                // matched.
                stageNo = i + 1; // last stage reached, one-based
            }
        }
        // Applies only to cut_short logs whose highest stage reached is 1 through 7.
        if (v.kind.equals("cut_short") && stageNo > 0 && stageNo < 8) {
            v.sentence += " 它在阶段 " + (stageNo + 1) + ".";
        }
        return v;
    }

    /**
     * Leaves the rule fields for verdict to fill afterwards.
     */
    private static void set(Verdict v, String kind, String label, String sentence) {
        v.kind = kind;
        v.label = label;
        v.sentence = sentence;
    }

    /** The verdict's cause, unless it is empty or equal to {@code text}. */
    static String likely(Verdict v, String text) {
        // Also null when the verdict itself is null.
        return v != null && v.cause != null && !v.cause.isEmpty() && !v.cause.equals(text)
                ? v.cause : null;
    }

    // ---- rendering -------------------------------------------------------

    private static String fmtLines(int a, int b) {
        // For example, (12, 12) gives "L12" and (12, 40) gives "L12–L40".
        return "L" + a + (b != a ? "–L" + b : "");
    }

    /** The text report: verdict, crash, error groups and rule hits. */
    String render(Verdict v) {
        StringBuilder o = new StringBuilder();
        // bytes / 1e6 gives decimal megabytes, and Locale.ROOT keeps a dot separator, e.g.
        // 2,500,000 gives "2.5".
        o.append("== log digest: ").append(name).append(" (").append(n).append(" 行，")
                .append(String.format(Locale.ROOT, "%.1f", bytes / 1e6)).append(" MB）\n");
        o.append("-- 结论\n  ").append(v.label)
                .append(v.sentence != null ? ": " + v.sentence : "").append('\n');
        if (v.rule != null) {
            o.append("  likely cause [").append(v.rule).append(v.line > 0 ? ", L" + v.line : "")
                    .append("]: ").append(v.cause)
                    .append(v.doc != null && !v.doc.isEmpty() ? " (" + v.doc + ")" : "").append('\n');
        }
        if (crash != null || java != null) {
            o.append("-- crash\n");
            if (crash != null) {
                Crash c = crash;
                // Prints only the last three of the kept earlier lines, each redacted.
                for (int i = Math.max(0, c.before.size() - 3); i < c.before.size(); i++) {
                    o.append("  L").append(c.before.get(i)[0]).append(": ")
                            .append(redact((String) c.before.get(i)[1])).append('\n');
                }
                o.append("  L").append(c.line).append(": ").append(redact(c.text))
                        .append(crashN > 1 ? "  (+" + (crashN - 1) + " 条更多 CRASH 行）" : "")
                        .append('\n');
                // first frame inside a game module: pc, then lr, then the backtrace
                List<String> frames = new ArrayList<>();
                // pc and lr may be null; the loop below skips null and empty entries.
                frames.add(c.pc);
                frames.add(c.lr);
                frames.addAll(c.bt);
                String game = null;
                for (String f : frames) {
                    if (f != null && !f.isEmpty() && GAME_MOD.matcher(f).matches()) {
                        game = f;
                        break;
                    }
                }
                if (game != null) {
                    o.append("  first game frame: ").append(game).append('\n');
                }
                if (!c.bt.isEmpty()) {
                    o.append("  bt: ").append(String.join(" ", c.bt)).append('\n');
                }
                if (!c.stackScan.isEmpty()) {
                    o.append("  stack scan: ").append(String.join(" ", c.stackScan)).append('\n');
                }
            }
            if (java != null) {
                o.append("  L").append(java.line).append(": uncaught exception on thread ")
                        .append(java.thread).append('\n');
                for (String t : java.trace) {
                    o.append("    ").append(t).append('\n');
                }
            }
        }
        if (!groups.isEmpty() || expectedN > 0) {
            // The total counts every tracked group's lines plus the untracked lines.
            int red = untracked;
            for (Group g : groups.values()) {
                red += g.count;
            }
            int shown = Math.min(groups.size(), MAX_GROUPS);
            // For example, 20 groups plus some untracked lines give 15 shown and 6 more, so the
            // header says 21 groups.
            int more = Math.max(0, groups.size() - MAX_GROUPS)
                    + (untracked > 0 ? 1 : 0); // untracked lines count as one more group
            o.append("-- [RED] / error lines (").append(red).append(" in ")
                    .append(shown + more).append(" 个分组）\n");
            int i = 0;
            for (Group g : groups.values()) {
                // Comparing before the increment stops the loop after fifteen groups are printed.
                if (i++ == MAX_GROUPS) {
                    break;
                }
                o.append("  ×").append(g.count).append(' ')
                        .append(fmtLines(g.first, g.last)).append(": ").append(redact(g.example)).append('\n');
            }
            if (more > 0) {
                o.append("  +").append(more).append(" 个更多分组\n");
            }
            if (expectedN > 0) {
                o.append("  expected stubs (\"not yet on Android/Vulkan\"): ")
                        .append(expectedN).append(" 行，位于 ")
                        .append(expected.size()).append(" 个分组\n");
            }
        }
        List<Integer> shownRules = new ArrayList<>(hits.keySet());
        // The graceful-exit info rule is left out of the list.
        shownRules.removeIf(r -> rules.get(r).id.equals("graceful-exit") && rules.get(r).kind.equals("info"));
        shownRules.sort((x, y) -> {
            // Ordered by first hit line, so rules appear in log order.
            int c = Integer.compare(hits.get(x).first, hits.get(y).first);
            return c != 0 ? c : rules.get(x).id.compareTo(rules.get(y).id); // ties by rule id
        });
        if (!shownRules.isEmpty()) {
            o.append("-- rules\n");
            // At most twelve rules are printed; the rest are summed below.
            for (int i = 0; i < Math.min(12, shownRules.size()); i++) {
                Row r = rules.get(shownRules.get(i));
                Hit h = hits.get(shownRules.get(i));
                o.append("  [").append(r.id).append("] ").append(r.kind)
                        .append(" ×").append(h.count)
                        .append(" L").append(h.first).append(": ").append(r.cause)
                        .append(r.doc.isEmpty() ? "" : " (" + r.doc + ")").append('\n');
            }
            if (shownRules.size() > 12) {
                o.append("  +").append(shownRules.size() - 12).append(" 条更多规则\n");
            }
        }
        if (droppedKeys > 0) {
            // Only the count of dropped lines is printed, never their text.
            o.append("(").append(droppedKeys).append(" 行类似键的内容已略去）\n");
        }
        o.append("（这是启动器对日志最后 2 MB 的简要分析；对完整日志运行 "
                + "python3 scripts/log_digest.py 可得到全部分析）\n");
        return o.toString();
    }
}
