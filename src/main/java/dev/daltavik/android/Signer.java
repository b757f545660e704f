package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Official-build identity. The official signing key's SHA-256 is compiled in;
 * {@link #mark} uses it to label a build, and {@link #official} tells whether a
 * set of signing certificates is exactly the official one.
 */
final class Signer {
    private Signer() {}

    /** Official release signing certificate SHA-256 (lowercase, 64 hex). */
    static final String OFFICIAL = "ad232b1c519e8f14d1f6dbeaa2569847002714306bc93f18924dd3a7e8abe23e";

    /** Lowercase-hex SHA-256 of a byte array. */
    static String sha256(byte[] msg) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(msg);
            StringBuilder s = new StringBuilder(64);
            // Each byte becomes two hex digits, high nibble first. The mask is needed because >>
            // sign-extends negative bytes, so byte 0xAB (-85) still gives "a" then "b".
            for (byte b : d) s.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // SHA-256 always present
        }
    }

    /** True when this build is signed by the official key (a single matching cert). */
    static boolean official(String[] sigs) {
        // Only a set of exactly one certificate counts, so a set holding the official key plus
        // another is not official. A null first entry compares false, and hex case is ignored.
        return sigs != null && sigs.length == 1 && OFFICIAL.equalsIgnoreCase(sigs[0]);
    }

    /** Display label: null when {@code zh} is false; otherwise "official" or "非官方构建". */
    static String mark(boolean zh, String[] sigs) {
        // Null means "no label", which tag turns into no suffix at all.
        if (!zh) return null;
        return official(sigs) ? "official" : "非官方构建";
    }

    /**
     * First 16 hex chars of a signing-cert SHA-256 (+N for extra certs) — a short
     * identity to tell builds apart. "unknown" if unreadable.
     */
    static String shortId(String[] sigs) {
        // Needs at least 16 characters in the first entry. Three certs give the first 16 lowercase
        // chars plus "+2".
        if (sigs == null || sigs.length == 0 || sigs[0] == null || sigs[0].length() < 16) return "unknown";
        return sigs[0].substring(0, 16).toLowerCase(Locale.ROOT)
                + (sigs.length > 1 ? "+" + (sigs.length - 1) : "");
    }

    /**
     * "core · 短SHA" — core is the part of {@code buildDate} before the first '-';
     * otherwise "platform@短SHA" with a leading "android-" dropped from the platform.
     */
    static String buildId(boolean android, String buildDate, String sha, String build, String plat) {
        // Hashes longer than 7 are cut to 7, so "abcdef1234" with build "b" gives "abcdef1b".
        // "unknown" is kept whole.
        String tail = (sha.length() > 7 && !sha.equals("unknown") ? sha.substring(0, 7) : sha) + build;
        if (android) {
            int dash = buildDate.indexOf('-');
            // Requiring dash > 0 keeps the whole date when there is no '-' or it comes first. For
            // example, "r12-rc" gives "r12 · abcdef1b".
            return (dash > 0 ? buildDate.substring(0, dash) : buildDate) + " · " + tail;
        } else {
            // 8 is the length of "android-".
            if (plat.startsWith("android-")) plat = plat.substring(8);   // don't repeat the platform
            return plat + "@" + tail;
        }
    }

    /**
     * Game-page status-bar tag: app name + version, with "测试 · " before the
     * version when {@code off} is false.
     */
    static String buildTag(boolean off, String ver) {
        return "Banana Native " + (off ? "" : "测试 · ") + ver;
    }

    /** Game-page tag: base, or base + " · " + the {@link #mark} label when there is one. */
    static String tag(String base, boolean zh, String[] sigs) {
        String m = mark(zh, sigs);
        return m == null ? base : base + " · " + m;
    }
}
