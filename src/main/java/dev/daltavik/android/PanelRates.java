/*
 * Derives frame-rate options from a panel's refresh rates. maxHz finds the usable panel rate, then
 * targets and multipliers filter the fixed option lists against it. clamp moves a saved choice
 * onto what is left. Each rate check allows 1 Hz of slack, so a rounded 59.94 Hz still counts as
 * 60.
 */
package dev.daltavik.android;

import java.util.Arrays;

/**
 * Frame rate choices derived from the panel's refresh rates: the multipliers of the 30 fps base
 * and the target rates the panel can show. Pure arithmetic, no Android types.
 */
final class PanelRates {
    /** The frame multipliers offered; the first one is always available. */
    static final int[] MULTS = {2, 3, 4};
    /**
     * Multiplier m stands for m × 30, so 2, 3 and 4 ask for 60, 90 and 120 fps.
     */
    static final int BASE_FPS = 30;
    /** The target rates offered besides 0, which keeps the game's own rate. */
    static final int[] TARGETS = {60, 90, 120};

    private PanelRates() {}

    /**
     * The panel's highest finite rate, lowered to {@code attached} when that is a valid smaller
     * rate, rounded; 0 when there is none.
     */
    static int maxHz(float[] rates, float attached) {
        // Infinite and NaN entries are skipped, and a null or empty array gives 0. Example: rates
        // {60, 90, 120} with attached 90 give 90; attached 0 or 144 gives 120.
        float peak = 0f;
        if (rates != null) {
            for (float r : rates) {
                if (r > peak && !Float.isInfinite(r) && !Float.isNaN(r)) peak = r;
            }
        }
        if (peak <= 0f) return 0;
        if (attached > 0f && !Float.isInfinite(attached) && !Float.isNaN(attached)
                && attached < peak) peak = attached;
        return Math.round(peak);
    }

    /**
     * The targets usable under a panel {@code fps}, in listing order, always starting with 0. All
     * are kept when {@code fps} is unknown; otherwise a target needs a rate in {@code rates} between
     * it and the panel rate that is within 1 Hz of one of its multiples.
     */
    static int[] targets(int fps, float[] rates) {
        int[] out = new int[TARGETS.length + 1];
        out[0] = 0;
        int n = 1;
        for (int t : TARGETS) {
            boolean keep = fps <= 0;
            if (!keep && t <= fps + 1 && rates != null) {
                for (float r : rates) {
                    int hz = Math.round(r);
                    // Keeps t when some rate lies from t to fps+1 within 1 of a multiple of t.
                    // Example: fps 120 with rates {60, 120} drops 90, since 120 is 30 from 90 and
                    // 60 from 180, while 60 and 120 stay.
                    if (hz >= t && hz <= fps + 1 && Math.abs(hz - t * Math.round(hz / (float) t)) <= 1) {
                        keep = true;
                        break;
                    }
                }
            }
            if (keep) out[n++] = t;
        }
        // Trimmed to the count kept, with 0 always first.
        return Arrays.copyOf(out, n);
    }

    /** The multipliers whose rate fits under a panel {@code fps}, ascending; all when it is unknown. */
    static int[] multipliers(int fps) {
        if (fps <= 0) return MULTS.clone();
        int[] out = new int[MULTS.length];
        int n = 0;
        for (int m : MULTS) {
            // The first multiplier is kept even on a slow panel. Example: fps 60 keeps only 2, and
            // fps 90 keeps 2 and 3, since 90 ≤ 91.
            if (m == MULTS[0] || m * BASE_FPS <= fps + 1) out[n++] = m;
        }
        return Arrays.copyOf(out, n);
    }

    /** {@code chosen} moved to a value {@code options} offers: the largest option below it, else
     * the smallest option; an empty list keeps it. */
    static int clamp(int chosen, int[] options) {
        // Example: with options {0, 60, 90}, chosen 120 gives 90, while chosen -5 has nothing
        // below it and gives 0, the smallest.
        int below = Integer.MIN_VALUE;
        for (int o : options) {
            if (o == chosen) return chosen;
            if (o < chosen && o > below) below = o;
        }
        if (below != Integer.MIN_VALUE) return below;
        int least = Integer.MAX_VALUE;
        for (int o : options) least = Math.min(least, o);
        return options.length > 0 ? least : chosen;
    }
}
