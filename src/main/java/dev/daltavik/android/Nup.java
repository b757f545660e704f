package dev.daltavik.android;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader for the .nup container. The header, package table, directory and file tables and the string
 * pool are read from the TOC; file contents are not loaded up front, each file's extent is read and
 * decoded on its own by range.
 */
final class Nup {
    static final String EXT = ".nup";

    static final int BASE = 0, UPDATE = 1, ADDON = 2;
    /** Largest meta block accepted; a larger one is ignored. */
    static final int META_MAX = 8 * 1024 * 1024;
    /** Number of stored bytes first tried when only the start of a compressed file is wanted. */
    static final long HEAD_EXTENT = 256 * 1024;
    /** Largest zstd window decoded as a stream; an extent that needs more is read in full instead. */
    static final long STREAM_WINDOW = 32L << 20;

    /** Directory index meaning "absent". */
    static final long NONE = 0xffffffffL;

    /** Optional hook that serves some files through its own source; when unset, local paths are read
     *  directly. */
    static volatile Opener opener;

    interface Opener {
        boolean owns(File selection);

        Source open(File selection) throws IOException;
    }

    /**
     * A .nup behind random access: {@code ch} reads from the start of the file; {@code key} identifies
     * the content for the archive cache.
     */
    static final class Source implements Closeable {
        final FileChannel ch;
        final long size;
        final String key;
        private final Closeable owner;

        Source(FileChannel ch, long size, String key, Closeable owner) {
            this.ch = ch;
            this.size = size;
            this.key = key;
            this.owner = owner;
        }

        /** Read exactly {@code len} bytes at {@code pos}; throw on EOF (a truncated package is an error). */
        void read(long pos, byte[] buf, int off, int len) throws IOException {
            ByteBuffer dst = ByteBuffer.wrap(buf, off, len);
            while (dst.hasRemaining()) {
                // The buffer was wrapped at off, so position minus off is the number of bytes
                // already read. Adding that to pos gives the file offset of the next unfilled
                // byte. With off 10 and 6 bytes read, position is 16 and the next read starts at
                // pos + 6. Positional reads leave the channel position untouched.
                int n = ch.read(dst, pos + dst.position() - off);
                if (n < 0) throw new EOFException("the file ends at byte " + (pos + dst.position() - off)
                        + ", before byte " + (pos + len));
            }
        }

        @Override
        public void close() throws IOException {
            try {
                ch.close();
            } finally {
                if (owner != null) owner.close();
            }
        }
    }

    /** True for a non-directory whose name ends in lowercase ".nup" with something before it. */
    static boolean isNup(File f) {
        // "x.nup" passes; a bare ".nup" or "x.NUP" does not.
        return f != null && f.getName().endsWith(EXT) && f.getName().length() > EXT.length()
                && !f.isDirectory();
    }

    /** True for a file whose name ends in ".nup" only when case is ignored. */
    static boolean wrongCase(File f) {
        // "Game.NUP" gives true and "Game.nup" gives false.
        return f != null && !f.getName().endsWith(EXT)
                && f.getName().toLowerCase(Locale.ROOT).endsWith(EXT) && f.isFile();
    }

    /** True when {@code f} is a file the opener owns. */
    static boolean picked(File f) {
        // The volatile field is read once, so owns() and open() consult the same hook even if it
        // is swapped meanwhile.
        Opener o = opener;
        return f != null && o != null && o.owns(f);
    }

    /** Open a local path or whatever the opener provides for it. */
    static Source source(File f) throws IOException {
        Opener o = opener;
        if (o != null && o.owns(f)) return o.open(f);
        if (!f.isFile()) throw new IOException(f + " \u4e0d\u662f\u6587\u4ef6");
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        // Until the Source exists, any failure closes the RandomAccessFile here. Afterwards the
        // Source owns it and closes it.
        boolean ok = false;
        try {
            // Length and modification time are part of the key, so a file rewritten with a new
            // size or timestamp gets a new cache entry.
            Source s = new Source(raf.getChannel(), raf.length(),
                    f.getAbsolutePath() + "|" + raf.length() + "|" + f.lastModified(), raf);
            ok = true;
            return s;
        } finally {
            if (!ok) raf.close();
        }
    }

    /** Reference grammar: {@code File.nup[:selector[/sub/path]]}. */
    static final class Ref {
        /** The .nup on disk, exactly as typed. */
        final String path;
        /** Package selector — base / update/N / addon/&lt;titleId-hex&gt;; {@code null} is the .nup itself. */
        final String selector;
        /** Path inside the package; "" is the package root; "exefs/main.npdm" reaches the packaged npdm. */
        final String sub;

        Ref(String path, String selector, String sub) {
            this.path = path;
            this.selector = selector;
            this.sub = sub;
        }

        @Override
        public String toString() {
            // Produces the form parse() accepts, e.g. "G.nup:update/7/romfs/a".
            return selector == null ? path : path + ":" + selector + (sub.isEmpty() ? "" : "/" + sub);
        }
    }

    private static final Pattern SEL = Pattern.compile("(base|update/[0-9]+|addon/[0-9a-fA-F]{16})(/.*)?");

    /**
     * Split "File.nup[:selector[/sub]]" into its path, its package selector and the path inside it;
     * null when the string names no .nup.
     */
    static Ref parse(String ref) {
        if (ref == null) return null;
        // The split happens at the last ".nup:", so earlier colons stay in the path:
        // "a.nup:b.nup:base" has path "a.nup:b.nup".
        int c = ref.lastIndexOf(EXT + ":");
        if (c < 0) return ref.endsWith(EXT) && ref.length() > EXT.length() ? new Ref(ref, null, "") : null;
        String path = ref.substring(0, c + EXT.length());
        String tail = ref.substring(c + EXT.length() + 1);
        // "Game.nup:" with nothing after the colon means the same as "Game.nup".
        if (tail.isEmpty()) return new Ref(path, null, "");
        Matcher m = SEL.matcher(tail);
        if (!m.matches()) throw new IllegalArgumentException(
                "\u4e0d\u662f .nup \u4e2d\u7684\u5305\uff1a\"" + tail
                        + "\" (base, update/<version> or addon/<16 hex digits>)");
        String sel = m.group(1);
        // Lowercased to match the %016x form that Pkg.selector() produces.
        if (sel.startsWith("addon/")) sel = sel.toLowerCase(Locale.ROOT);
        // Leading zeros are dropped to match Pkg.selector(), so "update/007" becomes "update/7"
        // and "update/0" stays as it is rather than becoming "base". A number beyond
        // Long.MAX_VALUE throws NumberFormatException, which is an IllegalArgumentException like
        // the mismatch above.
        if (sel.startsWith("update/")) sel = "update/" + Long.parseLong(sel.substring(7));
        String sub = m.group(2) == null ? "" : m.group(2).substring(1);
        while (sub.endsWith("/")) sub = sub.substring(0, sub.length() - 1);
        return new Ref(path, sel, sub);
    }

    /** {@code update/<version>} for an update package, {@code base} for version 0. */
    static String versionSelector(long version) {
        return version == 0 ? "base" : "update/" + version;
    }

    static String spec(File f, String selector, String sub) {
        return f.getAbsolutePath() + ":" + selector + (sub == null || sub.isEmpty() ? "" : "/" + sub);
    }

    /** Parsed archives by identity, oldest first; at most four are kept. */
    private static final Map<String, Nup> cache = new LinkedHashMap<>();

    /** Parse and verify a .nup (TOC hash included), cached by path and source identity. */
    static Nup open(File f) throws IOException {
        String key;
        try (Source src = source(f)) {
            key = f.getAbsolutePath() + "|" + src.key;
            // The lock is not held while parsing, so two threads opening the same file may both
            // parse it; the later put replaces the earlier entry.
            synchronized (cache) {
                Nup hit = cache.get(key);
                if (hit != null) return hit;
            }
            // Parse on the same handle the identity was taken from.
            Nup fresh = read(f, src, true);
            synchronized (cache) {
                cache.put(key, fresh);
                while (cache.size() > 4) cache.remove(cache.keySet().iterator().next());
            }
            return fresh;
        }
    }

    /**
     * Parse a .nup without verifying the TOC hash and without using the cache: magic, version and
     * bounds are still checked.
     */
    static Nup peek(File f) throws IOException {
        try (Source src = source(f)) {
            return read(f, src, false);
        }
    }

    /** Largest extent or decoded size read into memory. */
    private static final long READ_CAP = Integer.MAX_VALUE - 16;

    final File file;
    final String identity; // the source key the archive was read from
    final long fileSize, tocOffset, tocSize, blobOffset;
    final long dirCount, fileCount, poolOff, poolSize;
    final List<Pkg> packages;

    /** Where one package sits: title ID, its three directory indices (in the dir table), version, and
     *  where its meta block lives. */
    static final class Pkg {
        final int index;
        final long titleId, rootDir, exefsDir, romfsDir;
        final int kind, flags;
        /** Update version; base is 0. */
        final long version;
        /** Meta block location in the file (size 0 = none). */
        long metaOffset, metaSize;

        Pkg(int index, long titleId, long rootDir, long exefsDir, long romfsDir, long version, int kind, int flags) {
            this.index = index;
            this.titleId = titleId;
            this.rootDir = rootDir;
            this.exefsDir = exefsDir;
            this.romfsDir = romfsDir;
            this.version = version;
            this.kind = kind;
            this.flags = flags;
        }

        /** The selector naming this package, or null for an unknown kind. */
        String selector() {
            switch (kind) {
                case BASE:
                    return "base";
                case UPDATE:
                    return "update/" + version;
                case ADDON:
                    return "addon/" + String.format(Locale.ROOT, "%016x", titleId);
                default:
                    return null;
            }
        }
    }

    /** One directory or file node; file entries carry everything a range read needs. */
    static final class Node {
        final boolean dir;
        final long index; // directory: dir-table index; file: file-table index
        final String name;
        // files
        final long size, extentOffset, extentSize;
        final int codec; // 0 raw, 1 zstd
        final byte[] sha256;
        // directories
        final long firstChild, childCount;

        Node(boolean dir, long index, String name, long size, long ext, long extSize, int codec,
                byte[] sha256, long first, long count) {
            this.dir = dir;
            this.index = index;
            this.name = name;
            this.size = size;
            this.extentOffset = ext;
            this.extentSize = extSize;
            this.codec = codec;
            this.sha256 = sha256;
            this.firstChild = first;
            this.childCount = count;
        }
    }

    // [ header ][ TOC: package table | dir table | file table | child lists | string pool ] ... [ blobs ]
    private final long offDir, offFile, offKids;

    private Nup(File file, String identity, long fileSize, long tocOffset, long tocSize,
            long blobOffset, long dirCount, long fileCount, long poolOff, long poolSize, List<Pkg> packages) {
        this.file = file;
        this.identity = identity;
        this.fileSize = fileSize;
        this.tocOffset = tocOffset;
        this.tocSize = tocSize;
        this.blobOffset = blobOffset;
        this.dirCount = dirCount;
        this.fileCount = fileCount;
        this.poolOff = poolOff;
        this.poolSize = poolSize;
        this.packages = Collections.unmodifiableList(packages);
        // Table offsets follow from the counts: the package table sits at 48, then the dir table,
        // the file table and the child lists in order.
        offDir = 48 + 64L * packages.size();
        offFile = offDir + 24 * dirCount;
        offKids = offFile + 80 * fileCount;
    }

    private static Nup read(File file, Source src, boolean authenticate) throws IOException {
        // A file shorter than the header cannot be a .nup; say so plainly.
        final long fsize = src.size;
        if (fsize < 128) throw new IOException(file.getName()
                + " \u592a\u77ed\uff0c\u4e0d\u662f\u6709\u6548\u7684 .nup");
        byte[] h = new byte[128];
        src.read(0, h, 0, 128);
        if (h[0] != 'N' || h[1] != 'U' || h[2] != 'P')
            throw new IOException(file.getName()
                    + " \u4e0d\u662f .nup\uff08\u7f3a\u5c11 NUP \u6807\u8bc6\uff09\u3002");
        if (h[3] != 1) throw new IOException(file.getName() + " \u662f .nup \u683c\u5f0f " + (h[3] & 0xff)
                + "\uff1b\u672c\u5e94\u7528\u53ea\u8bfb\u53d6\u683c\u5f0f 1\u3002");
        // Header layout: header size (u16) at 4, TOC offset at 8, TOC size at 16, TOC SHA-256 at
        // 24..56, blob offset at 56, total size at 64, package count at 72, flags at 76.
        final int headerSize = u16(h, 4);
        final long tocOff = u64(h, 8), tocSize = u64(h, 16), blobOff = u64(h, 56),
                totalSize = u64(h, 64), packageCount = u32(h, 72), flags = u32(h, 76);
        if (headerSize < 128) throw new IOException(file.getName()
                + "\uff1a\u6587\u4ef6\u5934\u5927\u5c0f " + headerSize);
        if (tocOff != headerSize) throw new IOException(file.getName()
                + "\uff1aTOC \u4e0d\u5728\u6587\u4ef6\u5934\u4e4b\u540e");
        // Blobs start on a 16-byte boundary at or after the end of the TOC. The TOC must be at
        // least 48 bytes to hold its own header.
        if ((blobOff & 15) != 0 || tocSize < 48 || blobOff < tocOff + tocSize)
            throw new IOException(file.getName()
                    + "\uff1aTOC \u4e0e\u6570\u636e\u5757\u504f\u79fb\u4e0d\u5339\u914d");
        // A recorded total size that differs from the real length stops the open, so a truncated
        // file is caught before the TOC is read.
        if (totalSize != fsize)
            throw new IOException(file.getName() + " is " + fsize
                    + " \u5b57\u8282\uff0c\u5176\u6587\u4ef6\u5934\u663e\u793a " + totalSize
                    + "\uff1a\u6587\u4ef6\u4e0d\u5b8c\u6574\uff08\u53ef\u80fd\u4ecd\u5728\u590d\u5236\uff09\u6216\u5df2\u635f\u574f\u3002");
        if (flags != 0) throw new IOException(file.getName() + " \u5e26\u6709\u6807\u5fd7 " + flags
                + " \u672c\u5e94\u7528\u4e0d\u8ba4\u8bc6");
        // Bound every value before it becomes an allocation or a file offset.
        if (packageCount < 1 || packageCount > 0x10000)
            throw new IOException(file.getName() + " has " + packageCount + " \u4e2a\u5305");
        final long afterPackages = 48 + 64 * packageCount;
        if (afterPackages > tocSize) throw new IOException(file.getName()
                + "\uff1a\u5305\u8bb0\u5f55\u653e\u4e0d\u8fdb TOC");
        byte[] pkgTable = new byte[(int) afterPackages];
        src.read(tocOff, pkgTable, 0, pkgTable.length);
        // When authenticating, the TOC magic and count checks below run only after the hash has
        // passed. peek() skips the hash but keeps those checks.
        if (authenticate) {
            // Hash the whole TOC and compare it with the SHA-256 stored in the header.
            MessageDigest d = sha256();
            d.update(pkgTable);
            byte[] buf = new byte[64 * 1024];
            long pos = tocOff + pkgTable.length, left = tocSize - pkgTable.length;
            while (left > 0) {
                int n = (int) Math.min(buf.length, left);
                try {
                    src.read(pos, buf, 0, n);
                } catch (EOFException ee) {
                    throw new IOException(file.getName() + "\uff1aTOC \u63d0\u524d\u7ed3\u675f");
                }
                d.update(buf, 0, n);
                pos += n;
                left -= n;
            }
            if (!Arrays.equals(d.digest(), Arrays.copyOfRange(h, 24, 56)))
                throw new IOException(file.getName()
                        + "\uff1a\u5176\u76ee\u5f55\u4e0e SHA-256 \u4e0d\u5339\u914d\uff1a\u6587\u4ef6\u5df2\u635f\u574f\u3002");
        }
        if (pkgTable[0] != 'T' || pkgTable[1] != 'O' || pkgTable[2] != 'C' || pkgTable[3] != 1)
            throw new IOException(file.getName() + "\uff1a\u7f3a\u5c11 TOC \u6807\u8bc6");
        if (u32(pkgTable, 4) != packageCount) throw new IOException(file.getName()
                + "\uff1aTOC \u4e0e\u6587\u4ef6\u5934\u7684\u5305\u6570\u91cf\u4e0d\u4e00\u81f4");
        final long dirCount = u64(pkgTable, 8), fileCount = u64(pkgTable, 16),
                poolOff = u64(pkgTable, 24), poolSize = u64(pkgTable, 32);
        // Bound each count against tocSize before multiplying, so the sums cannot overflow.
        final long nodeEnd = afterPackages + dirCount * 24 + fileCount * 80;
        if (dirCount > tocSize / 24 || fileCount > tocSize / 80 || nodeEnd > tocSize
                || poolOff < nodeEnd || poolOff + poolSize > tocSize)
            throw new IOException(file.getName() + "\uff1aTOC \u4e2d\u7684\u8868\u653e\u4e0d\u4e0b");
        List<Pkg> packages = new ArrayList<>();
        int nbase = 0;
        for (int i = 0; i < packageCount; i++) {
            // Package record layout: title id at 0, root/exefs/romfs dir indices at 8/12/16,
            // version (u32) at 20, kind at 24, flags at 25, meta offset at 32, meta size (u32) at
            // 40. Since i is under 65536, o fits an int.
            final int o = 48 + 64 * i;
            final int kind = pkgTable[o + 24] & 0xff;
            // Kinds 3 and 4 pass this check, but selector() gives them no name, so find() never
            // returns them.
            if (kind >= 5) throw new IOException(file.getName() + "\uff1a\u5305 " + i
                    + " \u7c7b\u578b\u4e3a \u201c" + kind + "\uff0c\u672c\u5e94\u7528\u4e0d\u8ba4\u8bc6");
            final Pkg p = new Pkg(i, u64(pkgTable, o + 0), u32(pkgTable, o + 8),
                    u32(pkgTable, o + 12), u32(pkgTable, o + 16), u32(pkgTable, o + 20),
                    kind, pkgTable[o + 25] & 0xff);
            // Every tree reference must land in the dir table (0xffffffff = absent).
            for (long d : new long[]{p.rootDir, p.exefsDir, p.romfsDir})
                if (d != NONE && d >= dirCount)
                    throw new IOException(file.getName() + "\uff1a\u5305 " + i
                            + " \u6307\u5411\u8868\u4e2d\u4e0d\u5b58\u5728\u7684\u76ee\u5f55");
            if (p.rootDir == NONE) throw new IOException(file.getName() + "\uff1a\u5305 " + i
                    + " \u6ca1\u6709\u6839\u76ee\u5f55");
            final long metaOff = u64(pkgTable, o + 32), metaSize = u32(pkgTable, o + 40);
            // A meta block that is absent, larger than META_MAX or past the end of the file is
            // dropped silently. Its size stays 0 and the open does not fail.
            if (metaOff > 0 && metaSize != 0 && metaSize <= META_MAX && metaOff <= fsize - metaSize) {
                p.metaOffset = metaOff;
                p.metaSize = metaSize;
            }
            if (kind == BASE) nbase++;
            packages.add(p);
        }
        // Any package mix is a valid container, but there is at most one base.
        if (nbase > 1) throw new IOException(file.getName() + " has " + nbase
                + " \u672c\u4f53\u5b89\u88c5\u5305");
        return new Nup(file, src.key, fsize, tocOff, tocSize, blobOff,
                dirCount, fileCount, poolOff, poolSize, packages);
    }

    /** The first base package, or null. */
    Pkg base() {
        // At most one base is accepted, so the first base is the only one.
        for (Pkg p : packages) if (p.kind == BASE) return p;
        return null;
    }

    /** Every package of a given kind, in table order. */
    List<Pkg> of(int kind) {
        List<Pkg> out = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) out.add(p);
        return out;
    }

    /** The package a selector names ({@code base}, {@code update/<version>}, {@code addon/<hex>}), or null. */
    Pkg find(String selector) {
        // selector must not be null. Packages of unknown kind never match.
        for (Pkg p : packages) if (selector.equals(p.selector())) return p;
        return null;
    }

    /** The newest update (highest update version) when one exists, else the base package. */
    Pkg newest() {
        // The comparison is strictly greater, so equal versions keep the earlier package.
        Pkg best = null;
        for (Pkg p : packages)
            if (p.kind == UPDATE && (best == null || p.version > best.version)) best = p;
        return best != null ? best : base();
    }

    /** {@code null} → newest package, else the package a selector names ({@code base},
     *  {@code update/<version>} or {@code addon/<hex>}); null when the .nup has no such package. */
    Pkg resolve(String selector) {
        return selector == null ? newest() : find(selector);
    }

    /** The program id: from the exefs/main.npdm of the base (else newest) package, else that package's
     *  title id as 16 hex digits. */
    String programId() throws IOException {
        Pkg p = base();
        if (p == null) p = newest();
        // Reached only when the archive has neither a base nor an update, for example addons only.
        if (p == null)
            throw new IOException(file.getName()
                    + " \u65e2\u6ca1\u6709\u57fa\u7840\u5305\u4e5f\u6ca1\u6709\u66f4\u65b0\u3002");
        Node npdm = lookup(p, "exefs/main.npdm");
        if (npdm != null && !npdm.dir)
            return Pack.programId(read(npdm, -1), file.getName() + ":" + p.selector() + "/exefs/main.npdm");
        // Uppercase hex here, while addon selectors use lowercase.
        return String.format(Locale.ROOT, "%016X", p.titleId);
    }

    /**
     * Directory and file indices share one space: below dirCount they name directories, and from
     * dirCount on they name files. With dirCount 3, index 3 is file-table entry 0.
     */
    private Node node(Source src, long idx) throws IOException {
        if (idx < dirCount) {
            byte[] e = toc(src, offDir + 24 * idx, 24);
            // Directory entry layout: name offset at 0, name length at 4, first child at 8, child
            // count at 12.
            return new Node(true, idx, name(src, u32(e, 0), u32(e, 4)), 0, 0, 0, 0, null,
                    u32(e, 8), u32(e, 12));
        }
        long fi = idx - dirCount;
        if (fi >= fileCount) throw new IOException(file.getName() + "\uff1a\u8282\u70b9 " + idx
                + " \u8d85\u51fa\u8868\u8303\u56f4");
        byte[] e = toc(src, offFile + 80 * fi, 80);
        // File entry layout: name offset at 0, name length at 4, decoded size at 8, extent offset
        // at 16, extent size at 24, SHA-256 at 32..64, codec at 64.
        final long size = u64(e, 8), ext = u64(e, 16), extSize = u64(e, 24);
        final int codec = e[64] & 0xff;
        if (codec > 1) throw new IOException(file.getName() + "\uff1a\u7f16\u89e3\u7801\u5668\u4e3a " + codec
                + "\uff0c\u672c\u5e94\u7528\u4e0d\u8bfb\u53d6");
        if (extSize > 0 && (ext < blobOffset || ext + extSize > fileSize || ext + extSize < ext))
            throw new IOException(file.getName()
                    + "\uff1a\u6587\u4ef6\u8303\u56f4\u8d85\u51fa\u6570\u636e\u5757\u533a\u57df");
        return new Node(false, fi, name(src, u32(e, 0), u32(e, 4)), size, ext, extSize,
                codec, Arrays.copyOfRange(e, 32, 64), 0, 0);
    }

    private String name(Source src, long off, long len) throws IOException {
        // Offset and length are u32 values, so their sum cannot overflow a long; a name is capped
        // at 4096 bytes.
        if (off + len > poolSize || len > 4096)
            throw new IOException(file.getName() + "\uff1a\u540d\u79f0\u8d85\u51fa\u5b57\u7b26\u4e32\u6c60");
        return new String(toc(src, poolOff + off, (int) len), StandardCharsets.UTF_8);
    }

    private byte[] toc(Source src, long off, int len) throws IOException {
        // off is relative to the TOC start.
        if (off + len > tocSize) throw new IOException(file.getName()
                + "\uff1a\u8bfb\u53d6 TOC \u8d85\u51fa\u672b\u5c3e");
        byte[] b = new byte[len];
        src.read(tocOffset + off, b, 0, len);
        return b;
    }

    /** The children of a directory, in table order; empty for a file. */
    List<Node> children(Node dir) throws IOException {
        List<Node> out = new ArrayList<>();
        if (!dir.dir) return out;
        // Each call opens its own Source, so a Nup holds no open handle between calls.
        try (Source src = source(file)) {
            // Each child index takes 4 bytes, and the whole child list must end before the string
            // pool.
            if (offKids + (dir.firstChild + dir.childCount) * 4 > poolOff)
                throw new IOException(file.getName()
                        + "\uff1a\u76ee\u5f55\u9879\u8d85\u51fa\u8868\u8303\u56f4");
            // The contiguous [firstChild, firstChild + childCount) run of node indices.
            byte[] b = toc(src, offKids + dir.firstChild * 4, (int) (dir.childCount * 4));
            for (int i = 0; i < dir.childCount; i++) out.add(node(src, u32(b, i * 4)));
        }
        return out;
    }

    Node dir(long idx) throws IOException {
        if (idx == NONE) return null;
        try (Source src = source(file)) {
            return node(src, idx);
        }
    }

    /** Path ("" or "/" = the package root, "exefs/main.npdm", "romfs/…" = romfs relative to romfs/)
     *  → node, or null. Only the dirs along the path are read. */
    Node lookup(Pkg pkg, String path) throws IOException {
        // String.split drops trailing empty parts, so "/" yields no parts and means the root. A
        // leading slash makes the first part empty, so "/exefs/x" searches the root tree by name
        // instead of jumping to the exefs directory.
        String[] parts = path.isEmpty() ? new String[0] : path.split("/");
        int start = 0;
        Node cur;
        // A first part of "exefs" or "romfs" jumps to the package's own directory. When that
        // directory is absent, dir() returns null and the lookup yields null.
        if (parts.length > 0 && parts[0].equals("exefs")) {
            cur = dir(pkg.exefsDir);
            start = 1;
        } else if (parts.length > 0 && parts[0].equals("romfs")) {
            cur = dir(pkg.romfsDir);
            start = 1;
        } else {
            cur = dir(pkg.rootDir);
        }
        for (int i = start; cur != null && i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            Node next = null;
            for (Node c : children(cur))
                if (c.name.equals(parts[i])) {
                    next = c;
                    break;
                }
            cur = next;
        }
        return cur;
    }

    /**
     * Decoded bytes of a file, bounded ({@code limit}: how many bytes from the start, -1 = the whole
     * file). A file decompresses independently, so this is one random read of its stored extent. Only
     * a whole-file read is checked against the SHA-256.
     */
    byte[] read(Node n, long limit) throws IOException {
        if (n.dir) throw new IOException(n.name + " \u662f\u76ee\u5f55");
        // An empty file returns before any codec or hash check.
        if (n.size == 0) return new byte[0];
        // A bounded read of a large compressed file is still allowed as long as its stored extent
        // fits.
        if (n.extentSize > READ_CAP || (limit < 0 && n.size > READ_CAP))
            throw new IOException(n.name + " \u8fc7\u5927\uff0c\u65e0\u6cd5\u8bfb\u5165\u5185\u5b58\u3002");
        byte[] out;
        try (Source src = source(file)) {
            if (n.codec == 0) {
                if (n.extentSize != n.size) throw new IOException(n.name
                        + "\uff1a\u539f\u59cb\u8303\u56f4\u4e0e\u6587\u4ef6\u5927\u5c0f\u4e0d\u7b26");
                out = new byte[(int) (limit < 0 ? n.size : Math.min(n.size, limit))];
                src.read(n.extentOffset, out, 0, out.length);
                // Any non-negative limit returns here unverified, even one that covers the whole
                // file.
                if (limit >= 0) return out; // not whole: nothing to verify
            } else if (limit >= 0) {
                // Decode from a growing prefix of the extent, so a bounded read need not load the
                // whole extent; the partial result is not verified.
                long want = Math.min(n.extentSize, HEAD_EXTENT);
                while (true) {
                    byte[] ext = new byte[(int) want];
                    src.read(n.extentOffset, ext, 0, ext.length);
                    try {
                        return Zstd.decode(ext, 0, ext.length, limit);
                    } catch (IOException e) {
                        // Once the whole extent has been tried, a "past the end" error is real and
                        // propagates.
                        if (want < n.extentSize && e.getMessage() != null
                                && e.getMessage().contains("past the end")) {
                            want = Math.min(n.extentSize, want * 4);
                            continue;
                        }
                        throw e;
                    }
                }
            } else {
                byte[] ext = new byte[(int) n.extentSize];
                src.read(n.extentOffset, ext, 0, ext.length);
                out = Zstd.decode(ext, 0, ext.length, limit);
                // The decoded length must equal the TOC size before the hash is compared.
                if (out.length != n.size)
                    throw new IOException(n.name + "\uff1a\u89e3\u538b\u4e3a " + out.length
                            + " \u5b57\u8282\uff0cTOC \u663e\u793a " + n.size);
            }
        } catch (IOException e) {
            // Errors are wrapped with the archive and entry names. The hash mismatch below sits
            // outside the try and is not wrapped again.
            throw new IOException(file.getName() + ": " + n.name + ": " + e.getMessage(), e);
        }
        if (!Arrays.equals(sha256().digest(out), n.sha256))
            throw new IOException(file.getName() + ": " + n.name
                    + " \u4e0e\u5176 SHA-256 \u4e0d\u5339\u914d\uff1a\u6587\u4ef6\u5df2\u635f\u574f\u3002");
        return out;
    }

    /**
     * Feed a file's decoded bytes to {@code digest} without holding them all in memory, verifying the
     * file's SHA-256 on the way. Zstd extents are streamed with a window of at most
     * {@link #STREAM_WINDOW}; an extent needing a larger window falls back to a full {@link #read}.
     */
    void hashTo(Node n, MessageDigest digest) throws IOException {
        if (n.dir) throw new IOException(n.name + " \u662f\u76ee\u5f55");
        if (n.size == 0) return;
        MessageDigest container = sha256();
        // An array, so the lambda can count the bytes it has fed.
        final long[] fed = {0};
        // Bytes reach the caller's digest as they are decoded, before the whole-file hash is
        // known. When the check at the end fails, the caller's digest has already absorbed those
        // bytes.
        Zstd.Sink sink = (buf, off, len) -> {
            container.update(buf, off, len);
            digest.update(buf, off, len);
            fed[0] += len;
        };
        try (Source src = source(file)) {
            if (n.codec == 0) {
                if (n.extentSize != n.size) throw new IOException(n.name
                        + "\uff1a\u539f\u59cb\u8303\u56f4\u4e0e\u6587\u4ef6\u5927\u5c0f\u4e0d\u7b26");
                // Raw files stream in 1 MiB chunks, so READ_CAP does not apply to them.
                byte[] buf = new byte[1 << 20];
                for (long pos = 0; pos < n.size; ) {
                    int len = (int) Math.min(buf.length, n.size - pos);
                    src.read(n.extentOffset + pos, buf, 0, len);
                    sink.accept(buf, 0, len);
                    pos += len;
                }
            } else {
                // The compressed extent is still read whole; only the decoded output is streamed.
                if (n.extentSize > READ_CAP)
                    throw new IOException(n.name
                            + " \u8fc7\u5927\uff0c\u65e0\u6cd5\u8bfb\u5165\u5185\u5b58\u3002");
                byte[] ext = new byte[(int) n.extentSize];
                src.read(n.extentOffset, ext, 0, ext.length);
                try {
                    Zstd.decodeTo(ext, 0, ext.length, STREAM_WINDOW, sink);
                } catch (IOException e) {
                    // An oversized window is rejected before a byte is fed: read the file in full
                    // instead. Other errors keep propagating.
                    if (fed[0] == 0 && e.getMessage() != null && e.getMessage().contains("window too large to stream")) {
                        digest.update(read(n, -1));
                        return;
                    }
                    throw e;
                }
                if (fed[0] != n.size)
                    throw new IOException(n.name + "\uff1a\u89e3\u538b\u4e3a " + fed[0]
                            + " \u5b57\u8282\uff0cTOC \u663e\u793a " + n.size);
            }
        } catch (IOException e) {
            throw new IOException(file.getName() + ": " + n.name + ": " + e.getMessage(), e);
        }
        if (!Arrays.equals(container.digest(), n.sha256))
            throw new IOException(file.getName() + ": " + n.name
                    + " \u4e0e\u5176 SHA-256 \u4e0d\u5339\u914d\uff1a\u6587\u4ef6\u5df2\u635f\u574f\u3002");
    }

    /** A package's meta block, or null when it carries none. */
    byte[] metaBlock(Pkg pkg) throws IOException {
        // metaSize is also 0 when the table's meta block was rejected during parsing.
        if (pkg.metaSize == 0) return null;
        // The cast is exact because metaSize never exceeds META_MAX.
        byte[] block = new byte[(int) pkg.metaSize];
        try (Source src = source(file)) {
            src.read(pkg.metaOffset, block, 0, block.length);
        }
        return block;
    }

    static final class Meta {
        String version, title, publisher;
        byte[] icon; // JPEG or PNG bytes

        static Meta parse(byte[] b) {
            return parse(b, shifted(b));
        }

        /** True when some record of the block carries tag 0, which marks the older tag numbering
         *  (one lower). The walk stops at the first record that runs past the end. */
        static boolean shifted(byte[] b) {
            if (b == null) return false;
            for (int p = 0; p + 8 <= b.length; ) {
                long l = u32(b, p + 4);
                // Written as a subtraction so a large length cannot overflow; p + 8 <= b.length
                // keeps the right side non-negative.
                if (l > b.length - p - 8) return false; // walked off the end: not this block
                if (u16(b, p) == 0) return true;
                p += 8 + (int) l;
            }
            return false;
        }

        /** Records are a 16-bit tag, a 32-bit length at +4 and the data at +8.
         *  @param shifted add one to every tag (older numbering) */
        static Meta parse(byte[] b, boolean shifted) {
            Meta m = new Meta();
            int o = 0;
            while (o + 8 <= b.length) {
                // Under the older numbering, stored tag 2 is read as 3 (icon), 3 as 4 (version),
                // and so on.
                int tag = u16(b, o) + (shifted ? 1 : 0);
                long l = u32(b, o + 4);
                // A record running past the end stops the walk; fields already found are kept.
                if (l > b.length - o - 8) break;
                int len = (int) l;
                switch (tag) {
                    case 3:
                        // Data becomes the icon only if it starts with the JPEG (FF D8) or PNG
                        // (0x89 'P') signature; other data under this tag is ignored.
                        if (len > 4 && (b[o+8]&0xff) == 0xff && (b[o+9]&0xff) == 0xd8) m.icon = Arrays.copyOfRange(b, o+8, o+8+len);
                        else if (len > 8 && (b[o+8]&0xff) == 0x89 && b[o+9] == 'P') m.icon = Arrays.copyOfRange(b, o+8, o+8+len);
                        break;
                    case 4: m.version = text(b, o+8, len); break;
                    case 5: m.title = text(b, o+8, len); break;
                    case 6: m.publisher = text(b, o+8, len); break;
                }
                // A later record with the same tag replaces the earlier value, and replaces it
                // with null when its text is blank.
                o += 8 + len;
            }
            return m;
        }

        private static String text(byte[] b, int off, int len) {
            // Blank text becomes null, so the merge in gameMeta falls back to the other block.
            String s = new String(b, off, len, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : s;
        }
    }

    /** Merged meta: icon/title/publisher from the base package (or the first package when there is no
     *  base), falling back to the newest update; version from the newest update, else the base. */
    Meta gameMeta() throws IOException {
        // One shift decision for both blocks, so their tags are read alike.
        Nup.Pkg oldest = null, newest = null;
        for (Nup.Pkg p : packages) {
            if (p.kind == Nup.BASE && oldest == null) oldest = p;
            if (p.kind == Nup.UPDATE && (newest == null || p.version > newest.version)) newest = p;
        }
        // With no base, the first package stands in, and it may itself be the newest update. The
        // check below then reads that block only once.
        if (oldest == null && !packages.isEmpty()) oldest = packages.get(0);
        byte[] older = oldest == null ? null : metaBlock(oldest);
        byte[] latest = newest == null || newest == oldest ? null : metaBlock(newest);
        boolean shifted = Meta.shifted(older) || Meta.shifted(latest);
        Meta merged = new Meta();
        Meta oldM = older == null ? null : Meta.parse(older, shifted);
        Meta upd = latest == null ? null : Meta.parse(latest, shifted);
        // oldM comes first, so base-side icon, title and publisher win and the update only fills
        // gaps.
        for (Meta m : new Meta[]{oldM, upd}) {
            if (m == null) continue;
            if (merged.icon == null) merged.icon = m.icon;
            if (merged.title == null) merged.title = m.title;
            if (merged.publisher == null) merged.publisher = m.publisher;
        }
        // The newest update's version is preferred even when the older block also has one.
        merged.version = upd != null && upd.version != null ? upd.version : (oldM != null ? oldM.version : null);
        return merged;
    }

    // ---- helpers ----
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // platform always has it
        }
    }

    /**
     * Little-endian, like u32 and u64.
     */
    static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int o) {
        return Zstd.le32(b, o) & 0xffffffffL;
    }

    static long u64(byte[] b, int o) {
        // Low word first. A stored value with its top bit set comes out negative.
        return u32(b, o) | (u32(b, o + 4) << 32);
    }
}
