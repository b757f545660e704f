/*
 * Moves game packs between a library folder and uncompressed zip files. Export lists the pack's
 * regular files in sorted relative-path order and writes each one as a STORED entry with its size
 * and CRC computed in advance. The zip goes to a .partial file, is read back and checked entry by
 * entry, and only then is renamed. Import goes through stage, which reads the title ID, copies or
 * extracts into library/<title>.partial, validates the result and deletes the partial on failure.
 * swapIn then renames the staged folder over the live one, parking the old one under .replaced,
 * which recover can rename back after an interruption.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 包文件夹与 {@code banana-pack-<标题 ID>-<版本>.zip} 之间的导出与导入。导入先放到
 * {@code <标题 ID>.partial}，校验通过后再换成 {@code <标题 ID>/}。
 */
final class PackZip {

    /** 尚未完成的文件或文件夹的后缀。 */
    static final String PARTIAL = ".partial";

    /** 换入新包时，旧包暂存所用的后缀。 */
    static final String REPLACED = ".replaced";

    private PackZip() {}

    /**
     * 导出的文件名：{@code banana-pack-<标题 ID>-<版本>.zip}。版本里除字母、数字和
     * {@code ._-} 之外的字符一律换成下划线。
     */
    static String exportName(Pack pack) {
        // Any character outside the allowed set becomes an underscore, so a version "1.2 beta/3"
        // gives "1.2_beta_3"; because a slash is replaced too, the result is always a single file
        // name.
        return "banana-pack-" + pack.titleId + "-"
                + pack.version.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /**
     * 包内所有文件，按以 / 分隔的相对路径排序。链接以及既不是文件也不是文件夹的条目
     * 一律拒绝。
     */
    static TreeMap<String, File> files(File dir) throws IOException {
        // A TreeMap keeps keys sorted, so the entry order of an exported zip depends only on the
        // paths and not on the order the file system lists them.
        TreeMap<String, File> out = new TreeMap<>();
        files(dir, "", out);
        return out;
    }

    /**
     * Recursive walk: at the root the prefix is empty, so a top-level file is keyed "pack.tsv"
     * while a nested one is keyed like "shaders/v-1/dmsh_vk.lib", with no leading slash.
     */
    private static void files(File dir, String prefix, TreeMap<String, File> out) throws IOException {
        // list() returns null when the folder cannot be read or is not a folder, so this turns
        // that case into an error instead of silently skipping it.
        String[] names = dir.list();
        if (names == null) throw new IOException("无法列出 " + dir);
        for (String name : names) {
            File file = new File(dir, name);
            String relative = prefix.isEmpty() ? name : prefix + "/" + name;
            // Links are refused before the type checks; with NOFOLLOW_LINKS a link would otherwise
            // fall through to the generic "neither file nor folder" error, and this gives a
            // clearer message.
            if (Files.isSymbolicLink(file.toPath())) {
                throw new IOException(relative + " 是链接：包内只能有文件与文件夹。");
            }
            if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                files(file, relative, out);
            } else if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                out.put(relative, file);
            } else {
                throw new IOException(relative + " 既不是文件也不是文件夹");
            }
        }
    }

    /**
     * Reads the whole file once just to get its CRC-32. The export then reads the file a second
     * time to copy it, so the value here must match what gets copied.
     */
    private static long crc(File file) throws IOException {
        CRC32 sum = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) sum.update(buffer, 0, n);
        }
        return sum.getValue();
    }

    /**
     * {@code dir} 里未被占用的文件：{@code name}，或带 -2、-3… 的变体；旁边同名的
     * {@code .partial} 也算占用。
     */
    static File freeFile(File dir, String name) {
        // Example: if "banana-pack-X-1.0.zip" or "banana-pack-X-1.0.zip.partial" exists, this
        // tries "banana-pack-X-1.0-2.zip", then "-3.zip", and so on. Checking the .partial keeps
        // two exports from writing to the same partial file.
        File free = new File(dir, name);
        String base = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
        for (int n = 2; free.exists() || new File(free.getPath() + PARTIAL).exists(); n++) {
            free = new File(dir, base + "-" + n + ".zip");
        }
        return free;
    }

    /**
     * 把包文件夹 {@code dir} 导出为 {@code target} 里的 zip。先写到旁边的 {@code .partial}，
     * 读回后逐条目复核大小和 CRC，再改名。
     *
     * @return 导出的 zip
     */
    static File export(File dir, File target) throws IOException {
        // The pack is read first because its title ID and version form the zip name; a folder that
        // is not a readable pack fails here before anything is written.
        Pack pack = Pack.read(dir);
        // Refused because the zip and its .partial would otherwise land inside the folder being
        // exported.
        if (SaveStore.inside(target, dir)) {
            throw new IOException("该 zip 无法放进包文件夹 " + dir);
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("无法创建 " + target);
        }
        TreeMap<String, File> files = files(dir);
        File out = freeFile(target, exportName(pack));
        File partial = new File(out.getPath() + PARTIAL);
        // Maps each entry name to {size, CRC} as written, for the read-back comparison below.
        TreeMap<String, long[]> written = new TreeMap<>();
        try {
            try (FileOutputStream sink = new FileOutputStream(partial);
                 ZipOutputStream zip = new ZipOutputStream(sink)) {
                // 不压缩：每个条目的大小与 CRC 事先算好写进条目头。
                zip.setMethod(ZipOutputStream.STORED);
                byte[] buffer = new byte[65536];
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    // STORED entries need size and CRC in the entry header before the data, so
                    // both are taken before putNextEntry; ZipOutputStream checks them against the
                    // written bytes when the entry is closed.
                    long size = file.length(), sum = crc(file);
                    ZipEntry item = new ZipEntry(entry.getKey());
                    item.setMethod(ZipEntry.STORED);
                    item.setSize(size);
                    item.setCompressedSize(size);
                    item.setCrc(sum);
                    item.setTime(file.lastModified());
                    zip.putNextEntry(item);
                    try (InputStream in = new FileInputStream(file)) {
                        long copied = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            zip.write(buffer, 0, n);
                            copied += n;
                        }
                        // Catches a file that grew or shrank between length() and the copy, which
                        // would make the header size wrong.
                        if (copied != size) throw new IOException(entry.getKey() + " 在写入过程中被更改");
                    }
                    zip.closeEntry();
                    written.put(entry.getKey(), new long[]{size, sum});
                }
                zip.finish();
                // Forces the bytes to disk before the stream closes, so the later rename cannot
                // publish a zip whose data is still only in cache.
                sink.getFD().sync();
            }
            // 读回成品，逐条目对照写入时记下的大小和 CRC。
            try (ZipFile check = new ZipFile(partial)) {
                // found is incremented after each loop body, so at the end it equals the number of
                // entries in the written zip.
                int found = 0;
                for (Enumeration<? extends ZipEntry> it = check.entries(); it.hasMoreElements(); found++) {
                    ZipEntry item = it.nextElement();
                    long[] rec = written.get(item.getName());
                    // An entry is rejected if its name was never written, or if its stored size or
                    // CRC differs from what was recorded when it was added.
                    if (rec == null || rec[0] != item.getSize() || rec[1] != item.getCrc()) {
                        throw new IOException("该 zip 与以下位置的包不一致：" + item.getName());
                    }
                }
                // The per-entry check cannot see entries that are missing from the zip, so the
                // counts are compared as well.
                if (found != written.size()) {
                    throw new IOException("该 .zip 有 " + found + " 个文件，该包 " + written.size());
                }
            }
            // The final name appears only after verification; after a successful rename the
            // .partial no longer exists, so the finally block deletes nothing.
            if (!partial.renameTo(out)) throw new IOException("无法命名 zip " + out);
        } finally {
            // 失败时不留下写了一半的 zip。
            if (partial.exists()) partial.delete();
        }
        return out;
    }

    /**
     * zip 条目 {@code name} 去掉 {@code prefix} 后在包里的相对路径，{@code null} 表示包根目录
     * 自身。绝对路径、盘符、{@code ..}、{@code .}、反斜线和空字符一律拒绝。
     */
    static String safeName(String name, String prefix) throws IOException {
        // Example with prefix "Pack/": "Pack/shaders/" gives "shaders", "Pack/" gives null (the
        // root itself), and "Pack/../x", "\\x", "/x" or "C:x" are refused.
        String refused = "该 zip 有位于包之外的条目（" + name + "）：未导入。";
        if (name.indexOf('\\') >= 0 || name.startsWith("/")
                || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*")) {
            throw new IOException(refused);
        }
        // Every path element is checked, so ".." or "." is caught anywhere in the name, not just
        // at the start.
        for (String element : name.split("/", -1)) {
            if (element.equals("..") || element.equals(".")) throw new IOException(refused);
        }
        if (!prefix.isEmpty()) {
            if (!name.startsWith(prefix)) {
                throw new IOException("该 zip 在其顶层文件夹之外还有文件（" + name + ")");
            }
            name = name.substring(prefix.length());
        }
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        return name.isEmpty() ? null : name;
    }

    /**
     * 包在 zip 里的顶层文件夹：根目录直接有 pack.tsv 时为 {@code ""}，否则为唯一的顶层
     * 文件夹（带结尾的 /），其中必须有 pack.tsv。
     */
    static String prefix(ZipFile zip) throws IOException {
        // With no root pack.tsv, every entry must have a slash and share the same first folder.
        // For example "A/pack.tsv" plus "A/x" gives "A/", while a root file "readme" or a second
        // folder "B/" is refused.
        if (zip.getEntry("pack.tsv") != null) return "";
        String top = null;
        for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
            String name = it.nextElement().getName();
            int slash = name.indexOf('/');
            String element = slash < 0 ? null : name.substring(0, slash + 1);
            // && binds tighter than ||, so an entry fails if it has no slash, or if a different
            // top folder was already seen.
            if (element == null || top != null && !top.equals(element)) {
                throw new IOException("该 zip 根目录没有 pack.tsv。");
            }
            top = element;
        }
        // Also covers an empty zip, where top stays null.
        if (top == null || zip.getEntry(top + "pack.tsv") == null) {
            throw new IOException("该 zip 没有 pack.tsv（不是由「导出包…」生成的包）。");
        }
        return top;
    }

    /** 从包文件夹或 zip 里的 pack.tsv 读出大写的标题 ID。 */
    static String titleOf(File pkg) throws IOException {
        byte[] tsv;
        // Anything that is not a folder is treated as a zip; a ZipException from opening it is
        // reported as "not a zip file".
        if (!pkg.isDirectory()) {
            try (ZipFile zip = new ZipFile(pkg)) {
                // prefix() has already confirmed that this entry exists, so getEntry does not
                // return null here.
                try (InputStream in = zip.getInputStream(zip.getEntry(prefix(zip) + "pack.tsv"))) {
                    tsv = in.readAllBytes();
                }
            } catch (ZipException e) {
                throw new IOException(pkg.getName() + " 不是 zip 文件（" + e.getMessage() + ")");
            }
        } else {
            File file = new File(pkg, "pack.tsv");
            if (!file.isFile()) throw new IOException(pkg + " 缺少 pack.tsv：不是包文件夹。");
            tsv = Files.readAllBytes(file.toPath());
        }
        for (String line : new String(tsv, StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("title_id\t")) {
                // Nine is the length of "title_id\t". The first matching line wins, and trim
                // removes a trailing "\r", so "title_id\t0100abcd0000ef00\r" gives
                // "0100ABCD0000EF00".
                return line.substring(9).trim().toUpperCase(Locale.ROOT);
            }
        }
        throw new IOException("pack.tsv 缺少 title_id。");
    }

    /** 把 zip {@code pkg} 里的包解到新建的 {@code dest}。 */
    static void extract(File pkg, File dest) throws IOException {
        try (ZipFile zip = new ZipFile(pkg) ;) {
            String base = PackZip.prefix(zip);
            // 先过一遍名字，避免半拉开。
            ArrayList<ZipEntry> entries = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                entries.add(it.nextElement());
            }
            // All names are validated before dest is created, so a zip with one bad entry leaves
            // nothing on disk.
            for (ZipEntry entry : entries) PackZip.safeName(entry.getName(), base);
            // mkdirs returns false when dest already exists, so extraction always needs a fresh
            // folder.
            if (!dest.mkdirs())
                throw new IOException("无法创建 " + dest);
            // The trailing separator stops a sibling such as "X.partialzzz" from passing the
            // startsWith test against "X.partial".
            String root = dest.getCanonicalPath() + java.io.File.separator;
            byte[] buffer = new byte[65536];
            for (ZipEntry entry : entries) {
                String name = PackZip.safeName(entry.getName(), base);
                if (name == null) continue;
                File file = new File(dest, name);
                // A second guard on the resolved path, which accounts for links in folders that
                // already exist, after the textual checks in safeName.
                if (!file.getCanonicalPath().startsWith(root))
                    throw new IOException("该 zip 有位于包之外的条目（" + entry.getName()
                            + "）：未导入。");
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs())
                        throw new IOException("无法创建 " + file);
                    continue;
                }
                var parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("无法创建 " + parent);
                // A second entry with the same name finds the first one's file already there and
                // is refused instead of overwriting it.
                if (file.exists()) {
                    throw new IOException("该 .zip 有 " + name + " 两次");
                }
                try (InputStream in = zip.getInputStream(entry) ;
                     FileOutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    out.getFD().sync();
                }
            }
        } catch (ZipException e) {
            throw new IOException(pkg.getName() + " 不是完整的 zip 文件（" + e.getMessage() + ")");
        }
    }

    /**
     * 把选中的包（文件夹或 zip）复制或解压到 {@code library/<标题 ID>.partial} 并校验；
     * 校验失败时删掉这个 {@code .partial}。
     */
    static Pack stage(File incoming, File library, String wantTitle) throws IOException {
        String title = titleOf(incoming);
        // A title ID must be exactly sixteen uppercase hex digits, such as "0100ABCD0000EF00";
        // titleOf has already uppercased it.
        if (!title.matches("[0-9A-F]{16}")) {
            throw new IOException("pack.tsv 记录的标题是 " + title + "，不是标题 ID");
        }
        // A non-null result from Profile.missing is used as the error message.
        String unsupported = Profile.missing(title, null);
        if (unsupported != null) throw new IOException(unsupported);
        // A null wantTitle accepts any title.
        if (wantTitle != null && !wantTitle.equals(title)) {
            throw new IOException("该包适用于 " + title + "，而不是 " + wantTitle);
        }

        File dest = new File(library, title);
        File partial = new File(library, title + PARTIAL);
        // Importing the library itself, or a folder that contains it, would copy the library into
        // itself.
        if (SaveStore.inside(incoming, library) || SaveStore.inside(library, incoming)) {
            throw new IOException(incoming + " 是本应用自己的包文件夹（或包含它）：没有可导入的内容。");
        }
        // 上次导入残留的 .partial 不续用，先清掉。
        if (partial.exists()) SaveStore.deleteTree(partial);
        // deleteTree reports nothing back, so the partial's absence is checked directly.
        if (partial.exists()) throw new IOException("无法清空 " + partial);
        try {
            if (incoming.isDirectory()) {
                if (!partial.mkdirs()) throw new IOException("无法创建 " + partial);
                // Copying through files() applies the same refusal of links and special files to
                // imported folders.
                for (Map.Entry<String, File> entry : files(incoming).entrySet()) {
                    File copy = new File(partial, entry.getKey());
                    if (!copy.getParentFile().isDirectory() && !copy.getParentFile().mkdirs()) {
                        throw new IOException("无法创建 " + copy.getParentFile());
                    }
                    SaveStore.copyTree(entry.getValue(), copy);
                }
            } else {
                extract(incoming, partial);
            }
            Pack pack = Pack.read(partial);
            // Compares the pack as read from the staged copy with the title read from the source
            // before copying.
            if (!pack.titleId.equals(title)) {
                throw new IOException("pack.tsv 列出 " + pack.titleId);
            }
            if (pack.simulated) throw new IOException("该包是模拟引擎的占位包，不能用来游玩。");
            String dead = pack.unfinishedModule();
            if (dead != null) {
                throw new IOException("该包的代码尚未完成（" + dead
                                + " 缺少 .android.key）：请在其原制作位置重新准备。");
            }
            // Either a library found by libraryOf or at least one versioned library is enough.
            if (Pack.libraryOf(partial) == null
                    && Pack.libraryVersions(partial).isEmpty()) {
                throw new IOException("该包没有着色器库（shaders/v-<version>/dmsh_vk.lib）。");
            }
            return pack;
        } catch (IOException | RuntimeException e) {
            SaveStore.deleteTree(partial);
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
    }

    /**
     * 用 {@code staged} 换掉 {@code dest}：旧包先改名为 {@code .replaced}，新包改名失败时
     * 尽量把旧包改回来。
     */
    static void swapIn(File staged, File dest) throws IOException {
        File old = new File(dest.getPath() + REPLACED);
        // Runs first so that a .replaced left by an interrupted swap becomes dest again, instead
        // of being deleted as a stale leftover on the next line.
        recover(dest);
        if (old.exists()) SaveStore.deleteTree(old);
        // On a first import dest does not exist, so nothing is parked.
        if (dest.exists() && !dest.renameTo(old)) {
            throw new IOException("无法移动当前包 " + dest + " 暂避");
        }
        if (!staged.renameTo(dest)) {
            // The old pack is put back under dest; if that rename also fails, the message says
            // where it was left.
            if (old.exists() && !old.renameTo(dest)) {
                throw new IOException("无法命名新包 " + dest + "，旧包保留为 " + old);
            }
            throw new IOException("无法命名新包 " + dest + "；旧包已保留。");
        }
        // Runs only after the new pack is in place.
        SaveStore.deleteTree(old);
    }

    /** {@code dest} 不存在而 {@code .replaced} 还在时，把旧包改回原名。 */
    static void recover(File dest) {
        File old = new File(dest.getPath() + REPLACED);
        // Acts only when dest is missing and the parked copy is a folder; the rename result is not
        // checked, so failure leaves both names as they were.
        if (!dest.exists() && old.isDirectory()) old.renameTo(dest);
    }
}
