package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the rewriter cache keys from the bundled tool digests, their accepted
 * equivalents, the extra module input and game.tsv.
 */
final class RewriteKey {
    static final String ROWS = "game.tsv build rows";
    static final String EQUIV = "dm/tools/rewriter_equiv/";

    private RewriteKey() {}

    /** Trims spaces, CR, VT and FF from both ends. */
    private static String strip(String s) {
        final String ws = " \r\u000b\f";
        int a = 0, b = s.length();
        while (a < b && ws.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && ws.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    /** The trimmed build and fps_decouple rows of game.tsv. */
    static byte[] buildRows(byte[] gameTsv) {
        StringBuilder out = new StringBuilder();
        for (String line : new String(gameTsv, StandardCharsets.ISO_8859_1).split("\n", -1)) {
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = strip(f[i]);
            if (f[0].equals("build") || f[0].equals("fps_decouple")) {
                out.append(String.join("\t", f)).append('\n');
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Adds further input to the key digest. */
    static interface Module {
        void hash(MessageDigest d) throws IOException;
    }

    /** Every accepted cache key for this install. */
    static List<String> keys(
            Map<String, byte[]> files, String[] toolNames, String gamePrefix, String moduleName,
            Module extras, byte[] packGameTsv) throws IOException {
        List<List<Object[]>> tools = new ArrayList<>();
        tools.add(new ArrayList<>());
        for (String tool : toolNames) {
            byte[] baked = files.get("dm/tools/" + tool);
            if (baked == null) throw new IOException("APK 的工具里没有 dm/tools/" + tool);
            List<byte[]> spellings = new ArrayList<>();
            spellings.add(baked);
            String prefix = EQUIV + tool + ".";
            for (Map.Entry<String, byte[]> e : new TreeMap<>(files).entrySet()) {
                String k = e.getKey();
                if (k.startsWith(prefix) && k.length() > prefix.length()
                        && k.indexOf('.', prefix.length()) < 0) {
                    spellings.add(e.getValue());
                }
            }
            List<List<Object[]>> next = new ArrayList<>();
            for (List<Object[]> tuple : tools) {
                for (byte[] content : spellings) {
                    List<Object[]> grown = new ArrayList<>(tuple);
                    grown.add(new Object[]{tool, content});
                    next.add(grown);
                }
            }
            tools = next;
        }

        List<MessageDigest> bases = new ArrayList<>();
        for (List<Object[]> tuple : tools) {
            MessageDigest d = sha256();
            for (Object[] part : tuple) part(d, (String) part[0], (byte[]) part[1]);
            bases.add(d);
        }
        MessageDigest common = new Tee(bases);
        common.update((moduleName + "\0").getBytes(StandardCharsets.UTF_8));
        extras.hash(common);
        byte[] patches = files.get(gamePrefix + "patches.py");
        if (patches != null) part(common, "patches.py", patches);

        byte[] game = files.get(gamePrefix + "game.tsv");
        if (game == null) throw new IOException("APK 的工具缺少 " + gamePrefix + "game.tsv");
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{ROWS, buildRows(game)});
        rows.add(new Object[]{"game.tsv", game});
        if (packGameTsv != null && !java.util.Arrays.equals(packGameTsv, game)
                && java.util.Arrays.equals(buildRows(packGameTsv), buildRows(game))) {
            rows.add(new Object[]{"game.tsv", packGameTsv});
        }
        List<String> out = new ArrayList<>();
        for (Object[] part : rows) {
            for (MessageDigest base : bases) {
                MessageDigest d;
                try {
                    d = (MessageDigest) base.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IOException(e);
                }
                part(d, (String) part[0], (byte[]) part[1]);
                StringBuilder cs = new StringBuilder();
                for (byte b : d.digest()) cs.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                out.add(cs + " target=android");
            }
        }
        return out;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void part(MessageDigest d, String name, byte[] data) {
        d.update((name + "\0").getBytes(StandardCharsets.UTF_8));
        d.update(data);
    }

    /** Forwards every update to all the wrapped digests. */
    private static final class Tee extends MessageDigest {
        private final List<MessageDigest> ds;

        Tee(List<MessageDigest> ds) {
            super("tee");
            this.ds = ds;
        }

        @Override
        protected void engineUpdate(byte input) {
            for (MessageDigest d : ds) d.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            for (MessageDigest d : ds) d.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineReset() {
            for (MessageDigest d : ds) d.reset();
        }
    }
}
