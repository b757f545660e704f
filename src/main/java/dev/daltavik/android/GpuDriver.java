package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPU drivers installed into the app and how games pick one.
 *
 * <p>A driver is a folder holding a {@code meta.json} (with {@code name}, {@code driverVersion},
 * {@code vendor} and {@code libraryName}) and the library it names. Drivers live under
 * {@code filesDir/gpu_drivers/<folder>/}; the chosen folder reaches the engine through
 * {@code DM_VK_DRIVER}.
 */
final class GpuDriver {
    /** Per-game pick meaning: don't pass a driver, the device's stock GPU stack is used. */
    static final String SYSTEM = ":system";

    /** Name prefix of the recommended driver; used only to mark a row as "(recommended)". */
    static final String RECOMMENDED_NAME_PREFIX = "";

    /** True when {@code i} is the recommended driver; feeds a "(recommended)" tag. */
    static boolean recommended(Info i) {
        // startsWith("") is true for every name, so the isEmpty guard keeps an empty prefix from
        // tagging every driver as recommended.
        return !RECOMMENDED_NAME_PREFIX.isEmpty() && i.name.startsWith(RECOMMENDED_NAME_PREFIX);
    }

    private GpuDriver() {}

    /** One installed driver. {@code dir} doubles as the handle written to the launch env. */
    static final class Info {
        final File dir;
        final String name, version, vendor, library;

        Info(File dir, JSONObject m) {
            this.dir = dir;
            // Missing keys fall back here instead of failing: the name falls back to the folder
            // name and the rest to empty strings, so label() drops the version part when none is
            // given.
            name = m.optString("name", dir.getName());
            version = m.optString("driverVersion", "");
            vendor = m.optString("vendor", "");
            library = m.optString("libraryName", "");
        }

        String label() {
            return name + (version.isEmpty() ? "" : " (" + version + ")");
        }
    }

    /** Store root: {@code filesDir/gpu_drivers/}. */
    static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    /**
     * Installed drivers, sorted by folder name. A folder counts only if its {@code meta.json} parses and its
     * {@code libraryName} file is present; partial or corrupt folders are skipped silently.
     */
    static List<Info> installed(Context c) {
        List<Info> out = new ArrayList<>();
        // Hidden (dot-prefixed) folders and plain files under the store root are never listed as
        // drivers.
        File[] dirs = root(c).listFiles(d -> d.isDirectory() && !d.getName().startsWith("."));
        // listFiles returns null when the store root doesn't exist yet or can't be read; that
        // reads as no drivers installed.
        if (dirs == null) return out;
        // All entries share one parent, so File's path ordering is folder-name ordering; the
        // dialog rows follow it.
        Arrays.sort(dirs);
        for (File d : dirs) {
            JSONObject m = meta(new File(d, "meta.json"));
            // The "-" fallback means a meta.json without libraryName is checked against a file
            // named "-", so such a folder normally fails the isFile test and is skipped.
            if (m != null && new File(d, m.optString("libraryName", "-")).isFile()) {
                out.add(new Info(d, m));
            }
        }
        return out;
    }

    /** The globally selected driver, or {@code null} for the device's system stack (the default). */
    static Info selected(Context c) {
        String sel = Prefs.of(c).getString("gpu_driver", "");
        // An empty stored value is the system stack, as written by select(c, null).
        if (sel.isEmpty()) return null;
        for (Info i : installed(c)) {
            if (i.dir.getName().equals(sel)) return i;
        }
        return null; // selection points at a folder that's gone -> treat as system
    }

    static void select(Context c, Info d) {
        // commit() writes synchronously, so the choice is stored before this returns;
        // installInBackground calls this off the UI thread.
        Prefs.of(c).edit().putString("gpu_driver", d == null ? "" : d.dir.getName()).commit();
    }

    /**
     * The stored per-game pick for {@code gameId} (raw, unresolved), or {@code null} for "no per-game
     * choice". Values: {@code null} = follow default ({@link #selected}); {@link #SYSTEM} = no driver;
     * otherwise a folder name.
     */
    static String choice(Context c, String gameId) {
        // An absent key, not a stored value, means "follow the default"; SYSTEM is how an explicit
        // "no driver" is stored.
        return Prefs.of(c).getString(Prefs.gameKey("gpu_driver", gameId), null);
    }

    /** Store the per-game pick; {@code null} removes the override so the game follows the default. */
    static void choice(Context c, String gameId, String pick) {
        String key = Prefs.gameKey("gpu_driver", gameId);
        if (pick == null) {
            // Removing the key restores the state that choice(c, gameId) reports as null.
            Prefs.of(c).edit().remove(key).commit();
        } else {
            Prefs.of(c).edit().putString(key, pick).commit();
        }
    }

    /**
     * The driver a game runs with: its per-game pick, else the recommended one, else the default
     * {@link #selected}. {@code null} means the device's system stack.
     */
    static Info selected(Context c, String gameId) {
        // Order matters: an explicit per-game pick, even SYSTEM, beats the recommendation, and the
        // recommendation beats the global default.
        String pick = choice(c, gameId);
        if (pick == null) pick = Prefs.recommendedDriver(c, gameId);
        // The global selection applies only when there is neither a per-game pick nor a
        // recommendation.
        if (pick == null) return selected(c);
        if (pick.equals(SYSTEM)) return null;
        for (Info i : installed(c)) {
            if (i.dir.getName().equals(pick)) return i;
        }
        // A stale per-game or recommended pick falls to the system stack, not to the global
        // default.
        return null; // the pick points at a folder that's gone -> treat as system
    }

    /**
     * The driver part of a game's boot status; adds {@code DM_VK_DRIVER} naming the chosen folder to
     * {@code env} when a driver is in use.
     */
    static String env(Context c, String gameId, List<String> env) {
        Info d = selected(c, gameId);
        if (d == null) return "GPU 驱动：系统";
        // The value is the driver folder path, not the library file; the library name stays in
        // that folder's meta.json.
        env.add("DM_VK_DRIVER=" + d.dir.getPath());
        return "GPU 驱动：" + d.label() + " (" + d.dir + ")";
    }

    // ---- installing from a driver zip ----

    private static JSONObject meta(File m) {
        byte[] b = DriverZip.readMeta(m);
        if (b == null) return null;
        try {
            return new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /** {@code [name, libraryName]} lifted out of a {@code meta.json}; {@code null} if not parseable. */
    private static String[] metaFields(byte[] b) {
        try {
            JSONObject m = new JSONObject(new String(b, StandardCharsets.UTF_8));
            // Missing keys come back as empty strings, so when the JSON parses the callback gets
            // two non-null entries.
            return new String[] {m.optString("name", ""), m.optString("libraryName", "")};
        } catch (JSONException e) {
            return null;
        }
    }

    /** Installs a driver zip read from a stream into a fresh folder. Throws IOException. */
    static Info install(Context c, InputStream zip, String nameHint) throws IOException {
        File dir = DriverZip.install(root(c), zip, nameHint, GpuDriver::metaFields);
        // Info is built from the meta.json that landed on disk, so it matches what installed()
        // will list.
        JSONObject m = meta(new File(dir, "meta.json"));
        if (m == null) throw new IOException("无法读取已安装的 " + dir + "/meta.json");
        return new Info(dir, m);
    }

    /** Installs a driver zip picked via SAF ({@code ACTION_OPEN_DOCUMENT}). Throws IOException with a reason. */
    static Info install(Context c, Uri uri) throws IOException {
        // try-with-resources closes the provider's stream once the install finishes or throws.
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("无法打开 " + uri);
            String last = uri.getLastPathSegment();
            // Strips everything up to the last '/' or ':' and a trailing ".zip"; e.g. the segment
            // "primary:Download/x.zip" gives the hint "x".
            String hint = last == null ? "driver" : last.replaceAll(".*[/:]", "").replaceAll("\\.zip$", "");
            return install(c, in, hint);
        }
    }

    /** Installs the driver zip at {@code zip}. Throws IOException with a reason. */
    static Info install(Context c, File zip) throws IOException {
        // Only a lowercase ".zip" suffix is stripped from the hint; other names pass unchanged.
        try (InputStream in = new FileInputStream(zip)) {
            return install(c, in, zip.getName().replaceAll("\\.zip$", ""));
        }
    }

    // ---- the app's zip folder ----

    /**
     * The folder where driver zips can be dropped; installing copies them into {@link #root}.
     * {@code null} when external storage is unavailable.
     */
    static File zipFolder(Context c) {
        File ext = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage isn't available, so callers must
        // handle a null folder.
        return ext == null ? null : new File(ext, "gpu_drivers");
    }

    /** Drivers the user can install right now: zips sitting in {@link #zipFolder}. */
    static List<File> found(Context c) {
        List<File> out = new ArrayList<>();
        File dir = zipFolder(c);
        // Locale.ROOT keeps the case fold independent of the default locale, so "X.ZIP" matches; a
        // null folder or failed listing yields an empty list.
        File[] zips = dir == null ? null : dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (zips == null) return out;
        Arrays.sort(zips);
        // Directories whose names end in ".zip" are dropped.
        for (File f : zips) if (f.isFile()) out.add(f);
        return out;
    }

    // ---- Library / dialog integration ----

    /** An IO step that installs one driver, run off the UI thread with a progress dialog. */
    interface Job {
        Info run() throws Exception;
    }

    /**
     * Bound to the main looper, so UI.post runs its task on the UI thread whichever thread posts
     * it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** A readable reason for a failure: its message, or its class name when the exception carries none. */
    static String why(Throwable e) {
        String m = e.getMessage();
        // Some exceptions carry no message; the simple class name keeps the toast from reading
        // "null".
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /**
     * Runs {@code job} on a background thread with a non-cancelable progress dialog over it, then
     * selects what it installed and posts a result toast and {@code then} back to the UI thread.
     */
    static void installInBackground(Activity act, String name, Job job, Runnable then) {
        Context app = act.getApplicationContext();
        // Non-cancelable so the dialog stays up until the job has finished and the result is
        // posted.
        AlertDialog working = new PadFocus.Builder(act)
                .setMessage("正在安装 " + name + "…").setCancelable(false).create();
        working.show();
        new Thread(() -> {
            Info d = null;
            String err = null;
            try {
                d = job.run();
                // Runs only if the job returned without throwing, so a failed install leaves the
                // previous selection in place.
                select(app, d);
            } catch (Throwable t) {
                // Throwable, not Exception, so errors such as OutOfMemoryError still end in a
                // dismissed dialog and an error toast.
                err = why(t);
            }
            final String error = err;
            final Info installed = d;
            UI.post(() -> {
                // Dismissing a dialog whose activity is finishing or destroyed can throw; the
                // check and the catch both guard that.
                if (!act.isFinishing() && !act.isDestroyed()) {
                    try { working.dismiss(); } catch (RuntimeException ignored) {}
                }
                // The application context lets the toast show even when the activity is gone.
                Toast.makeText(app, error != null ? "未安装 GPU 驱动：" + error
                        : "GPU 驱动已安装并选用：" + installed.label(), Toast.LENGTH_LONG).show();
                // then runs on the UI thread after the result toast, whether the install succeeded
                // or failed.
                if (then != null) then.run();
            });
        }, "driver-install").start();
    }

    /**
     * {@code gpu_driver_zip:<path>} installs and selects a zip; {@code gpu_driver:<folder>} selects an
     * installed driver as the global default (an unknown folder selects the system stack).
     */
    static void fromIntent(Activity act, Intent intent) {
        String zip = intent.getStringExtra("gpu_driver_zip");
        String folder = intent.getStringExtra("gpu_driver");
        Runnable then = null;
        if (folder != null) {
            // Deferred into then so that, when both extras are present, this selection runs after
            // the zip install and overrides its auto-selection.
            then = () -> {
                Info picked = null;
                // Looked up when then runs, so a folder created by the preceding install can be
                // found.
                for (Info i : installed(act)) {
                    if (i.dir.getName().equals(folder)) picked = i;
                }
                select(act, picked);
                Toast.makeText(act, "GPU 驱动：" + (picked == null ? "system" : picked.label()),
                        Toast.LENGTH_SHORT).show();
            };
        }
        if (zip != null) {
            // Without a zip, then runs right away on the calling thread.
            installInBackground(act, new File(zip).getName(), () -> install(act, new File(zip)), then);
        } else if (then != null) {
            then.run();
        }
    }

    /**
     * The management dialog: pick which installed driver every game uses (choice takes effect at the
     * next game launch), install a driver, and remove the selected driver.
     */
    static void dialog(Activity act, int picker) {
        List<Info> drivers = installed(act);
        Info chosen = selected(act);
        List<String> items = new ArrayList<>();
        items.add("系统（手机自带驱动）");
        int checked = 0;
        for (Info i : drivers) {
            items.add(i.label() + (recommended(i) ? "（推荐）" : ""));
            // Row 0 is the system stack, so driver i sits at its index + 1; with no match the
            // system row stays checked.
            if (chosen != null && i.dir.equals(chosen.dir)) checked = drivers.indexOf(i) + 1;
        }
        new PadFocus.Builder(act).setTitle("GPU 驱动（下次启动游戏时生效）")
                .setSingleChoiceItems(items.toArray(new String[0]), checked, (dlg, w) -> {
                    // Same offset in reverse: row w maps to drivers.get(w - 1), and row 0 to no
                    // driver.
                    select(act, w == 0 ? null : drivers.get(w - 1));
                    dlg.dismiss();
                })
                .setPositiveButton("安装…", (dlg, w) -> installDialog(act, picker))
                .setNeutralButton(chosen != null ? "移除所选项…" : "关闭", (dlg, w) -> {
                    if (chosen == null) return; // just close
                    Ui.confirmDanger(act, "移除 " + chosen.label() + "?",
                            "已删除：应用内该驱动的副本（" + chosen.dir + "）。\n\n"
                                    + "已保留：你安装用的 zip、游戏、包与存档。在你选择其他驱动前，游戏使用手机自带驱动。",
                            "移除驱动", () -> {
                                // chosen was captured when the dialog was built; per-game picks
                                // naming this folder then resolve to the system stack through the
                                // missing-folder path in selected(c, gameId).
                                DriverZip.deleteTree(chosen.dir);
                                // The global selection is cleared after deleting, so it never
                                // names the removed folder.
                                select(act, null);
                                Toast.makeText(act, "已移除 " + chosen.label() + "；将使用系统驱动",
                                        Toast.LENGTH_LONG).show();
                            });
                })
                .setNegativeButton("取消", null).show();
    }

    /** {@link #dialog}'s install step: app-folder zips, then the SAF picker, then downloads. */
    private static void installDialog(Activity act, int picker) {
        List<File> zips = found(act);
        List<String> items = new ArrayList<>();
        for (File z : zips) items.add(z.getName() + "  （应用的 gpu_drivers 文件夹）");
        items.add("选择 zip…");
        items.add("下载…");
        new PadFocus.Builder(act).setTitle("安装驱动 zip（需含 meta.json）")
                .setItems(items.toArray(new String[0]), (dlg, w) -> {
                    // Rows are the found zips at 0..n-1, "choose zip" at n and "download" at n+1,
                    // with n = zips.size(); picker is the request code the SAF result returns
                    // under.
                    if (w == zips.size() + 1) {
                        DriverFetch.dialog(act, picker);
                    } else if (w == zips.size()) {
                        // accept zip MIME variants and octet-stream
                        act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                                        "application/zip", "application/x-zip-compressed",
                                        "application/octet-stream" }), picker);
                    } else {
                        // zips was listed when the dialog opened; a file removed since then fails
                        // inside the job and shows in its toast.
                        File zip = zips.get(w);
                        installInBackground(act, zip.getName(), () -> install(act, zip), null);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** Installs a SAF-picked driver zip off the UI thread, with the progress dialog + toast. */
    static void picked(Activity act, Uri uri) {
        String hint = uri.getLastPathSegment();
        // This hint only labels the progress dialog; install(c, uri) derives its own folder hint.
        installInBackground(act, hint == null ? "该驱动" : hint.replaceAll(".*[/:]", ""),
                () -> install(act, uri), null);
    }
}
