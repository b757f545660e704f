package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Header parsing and selection policy for the VK shader libraries kept
 * under {@code shaders/v-<version>/dmsh_vk.lib}, plus re-stamping,
 * shader-selection and progress-estimate helpers.
 */
final class ShaderLibs {
    static final int MAGIC = 0x4B56534D; // "MSVK" little-endian
    static final int VERSION = 1;
    /**
     * The version stamp covers bytes 24-39, the same bytes header() reads as vkChain. A restamped
     * copy therefore reports its nativeHash as vkChain. The ABI stamp covers bytes 116-127, the
     * last 12 bytes of the 128-byte header, so it has no room for a terminating NUL.
     */
    static final int STAMP_VERSION_AT = 24, STAMP_VERSION_LEN = 16;
    static final int STAMP_ABI_AT = 116, STAMP_ABI_LEN = 12;
    static final String SELECTED = "shader_seen.tsv";
    static final String OPTIONAL = "shader_optional.tsv";

    /** Fixed explanatory text the UI shows verbatim for libraries
     *  without an ABI stamp. */
    static final String LEGACY_WARNING =
            "This game's shaders were made before versioned shader updates, "
            + "so this app version cannot update them in part. You can keep "
            + "playing on them, but updating the shaders once more with "
            + "Prepare shaders is suggested: after that, shader fixes arrive "
            + "as small incremental updates.";

    /**
     * Fields are filled from NUL-padded ASCII slots of the header. None is null once header()
     * returns.
     */
    static final class Header {
        String chain, vkChain, game, inputs;
        /** The engine ABI stamp (12 hex digits); empty when the header
         *  carries none. */
        String abi;
    }

    private ShaderLibs() {}

    /**
     * Stops at the first NUL or after length bytes, so a slot filled completely has no terminator.
     * The caller keeps offset + length within data.
     */
    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /** Parse a library header; null for files that cannot be one. */
    static Header header(File file) {
        // A file shorter than 128 bytes makes readFully throw EOFException, so it yields null like
        // any unreadable file.
        byte[] data = new byte[128];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.readFully(data);
        } catch (IOException e) {
            return null;
        }
        // Both words are little-endian.
        int magic = (data[0] & 0xff) | (data[1] & 0xff) << 8
                | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        int version = (data[4] & 0xff) | (data[5] & 0xff) << 8
                | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
        if (magic != MAGIC || version != VERSION) return null;
        Header h = new Header();
        h.chain = text(data, 8, 16);
        h.vkChain = text(data, 24, 16);
        h.game = text(data, 40, 16);
        h.inputs = text(data, 56, 16);
        String abi = text(data, STAMP_ABI_AT, STAMP_ABI_LEN);
        // Anything other than exactly 12 lowercase hex digits, including uppercase or a NUL-filled
        // slot, counts as unstamped.
        h.abi = abi.matches("[0-9a-f]{12}") ? abi : "";
        return h;
    }

    /**
     * Only v-* subdirectories that actually hold dmsh_vk.lib are listed. A missing shaders
     * directory gives an empty array.
     */
    private static File[] libraries(File dir) {
        File[] dirs = new File(dir, "shaders").listFiles(
                f -> f.getName().startsWith("v-")
                        && new File(f, "dmsh_vk.lib").isFile());
        return dirs == null ? new File[0] : dirs;
    }

    /** {@link #playable(File, String, String, String, String)} with no
     *  accepted previous ABIs. */
    static File playable(File dir, String bcHash, String nativeHash,
                         String currentAbi) {
        return playable(dir, bcHash, nativeHash, currentAbi, null);
    }

    /** The newest library of this game in another slot stamped with
     *  {@code currentAbi}; failing that, the newest one stamped with one of
     *  the whitespace-separated ABIs in {@code previousAbi}; else null. */
    static File playable(File dir, String bcHash, String nativeHash,
                         String currentAbi, String previousAbi) {
        File best = null;
        // An invalid current ABI returns null even when previous ABIs are given.
        if (currentAbi == null || !currentAbi.matches("[0-9a-f]{12}")) return null;
        Set<String> accepted = new HashSet<>();
        if (previousAbi != null) {
            // An empty or blank previousAbi yields one empty token, which the pattern drops. The
            // current ABI is removed so it can only match through the first branch.
            for (String t : previousAbi.trim().split("\\s+"))
                if (t.matches("[0-9a-f]{12}") && !t.equals(currentAbi))
                    accepted.add(t);
        }
        File bestForeign = null;
        for (File dir2 : libraries(dir)) {
            // The build's own slot is never a candidate.
            if (dir2.getName().equals("v-" + nativeHash)) continue;
            File lib = new File(dir2, "dmsh_vk.lib");
            Header h = header(lib);
            if (h == null || !bcHash.equals(h.game)) continue;
            // Unstamped headers carry "", which never equals the validated currentAbi and is never
            // in accepted. Legacy libraries are therefore only found by legacy().
            if (currentAbi.equals(h.abi)) {
                // On equal timestamps the first one listed stays, and listFiles order is
                // unspecified.
                if (best == null
                        || lib.lastModified() > best.lastModified()) best = lib;
            } else if (accepted.contains(h.abi)
                    && (bestForeign == null
                            || lib.lastModified() > bestForeign.lastModified())) {
                bestForeign = lib;
            }
        }
        // Any current-ABI match wins over a newer library stamped with a previous ABI.
        return best != null ? best : bestForeign;
    }

    /** The newest library of this game without an ABI stamp in any other
     *  slot, or null. */
    static File legacy(File dir, String bcHash, String nativeHash) {
        File best = null;
        for (File dir2 : libraries(dir)) {
            if (dir2.getName().equals("v-" + nativeHash)) continue;
            File lib = new File(dir2, "dmsh_vk.lib");
            Header h = header(lib);
            // An empty abi also covers malformed stamps, since header() blanks them.
            if (h != null && bcHash.equals(h.game) && h.abi.isEmpty()
                    && (best == null
                            || lib.lastModified() > best.lastModified())) best = lib;
        }
        return best;
    }

    /** Versions of the other library slots holding this game's library,
     *  recognized by header alone. */
    static List<String> older(File dir, String bcHash, String nativeHash) {
        List<String> result = new ArrayList<>();
        for (File dir2 : libraries(dir)) {
            // substring(2) strips "v-". Unlike playable and legacy, the ABI stamp plays no part
            // here.
            String v = dir2.getName().substring(2);
            Header h = header(new File(dir2, "dmsh_vk.lib"));
            if (!v.equals(nativeHash) && h != null && bcHash.equals(h.game))
                result.add(v);
        }
        return result;
    }

    /**
     * The smallest non-negative value among the comma-separated
     * {@code key=value} fields of {@code line} whose key is in {@code keys},
     * or -1.
     */
    static int toTranslate(String line, List<String> keys) {
        if (line == null) return -1;
        int best = -1;
        for (String field : line.split(",")) {
            int eq = field.indexOf('=');
            // eq <= 0 skips fields without '=' and fields with an empty key. Keys and values are
            // compared trimmed.
            if (eq <= 0 || !keys.contains(field.substring(0, eq).trim()))
                continue;
            try {
                int seconds = Integer.parseInt(field.substring(eq + 1).trim());
                // Negative and unparsable values are ignored. Example: "a=30, b=12,c=x" with keys
                // [a, b, c] gives 12.
                if (seconds >= 0 && (best < 0 || seconds < best))
                    best = seconds;
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /** Estimated lower and upper bound in minutes for {@code atoms}. */
    static int[] minutes(int atoms) {
        // Example: 6000 atoms gives shown = round(4.5) = 5 and upper = ceil(8.0) = 8, hence {10,
        // 17}. Zero atoms gives {5, 9}. The upper bound always exceeds the lower by at least 1.
        int shown = (int) Math.round(0.045 * atoms / 60.0);
        int upper = (int) Math.ceil(atoms * 0.08 / 60.0);
        return new int[] {shown + 5, Math.max(upper + 9, shown + 6)};
    }

    /**
     * Copy another slot's library of this game into this build's slot with
     * the version and ABI stamps rewritten.
     *
     * <p>{@code stamps} holds {@code ";"}-separated
     * {@code "<version>:<source sha256>:<copy sha256>"} tokens. A library is
     * only copied when its hash equals the source hash, and the copy is only
     * promoted when its hash equals the copy hash.
     *
     * @return the version whose library was copied, else null.
     */
    static String restamp(File dir, String bcHash, String nativeHash,
                          String currentAbi, String stamps) {
        if (stamps == null || stamps.isEmpty() || nativeHash == null
                || !nativeHash.matches("[0-9a-f]{12}")
                || currentAbi == null || !currentAbi.matches("[0-9a-f]{12}"))
            return null;
        File shaders = new File(dir, "shaders");
        File target = new File(shaders, "v-" + nativeHash);
        File tmp = new File(shaders, ".restamp-" + nativeHash);
        // Concurrent calls must not share the tmp directory.
        synchronized (RESTAMP) {
            // An existing library in the target slot is never overwritten.
            if (new File(target, "dmsh_vk.lib").isFile()) return null;
            for (String token : stamps.split(";")) {
                String[] fields = token.trim().split(":");
                // A token naming the target version itself is skipped.
                if (fields.length != 3 || !fields[0].matches("[0-9a-f]{12}")
                        || fields[0].equals(nativeHash)
                        || !fields[1].matches("[0-9a-f]{64}")
                        || !fields[2].matches("[0-9a-f]{64}")) continue;
                File sourceDir = new File(shaders, "v-" + fields[0]);
                File source = new File(sourceDir, "dmsh_vk.lib");
                Header head = header(source);
                if (head == null || !bcHash.equals(head.game)) continue;
                try {
                    if (!fields[1].equals(sha256(source))) continue;
                    // Too little space ends the whole call, not just this token; 64 MiB of
                    // headroom is kept beyond the copy.
                    if (shaders.getUsableSpace() < source.length() + (64L << 20))
                        return null;
                    // Clears whatever an earlier interrupted attempt left in tmp.
                    deleteTree(tmp);
                    if (!tmp.mkdirs()) continue;
                    String copyHash = copyStamped(source,
                            new File(tmp, "dmsh_vk.lib"),
                            nativeHash, currentAbi);
                    // The copy hash covers the rewritten header, so it differs from the source
                    // hash.
                    if (!fields[2].equals(copyHash)) {
                        deleteTree(tmp);
                        continue;
                    }
                    File inputs = new File(sourceDir, "inputs.tsv");
                    if (inputs.isFile())
                        Files.copy(inputs.toPath(),
                                new File(tmp, "inputs.tsv").toPath());
                    if (target.isDirectory()) target.delete();
                    // Publishing by rename means the target slot never holds a partially written
                    // library.
                    if (!tmp.renameTo(target)) {
                        deleteTree(tmp);
                        continue;
                    }
                    return fields[0];
                } catch (IOException | NoSuchAlgorithmException e) {
                    // Any I/O failure discards this attempt, and the next token is tried.
                    deleteTree(tmp);
                }
            }
            return null;
        }
    }

    private static final Object RESTAMP = new Object();

    private static String hex(byte[] digest) {
        StringBuilder s = new StringBuilder();
        // Masking gives two digits per byte instead of a sign-extended int. Locale.ROOT keeps the
        // digits ASCII.
        for (byte b : digest) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    static String sha256(File file)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] io = new byte[1 << 20];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(io)) > 0) digest.update(io, 0, n);
        }
        return hex(digest.digest());
    }

    /**
     * Copy a library with the version and ABI header stamps rewritten.
     * Returns the sha256 of the copied bytes as written, computed in the
     * same pass.
     */
    private static String copyStamped(File source, File destination,
                                      String nativeHash, String abi)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] io = new byte[1 << 20];
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] head = new byte[128];
            int filled = 0;
            // read may return fewer bytes than asked, so loop until the whole header is in. A
            // shorter file fails the copy.
            while (filled < 128) {
                int n = in.read(head, filled, 128 - filled);
                if (n < 0) throw new IOException("库文件过短");
                filled += n;
            }
            // Zeroing first leaves NUL padding after a shorter value, which text() stops at.
            Arrays.fill(head, STAMP_VERSION_AT,
                    STAMP_VERSION_AT + STAMP_VERSION_LEN, (byte) 0);
            byte[] value = nativeHash.getBytes(StandardCharsets.US_ASCII);
            // A 12-digit nativeHash fills 12 of the 16 bytes. Longer values are cut to the slot.
            System.arraycopy(value, 0, head, STAMP_VERSION_AT,
                    Math.min(value.length, STAMP_VERSION_LEN));
            Arrays.fill(head, STAMP_ABI_AT, STAMP_ABI_AT + STAMP_ABI_LEN,
                    (byte) 0);
            byte[] stamp = abi.getBytes(StandardCharsets.US_ASCII);
            // A 12-digit ABI fills its slot exactly, without a NUL. text() is bounded by the
            // length, so it still reads back whole.
            System.arraycopy(stamp, 0, head, STAMP_ABI_AT,
                    Math.min(stamp.length, STAMP_ABI_LEN));
            out.write(head);
            // Hashing the stamped header makes the digest match the bytes on disk.
            digest.update(head);
            int n;
            while ((n = in.read(io)) > 0) {
                out.write(io, 0, n);
                digest.update(io, 0, n);
            }
            // Synced before close, so the data is on storage before restamp renames the directory
            // into place.
            out.getFD().sync();
        }
        return hex(digest.digest());
    }

    /** Best-effort recursive removal. */
    private static void deleteTree(File file) {
        // listFiles is null for a plain or missing file, which is then just deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Ready / updating label with an optional {@code processed / total}
     *  count and source label. */
    static String updatingText(java.util.Locale locale, long processed,
                               long total, String sourceLabel, boolean paused) {
        // processed is clamped so the count never exceeds total. Example: 1234 of 5000 in an
        // English locale gives " 1,234 / 5,000". A total of 0 or less hides the count.
        String count = total > 0
                ? String.format(locale, " %,d / %,d",
                        Math.min(processed, total), total) : "";
        // The source label is dropped while paused or when empty.
        return (paused ? "就绪 · 着色器更新已暂停" : "就绪 · 正在更新着色器") + count
                + (paused || sourceLabel == null || sourceLabel.isEmpty()
                        ? "" : " · " + sourceLabel);
    }

    /** "约 a-b 分钟" from {@link #minutes}. */
    static String minutesText(int atoms) {
        int[] m = minutes(atoms);
        return String.format(Locale.ROOT, "约 %d-%d 分钟", m[0], m[1]);
    }

    /** One job's runtime band: {@link #minutes} widened by 2 and 5 minutes. */
    static String jobMinutesText(int selectedAtoms) {
        // Example: 6000 atoms gives 12-22.
        int[] m = minutes(selectedAtoms);
        return String.format(Locale.ROOT, "约 %d-%d 分钟",
                m[0] + 2, m[1] + 5);
    }

    /**
     * The seen-record keys that the shader map also knows, sorted. Null
     * when no seen-record exists.
     */
    static List<String> selection(File work) throws IOException {
        File seen = new File(work, SELECTED);
        if (!seen.isFile()) return null;
        Set<String> known = new HashSet<>();
        // Once a seen-record exists, shader_map.tsv must exist too, or reading it throws.
        for (String line : Files.readAllLines(
                new File(work, "shader_map.tsv").toPath(),
                StandardCharsets.UTF_8)) {
            // Skips blank lines, comments and the header row.
            if (line.isEmpty() || line.startsWith("#")
                    || line.startsWith("package\t")) continue;
            String[] field = line.split("\t", 5);
            // The key is the fourth field. Four fields suffice here, while mapKeys demands five.
            if (field.length > 3) known.add(field[3]);
        }
        // The TreeSet removes duplicates and sorts. No match gives an empty list, which is
        // distinct from null.
        Set<String> result = new TreeSet<>();
        for (String line : Files.readAllLines(seen.toPath(),
                StandardCharsets.UTF_8)) {
            // A line's first 16 characters must be a lowercase hex key; the rest of the line is
            // ignored.
            if (line.length() < 16) continue;
            String key = line.substring(0, 16);
            if (key.matches("[0-9a-f]{16}") && known.contains(key))
                result.add(key);
        }
        return new ArrayList<>(result);
    }

    /** The fourth field of every map line whose first field names a
     *  {@code .bin} file and which has at least five fields. */
    static Set<String> mapKeys(File map) throws IOException {
        Set<String> names = new HashSet<>();
        for (String line : Files.readAllLines(map.toPath(),
                StandardCharsets.UTF_8)) {
            String[] field = line.split("\t", 6);
            // Requiring a .bin first field also excludes header and comment rows.
            if (field.length > 4 && field[0].endsWith(".bin")) names.add(field[3]);
        }
        return names;
    }

    /**
     * The sorted keys the current map has but {@code artifact}'s map lacks,
     * when all of them are listed as optional. Null when there is no
     * optional list, the current map does not cover the artifact's keys,
     * nothing is missing, or a missing key is not optional.
     */
    static List<String> absentOptional(File work, File artifact) throws IOException {
        File optional = new File(work, OPTIONAL);
        if (!optional.isFile()) return null;
        Set<String> present = mapKeys(new File(work, "shader_map.tsv"));
        Set<String> library = mapKeys(artifact);
        // An artifact key that the current map lacks gives null.
        if (!present.containsAll(library)) return null;
        Set<String> known = new HashSet<>();
        for (String line : Files.readAllLines(optional.toPath(),
                StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                known.add(line.split("\t", 2)[0]);
        Set<String> missing = new TreeSet<>(present);
        missing.removeAll(library);
        return !missing.isEmpty() && known.containsAll(missing)
                ? new ArrayList<>(missing) : null;
    }
}
