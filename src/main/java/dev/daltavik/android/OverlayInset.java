package dev.daltavik.android;

// clearances that keep overlay blocks clear of a rounded display corner
final class OverlayInset {
    private OverlayInset() {}

    // share of the corner radius used as top clearance
    static final float DOWN = 0.3f;

    /**
     * For example, radius 40 gives a top clearance of 12.
     */
    static int top(int r) {
        if (r <= 0) return 0;
        return Math.round(r * DOWN);
    }
    // horizontal clearance from the corner circle at the top clearance, plus one
    static int side(int r) {
        if (r <= 0) return 0;
        // Radius 40: c = 28, and 40 − √(1600 − 784) ≈ 11.43, rounded up to 12, plus 1, gives 13.
        double c = r - top(r);
        return (int) Math.ceil(r - Math.sqrt(Math.max(0, r * (double) r - c * c))) + 1;
    }
    // side and top clearance, each at least the given minimum
    static int[] topLeft(int r, int pad, int margin) {
        return new int[]{Math.max(side(r), pad), Math.max(top(r), margin)};
    }
    static int[] topRight(int r, int pad, int margin) {
        return new int[]{Math.max(side(r), pad), Math.max(top(r), margin)};
    }
}
