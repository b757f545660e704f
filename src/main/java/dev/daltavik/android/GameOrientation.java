package dev.daltavik.android;

final class GameOrientation {

    static final int LARGE_SW_DP = 600;
    static final float NEAR_SQUARE = 1.25f;

    private GameOrientation() {
    }

    static boolean fixedLandscape(int w, int h, float density, boolean unfoldedInnerPortrait) {
        return !unfoldedInnerPortrait && fixedLandscape(w, h, density);
    }

    /**
     * Landscape stays fixed unless min/density reaches 600 and the aspect ratio is below 1.25.
     * Non-positive input also fixes landscape. For example, 1800x2000 with density 2.5 gives 720 and
     * 1.11, so it is not fixed.
     */
    static boolean fixedLandscape(int w, int h, float density) {
        if (w <= 0 || h <= 0 || density <= 0f) return true;
        int min = Math.min(w, h);
        int max = Math.max(w, h);
        boolean smallScreen = min / density < LARGE_SW_DP;
        boolean elongated = max / (float) min >= NEAR_SQUARE;
        return smallScreen || elongated;
    }

}
