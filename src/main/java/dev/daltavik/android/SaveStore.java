/*
 * Backs up, checks and restores save folders, each made of a main directory and an optional
 * sibling directory with the "_device" suffix, using SHA-256 manifests at every step. Each public
 * operation first takes the per-save exclusive lock, then runs recoverLocked so that any
 * half-finished swap is completed before anything is read or copied. A backup is copied into a
 * hidden ".partial-" folder and compared with scans taken before and after the copy; only then
 * does it get a manifest and its final name. A restore stages each part beside the live folder,
 * checks it, and moves it in through a two-phase swap. The ".pend1"/".pend2" markers and the
 * ".restore-set" file let recoverPart resume that swap after a crash. Lock state is kept in static
 * maps shared by every thread of the process.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 存档的备份、清点、还原与写入对调，只做文件操作，不碰 UI。
 *
 * 每个存档有一把独占锁（见 {@link #lock}），备份、还原与恢复都在锁内进行。
 * 还原先把各部分复制到存档旁的 {@code .restore} 目录并核对，再借助 {@code .restore-set} 映射表
 * 与 {@code .pend1/.pend2} 标记分两阶段对调，中断后可由 {@link #recover} 接着完成。
 */
final class SaveStore {

    /**
     * Top-level keys in a layout-2 manifest and folder names inside a backup; an entry "main" or
     * "device" with value "d" records that the part was present.
     */
    static final String MAIN = "main";
    static final String DEVICE = "device";
    /**
     * Appended to the main folder's path to find the device folder, so a save at ".../slot" pairs
     * with ".../slot_device".
     */
    static final String DEVICE_SUFFIX = "_" + DEVICE;
    static final String RESTORE_SUFFIX = ".restore";
    static final String MANIFEST = ".manifest.tsv";
    static final String PARTIAL = ".partial-";
    /**
     * Inserted into the name of the automatic backup made before a restore; Backup.beforeRestore
     * and when() detect it by substring.
     */
    static final String BEFORE_RESTORE = "-before-restore";
    static final String LOCK_SUFFIX = ".lock";
    /**
     * Resolves to ".restore-set", the file that maps each live part to its staging folder while a
     * restore is being committed.
     */
    static final String SET_SUFFIX = RESTORE_SUFFIX + "-set";

    /** 写入对调的来源目录后缀。 */
    static final String[] SWAP_SOURCES = {".new", ".re", RESTORE_SUFFIX};

    /** 存档旁的工作文件夹后缀，不能作为还原来源。 */
    private static final String[] SIBLINGS = {".new", ".re", ".work", ".old", RESTORE_SUFFIX};

    /** 残留超过这个时长（毫秒）才清理。 */
    static final long STALE_MS = 24L * 3600_000L;

    /**
     * Passed to Files checks so a symbolic link is judged by itself rather than by its target;
     * scan, stage1 and deleteTree rely on this to avoid walking through links.
     */
    private static final LinkOption LINK = LinkOption.NOFOLLOW_LINKS;

    /** 进程内的锁通道表与已持有的锁。 */
    private static final Map<String, FileChannel> CHANNELS = new HashMap<>();
    /**
     * HELD holds the canonical lock paths whose lock this process currently owns, so a second
     * request from the same process fails fast. Both collections are only touched while
     * synchronized on CHANNELS.
     */
    private static final Set<String> HELD = new HashSet<>();

    private SaveStore() {
    }

    /**
     * Derived purely by string concatenation; the folder need not exist.
     */
    static File device(File main) {
        return new File(main.getPath() + DEVICE_SUFFIX);
    }

    /** 存档的组成部分：主存档，以及存在时的设备存档。 */
    static Map<String, File> parts(File main) {
        // LinkedHashMap keeps MAIN before DEVICE, so copies and scans follow that order. The main
        // entry is always present even when its folder is missing, while device is added only when
        // it is a directory.
        Map<String, File> out = new LinkedHashMap<>();
        out.put(MAIN, main);
        if (device(main).isDirectory()) out.put(DEVICE, device(main));
        return out;
    }

    /** 存档旁的锁文件（绝对路径）。 */
    static File lockFile(File store) {
        // The lock sits beside the save rather than inside it, so scans of the save never see it;
        // the absolute path makes relative and absolute spellings share one lock file.
        return new File(store.getAbsoluteFile().getPath() + LOCK_SUFFIX);
    }

    /** 非阻塞拿锁，拿不到返回 null。同一进程里同一存档同时只能拿到一次。 */
    static Lock tryLock(File store) throws IOException {
        // Keying by canonical path makes different spellings of the same lock file, for example
        // through "..", map to one channel and one HELD entry.
        File lf = lockFile(store);
        String key = canon(lf);
        // The whole check-open-lock sequence runs under the CHANNELS monitor, so two threads
        // cannot both pass the HELD test and race for the lock.
        synchronized (CHANNELS) {
            if (HELD.contains(key)) return null;
            FileChannel ch = CHANNELS.get(key);
            // The channel is opened once and kept in CHANNELS after the lock is released, so later
            // calls reuse it; a channel found closed is replaced.
            if (ch == null || !ch.isOpen()) {
                File dir = lf.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建 " + dir);
                ch = new RandomAccessFile(lf, "rw").getChannel();
                CHANNELS.put(key, ch);
            }
            FileLock fl;
            try {
                // FileChannel.tryLock never blocks. It returns null when another process holds the
                // lock and throws OverlappingFileLockException when this JVM already holds an
                // overlapping lock on the file.
                fl = ch.tryLock();
            } catch (OverlappingFileLockException busy) {
                return null; // 同进程已持有
            }
            if (fl == null) return null; // 其它进程持有
            HELD.add(key);
            return new Lock(key, fl);
        }
    }

    /**
     * Turns "busy" into an exception, so a caller using try-with-resources either owns the lock or
     * never enters the block.
     */
    static Lock lock(File store) throws IOException {
        Lock l = tryLock(store);
        if (l == null) throw new IOException("存档 " + store
                + " 正在使用：它的游戏在运行（请先停止），或它的备份/还原正在进行");
        return l;
    }

    /** 存档的锁是否被占用；打不开锁文件时当作未占用。 */
    static boolean inUse(File store) {
        // Probes by taking the lock and releasing it at once, so the answer can be stale as soon
        // as it returns. A save whose lock file cannot even be created reports false.
        try {
            Lock l = tryLock(store);
            if (l == null) return true;
            l.close();
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** 存档树的内容清单，相对路径到记录的映射表，按路径字典序。记录：目录 d；文件 f 哈希 大小。 */
    static final class Manifest {
        /**
         * Keys are relative paths with "/" separators, such as "main/sub/a.sav"; values are "d" or
         * "f <hash> <size>". TreeMap ordering makes diff report the alphabetically first mismatch.
         */
        final TreeMap<String, String> entries = new TreeMap<>();
        /**
         * bytes and files count only "f" entries; directory entries add nothing.
         */
        long bytes;
        int files;
        /**
         * Absolute path of the save that was backed up; it is written to and read from the
         * manifest but diff never compares it.
         */
        String source = "";
        /** 清单格式版本；1 为旧格式，不分主存档与设备存档。 */
        int layout = 2;

        String diff(Manifest o) { return diff(o, false); }

        /**
         * 返回第一处差异的描述，一致时返回 null。
         * loose 时路径不区分大小写。
         */
        String diff(Manifest o, boolean loose) {
            // Runs two passes: every key here must exist in o with an equal value, then any key
            // that only o has is reported. For example, if this has "main/a" and o has "main/a"
            // and "main/b", the result is "main/b 是多余的".
            Map<String, String> mine = keyed(loose), theirs = o.keyed(loose);
            for (Map.Entry<String, String> e : mine.entrySet()) {
                String t = theirs.get(e.getKey());
                if (t == null) return e.getKey() + " 缺失";
                if (!t.equals(e.getValue())) return e.getKey() + " 不同";
            }
            for (String k : theirs.keySet()) {
                if (!mine.containsKey(k)) return k + " 是多余的";
            }
            return null;
        }

        private Map<String, String> keyed(boolean loose) {
            // In loose mode keys are lowercased with Locale.ROOT; if two keys differ only in case,
            // the one later in sort order overwrites the earlier one in the copy.
            if (!loose) return entries;
            Map<String, String> norm = new TreeMap<>();
            for (Map.Entry<String, String> e : entries.entrySet()) {
                norm.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
            return norm;
        }

        /** prefix 下的条目，键去掉前缀。 */
        Manifest sub(String prefix) {
            Manifest out = new Manifest();
            // The trailing slash stops prefix "main" from matching a sibling such as "mainx/...".
            // The prefix's own entry "main" never starts with "main/" and is dropped, and the
            // length test drops a bare "main/" key.
            String pre = prefix.isEmpty() ? "" : prefix + "/";
            for (Map.Entry<String, String> e : entries.entrySet()) {
                if (!e.getKey().startsWith(pre) || e.getKey().length() == pre.length()) continue;
                out.entries.put(e.getKey().substring(pre.length()), e.getValue());
                if (e.getValue().startsWith("f ")) {
                    out.files++;
                    // The size is the text after the last space, so "f <hash> 4096" adds 4096
                    // bytes and one file.
                    out.bytes += Long.parseLong(e.getValue().substring(e.getValue().lastIndexOf(' ') + 1));
                }
            }
            return out;
        }

        /** 把 src 的条目加到 prefix 目录下。 */
        void add(String prefix, Manifest src) {
            // The prefix itself becomes a directory entry, even when src is empty; Backup.device
            // and source use these top-level keys to tell which parts a layout-2 backup holds.
            entries.put(prefix, "d");
            for (Map.Entry<String, String> e : src.entries.entrySet()) {
                entries.put(prefix + "/" + e.getKey(), e.getValue());
            }
            files += src.files;
            bytes += src.bytes;
        }
    }

    /** 备份列表里的一项。 */
    static final class Backup {
        final File dir;
        final String name;
        final String source;
        final long bytes;
        final int files;
        final boolean device;

        Backup(File dir, Manifest m) {
            this.dir = dir;
            this.name = dir.getName();
            this.source = m.source;
            this.bytes = m.bytes;
            this.files = m.files;
            // Layout-1 manifests never count as having a device part, even if they contain a
            // top-level "device" entry, because their keys are not grouped by part.
            this.device = m.layout >= 2 && m.entries.containsKey(DEVICE);
        }

        /**
         * Matches anywhere in the name, so a name produced by freeName, such as one ending in
         * "-before-restore-2", still counts.
         */
        boolean beforeRestore() { return name.contains(BEFORE_RESTORE); }
    }

    /**
     * 扫描存档树：记录目录与每个文件的 SHA-256 和大小，遇到链接或特殊文件则失败。
     */
    static Manifest scan(File root) throws IOException {
        // The root itself gets no entry and keys are relative to it, so scanning a backup folder
        // yields "main/..." and "device/..." keys that compare directly with scanParts output.
        Manifest m = new Manifest();
        if (!root.isDirectory()) throw new IOException(root + " 不是文件夹");
        scan(root, "", m);
        return m;
    }

    static Manifest scanParts(Map<String, File> parts) throws IOException {
        // A part listed in the map but not a directory still contributes its "d" key with nothing
        // under it, so the result has one top-level entry per map key.
        Manifest m = new Manifest();
        for (Map.Entry<String, File> e : parts.entrySet()) {
            // 不存在的部分记为空
            m.add(e.getKey(), e.getValue().isDirectory() ? scan(e.getValue()) : new Manifest());
        }
        return m;
    }

    private static void scan(File dir, String prefix, Manifest m) throws IOException {
        String[] names = dir.list();
        if (names == null) throw new IOException("无法列出 " + dir);
        // dir.list order is unspecified; sorting makes the recursion order, and so which error is
        // thrown first, repeatable.
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            String rel = prefix.isEmpty() ? name : prefix + "/" + name;
            // The link test comes before the directory test, so a link to a folder is rejected
            // instead of being recursed into.
            if (Files.isSymbolicLink(f.toPath())) {
                throw new IOException(rel + " 是链接：存档文件夹只能包含文件与文件夹");
            }
            if (Files.isDirectory(f.toPath(), LINK)) {
                m.entries.put(rel, "d");
                scan(f, rel, m);
            } else if (Files.isRegularFile(f.toPath(), LINK)) {
                // The size from File.length is stored next to the hash; diff compares the whole "f
                // hash size" string, so a change in either counts as different.
                long size = f.length();
                m.entries.put(rel, "f " + sha256(f) + " " + size);
                m.bytes += size;
                m.files++;
            } else {
                // 管道、设备等等——不能当存档也不被哈希。
                throw new IOException(rel + " 既不是文件也不是文件夹");
            }
        }
    }

    static String sha256(File f) throws IOException {
        MessageDigest d;
        try {
            // SHA-256 is a required algorithm on Java platforms, so this catch only wraps the
            // checked exception.
            d = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            // Reads 64 KiB at a time; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a
        // 64-character string.
        for (byte bb : d.digest()) sb.append(String.format(Locale.ROOT, "%02x", bb & 0xff));
        return sb.toString();
    }

    /** 是否有未完成的写入对调。 */
    static boolean pending(File main) {
        // A swap counts as pending if either part has a phase marker or the set file from restore
        // survives; recoverLocked clears all of them.
        for (File f : new File[]{main, device(main)}) {
            if (marker(f, 1).exists() || marker(f, 2).exists()) return true;
        }
        return setFile(main).exists();
    }

    // ---------- 备份 ----------

    private static final String HEAD = "# daltavik save backup 1";

    /** 写清单：先写临时文件并同步，再改名。 */
    static void writeManifest(Manifest m, File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Header lines come first. readManifest uses only HEAD, layout and source from them and
        // recomputes files and bytes from the entries.
        sb.append(HEAD).append('\n');
        sb.append("layout\t").append(m.layout).append('\n');
        sb.append("source\t").append(m.source).append('\n');
        sb.append("files\t").append(m.files).append('\n');
        sb.append("bytes\t").append(m.bytes).append('\n');
        for (Map.Entry<String, String> e : m.entries.entrySet()) {
            // Each entry line puts the value first, with its spaces turned into tabs, and then the
            // path, for example "f\t<hash>\t4096\tmain/a.sav" or "d\tmain".
            sb.append(e.getValue().replace(' ', '\t')).append('\t').append(e.getKey()).append('\n');
        }
        // Writing to ".tmp", syncing and then renaming means a crash leaves either the old file or
        // a complete new one; cleanStale removes old leftover ".tmp" files.
        File tmp = new File(file.getPath() + ".tmp");
        writeSynced(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(file)) throw new IOException("无法写入 " + file);
    }

    static Manifest readManifest(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).equals(HEAD)) {
            throw new IOException(file + " 不是存档备份清单");
        }
        Manifest m = new Manifest();
        // Defaults to 1 here, unlike the field default of 2, because older manifests carry no
        // layout line.
        m.layout = 1; // 没有 layout 行的清单按第 1 版处理
        for (int i = 1; i < lines.size(); i++) {
            // A limit of -1 keeps trailing empty fields, so the column counts below are exact.
            // Lines that match no branch, including the files and bytes headers, are skipped.
            String[] c = lines.get(i).split("\t", -1);
            if (c[0].equals("source") && c.length == 2) m.source = c[1];
            else if (c[0].equals("layout") && c.length == 2) m.layout = Integer.parseInt(c[1]);
            else if (c[0].equals("f") && c.length == 4) {
                // The on-disk columns are rebuilt into the in-memory form "f <hash> <size>", so a
                // diff against a fresh scan compares equal strings.
                m.entries.put(c[3], "f " + c[1] + " " + c[2]);
                m.files++;
                m.bytes += Long.parseLong(c[2]);
            }
            else if (c[0].equals("d") && c.length == 2) m.entries.put(c[1], "d");
        }
        return m;
    }

    static List<Backup> list(File root) {
        List<Backup> out = new ArrayList<>();
        // Hidden names are excluded, which drops ".partial-" folders; manifest files are plain
        // files and fail the directory test.
        File[] dirs = root.listFiles(d -> d.isDirectory() && !d.getName().startsWith("."));
        if (dirs == null) return out;
        // Descending name order puts newer backups first when names begin with a sortable
        // timestamp.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName())); // 名称降序：新到旧
        for (File d : dirs) {
            try {
                // The manifest sits beside the folder as "<folder>.manifest.tsv", not inside it,
                // so scans of the backup never include it.
                Manifest m = readManifest(new File(root, d.getName() + MANIFEST));
                out.add(new Backup(d, m));
            } catch (IOException | RuntimeException ignored) {
                // 清单读不了的目录不列出
            }
        }
        return out;
    }

    /** base，必要时加 -2、-3……，得到不与现有备份、清单或暂存目录冲突的名称。 */
    static String freeName(File root, String base) {
        String name = base;
        // A candidate is rejected if its folder, its manifest or its partial folder exists; for
        // example, with "b" and "b-2" taken the loop returns "b-3".
        for (int n = 2; new File(root, name).exists() || new File(root, name + MANIFEST).exists()
                || new File(root, PARTIAL + name).exists(); n++) {
            name = base + "-" + n;
        }
        return name;
    }

    /**
     * 清理最后修改超过 {@link #STALE_MS} 的残留：清单已写好且与内容一致的 {@code .partial-} 目录改名为完成的备份，
     * 其余 {@code .partial-} 目录、没有对应目录的清单与清单临时文件删除。返回处理过的路径。
     */
    static List<File> cleanStale(File root, long now) {
        // Makes two passes over the listing: the first rescues backups that finished but were
        // never renamed, and the second deletes what is left. Only entries whose own last-modified
        // time is at least STALE_MS (24 hours) old are touched.
        List<File> stale = new ArrayList<>();
        File[] files = root.listFiles();
        if (files == null) return stale;
        for (File f : files) {
            String n = f.getName();
            if (n.startsWith(PARTIAL) && f.isDirectory() && now - f.lastModified() >= STALE_MS) {
                String finalName = n.substring(PARTIAL.length());
                File mf = new File(root, finalName + MANIFEST);
                File dest = new File(root, finalName);
                try {
                    // A partial folder is promoted only when its manifest exists, its final name
                    // is free and a fresh scan matches the manifest. That is the state
                    // backupLocked leaves when only the final rename failed.
                    if (mf.isFile() && !dest.exists()
                            && readManifest(mf).diff(scan(f)) == null && f.renameTo(dest)) {
                        stale.add(f);
                    }
                } catch (IOException | RuntimeException stillGoing) {
                    // 无法核对：交给下面的清理
                }
            }
        }
        // The folder is listed again because promoted partials have been renamed away and must not
        // be deleted below.
        files = root.listFiles();
        if (files == null) return stale;
        for (File f : files) {
            String n = f.getName();
            if (now - f.lastModified() < STALE_MS) continue;
            boolean partial = n.startsWith(PARTIAL) && f.isDirectory();
            // A manifest "<name>.manifest.tsv" is orphaned when no folder "<name>" exists beside
            // it; any old enough ".manifest.tsv.tmp" is removed regardless.
            boolean orphan = f.isFile() && ((n.endsWith(MANIFEST) && !new File(root, n.substring(0, n.length() - MANIFEST.length())).isDirectory())
                    || n.endsWith(MANIFEST + ".tmp"));
            if (partial || orphan) {
                deleteTree(f);
                stale.add(f);
            }
        }
        return stale;
    }

    /**
     * 在 root 下为存档（主存档与设备存档）做一份备份：先复制到 {@code .partial-} 目录并核对，
     * 再写清单并改成最终名称。失败时删掉暂存目录。
     */
    static Backup backup(File main, File root, String name) throws IOException {
        // try-with-resources releases the lock even when backupLocked throws.
        try (Lock lk = lock(main)) {
            return backupLocked(main, root, name);
        }
    }

    private static Backup backupLocked(File main, File root, String name) throws IOException {
        // 先完成中断过的对调
        recoverLocked(main);
        Map<String, File> parts = parts(main);
        // A save with only a device folder is still backed up, and MAIN is dropped from the parts
        // so no empty "main" entry is recorded.
        if (!main.isDirectory() && !parts.containsKey(DEVICE)) {
            throw new IOException("此处没有存档文件夹：" + main);
        }
        if (!main.isDirectory()) parts.remove(MAIN);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建 " + root);
        for (File part : parts.values()) {
            // Overlap in either direction is refused; a backup root inside the save, for instance,
            // would end up inside its own copy.
            if (inside(root, part) || inside(part, root)) {
                throw new IOException("备份文件夹 " + root + " 与存档文件夹 " + part + " 重叠");
            }
        }
        // Stale leftovers are cleared before a name is chosen, so a promoted partial claims its
        // name first.
        cleanStale(root, System.currentTimeMillis());
        String dirName = freeName(root, name);
        File partial = new File(root, PARTIAL + dirName);
        File dest = new File(root, dirName);
        // The expected manifest is scanned before copying. The copy is compared against it and the
        // live save is rescanned afterwards, so a change on either side during the copy is caught.
        Manifest expect = scanParts(parts);
        expect.source = main.getAbsolutePath();
        try {
            if (!partial.mkdirs()) throw new IOException("无法创建 " + partial);
            for (Map.Entry<String, File> e : parts.entrySet()) {
                copyTree(e.getValue(), new File(partial, e.getKey()));
            }
            String diff = expect.diff(scan(partial));
            if (diff != null) throw new IOException("副本与存档不匹配（" + diff + ")");
            // 复制期间存档是否被改动
            String changed = expect.diff(scanParts(parts));
            if (changed != null) throw new IOException("存档在复制过程中被改动（" + changed+ "）：游戏在运行吗？");

            // The manifest is written before the rename; if the process dies in between,
            // cleanStale can later check and promote the partial folder.
            writeManifest(expect, new File(root, dirName + MANIFEST));
            if (!partial.renameTo(dest)) {
                new File(root, dirName + MANIFEST).delete();
                throw new IOException("无法命名备份 " + dest);
            }
        } finally {
            // After a successful rename the partial path no longer exists, so this only removes a
            // failed copy.
            if (partial.exists()) deleteTree(partial);
        }
        // The returned Backup reflects the manifest scanned before copying, which the checks above
        // showed to equal the copy.
        return new Backup(dest, expect);
    }

    // ---------- 还原 ----------

    static final class Source {
        /**
         * Always uses layout-2 keys ("main/...", "device/..."), whatever format the backup was
         * stored in.
         */
        Manifest manifest;
        /** 还原来源的各部分：键为 MAIN 与（可选的）DEVICE。 */
        final Map<String, File> parts = new LinkedHashMap<>();
    }

    /** 读取并核对还原来源。有清单时按清单核对；没有清单时把目录本身当作主存档。 */
    static Source source(File backup) throws IOException {
        Source s = new Source();
        // Looks for the manifest beside the backup folder, which is where backupLocked writes it.
        File mf = new File(backup.getParentFile(), backup.getName() + MANIFEST);
        if (mf.isFile()) {
            Manifest m = readManifest(mf);
            String diff = m.diff(scan(backup));
            if (diff != null) {
                throw new IOException("备份 " + backup + " 与其清单不匹配（" + diff + "）："
                        + "已损坏，因此不还原");
            }
            // For layout 2, only parts whose top-level "d" key is present are restored; a backup
            // taken from a device-only save yields just DEVICE.
            if (m.layout >= 2) {
                for (String key : new String[]{MAIN, DEVICE}) {
                    if (m.entries.containsKey(key)) s.parts.put(key, new File(backup, key));
                }
                s.manifest = m;
            } else {
                // 旧格式：整个目录就是主存档
                s.parts.put(MAIN, backup);
                // Wrapping the old flat manifest under MAIN makes sub(MAIN) return its original
                // entries when the staged copy is checked.
                Manifest one = new Manifest();
                one.add(MAIN, m);
                s.manifest = one;
            }
        } else {
            // Without a manifest there is nothing stored to compare with, so the manifest is built
            // from a scan now and a sibling "_device" folder is picked up. Later checks then catch
            // only differences that appear while staging or swapping.
            s.parts.put(MAIN, backup);
            if (device(backup).isDirectory()) s.parts.put(DEVICE, device(backup));
            s.manifest = scanParts(s.parts);
        }
        return s;
    }

    static final class Restored {
        Backup before; // 还原前的自动备份；存档为空时为 null
        /** 还原后存档的清单。 */
        Manifest now;
        /** 已还原的部分。 */
        List<String> parts = new ArrayList<>();
    }

    /** 目录树里是否有文件或非目录条目（空文件夹不算）。 */
    static boolean hasFiles(File dir) {
        // Any non-directory entry counts, including links and special files. A tree of empty
        // folders returns false, and so does an unreadable or missing dir.
        String[] names = dir.list();
        if (names == null) return false;
        for (String n : names) {
            File f = new File(dir, n);
            if (!Files.isDirectory(f.toPath(), LINK) || hasFiles(f)) return true;
        }
        return false;
    }

    /** 还原来源与存档重叠，或是存档的工作文件夹时，返回拒绝理由；否则返回 null。 */
    static String refuseSource(File backup, File main) {
        // Both the main and the device folder are checked, so a backup lying inside
        // "<save>_device" or equal to "<save>.restore" is refused as well.
        for (File part : new File[]{main, device(main)}) {
            if (inside(backup, part) || inside(part, backup)) {
                return "用于还原的文件夹（" + backup + "）与存档文件夹（" + part + "）有重叠";
            }
            for (String suffix : SIBLINGS) {
                // same() compares canonical paths, so a work folder is recognized however the
                // backup path is spelled.
                if (same(backup, new File(part.getPath() + suffix))) {
                    return backup + " 是该存档的工作文件夹（" + suffix + "），不是可还原的存档";
                }
            }
        }
        return null;
    }

    /**
     * 用 backup 还原存档。存档非空时先在 root 下备份一份（名称加 -before-restore），
     * 再把各部分复制到存档旁的 .restore 目录并核对，最后对调进存档并再次核对。
     */
    static Restored restore(File backup, File main, File root, String name) throws IOException {
        // This check runs before locking because it needs only paths, not the save's contents.
        String bad = refuseSource(backup, main);
        if (bad != null) throw new IOException(bad);
        Restored r;
        try (Lock lk = lock(main)) {
            // Interrupted swaps are finished first, so the pre-restore backup and the staging see
            // a settled save.
            recoverLocked(main);
            Source src = source(backup);
            // Stops before any change when the backup lacks a device part but the live device
            // folder holds files; otherwise that folder would stay as it is next to a restored
            // main.
            if (!src.parts.containsKey(DEVICE) && hasFiles(device(main))) {
                throw new IOException(backup + " 没有设备存档，但 " + device(main)
                        + " 有：只还原主存档会把它与另一台设备的存档配对，因此不还原。本应用创建的备份包含两者");
            }
            r = new Restored();
            boolean anyExist = false;
            for (File part : parts(main).values()) {
                // Any entry counts here, even an empty subfolder, unlike hasFiles; a missing part
                // gives a null list.
                String[] list = part.list();
                if (list != null && list.length > 0) {
                    anyExist = true;
                    break;
                }
            }
            if (anyExist) {
                // backupLocked is used because this thread already holds the lock, and lock()
                // refuses a second acquisition in the same process.
                r.before = backupLocked(main, root, name + BEFORE_RESTORE);
            }
            Map<File, File> staged = new LinkedHashMap<>(); // 存档位置 -> 暂存目录
            try {
                for (Map.Entry<String, File> e : src.parts.entrySet()) {
                    File liveDir = e.getKey().equals(MAIN) ? main : device(main);
                    // Staging sits in the live folder's parent, for example ".../slot.restore" for
                    // ".../slot". That is the only place markerOk and recoverLocked accept as a
                    // restore source.
                    File stage = new File(liveDir.getAbsoluteFile().getParentFile(), liveDir.getName() + RESTORE_SUFFIX);
                    // A staging folder left by an earlier attempt is removed; if anything remains,
                    // the restore stops rather than mixing old files into the copy.
                    if (stage.exists()) deleteTree(stage);
                    if (stage.exists()) throw new IOException("无法清空 " + stage);
                    copyTree(e.getValue(), stage);
                    staged.put(liveDir, stage);
                    // Each staged part is compared with its slice of the source manifest, so
                    // sub("main") turns "main/a.sav" into "a.sav" to match the staging scan.
                    String diff = src.manifest.sub(e.getKey()).diff(scan(stage));
                    if (diff != null) {
                        throw new IOException("存档旁的副本与备份不匹配（" + diff + "）：存档未改动");
                    }
                    // A missing live folder is created empty, so the swap always has a target.
                    if (!liveDir.isDirectory() && !liveDir.mkdirs()) {
                        throw new IOException("无法创建 " + liveDir);
                    }
                    r.parts.add(e.getKey());
                }
            } catch (IOException | RuntimeException ex) {
                // Up to this point the live save is untouched, so removing the staged folders is
                // enough to undo a failure.
                for (File s : staged.values()) deleteTree(s);
                throw ex;
            }
            // 先写映射表，再写各部分的第一阶段标记，然后删掉映射表
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<File, File> e : staged.entrySet()) {
                sb.append(e.getKey().getAbsolutePath()).append('\t').append(e.getValue().getAbsolutePath()).append('\n');
            }
            writeSynced(setFile(main), sb.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<File, File> e : staged.entrySet()) {
                writeSynced(marker(e.getKey(), 1), e.getValue().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            }
            if (!setFile(main).delete()) throw new IOException("无法删除 " + setFile(main));
            // Parts are swapped one at a time; a crash partway through leaves markers that
            // recoverPart completes on the next locked call.
            for (Map.Entry<File, File> e : staged.entrySet()) {
                apply(e.getValue(), e.getKey(), true);
                deleteTree(e.getValue());
            }

            // 还原后核对，路径不区分大小写
            Map<String, File> after = new LinkedHashMap<>();
            for (String k : r.parts) after.put(k, k.equals(MAIN) ? main : device(main));
            r.now = scanParts(after);
            Manifest expect = new Manifest();
            for (String k : r.parts) expect.add(k, src.manifest.sub(k));
            String diff = expect.diff(r.now, true);
            if (diff != null) throw new IOException("还原后存档与备份不匹配（" + diff + ")");
        }
        return r;
    }

    // ---------- 写入对调 ----------

    /**
     * 对调阶段标记（{@code .pend1/.pend2}），内容是来源目录的路径。
     */
    static File marker(File store, int phase) {
        // For ".../slot", phase 1 is ".../slot.pend1"; the marker sits beside the folder, so it
        // survives stage1 emptying the folder.
        return new File(store.getPath() + ".pend" + phase);
    }

    /** 还原时记录各部分与其暂存目录的映射表。 */
    static File setFile(File main) {
        // Only the main folder gets a set file, and it lists every staged part, including the
        // device one.
        return new File(main.getPath() + SET_SUFFIX);
    }

    /**
     * 把 restoreDir 的内容对调进 live，完成后删掉 restoreDir。
     */
    static void swap(File restoreDir, File live) throws IOException {
        // The phase-1 marker is synced before any deletion, so a crash at any later point leaves a
        // marker that recoverPart can act on.
        writeSynced(marker(live, 1), restoreDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        apply(restoreDir, live, true);
        deleteTree(restoreDir);
    }

    private static void apply(File restoreDir, File live, boolean phase1Exists) throws IOException {
        // With phase1Exists false the caller is resuming from a ".pend2" marker, after stage1
        // already finished, so deletion is skipped and only the moves are repeated.
        if (phase1Exists) {
            stage1(restoreDir, live); // 第一阶段：删除 live 中来源没有或类型不同的条目
            // The phase-2 marker is written before the phase-1 marker is removed, so at least one
            // marker exists throughout; recoverPart looks at phase 2 first.
            writeSynced(marker(live, 2), restoreDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        }
        // A failed delete is accepted when the marker is already gone, as on a resumed run where
        // it never existed.
        if (!marker(live, 1).delete() && marker(live, 1).exists()) {
            throw new IOException("无法删除 " + marker(live, 1));
        }
        // Syncs the folder's parent, where the markers live, so their removal is on disk before
        // files start moving.
        dirSync(live);
        stage2(restoreDir, live); // 第二阶段：把来源的条目移入 live
        if (!marker(live, 2).delete() && marker(live, 2).exists()) {
            throw new IOException("无法删除 " + marker(live, 2));
        }
    }

    /** 标记里的路径是否为 part 同一目录下的对调来源。 */
    static boolean markerOk(File marked, File part) {
        // For part ".../slot", this accepts ".../slot.new", ".../slot.re" or ".../slot.restore",
        // but not ".../other/slot.new" or ".../slot.work".
        boolean sibling = false;
        for (String suffix : SWAP_SOURCES) {
            if (marked.getName().equals(part.getName() + suffix)) {
                sibling = true;
                break;
            }
        }
        // The parents are compared by canonical path, while the names must match exactly, case
        // included.
        File markedParent = marked.getAbsoluteFile().getParentFile();
        File partParent = part.getAbsoluteFile().getParentFile();
        return sibling && markedParent != null && partParent != null
                && same(markedParent, partParent);
    }

    /** 加锁后完成中断过的对调；有改动时返回 true。 */
    static boolean recover(File main) throws IOException {
        try (Lock lk = lock(main)) {
            return recoverLocked(main);
        }
    }

    static boolean recoverLocked(File main) throws IOException {
        // The caller must already hold the lock, because markers and folders are edited directly
        // here.
        boolean repaired = false;
        File set = setFile(main);
        if (set.isFile()) {
            // 映射表还在：为仍有暂存目录、尚未进入第二阶段的部分补写第一阶段标记
            for (String entry : Files.readAllLines(set.toPath(), StandardCharsets.UTF_8)) {
                // Lines without exactly two tab-separated fields are skipped.
                String[] ab = entry.split("\t"); if (ab.length != 2) continue;
                File part = new File(ab[0]), stage = new File(ab[1]);
                // Each line must name main or its device folder together with that part's
                // ".restore" sibling; anything else stops recovery and leaves the set file in
                // place.
                if (!(same(part, main) || same(part, device(main)))
                        || !stage.getName().equals(part.getName() + RESTORE_SUFFIX)
                        || !markerOk(stage, part)) {
                    throw new IOException(set + " 名为 " + entry.replace('\t', ' ')
                            + "，不是该存档的组成部分：存档保持原样；请把该文件移走以使用存档");
                }
                // A phase-1 marker is added only when staging still exists, phase 2 has not
                // started, and no marker already points at this staging folder.
                if (stage.isDirectory() && !marker(part, 2).exists() && !names(marker(part, 1), stage, part)) {
                    writeSynced(marker(part, 1), stage.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                }
            }
            // The set file is deleted only after the markers are written, the same order restore
            // uses.
            if (!set.delete()) throw new IOException("无法删除 " + set);
            repaired = true;
        }
        // Both parts are always checked, whether or not a set file was found.
        for (File part : new File[]{main, device(main)}) repaired |= recoverPart(part);
        return repaired;
    }

    /** 标记是否已指向 stage；读不出来时返回 false。 */
    private static boolean names(File marker, File stage, File part) {
        try {
            if (!marker.isFile()) return false;
            // Marker contents are trimmed, as in recoverPart; a marker naming anything other than
            // an allowed sibling gives false.
            File marked = new File(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim());
            return markerOk(marked, part) && same(marked, stage);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 同步 dir 的父目录，让其中的改名与删除落盘；失败时忽略。
     */
    static void dirSync(File dir) {
        // Syncs the parent rather than dir itself, because the parent records renames and
        // deletions of dir and its markers. Every failure is ignored, so this sync is best effort.
        File p = dir.getAbsoluteFile().getParentFile();
        if (p == null) return;
        try (FileChannel ch = FileChannel.open(p.toPath(), StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** 恢复单个部分：处理 .old 残留与对调标记；有改动时返回 true。 */
    private static boolean recoverPart(File live) throws IOException {
        boolean repaired = false;
        // A ".old" sibling is renamed back when the live folder is missing, and deleted when live
        // exists.
        File old = new File(live.getPath() + ".old");
        if (Files.exists(old.toPath(), LINK)) {
            if (!Files.exists(live.toPath(), LINK)) {
                if (!old.renameTo(live)) throw new IOException("无法移动 " + old + " 恢复到 " + live);
            } else {
                deleteTree(old);
            }
            repaired = true;
        }
        // 先看第二阶段标记，再看第一阶段
        for (int phase = 2; phase >= 1; phase--) {
            File marker = marker(live, phase);
            if (!marker.isFile()) continue;
            String named = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim();
            // An empty marker names no source, so there is nothing to resume.
            if (named.isEmpty()) { // 空标记直接删掉
                marker.delete(); repaired = true; continue;
            }
            File restoreDir = new File(named);
            // Markers that do not name a swap-source sibling of this part are refused, and the
            // save is left untouched.
            if (!markerOk(restoreDir, live)) {
                throw new IOException(marker + " 名为 " + named + "，而不是 " + live.getName()
                        + ".new / .re / .restore：存档保持原样；请把该标记移走以使用存档");
            }
            // In phase 1 the source must exist, because stage1 against a missing folder would
            // delete everything in live.
            if (phase == 1 && !restoreDir.isDirectory()) {
                throw new IOException(marker + " 名为 " + named + "，但它已不存在：存档保持原样；请把该标记移走以使用存档");
            }
            // 第一阶段里来源为空而存档还有内容：放弃这次对调，保留存档
            if (phase == 1 && !hasFiles(restoreDir) && hasFiles(live)) {
                if (!marker.delete()) throw new IOException("无法删除 " + marker);
                dirSync(live);
                deleteTree(restoreDir);
                return true;
            }
            if (!live.isDirectory() && !live.mkdirs()) throw new IOException("无法创建 " + live);
            // In phase 2 a missing source is allowed: stage2 returns on a null listing and apply
            // just clears the markers.
            apply(restoreDir, live, phase == 1);
            if (restoreDir.exists()) deleteTree(restoreDir);
            // Only the first marker found is handled on each call.
            return true;
        }
        return repaired;
    }

    /**
     * 删除 live 中来源没有、或文件与文件夹类型不同的条目；两边都是文件夹时递归。
     */
    private static void stage1(File restoreDir, File live) throws IOException {
        // A missing or unreadable live folder gives an empty loop. Entries that exist on both
        // sides with the same kind are kept, folders being recursed into and files left for stage2
        // to move the incoming file onto; everything else is deleted.
        for (String name : live.list() != null ? live.list() : new String[0]) {
            File incoming = new File(restoreDir, name), current = new File(live, name);
            // Kinds are judged without following links, so a link in live is never treated as a
            // folder to recurse into.
            boolean inDir = Files.isDirectory(incoming.toPath(), LINK);
            boolean outDir = Files.isDirectory(current.toPath(), LINK);
            if (Files.exists(incoming.toPath(), LINK) && inDir == outDir) {
                if (outDir) stage1(incoming, current);
            } else {
                deleteTree(current);
            }
        }
    }

    /**
     * 把来源的文件逐个改名移入 live，文件夹按需创建后递归，移空的来源文件夹随即删掉。
     */
    private static void stage2(File restoreDir, File live) throws IOException {
        // A missing source gives null and the call does nothing, which lets a resumed phase 2
        // finish after its source is gone.
        String[] names = restoreDir.list();
        if (names == null) return;
        for (String name : names) {
            File incoming = new File(restoreDir, name), current = new File(live, name);
            if (Files.isDirectory(incoming.toPath(), LINK)) {
                // mkdir creates one level only, which is enough because the parent already exists
                // at this point.
                if (!current.isDirectory() && !current.mkdir()) throw new IOException("无法创建 " + current);
                stage2(incoming, current);
                // Once its contents are moved the source subfolder should be empty and is removed;
                // the result is not checked, and the caller's deleteTree clears anything left.
                incoming.delete();
            } else if (!incoming.renameTo(current)) {
                throw new IOException("无法移动 " + incoming + " to " + current);
            }
        }
    }

    /**
     * 复制目录树，每个文件写完后同步；遇到链接则失败。
     */
    static void copyTree(File src, File dst) throws IOException {
        // Only the source is tested for a link, and the test repeats at every level of the
        // recursion.
        if (Files.isSymbolicLink(src.toPath())) throw new IOException(src + " 是链接");
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("无法创建 " + dst);
            String[] list = src.list();
            if (list == null) throw new IOException("无法列出 " + src);
            // Files are copied in listing order; if the copy fails partway, whatever was already
            // written stays in dst.
            for (String n : list) copyTree(new File(src, n), new File(dst, n));
        } else {
            try (InputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // Each file is synced before it is closed, so a checked staging or backup copy is
                // on disk before the swap or rename that depends on it.
                out.getFD().sync();
            }
        }
    }

    // ---------- 工具 ----------

    /**
     * 写入文件并同步到磁盘。
     */
    private static void writeSynced(File file, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, so a rewritten marker holds only the new
        // path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.getFD().sync();
        }
    }

    /** 递归删除，不跟随链接。 */
    static void deleteTree(File f) {
        // A link to a folder fails the NOFOLLOW test, so only the link itself is deleted, never
        // its target. Failures are silent, and callers that need the path gone test exists()
        // afterwards.
        if (Files.isDirectory(f.toPath(), LINK)) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    /** 规范路径，取不到时用绝对路径。 */
    static String canon(File f) {
        // Resolving the canonical path may touch the file system; on failure the absolute path is
        // used, which may not match another spelling of the same file.
        try { return f.getCanonicalPath(); } catch (IOException e) { return f.getAbsolutePath(); }
    }

    static boolean same(File a, File b) {
        return canon(a).equals(canon(b));
    }

    /** a 是否就是 b 或在 b 之内。 */
    static boolean inside(File a, File b) {
        // The trailing "/" stops matches across name boundaries. "/a/save" is not inside "/a/sav",
        // but "/a/sav/x" is, and equal paths count as inside.
        String pa = canon(a) + "/", pb = canon(b) + "/";
        return pa.startsWith(pb);
    }

    static String size(long bytes) {
        // Thresholds are powers of 1024, so 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        if (bytes < 1024) return bytes + " 字节";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** 把日期戳名称格式化显示。 */
    static String when(String name) {
        // Names that do not start with eight digits, a dash and six digits are returned unchanged.
        // Otherwise the eight digits are split 4-2-2 and joined with dashes, index 8 is skipped,
        // and the next six digits are split 2-2-2 and joined with colons. Anything after index 15
        // is dropped except the before-restore note.
        if (!name.matches("\\d{8}-\\d{6}.*")) return name;
        String s = name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8)
                + " " + name.substring(9, 11) + ":" + name.substring(11, 13) + ":" + name.substring(13, 15);
        return s + (name.contains(BEFORE_RESTORE) ? "（自动，还原前）" : "");
    }

    /**
     * 存档独占锁的句柄，关闭时释放。
     */
    static final class Lock implements AutoCloseable {
        /**
         * The canonical lock path, used as the HELD entry; the channel itself stays in CHANNELS
         * for reuse.
         */
        private final String key;
        private final FileLock lock;

        private Lock(String key, FileLock lock) {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void close() {
            // Release and HELD removal happen under the same monitor as tryLock, so another thread
            // never sees the key freed while the file lock is still held. Release errors are
            // ignored so the key is always removed.
            synchronized (CHANNELS) {
                try {
                    lock.release();
                } catch (IOException ignored) {
                }
                HELD.remove(key);
            }
        }
    }
}
