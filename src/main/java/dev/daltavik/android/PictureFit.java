package dev.daltavik.android;

/** Where the game picture sits: fit to its shape or stretched, scaled in 5 % steps from 50 %. */
final class PictureFit {
    private PictureFit() {}

    private static final int MIN = 50, MAX = 100, STEP = 5;

    /** The number of size steps; the top step is full size. */
    static int steps() {
        return (MAX - MIN) / STEP;
    }

    static int stepOfSize(int pct) {
        return (size(pct) - MIN + STEP / 2) / STEP;
    }

    static int sizeOfStep(int step) {
        return size(MIN + step * STEP);
    }

    /** A size percent kept in range. */
    static int size(int pct) {
        return Math.max(MIN, Math.min(MAX, pct));
    }

    /**
     * The picture's rectangle {x, y, w, h} as fractions of a w x h view: the whole view when
     * stretched, else the largest of the {@code aspect} shape; then scaled by {@code pct} and
     * placed at px, py (0..1) of the space left around it.
     */
    static float[] rect(int w, int h, float px, float py, boolean stretch, int pct, float aspect) {
        float fw = 1f, fh = 1f;
        if (!stretch && w > 0 && h > 0 && aspect > 0) {
            float view = (float) w / h;
            if (view > aspect) fw = aspect / view;
            else fh = view / aspect;
        }
        float s = size(pct) / 100f;
        fw *= s;
        fh *= s;
        return new float[] {px * (1 - fw), py * (1 - fh), fw, fh};
    }
}
