/*
 * Checks a pack against the game it is run on, in three stages, and stops at the first that fails.
 * First, each exefs module the pack records is resolved through Mod, from a loose file of a dump
 * folder or a member of an nup archive, and the build ID read from its NSO header must start with
 * the recorded one. Second, the recorded builds must match one of the build sets that the title's
 * Profile lists, if it lists any. Third, RomfsCheck must accept the game's romfs. Each failure
 * becomes a Result whose Kind picks a short label, while message and detail carry the specifics.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Checks that a pack's recorded build IDs match the game it is run against, that the pack's
 *  builds are ones the title's profile lists, and that the game's romfs passes
 *  {@link RomfsCheck}. */
final class BuildCheck {
    /**
     * Shared success value, with a null message and an empty detail. build returns this same
     * instance when the pack records no builds and when every stage passes.
     */
    static final Result OK = new Result(Kind.OK, null, "");

    /** One exefs module of a game: a loose file of a dump folder or a member of an nup
     *  archive, else [error] says why it could not be resolved. */
    static final class Mod {
        final File file;             // a loose file of a dump folder
        final Nup nup;               // the archive, when the module comes from one
        final Nup.Node node;         // the member that was resolved for this check
        final String label;          // the path shown in messages
        final String error;          // non-null ⇒ this module could not be read

        /**
         * mod() builds a Mod in one of three ways: a loose file with no archive, an archive with a
         * possibly null member, or neither, with an error.
         */
        private Mod(File file, Nup nup, Nup.Node node, String label, String error) {
            this.file = file;
            this.nup = nup;
            this.node = node;
            this.label = label;
            this.error = error;
        }

        /**
         * A Mod that carries an error has no file and no member, so it reports false here.
         */
        boolean exists() {
            return file != null ? file.isFile() : node != null && !node.dir;
        }

        /**
         * Returns at most length bytes, and fewer for a short loose file. nsoBuildId then rejects
         * anything under 0x60 bytes.
         */
        byte[] head(int length) throws IOException {
            if (error != null) {
                throw new IOException(error);
            }
            if (nup != null) {
                return nup.read(node, length);
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] head = new byte[(int) Math.min(length, in.length())];
                in.readFully(head);
                return head;
            }
        }

        /**
         * Loose files are streamed in 64 KiB chunks. The loop ends when read returns -1 at end of
         * file.
         */
        void hash(MessageDigest digest) throws IOException {
            if (error != null) {
                throw new IOException(error);
            }
            if (nup != null) {
                nup.hashTo(node, digest);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    digest.update(chunk, 0, n);
                }
            }
        }

        /** A marker that changes when the module's source changes. */
        String stamp() {
            // A loose file's marker changes with its size or modification time. An archive
            // member's marker changes with the archive's identity. A Mod whose archive failed to
            // open gets "none".
            if (file != null) {
                return file.length() + ":" + file.lastModified();
            }
            return nup == null ? "none" : nup.identity + ":" + label;
        }
    }

    /** Resolves a module: a file of a dump folder, or a member of an nup archive. A key that
     *  is not a non-negative number is looked up under update/. */
    static Mod mod(File source, String key, String leaf) {
        // For a dump folder the key goes to module(), and the label is the path relative to the
        // source.
        if (!Nup.isNup(source)) {
            File file = module(source, key, leaf);
            return new Mod(file, null, null, rel(source, file), null);
        }
        // Any key that does not parse, and any negative number, becomes -1 and selects the
        // "update/" prefix. For example, "3" asks DumpLayout.selector for update 3, while "beta"
        // gives "update/beta".
        long wanted;
        try {
            wanted = Long.parseLong(key);
        } catch (NumberFormatException e) {
            wanted = -1;
        }
        String prefix = wanted < 0 ? "update/" + key : DumpLayout.selector(source, wanted, false);
        String label = prefix + "/exefs/" + leaf;
        try {
            Nup nup = Nup.open(source);
            Nup.Pkg pkg = nup.find(prefix);
            // An unknown package leaves the member null, so exists() is false and build reports
            // MISSING.
            return new Mod(null, nup, pkg == null ? null : nup.lookup(pkg, "exefs/" + leaf), label, null);
        } catch (IOException e) {
            // A failure to open the archive is kept as the error rather than thrown. build turns
            // it into UNREADABLE.
            return new Mod(null, null, null, label, e.getMessage());
        }
    }

    /**
     * Strips the source path and a slash. For example, source /d and file /d/exefs/main give
     * "exefs/main"; a file outside the source keeps its full path.
     */
    private static String rel(File source, File file) {
        String prefix = source.getPath() + "/";
        String full = file.getPath();
        return full.startsWith(prefix) ? full.substring(prefix.length()) : full;
    }

    /** A key for the game's newest update: title ID, update and the start of main's build ID;
     *  null when there is no update or it cannot be read. */
    static String gameKey(File source, String titleId) {
        // Any IOException, RuntimeException or OutOfMemoryError, including a header that is not
        // NSO, yields null. A caller therefore never sees an exception from here.
        try {
            long update = DumpLayout.newest(source);
            if (update < 0) {
                return null;
            }
            String key = String.valueOf(update);
            Mod main = mod(source, key, "main");
            if (!main.exists()) {
                return null;
            }
            // The build ID is 64 hex characters; the key keeps the first 32. For example, title
            // "0100abc", update 3 and ID "1a2b…" give "0100ABC:3:1a2b…", 32 hex digits long.
            String buildId = nsoBuildId(main.head(96), main.label);
            return titleId.toUpperCase(Locale.ROOT) + ":" + key + ":" + buildId.substring(0, 32);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * A check outcome: message is shown to the user, and detail holds the technical part.
     */
    static final class Result {
        final Kind kind;
        final String message;
        final String detail; // the technical detail

        Result(Kind kind, String message, String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        boolean ok() {
            return kind == Kind.OK;
        }

        /** A short status for the kind; null when OK. */
        String label() {
            // The switch covers every Kind, so adding a Kind requires a label here.
            return switch (kind) {
                case OK -> null;
                case OTHER_BUILD -> "包属于其他构建";
                case MISSING -> "该包属于另一个更新";
                case UNREADABLE -> "无法读取游戏文件";
                case ROMFS -> "游戏数据属于另一个版本";
                case UNSUPPORTED -> "未测试的游戏版本";
            };
        }
    }

    enum Kind { OK, OTHER_BUILD, MISSING, UNREADABLE, UNSUPPORTED, ROMFS }

    private BuildCheck() {
    }

    /**
     * A non-numeric build uses "updates/". A numeric build uses DumpLayout's path, then falls back
     * to a flat exefs/ file when only that exists. If neither exists, the missing canonical path
     * is returned so that the caller can name it.
     */
    static File module(File source, String build, String leaf) {
        long update;
        try {
            update = Long.parseLong(build);
        } catch (NumberFormatException e) {
            // A non-numeric build is looked up under updates/.
            return new File(source, "updates/" + build + "/exefs/" + leaf);
        }
        File canonical = new File(DumpLayout.path(source, update, "exefs/" + leaf));
        if (!canonical.isFile()) {
            File flat = new File(source, "exefs/" + leaf);
            if (flat.isFile()) {
                return flat;
            }
        }
        return canonical;
    }

    /** NSO header: "NSO0" at [0]; the first 32 bytes of module_id (build ID) at [64..96). */
    static String nsoBuildId(byte[] head, String name) throws IOException {
        // The bytes at 0x40 to 0x60 are printed as two lowercase hex digits each, giving 64
        // characters.
        if (head.length < 0x60 || head[0] != 'N' || head[1] != 'S' || head[2] != 'O' || head[3] != '0') {
            throw new IOException(name + " 不是 NSO");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0x40; i < 0x60; i++) {
            out.append(String.format(Locale.ROOT, "%02x", head[i] & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads "module=id" entries. An entry with no '=' or with '=' first is skipped. IDs are
     * lowercased to match nsoBuildId's output, so "main=ABCD" maps main to "abcd". A repeated
     * module keeps its first position but takes the last value.
     */
    static Map<String, String> builds(Pack pack) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String entry : pack.builds) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                out.put(entry.substring(0, eq), entry.substring(eq + 1).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String shortId(String id) {
        return id.length() > 16 ? id.substring(0, 16) : id;
    }

    /**
     * The game's observed version, not the pack's version, picks the update whose modules are
     * read.
     */
    static Result build(Pack pack, File source) {
        Map<String, String> builds = builds(pack);
        if (builds.isEmpty()) {
            return OK;
        }
        String name = pack.name.isEmpty() ? pack.titleId : pack.name;
        StringBuilder cross = new StringBuilder();
        // The game's own version names the update folder checked against.
        String observed = pack.gameVersion(source);
        String expected = null, actual = null, mismatched = null;
        for (Map.Entry<String, String> entry : builds.entrySet()) {
            Mod module = mod(source, observed, entry.getKey());
            // An unreadable or missing module ends the check at once. Build ID mismatches are
            // collected over all modules instead.
            if (module.error != null) {
                return new Result(Kind.UNREADABLE, module.error, module.label + ": " + module.error);
            }
            if (!module.exists()) {
                return new Result(Kind.MISSING, "该包适用于 " + name + " "
                        + Profile.versionName(parse(pack.version)) + "，"
                        + "但游戏 " + (module.nup == null ? "folder" : ".nup")
                        + " 没有 " + module.label + "。请选择含该更新的转储，"
                        + "或从此转储重新准备。",
                        "no " + module.label + "（包版本 " + pack.version + ")");
            }
            String built;
            try {
                built = nsoBuildId(module.head(0x60), module.label);
            } catch (IOException e) {
                return new Result(Kind.UNREADABLE, module.label + " 无法读取：" + e.getMessage(),
                        module.label + ": " + e.getMessage());
            }
            // Matching is by prefix, so the pack may record a shortened ID. Only the first
            // mismatching module is named in the headline; all of them go into cross.
            if (!built.startsWith(entry.getValue())) {
                cross.append(cross.length() == 0 ? "" : "; ")
                        .append(entry.getKey()).append("：包 ").append(shortId(entry.getValue()))
                        .append("，游戏 ").append(shortId(built)).append(" (").append(module.label).append(')');
                if (mismatched == null) {
                    expected = entry.getValue();
                    actual = built;
                    mismatched = entry.getKey();
                }
            }
        }
        if (mismatched != null) {
            return new Result(Kind.OTHER_BUILD,
                    "该包由另一构建生成：" + name + " (" + mismatched + " " + shortId(expected) + "…）"
                            + "比游戏中的 " + (!Nup.isNup(source) ? "folder" : ".nup")
                            + " (" + shortId(actual) + "…, " + Profile.versionName(parse(pack.version)) + "）。"
                            + "它的代码与这个游戏一起会崩溃：重新「准备」会用当前 dump 生成新的包。\n\n"
                            + "不同的构建 ID：" + cross,
                    cross.toString());
        }
        Profile profile = Profile.of(pack.titleId);
        // A pack whose builds match none the profile lists is flagged as untested.
        Map<Long, Map<String, String>> profileBuilds = profile == null ? Map.of() : profile.buildMap();
        if (!profileBuilds.isEmpty()) {
            boolean supported = false;
            for (Map<String, String> accepted : profileBuilds.values()) {
                // Uses |= so the pack counts as supported when any listed version accepts its
                // builds.
                supported |= sameBuild(accepted, builds);
            }
            if (!supported) {
                // When the profile lists the pack's own version, the detail names each module
                // whose IDs differ. Otherwise the detail lists the versions the profile supports.
                Map<String, String> exact = profileBuilds.get(parse(pack.version));
                StringBuilder mismatches = new StringBuilder();
                if (exact != null) {
                    for (Map.Entry<String, String> known : exact.entrySet()) {
                        String packId = builds.get(known.getKey());
                        if (packId != null && !packId.startsWith(known.getValue())
                                && !known.getValue().startsWith(packId)) {
                            mismatches.append(mismatches.length() == 0 ? "" : "; ")
                                    .append(known.getKey()).append("：包 ").append(shortId(packId))
                                    .append("，应用 ").append(shortId(known.getValue()));
                        }
                    }
                }
                StringBuilder versions = new StringBuilder();
                for (long v : profileBuilds.keySet()) {
                    versions.append(versions.length() == 0 ? "" : ", ").append(v);
                }
                return new Result(Kind.UNSUPPORTED,
                        "该包适用于 " + name + " (" + Profile.versionName(parse(pack.version)) + "）"
                                + "，本应用未测试过的版本（它支持 "
                                + profile.supportedShort() + ").",
                        (exact == null
                                ? "包版本 " + pack.version + "，应用支持 " + versions
                                : mismatches.toString())
                                + "\n" + profile.supported());
            }
        }
        // If romfsPath fails, romfs stays null and RomfsCheck receives it as is.
        String romfs = null;
        try {
            romfs = pack.romfsPath(source);
        } catch (IOException ignored) {
            // left null for RomfsCheck
        }
        String romfsError = RomfsCheck.check(profile, romfs, builds.get("main"), parse(observed));
        if (romfsError != null) {
            // The parenthesised part of the message, when there is one, is the detail.
            int at = romfsError.indexOf('(');
            int end = romfsError.lastIndexOf(").");
            return new Result(Kind.ROMFS, romfsError,
                    at >= 0 && end > at ? romfsError.substring(at + 1, end) : romfsError);
        }
        return OK;
    }

    /**
     * An empty set accepts nothing. Modules the pack does not record are skipped. An ID matches
     * when either side is a prefix of the other, so "abc" accepts "abcdef".
     */
    private static boolean sameBuild(Map<String, String> accepted, Map<String, String> packed) {
        if (accepted.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> known : accepted.entrySet()) {
            String packId = packed.get(known.getKey());
            if (packId == null || packId.startsWith(known.getValue()) || known.getValue().startsWith(packId)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for text that is not a number, which Profile.versionName and RomfsCheck receive
     * as is.
     */
    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
