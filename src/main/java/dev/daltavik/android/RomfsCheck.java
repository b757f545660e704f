package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Checks a RomFS against the profile's romfs check rules
 * ("file|line|expected" entries joined by ';').
 */
final class RomfsCheck {
    private RomfsCheck() {}

    /**
     * Returns a mismatch explanation, or null when every rule passes or none
     * applies. `main` rules compare the build ID case-insensitively and are
     * skipped when `buildId` is null; an unreadable file counts as a mismatch.
     */
    static String check(Profile p, String romfs, String buildId, long ver) {
        // No profile, no rules or no RomFS path means nothing to check.
        if (p == null || p.romfsChecks.isEmpty() || romfs == null) return null;
        for (String rule : p.romfsChecks.split(";")) {
            // The -1 limit keeps an empty expected value, so "f|3|" still has three fields.
            String[] rch = rule.split("\\|", -1);
            if (rch.length != 3) continue; // malformed rule skipped
            int ln;
            try {
                ln = Integer.parseInt(rch[1]);
            } catch (NumberFormatException e) {
                continue; // malformed rule skipped
            }
            boolean isMain = rch[2].equals("main");
            if (isMain && buildId == null) continue; // nothing to match against
            String got = null;
            // A read failure leaves got null and is reported as missing.
            try { got = line(romfs, rch[0], ln); } catch (IOException ignored) {}
            boolean ok = got != null && (isMain ? sameBuild(got, buildId) : got.equals(rch[2]));
            // The first failing rule produces the message; later rules are not checked.
            if (!ok) {
                boolean isNup = Nup.parse(romfs) != null;
                String ktype = ver == 0 ? "基础游戏的 RomFS" : "版本 " + ver + " 的完整更新 RomFS";
                String gdesc = got == null ? "missing"
                        : "line " + ln + " 是 \u201C"
                                + (got.length() > 48 ? got.substring(0, 48) + "\u2026" : got) + "\"";
                // Only the first 16 characters of the build ID are shown.
                String edesc = isMain ? "main 的构建 ID " + buildId.substring(0, Math.min(16, buildId.length())) + "\u2026"
                        : "\"" + rch[2] + "\"";
                return "此游戏 " + (isNup ? ".nup" : "folder") + "'s " + (ver == 0 ? "" : "更新 ")
                        + "data 不是 " + ktype + " (" + rch[0] + ": " + gdesc + "，期望 "
                        + edesc + (got == null ? "，行号 " + ln : "") + "）。"
                        + "请 dump 或提取 " + (ver == 0 ? "game" : "update") + " 作为已打补丁的 RomFS"
                        + (isNup ? "." : "，或使用 .nup。");
            }
        }
        return null;
    }

    /**
     * Compares a build ID read from the RomFS with the expected one: either may
     * be a prefix of the other, but at least 16 hex digits must have been read.
     */
    static boolean sameBuild(String got, String want) {
        String real = got.trim().toLowerCase(Locale.ROOT);
        String spec = want.toLowerCase(Locale.ROOT);
        // Fewer than 16 hex digits, or any non-hex character, never matches. Only the read value
        // is trimmed.
        if (real.length() < 16 || !real.matches("[0-9a-f]+")) return false;
        return spec.startsWith(real) || real.startsWith(spec);
    }

    /**
     * Line {@code ln} (1-based, trimmed) of a RomFS-relative file, or null past
     * the end; from a .nup at most the first MiB is read.
     */
    static String line(String romfs, String file, int ln) throws IOException {
        Nup.Ref ref = Nup.parse(romfs);
        byte[] data;
        if (ref != null) {
            Nup a = Nup.open(new File(ref.path));
            // Without a selector the newest package is used.
            Nup.Pkg pkg = ref.selector == null ? a.newest() : a.find(ref.selector);
            if (pkg == null) throw new IOException(romfs + "：没有该包");
            // An empty sub-path means the package's "romfs" directory.
            String path = (ref.sub.isEmpty() ? "romfs" : ref.sub) + "/" + file;
            Nup.Node node = a.lookup(pkg, path);
            if (node == null || node.dir) throw new IOException(romfs + "/" + file + " 不存在");
            // Only the first MiB is read, so lines past it are not seen.
            data = a.read(node, 1L << 20);
        } else {
            File f = new File(romfs, file);
            if (!f.isFile()) throw new IOException(f + " 不存在");
            data = Files.readAllBytes(f.toPath());
        }
        // The split accepts CRLF and LF; -1 keeps the empty line after a final newline.
        String[] ls = new String(data, StandardCharsets.UTF_8).split("\r?\n", -1);
        return ln <= ls.length ? ls[ln - 1].trim() : null;
    }

}
