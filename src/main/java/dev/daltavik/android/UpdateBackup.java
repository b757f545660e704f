/*
 * Decides, for each user's save of each game, whether to copy it into that game's backup folder
 * before an update, and records why in a Result. run walks the items in order and reports progress
 * before each one and once more at the end. It hands each item to one, which always checks in the
 * same order: empty, refused, in use, unchanged, and only then copies. blocked applies the same
 * empty and refusal checks up front, so a caller can warn before any copying starts. with and
 * gamesBackedUp sort and count the results afterwards.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs up every save before an update: one backup per user per game, skipping saves that are
 * empty, unchanged since their last backup, or in use.
 */
final class UpdateBackup {
    /** Reasons a backup is refused. */
    static final String IN_APP = "in-app";
    /**
     * refuse returns one of these two strings and they travel in Result.detail, so callers tell
     * the reasons apart by comparing detail with these constants.
     */
    static final String NO_ACCESS = "no-access";

    private UpdateBackup() {}

    /** One save: a user on a game. */
    static final class Item {
        final String titleId;
        final String name;
        /**
         * A null user is stored as empty, so name and labels can call isEmpty without a null
         * check.
         */
        final String user;   // first 8 characters of the uid, or empty
        final File save;
        /**
         * one checks this file for use as well as the save itself, so a save counts as busy when
         * either is in use.
         */
        final File lock;
        final File backups;
        /**
         * When false, refuse answers NO_ACCESS unless the folder is already refused as in-app.
         */
        final boolean writable;

        Item(String titleId, String name, String user, File save, File lock, File backups, boolean writable) {
            this.titleId = titleId;
            this.name = name;
            this.user = user == null ? "" : user;
            this.save = save;
            this.lock = lock;
            this.backups = backups;
            this.writable = writable;
        }
    }

    /** Why a save was or was not backed up. */
    enum Outcome { BACKED_UP, UNCHANGED, EMPTY, IN_USE, REFUSED, FAILED }

    static final class Result {
        final Item item;
        final Outcome outcome;
        /** The backup's folder, or why there is none. Null when there is nothing to say. */
        final String detail;

        Result(Item item, Outcome outcome, String detail) {
            this.item = item; this.outcome = outcome; this.detail = detail;
        }
    }

    /**
     * Lets the caller add its own in-use test; with null, only the lock and save files are
     * checked.
     */
    interface Busy { boolean busy(Item item); }

    /**
     * done is the number of items finished before this one; the last call has done equal to total
     * and a null item.
     */
    interface Progress { void at(int done, int total, Item item); }

    /** Counted in games: several users of one game count once. */
    static int gamesBackedUp(List<Result> results) {
        Set<String> done = new HashSet<>();
        for (Result r : results) {
            // Two users of the same title that were both backed up add one titleId, so they count
            // as 1.
            if (r.outcome == Outcome.BACKED_UP) done.add(r.item.titleId);
        }
        return done.size();
    }

    static List<Result> run(List<Item> items, File root, String stamp, Busy busy, Progress progress) {
        List<Result> results = new ArrayList<>();
        int done = 0;
        for (Item item : items) {
            // Reported before the copy, so the item shown is the one being worked on; with three
            // items the calls are (0,3,a), (1,3,b), (2,3,c), then (3,3,null).
            if (progress != null) progress.at(done, items.size(), item);
            done++;
            results.add(one(item, root, stamp, busy));
        }
        if (progress != null) progress.at(items.size(), items.size(), null);
        return results;
    }

    /** The non-empty saves whose backup would be refused, with the reason for each. */
    static List<Result> blocked(List<Item> items, File root) {
        List<Result> refused = new ArrayList<>();
        for (Item item : items) {
            if (empty(item.save)) continue;       // nothing to protect is not a reason to stop
            String reason = refuse(item, root);
            if (reason != null) refused.add(new Result(item, Outcome.REFUSED, reason));
        }
        return refused;
    }

    static String refuse(Item item, File root) {
        // Backups into the app's own storage are refused, and so are backups without write access.
        if (CopyPlan.inApp(root, item.backups.getAbsolutePath()) || SaveStore.inside(item.backups, root)) {
            // The in-app test comes first, so a save that is both in-app and not writable reports
            // IN_APP.
            return IN_APP;
        }
        // Null means the backup may go ahead.
        return item.writable ? null : NO_ACCESS;
    }

    static boolean empty(File save) {
        // Empty also holds when parts returns no folders at all.
        for (File dir : SaveStore.parts(save).values()) if (SaveStore.hasFiles(dir)) return false;
        return true;
    }

    static Result one(Item item, File root, String stamp, Busy busy) {
        // Empty saves are settled before the refusal check, so they are never reported as refused,
        // the same way blocked skips them.
        if (empty(item.save)) return new Result(item, Outcome.EMPTY, null);
        String refusal = refuse(item, root);
        if (refusal != null) return new Result(item, Outcome.REFUSED, refusal);
        if ((busy != null && busy.busy(item)) || SaveStore.inUse(item.lock)
                || SaveStore.inUse(item.save)) {
            return new Result(item, Outcome.IN_USE, null);
        }
        SaveStore.Backup same = unchangedSince(item.save, item.backups);
        // detail carries the folder of the backup the save still matches, so the caller can point
        // to it.
        if (same != null) return new Result(item, Outcome.UNCHANGED, same.dir.getPath());
        try {
            SaveStore.Backup made = SaveStore.backup(item.save, item.backups, name(stamp, item));
            return new Result(item, Outcome.BACKED_UP, made.dir.getPath());
        } catch (IOException | RuntimeException e) {
            // Falls back to the exception's class name, so a FAILED result always has a detail.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return new Result(item, Outcome.FAILED, message);
        }
    }

    /**
     * The backup this save still matches, or null when a fresh one is needed. Compared through
     * the backup's manifest.
     */
    static SaveStore.Backup unchangedSince(File save, File backups) {
        // A save with a write pending is always backed up again.
        if (SaveStore.pending(save)) return null;
        // expected is trimmed below and then compared against the manifest in place of the save
        // folder itself.
        Map<String, File> expected = SaveStore.parts(save);
        // Without a save folder, the main part is left out of the comparison.
        if (!save.isDirectory()) expected.remove("main");
        for (SaveStore.Backup old : SaveStore.list(backups)) {
            // Backups with no recorded source are skipped, and so are backups of other saves; a
            // source matches by equal absolute path or when SaveStore.same says both files are the
            // same.
            if (old.source.isEmpty()
                    || (!old.source.equals(save.getAbsolutePath()) && !SaveStore.same(new File(old.source), save))) {
                continue;
            }
            try {
                SaveStore.Manifest m = SaveStore.readManifest(new File(backups, old.name + ".manifest.tsv"));
                // The backup must still match its manifest, and the save must match it too.
                if (m.diff(SaveStore.scan(old.dir)) != null) return null;
                // A save that differs from its manifest falls through to the return below, so a
                // fresh backup is made.
                if (m.diff(SaveStore.scanParts(expected)) == null) return old;
            } catch (IOException | RuntimeException e) {
                return null;        // cannot prove it is the same, so the safe thing is to keep a copy
            }
            return null;            // only the first backup of this save is compared
        }
        return null;
    }

    /** The stamp, a marker, and the user when there is one. */
    static String name(String stamp, Item item) {
        // With stamp S and user ab12cd34 this gives S-before-update-user-ab12cd34; with no user it
        // gives S-before-update.
        return stamp + BEFORE_UPDATE + (item.user.isEmpty() ? "" : "-user-" + item.user);
    }

    static final String BEFORE_UPDATE = "-before-update";

    static List<Result> with(List<Result> results, Outcome outcome) {
        List<Result> out = new ArrayList<>();
        // Keeps the order of the input results.
        for (Result r : results) if (r.outcome == outcome) out.add(r);
        return out;
    }
}
