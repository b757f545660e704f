/*
 * Before an in-app update, lists every save on a worker thread, warns about saves that cannot be
 * backed up, copies the rest under a progress dialog, and reports before letting the update go
 * ahead. The flow runs from beforeInstall, through an optional warning dialog, to run and then
 * done. Every step that touches the UI is posted back to the main thread through UI and stops
 * early once the activity is finishing or destroyed; in that case neither proceed nor cancel runs.
 * Choosing to open settings runs openSettings and opens the access page instead of either
 * callback.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Backs up the saves before an in-app update, when the player has turned that on, and then
 * lets the update go ahead.
 */
final class UpdateBackupUi {
    private UpdateBackupUi() {}

    /**
     * Tag for the log lines written for refused saves and for each backup result.
     */
    private static final String TAG = "nxupdate";

    /** Posts results from the worker threads back to the main thread. */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** No activity to act on: it is finishing or already destroyed. */
    private static boolean gone(Activity activity) {
        // Checked after each worker finishes, so that no dialog or toast is shown on an activity
        // that is going away.
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Every save to back up: one per user per game, for the games that have a save folder.
     */
    static List<UpdateBackup.Item> items(Context ctx) {
        List<UpdateBackup.Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Read once per listing; a save is writable only with all-files access and a backup folder
        // that SaveZip accepts.
        boolean granted = Environment.isExternalStorageManager();
        List<Users.User> users = Users.list(ctx);
        for (Game game : Game.load(ctx)) {
            File save = Folders.save(ctx, game);
            // Games without a save folder get no items.
            if (save == null) continue;
            File backups = SaveUi.backups(game);
            boolean writable = granted && SaveZip.writable(backups);
            for (Users.User user : users) {
                // The same directory is only listed once.
                File dir = Users.saveDir(save, user.uid);
                // Keyed by canonical path, so two users that resolve to the same directory give
                // one item; add returns false for the repeat.
                if (!seen.add(SaveStore.canon(dir))) continue;
                // This one uid gets an empty tag, so its save is named and labelled without a
                // user; any other uid is tagged by its first 8 characters.
                String tag = user.uid.equals("78626c000000000153574e4154495645") ? "" : user.uid.substring(0, 8);
                // The user's directory becomes the item's save, and the game's save folder becomes
                // its lock.
                out.add(new UpdateBackup.Item(game.titleId, game.name, tag, dir, save, backups, writable));
            }
        }
        return out;
    }

    /** What a save reads like to the player: the game, and the user when there is one. */
    private static String label(UpdateBackup.Item item) {
        // With a tag, the string resource combines the game name and the user tag; without one,
        // the game name is used as it is.
        return item.user.isEmpty() ? item.name
                : Tx.s(R.string.settings_update_game_user, item.name, item.user);
    }

    /**
     * Takes the backups first, when the player has asked for that, and only then {@code proceed}.
     * When some saves cannot be backed up the player is asked first: {@code cancel} runs if they
     * back out, {@code openSettings} before the all-files access page is opened.
     */
    static void beforeInstall(Activity activity, Runnable proceed, Runnable openSettings, Runnable cancel) {
        // Backups turned off: go ahead right away.
        if (!Prefs.backupBeforeUpdate(activity)) { proceed.run(); return; }

        // Used by items and AppStorage.root on the worker thread.
        Context ctx = activity.getApplicationContext();
        // Shown while the saves are listed off the UI thread.
        AlertDialog preparing = new PadFocus.Builder(activity)
                .setMessage(Tx.s(R.string.settings_update_backing_up))
                .setCancelable(false).show();
        // The listing and the refusal checks read the disk, so they run on this worker rather than
        // on the main thread.
        new Thread(() -> {
            List<UpdateBackup.Item> saves = items(ctx);
            List<UpdateBackup.Result> refused = UpdateBackup.blocked(saves, AppStorage.root(ctx));
            UI.post(() -> {
                // The dialog is closed before the activity check, so it is dismissed even when the
                // flow stops here.
                if (preparing.isShowing()) preparing.dismiss();
                if (gone(activity)) return;
                // Nothing refused: the backups start without asking the player.
                if (refused.isEmpty()) { run(activity, saves, proceed, cancel); return; }

                /* Lists every save that cannot be backed up and says why. */
                StringBuilder detail = new StringBuilder();
                for (UpdateBackup.Result r : refused) {
                    // Any detail other than IN_APP, which here means NO_ACCESS, gets the no-access
                    // text.
                    detail.append(detail.length() > 0 ? "\n" : "")
                            .append(Tx.s(UpdateBackup.IN_APP.equals(r.detail)
                                    ? R.string.settings_update_reason_in_app
                                    : R.string.settings_update_reason_no_access,
                                    label(r.item)));
                }
                for (UpdateBackup.Result r : refused) Log.i(TAG, "save backup before the update refused ("
                        + r.detail + "): " + r.item.save);
                // Going ahead without backup still passes every save to run, where the refused
                // ones come back REFUSED and take no part in the failure dialog or the summary.
                PadFocus.Builder dialog = new PadFocus.Builder(activity)
                        .setTitle(Tx.s(R.string.settings_update_no_backup_title))
                        .setMessage(Tx.s(R.string.settings_update_no_backup_message, detail.toString()))
                        .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> cancel.run())
                        .setNeutralButton(Tx.s(R.string.settings_update_without_backup),
                                (d, w) -> run(activity, saves, proceed, cancel))
                        .setCancelable(false);
                /* Offered only while all-files access is missing. */
                if (!Environment.isExternalStorageManager()) {
                    // openSettings runs first, then the page opens; this path calls neither
                    // proceed nor cancel.
                    dialog.setPositiveButton(Tx.s(R.string.common_open_settings), (d, w) ->
                            { openSettings.run(); openAllFilesAccess(activity); });
                }
                dialog.show();
            });
        }, "nx-update-saves").start();
    }

    /** Opens the all-files access page for this app, or the general list when that fails. */
    private static void openAllFilesAccess(Activity activity) {
        try {
            // If the per-app page cannot be started, the RuntimeException, such as
            // ActivityNotFoundException, leads to the general list.
            activity.startActivity(new android.content.Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException e) {
            // Fallback when the per-app page cannot be opened.
            activity.startActivity(new android.content.Intent(
                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Backs up every save off the main thread under a progress dialog, then reports.
     *
     * One stamp for the whole pass.
     */
    private static void run(Activity activity, List<UpdateBackup.Item> saves,
            Runnable proceed, Runnable cancel) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView view = Ui.body(activity, Tx.s(R.string.settings_update_backing_up));
        body.addView(view);
        ProgressBar progress = Ui.progress(activity);
        // At least 1, so an empty list still gives a valid bar.
        progress.setMax(Math.max(1, saves.size()));
        Ui.add(body, progress, 12);
        AlertDialog dialog = Ui.sheet(activity, Tx.s(R.string.settings_update_backing_up), body)
                .setCancelable(false).show();
        Context ctx = activity.getApplicationContext();
        // One stamp shared by every backup in the pass; Locale.ROOT keeps the digits in ASCII
        // whatever the device language.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        new Thread(() -> {
            // Runs on the worker; each progress call posts its update, so the bar changes on the
            // main thread.
            List<UpdateBackup.Result> results = UpdateBackup.run(saves, AppStorage.root(ctx), stamp,
                    // Whether the game is running, checked at copy time.
                    item -> SaveUi.busy(item.titleId),
                    // Progress is shown on the main thread.
                    (done, total, at) -> UI.post(() -> {
                        // done + 1 shows the save's position counting from 1; the final call has a
                        // null item and only fills the bar.
                        progress.setProgress(done);
                        if (at != null) view.setText(Tx.s(R.string.settings_update_backing_up_game,
                                label(at), done + 1, total));
                    }));
            // One log line per save, with its outcome and its detail when there is one.
            for (UpdateBackup.Result r : results) Log.i(TAG, "save backup before the update: "
                    + r.outcome + " " + r.item.save + (r.detail != null ? " (" + r.detail + ")" : ""));
            UI.post(() -> {
                if (dialog.isShowing()) dialog.dismiss();
                if (gone(activity)) return;
                done(activity, results, proceed, cancel);
            });
        }, "nx-update-saves").start();
    }

    /** Failed backups ask the player before the update goes ahead; otherwise a toast, then
     *  {@code proceed}. */
    private static void done(Activity activity, List<UpdateBackup.Result> results,
            Runnable proceed, Runnable cancel) {
        // Only failed and in-use saves are reported here; empty and refused saves stay silent, and
        // unchanged saves appear only in the summary.
        List<UpdateBackup.Result> failed = UpdateBackup.with(results, UpdateBackup.Outcome.FAILED);
        List<UpdateBackup.Result> running = UpdateBackup.with(results, UpdateBackup.Outcome.IN_USE);
        StringBuilder inUse = new StringBuilder();
        for (UpdateBackup.Result r : running) {
            inUse.append(inUse.length() > 0 ? ", " : "").append(label(r.item));
        }
        // Running games are joined with commas into one line that is added to either message.
        String skipped = running.isEmpty() ? ""
                : Tx.s(R.string.settings_update_skipped_running, inUse.toString());
        // Any failure stops the flow on a dialog: updating anyway calls proceed, cancelling calls
        // cancel.
        if (!failed.isEmpty()) {
            StringBuilder detail = new StringBuilder();
            for (UpdateBackup.Result r : failed) {
                detail.append(detail.length() > 0 ? "\n" : "")
                        .append(label(r.item)).append(": ").append(r.detail);
            }
            if (!skipped.isEmpty()) detail.append("\n").append(skipped);
            Ui.explain(activity,
                    Tx.s(R.string.settings_update_backup_failed_title),
                    Tx.s(R.string.settings_update_backup_failed_message),
                    detail.toString())
                    .setPositiveButton(Tx.s(R.string.settings_update_anyway), (d, w) -> proceed.run())
                    .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> cancel.run())
                    .setCancelable(false).show();
            return;
        }
        // Counted in games, so a game backed up for two users counts once.
        int games = UpdateBackup.gamesBackedUp(results);
        int unchanged = UpdateBackup.with(results, UpdateBackup.Outcome.UNCHANGED).size();
        /* A short toast naming what was backed up and what was skipped, then the update. */
        String summary = games > 0 ? Tx.n(R.plurals.settings_update_saves_backed_up, games, games)
                : (unchanged > 0 ? Tx.s(R.string.settings_update_saves_unchanged)
                : "");
        // For example, two games backed up with one running gives the plural count line, a line
        // break, then the skipped line.
        if (!skipped.isEmpty()) summary = summary.isEmpty() ? skipped
                : summary + "\n" + skipped;
        // No toast when nothing was backed up, unchanged or skipped.
        if (!summary.isEmpty()) Toast.makeText(activity, summary, Toast.LENGTH_LONG).show();
        // Reached only when no backup failed.
        proceed.run();
    }
}
