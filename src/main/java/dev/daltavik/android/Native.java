package dev.daltavik.android;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * JNI bridge to the native engine, the library "engine" (libengine.so). {@link #load} comes
 * first; a library that cannot be loaded surfaces there as an IllegalStateException. Lines
 * given to {@link #note} before that are dropped; every other call needs the library.
 *
 * <p>A game runs in this order: {@code load(titleId)}, {@code openLog(path)},
 * {@code start(args, env)} (0 = started), {@code setSurface(surface)} whenever the surface
 * changes ({@code null} when it is gone; frames are drawn only while one is set),
 * {@code pause()} / {@code resume()} while it plays, and {@code stop()} at the end. The engine
 * writes every call it takes to the log that openLog opened, next to the note lines.
 *
 * <p>The engine calls back {@link Rumble#onRumble} on the listener that
 * {@link #setRumbleListener} gives it, and TextInput.ask for the game's text requests.
 */
final class Native {
    private static volatile boolean loaded;

    private Native() {
    }

    /** Loads the engine for a title; throws IllegalStateException when it cannot be loaded. */
    static synchronized void load(String titleId) {
        if (!loaded) {
            try {
                System.loadLibrary("engine");
            } catch (UnsatisfiedLinkError e) {
                throw new IllegalStateException("无法加载引擎：" + e.getMessage(), e);
            }
            loaded = true;
        }
        title(titleId);
    }

    /** Writes a line to the engine's log; dropped before {@link #load}. */
    static void note(String line) {
        if (loaded) note0(line);
    }

    private static native void title(String titleId);
    private static native void note0(String line);

    /** Opens (appends to) the log file; 0 = ok, else an errno. */
    static native int openLog(String path);

    /** Starts the loaded title with its arguments and NAME=VALUE env lines; 0 = started. */
    static native int start(String[] args, String[] env);
    static native void pause();
    static native void resume();
    /** Ends the game; the log stays open for notes. */
    static native void stop();
    /** The surface to draw on, or null when it is gone. */
    static native void setSurface(Surface surface);

    static native boolean hasSelftest();
    /** Draws the graphics self-test for the given frames on the surface; 0 = PASS. */
    static native int selftest(Surface surface, int frames);
    /** The engine's facts as "key=value" lines, probed with the given env lines. */
    static native String readiness(String[] env);

    /** "floor mask fps [ran]": the active cap (-1 no limiter), the caps offered, the fps now. */
    static native String fpsCapStatus();
    static native void fpsCapSet(int fps);
    static native void fpsLimitSet(int fps);
    static native void decoupleSet(boolean on);
    static native void hold60Set(boolean on);
    static native void drsSet(int min, int max);
    static native boolean graphicsModeSet(int scale, int opmode);
    static native boolean renderSet(int outH, int pct, int quality);
    /** "code text" of the frame generation. */
    static native String frameGenStatus();
    /** Frame generation: a multiplier of the 30 fps base (0 off) and a target rate (0 none). */
    static native void frameGenSet(int multiplier, int target);
    static native int ndsrStatus();
    /** Fills output fps, base fps, frame ms, LSFG mode, -, GPU ms; false without frames. */
    static native boolean fps(float[] rate);

    /** -1 no overlay, 0 not shown, 1 live. */
    static native int overlayState();
    /** Sets an overlay slot to the ARGB pixels, or clears it for null. */
    static native boolean overlaySet(int slot, ByteBuffer argb, int w, int h, int rowBytes);

    static native boolean hasInput();
    /** Takes the on-screen controls, six floats each; returns how many it took. */
    static native int touchControlsSet(float[] table);
    static native void touchControlsEnable(boolean on);
    /** Fills what each control has pressed and the two sticks (lx, ly, rx, ry). */
    static native void touchControlsState(long[] pressed, float[] sticks);
    static native void touch(int action, int id, float x, float y);
    static native void picturePlace(float x, float y);
    static native void touchLayout(int w, int h, float x, float y, float pw, float ph);

    static native boolean setRumbleListener(Rumble listener);
    /** The player a device plays as, or -1. */
    static native int devicePlayer(int deviceId);
    /** Maps a pad (an input device) into the game; its player, negative on failure. */
    static native int padAdd(int deviceId);
    /** Moves a mapped pad to player 1; its player, negative when it is not mapped. */
    static native int padFirst(int deviceId);
    /** A Switch button of a pad ({@link PadMap#SWITCH} order), down or up. */
    static native void padButton(int deviceId, int button, boolean down);
    /** A stick of a pad (0 left, 1 right), each axis -1..1. */
    static native void padStick(int deviceId, int stick, float x, float y);
    static native void rumbleRoute(int port, boolean hasMotor);
}
