/*
 * Describes a game dump, given either as a folder or as a .nup archive, as an ascending list of
 * versions that carry game code (0 for the base game, any other number for an update) plus add-on
 * content. versions() is the common starting point: contents, newest, describe, preparable,
 * versionWith and find all walk its list. path, selector, exists, hasRomfs and npdmTitle turn a
 * version and a relative path into a file location or an archive spec, falling back to the base
 * game when an update lacks that part. find runs its checks in a fixed order and stops at the
 * first one that fails, returning that message as Found.error.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 游戏与版本的识别，文件夹布局与 .nup 归档通用：两种布局都是「一条版本线 + 附加内容」，
 * 其余代码一律用 {@code 版本号 + 路径} 访问游戏文件。0 是基础游戏，非 0 是更新的版本号。
 */
final class DumpLayout {

    /**
     * Only static members; the class is never instantiated.
     */
    private DumpLayout() {
    }

    /** 一行 dump 内容。{@code kind} 是稳定的内部编码，调用方只比较它。 */
    static final class Item {
        /** {@code "base"} / {@code "update"} / {@code "dlc"} / {@code "problem"}。 */
        final String kind;
        /** 界面上要显示的名称。 */
        final String title;
        /** 界面上的补充说明；没有就是 {@code null}。 */
        final String detail;

        Item(String kind, String title, String detail) {
            this.kind = kind;
            this.title = title;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // Example: kind "update", title "更新 3", detail "版本 3" gives "update: 更新 3 — 版本 3"; a
            // null detail drops the dash part.
            return kind + ": " + title + (detail == null ? "" : " — " + detail);
        }
    }

    /** {@link #find} 的探测结果。 */
    static final class Found {
        /** 游戏本身的 titleid；在读出它之前出错时是 {@code null}。 */
        String titleId;
        /** 可以解包的版本；{@code -1} = 没有找到可用的版本。 */
        long version = -1;
        /** 命中的已知构建；{@code -1} = 没有命中。 */
        long build = -1;
        /** 各模块的 Build ID；没有找到可用的版本时是空的。 */
        final Map<String, String> buildIds = new LinkedHashMap<>();
        /** 已安装 DLC 的个数。 */
        int dlc;
        /** 没有任何版本是本应用支持的构建。 */
        boolean otherBuild;
        /** 版本是在「仍然尝试」下选出的，没有与已知构建比对过。 */
        boolean untested;
        /** 错误文本；没有错误时是 {@code null}。 */
        String error;
        /** 界面上显示的补充说明。 */
        String detail = "";
    }

    /** 这个 dump 含有哪些东西：基础游戏、各个更新与附加内容，各一行。 */
    static List<Item> contents(File src, Profile profile) {
        List<Item> out = new ArrayList<>();
        // With no profile the set is empty, so no row is ever marked as a supported build.
        Set<Long> builds = profile == null ? Set.of() : profile.buildMap().keySet();
        try {
            // Archive mode makes one row per package, in package order; packages of any other kind
            // produce no row.
            if (Nup.isNup(src)) {
                // 一个包一行
                Nup nup = Nup.open(src);
                for (Nup.Pkg p : nup.packages) {
                    if (p.kind == Nup.BASE) {
                        // A base package whose exefs directory is Nup.NONE still gets a row, with
                        // a note that it has no game code of its own.
                        String note = p.exefsDir == Nup.NONE ? "no game code of its own" : null;
                        out.add(new Item("base", "基础游戏", note));
                    } else if (p.kind == Nup.UPDATE) {
                        // The title uses the profile's display name when there is one; a nonzero
                        // flags value adds the whole-game note to the detail.
                        out.add(new Item("update", "更新 " + versionLabel(profile, p.version),
                                "版本 " + p.version
                                        + (builds.contains(p.version) ? ", a build this app supports" : "")
                                        + (p.flags != 0 ? ", a whole game (packed from an update dump)" : "")));
                    } else if (p.kind == Nup.ADDON) {
                        String appName;
                        try {
                            // The add-on's name comes from its metadata block; a missing or
                            // unreadable block falls back to showing the id.
                            byte[] nacp = nup.metaBlock(p);
                            appName = nacp == null ? null : Nup.Meta.parse(nacp).title;
                        } catch (IOException meta) {
                            appName = null; // 元数据读不出也照样记下这个包
                        }
                        // Example: titleId 0x0100000000001001 gives "0100000000001001", and with
                        // no name the detail is "附加内容 1", since 0x1001 & 0xFFF is 1.
                        String id = String.format(Locale.ROOT, "%016X", p.titleId);
                        out.add(new Item("dlc", appName != null ? appName : "DLC " + id,
                                appName != null ? id : "附加内容 " + (p.titleId & 0xFFF)));
                    }
                }
            } else {
                // Folder mode lists rows in versions() order: base first if it has exefs/main,
                // then updates ascending; versions without game code get no row.
                for (long v : versions(src)) {
                    if (v == 0) {
                        out.add(new Item("base", "基础游戏",
                                builds.contains(0L) ? "a build this app supports" : null));
                    } else {
                        out.add(new Item("update", "更新 " + versionLabel(profile, v),
                                "版本 " + v + (builds.contains(v) ? ", a build this app supports" : "")));
                    }
                }
                // Each subdirectory of dlc/ is one row, sorted by path; an unreadable or empty one
                // reads "empty", one entry gives no detail, and n entries give "n versions".
                File[] dlcs = new File(src, "dlc").listFiles(File::isDirectory);
                if (dlcs != null) {
                    Arrays.sort(dlcs);
                    for (File d : dlcs) {
                        String[] versions = d.list();
                        out.add(new Item("dlc", "DLC " + d.getName().toUpperCase(Locale.ROOT),
                                versions == null || versions.length == 0 ? "empty"
                                        : versions.length == 1 ? null : versions.length + " versions"));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read failure adds one problem row; rows added before the failure are kept.
            out.add(new Item("problem", "Cannot be read", e.getMessage()));
        }
        // "No DLC" is added whenever no dlc row exists, even after a problem row.
        if (out.stream().noneMatch(i -> i.kind.equals("dlc"))) {
            out.add(new Item("dlc", "No DLC", null));
        }
        return out;
    }

    /** 最新版本：带游戏代码的版本中最大的一个；一个都没有就是 -1。 */
    static long newest(File src) {
        List<Long> versions = versions(src);
        // versions() is sorted ascending, so the last entry is the largest: [0, 65536, 131072]
        // gives 131072.
        return versions.isEmpty() ? -1 : versions.get(versions.size() - 1);
    }

    /** 单个版本的顶层目录：0 是 {@code base/}，非 0 是 {@code updates/<version>/}。 */
    static File dir(File src, long version) {
        if (version != 0) {
            return root(new File(src, "updates/" + version));
        }
        // 没有 base/ 而目录本身带 exefs/ 时，目录本身就是基础版本
        File base = new File(src, "base");
        // A base/ directory wins; failing that, src itself counts as the base when it has exefs/;
        // otherwise the missing base/ path goes through root, which returns it unchanged.
        return base.isDirectory() ? root(base) : new File(src, "exefs").isDirectory() ? src : root(base);
    }

    /** 版本目录里真正带 {@code exefs/} 或 {@code romfs/} 的那一层；都没有就是目录本身。 */
    static File root(File dir) {
        // Candidates are tried shallowest first, and the first with an exefs/ or romfs/ directory
        // wins; if only dir/program/0/romfs exists, dir/program/0 is returned.
        for (String rel : new String[]{"", "program/0", "program/0/program"}) {
            File base = rel.isEmpty() ? dir : new File(dir, rel);
            if (new File(base, "exefs").isDirectory() || new File(base, "romfs").isDirectory()) {
                return base;
            }
        }
        return dir;
    }

    private static boolean nonEmpty(File dir) {
        // list() gives null for a missing or unreadable directory, which counts as empty.
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    /**
     * 版本 {@code version} 中 {@code rel} 的路径。更新里没有而基础游戏里有时取基础游戏的；
     * 对 {@code romfs} 看的是整个 romfs/ 是否非空。
     */
    static String path(File src, long version, String rel) {
        // Both "romfs" and anything under "romfs/" count as RomFS; a name like "romfsx" does not.
        boolean romfs = rel.equals("romfs") || rel.startsWith("romfs/");
        if (Nup.isNup(src)) {
            return Nup.spec(src, selector(src, version, romfs), rel);
        }
        File own = dir(src, version);
        // 版本自己带着的就用它的，否则退到基础游戏
        File fallback = dir(src, 0);
        // Falls back only for an update whose own directory exists, lacks the part and whose base
        // has it; if the update directory is missing, its own path is returned. For RomFS the
        // whole romfs/ is tested, so a file missing from a non-empty update RomFS still resolves
        // inside the update.
        if (version != 0 && own.isDirectory() && !has(own, romfs, rel)
                && has(fallback, romfs, rel)) {
            return new File(fallback, rel).getPath();
        }
        return new File(own, rel).getPath();
    }

    private static boolean has(File layer, boolean romfs, String rel) {
        return romfs ? nonEmpty(new File(layer, "romfs")) : new File(layer, rel).exists();
    }

    /**
     * .nup 中版本 {@code version} 的包选择器；该更新包自身缺少 RomFS（或游戏代码）而基础包有时，
     * 改选 {@code "base"}。
     */
    static String selector(File src, long version, boolean romfs) {
        // The base version needs no fallback, so its selector is returned directly.
        String sel = Nup.versionSelector(version);
        if (version == 0) {
            return sel;
        }
        try {
            Nup nup = Nup.open(src);
            Nup.Pkg p = nup.find(sel);
            Nup.Pkg base = nup.base();
            // thin means the package is absent or lacks the requested part, yet "base" is chosen
            // only when the update package exists and the base package has that part.
            boolean thin = p == null || (romfs ? !hasRomfs(nup, p) : p.exefsDir == Nup.NONE);
            return thin && p != null && base != null
                    && (romfs ? hasRomfs(nup, base) : base.exefsDir != Nup.NONE)
                    ? "base" : sel;
        } catch (IOException e) {
            // If the archive cannot be opened, the version's own selector is kept.
            return sel;
        }
    }

    private static boolean hasRomfs(Nup nup, Nup.Pkg p) throws IOException {
        // RomFS counts as present only if its directory node exists and has at least one child.
        Nup.Node n = nup.dir(p.romfsDir);
        return n != null && n.childCount > 0;
    }

    /** 版本 {@code v} 是否带有非空的 RomFS（必要时取自基础游戏）；读不出来就是 false。 */
    static boolean hasRomfs(File src, long v) {
        try {
            if (Nup.isNup(src)) {
                Nup nup = Nup.open(src);
                // Passing romfs=true lets the selector switch to the base package when the
                // update's RomFS is empty.
                Nup.Pkg p = nup.find(selector(src, v, true));
                return p != null && hasRomfs(nup, p);
            }
            // path() with "romfs" already substitutes the base folder when the update's romfs/ is
            // empty.
            return nonEmpty(new File(path(src, v, "romfs")));
        } catch (IOException e) {
            return false;
        }
    }

    /** 这个 dump 里是否有任何版本同时带着 {@code exefs/main.npdm} 与 RomFS。 */
    static boolean preparable(File src) {
        for (long v : versions(src)) {
            // Returns true at the first version that has both the npdm and a non-empty RomFS,
            // fallback included.
            if (exists(src, v, "exefs/main.npdm") && hasRomfs(src, v)) {
                return true;
            }
        }
        return false;
    }

    /** 版本 {@code version} 中的文件 {@code rel} 是否存在。 */
    static boolean exists(File src, long version, String rel) {
        if (!Nup.isNup(src)) {
            // In folder mode the path must be a regular file; a directory of that name gives
            // false.
            return new File(path(src, version, rel)).isFile();
        }
        try {
            Nup nup = Nup.open(src);
            // Here any rel that starts with "romfs" picks the RomFS selector.
            Nup.Pkg p = nup.find(selector(src, version, rel.startsWith("romfs")));
            return p != null && isFile(nup, p, rel);
        } catch (IOException e) {
            return false;
        }
    }

    /** 包 {@code p} 中的 {@code rel} 是否是文件。 */
    private static boolean isFile(Nup nup, Nup.Pkg p, String rel) throws IOException {
        Nup.Node n = nup.lookup(p, rel);
        // A missing node or a directory both give false.
        return n != null && !n.dir;
    }

    /** 版本 {@code version} 的显示用名字：0 是基础版本，否则是更新。 */
    static String name(long version) {
        return version == 0 ? "基础版本" : "更新 " + version;
    }

    /** 版本号在界面上的称呼：档案给出显示名时用它，否则用版本号本身。 */
    static String versionLabel(Profile profile, long version) {
        String name = profile == null ? null : profile.display(version);
        // With no profile, or no display name for that version, the plain number is used, e.g.
        // "65536".
        return name != null ? name : String.valueOf(version);
    }

    /** 人话描述，用于报错：如「基础版本 与 更新 65536（主 0123456789abcdef…)」。 */
    static String describe(File src) {
        List<Long> vs = versions(src);
        if (vs.isEmpty()) {
            // Nothing to list, so the message explains that no version has game code.
            return "没有游戏代码（基础包或更新中没有 exefs/main）";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vs.size(); i++) {
            long v = vs.get(i);
            // Separators: none before the first, " 与 " before the last, ", " otherwise; [0, 65536,
            // 131072] gives "基础版本, 更新 65536 与 更新 131072".
            sb.append(i == 0 ? "" : i == vs.size() - 1 ? " 与 " : ", ").append(name(v));
            String build = mainBuild(src, v);
            if (build != null) {
                // mainBuild returns 32 hex characters, of which the first 16 are shown.
                sb.append("（主 ").append(build, 0, 16).append("…)");
            }
        }
        return sb.toString();
    }

    /** 检查此 dump 是否是受支持游戏的已知构建，并找出可以解包的版本。 */
    static Found find(File src) {
        // Strict mode: a version must match a known build.
        return find(src, false);
    }

    static Found find(File src, boolean tolerateRomfsDrift) {
        Found f = new Found();
        // Fields are filled only as far as the checks got; a null error means every check passed.
        f.error = find(f, src, tolerateRomfsDrift);
        return f;
    }

    private static String find(Found found, File src, boolean tolerateRomfsDrift) {
        String name = src.getName();
        boolean nup = Nup.isNup(src);
        // The name-case check runs before any other check.
        if (Nup.wrongCase(src)) {
            return name + "：请把名称改成以 “.nup” 结尾（小写）；工具与游戏只认这个名称。";
        }
        if (nup) {
            // When Nup.picked is false, the archive must be a readable regular file.
            if (!Nup.picked(src) && (!src.isFile() || !src.canRead())) {
                return src + " 不是本应用可读取的文件。请确认已开启「所有文件访问权限」。";
            }
            try {
                // Opened only so that a broken archive is reported here with its reason.
                Nup.open(src);
            } catch (IOException e) {
                return name + " 无法使用：" + e.getMessage();
            }
        } else if (!src.isDirectory()) {
            return src + " 不是本应用可读取的文件夹。请确认已开启「所有文件访问」。";
        }
        List<Long> versions = versions(src);
        if (versions.isEmpty()) {
            // An empty version list with exefs/main.npdm at the top means a single version folder
            // was chosen instead of its parent.
            if (!nup && new File(src, "exefs/main.npdm").isFile()) {
                return name + " 是单个版本的文件夹。请选择它上一层的 dump 文件夹，即含 base/（和 updates/）的那个。";
            }
            return nup ? name + " 不含游戏代码：其基础包或更新包中都没有 exefs/main。"
                    : src + " 不是 dump 文件夹：它没有 base/exefs/main，也没有 updates/<version>/exefs/main。"
                            + "请选择含 base/ 或 updates/（以及 dlc/）的文件夹。";
        }

        try {
            // The title id is read before the profile, because the profile is looked up by it.
            found.titleId = Pack.titleIdOf(src);
        } catch (IOException e) {
            return e.getMessage();
        }
        Profile profile = Profile.of(found.titleId);
        if (profile == null) {
            return Profile.missing(found.titleId, null);
        }
        // 从最新版本往旧找，取第一个命中已知构建的版本
        Map<Long, Map<String, String>> supported = profile.buildMap();
        // Newest version first, builds in map order; the first match sets found.version, which
        // ends both loops.
        for (int i = versions.size() - 1; i >= 0 && found.version < 0; i--) {
            long v = versions.get(i);
            for (Map.Entry<Long, Map<String, String>> build : supported.entrySet()) {
                Map<String, String> ids = ids(src, v, build.getValue());
                if (ids != null) {
                    found.version = v;
                    found.build = build.getKey();
                    found.buildIds.putAll(ids);
                    break;
                }
            }
        }
        // The fallback runs only when strict matching found nothing and the caller asked for it.
        if (found.version < 0 && tolerateRomfsDrift) {
            // 仍然尝试：不比对构建，取带 npdm 与 RomFS、且读得出 main 的最新版本，标为未验证
            Map<String, String> pins = supported.isEmpty()
                    ? Map.of() : supported.values().iterator().next();
            for (int i = versions.size() - 1; i >= 0 && found.version < 0; i--) {
                long v = versions.get(i);
                if (exists(src, v, "exefs/main.npdm") && hasRomfs(src, v)) {
                    Map<String, String> seen = new LinkedHashMap<>();
                    for (String module : pins.keySet()) {
                        try {
                            BuildCheck.Mod mod = BuildCheck.mod(
                                    src, String.valueOf(v), module);
                            // Missing or unreadable modules are skipped, but a version is accepted
                            // only if main's Build ID was read.
                            if (mod.exists()) {
                                seen.put(module,
                                        BuildCheck.nsoBuildId(mod.head(96), mod.label));
                            }
                        } catch (IOException ignored) {
                        }
                    }
                    if (seen.containsKey("main")) {
                        found.version = v;
                        found.untested = true;
                        found.buildIds.putAll(seen);
                    }
                }
            }
        }
        if (found.version < 0) {
            found.otherBuild = true;
            found.detail = "该 dump 中为 " + describe(src) + ".\n" + profile.supported();
            // versions is non-empty here, so its last entry, the newest version, is safe to read.
            return "此 dump 中为 " + profile.name + " (" + Profile.versionName(
                    versions.get(versions.size() - 1)) + "），不是本应用支持的"
                    + "构建（它支持 " + profile.supportedShort() + "）。请 dump 该版本，或选择「仍然尝试」："
                    + "可能无法启动或崩溃。";
        }

        long v = found.version;
        // .nup 的错误讯息写「文件名:选择器」
        String at = nup ? name + ":" + selector(src, v, false) : name(v);
        // A build match says nothing about npdm or RomFS, so both are checked for the chosen
        // version.
        if (!exists(src, v, "exefs/main.npdm")) {
            return at + " 没有 exefs/main.npdm：该 dump 不完整。";
        }
        if (!hasRomfs(src, v)) {
            return name(v) + " of " + name + " 没有带文件的 RomFS（自身和基础游戏都没有）：该 dump 不完整。";
        }
        try {
            String id = npdmTitle(src, v);
            // The npdm's program id must equal the title id from Pack.titleIdOf.
            if (!id.equals(found.titleId)) {
                return at + " 为 " + id + "，游戏是 " + found.titleId + ".";
            }
            if (nup) {
                // In an archive, DLC is counted as ADDON packages; in a folder, as subdirectories
                // of dlc/.
                found.dlc = Nup.open(src).of(Nup.ADDON).size();
            }
        } catch (IOException e) {
            return at + ": " + e.getMessage();
        }
        if (!nup) {
            File[] dlcs = new File(src, "dlc").listFiles(File::isDirectory);
            found.dlc = dlcs == null ? 0 : dlcs.length;
        }
        // 未验证的版本不做 RomFS 检查
        if (found.untested) {
            return null;
        }
        // Whatever the RomFS check returns becomes find's result.
        return RomfsCheck.check(profile, path(src, v, "romfs"), found.buildIds.get("main"), v);
    }

    /** 各模块 Build ID 都与 {@code buildIds} 相符的最新版本；没有就是 -1。 */
    static long versionWith(File src, Map<String, String> buildIds) {
        // With nothing to compare, returns -1 without reading the dump.
        if (buildIds == null || buildIds.isEmpty()) {
            return -1;
        }
        List<Long> vs = versions(src);
        // Walks newest first, so the highest matching version wins.
        for (int i = vs.size() - 1; i >= 0; i--) {
            if (ids(src, vs.get(i), buildIds) != null) {
                return vs.get(i);
            }
        }
        return -1;
    }

    /** 版本 {@code version} 各模块的 Build ID 是否都以期望的前缀开头；全对则返回模块到完整 Build ID 的映射，否则 {@code null}。 */
    private static Map<String, String> ids(File src, long version,
                                           Map<String, String> expected) {
        Map<String, String> ids = new LinkedHashMap<>();
        if (expected.isEmpty()) {
            // An empty pin map never matches, so it can never make a version look verified.
            return null; // no pin set to vouch for anything
        }
        for (Map.Entry<String, String> module : expected.entrySet()) {
            try {
                BuildCheck.Mod mod = BuildCheck.mod(
                        src, String.valueOf(version), module.getKey());
                if (!mod.exists()) {
                    return null;
                }
                String id = BuildCheck.nsoBuildId(mod.head(96), mod.label);
                // The expected value is a prefix: "ab12" accepts an id of "ab12cd…".
                if (!id.startsWith(module.getValue())) {
                    return null;
                }
                ids.put(module.getKey(), id);
            } catch (IOException e) {
                // Any read error rejects the whole version; a partial map is never returned.
                return null;
            }
        }
        return ids;
    }

    /** 版本 {@code version} 的 {@code exefs/main.npdm} 里的程序 id。 */
    static String npdmTitle(File src, long version) throws IOException {
        if (!Nup.isNup(src)) {
            // path() applies the base-game fallback when the update has no npdm of its own.
            return Pack.programId(new File(path(src, version, "exefs/main.npdm")));
        }
        Nup nup = Nup.open(src);
        // romfs=false makes the selector fall back to the base package when the update package has
        // no game code.
        String sel = selector(src, version, false);
        Nup.Pkg p = nup.find(sel);
        Nup.Node file = p == null ? null : nup.lookup(p, "exefs/main.npdm");
        if (file == null || file.dir) {
            throw new IOException("没有 exefs/main.npdm");
        }
        // The label names the archive, selector and entry for use in error messages.
        return Pack.programId(nup.read(file, -1), src.getName() + ":" + sel + "/exefs/main.npdm");
    }

    /** 主模块的 Build ID（32 位小写十六进制），读不到返回 null。 */
    static String mainBuild(File src, long version) {
        try {
            BuildCheck.Mod mod = BuildCheck.mod(src, String.valueOf(version), "main");
            if (!mod.exists()) {
                return null;
            }
            // Keeps the first 32 characters, lowercased; an id shorter than that throws, and the
            // catch turns it into null.
            return BuildCheck.nsoBuildId(mod.head(96), mod.label).substring(0, 32)
                    .toLowerCase(Locale.ROOT);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 带游戏代码（{@code exefs/main}）的全部版本，升序。目录模式下 0 是 {@code base/}、
     * 其它是 {@code updates/<version>/}；.nup 模式下是基础包与各更新包。读取出错时返回已找到的部分。
     */
    static List<Long> versions(File src) {
        List<Long> out = new ArrayList<>();
        try {
            if (Nup.isNup(src)) {
                Nup nup = Nup.open(src);
                for (Nup.Pkg p : nup.packages) {
                    // Only base and update packages whose exefs/main is a file are counted.
                    if ((p.kind == Nup.BASE || p.kind == Nup.UPDATE)
                            && isFile(nup, p, "exefs/main")) {
                        out.add(p.kind == Nup.BASE ? 0L : p.version);
                    }
                }
            } else {
                // base/ goes through root, so nested program/0 layouts are found too.
                if (new File(root(new File(src, "base")), "exefs/main").isFile()) {
                    out.add(0L);
                }
                File[] updates = new File(src, "updates").listFiles(File::isDirectory);
                if (updates != null) {
                    for (File d : updates) {
                        // Only all-digit names count; one too long for a long makes parseLong
                        // throw, which ends the scan and keeps the versions already found.
                        if (d.getName().matches("\\d+")
                                && new File(root(d), "exefs/main").isFile()) {
                            out.add(Long.parseLong(d.getName()));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // 读取出错时保留已找到的版本
        }
        // The directory listing order is not guaranteed, so the list is sorted into natural
        // ascending order before it is returned.
        out.sort(null);
        return out;
    }
}
