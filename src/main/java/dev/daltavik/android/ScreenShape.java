/*
 * Reduces a pixel size to an "X:Y" aspect string, clamped to the range 4:5 to 399:100, and reports
 * null for shapes within 4% of 16:9.
 */
package dev.daltavik.android;

/** The screen's aspect ratio as a reduced "X:Y" string, or null when
 * it is close to 16:9. */
final class ScreenShape {
    static final String CHOICE = "screen";

    /** How close to 16:9 a screen must be to report no ratio. */
    static final double NEAR_169 = 0.04;
    /** Widest ratio reported; wider screens read 399:100. */
    static final double MAX = 3.99;
    /** Narrowest ratio reported; narrower screens read 4:5. */
    static final double MIN = 0.8;

    private ScreenShape() {
    }

    /** The reduced "X:Y" ratio for w x h pixels, or null for
     * non-positive sizes or a near-16:9 shape. With portrait set, a
     * taller-than-wide size is turned to landscape first. */
    static String ratio(int w, int h, boolean portrait) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (portrait && w < h) {
            int t = w;
            w = h;
            h = t;
        }
        double ar = (double) w / h;
        // 1920x1080 gives a ratio of exactly 16:9, so the result is null.
        if (Math.abs(ar / (16.0 / 9.0) - 1.0) < NEAR_169) {
            return null;
        }
        // Without portrait, 1080x2400 gives 0.45, which is below 0.8, so the result is "4:5".
        if (ar < MIN) {
            return "4:5";
        }
        if (ar > MAX) {
            return "399:100";
        }
        // 2400x1080 gives 2.222, which is 25% off 16:9; gcd 120 then gives "20:9".
        int g = gcd(w, h);
        return (w / g) + ":" + (h / g);
    }

    private static int gcd(int w, int h) {
        // Euclid's algorithm; both inputs are positive here.
        return h == 0 ? w : gcd(h, w % h);
    }
}
