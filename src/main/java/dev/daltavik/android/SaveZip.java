/*
 * Packs a backup set folder together with its sibling "<set>.manifest.tsv" into a zip, checks a
 * zip against that manifest by hashing entries as they stream past, and extracts imported zips
 * under size and count limits. write and check share one layout: the manifest sits at the zip
 * root, and files and folders sit under "<set>/". unpack is meant to run before importRoot, which
 * reads the extracted tree to find the set. importRoot may rename a main/device layout into
 * "<name>.save" plus the path SaveStore.device gives for it.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips a save backup set together with its .manifest.tsv, checks a
 * zip against that manifest, and unpacks imported zips. */
final class SaveZip {
    private SaveZip() {
    }

    /** Backup sets for a title live here under the given files dir. */
    static File appBackups(File filesDir, String titleId) {
        // Only the path is built; nothing is created, and titleId is joined in as it stands.
        return new File(filesDir, "save-backups/" + titleId);
    }

    /** Whether dir may receive an export: anywhere, or only inside the
     * app when appOnly is set. */
    static boolean export(File dir, File appDir, boolean appOnly) {
        // With appOnly false the answer is always true, and CopyPlan.inApp is never called.
        return !appOnly || CopyPlan.inApp(appDir, dir.getPath());
    }

    /** Walks up to the first existing ancestor; that one decides
     * whether the directory can be written (or created). */
    static boolean writable(File dir) {
        // getAbsoluteFile gives a relative path parents to climb. A missing "a/b/c" under an
        // existing writable "a" passes, because it could be created; if the first existing
        // ancestor is a file, the answer is false.
        for (File walk = dir.getAbsoluteFile(); walk != null; walk = walk.getParentFile()) {
            if (walk.exists()) {
                return walk.isDirectory() && walk.canWrite();
            }
        }
        // Reached only when no ancestor exists at all.
        return false;
    }

    /** The zip's file name; characters outside [0-9A-Za-z._-] in the
     * label become underscores. */
    static String zipName(String titleId, String label) {
        // Example: the label "my save 1" gives "save-<titleId>-my_save_1.zip"; titleId is not
        // filtered.
        return "save-" + titleId + "-" + label.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /** Streams the set's manifest, its files and its directories
     * (empty ones included) into a zip. */
    static void write(File set, OutputStream raw) throws IOException {
        // The manifest rides inside, so check can compare against it.
        File tsv = new File(set.getParentFile(), set.getName() + ".manifest.tsv");
        // Without the manifest, nothing is written to raw at all.
        if (!tsv.isFile()) {
            throw new IOException("备份 " + set + " 没有清单文件");
        }
        // The stream is finished and flushed but never closed, so raw stays open for the caller to
        // close.
        ZipOutputStream zip = new ZipOutputStream(raw);
        byte[] buf = new byte[65536];
        // The manifest goes first, at the zip root, under exactly the name check looks for.
        put(zip, tsv.getName(), tsv, buf);
        // The set folder's own entry; check skips it because its name is no longer than the
        // prefix.
        zip.putNextEntry(new ZipEntry(set.getName() + "/"));
        zip.closeEntry();
        // Each file from PackZip.files is stored as "<set>/<key>", with the key used as the
        // relative path.
        for (Map.Entry<String, File> e : PackZip.files(set).entrySet()) {
            put(zip, set.getName() + "/" + e.getKey(), e.getValue(), buf);
        }
        // Every subfolder gets an entry, not only empty ones. Because check reports any seen key
        // missing from the manifest as extra, the manifest must list each of these folders as a
        // "d" row.
        List<String> dirs = new ArrayList<>();
        dirs(set, "", dirs);
        for (String d : dirs) {
            zip.putNextEntry(new ZipEntry(set.getName() + "/" + d + "/"));
            zip.closeEntry();
        }
        // finish writes the central directory and leaves raw open.
        zip.finish();
        zip.flush();
    }

    /**
     * Depth-first, each parent before its children, e.g. "a", "a/b", "c"; sibling order is
     * whatever listFiles returns. A null listing (not a folder, or unreadable) adds nothing.
     */
    private static void dirs(File dir, String prefix, List<String> out) {
        File[] kids = dir.listFiles(File::isDirectory);
        if (kids == null) {
            return;
        }
        for (File d : kids) {
            String rel = prefix.isEmpty() ? d.getName() : prefix + "/" + d.getName();
            out.add(rel);
            dirs(d, rel, out);
        }
    }

    /**
     * Copies the file in buf-sized chunks; the input is closed before the entry is closed.
     */
    private static void put(ZipOutputStream zip, String name, File file, byte[] buf) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                zip.write(buf, 0, n);
            }
        }
        zip.closeEntry();
    }

    /** Compares a zip's entries with the set's manifest; null on pass,
     * a one-line reason otherwise. Entries are digested while
     * streaming, never extracted. */
    static String check(InputStream raw, File set) throws IOException {
        // The manifest's entries map a relative path to either "d" or "f <sha256 hex> <size>",
        // since those are the exact strings built below and compared with equals.
        SaveStore.Manifest m = SaveStore.readManifest(new File(set.getParentFile(), set.getName() + ".manifest.tsv"));
        // Sorted, so when there are extras the alphabetically first one is reported.
        Map<String, String> seen = new TreeMap<>();
        String prefix = set.getName() + "/";
        boolean tsv = false;
        ZipInputStream zip = new ZipInputStream(raw);
        byte[] buf = new byte[65536];
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            // The manifest entry only counts as present; its bytes are not compared with the file
            // on disk.
            if (name.equals(set.getName() + ".manifest.tsv")) {
                tsv = true;
                continue;
            }
            // Entries outside the set folder, and the set folder's own entry, are ignored rather
            // than failing the check.
            if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                continue;
            }
            String rel = name.substring(prefix.length());
            if (e.isDirectory()) {
                // Drops the trailing slash: "set/a/b/" gives rel "a/b/" and key "a/b".
                seen.put(rel.substring(0, rel.length() - 1), "d");
                continue;
            }
            // Digest and size come from the uncompressed bytes; a 3-byte file gives "f <64 hex
            // chars> 3". A repeated entry name overwrites the earlier value.
            MessageDigest dg = Nup.sha256();
            long size = 0;
            for (int n; (n = zip.read(buf)) > 0; ) {
                dg.update(buf, 0, n);
                size += n;
            }
            seen.put(rel, "f " + hex(dg.digest()) + " " + size);
        }
        if (!tsv) {
            return "缺少清单文件";
        }
        // The first missing or differing manifest row is reported before any extra entry is looked
        // at.
        for (Map.Entry<String, String> e : m.entries.entrySet()) {
            String got = seen.get(e.getKey());
            if (got == null) {
                return e.getKey() + " 缺失";
            }
            if (!got.equals(e.getValue())) {
                return e.getKey() + " 不同";
            }
        }
        for (String extra : seen.keySet()) {
            if (!m.entries.containsKey(extra)) {
                return extra + " 是多余的";
            }
        }
        // Null means every manifest row matched exactly and the zip holds nothing more under the
        // set folder.
        return null;
    }

    /**
     * Two lowercase hex digits per byte. The mask stops negative bytes from sign-extending, so -1
     * gives "ff"; a SHA-256 digest gives 64 characters.
     */
    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Most files an imported zip may carry. */
    static final int MAX_FILES = 100_000;

    /** Most bytes an imported zip may unpack to (4 GiB). */
    static final long MAX_BYTES = 4L << 30;

    /** Refuses entry names that could leave the target folder:
     * empty, backslashes, absolute, NUL, drive letters, and empty,
     * "." or ".." segments. Returns the name without a trailing "/". */
    static String safeName(String raw) throws IOException {
        // One message serves every rejection.
        String why = "该 .zip 有位于其文件夹之外的条目（" + raw + "），因此其中的内容都未导入";
        // indexOf(0) finds a NUL char; the regex catches drive forms such as "C:x".
        if (raw.isEmpty() || raw.indexOf('\\') >= 0 || raw.startsWith("/")
                || raw.indexOf(0) >= 0 || raw.matches("^[A-Za-z]:.*")) {
            throw new IOException(why);
        }
        // Only one trailing slash is stripped, so "a//" becomes "a/", whose empty last segment
        // fails below.
        if (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        // The -1 limit keeps trailing empty segments, so "a/" left over, "a//b" and "./a" are all
        // refused.
        for (String s : raw.split("/", -1)) {
            if (s.isEmpty() || s.equals("..") || s.equals(".")) {
                throw new IOException(why);
            }
        }
        return raw;
    }

    /** Extracts a backup zip under dest, refusing zips that are not
     * saves. Returns the number of files. */
    static int unpack(InputStream raw, File dest) throws IOException {
        // An existing dest is reused; its contents count for the duplicate check and the empty
        // check.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("无法创建 " + dest);
        }
        // The trailing separator stops a sibling such as "/x/destB" from passing as inside
        // "/x/dest".
        String root = dest.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(raw);
        byte[] buf = new byte[65536];
        int files = 0;
        long total = 0;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // An unsafe name ends the whole unpack through the exception; files already written
            // stay.
            String rel = safeName(e.getName());
            File out = new File(dest, rel);
            // The canonical path also catches symlinks already in dest that resolve outside it,
            // which the name check cannot see.
            String where = out.getCanonicalPath();
            if (!where.startsWith(root)) {
                throw new IOException("该 .zip 有位于其文件夹之外的条目（" + e.getName()
                        + "），因此其中的内容都未导入");
            }
            // Folder entries do not count toward MAX_FILES.
            if (e.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) {
                    throw new IOException("无法创建 " + out);
                }
                continue;
            }
            // The count rises before the test, so the 100,001st file entry throws.
            if (++files > MAX_FILES) {
                throw new IOException("该 .zip 文件数超过 " + MAX_FILES + "：它不是存档");
            }
            File parent = out.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("无法创建 " + parent);
            }
            // Refuses a name repeated in the zip, and also any file already present in dest.
            if (out.exists()) {
                throw new IOException("该 .zip 有 " + rel + " 两次");
            }
            try (OutputStream os = new FileOutputStream(out)) {
                for (int n; (n = zip.read(buf)) > 0; ) {
                    // total spans all entries, so the limit applies to the sum of 4,294,967,296
                    // bytes. The chunk that crosses it throws before it is written, leaving that
                    // file partial.
                    if ((total += n) > MAX_BYTES) {
                        throw new IOException("该 .zip 解压后超过 4 GiB：它不是存档");
                    }
                    os.write(buf, 0, n);
                }
            }
        }
        // A zip holding only folder entries passes because it still created children; only dest's
        // top level is read.
        if (files == 0 && list(dest).isEmpty()) {
            throw new IOException("该 .zip 为空");
        }
        return files;
    }

    /**
     * Sorting by name makes importRoot's choices repeatable; "x" sorts before "x_device", so
     * dirs.get(0) is the main folder of that pair.
     */
    private static List<File> list(File dir) {
        List<File> out = new ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File k : kids) {
                out.add(k);
            }
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** Finds the save set inside an extracted zip: the set named by a
     * single .manifest.tsv, a single wrapper folder, or a folder with
     * its "_device" sibling; a main/device layout is then normalised. */
    static File importRoot(File wrapper) throws IOException {
        List<File> kids = list(wrapper);
        List<File> tsvs = new ArrayList<>();
        List<File> dirs = new ArrayList<>();
        for (File k : kids) {
            // A folder whose name ends in ".manifest.tsv" is not counted as a manifest.
            if (k.isFile() && k.getName().endsWith(".manifest.tsv")) {
                tsvs.add(k);
            }
            if (k.isDirectory()) {
                dirs.add(k);
            }
        }
        // Exactly one manifest whose matching folder exists wins outright; otherwise the folder
        // shapes are tried.
        if (tsvs.size() == 1) {
            String name = tsvs.get(0).getName();
            File set = new File(wrapper, name.substring(0, name.length() - ".manifest.tsv".length()));
            if (set.isDirectory()) {
                return set;
            }
        }
        // Descends one level only: a lone folder, or the pair "x" plus "x_device", where "x" is
        // taken.
        if (kids.size() == 1 && dirs.size() == 1) {
            wrapper = dirs.get(0);
        } else if (kids.size() == 2 && dirs.size() == 2
                && dirs.get(1).getName().equals(dirs.get(0).getName() + "_device")
        ) {
            wrapper = dirs.get(0);
        }
        // Whatever folder was chosen passes through backupLayout, which returns it unchanged
        // unless it holds only "main" and optionally "device".
        return backupLayout(wrapper);
    }

    /** A folder holding only "main" (and optionally "device") is
     * moved to a sibling "<name>.save" and its device store. */
    private static File backupLayout(File root) throws IOException {
        boolean main = false;
        boolean other = false;
        // Any file, or any folder other than main or device, counts as other.
        for (File k : list(root)) {
            if (k.isDirectory() && k.getName().equals("main")) {
                main = true;
            } else if (k.isDirectory() && k.getName().equals("device")) {
                // Allowed beside main.
            } else {
                other = true;
            }
        }
        // A "device" folder alone, or anything extra beside "main", leaves root as it is.
        if (!main || other) {
            return root;
        }
        // The target sits beside root, so ".../pack" becomes ".../pack.save".
        File target = new File(root.getParentFile(), root.getName() + ".save");
        File targetDevice = SaveStore.device(target);
        // Refuses before moving anything, so an existing set or device store is never overwritten.
        if (target.exists() || targetDevice.exists()) {
            throw new IOException("无法展开 " + root);
        }
        File main2 = new File(root, "main");
        // "main" moves first; if the device rename then fails, main has already moved and root is
        // left holding only "device".
        if (!main2.renameTo(target)) {
            throw new IOException("无法移动 " + main2);
        }
        File device = new File(root, "device");
        if (device.isDirectory() && !device.renameTo(targetDevice)) {
            throw new IOException("无法移动 " + device);
        }
        return target;
    }
}
