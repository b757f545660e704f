/*
 * Finds list entries that refer to the same game, either by canonical directory or by a matching
 * title id plus content key. collapse groups such entries with a union-find and keeps one per
 * group. matches and others split a list into entries linked to a given game and entries that only
 * share its title id.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

final class GameList {

    private GameList() {}

    static String canon(String path) {
        if (path == null || path.isEmpty()) return path;
        String normalized = Frontend.normal(path);
        try {
            File file = new File(normalized);
            // Existing paths are resolved to canonical form, so relative or symlinked spellings of
            // one directory compare equal. On an I/O or security error the normalized form is
            // kept.
            if (file.exists()) normalized = Frontend.normal(file.getCanonicalPath());
        } catch (IOException ignored) {
        } catch (SecurityException ignored) {
        }
        return normalized;
    }

    static boolean samePath(String a, String b) {
        // A null on either side never matches, even null against null.
        return a != null && b != null && canon(a).equals(canon(b));
    }

    static boolean same(View a, String keyA, View b, String keyB) {
        if (samePath(a.gameDir(), b.gameDir())) return true;
        // Title ids compare case-insensitively, and a null key never links entries by content.
        return a.titleId().equalsIgnoreCase(b.titleId()) && keyA != null && keyA.equals(keyB);
    }

    static <T extends View> List<Integer> matches(
            List<T> items,
            String titleId,
            String gameDir,
            String contentKey,
            Function<T, String> keyOf
    ) {
        List<Integer> out = new ArrayList<>();
        String want = canon(gameDir);
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            // A path match is tested first, and the key test runs only when contentKey is
            // non-null.
            if (canon(item.gameDir()).equals(want)) {
                out.add(i);
            } else if (contentKey != null && item.titleId().equalsIgnoreCase(titleId)
                    && contentKey.equals(keyOf.apply(item))) {
                out.add(i);
            }
        }
        return out;
    }

    static <T extends View> List<Integer> others(
            List<T> items,
            String titleId,
            String gameDir,
            String contentKey,
            Function<T, String> keyOf
    ) {
        List<Integer> linked = matches(items, titleId, gameDir, contentKey, keyOf);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // These entries share the title id but match by neither path nor key.
            if (!linked.contains(i) && items.get(i).titleId().equalsIgnoreCase(titleId)) out.add(i);
        }
        return out;
    }

    static <T extends View> List<T> collapse(
            List<T> items,
            Function<T, String> keyOf,
            Predicate<T> hasCover
    ) {
        int count = items.size();
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) keys[i] = keyOf.apply(items.get(i));
        // Group entries that refer to the same game with a union-find over their indices.
        int[] parent = new int[count];
        for (int i = 0; i < count; i++) parent[i] = i;
        // The pairwise test is quadratic. Merging makes grouping transitive: if A shares a path
        // with B and B shares a key with C, all three end up in one group.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (same(items.get(i), keys[i], items.get(j), keys[j])) union(parent, i, j);
            }
        }
        Boolean[] coverCache = new Boolean[count];
        int[] keep = new int[count];
        Arrays.fill(keep, -1);
        // Indices are visited in increasing order, so in group {0,1,2} where only 1 has a cover, 0
        // is kept first and then replaced by 1.
        for (int i = 0; i < count; i++) {
            int root = find(parent, i);
            if (keep[root] < 0) {
                keep[root] = i;
            } else if (better(items, hasCover, coverCache, i, keep[root])) {
                keep[root] = i;
            }
        }
        List<T> out = new ArrayList<>();
        // Survivors keep their original relative order.
        for (int i = 0; i < count; i++) if (keep[find(parent, i)] == i) out.add(items.get(i));
        return out;
    }

    private static <T extends View> boolean better(
            List<T> items,
            Predicate<T> hasCover,
            Boolean[] coverCache,
            int candidate,
            int current
    ) {
        boolean candidateCover = hasCoverAt(items, hasCover, coverCache, candidate);
        // Having a cover outweighs the used value. hasCover runs lazily, and the cache ensures it
        // runs at most once per index.
        if (candidateCover != hasCoverAt(items, hasCover, coverCache, current))
            return candidateCover;
        long candidateUsed = items.get(candidate).used();
        long currentUsed = items.get(current).used();
        if (candidateUsed != currentUsed) return candidateUsed > currentUsed;
        // In collapse the candidate is always the later index, so ties in cover and use go to the
        // later entry.
        return candidate > current;
    }

    private static <T extends View> boolean hasCoverAt(
            List<T> items,
            Predicate<T> hasCover,
            Boolean[] coverCache,
            int index
    ) {
        if (coverCache[index] == null) coverCache[index] = hasCover.test(items.get(index));
        return coverCache[index];
    }

    // Root lookup with path halving.
    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        a = find(parent, a);
        b = find(parent, b);
        // The smaller index becomes the root, so each group's root is its lowest index.
        if (a != b) parent[Math.max(a, b)] = Math.min(a, b);
    }

    interface View {
        String titleId();

        String gameDir();

        long used();
    }

}
