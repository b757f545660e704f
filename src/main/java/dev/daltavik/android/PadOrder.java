/*
 * Tracks connected controllers, deciding which are mapped into the game and which sits at player
 * 1, and leaves the actual mapping to an injected Host. Each pad gets a rank from the chosen key,
 * whether it is external and full, and its vendor id. Pads ranked up to EXTERNAL join at connect;
 * the rest join only once active reports use. After every join, takeFirst asks the host who holds
 * player 1 and moves the new pad there if it outranks that holder. pads remembers every seen pad
 * and playing the joined ones, both in insertion order.
 */
package dev.daltavik.android;

/// Decides which controllers join the game and which one holds player 1.
final class PadOrder {
    /// Lower rank owns the first player.
    /// 0 = user-chosen, 1 = external full controller, 2 = other external,
    /// 3 = built-in full controller with a vendor id, 4 = other.
    static final int CHOSEN = 0, CONTROLLER = 1, EXTERNAL = 2, BUILT_IN = 3, OTHER = 4;

    static int rank(Pad pad, String chosenKey) {
        // An empty chosen key never matches, so a pad with no key (stored as "") is never ranked
        // CHOSEN.
        if (chosenKey != null && !chosenKey.isEmpty() && chosenKey.equals(pad.key)) {
            return CHOSEN;
        }
        if (pad.external) return pad.full ? CONTROLLER : EXTERNAL;
        // A vendor of 0 counts as no vendor id, so a built-in full pad without one ranks OTHER.
        if (pad.full && pad.vendor != 0) return BUILT_IN;
        return OTHER;
    }

    /// Whether a pad joins as soon as it connects: the chosen one or any external one.
    static boolean atConnect(Pad pad, String chosenKey) {
        return rank(pad, chosenKey) <= EXTERNAL;
    }

    /// True if any of the first `axes` samples is past 0.5 either way.
    static boolean wakes(float[] samples, int axes) {
        // Callers must pass at least axes samples, or the loop indexes past the end of the array.
        for (int i = 0; i < axes; i++) {
            if (Math.abs(samples[i]) > 0.5f) return true;
        }
        return false;
    }

    /// Platform identity of one controller.
    static final class Pad {
        final int id;
        final String key;
        final String name;
        final boolean external;
        final boolean full;
        final int vendor;

        Pad(int id, String key, String name, boolean external, boolean full, int vendor) {
            this.id = id;
            // A null key or name becomes "", so rank's equals call never sees a null key.
            this.key = key == null ? "" : key;
            this.name = name == null ? "" : name;
            this.external = external;
            this.full = full;
            this.vendor = vendor;
        }
    }

    /// Platform side, injected.
    interface Host {
        /// Maps the pad and returns its player, negative on failure.
        int add(Pad pad);
        /// Moves the pad to player 1.
        int first(Pad pad);
        /// The pad's current player index; 0 is player 1.
        int player(int id);
    }

    private final Host host;
    private final java.util.Map<Integer, Pad> pads = new java.util.LinkedHashMap<>();
    private final java.util.Set<Integer> playing = new java.util.LinkedHashSet<>();
    private String chosen;

    PadOrder(Host host, String chosenKey) {
        this.host = host;
        this.chosen = chosenKey == null ? "" : chosenKey;
    }

    /// Connects the visible pads, best rank first, then by id.
    void start(java.util.List<Pad> visible) {
        java.util.List<Pad> order = new java.util.ArrayList<>(visible);
        // Sorting a copy leaves the caller's list untouched, and ids break rank ties so the order
        // is deterministic. The best-ranked pad joins first and takes player 1 while nobody holds
        // it.
        order.sort(java.util.Comparator.comparingInt((Pad pad) -> rank(pad, chosen))
                .thenComparingInt(pad -> pad.id));
        for (Pad pad : order) connected(pad);
    }

    /// A pad connected. True if it plays.
    boolean connected(Pad pad) {
        // A repeat for a playing pad does nothing. A known pad that is not playing is stored again
        // and retried.
        if (pads.containsKey(pad.id) && playing.contains(pad.id)) return true;
        pads.put(pad.id, pad);
        return atConnect(pad, chosen) && join(pad, false);
    }

    /// Disconnect: the pad is forgotten.
    void removed(int id) {
        pads.remove(id);
        playing.remove(id);
    }

    boolean plays(int id) {
        return playing.contains(id);
    }

    /// The pad was used: it joins if it does not play yet.
    boolean active(Pad pad) {
        if (playing.contains(pad.id)) return true;
        // Unlike connected, there is no rank check here. Any used pad joins, which is the only way
        // pads ranked BUILT_IN or OTHER get in.
        pads.put(pad.id, pad);
        return join(pad, true);
    }

    /// Maps the pad and settles player 1; false if mapping failed.
    private boolean join(Pad pad, boolean used) {
        // A failed add still leaves the pad in pads, so choose or a later active call can retry
        // it.
        if (host.add(pad) < 0) return false;
        playing.add(pad.id);
        takeFirst(pad, used);
        return true;
    }

    /// Put pad at player 1, unless the current holder outranks it.
    private void takeFirst(Pad pad, boolean used) {
        if (host.player(pad.id) == 0) return; // already holds player 1
        Pad owner = holderOfFirst();
        // With no holder, the max value lets any pad win. Example: a built-in holder (3) against a
        // new external controller (1) gives 3 > 1, so the new pad moves. Two external controllers
        // tie at 1 and the earlier one keeps player 1. Two built-in pads tie at 3, and the used
        // one takes it.
        int ownRank = owner == null ? Integer.MAX_VALUE : rank(owner, chosen);
        int padRank = rank(pad, chosen);
        // A used pad also wins ties among built-in and other pads.
        if (ownRank > padRank || (used && ownRank >= BUILT_IN && ownRank == padRank)) {
            host.first(pad);
        }
    }

    /// The playing pad at player 1, or null.
    private Pad holderOfFirst() {
        // The holder is found by asking the host about each playing pad, so it reflects any
        // reassignment the host made itself.
        for (int id : playing) {
            if (host.player(id) == 0) return pads.get(id);
        }
        return null;
    }

    /// All known pads.
    java.util.List<Pad> known() {
        return new java.util.ArrayList<>(pads.values());
    }

    /// The pad holding player 1, or null.
    Pad first() {
        return holderOfFirst();
    }

    /// The chosen controller changed: the best playing or connect-worthy pad
    /// joins, or tries to take player 1.
    void choose(String key) {
        chosen = key == null ? "" : key;
        Pad target = null;
        for (Pad known : pads.values()) {
            // Candidates are pads already playing, or pads that would join at connect under the
            // new key. The strict less-than keeps the earliest-seen pad on ties.
            if (!playing.contains(known.id) && !atConnect(known, chosen)) continue;
            if (target == null || rank(known, chosen) < rank(target, chosen)) {
                target = known;
            }
        }
        if (target == null) return;
        // A newly joined target competes for player 1 through join. With the flag false, ties
        // never move it.
        if (!playing.contains(target.id)) join(target, false);
        else takeFirst(target, false);
    }
}
