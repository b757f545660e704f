/*
 * Derives a short build-kind word from a release tag and a nightly name. The other helpers consume
 * that word, so they expect what of returns, including the empty string for a plain build.
 */
package dev.daltavik.android;

import java.util.Locale;

/** Reads the kind word a tag or nightly name carries. Pure text work. */
final class BuildKind {
    private BuildKind() {}

    /** {@code "preview"} when the tag ends in {@code -preview}; otherwise the
     *  nightly name when it is one of {@code preview}, {@code hotfix},
     *  {@code critical} or {@code major}; empty for anything else. */
    static String of(String tag, String nightlyName) {
        String tag2 = tag == null ? "" : tag.trim().toLowerCase(Locale.ROOT);
        // A preview tag wins over any nightly name: tag "v2.0-preview" with name "hotfix" gives
        // "preview".
        if (tag2.endsWith("-preview")) return "preview";
        // Names are trimmed and lower-cased, so " Hotfix " yields "hotfix"; any other word, such
        // as "beta", yields empty.
        String n = nightlyName == null ? "" : nightlyName.trim().toLowerCase(Locale.ROOT);
        return (n.equals("preview") || n.equals("hotfix") || n.equals("critical")
                || n.equals("major")) ? n : "";
    }

    /** The part of a tag before its first dash: {@code v1.0.1} for both
     *  {@code v1.0.1} and {@code v1.0.1-preview}. */
    static String base(String tag) {
        int dash = tag.indexOf('-');
        // The test is dash > 0, not >= 0, so a tag that starts with a dash, such as "-x", comes
        // back whole instead of as an empty string.
        return dash > 0 ? tag.substring(0, dash) : tag;
    }

    /** True when the kind is a hotfix ("hotfix" or "critical"). */
    static boolean isHotfix(String kind) {
        return "hotfix".equals(kind) || "critical".equals(kind);
    }

    /** The log note for a build kind: {@code ", hotfix build"} and the like;
     *  empty for a plain build and for "major". */
    static String logNote(String kind) {
        // kind must not be null; of never returns null, so its result can be passed straight in.
        if (kind.isEmpty() || kind.equals("major")) return "";
        return ", " + kind + " build";
    }
}
