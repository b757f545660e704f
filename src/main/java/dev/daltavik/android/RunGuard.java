/*
 * Two pure launcher rules: turn a launch away while a different game runs, and let a return
 * confirmation end the process only when no newer launch has replaced its own.
 */
package dev.daltavik.android;

/**
 * Decisions behind launching and ending a game, kept free of Android types so they are testable
 * without a device.
 */
final class RunGuard {
    private RunGuard() {}

    /**
     * Whether another game than the one asking is running, so the launch must be turned away.
     */
    static boolean otherRunning(boolean launcherRunning, String runningGame, String asking) {
        // A null running game never blocks a launch, and the same id asking again is let through.
        return launcherRunning && runningGame != null && !runningGame.equals(asking);
    }

    /**
     * Whether a return confirmation still has its game to end: only while one is running and no
     * newer launch is live.
     */
    static boolean endsProcess(boolean running, boolean newerLaunchIsLive) {
        return running && !newerLaunchIsLive;
    }
}
