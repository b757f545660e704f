package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Texts and messages shown while a game is prepared. */
final class PrepareText {

    private PrepareText() {}

    static final String FIX_RETRY = "retry";
    static final String FIX_UPDATE = "update";
    static final String FIX_ANYWAY = "anyway";
    static final String FIX_NONE = "none";

    static final String XLATE_MISMATCH = "translator does not match the lock file: ";
    static final String XLATE_MISMATCH_TEXT = "This app build's shader translator does not match " +
            "its own tools, so retrying will not help. Install the latest release of the app, " +
            "or report this with the log from Details.";

    static final String ANYWAY_WARNING = "This goes on without the check that stopped it. " +
            "The game may not start, may crash, or may draw parts wrongly or not at all. It " +
            "has not been tested this way. Your dump and saves are not changed.";

    /** Lowercase the first letter. */
    static String lower(String s) {
        // An empty string returns as is. Locale.ROOT keeps the result the same on any device
        // language.
        return s.isEmpty() ? s : s.substring(0, 1).toLowerCase(Locale.ROOT) + s.substring(1);
    }

    /** Capitalise the first letter. */
    static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    static final class Failure {
        final String text;
        final String detail;
        final String fix;
        Failure(String text, String detail, String fix) {
            this.text = text;
            // A null detail becomes empty so callers can append or test it without a null check.
            this.detail = detail == null ? "" : detail;
            this.fix = fix;
        }
    }

    /** The message for a tool that stopped. The exit code and the log go to the detail;
     *  the text names the reading and the action. */
    static Failure toolStopped(String step, int code, String reason, String logLine) {
        // Drops a leading "[RED]" tag and its spaces so the prefix test below sees the message
        // itself. A null reason becomes empty and adds no reason line to the detail.
        String why = reason == null ? "" : reason.replaceFirst("^\\[RED\\]\\s*", "").trim();
        StringBuilder d = new StringBuilder(step).append("：退出码 ").append(code);
        if (!why.isEmpty()) d.append('\n').append(why);
        if (logLine != null) d.append('\n').append("日志：").append(logLine);
        String detail = d.toString();
        String head = step + " 已停止。";
        // The first match wins, so this prefix test runs before the looser word tests below. It is
        // made on the reason after the tag is stripped.
        if (why.startsWith(XLATE_MISMATCH)) {
            return new Failure(head + " " + XLATE_MISMATCH_TEXT, detail, FIX_UPDATE);
        }
        // Exit code 137 counts as out of memory whatever the reason text says.
        if (why.contains("MemoryError") || why.contains("内存不足") || code == 137) {
            return new Failure(head + " 手机内存不足。请关闭其它应用，然后点「重试」。",
                    detail, FIX_RETRY);
        }
        if (why.contains("空间不足") || why.contains("ENOSPC")) {
            return new Failure(head + " 存储空间已满。请先腾出空间，然后点「重试」。",
                    detail, FIX_RETRY);
        }
        if (why.contains("未生成：未写出库")) {
            return new Failure(head + " 部分着色器无法转换，因此未生成着色器库。" +
                    "「仍然尝试」会在缺少它们的情况下生成（那些部分可能不显示）。", detail, FIX_ANYWAY);
        }
        if (why.contains("不在该包中")) {
            return new Failure(head + " 你的 dump 着色器不是本应用对该游戏版本所期望的。" +
                    "若你重新 dump 了游戏，请点「重试」。", detail, FIX_RETRY);
        }
        return new Failure(head + " 请点「重试」。若再次停止，「详情」中有日志。",
                detail, FIX_RETRY);
    }

    /** The message for a step that stopped on an app error. */
    static Failure crashed(String step, String errorOnly) {
        return new Failure(step + " 因应用出错而停止。请点「重试」。若再次停止，" +
                "「详情」中有错误信息。", errorOnly, FIX_RETRY);
    }

    static Failure killed(String step, int level, String needGb) {
        return new Failure(step + " 被 Android 停止 " + level + " 次，很可能是内存不足" +
                "（最多需要 " + needGb + " GB）。请关闭其它应用，然后点「重试」。",
                "", FIX_RETRY);
    }

    /** The user's dumped shaders are not the ones the app knows. */
    static Failure shadersDiffer(String file, String differences, String detail) {
        return new Failure(
                "你的 dump 着色器不是本应用所认识的：" + file + " (" + differences +
                "）。该 dump 可能不完整或已被修改：请重新 dump 游戏并点「重试」，" +
                "或选择「仍然尝试」。", detail, FIX_ANYWAY);
    }

    /** A message with no detail and no action to offer. */
    static Failure notIncluded(String file) {
        return new Failure(file, "", FIX_NONE);
    }

    /** What a row shows once the work has stopped short. */
    static String failedText(String action, String progress, boolean sawProgress) {
        // progress is read only when sawProgress is true, so it may be null otherwise.
        if (sawProgress && !progress.isEmpty()) return progress;
        return "准备在以下步骤停止：" + lower(action) + "。请点「重试」，「详情」会说明原因。";
    }

    /** What a row's detail shows while work runs.
     *
     * @param pct   displayed percent
     * @param quiet show the remaining count and the ETA
     * @param done  items processed so far
     * @param total item count (0 = unknown)
     * @param eta   pre-formatted ETA, or null
     * @param kept  count that was up to date rather than processed
     */
    static String progressLine(long pct, boolean quiet, long done, long total, String eta, long kept) {
        StringBuilder s = new StringBuilder(String.format(Locale.getDefault(), "%d %%", pct));
        if (total > 0) {
            // Clamps at 0 when done passes total.
            if (quiet) s.append(String.format(Locale.getDefault(), "  ·  剩余 %,d 个着色器",
                    Math.max(0, total - done)));
            else if (done > 0) s.append(String.format(Locale.getDefault(), "  ·  %,d / %,d 个着色器",
                    done, total));
            else s.append(String.format(Locale.getDefault(), "  ·  %,d 个着色器待生成", total));
        } else if (kept > 0) {
            s.append("  ·  shaders up to date: nothing to translate");
        }
        // The ETA shows only in quiet mode.
        if (quiet && eta != null && !eta.isEmpty()) s.append("  ·  ").append(eta);
        // Needs a known total. With total 0 the kept count shows as the up-to-date note instead.
        if (kept > 0 && total > 0) s.append(String.format(Locale.getDefault(),
                "  ·  %,d 个未变更已保留", kept));
        return s.toString();
    }

    /** The step name with an optional note and hint. */
    static String withNote(String head, String note, String hint) {
        return head
                + (note == null || note.isEmpty() ? "" : ": " + note)
                + (hint == null || hint.isEmpty() ? "" : " · " + hint);
    }

    /** The note for a row that has had no update for a while; under a minute stays empty.
     *  Over an hour reads as hours and minutes. Counts whole minutes. */
    static String quietText(long idleSec) {
        if (idleSec < 60) return "";
        // Whole minutes. For example, 3725 s gives 62 min, which reads as "1 h 02 min"; 119 s
        // reads as "1 min".
        long min = idleSec / 60;
        if (min < 60) return " · still working, last update " + min + " min ago";
        return String.format(Locale.getDefault(),
                " · still working, last update %d h %02d min ago", min / 60, min % 60);
    }

    /** Detail text for a step that keeps results it already made. */
    static String keepText(long kept, long total) {
        StringBuilder t = new StringBuilder("Keeping the shaders already translated");
        // A kept count above total shows as total, e.g. 120 of 100 reads "100 of 100".
        if (total > 0) t.append(String.format(Locale.getDefault(),
                ": %,d of %,d", Math.min(kept, total), total));
        return t.toString();
    }

    static String countText(boolean wholeFile, long done, long total, String pct) {
        // The percentage here is the current file's, not the job's.
        String base = "";
        if (total > 0) base = String.format(Locale.getDefault(),
                wholeFile ? "%,d of %,d " + (total == 1 ? "file" : "files") : "%,d / %,d",
                done, total);
        // Only digits then "%" are used, e.g. "42%" gives "42 % of a large file". Null, "4.2%" or
        // other text is dropped.
        String cur = pct != null && pct.matches("\\d+%")
                ? pct.replace("%", " %") + " of a large file" : "";
        // With both parts set this gives, e.g., "3 of 10 files (42 % of a large file)".
        return base.isEmpty() ? cur : (cur.isEmpty() ? base : base + " (" + cur + ")");
    }

    static String stepCountText(String head, boolean byFiles, long done, long total, String pct) {
        String base = "";
        if (byFiles) {
            if (total > 0) base = String.format(Locale.getDefault(), "：%,d / %,d %s",
                    done, total, total == 1 ? "file" : "files");
        } else {
            // A lone 1 is a single item running, not progress through a count of one
            if (total > 1) base = String.format(Locale.getDefault(), " %,d / %,d", done, total);
            else if (total == 1 || done == 0) base = "";
            else base = String.format(Locale.getDefault(), " %,d", done);
        }
        String cur = pct != null && pct.matches("\\d+%")
                ? " (" + pct.replace("%", " %") + "，属于一个大文件)" : "";
        return head + base + cur;
    }

    static String needsPreparing(boolean found, boolean ready, boolean drifted) {
        // Checks run in priority order: drifted, then ready, then found.
        if (drifted) return "准备未完成。点「继续」从停止处接着进行。";
        if (ready) return "该包的游戏代码尚未处理完。「准备」会把它完成。";
        if (found) return "该包无法读取。「准备」会重新生成。";
        return "尚无包。「准备」会从你的 dump 生成一个。";
    }

    /** Finds the count line "[RED] X of the Y shaders to build are not in the package …".
     *  {X, Y} on a hit, null otherwise. */
    private static final java.util.regex.Pattern MISSING = java.util.regex.Pattern.compile(
            "^\\[RED\\] (\\d+) of the (\\d+) shaders to build are not in the package .*library is written without them");

    static long[] missingShaders(String prepareAllOutput) {
        // The pattern has no MULTILINE flag, so its "^" holds only at the start of the whole
        // output. The count line must therefore open it, and "." keeps the whole phrase on one
        // line. More than 19 digits in either count makes parseLong throw.
        java.util.regex.Matcher m = MISSING.matcher(prepareAllOutput);
        return m.find() ? new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2))} : null;
    }

    /** The Details line announcing the partial library. */
    static String missingShadersText(long missing, long total, String dir) {
        // Locale.US fixes the digit grouping whatever the device language, unlike the lines built
        // with the default locale.
        return String.format(Locale.US,
                "它的 %,d / %,d 个着色器不在该游戏版本中，因此部分内容可能不绘制。它们全部位于 %s。",
                missing, total, dir);
    }

    /** The summary's Details line: the failure text once the prepare failed, else the seed line. */
    static String failedDetail(String seedline, String failText, boolean trouble) {
        return trouble ? failText : seedline;
    }

    /** Picks the reason a tool stopped out of its output lines. */
    static final class StopReason {
        /**
         * The reason is volatile so another thread reads the latest one. inTraceback is not, so
         * line() must be fed from a single thread.
         */
        volatile String reason;

        private boolean inTraceback;
        // A Python traceback ends in a line like "module.ErrorClass: detail". The suffix
        // keeps stray prose from matching.
        private static final java.util.regex.Pattern EXC = java.util.regex.Pattern.compile(
                "^(?:[A-Za-z_][A-Za-z0-9_]*\\.)*[A-Za-z_][A-Za-z0-9_]*(?:Error|Exception|Exit|Interrupt)(?::\\s.*)?$");

        /** @return true when this line is the tool declaring itself stopped */
        boolean line(String line) {
            // A later "[RED] " line replaces an earlier reason, so the last one wins. It also ends
            // any traceback being followed.
            if (line.startsWith("[RED] ")) {
                reason = line;
                inTraceback = false;
                return true;
            }
            // A line matching EXC counts only after a traceback header, and the header must come
            // first. Capturing it still returns false.
            if (line.startsWith("Traceback (most recent call last):")) {
                inTraceback = true;
            } else if (inTraceback && EXC.matcher(line).matches()) {
                reason = line;
                inTraceback = false;
            }
            return false;
        }
    }
}
