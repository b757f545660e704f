package dev.daltavik.android;

import android.view.KeyEvent;

/** Gamepad steering of the side panel: directions (1 up, 2 down, 3 left, 4 right), repeats, tabs. */
final class PadPanel {
    private PadPanel() {}

    /** A stick must pass this to start a direction, and stay above the lower one to keep it. */
    private static final float PRESS = 0.5f, HOLD = 0.3f;

    /** The direction of a D-pad key, 0 for any other key. */
    static int ofKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
            default: return 0;
        }
    }

    /** The direction a stick or hat points to, judged against the one {@code held} now; 0 none. */
    static int stick(float x, float y, int held) {
        // The held direction stays while its axis is still past the lower mark, so a stick
        // resting near the edge of the dead zone does not flicker.
        if (held != 0 && along(x, y, held) >= HOLD) return held;
        if (Math.max(Math.abs(x), Math.abs(y)) < PRESS) return 0;
        return Math.abs(y) >= Math.abs(x) ? (y < 0 ? 1 : 2) : (x < 0 ? 3 : 4);
    }

    private static float along(float x, float y, int dir) {
        return dir == 1 ? -y : dir == 2 ? y : dir == 3 ? -x : x;
    }

    /** Milliseconds before the next repeat of a held direction: a pause first, then faster. */
    static int repeatDelay(int repeats) {
        return repeats <= 0 ? 400 : repeats < 5 ? 150 : 80;
    }

    /** The tab {@code delta} away, held at the first and last. */
    static int tab(int cur, int delta, int count) {
        return Math.max(0, Math.min(count - 1, cur + delta));
    }

    /** The next usable entry from {@code here} in the direction of {@code step}; here at an edge. */
    static int step(boolean[] usable, int here, int step) {
        int dir = step < 0 ? -1 : 1;
        for (int i = here + dir; i >= 0 && i < usable.length; i += dir)
            if (usable[i]) return i;
        return here;
    }

    /** A stored pad layout kept in range: 0 B confirms and A goes back, 1 the other way. */
    static int open(int layout) {
        return layout == 1 ? 1 : 0;
    }
}
