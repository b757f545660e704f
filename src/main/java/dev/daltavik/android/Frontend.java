/*
 * Static helpers that turn file: URIs and storage paths into comparable absolute paths, and that
 * normalize title ids. fileUri strips the scheme and an optional localhost authority, cuts off any
 * query or fragment, and percent-decodes the rest through decode. normal collapses slashes and "."
 * segments and maps primary-storage aliases onto /storage/emulated/0; same, card and volumePath
 * build on it.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** 文件 URI 与存储路径的解析、规整工具。 */
final class Frontend {
    private Frontend() {}

    /** 解开百分号编码（按 UTF-8）；不完整或非十六进制的 %xx 原样保留。 */
    static String decode(String value) {
        if (value == null || value.indexOf('%') < 0) return value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '%' && i + 2 < value.length()
                    && hex(value.charAt(i + 1)) >= 0
                    && hex(value.charAt(i + 2)) >= 0) {
                out.write(hex(value.charAt(i + 1)) * 16 + hex(value.charAt(i + 2)));
                i += 2;
                continue;
            }
            byte[] bytes = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
            // Both halves of a surrogate pair are encoded together; encoding one half alone would
            // not yield its UTF-8 bytes.
            if (Character.isHighSurrogate(ch) && i + 1 < value.length()) {
                bytes = value.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                i++;
            }
            out.write(bytes, 0, bytes.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 只接受带绝对路径和可选 localhost 权限的 file: URI。 */
    static String fileUri(String value) {
        if (value == null || !value.regionMatches(true, 0, "file:", 0, 5)) return null;
        String rest = value.substring(5);
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            if (slash < 0) return null;
            String authority = rest.substring(2, slash);
            if (!authority.isEmpty() && !authority.equalsIgnoreCase("localhost")) return null;
            rest = rest.substring(slash);
        }
        int query = indexOfAny(rest, "?#");
        String path = decode(query < 0 ? rest : rest.substring(0, query));
        return path.startsWith("/") ? path : null;
    }

    private static int indexOfAny(String value, String marks) {
        for (int i = 0; i < value.length(); i++) if (marks.indexOf(value.charAt(i)) >= 0) return i;
        return -1;
    }

    /** 从字符串中取出内嵌的存储路径。 */
    static String embeddedPath(String value) {
        if (value == null) return null;
        // Markers are tried in list order, so a later "/storage/" beats an earlier "/sdcard/".
        for (String mark : new String[]{"/storage/", "/sdcard/", "/mnt/media_rw/"}) {
            int at = value.indexOf(mark);
            if (at >= 0) return value.substring(at);
        }
        return null;
    }

    /** 把请求的路径拼到卷根下；已在根下的路径，或以 / 开头且已在主存储内的路径原样保留。 */
    static String volumePath(String root, String requested) {
        // Leading slashes collapse to one. Root "/storage/ABCD" with "Games" gives
        // "/storage/ABCD/Games". Root "/storage/emulated/0" with "/sdcard/Games" normalizes inside
        // that root, so it stays "/sdcard/Games".
        if (requested == null || requested.isEmpty()) return root;
        String allowedPath = "/" + requested.replaceFirst("^/+", "");
        String canonicalRoot = normal(root);
        String canonicalPath = normal(allowedPath);
        if (!allowedPath.equals(root) && !allowedPath.startsWith(root + "/")) {
            // 以 / 开头且已落在主存储内的路径不再拼到主存储根上。
            if (!(requested.startsWith("/") && canonicalRoot.equals("/storage/emulated/0")
                    && canonicalPath.startsWith("/storage/emulated/0/"))) return root + allowedPath;
        }
        return allowedPath;
    }

    /** 主存储的别名；normal() 会把它们换成 /storage/emulated/0。 */
    private static final String[] ALIASES = {"/sdcard",
            "/mnt/sdcard", "/storage/self/primary", "/mnt/user/0/primary",
            "/storage/emulated/legacy"};

    static String normal(String path) {
        if (path == null || path.isEmpty()) return path;
        // "/sdcard//Download/./" becomes "/sdcard/Download/", then "/sdcard/Download", then
        // "/storage/emulated/0/Download". ".." segments are not resolved.
        String value = path.replaceAll("/+", "/").replace("/./", "/");
        if (value.endsWith("/.")) value = value.substring(0, value.length() - 2);
        if (value.length() > 1 && value.endsWith("/")) value = value.substring(0, value.length() - 1);
        for (String alias : ALIASES) {
            // 只能替换完整路径段。
            if (value.equals(alias) || value.startsWith(alias + "/")) {
                return "/storage/emulated/0" + value.substring(alias.length());
            }
        }
        return value;
    }

    /**
     * Null on either side counts as different.
     */
    static boolean same(String a, String b) { return a != null && b != null && normal(a).equals(normal(b)); }

    /**
     * Index of the first root equal to target after normalizing, or -1.
     */
    static int card(List<String> roots, String target) {
        for (int i = 0; i < roots.size(); i++) if (same(roots.get(i), target)) return i;
        return -1;
    }

    /** 规整为 16 位大写十六进制 title ID；不合格返回 null。 */
    static String titleId(String value) {
        if (value == null) return null;
        String id = value.trim();
        if (id.startsWith("0x") || id.startsWith("0X")) id = id.substring(2);
        // A leading "0x" is dropped, then exactly 16 hex digits are required; any other length or
        // character gives null.
        return id.matches("[0-9A-Fa-f]{16}") ? id.toUpperCase(Locale.ROOT) : null;
    }

    private static int hex(char c) {
        // Returns -1 for a non-hex character, which makes decode keep that escape literal.
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
}
