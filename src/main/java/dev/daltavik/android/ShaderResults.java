package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading and sweeping {@code .r} result files: an 8-byte magic, a 4-byte
 * little-endian length and a JSON envelope.
 */
final class ShaderResults {
    /**
     * Bytes 0-7 of every result file.
     */
    static final byte[] MAGIC = "DMVKRES1".getBytes(StandardCharsets.US_ASCII);
    /**
     * These patterns need "name":" with no whitespace in between. Captured values keep their JSON
     * escapes.
     */
    private static final Pattern ST =
            Pattern.compile("\"st\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY =
            Pattern.compile("\"key\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ERR =
            Pattern.compile("\"err\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private ShaderResults() {}

    /** {@code {st, key, err}} of a result file, or null when it is not a
     *  valid one. The fields are looked for in the first 4 KiB; only when one
     *  is not found there is the whole envelope read. */
    static String[] head(File result) {
        try (RandomAccessFile raf = new RandomAccessFile(result, "r")) {
            byte[] slot = new byte[12];
            if (raf.read(slot) != 12
                    || !Arrays.equals(Arrays.copyOf(slot, 8), MAGIC))
                return null;
            // An unsigned 32-bit little-endian value, held in a long so the high bit cannot make
            // it negative.
            long length = (slot[8] & 0xffL) | (slot[9] & 0xffL) << 8
                    | (slot[10] & 0xffL) << 16 | (slot[11] & 0xffL) << 24;
            // A zero length, or one running past the end of the file, rejects the file.
            if (length <= 0 || length > raf.length() - 12) return null;
            // Example: a 10000-byte envelope is first read as 4096 bytes.
            byte[] json = new byte[(int) Math.min(length, 4096)];
            raf.readFully(json);
            String text = new String(json, StandardCharsets.UTF_8);
            Matcher status = ST.matcher(text);
            Matcher key = KEY.matcher(text);
            Matcher err = ERR.matcher(text);
            boolean hasStatus = status.find(), hasKey = key.find(), hasErr = err.find();
            // Unless the whole envelope was already searched, a missing field sends the search
            // through all of it.
            if (!(hasStatus && hasKey && hasErr) && length != json.length) {
                json = new byte[(int) length];
                // Re-reads from the start of the envelope, just after the 12-byte prefix.
                raf.seek(12);
                raf.readFully(json);
                text = new String(json, StandardCharsets.UTF_8);
                status = ST.matcher(text);
                key = KEY.matcher(text);
                err = ERR.matcher(text);
                hasStatus = status.find();
                hasKey = key.find();
                hasErr = err.find();
            }
            if (!hasStatus) return null;
            // Without a key field, the file name minus ".r" is used, e.g. "abc.r" gives "abc". A
            // missing err becomes "".
            return new String[] {status.group(1),
                    hasKey ? key.group(1)
                            : result.getName().replaceFirst("\\.r$", ""),
                    hasErr ? err.group(1) : ""};
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes every readable {@code .r} in {@code artifact} whose status is
     * not {@code ok}, in sorted order, and returns what was deleted.
     * Unreadable files stay.
     */
    static List<Failed> dropFailed(File artifact) throws IOException {
        List<Failed> dropped = new ArrayList<>();
        File[] results = artifact.listFiles(
                (dir, name) -> name.endsWith(".r"));
        if (results != null) {
            // Sorted so that deletion and the returned order are deterministic.
            Arrays.sort(results);
            for (File result : results) {
                String[] head = head(result);
                if (head == null || head[0].equals("ok")) continue;
                // A failed delete of a file that is already gone still counts as dropped. On the
                // throw, files deleted earlier stay deleted but are not reported.
                if (!result.delete() && result.exists())
                    throw new IOException("无法删除 " + result);
                dropped.add(new Failed(head[1], head[0], head[2]));
            }
        }
        return dropped;
    }

    /** One dropped result. */
    static final class Failed {
        final String key, status, reason;

        Failed(String key, String status, String reason) {
            this.key = key;
            this.status = status;
            this.reason = reason;
        }

        @Override public String toString() {
            // The reason is left out when empty.
            return key + ": " + status
                    + (reason.isEmpty() ? "" : ": " + reason);
        }
    }
}
