/*
 * Reads an Android pack folder's pack.tsv into a checked description of the pack, and matches game
 * data to it. read() turns each tab-separated line into a key mapped to a list of values, and the
 * private constructor checks format and target, copies the fields, and requires a patched binary
 * for each module. Static helpers check shader libraries under shaders/v-*, read program IDs from
 * NPDM headers, and search for pack folders. Instance methods then resolve a game folder or .nup
 * into a romfs path and add-on link targets, using the pack's build list to choose the game
 * version. makeAocLinks deletes whatever is already in the export directory before it creates
 * links.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 读 Android 包的 pack.tsv，以及游戏文件夹的版本、romfs 与附加内容选择。
 */
final class Pack {
    /** 本启动器只读这一版打包格式（pack.tsv 的 format 行）。 */
    static final int FORMAT = 1;

    /**
     * The pack folder; module binaries, keys and shader libraries are all resolved against it.
     */
    final File dir;
    /**
     * titleId is upper-cased with Locale.ROOT so the result does not depend on the device locale;
     * name and version are the first values of their keys, used verbatim.
     */
    final String titleId, name, version;
    final String romfsRel;   // 相对包目录，或 .nup 引用
    final String shadersRel; // null 表示 pack.tsv 没有（或是空的）shaders 行
    /** pack.tsv 有 simulated 行。 */
    final boolean simulated;
    /**
     * Insertion order follows pack.tsv, so aocLinks produces links in that order; a repeated id
     * keeps the path from the later line.
     */
    final Map<Integer, String> aoc = new LinkedHashMap<>(); // 附加内容 id -> 相对包目录
    /**
     * Names come from the modules line split on single spaces; the constructor requires
     * <name>.patched.bin in dir for each one.
     */
    final String[] modules;
    final List<String> builds;            // pack.tsv 的 build 行
    final String packer;                  // pack.tsv 的 packer 行；没有时为空
    final String madeBy;                  // pack.tsv 的 made_by 行；没有时为空
    /**
     * Each value is split at its first tab into scene key and the rest; values without a tab are
     * dropped.
     */
    final Map<String, String> scenes = new LinkedHashMap<>(); // pack.tsv 的 scene_res 行

    /**
     * kv holds every value for each key in file order; one() throws when format, target, title_id,
     * name, version, romfs or modules is missing, so such a pack fails here.
     */
    private Pack(File dir, Map<String, List<String>> kv) throws IOException {
        this.dir = dir;
        String format = one(kv, "format");
        // This is a string comparison and read() does not trim values, so the format line must be
        // exactly "1"; "1 " or "01" is rejected.
        if (!String.valueOf(FORMAT).equals(format))
            throw new IOException("包格式 " + format + "，本启动器只读 " + FORMAT
                    + "：请用本次提交的 scripts/pack_android.py 重新打包");
        if (!"android".equals(one(kv, "target")))
            throw new IOException("不是 Android 包（target " + one(kv, "target") + ")");
        titleId = one(kv, "title_id").toUpperCase(Locale.ROOT);
        name = one(kv, "name");
        version = one(kv, "version");
        romfsRel = one(kv, "romfs");
        List<String> sh = kv.get("shaders");
        // An empty first shaders value is treated the same as no shaders line.
        shadersRel = (sh == null || sh.isEmpty() || sh.get(0).isEmpty()) ? null : sh.get(0);
        // Only the key's presence counts; its value, even an empty one, is ignored.
        simulated = kv.containsKey("simulated");
        for (String line : kv.getOrDefault("aoc", List.of())) {
            // The limit of 2 keeps later tabs in the path; for example "4097\taoc/a" maps id 4097
            // to "aoc/a". A non-numeric id makes parseInt throw NumberFormatException out of
            // read().
            String[] t = line.split("\t", 2);
            if (t.length == 2) aoc.put(Integer.parseInt(t[0]), t[1]);
        }
        modules = one(kv, "modules").split(" ");
        // Because this check runs at load time, a pack with a missing module binary fails in
        // read() instead of later.
        for (String m : modules)
            if (!new File(dir, m + ".patched.bin").isFile())
                throw new IOException("该包没有 " + m + ".patched.bin");
        builds = kv.getOrDefault("build", List.of());
        List<String> pk = kv.get("packer");
        // Only the first packer value is kept; the same applies to made_by.
        packer = (pk == null || pk.isEmpty()) ? "" : pk.get(0);
        List<String> by = kv.get("made_by");
        madeBy = (by == null || by.isEmpty()) ? "" : by.get(0);
        for (String line : kv.getOrDefault("scene_res", List.of())) {
            String[] t = line.split("\t", 2);
            if (t.length == 2) scenes.put(t[0], t[1]);
        }
    }

    /** 包由应用自己做的（made_by 以 "app " 开头）。 */
    boolean madeByApp() {
        // For example "app 3" matches, while "app" with no trailing space and the empty default do
        // not.
        return madeBy.startsWith("app ");
    }

    // ---- 着色器库 ----

    /** 本包的着色器库文件，没有返回 null。 */
    File library() {
        return libraryOf(dir);
    }

    /** 文件夹里的 shaders/v-65883461079b/dmsh_vk.lib，没有返回 null。 */
    static File libraryOf(File dir) {
        // Only this one version directory counts; libraryProblem reports what is present when it
        // is missing.
        File f = new File(dir, "shaders/v-65883461079b/dmsh_vk.lib");
        return f.isFile() ? f : null;
    }

    /** 未知产品返回 null；否则交给 {@link ShaderLibs#restamp}。 */
    static String restamp(File version, String productId) {
        // A product with no Profile gets null without calling ShaderLibs.
        Profile pr = Profile.of(productId);
        return pr == null ? null
                : ShaderLibs.restamp(version, productId, "65883461079b", "228b73bd10f6", pr.stamp);
    }

    /** 未知产品返回 -1；否则由 {@link ShaderLibs#toTranslate} 和 {@link ShaderLibs#older} 计算。 */
    static int deltaShaders(File version, String productId) {
        Profile pr = Profile.of(productId);
        // -1 is the value this method itself returns for an unknown product.
        return pr == null ? -1
                : ShaderLibs.toTranslate(pr.delta, ShaderLibs.older(version, productId, "65883461079b"));
    }

    /** 交给 {@link ShaderLibs#playable}。 */
    static File playableLibrary(File dir, String productId) {
        return ShaderLibs.playable(dir, productId, "65883461079b", "228b73bd10f6", "674db0a4ff79");
    }

    /** 交给 {@link ShaderLibs#legacy}。 */
    static File legacyLibrary(File dir, String productId) {
        return ShaderLibs.legacy(dir, productId, "65883461079b");
    }

    /** 还没有 .android.key 的模块名，都有时返回 null。 */
    String unfinishedModule() {
        // Modules are checked in pack.tsv order, so the first one without a key is returned.
        for (String m : modules)
            if (!new File(dir, m + ".android.key").isFile()) return m;
        return null;
    }

    /** 包文件夹自己带的着色器库版本（shaders/v-*）。 */
    static List<String> libraryVersions(File packDir) {
        List<String> versions = new ArrayList<>();
        // listFiles returns null when shaders is absent or not a directory; the filter keeps only
        // v-* entries that contain dmsh_vk.lib. The order is whatever the file system returns.
        File[] vs = new File(packDir, "shaders")
                .listFiles(d -> d.getName().startsWith("v-") && new File(d, "dmsh_vk.lib").isFile());
        if (vs != null)
            for (File v : vs)
                versions.add(v.getName().substring(2));
        return versions;
    }

    /** 包文件夹的着色器库是不是和本应用匹配。
     * 匹配返回 null；否则返回一句原因。 */
    static String libraryProblem(File packDir, String productId) {
        Profile pr = Profile.of(productId);
        // An unknown product maps to "unknown", and any library that exists is accepted for it.
        String want = pr == null ? "unknown" : pr.shaderInputs;
        File lib = libraryOf(packDir);
        if (lib != null) {
            if ("unknown".equals(want))
                return null;
            // 先读库同目录的 inputs.tsv
            java.util.Map<String, String> mf = new java.util.LinkedHashMap<>();
            try {
                // inputs.tsv lines are key, tab, value; lines starting with # and lines with an
                // empty key are skipped, values are trimmed, and a repeated key keeps its last
                // value.
                for (String ln : java.nio.file.Files.readAllLines(
                        new File(lib.getParentFile(), "inputs.tsv").toPath(),
                        java.nio.charset.StandardCharsets.UTF_8)) {
                    int tb = ln.indexOf('\t');
                    if (tb > 0 && !ln.startsWith("#"))
                        mf.put(ln.substring(0, tb), ln.substring(tb + 1).trim());
                }
            } catch (IOException noManifest) {
                // 没有 inputs.tsv：退回去读库头部偏移 56 的 16 字节
                try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(lib, "r")) {
                    // readFully throws EOFException when the library is shorter than 72 bytes, and
                    // that is reported as unreadable; bytes 56 to 71 are read as ASCII with NULs
                    // removed.
                    byte[] h = new byte[72];
                    f.readFully(h);
                    mf.put("inputs", new String(h, 56, 16, java.nio.charset.StandardCharsets.US_ASCII)
                            .replace("\0", "").trim());
                } catch (IOException e) {
                    return "该包的着色器库（" + lib + "）无法读取：" + e.getMessage();
                }
            }
            // When no inputs entry exists, mf.get returns null, which never equals want, and the
            // message shows "null".
            if (want.equals(mf.get("inputs")))
                return null;
            return "该包的着色器库由其他着色器表构建（输入 " + mf.get("inputs") + "），与本应用的（" + want
                    + "）：其着色器需要重新生成。";
        }
        // No library exists at the required version, so any other versions found are listed to
        // tell a missing library apart from a wrong version.
        List<String> vs = libraryVersions(packDir);
        if (vs.isEmpty())
            return "包文件夹 " + packDir
                    + " 没有着色器库：本应用需要其中的 shaders/v-65883461079b/dmsh_vk.lib。";
        return "包文件夹 " + packDir + " 的着色器库版本是 " + String.join(", ", vs)
                + "，但本应用需要版本 65883461079b（shaders/v-65883461079b/dmsh_vk.lib）。";
    }

    /**
     * Returns the first value; later lines with the same key are ignored here.
     */
    private static String one(Map<String, List<String>> kv, String k) throws IOException {
        List<String> v = kv.get(k);
        if (v == null || v.isEmpty())
            throw new IOException("pack.tsv 里没有 " + k);
        return v.get(0);
    }

    static Pack read(File packDir) throws IOException {
        File tsv = new File(packDir, "pack.tsv");
        if (!tsv.isFile())
            throw new IOException(packDir + " 没有 pack.tsv");
        Map<String, List<String>> kv = new LinkedHashMap<>();
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            // t <= 0 skips lines with no tab or an empty key. The value is everything after the
            // first tab, untrimmed, so "aoc\t4097\taoc/a" gives key aoc and value "4097\taoc/a".
            int t = line.indexOf('\t');
            if (t <= 0)
                continue;
            // Repeated keys add to the same list in file order.
            kv.computeIfAbsent(line.substring(0, t), k -> new ArrayList<>()).add(line.substring(t + 1));
        }
        return new Pack(packDir, kv);
    }

    // ---- 版本选择 ----

    /** 交给 {@link DumpLayout#preparable}。 */
    static boolean isDump(File dir) {
        return DumpLayout.preparable(dir);
    }

    /** NPDM 文件 ACI0 段里的程序 ID（十六进制大写）。 */
    static String programId(File npdm) throws IOException {
        // The 128-byte header read throws EOFException for a shorter file.
        try (RandomAccessFile f = new RandomAccessFile(npdm, "r")) {
            byte[] h = new byte[128];
            f.readFully(h);
            if (h[0] != 'M' || h[1] != 'E' || h[2] != 'T' || h[3] != 'A')
                throw new IOException(npdm + "：不是 NPDM 文件");
            // Header offset 112 holds the little-endian file offset of the ACI0 section; seek is
            // absolute.
            long aciOff = le32(h, 112);
            byte[] aci = new byte[24];
            f.seek(aciOff);
            f.readFully(aci);
            return aciProgramId(aci, npdm.toString());
        }
    }

    /** 同上，读内存里的 NPDM。 */
    static String programId(byte[] npdm, String where) throws IOException {
        if (npdm.length < 128 || npdm[0] != 'M' || npdm[1] != 'E' || npdm[2] != 'T' || npdm[3] != 'A')
            throw new IOException(where + "：不是 NPDM 文件");
        long aciOff = le32(npdm, 112);
        // Checking the bounds first turns a short buffer into an IOException instead of an index
        // error; after this check aciOff + 24 fits in an int, so the casts below keep the value.
        if (aciOff + 24 > npdm.length)
            throw new IOException(where + "：缺少 ACI0 段");
        return aciProgramId(java.util.Arrays.copyOfRange(npdm, (int) aciOff, (int) aciOff + 24), where);
    }

    private static String aciProgramId(byte[] aci, String where) throws IOException {
        if (aci[0] != 'A' || aci[1] != 'C' || aci[2] != 'I' || aci[3] != '0')
            throw new IOException(where + "：缺少 ACI0 段");
        // The program ID is a little-endian 64-bit value at ACI0 offset 16, built from two 32-bit
        // halves; low 0x00000100 and high 0x01002000 give "0100200000000100", zero-padded to 16
        // upper-case hex digits.
        return String.format(Locale.ROOT, "%016X", le32(aci, 16) | (le32(aci, 20) << 32));
    }

    /** 游戏文件夹或 .nup 的程序 ID；找不到 main.npdm 时抛异常。 */
    static String titleIdOf(File file) throws IOException {
        // A .nup is read through Nup, and its errors are rewrapped with the file name while
        // keeping the cause.
        if (Nup.isNup(file)) {
            try {
                return Nup.open(file).programId();
            } catch (IOException e) {
                throw new IOException(file.getName() + " 无法使用：" + e.getMessage(), e);
            }
        }
        File npdm = npdmOf(file);
        if (npdm == null)
            throw new IOException(file
                    + " 没有 main.npdm（base/exefs/、updates/<version>/exefs/ 或 exefs/）。");
        return programId(npdm);
    }

    private static long le32(byte[] b, int o) {
        // Masking with 0xFFL stops bytes of 0x80 and above from sign-extending, so the result is
        // in the range 0 to 2^32-1.
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }

    /** 游戏文件夹下的 main.npdm：base / 根 exefs / 最新更新。 */
    static File npdmOf(File dump) {
        // base/exefs is tried first, then exefs at the root; the newest update is used only when
        // neither exists.
        for (File npdm : new File[]{
                new File(DumpLayout.root(new File(dump, "base")), "exefs/main.npdm"),
                new File(dump, "exefs/main.npdm")})
            if (npdm.isFile())
                return npdm;
        long v = DumpLayout.newest(dump);
        // newest returning 0 or less is treated as having no update.
        File latest = v > 0 ? new File(DumpLayout.dir(dump, v), "exefs/main.npdm") : null;
        return latest != null && latest.isFile() ? latest : null;
    }

    /** 在上级的 name-work/android-pack、自身的 android-pack 与 name-work/android-pack 以及子目录里找带 pack.tsv 的包文件夹。 */
    static File find(File firstHint, String name) {
        // The order sets priority: the work folder beside firstHint, then android-pack inside it,
        // then name-work inside it, then each direct subdirectory in listFiles order; the first
        // one with pack.tsv wins.
        List<File> candidates = new ArrayList<>();
        File parent = firstHint.getParentFile();
        if (parent != null)
            candidates.add(new File(parent, name + "-work/android-pack"));
        candidates.add(new File(firstHint, "android-pack"));
        candidates.add(new File(firstHint, name + "-work/android-pack"));
        File[] sub = firstHint.listFiles(f -> f.isDirectory());
        if (sub != null)
            for (File s : sub)
                candidates.add(s);
        for (File c : candidates)
            if (new File(c, "pack.tsv").isFile())
                return c;
        return null;
    }

    // ---- 运行时布局 ----

    /** 文件夹里的 romfs：romfsRel → romfs/ → updates/<最新版本>/romfs/ → base/romfs/；没有返回 null。 */
    File romfs(File dump) {
        // romfsRel is resolved against the game folder, not the pack folder; the first candidate
        // that is an existing directory wins.
        File direct = new File(dump, romfsRel);
        if (direct.isDirectory())
            return direct;
        direct = new File(dump, "romfs");
        if (direct.isDirectory())
            return direct;
        File upd = null, updates = new File(dump, "updates");
        File[] directories = updates.listFiles(d -> d.isDirectory());
        if (directories != null)
            for (File d : directories)
                if (d.getName().matches("\\d+") && new File(DumpLayout.root(d), "romfs").isDirectory())
                    if (upd == null || Long.parseLong(d.getName()) > Long.parseLong(upd.getName()))
                        upd = d;
        if (upd != null)
            return new File(DumpLayout.root(upd), "romfs");
        File base = new File(DumpLayout.root(new File(dump, "base")), "romfs");
        return base.isDirectory() ? base : null;
    }

    /** 运行时可挂载的 romfs：普通树按路径，.nup 按 selector。
     * 没有游戏数据时返回 null。 */
    String romfsPath(File dump) throws IOException {
        // If the build-matched version differs from the pack's version, romfs comes from
        // DumpLayout for that version; otherwise the pack's own romfs rules apply.
        String target = gameVersion(dump);
        boolean active = target.equals(version);
        if (!active) {
            // target differs from version only when versionWith found a version, so it is always a
            // decimal string here.
            long ver = Long.parseLong(target);
            if (!DumpLayout.hasRomfs(dump, ver))
                return null;
            return Nup.isNup(dump)
                    ? Nup.spec(dump, DumpLayout.selector(dump, ver, true), "romfs")
                    : DumpLayout.path(dump, ver, "romfs");
        }
        if (!Nup.isNup(dump)) {
            File s = romfs(dump);
            return s == null ? null : s.getPath();
        }
        String selector = romfsSelector();
        Nup nup = Nup.open(dump);
        // 记录的更新里没有 romfs 时，改用 DumpLayout 为该版本选的 selector
        Nup.Pkg pkg = nup.find(selector);
        // The fallback applies only to update selectors whose package has no romfs; it takes
        // DumpLayout's selector for the same version.
        if (pkg != null && pkg.romfsDir == Nup.NONE && selector.startsWith("update/")) {
            selector = DumpLayout.selector(dump, pkg.version, true);
            pkg = nup.find(selector);
        }
        // null when the package is missing or neither selector leads to a romfs.
        return pkg == null || pkg.romfsDir == Nup.NONE ? null : Nup.spec(dump, selector, "romfs");
    }

    /** 与包的 build ID 匹配的游戏版本；没有时返回包记录的 version。 */
    String gameVersion(File dump) {
        // A negative result means no version matched the builds, so the pack's recorded version is
        // used.
        long v = DumpLayout.versionWith(dump, BuildCheck.builds(this));
        return v >= 0 ? String.valueOf(v) : version;
    }

    /** romfsRel 里的 selector；没有时按 version 生成。 */
    String romfsSelector() {
        Nup.Ref ref = null;
        try {
            // A parse failure and a reference without a selector both fall through to the
            // version-based selector.
            ref = Nup.parse(romfsRel);
        } catch (IllegalArgumentException bad) {
        }
        if (ref != null && ref.selector != null)
            return ref.selector;
        long v = 0;
        try {
            // A non-numeric version leaves v at 0.
            v = Long.parseLong(version);
        } catch (NumberFormatException ignored) {
        }
        return Nup.versionSelector(v);
    }

    /** .nup 里是否有 title id 低 12 位 = {@code id} 且带 romfs 的附加内容；读不了返回 false。 */
    static boolean hasAddon(File dump, int id) {
        try {
            for (Nup.Pkg p : Nup.open(dump).of(Nup.ADDON))
                if ((p.titleId & 0xFFF) == id && p.romfsDir != Nup.NONE)
                    return true;
            return false;
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** 清空 exportDir 后按 plan（链接名 -> 目标）逐个链接；返回删除或链接失败的说明。 */
    static List<String> makeAocLinks(File exportDir, Map<String, String> plan,
            java.util.function.UnaryOperator<String> rename, Linker linker) {
        List<String> notes = new ArrayList<>();
        // Deleting first keeps links from an earlier run from surviving; File.delete fails on a
        // non-empty directory, and that failure is noted.
        File[] old = exportDir.listFiles();
        if (old != null)
            for (File f : old)
                if (!f.delete())
                    notes.add("无法删除 " + f + "（来自早先的一次运行）");
        for (Map.Entry<String, String> e : plan.entrySet()) {
            // rename is applied to each target before linking; the link name is the plan key
            // inside exportDir.
            String target = rename.apply(e.getValue());
            String link = new File(exportDir, e.getKey()).getPath();
            try {
                // A failure is recorded and the loop goes on to the remaining entries.
                linker.link(target, link);
            } catch (IOException e2) {
                notes.add("无法链接 " + link + " -> " + target + ": " + e2.getMessage());
            }
        }
        return notes;
    }

    /** 建立从 link 指向 target 的链接。 */
    interface Linker {
        /**
         * Callers supply how the link is made, so this class only plans it and collects errors.
         */
        void link(String target, String link) throws IOException;
    }

    static void removeDir(File d) {
        // Only direct children are deleted; File.delete returns false for a directory that still
        // has entries, so nested content leaves d in place.
        File[] fs = d.listFiles();
        if (fs != null)
            for (File f : fs)
                f.delete();
        d.delete();
    }

    /** 附加内容的链接名 -> 目标路径。 */
    Map<String, String> aocLinks(File dump) { return aocLinks(dump, null); }

    /** {@code notes} 非空时，找不到的附加内容各写一行说明。 */
    Map<String, String> aocLinks(File dump, List<String> notes) {
        // Keys are the decimal id for a plain folder and id + ".nup" for a .nup, so id 7 becomes
        // "7" or "7.nup".
        Map<String, String> out = new LinkedHashMap<>();
        boolean nup = Nup.isNup(dump);
        for (Map.Entry<Integer, String> e : aoc.entrySet()) {
            if (!nup) {
                // The aoc path is resolved against the game folder; a missing folder is skipped
                // and noted only when notes is given.
                File d = new File(dump, e.getValue());
                if (d.isDirectory()) out.put(String.valueOf(e.getKey()), d.getPath());
                else if (notes != null)
                    notes.add("附加内容 " + e.getKey() + "：没有文件夹 " + e.getValue() + " in "
                            + dump.getName() + "）：游戏会不带它继续运行");
                continue;
            }
            // .nup：先找游戏本身，再找 aoc 行所指的、与它同目录的 .nup
            File src = null;
            // The absolute path is used so that a relative game file still has a parent folder for
            // the lookup below.
            if (hasAddon(dump, e.getKey())) src = dump.getAbsoluteFile();
            if (src == null) try {
                Nup.Ref r = Nup.parse(e.getValue());
                File parent = dump.getAbsoluteFile().getParentFile();
                // r.path is resolved beside the game .nup, and the candidate must be a .nup file
                // that contains this add-on.
                File cand = r != null && parent != null ? new File(parent, r.path) : null;
                if (cand != null && Nup.isNup(cand) && cand.isFile()
                        && hasAddon(cand, e.getKey())) src = cand;
            } catch (IllegalArgumentException ignored) { }
            if (src != null) out.put(e.getKey() + ".nup", src.getPath());
            else if (notes != null)
                notes.add("附加内容 " + e.getKey() + "（pack.tsv 的 aoc 行 " + e.getValue()
                        + "）既不在 " + dump.getName() + "，也不在该行指定的 .nup 里："
                        + "游戏会不带它继续运行");
        }
        // Entries follow aoc's pack.tsv order, and missing add-ons are left out.
        return out;
    }

}
