/*
 * Stores the last game session's launch arguments in a private preferences file. When the app is
 * later opened from the launcher and that session's process is still alive, it uses them to reopen
 * the game screen. remember has to run for a session before back can act on it. back reads the
 * same four keys and copies them onto the new intent as extras. homeInRecents stands apart and
 * only toggles whether the launcher task is listed in Recents.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Getting back to a game that is still running.
 *
 * A session remembers its launch arguments; when the app is then opened from the
 * launcher while that game's process is alive, the user is sent back to the game
 * instead. Home's card in Recents can also be hidden or shown again.
 */
final class GameReturn {
    private GameReturn() {}

    private static final String TAG = "daltavik";
    private static final String PREFS = "game_return";
    /**
     * These names serve both as preference keys and as intent extra names, so renaming one changes
     * both at once.
     */
    private static final String[] KEYS = {"title_id", "name", "game", "pack"};

    /** Remember a session's launch arguments. Nothing is stored when the title,
     *  game or pack is missing. */
    static void remember(Context c, String titleHex, String friendly, String gamePath, String packPath) {
        if (titleHex == null || gamePath == null || packPath == null) return;
        // A null friendly name is stored as empty so that the name key always exists. All four
        // values go into one edit so they describe the same session.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("title_id", titleHex).putString("name", friendly == null ? "" : friendly)
                .putString("game", gamePath).putString("pack", packPath).apply();
    }

    /** If the app was opened from the launcher while the remembered game is still
     *  running, start the game's screen again and return true. Only an
     *  ACTION_MAIN intent with the LAUNCHER category and no extras qualifies. */
    static boolean back(Activity a, Intent in) {
        if (in == null || !Intent.ACTION_MAIN.equals(in.getAction())
                || !in.hasCategory(Intent.CATEGORY_LAUNCHER)) return false;
        // Any extra disqualifies the intent, so a launch that carries its own data is never
        // replaced by the game screen.
        if (in.getExtras() != null && !in.getExtras().isEmpty()) return false;
        SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing remembered, the title id passed here is null. A pid of zero or below counts
        // as no running game.
        int pid = ExitNotice.runningPid(ExitWatch.read(a), sp.getString("title_id", null));
        // A pid that was found is still checked with ExitWatch.alive before anything is started.
        if (pid <= 0 || !ExitWatch.alive(a, pid)) return false;
        Intent back = new Intent(a, GameActivity.class);
        for (String k : KEYS) {
            String v = sp.getString(k, null);
            // All four values are required; if one is missing, back returns false before starting
            // anything.
            if (v == null) return false;
            back.putExtra(k, v);
        }
        try {
            a.startActivity(back);
            Log.i(TAG, "opened from the launcher while " + sp.getString("name", "a game")
                    + " runs: back to the game");
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "could not go back to the running game: " + e);
            return false;
        }
    }

    /** Show or hide the Recents card of the task whose base is MainActivity.
     *  Failures are only logged. */
    static void homeInRecents(Context c, boolean visible) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am == null) return;
        ComponentName home = new ComponentName(c, MainActivity.class);
        try {
            for (ActivityManager.AppTask t : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = t.getTaskInfo();
                // A task without info is skipped, not treated as the end of the loop.
                if (info == null) {
                    continue;
                }
                // baseActivity is preferred, with the base intent's component as a fallback. A
                // task that has neither cannot equal Home and is left unchanged.
                ComponentName base = info.baseActivity != null ? info.baseActivity
                        : (info.baseIntent != null ? info.baseIntent.getComponent() : null);
                // visible true clears the exclude flag and false sets it; only tasks based on
                // MainActivity are touched.
                if (home.equals(base)) t.setExcludeFromRecents(!visible);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Home's card in Recents: " + e);
        }
    }
}
