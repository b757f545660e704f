/*
 * Keeps hidden touch-control names as an ordered set, stored as one comma-joined string. parse
 * reads it back, dropping blanks and unknown names. encode joins it again. toggle returns a new
 * set and never hides every known control.
 */
package dev.daltavik.android;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The set of hidden touch controls and its comma-separated stored form.
 */
final class TouchHidden {
    private TouchHidden() {}

    /** The stored set minus the names the current layout no longer has, in stored order. */
    static Set<String> parse(String stored, Collection<String> known) {
        Set<String> out = new LinkedHashSet<>();
        if (stored == null) return out;
        for (String key : stored.split(",")) {
            String k = key.trim();
            // Trimming plus the known check drop empty entries from ",," and names the layout no
            // longer has; duplicates collapse in the set.
            if (!k.isEmpty() && known.contains(k)) out.add(k);
        }
        return out;
    }

    static String encode(Set<String> hidden) {
        // Joins in the set's iteration order, so re-encoding a parsed set keeps its stored order.
        return String.join(",", hidden);
    }

    /** A copy of {@code hidden} with {@code key} toggled: removed when present, added only
     * while at least one known name stays shown, so the whole pad can never be hidden. */
    static Set<String> toggle(Set<String> hidden, String key, Collection<String> known) {
        Set<String> next = new LinkedHashSet<>(hidden);
        // An unknown key changes nothing but still yields a fresh copy.
        if (!known.contains(key)) return next;
        if (!next.remove(key)) {
            next.add(key);
            boolean drawn = false;
            for (String k : known) {
                if (!next.contains(k)) { drawn = true; break; }
            }
            // When the add would hide every known name, a copy of the input is returned and the
            // toggle has no effect. Example: with known {A, B} and A hidden, toggling B is
            // refused, while toggling A shows it again.
            if (!drawn) return new LinkedHashSet<>(hidden);
        }
        return next;
    }
}
