/*
 * Stores a yes/no check result as a hex SHA-256 stamp plus ":1" or ":0" through caller-supplied
 * read and write functions. stamp derives the digest, keep writes format's string under a key, and
 * read fetches the stored string and accepts it through parse only when it carries the expected
 * stamp, turning runtime errors into null or false.
 */
package dev.daltavik.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** 核验结论戳:以 SHA-256 摘要为前缀,存成 "{digest}:1" 或 "{digest}:0"。 */
final class Verdict {

    private Verdict() {}

    /** 对两段文本(UTF-8,以 NUL 分隔)取 SHA-256,返回小写十六进制。 */
    static String stamp(String key, String scope) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((key + "\0" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 为平台必备算法
        }
    }

    static String format(String digest, boolean ok) { return digest + (ok ? ":1" : ":0"); }

    /** 仅 "{digest}:1"/"{digest}:0" 为有效戳,其余返回 null。 */
    static Boolean parse(String stored, String digest) {
        // A valid value is exactly the expected digest plus two characters, so a value stamped for
        // other inputs yields null.
        if (stored == null || digest == null
                || stored.length() != digest.length() + 2 || !stored.startsWith(digest)) return null;
        String suf = stored.substring(digest.length());
        if (suf.equals(":1")) return Boolean.TRUE;
        if (suf.equals(":0")) return Boolean.FALSE;
        return null;
    }

    /** 读取并解析戳;读取出错时视为无戳(null)。 */
    static Boolean read(Function<String, String> reader, String digest, String stamp) {
        // The stored value is looked up by the first argument but checked against the second.
        try { return parse(reader.apply(digest), stamp); } catch (RuntimeException e) { return null; }
    }

    /** 写入戳;结论为 null 或写入出错时返回 false。 */
    static boolean keep(BiConsumer<String, String> writer,
                        String digest, String stamp, Boolean verdict) {
        if (verdict == null) return false;
        try { writer.accept(digest, format(stamp, verdict)); return true; } catch (RuntimeException e) { return false; }
    }
}
