package dev.daltavik.android;

import java.util.Locale;

/** The overlay's memory lines. */
final class MemText {
    private MemText() {}

    /** The resident size in bytes from /proc/self/status text, -1 when it has none. */
    static long vmRss(String status) {
        if (status == null) return -1;
        for (String line : status.split("\n")) {
            if (!line.startsWith("VmRSS:")) continue;
            String[] f = line.substring(6).trim().split("\\s+");
            try {
                return Long.parseLong(f[0]) * 1024;
            } catch (RuntimeException e) {
                return -1;
            }
        }
        return -1;
    }

    /** The app's own use. */
    static String app(long rss) {
        return "应用 " + (rss < 0 ? "--" : gb(rss)) + " GB";
    }

    /** The phone's use: used / total. */
    static String system(long total, long avail) {
        return "内存 " + gb(total - avail) + "/" + gb(total) + " GB";
    }

    private static String gb(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / (double) (1L << 30));
    }
}
