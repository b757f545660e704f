/*
 * Keeps custom game names in a small tab-separated text and answers lookups on it. Every operation
 * first parses the whole text into an ordered map. put and remove then re-encode that map and
 * return the new text, which the caller has to keep and store; malformed lines disappear on the
 * next write. Lookups compare names exactly, character for character.
 */
package dev.daltavik.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom names for installed games.
 *
 * Format: one line per key: key, tab, original name, tab, new name, LF.
 * Lines without exactly three non-empty fields are skipped.
 */
final class GameNames {
    private GameNames() {}

    /** Longest name kept. */
    static final int MAX = 60;

    /** The name as it is persisted and shown: control characters and whitespace
     *  runs (line breaks included) folded to single spaces, trimmed, cut to MAX.
     *  Empty for null. */
    static String clean(String raw) {
        if (raw == null) return "";
        // Tabs and LFs are among the folded characters, so a cleaned name can never break the
        // one-line, three-field format: "a\tb\n c" becomes "a b c".
        String s0 = raw.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        // The second trim drops a space left at the cut, so a 61-character name whose 60th
        // character is a space ends up 59 characters long.
        return s0.length() > MAX ? s0.substring(0, MAX).trim() : s0;
    }

    /** Key to {originalName, newName}. LinkedHashMap keeps the text's order. */
    static Map<String, String[]> parse(String text) {
        Map<String, String[]> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String ln : text.split("\n")) {
            // Limit -1 keeps trailing empty fields. Without it, "k\tA\tB\t" would split into three
            // fields and be accepted; with it, the line has four fields and is dropped.
            String[] f = ln.split("\t", -1);
            // A repeated key keeps its first position in the map but takes the later line's names.
            if (f.length == 3 && !f[0].isEmpty() && !f[1].isEmpty() && !f[2].isEmpty()) m.put(f[0], new String[]{f[1], f[2]});
        }
        return m;
    }

    private static String encode(Map<String, String[]> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : m.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t').append(e.getValue()[1]).append('\n');
        return sb.toString();
    }

    static String put(String text, String key, String originalName, String newName) {
        Map<String, String[]> m = parse(text);
        // An existing key is overwritten in place and keeps its line position. Values are stored
        // as given, so they must be non-empty and free of tabs and LFs: otherwise the next parse
        // drops the line.
        m.put(key, new String[]{originalName, newName});
        return encode(m);
    }

    static String remove(String text, String key) {
        Map<String, String[]> m = parse(text);
        m.remove(key);
        return encode(m);
    }

    /** True when the stored new name for this key equals {@code name}. */
    static boolean renamed(String text, String key, String name) {
        // Only the stored new name is compared, so once the shown name differs from it this is
        // false.
        String[] o = parse(text).get(key);
        return o != null && o[1].equals(name);
    }

    /** The stored original name when {@code name} is this key's stored new name,
     *  else {@code name} itself. */
    static String original(String text, String key, String name) {
        String[] o = parse(text).get(key);
        return (o != null && o[1].equals(name)) ? o[0] : name;
    }

    /** The stored new name when {@code name} is this key's stored original name,
     *  else {@code name} itself. */
    static String apply(String text, String key, String name) {
        String[] o = parse(text).get(key);
        return (o != null && o[0].equals(name)) ? o[1] : name;
    }
}
