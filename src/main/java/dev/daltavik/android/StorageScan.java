/*
 * Finds leftover and unused files in the app's folders and deletes the ones the user picks. A
 * caller builds a Roots, adding any extra save folders with save(), then calls scan or gameData to
 * get Items; distinct, byKind, total and bytes shape that list for display. delete then runs
 * refuse again on every Item before removing it, so a path that became forbidden after the scan is
 * still kept. No state is shared between calls; every method is static and reads the file system
 * directly.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds what the app may delete in its own folders, and deletes it.
 *
 * Every deletion goes through {@link #refuse}: nothing outside the app's roots, no root itself,
 * and nothing that is, holds or sits beside a save folder.
 */
final class StorageScan {

    private StorageScan() {}

    /**
     * Always used with String.matches, which must match the whole name, so only names of exactly
     * sixteen hex digits count as a title.
     */
    static final String TITLE = "[0-9A-Fa-f]{16}";
    static final String DIGEST = ".digest.txt";
    static final String PACK_PARTIAL = ".partial";
    static final String PACK_REPLACED = ".replaced";
    /**
     * Unlike PACK_REPLACED, this is a prefix: the rest of the name is the successor folder in
     * gpu_drivers, whose existence scan checks.
     */
    static final String DRIVER_REPLACED = ".replaced-";
    static final String DRIVER_INSTALLING = ".installing";

    /**
     * Declaration order sets the group order that byKind's EnumMap returns.
     */
    enum Kind {
        OLD_SHADERS("旧版着色器库", true,
                "已经有本版本库的包中，早期应用版本的库。"),
        UNFINISHED("未完成的复制与导入", true,
                "由中途停止的复制、包导入、驱动安装或重签名所留下的。"),
        DOWNLOADS("下载", true,
                "留在缓存中的更新包与驱动下载。"),
        FILEBACK("内存优化文件", true,
                "游戏停止后遗留的内存文件。"),
        OLD_LOGS("旧日志", true,
                "运行日志，每个游戏最新的一份除外。"),
        GAME_TEMP("游戏临时文件", false,
                "Each game's temporary folder and pipeline cache. They come back as you play; the first minutes may stutter again."),
        UNUSED_PACKS("不在列表中的游戏的包", false,
                "再次添加这类游戏需要重新“准备”。"),
        UNUSED_COPIES("不在列表中的游戏副本", false,
                "用“复制”导入应用、但列表中任何游戏都未使用的副本。"),
        GAME_DATA("游戏数据", false,
                "The game's pack with its shaders, temporary files, logs and DLC links. Play then needs Prepare again; saves stay.");

        final String title;
        final boolean preselected;
        final String about;

        Kind(String title, boolean preselected, String about) {
            this.title = title;
            this.preselected = preselected;
            this.about = about;
        }
    }

    /** One deletable thing. */
    static final class Item {
        final Kind kind;
        final File file;
        final String label;
        /**
         * Size measured by size() at scan time; delete adds it to Result.freed without measuring
         * again.
         */
        final long bytes;

        Item(Kind kind, File file, String label, long bytes) {
            this.kind = kind;
            this.file = file;
            this.label = label;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return kind + " " + label + " " + bytes;
        }
    }

    /** The folders the app writes. */
    static final class Roots {
        /**
         * Any of these may be null; all() leaves out the null ones.
         */
        final File ext, files, cache, noBackup;
        /** Save directories; never deleted. */
        final List<File> saves = new ArrayList<>();

        /**
         * Only ext and files get the standard save names, so cache and noBackup have no default
         * save folders.
         */
        Roots(File ext, File files, File cache, File noBackup) {
            this.ext = ext;
            this.files = files;
            this.cache = cache;
            this.noBackup = noBackup;
            // Known save folder names under each root.
            for (File root : new File[]{ext, files})
                if (root != null)
                    for (String dir : new String[]{"saves", "save", "save-backups", "save-import"})
                        saves.add(new File(root, dir));
        }

        /**
         * Returns this so calls can be chained; a null folder is ignored.
         */
        Roots save(File dir) {
            if (dir != null) saves.add(dir);
            return this;
        }

        List<File> all() {
            List<File> all = new ArrayList<>();
            // Returns the non-null roots in the order ext, files, cache, noBackup.
            for (File root : new File[]{ext, files, cache, noBackup})
                if (root != null) all.add(root);
            return all;
        }
    }

    private static String canon(File f) throws IOException {
        return f.getCanonicalPath();
    }

    private static boolean inside(String path, String ancestor) {
        // The separator stops a sibling prefix from counting: with ancestor /a/packs, /a/packs2 is
        // not inside. A path equal to the ancestor is not inside either.
        String prefix = ancestor.endsWith(File.separator) ? ancestor : ancestor + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Null if {@code target} may be deleted, otherwise the reason it may not.
     * Both sides are canonicalised, so a link cannot walk the check out of bounds.
     */
    static String refuse(Roots roots, File target) {
        if (target == null) return "no path";
        String path, own;
        try {
            path = canon(target);
        } catch (IOException e) {
            return "cannot resolve " + target;
        }
        // Only paths strictly inside one of the app's roots.
        boolean inside = false;
        for (File root : roots.all()) {
            try {
                own = canon(root);
                // Matching any root refuses at once, even when another root contains this one.
                if (path.equals(own)) return "an app folder itself: " + target;
                if (inside(path, own)) inside = true;
            } catch (IOException ignored) {
                // a root that cannot be resolved is skipped
            }
        }
        if (!inside) return "outside the app's folders: " + target;
        // Save folders: never, at any depth, and nothing that contains one.
        String name = new File(path).getName(), parent = new File(path).getParent();
        for (File dir : roots.saves) {
            try {
                own = canon(dir);
            } catch (IOException ignored) {
                return "a save folder cannot be resolved: " + dir;
            }
            // Covers the save folder itself and anything under it, such as a file in ext/saves.
            if (path.equals(own) || inside(path, own)) return "a save: " + target;
            // The reverse test: a target that contains a save, such as a pack folder with a save
            // folder registered below it through save().
            if (inside(own, path)) return "holds a save: " + target;
            // Nor a sibling whose name starts with the save folder's name.
            if (parent != null && parent.equals(new File(own).getParent())
                    && name.startsWith(new File(own).getName()))
                return "beside a save, named after it: " + target;
        }
        return null;
    }

    /** Recursive size, links not followed. */
    static long size(File f) {
        Path p = f.toPath();
        // A link counts as zero; its target may lie outside the app.
        if (Files.isSymbolicLink(p)) return 0;
        if (!Files.isDirectory(p)) return f.length();
        long[] total = {0};
        try {
            Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes a) {
                    // walkFileTree does not follow links here, and a link's attributes are not a
                    // regular file, so links inside the tree add nothing.
                    if (a.isRegularFile()) total[0] += a.size();
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // Unreadable entries are skipped, so the size can come out lower than the real
                    // one.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }
        return total[0];
    }

    static final class Result {
        /**
         * Sums the scan-time sizes of items deleted in full; an item that fails partway adds
         * nothing, even if part of it is already gone.
         */
        long freed;
        final List<String> problems = new ArrayList<>();
    }

    private static void deleteTree(Path p) throws IOException {
        // A link is deleted as itself and never walked, so its target is left alone.
        if (Files.isSymbolicLink(p) || !Files.isDirectory(p)) {
            Files.deleteIfExists(p);
            return;
        }
        // Files go first and each folder goes in postVisitDirectory once it is empty; the walk
        // does not follow links, so a link inside is removed like a file.
        Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A folder whose listing failed is not removed and the exception ends the whole
                // walk, reported as one problem for this item.
                if (exc != null) throw exc;
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes what {@link #refuse} allows; names what remains, and why. */
    static Result delete(Roots roots, List<Item> items) {
        Result r = new Result();
        for (Item it : items) {
            // Checked again at delete time because the file system may have changed since the
            // scan; a refusal skips only this item.
            String why = refuse(roots, it.file);
            if (why != null) {
                r.problems.add("not removed (" + why + ")");
                continue;
            }
            try {
                deleteTree(it.file.toPath());
                r.freed += it.bytes;
            } catch (IOException | SecurityException e) {
                r.problems.add("not all of " + it.label + " could be removed: " + e.getMessage());
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- scanning

    private static File[] list(File dir) {
        // A null folder or one that cannot be listed gives an empty array, so callers loop without
        // checks.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return new File[0];
        // Sorting by path keeps the output order stable across runs and is what the log pass
        // relies on for "last by name".
        Arrays.sort(files);
        return files;
    }

    private static void add(Roots roots, List<Item> out, Kind kind, File file, File root) {
        // A dangling link does not exist() yet is still offered, so broken links can be cleared.
        if (!file.exists() && !Files.isSymbolicLink(file.toPath())) return;
        // Items delete would refuse are not offered at all.
        if (refuse(roots, file) != null) return;
        // The label is the path relative to root, for example root /r and file /r/packs/X give
        // "packs/X"; otherwise it is the full path.
        String path = root != null && file.getPath().startsWith(root.getPath() + File.separator)
                ? file.getPath().substring(root.getPath().length() + 1) : file.getPath();
        out.add(new Item(kind, file, path, size(file)));
    }

    /** Whether {@code run} and the path {@code current} name the same file. */
    private static boolean same(File run, String current) {
        if (current == null) return false;
        try {
            // Falls back to absolute paths when either side cannot be resolved.
            return run.getCanonicalFile().equals(new File(current).getCanonicalFile());
        } catch (IOException e) {
            return run.getAbsoluteFile().equals(new File(current).getAbsoluteFile());
        }
    }

    /** True when the path {@code packDir} is {@code gameDir} itself or lies inside it. */
    private static boolean within(String packDir, File gameDir) {
        if (packDir == null) return false;
        try {
            String pack = canon(new File(packDir)), game = canon(gameDir);
            // Resolution failure counts as not within, which keeps a pack or copy whose paths
            // cannot be checked.
            return pack.equals(game) || inside(pack, game);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Everything removable, each entry already filtered through {@link #refuse}.
     * {@code installed} is the running version: its directory is never the old shader library.
     */
    static List<Item> scan(Roots roots, List<Listed> games, String installed, File running) {
        List<Item> items = new ArrayList<>();
        File ext = roots.ext, files = roots.files;

        // Packs and their shader libraries.
        for (File dir : list(ext == null ? null : new File(ext, "packs"))) {
            String n = dir.getName();
            // An import that never finished.
            if (n.endsWith(PACK_PARTIAL)
                    && n.substring(0, n.length() - PACK_PARTIAL.length()).matches(TITLE)) {
                add(roots, items, Kind.UNFINISHED, dir, ext);
            // A displaced pack whose replacement is complete.
            } else if (n.endsWith(PACK_REPLACED)) {
                String id = n.substring(0, n.length() - PACK_REPLACED.length());
                // The displaced pack is offered only once the pack for the same id has its
                // pack.tsv file.
                if (id.matches(TITLE)
                        && new File(new File(new File(ext, "packs"), id), "pack.tsv").isFile())
                    add(roots, items, Kind.UNFINISHED, dir, ext);
            // Packs a listed game uses are kept; only other versions' shader libraries may go.
            } else if (n.matches(TITLE) && dir.isDirectory()) {
                boolean referenced = false;
                for (Listed g : games)
                    if (g.titleId.equalsIgnoreCase(n) || within(g.packDir, dir)) referenced = true;
                if (!referenced) {
                    add(roots, items, Kind.UNUSED_PACKS, dir, ext);
                    continue;
                }
                boolean offerOld;
                File shaders = new File(dir, "shaders");
                // Old libraries are offered only when the installed version's library file exists:
                // with installed "1.4" and v-1.4/dmsh_vk.lib present, a folder v-1.3 is offered
                // and v-1.4 is kept.
                offerOld = installed != null && !installed.isEmpty()
                        && new File(new File(shaders, "v-" + installed), "dmsh_vk.lib").isFile();
                for (File lib : list(shaders)) {
                String k = lib.getName();
                // Leftovers starting with .restamp- are offered whether or not offerOld holds.
                if (k.startsWith(".restamp-"))
                    add(roots, items, Kind.UNFINISHED, lib, ext);
                else if (offerOld && k.startsWith("v-") && !k.equals("v-" + installed)
                        && lib.isDirectory())
                    add(roots, items, Kind.OLD_SHADERS, lib, ext);
                }
            }
        }

        // Copies: unfinished ones, and those no listed game uses.
        for (File part : list(ext == null ? null : CopyPlan.games(ext))) {
            String n = part.getName();
            // A .part entry is offered as unfinished even if a listed game points into it.
            if (n.endsWith(".part")) {
                add(roots, items, Kind.UNFINISHED, part, ext);
                continue;
            }
            boolean used = false;
            // A copy counts as used when any listed game's gameDir is the copy or lies inside it.
            for (Listed g : games) used |= within(g.gameDir, part);
            if (!used) add(roots, items, Kind.UNUSED_COPIES, part, ext);
        }

        // Logs: all but the last one by name for each title.
        Map<String, List<File>> byTitle = new HashMap<>();
        for (File log : list(ext == null ? null : new File(ext, "logs"))) {
            String n = log.getName();
            // The title is the text before the first '-'; a name starting with '-' or without one
            // is ignored.
            if (n.endsWith(".log") && n.indexOf('-') > 0)
                byTitle.computeIfAbsent(n.substring(0, n.indexOf('-')), k -> new ArrayList<>()).add(log);
        }
        for (List<File> runs : byTitle.values()) {
            // Sorted by path, so the last entry is the last by name. Each list holds at least one
            // log, so the subList below never has a negative end.
            runs.sort(null);
            // For A-1.log and A-2.log, A-1.log and A-1.digest.txt are offered; add skips the
            // digest if it does not exist.
            for (File old : runs.subList(0, runs.size() - 1)) {
                add(roots, items, Kind.OLD_LOGS, old, ext);
                // The old log's digest goes with it.
                add(roots, items, Kind.OLD_LOGS,
                        new File(old.getParentFile(), old.getName().replaceFirst("\\.log$", "") + ".digest.txt"),
                        ext);
            }
        }

        // Temp: each game's temporary folder.
        for (File d : list(ext == null ? null : new File(ext, "temp")))
            if (d.getName().matches(TITLE) && d.isDirectory())
                add(roots, items, Kind.GAME_TEMP, d, ext);

        // Drivers: an interrupted install, and replaced copies whose successor exists.
        File drivers = files == null ? null : new File(files, "gpu_drivers");
        for (File d : list(drivers)) {
            String n = d.getName();
            // Only an entry named exactly .installing counts; other names without the replaced
            // prefix are kept.
            if (n.equals(DRIVER_INSTALLING)) add(roots, items, Kind.UNFINISHED, d, files);
            else if (n.startsWith(DRIVER_REPLACED)
                    && new File(drivers, n.substring(DRIVER_REPLACED.length())).exists())
                add(roots, items, Kind.UNFINISHED, d, files);
        }

        // Leftover temporary files in the pack folder.
        for (File stale : list(files == null ? null : new File(files, "pack")))
            if (stale.getName().endsWith(".tmp")) add(roots, items, Kind.UNFINISHED, stale, files);

        // Downloads and memory files both live under the cache.
        for (File d : list(roots.cache == null ? null : new File(roots.cache, "updates")))
            // The running update is never offered.
            if (running == null || !same(d, running.getPath()))
                add(roots, items, Kind.DOWNLOADS, d, roots.cache);
        // Only top-level entries of the cache whose names match the two patterns are offered.
        for (File f : list(roots.cache)) {
            String n = f.getName();
            if (n.startsWith("driver-") && n.endsWith(".zip"))
                add(roots, items, Kind.DOWNLOADS, f, roots.cache);
            else if (n.startsWith("dm_fileback_")) add(roots, items, Kind.FILEBACK, f, roots.cache);
        }
        return items;
    }

    /**
     * A game's own data, for offering its deletion: its pack, temporary folder, logs and DLC links.
     * The pack goes only when no other listed game uses it.
     */
    static List<Item> gameData(Roots roots, Listed game, List<Listed> games) {
        List<Item> items = new ArrayList<>();
        File ext = roots.ext;
        // The pack is offered only when it lies under ext/packs, so a pack elsewhere is never part
        // of game data.
        if (ext != null && game.packDir != null && within(game.packDir, new File(ext, "packs"))) {
            boolean shared = false;
            for (Listed other : games)
                if (other != game && !other.gameDir.equals(game.gameDir)
                        && same(new File(game.packDir), other.packDir))
                    shared = true;
            if (!shared) add(roots, items, Kind.GAME_DATA, new File(game.packDir), ext);
        }
        // add skips the folder if it is absent.
        if (ext != null) add(roots, items, Kind.GAME_DATA, new File(ext, "temp/" + game.titleId), ext);
        // Unlike scan, every log of the title goes, including the newest; the title id plus '-'
        // keeps a longer id from matching.
        if (ext != null) for (File log : list(new File(ext, "logs")))
            if (log.getName().startsWith(game.titleId + "-"))
                add(roots, items, Kind.GAME_DATA, log, ext);
        if (roots.files != null) add(roots, items, Kind.GAME_DATA, new File(roots.files, "aoc/" + game.titleId), roots.files);
        return items;
    }

    /** A listed game, as the scan needs it. */
    static final class Listed {
        /**
         * gameDir and packDir may be null; within and same treat null as no match.
         */
        final String titleId, gameDir, packDir;

        Listed(String titleId, String gameDir, String packDir) {
            this.titleId = titleId;
            this.gameDir = gameDir;
            this.packDir = packDir;
        }
    }

    static long total(List<Item> items) {
        long n = 0;
        for (Item it : items) n += it.bytes;
        return n;
    }

    static String bytes(long n) {
        if (n < 1024) return n + " B";
        // Binary units with Locale.ROOT, so a dot is always the decimal mark: 1536 gives "2 KB",
        // and 5242880 gives "5.0 MB".
        if (n < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", n / 1024.0);
        if (n < 1024 * 1024 * 1024L) return String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", n / (1024.0 * 1024 * 1024));
    }

    static Map<Kind, List<Item>> byKind(List<Item> items) {
        // Kinds with no items have no key; iteration follows Kind declaration order.
        Map<Kind, List<Item>> m = new EnumMap<>(Kind.class);
        for (Item it : items) m.computeIfAbsent(it.kind, k -> new ArrayList<>()).add(it);
        return m;
    }

    /** One entry per path, order kept. */
    static List<Item> distinct(List<Item> items) {
        Set<String> seen = new HashSet<>();
        List<Item> out = new ArrayList<>();
        for (Item it : items)
            if (seen.add(it.file.getAbsolutePath())) out.add(it);
        return out;
    }
}
