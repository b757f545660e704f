package dev.daltavik.android;

/** The side panel's sizes: small, medium and large, for its width, rows and text. */
final class PanelLook {
    private PanelLook() {}

    static final String[] NAMES = {"小", "中", "大"};

    private static final int[] WIDTH_DP = {320, 380, 460};
    private static final int[] ROW_DP = {40, 48, 56};
    private static final float[] TEXT = {0.85f, 1f, 1.2f};

    /** A stored size kept in range. */
    static int of(int size) {
        return Math.max(0, Math.min(NAMES.length - 1, size));
    }

    /** The panel's width in pixels, never wider than the screen. */
    static int widthPx(int size, float density, int screenPx) {
        return Math.min(Math.round(WIDTH_DP[of(size)] * density), screenPx);
    }

    /** The least height of a row in pixels. */
    static int rowPx(int size, float density) {
        return Math.round(ROW_DP[of(size)] * density);
    }

    /** The factor on the panel's text size. */
    static float textScale(int size) {
        return TEXT[of(size)];
    }
}
