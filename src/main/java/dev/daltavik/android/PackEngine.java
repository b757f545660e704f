package dev.daltavik.android;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What runs the pack tools.
 */
interface PackEngine {

    /** Exit code of an interrupted run. */
    int INTERRUPTED = 130;

    /**
     * Environment variables handed to every run; {@link #setenv} also sets them in this process.
     */
    Map<String, String> ENV = new LinkedHashMap<>();

    /**
     * Which packer runs: "native" (PackNative), or "fake" (FakeEngine, the stand-in) when the Java
     * system property pack.engine says so.
     */
    String ENGINE = System.getProperty("pack.engine", "native");

    /**
     * ENV is changed under its own lock, because packRun copies it under that lock.
     */
    static void setenv(final String name, final String value) {
        synchronized (ENV) {
            ENV.put(name, value);
        }
        try {
            // Overwrite is true, so a repeated name replaces the process value as well as the map
            // entry.
            Os.setenv(name, value, true);
        } catch (ErrnoException impossible) {
            // By this point ENV already holds the new value.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Runs a tool script, blocking, and returns its exit code.
     *
     * @param script relative to the tools directory
     * @param logFile the run's log file
     */
    int run(String script, String[] args, String logFile);

    /**
     * Asks the running task to stop, if there is one.
     */
    void interrupt();

    /** Whether this engine only simulates runs. */
    boolean simulated();

    /**
     * The engine to use: the fake one when so configured, else the native one.
     */
    static PackEngine create(final Context context) {
        if ("fake".equals(ENGINE)) {
            return new FakeEngine();
        }
        // Only the first context given is kept; later ones are ignored.
        PackNative.context(context);
        return new PackEngine() {
            @Override public int run(String script, String[] args, String logFile) {
                return PackNative.packRun(script, args, logFile);
            }
            @Override public void interrupt() {
                PackNative.packInterrupt();
            }
            @Override public boolean simulated() {
                return false;
            }
        };
    }
}
