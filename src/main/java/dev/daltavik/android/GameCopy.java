/*
 * Copies either a single picked .nup document or a whole picked folder from the Storage Access
 * Framework into the games directory of the app's own storage. pickTree opens the folder picker,
 * and activityResult hands its answer to start; copyNup sends a single-file URI to start. start
 * shows a dialog with a stop button and runs the copy on a worker thread. The worker lists the
 * files, checks the name, any existing game and free space, writes into a partial location, then
 * renames it onto the target and records the source URI. On failure it deletes the partial copy.
 * The static running flag makes start refuse a second copy while one is active.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Copies games into the app's own storage through the Storage Access Framework. */
final class GameCopy {

    /**
     * Request code that pickTree passes to the picker and that activityResult matches to recognise
     * its answer.
     */
    static final int PICK_TREE = 50;
    /**
     * Volatile because the worker thread clears it while the UI thread reads it in start and
     * running().
     */
    private static volatile boolean running;

    private GameCopy() {}

    static boolean running() {
        return running;
    }

    static void pickTree(MainActivity a) {
        a.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK_TREE);
    }

    static void copyNup(MainActivity a, Uri uri) {
        start(a, uri, false);
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere. If the
     * persistable grant is refused, the copy still runs on the picker's temporary read grant.
     */
    static boolean activityResult(MainActivity a, int req, Intent data) {
        if (req != PICK_TREE) {
            return false;
        }
        Uri uri = data.getData();
        try {
            a.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        start(a, uri, true);
        return true;
    }

    /**
     * When tree is true, pick is a tree URI whose files are copied recursively into a directory.
     * When false, pick is one document that is copied straight to a file.
     */
    private static void start(MainActivity a, Uri pick, boolean tree) {
        if (running) {
            a.error("已有复制任务在运行。");
            return;
        }
        ContentResolver cr = a.getContentResolver();
        File root = AppStorage.root(a);
        File games = CopyPlan.games(root);
        TextView msg = Ui.small(a, "正在读取文件列表…");
        msg.setTextSize(15);
        // A one-element array lets the dialog's button lambda set the flag that the worker checks
        // between listed entries and between buffer reads.
        boolean[] stop = {false};
        AlertDialog dlg = Ui.sheet(a, "复制进应用", msg)
                .setNegativeButton("停止", (d, w) -> stop[0] = true)
                .setCancelable(false)
                .show();
        // The screen stays on for the whole copy; the worker's final UI callback clears the flag
        // even if the activity is already destroyed.
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The flag is set before the thread starts, so a second start call made meanwhile is
        // refused.
        running = true;
        new Thread(() -> {
            File result = null;
            File part = null;
            String error = null;
            try {
                var files = new ArrayList<Item>();
                String app;
                if (tree) {
                    String docId = DocumentsContract.getTreeDocumentId(pick);
                    String name = displayName(cr,
                            DocumentsContract.buildDocumentUriUsingTree(pick, docId));
                    app = CopyPlan.safeName(name);
                    if (app == null) {
                        throw new IOException("该文件夹没有应用可用的名称");
                    }
                    list(cr, pick, docId, "", files, stop);
                } else {
                    app = CopyPlan.safeName(displayName(cr, pick));
                    if (app == null) {
                        throw new IOException("该文件没有应用可用的名称");
                    }
                    // The check is case-sensitive, so a name such as "Game.NUP" is rejected.
                    if (!app.endsWith(".nup")) {
                        throw new IOException(app
                                + " 不是 .nup 文件（名称必须以 “.nup” 结尾，小写）");
                    }
                    // The relative path is empty because a single file is written directly to the
                    // partial location rather than inside it.
                    files.add(new Item(pick, "", size(cr, pick)));
                }
                File target = new File(games, app);
                part = CopyPlan.partOf(target);
                // A game already in the app is never overwritten.
                if (target.exists()) {
                    throw new IOException("名为 " + app + " 已在应用中（" + target
                            + "）：请先连同副本移除该游戏，或在那里选择它");
                }
                // The total feeds both the free-space check and the progress percentage; sizes
                // reported as unknown were stored as 0 and add nothing.
                long total = 0;
                for (var f : files) {
                    total += Math.max(0, f.size);
                }
                if (!games.isDirectory() && !games.mkdirs()) {
                    throw new IOException("无法创建 " + games);
                }
                String space = CopyPlan.fits(total, games.getUsableSpace());
                if (space != null) {
                    throw new IOException(space);
                }
                // Removes any partial copy left by an earlier interrupted run before new data is
                // written there.
                deleteTree(part);
                var buf = new byte[1024 * 1024];
                long done = 0;
                long lastReported = 0;
                for (var f : files) {
                    // In folder mode each item lands at its relative path under the partial
                    // directory, so "data/a.bin" becomes part/data/a.bin.
                    File out = tree ? new File(part, f.rel) : part;
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("无法创建 " + parent);
                    }
                    try (var in = cr.openInputStream(f.uri);
                         var os = new FileOutputStream(out)) {
                        if (in == null) {
                            throw new IOException("无法打开 " + f.rel);
                        }
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (stop[0]) {
                                throw new IOException("stopped");
                            }
                            os.write(buf, 0, n);
                            done += n;
                            // Progress is posted roughly every 64 MiB. With full 1 MiB reads, the
                            // first update comes at 65 MiB and the next at 130 MiB.
                            if (done - lastReported > 64L * 1024 * 1024) {
                                lastReported = done;
                                // The text is built on the worker so that the UI lambda only
                                // captures a finished string.
                                String text = progress(app, done, total, f.rel);
                                a.runOnUiThread(() -> msg.setText(text));
                            }
                        }
                    }
                }
                // The target name appears only after every file has been written, so an
                // interrupted copy never looks like a finished game.
                if (!part.renameTo(target)) {
                    throw new IOException("无法重命名 " + part + " to " + target);
                }
                result = target;
                // commit writes synchronously on this worker thread. The key combines the game's
                // folder or file name with a fixed prefix and stores the picked URI as text.
                Prefs.of(a).edit()
                        .putString("copied_from_" + result.getName(), pick.toString()).commit();
            } catch (IOException | RuntimeException e) {
                // A stop request surfaces here as the message "stopped". part stays null when the
                // failure happened before the target was known, and then nothing is deleted.
                error = e.getMessage();
                if (part != null) {
                    deleteTree(part);
                }
            } finally {
                // running is cleared in finally, before the UI callback, so a new copy can be
                // requested as soon as this work ends.
                running = false;
            }
            File ok = result;
            String err = error;
            a.runOnUiThread(() -> {
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // For a destroyed activity the dialog is left alone and neither result callback
                // runs.
                if (a.isDestroyed()) {
                    return;
                }
                dlg.dismiss();
                if (ok != null) {
                    a.copied(ok);
                } else {
                    a.error("未复制：" + err + "。副本内容均未保留。");
                }
            });
        }, "game-copy").start();
    }

    /**
     * For example, 512 MiB done of 2048 MiB gives 25 %. A total of 0 shows 0 % instead of dividing
     * by zero.
     */
    private static String progress(String app, long done, long total, String rel) {
        int p = total > 0 ? (int) (100 * done / total) : 0;
        return "正在复制 " + app + ": " + CopyPlan.gib(done) + " of " + CopyPlan.gib(total)
                + " GiB（" + p + " %)\n" + rel
                + "\n\n请保持应用打开。副本会存入应用自己的存储，因此不需要「所有文件访问权限」。";
    }

    /**
     * One file to copy: its document URI, its slash-separated path inside the picked folder (empty
     * for a single file), and its reported size (0 when unknown).
     */
    private static final class Item {
        final Uri uri;
        final String rel;
        final long size;

        Item(Uri uri, String rel, long size) {
            this.uri = uri;
            this.rel = rel;
            this.size = size;
        }
    }

    /**
     * Walks the tree depth-first, recursing into each child folder with the extended prefix and
     * appending every other document to out. A single unusable name aborts the whole listing.
     */
    private static void list(ContentResolver cr, Uri pick, String parent, String prefix, List<Item> out,
                             boolean[] stop) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(pick, parent);
        try (Cursor c = cr.query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
        }, null, null, null)) {
            // A null cursor means the provider could not list this folder, which is treated as a
            // failure instead of an empty folder.
            if (c == null) {
                throw new IOException("无法列出 " + (prefix.isEmpty() ? "文件夹" : prefix));
            }
            while (c.moveToNext()) {
                if (stop[0]) {
                    throw new IOException("stopped");
                }
                String id = c.getString(0);
                String name = CopyPlan.safeName(c.getString(1));
                String kind = c.getString(2);
                if (name == null) {
                    throw new IOException("中的一个文件 " + (prefix.isEmpty() ? "文件夹" : prefix)
                            + " 的名称应用无法使用："
                            + c.getString(1));
                }
                String rel = prefix.isEmpty() ? name : prefix + "/" + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(kind)) {
                    list(cr, pick, id, rel, out, stop);
                } else {
                    out.add(new Item(DocumentsContract.buildDocumentUriUsingTree(pick, id), rel,
                            c.isNull(3) ? 0 : c.getLong(3)));
                }
            }
        }
    }

    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long size(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] {DocumentsContract.Document.COLUMN_SIZE},
                null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    /** Remove one app-internal copy; anything else is refused. */
    static boolean deleteCopy(Context ctx, File game) {
        // Only paths that CopyPlan.isCopy accepts under the app storage root are deleted; anything
        // else returns false untouched.
        if (!CopyPlan.isCopy(AppStorage.root(ctx), game.getPath())) {
            return false;
        }
        deleteTree(game);
        // Success is judged by whether the file is gone, because deleteTree ignores the result of
        // each individual delete.
        return !game.exists();
    }

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. Failed deletes are silently ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
