/*
 * Runs the app's storage screen. dialog refuses to open while busy finds anything running, then
 * shows a blocking message and scans on a background thread using the folders from roots and the
 * games from listed. show presents the results as ticked boxes grouped by kind, with a running
 * total, plus one button per game for that game's data. Removing ticked items, or a game's data,
 * goes through confirm. confirm checks busy again, deletes on another thread, refreshes the
 * activity and reports the bytes freed and any problems.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The screen that shows what the app occupies and can remove.
 */
final class StorageUi {

    /**
     * Only static methods; never instantiated.
     */
    private StorageUi() {}

    /**
     * Something must not move right now: the message for the screen to show, or null.
     */
    private static String busy(Context context, List<Game> games) {
        // Checks run in a fixed order and the first hit wins: game or pack processes, then an
        // in-progress copy, then per-game save or pack work. A null manager or process list skips
        // the process check instead of failing.
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running =
                manager == null ? null : manager.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo info : running) {
                // A process may report no name; skipping it keeps endsWith from throwing.
                if (info.processName == null) {
                    continue;
                }
                if (info.processName.endsWith(":game")) {
                    return "\u6709\u6E38\u620F\u6B63\u5728\u8FD0\u884C\uFF1A\u8BF7\u5148\u505C\u6B62\u5B83\uFF08\u6E38\u620F\u5185\u9762\u677F \u203A \u505C\u6B62\u6E38\u620F\uFF09\u3002";
                }
                if (info.processName.endsWith(":pack")) {
                    return "\u6B63\u5728\u51C6\u5907\uFF1A\u8BF7\u7B49\u5F85\u5B83\u5B8C\u6210\uFF0C\u6216\u5148\u6682\u505C\uFF0C\u7136\u540E\u5173\u95ED\u5E94\u7528\u7684\u201C\u51C6\u5907\u201D\u3002";
                }
            }
        }
        // Checked apart from the process list, so a copy in this process still blocks.
        if (GameCopy.running()) {
            return "\u6B63\u5728\u590D\u5236\u8FDB\u5E94\u7528\uFF1A\u8BF7\u7B49\u5F85\u5B8C\u6210\u3002";
        }
        // Names only the first busy game; an empty game list passes this step.
        for (Game game : games) {
            if (SaveUi.busy(game.titleId) || PackUi.busy(game.titleId)) {
                return "A save backup or a pack export of " + game.name + " is running: wait for it.";
            }
        }
        return null;
    }

    /** The roots the app keeps its data under, with every save folder that must be spared. */
    static StorageScan.Roots roots(Context context, List<Game> games) {
        // The app root plus the files, cache and no-backup directories are the places scanned;
        // each save call below adds a folder the scan and delete receive as one to spare.
        StorageScan.Roots roots = new StorageScan.Roots(
                AppStorage.root(context), context.getFilesDir(), context.getCacheDir(),
                context.getNoBackupFilesDir());
        // The ordered set drops a title ID that appears both as a profile and as a listed game, so
        // its custom and app save folders are added only once.
        Set<String> ids = new LinkedHashSet<>();
        // Known games and listed games, so each one's save folder is counted.
        for (Profile profile : Profile.all()) {
            ids.add(profile.titleId);
        }
        for (Game game : games) {
            ids.add(game.titleId);
            // Both locations are added per listed game, because either may hold that game's saves.
            roots.save(Folders.save(context, game));
            // The older default save location next to the game.
            roots.save(Prefs.oldSaveDefault(new File(game.gameDir), game.titleId));
        }
        // Runs for every ID, including profile-only titles with no listed game; a custom folder
        // counts only when the preference "save_" plus the ID is set.
        for (String titleId : ids) {
            String custom = Prefs.folder(context, "save_" + titleId);
            if (custom != null) {
                roots.save(new File(custom));
            }
            roots.save(AppStorage.save(context, titleId));
        }
        return roots;
    }

    /** The listed games, as the scan sees them. */
    static List<StorageScan.Listed> listed(List<Game> games) {
        // One entry per game, in list order; an empty list gives an empty result.
        List<StorageScan.Listed> out = new ArrayList<>();
        for (Game game : games) {
            out.add(new StorageScan.Listed(game.titleId, game.gameDir, game.packDir));
        }
        return out;
    }

    /** Opens the screen. Walking the storage takes a while, so it does not run here. */
    static void dialog(MainActivity activity) {
        // Loaded once, so the busy check, the scan and the later screens all see the same games.
        List<Game> games = Game.load(activity);
        String busy = busy(activity, games);
        if (busy != null) {
            activity.error(busy);
            return;
        }
        // A blocking message while the scan runs.
        AlertDialog scanning = new PadFocus.Builder(activity)
                .setMessage("\u6B63\u5728\u67E5\u770B\u5E94\u7528\u7684\u5B58\u50A8\u2026")
                .setCancelable(false)
                .show();
        // The worker builds its roots from the application context rather than the activity.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            StorageScan.Roots roots = roots(app, games);
            List<StorageScan.Item> items =
                    StorageScan.scan(roots, listed(games), "65883461079b", Updater.pending());
            // Back on the UI thread the scanning message is dismissed first, so it never stays up
            // when the activity has gone away.
            activity.runOnUiThread(() -> {
                scanning.dismiss();
                if (gone(activity)) {
                    return;
                }
                show(activity, roots, games, items);
            });
        }, "nxstorage-scan").start();
    }

    /**
     * True once the activity is finishing or destroyed; results are then dropped instead of shown
     * on it.
     */
    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    private static void show(MainActivity activity, StorageScan.Roots roots, List<Game> games,
            List<StorageScan.Item> items) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);

        TextView summary = Ui.body(activity, "");
        panel.addView(summary);

        List<CheckBox> boxes = new ArrayList<>();
        List<StorageScan.Item> shown = new ArrayList<>();
        // Walks boxes and shown together; index i in one matches index i in the other because both
        // are appended in the same step. Example: ticked items of 100 and 250 bytes give 350
        // selected, while the first figure is always the total of all items.
        Runnable total = () -> {
            long selected = 0;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) {
                    selected += shown.get(i).bytes;
                }
            }
            summary.setText("Found " + StorageScan.bytes(StorageScan.total(items))
                    + " that can go; " + StorageScan.bytes(selected)
                    + " ticked. Saves are never listed or removed.");
        };

        // With nothing found, only this line shows, and the remove button below is never added.
        if (items.isEmpty()) {
            Ui.add(panel, Ui.small(activity, "\u6CA1\u6709\u53EF\u6E05\u7406\u7684\u5185\u5BB9\u3002"), 8);
        }
        // One section per kind, headed by that group's total; each box starts ticked or not
        // according to its kind's preselected flag.
        for (Map.Entry<StorageScan.Kind, List<StorageScan.Item>> group
                : StorageScan.byKind(items).entrySet()) {
            StorageScan.Kind kind = group.getKey();
            long bytes = StorageScan.total(group.getValue());
            Ui.add(panel, Ui.section(activity, kind.title + " \u00B7 " + StorageScan.bytes(bytes)), 16);
            Ui.add(panel, Ui.small(activity, kind.about), 2);
            for (StorageScan.Item item : group.getValue()) {
                CheckBox box = new CheckBox(activity);
                box.setText(item.label + " \u00B7 " + StorageScan.bytes(item.bytes));
                box.setChecked(kind.preselected);
                // Every tick or untick recomputes the summary.
                box.setOnCheckedChangeListener((b, c) -> total.run());
                Ui.add(panel, box, 2);
                boxes.add(box);
                shown.add(item);
            }
        }
        // Run once now, so the summary already counts the preselected boxes when the sheet
        // appears.
        total.run();

        if (!games.isEmpty()) {
            Ui.add(panel, Ui.section(activity, "\u6E38\u620F\u7684\u6570\u636E"), 16);
            Ui.add(panel, Ui.small(activity,
                    "\u6E38\u620F\u5728\u5217\u8868\u4E2D\u65F6\uFF0C\u5B83\u7684\u5305\u548C\u7740\u8272\u5668\u4F1A\u4FDD\u7559\u3002\u201C\u79FB\u9664\u6E38\u620F\u6570\u636E\u2026\u201D\u4F1A\u5148\u663E\u793A\u5C06\u5220\u9664\u7684\u5185\u5BB9\u3002"), 2);
        }
        // The game buttons are created before the sheet exists, so they reach it through this
        // one-element array; it is filled below before any click can happen.
        final AlertDialog[] sheet = {null};
        for (Game game : games) {
            Ui.add(panel, Ui.button(activity, "\u79FB\u9664 " + game.name + " data\u2026",
                    Ui.Kind.TONAL, b -> {
                // The sheet closes first, then that game's own confirmation follows.
                sheet[0].dismiss();
                gameData(activity, roots, games, game);
            }), 6);
        }

        AlertDialog.Builder builder = Ui.sheet(activity, "\u5B58\u50A8", panel)
                .setNegativeButton("\u5173\u95ED", null);
        if (!items.isEmpty()) {
            // Nothing ticked means the sheet just closes. The title pluralises on the count: 1
            // gives "item", 3 gives "items".
            builder.setPositiveButton("\u79FB\u9664\u52FE\u9009\u9879", (d, which) -> {
                List<StorageScan.Item> selected = new ArrayList<>();
                for (int i = 0; i < boxes.size(); i++) {
                    if (boxes.get(i).isChecked()) {
                        selected.add(shown.get(i));
                    }
                }
                if (selected.isEmpty()) {
                    return;
                }
                confirm(activity, roots,
                        "\u79FB\u9664 " + selected.size() + " item" + (selected.size() == 1 ? "" : "s")
                                + "?",
                        selected, null);
            });
        }
        sheet[0] = builder.show();
    }

    /** Shows a game's removable data and removes what is confirmed. */
    private static void gameData(MainActivity activity, StorageScan.Roots roots,
            List<Game> games, Game game) {
        // Scans the one game against all listed games; an empty result ends with an error message
        // and no confirmation.
        List<StorageScan.Item> items = StorageScan.gameData(
                roots, listed(List.of(game)).get(0), listed(games));
        if (items.isEmpty()) {
            activity.error(game.name + " has no data in the app's storage that can go "
                    + "(its pack is elsewhere, or there is none). Saves are never removed.");
            return;
        }
        confirm(activity, roots, "\u79FB\u9664 " + game.name + " data?", items,
                "\u6E38\u620F\u4ECD\u4FDD\u7559\u5728\u5217\u8868\u4E2D\uFF1B\u4E4B\u540E\u518D\u201C\u5F00\u59CB\u6E38\u620F\u201D\u9700\u8981\u91CD\u65B0\u201C\u51C6\u5907\u201D\uFF08\u6216\u201C\u5BFC\u5165\u5305\u2026\u201D\uFF09\u3002\u4F60\u7684\u5B58\u6863\u4E0D\u4F1A\u4E22\u3002");
    }

    /** Shows what goes, then removes the list. */
    private static void confirm(MainActivity activity, StorageScan.Roots roots, String title,
            List<StorageScan.Item> items, String note) {
        // Duplicates are removed first, so the listed sizes, the total and what is deleted all
        // agree. Each line shows an item's label and size, followed by the total and the given
        // note or the default sentence.
        List<StorageScan.Item> list = StorageScan.distinct(items);
        StringBuilder body = new StringBuilder();
        for (StorageScan.Item item : list) {
            body.append("·")
                    .append(" ")
                    .append(item.label)
                    .append(" (")
                    .append(StorageScan.bytes(item.bytes))
                    .append(")\n");
        }
        body.append("\n")
                .append(StorageScan.bytes(StorageScan.total(list)))
                .append(" in all. This cannot be undone.");
        if (note != null) {
            body.append(" ").append(note);
        } else {
            body.append(" Saves are never removed.");
        }
        // Games are loaded again because time has passed since the scan, and work started since
        // then blocks the removal.
        Ui.confirmDanger(activity, title, body, "移除", () -> {
            // Everything was scanned some steps ago; something running now wins.
            String busy = busy(activity, Game.load(activity));
            if (busy != null) {
                activity.error(busy);
                return;
            }
            // A non-cancelable message covers the screen while deletion runs off the UI thread.
            AlertDialog working = new PadFocus.Builder(activity)
                    .setMessage("\u6B63\u5728\u79FB\u9664\u2026")
                    .setCancelable(false)
                    .show();
            new Thread(() -> {
                StorageScan.Result result = StorageScan.delete(roots, list);
                // After deletion the activity refreshes its listing, then shows either the bytes
                // freed alone or, when problems were reported, those problems one per line.
                activity.runOnUiThread(() -> {
                    working.dismiss();
                    if (gone(activity)) {
                        return;
                    }
                    activity.refresh();
                    String report = StorageScan.bytes(result.freed) + " freed.";
                    if (result.problems.isEmpty()) {
                        new PadFocus.Builder(activity)
                                .setMessage(report)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    Ui.explain(activity, "并非全部都已移除", report,
                                    String.join("\n", result.problems))
                            .setPositiveButton("OK", null)
                            .show();
                });
            }, "nxstorage-remove").start();
        });
    }
}
