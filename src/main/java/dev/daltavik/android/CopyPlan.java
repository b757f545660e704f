package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

/** Pure rules for copying a dump into the app's storage. */
final class CopyPlan {
    private CopyPlan() {
    }

    /** Space that must stay free beside a copy (2 GiB). */
    static final long RESERVE = 2L << 30;

    /** Where copied dumps are stored. */
    static File games(File root) {
        return new File(root, "games");
    }

    /** Whether a path lies strictly inside the games directory. */
    static boolean isCopy(File dir, String file) {
        if (file == null) {
            return false;
        }
        String prefix = games(dir).getAbsolutePath() + File.separator;
        String picked = new File(file).getAbsolutePath();
        return picked.startsWith(prefix) && picked.length() > prefix.length();
    }

    /** Whether a path lies inside the app's storage root. */
    static boolean inApp(File dir, String file) {
        if (file == null) {
            return false;
        }
        String prefix = dir.getAbsolutePath() + File.separator;
        return new File(file).getAbsolutePath().startsWith(prefix);
    }

    /** The trimmed name, or null when it is empty, "." or "..", or holds a separator or NUL. */
    static String safeName(String name) {
        if (name == null) {
            return null;
        }
        String safe = name.trim();
        return safe.isEmpty()
                || safe.equals(".")
                || safe.equals("..")
                || safe.indexOf('/') >= 0
                || safe.indexOf('\\') >= 0
                || safe.indexOf('\u0000') >= 0 ? null : safe;
    }

    /** The staging path beside a file. */
    static File partOf(File out) {
        return new File(out.getParentFile(), out.getName() + ".part");
    }

    /** Null when the payload fits beside the reserve; else a sentence naming both sides in GiB. */
    static String fits(long payload, long free) {
        if (payload + RESERVE <= free) {
            return null;
        }
        return "可用空间不足：复制需要 " + gib(payload) + " GiB 与 "
                + gib(RESERVE) + " GiB 留给「准备」与存档；" + gib(free) + " GiB 可用。";
    }

    /** Bytes as GiB to one decimal. */
    static String gib(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / (double) (1L << 30));
    }
}
