package dev.daltavik.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Whether a game pack is ready to launch.
 */
final class PackCheck {

    /** Lets only one full code check run at a time. */
    private static final Object CODE_LOCK = new Object();

    /**
     * Holds verdicts keyed by the input stamp built in code(). A null "cannot judge" verdict is
     * stored too, which is why lookups use containsKey rather than a null check.
     */
    private static final Map<String, Boolean> codeCache = new HashMap<>();

    /**
     * Filled once by tools(). A failed read leaves it null, so the next call tries the archive
     * again.
     */
    private static Map<String, byte[]> tools;

    private PackCheck() {}

    /** The modification check for one module. */
    static BuildCheck.Mod mod(final File games, final String version, final String mod) {
        return BuildCheck.mod(games, version, mod);
    }

    /**
     * Returns {@code null} when the pack can launch, or the message to show instead.
     */
    static String blocking(final Context context, final Pack pack,
                           final File games) {
        // A missing module key is reported before the rewrite and build checks, so its message
        // wins over theirs.
        String missing = pack.unfinishedModule();
        if (missing != null) {
            return "\u8be5\u5305\u7684\u6e38\u620f\u4ee3\u7801\u672a\u5b8c\u6210\uff08" + missing
                    + ".android.key \u7f3a\u5931\uff1a\u5305\u7684\u66f4\u65b0\u4e2d\u9014\u505c\u6b62\u4e86\uff09\u3002\u91cd\u65b0\u51c6\u5907\u53ef\u4ee5\u5b8c\u6210\u5b83\u3002";
        }
        // While a rewrite runs, the key files may be half written, so the build check is not
        // reached.
        Job job = rewriting(context, pack.dir, games, pack.titleId);
        if (job != null) {
            return "\u8be5\u5305\u7684\u6e38\u620f\u4ee3\u7801\u6b63\u5728\u91cd\u5199\uff08" + job.name() + ": "
                    + job.statusText(false) + "\uff09\u3002\u8bf7\u5148\u7b49\u51c6\u5907\u5b8c\u6210\u3002";
        }
        return build(pack, games);
    }

    /**
     * The unfinished job whose rewrite step is running on this pack directory, or null.
     * Both the remembered job and the one in the title's work folder are checked.
     */
    static Job rewriting(final Context context, final File dir,
                         final File games, final String titleId) {
        // Job.remembered may give null, and either record may be absent; the loop skips both
        // cases.
        File[] records = new File[] {Job.remembered(context),
            Job.fileOf(DumpCheck.workOf(games, titleId))};
        for (File record : records) {
            if (record == null || !record.isFile()) {
                continue;
            }
            try {
                Job job = Job.read(record);
                // Absolute paths are compared as strings, so a relative and an absolute form of
                // the same directory match. Symlinks are not resolved.
                boolean mine = job.pack()
                    .getAbsolutePath().equals(dir.getAbsolutePath());
                // Only a job that is not done and whose rewrite step is still running counts.
                if (mine && !"done".equals(job.state())
                        && "running".equals(job.stepState("rewrite"))) {
                    return job;
                }
            } catch (IOException unreadableJob) {
                // let the other place answer
            }
        }
        return null;
    }

    /**
     * Returns {@code null} when the pack is ready, otherwise the message to show.
     */
    static String build(Pack pack, File games) {
        return BuildCheck.build(pack, games).message;
    }

    /**
     * Why the shader libraries cannot be used, or null.
     */
    static String shaders(File dir, String titleId) {
        return Pack.libraryProblem(dir, titleId);
    }

    /**
     * Whether the pack's rewritten code matches its module keys. Verdicts are kept in memory
     * and in preferences, keyed by the sizes and times of the files the check reads.
     *
     * @return true when the code is ready, false when it needs a rebuild, or null when it
     *   cannot be judged.
     */
    static Boolean code(final Context context, final Pack pack, final File games) {
        // The stamp covers every file the check reads. A file that does not exist gives length 0
        // and time 0. Example: "/p|/g|812:1700000000000:s1|0:0|2048:1700000000500".
        String[] mods = pack.modules;
        String version = pack.gameVersion(games);
        // every input the check reads
        StringBuilder stamp = new StringBuilder(pack.dir.getPath())
            .append('|').append(games.getPath());
        for (String mod : mods) {
            File key = new File(pack.dir, mod + ".android.key");
            stamp.append('|').append(key.length()).append(':').append(key.lastModified())
                .append(':').append(mod(games, version, mod).stamp());
            // each variant keeps its own key file
            Profile covers = Profile.of(pack.titleId);
            if (covers == null) {
                continue;
            }
            for (String entry : covers.variants.split(",")) {
                int eq = entry.indexOf('=');
                // Entries with no '=' or with an empty name before it are skipped. The same rule
                // applies in codeNow.
                if (eq <= 0) {
                    continue;
                }
                File variantKey = new File(new File(pack.dir,
                    entry.substring(0, eq)), mod + ".android.key");
                stamp.append('|').append(variantKey.length())
                    .append(':').append(variantKey.lastModified());
            }
        }
        File records = new File(pack.dir, "game.tsv");
        stamp.append('|').append(records.length()).append(':').append(records.lastModified());
        // The memory cache is checked first, then preferences, then the full check.
        synchronized (codeCache) {
            if (codeCache.containsKey(stamp.toString())) {
                return codeCache.get(stamp.toString());
            }
        }
        // With no package stamp, preferences are neither read nor written, since a reinstall could
        // not be told apart.
        String apk = apkStamp(context);
        String keyText = Verdict.stamp(stamp.toString(), apk);
        // One preference slot per pack directory and games path; keyText carries the full input
        // stamp and package stamp.
        String slot = Verdict.stamp(pack.dir.getPath()
            + '|' + games.getPath(), "slot").substring(0, 24);
        Boolean cached = apk == null ? null : Verdict.read(name -> Prefs.open(
            context, "packcheck").getString(name, null), slot, keyText);
        if (cached != null) {
            synchronized (codeCache) {
                codeCache.put(stamp.toString(), cached);
            }
            return cached;
        }
        Boolean known;
        // Only one codeNow runs at a time. The cache is checked again inside the lock.
        synchronized (CODE_LOCK) {
            // a check that finished while this one waited has already answered
            synchronized (codeCache) {
                if (codeCache.containsKey(stamp.toString())) {
                    return codeCache.get(stamp.toString());
                }
            }
            try {
                // A null result (cannot judge) is cached like true or false. It is recomputed only
                // when a stamped file's size or time changes, or after a reinstall.
                known = codeNow(context, pack, games);
            } catch (OutOfMemoryError noRoom) {
                Log.w("daltavik", pack.titleId + ": the code check ran out of memory;"
                    + " its result is left unknown");
                return null;
            }
        }
        if (apk != null) {
            // commit() writes synchronously, so the verdict is on disk before this method returns.
            Verdict.keep((name, value) -> Prefs.open(
                context, "packcheck").edit().putString(name, value).commit(), slot, keyText, known);
        }
        synchronized (codeCache) {
            codeCache.put(stamp.toString(), known);
        }
        return known;
    }

    /** Changes when the package is reinstalled; part of the stored verdicts' key. */
    private static String apkStamp(final Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: "1.4:1700000000000". Both parts change on an update.
            return info.versionName + ':' + info.lastUpdateTime;
        } catch (Exception unknownPackage) {
            return null;
        }
    }

    /** Compares each module's key, and each variant's, with the keys the bundled tools give. */
    private static Boolean codeNow(final Context context, final Pack pack,
                                  final File games) {
        // Returns null when the archive cannot be read, the title has no bundled game.tsv, a
        // module key or module is missing, or a read fails. Returns false when a key does not
        // match.
        Map<String, byte[]> all = tools(context);
        if (all == null) {
            return null;
        }
        String prefix = "dm/games/" + pack.titleId + "/";
        if (!all.containsKey(prefix + "game.tsv")) {
            return null;
        }
        File packTsv = new File(pack.dir, "game.tsv");
        // Stays null when the pack's game.tsv is absent or unreadable, and is passed on that way.
        byte[] packTsvBytes = null;
        try {
            if (packTsv.isFile()) {
                packTsvBytes = Files.readAllBytes(packTsv.toPath());
            }
        } catch (IOException ignored) {
            // read as absent
        }
        for (String name : pack.modules) {
            File keyFile = new File(pack.dir, name + ".android.key");
            BuildCheck.Mod mod = mod(games, pack.gameVersion(games), name);
            // A missing main key gives null (not judged). A missing variant key below gives false
            // (rebuild).
            if (!keyFile.isFile()) {
                Log.w("daltavik", pack.titleId + "\uff1a\u5b89\u88c5\u5305\u5185\u6ca1\u6709 " + keyFile.getName()
                        + "\uff1a\u5b83\u7684\u91cd\u5199\u6ca1\u6709\u5b8c\u6210\uff08\u6216\u5305\u662f\u5728\u5bc6\u94a5\u4e4b\u524d\u751f\u6210\u7684\uff09\uff1b\u7528 \u22ef \u203a \u91cd\u65b0\u51c6\u5907\u53ef\u91cd\u5efa\u5b83");
                return null;
            }
            if (!mod.exists()) {
                return null;
            }
            try {
                String key = new String(Files.readAllBytes(keyFile.toPath()),
                    StandardCharsets.UTF_8).trim();
                // The keys the bundled scripts give for this module, from the archive contents and
                // the module's hash.
                List<String> sealed = RewriteKey.keys(all,
                    ("patch_nso.py nso.py nso_code.py nso_asm.py"
                        + " nso_match.py sdk_patches.py ue_cvar.py"
                        + " ue_malloc.py fps_target.py ue_region.py"
                        + " loader_census.py").split(" "),
                    prefix, name, mod::hash, packTsvBytes);
                // The key file is trimmed, so a trailing newline does not matter.
                if (!sealed.contains(key)) {
                    return false;
                }
                Profile covers = Profile.of(pack.titleId);
                if (covers == null) {
                    continue;
                }
                for (String entry : covers.variants.split(",")) {
                    int eq = entry.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String stanza = entry.substring(0, eq);
                    // Which modules a variant touches comes from the bundled game.tsv, not the
                    // pack's copy. Variants that do not touch this module are not checked.
                    if (!variantModules(all.get(prefix + "game.tsv"), stanza)
                            .contains(name)) {
                        continue;
                    }
                    // a variant's key is a main key followed by " variant=<name>"
                    File variantKeyFile = new File(new File(pack.dir, stanza),
                        name + ".android.key");
                    if (!variantKeyFile.isFile()) {
                        return false;
                    }
                    String variantKey = new String(Files.readAllBytes(variantKeyFile.toPath()),
                        StandardCharsets.UTF_8).trim();
                    String flag = " variant=" + stanza;
                    // Example: main key "k1" and variant "hd" require the file to read "k1
                    // variant=hd"; "k1" alone fails.
                    if (!variantKey.endsWith(flag)
                            || !sealed.contains(variantKey.substring(
                                0, variantKey.length() - flag.length()))) {
                        return false;
                    }
                }
            } catch (IOException unreadable) {
                return null;
            }
        }
        // Reached only when every module and every variant touching it matched. A pack with no
        // modules gives true.
        return true;
    }

    /**
     * The modules a {@code variant} line of game.tsv names for one variant, split on commas
     * and spaces; "main" when the line names none. Empty when there is no game.tsv.
     */
    static List<String> variantModules(final byte[] records, final String stanza) {
        List<String> result = new ArrayList<>();
        if (records == null) {
            return result;
        }
        for (String line : new String(records, StandardCharsets.UTF_8).split("\n")) {
            // The -1 limit keeps trailing empty cells. So "variant\thd\t" has three cells, and its
            // empty third cell means "main".
            String[] cells = line.split("\t", -1);
            if (cells.length <= 1 || !cells[0].trim().equals("variant")
                    || !cells[1].trim().equals(stanza)) {
                continue;
            }
            // Example: "variant\thd\tmain, ui" gives [main, ui]; "variant\thd" gives [main].
            // Matching lines add up, and duplicates are kept.
            String touched = cells.length > 2 && !cells[2].trim().isEmpty()
                ? cells[2].trim() : "main";
            // A leading space leaves an empty first piece, which is dropped below.
            for (String module : touched.replace(',', ' ').split(" +")) {
                if (!module.isEmpty()) {
                    result.add(module);
                }
            }
        }
        return result;
    }

    /**
     * The tool scripts and game files of the bundled tools archive that the key reads, or
     * null when the archive cannot be read.
     */
    private static synchronized Map<String, byte[]> tools(final Context context) {
        if (tools != null) {
            return tools;
        }
        Map<String, byte[]> all = new HashMap<>();
        try (InputStream stored = context.getAssets().open("pack/tools.zip");
             ZipInputStream zip = new ZipInputStream(stored)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // top-level scripts of dm/tools and dm/tools/rewriter_equiv, plus each
                // game's patches.py and game.tsv
                if ((name.startsWith("dm/tools/") && name.indexOf('/', 9) < 0)
                        || (name.startsWith("dm/tools/rewriter_equiv/")
                            && name.indexOf('/', "dm/tools/rewriter_equiv/".length()) < 0)
                        || (name.startsWith("dm/games/") && (name.endsWith("/patches.py")
                            || name.endsWith("/game.tsv")))) {
                    if (!entry.isDirectory()) {
                        // Reads the current entry up to its end, not the whole archive.
                        all.put(name, zip.readAllBytes());
                    }
                }
            }
        } catch (IOException unavailable) {
            // Not cached, so a later call retries.
            return null;
        }
        tools = all;
        return all;
    }
}
