/*
 * Drives per-game pack export and import, from a menu item through a picker to a background job
 * and a result dialog. exportPick or importPick checks readiness, stores the game in pending and
 * launches a picker. documentResult or activityResult then consumes pending by request code and
 * calls exportRun or importRun. Both repeat the readiness checks and hand their work to run. run
 * claims the game's title in the busy set, works off the UI thread, then releases the title and
 * reports back on the UI thread.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** 包的导出 / 导入（文件选取器与结果派发）。 */
final class PackUi {
    /**
     * Distinct request codes let the result handlers tell which picker answered and ignore codes
     * that are not theirs.
     */
    static final int PICK_EXPORT = 40, PICK_IMPORT_DIR = 42, PICK_IMPORT_ZIP = 41;

    /**
     * Only one game is held, so a second pick before the first result overwrites it. Both result
     * handlers clear it on reading.
     */
    private static Game pending; // 选取器期间在途的游戏
    // 按游戏记录正在进行的导出 / 导入。
    private static final Set<String> busy = new HashSet<>();
    synchronized static boolean busy(String title) { return busy.contains(title); }
    private synchronized static boolean take(String title) { return busy.add(title); }
    private synchronized static void give(String title) { busy.remove(title); }
    /**
     * Checks access, then the busy set, then whether the game is running; the first failure shows
     * its error and returns false.
     */
    private static boolean ready(MainActivity a, Game g) {
        if (a.needAccess()) return false;
        if (busy(g.titleId)) { a.error("导出或导入" + g.name + " 的包仍在处理中。"); return false; }
        // 游戏运行时不动它的包。
        if (SaveUi.gameRunning(a, g)) {
            a.error(g.name + " 正在运行：请先停止它（游戏内面板 › 停止游戏）。"); return false;
        }
        return true;
    }

    /** 「导出包」列表项。 */
    static void exportPick(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        // Reading the pack up front stops the user before a folder is chosen when nothing valid
        // exists to export.
        try { Pack.read(new File(g.packDir)); }
        catch (IOException e) { a.error("没有可导出的包：" + e.getMessage()); return; }
        pending = g;
        a.pickFolder(PICK_EXPORT, "选择该包 .zip 的目标文件夹");
    }

    /** 「导入包…」列表项。 */
    static void importPick(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        new PadFocus.Builder(a).setTitle("导入 " + g.name + " 的包来自…")
                .setItems(new String[]{".zip 文件（由「导出包…」生成）",
                        "包文件夹（含 pack.tsv 与 shaders/）"}, (d, w) -> {
            // pending is set only once a choice is made, so cancelling the dialog leaves it
            // unchanged.
            pending = g;
            if (w == 1) a.pickFolder(PICK_IMPORT_DIR, "选择包文件夹（含 pack.tsv 与 shaders/ 的那个）");
            else {
                Toast.makeText(a, "选择包的 .zip 文件", Toast.LENGTH_LONG).show();
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                // Opens the document picker at the primary storage root, where documentResult can
                // turn the choice into a file path.
                i.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(
                        "content://com.android.externalstorage.documents/document/primary%3A"));
                a.startActivityForResult(i, PICK_IMPORT_ZIP);
            }
        }).setNegativeButton("取消", null).show();
    }

    /** 包相关的外部 Intent：读取其 extra，此处不做进一步处理。 */
    static void fromIntent(MainActivity a, Intent i) {
        i.getStringExtra("pack_title");
        i.getStringExtra("pack_game");
        i.getStringExtra("pack_export");
        i.getStringExtra("pack_import");
    }

    /** ACTION_OPEN_DOCUMENT 的结果：包的 zip。含路径转换——不在本地存储上就没有可读的
     *  包路径。 */
    static boolean documentResult(MainActivity a, int req, Uri uri) {
        if (req != PICK_IMPORT_ZIP) return false;
        Game g = pending;
        pending = null;
        // The request code is ours, so true is returned even with no pending game, which stops
        // other handlers from taking the result.
        if (g == null) return true;
        String path = PathUtil.documentToPath(uri);
        if (path == null) { a.error("该文件不在本机存储中应用可读取的路径上（" + uri + "）。"
                + "请从手机存储中选取（☰ › 手机名称），不要从「最近」或「下载」中选择。"); return true; }
        importRun(a, g, new File(path));
        return true;
    }

    /** 包导出 / 导入的文件夹选取器结果（导出目标文件夹 / 包文件夹）。 */
    static boolean activityResult(MainActivity a, int req, File folder) {
        if (req != PICK_EXPORT && req != PICK_IMPORT_DIR) return false;
        Game g = pending;
        pending = null;
        if (g == null) return true;
        if (req == PICK_EXPORT) exportRun(a, g, folder);
        else importRun(a, g, folder);
        return true;
    }

    /**
     * Recursive byte total. A directory whose listFiles returns null adds 0.
     */
    private static long size(File p) {
        if (!p.isDirectory()) return p.length();
        long s = 0;
        File[] fs = p.listFiles();
        if (fs != null) for (File f : fs) s += size(f);
        return s;
    }

    private static void exportRun(MainActivity a, Game g, File dir) {
        // Checked again because time passes while the picker is open.
        if (!ready(a, g)) return;
        File pack = new File(g.packDir);
        run(a, g, "正在导出 " + g.name + " 的包…", () -> {
            // 先查目标文件夹的可用空间（包大小 + 64 MiB 余量）。
            long need = size(pack);
            // 64 << 20 is 67,108,864 bytes, so a 100 MiB pack needs at least 164 MiB free. The
            // check is skipped when dir is not a directory.
            if (dir.isDirectory() && dir.getUsableSpace() < need + (64 << 20))
                throw new IOException("该 zip 需要 " + SaveStore.size(need) + "，以及 "
                        + dir + " has " + SaveStore.size(dir.getUsableSpace()) + " 可用");
            return PackZip.export(pack, dir);
        }, (r, err) -> {
            if (err != null) { a.error("未导出任何包：" + err + "\n\n位于以下的包："
                    + pack + " 只被读取。"); return; }
            File out = (File) r;
            new PadFocus.Builder(a).setTitle("包已导出")
                    .setMessage(out + "\n\n" + SaveStore.size(out.length())
                            + "，已逐个文件与包核对。在另一台手机上（或重新安装后）"
                            + "用「导入包…」即可恢复。")
                    .setPositiveButton("OK", null).show();
        });
    }

    private static void importRun(MainActivity a, Game g, File src) {
        if (!ready(a, g)) return;

        File packs = AppStorage.packs(a), pack = AppStorage.pack(a, g.titleId);
        run(a, g, "正在导入 " + g.name + " 的包…", () -> {
            // 应用存储须容纳包大小 + 256 MiB 余量。
            long need = size(src);
            // 256L << 20 is 268,435,456 bytes of headroom on the volume holding the packs folder.
            // The long literal keeps the sum in long arithmetic.
            if (packs.getParentFile() != null && packs.getParentFile().getUsableSpace() < need + (256L << 20))
                throw new IOException("该包需要 " + SaveStore.size(need)
                        + "，而应用存储有 "
                        + SaveStore.size(packs.getParentFile().getUsableSpace()) + " 可用");
            // 未完成的「准备」任务若写同一个包，则拒绝导入。
            File jobFile = Job.remembered(a);
            if (jobFile != null && jobFile.isFile()) {
                Job rec = Job.read(jobFile);
                // Only a remembered job that targets this same pack and is not in state "done"
                // blocks the import.
                if (SaveStore.same(rec.pack(), pack) && !"done".equals(rec.state()))
                    throw new IOException("该游戏的「准备」任务会写入 " + pack
                            + " (" + rec.statusText(false) + ")：请先让它完成，或在它的 ⋯ 管理 中先遗忘它");
            }
            // 先暂存、核对，再换入；暂存目录最后总被删除。
            Pack staged = PackZip.stage(src, packs, g.titleId);
            try {
                String blocked = PackCheck.blocking(a, staged, new File(g.gameDir));
                if (blocked != null) throw new IOException(blocked);
                // 暂存期间游戏可能被启动：换入前再查一次。
                if (SaveUi.gameRunning(a, g)) throw new IOException(g.name + " 在此期间被启动");
                PackZip.swapIn(staged.dir, pack);
            } finally { if (staged.dir.exists()) SaveStore.deleteTree(staged.dir); }
            return pack;
        }, (r, err) -> {
            if (err != null) {
                // 长消息：首段为摘要，其余作为详情。
                int brk = err.indexOf("\n\n");
                Ui.explain(a, "包未导入",
                        PrepareText.capital(brk > 0 ? err.substring(0, brk) : err)
                        + (err.endsWith(".") ? "" : ".") + " 未做任何更改。",
                        (brk > 0 ? err.substring(brk + 2) + "\n" : "")
                        + "包文件夹：" + pack)
                        .setPositiveButton("OK", null).show();
                return;
            }
            // 此前为该游戏选取的包文件夹不再使用：清除其记录，游戏改用内部拷贝。
            String old = Folders.pickedPack(a, g.titleId);
            // The old folder record is cleared before setPack points the game at the imported
            // copy.
            Folders.pickedPack(a, g.titleId, null);
            if (old != null && old.equals(Prefs.folder(a, "pack")))
                Prefs.folder(a, "pack", null); // 旧全局键同样
            Folders.setPack(a, g.titleId, pack);
            String bad = Pack.libraryProblem(pack, g.titleId);
            // Set only when a library problem exists but a playable or legacy library is still
            // present, so the game can run meanwhile.
            boolean hasInternal = bad != null && (Pack.playableLibrary(pack, g.titleId) != null
                    || Pack.legacyLibrary(pack, g.titleId) != null);
            Ui.explain(a, "包已导入",
                    null == bad ? "它含本应用的着色器库（65883461079b）：可以游玩。"
                            : (hasInternal
                                    // 旧版着色器：先用它们游玩，后台更新。
                                    ? "其着色器是旧版本：游戏会先用它们游玩，同时"
                                            + "应用在后台更新，效果与应用更新后相同。"
                                    : bad + " 游戏卡片上提供了修复办法。"),
                    "包文件夹：" + pack + (old != null
                            ? "\n之前选择的包文件夹（" + old + "）已按原样保留；游戏现在使用这个包。"
                            : "")).setPositiveButton("OK", null).show();
        });
    }

    interface Work { Object run() throws IOException; }
    interface Done { void done(Object r, String err); }

    private static void run(MainActivity a, Game g, String msg, Work work, Done done) {
        // If an export or import already holds this title, the request is dropped silently.
        if (!take(g.titleId)) return;
        AlertDialog dlg = new PadFocus.Builder(a).setMessage(msg).setCancelable(false).show();
        new Thread(() -> {
            Object r = null;
            String err = null;
            try { r = work.run(); }
            catch (IOException | RuntimeException e) { err = GpuDriver.why(e); }
            Object fr = r;
            String ferr = err;
            // The title is released before done runs, so done can start new pack work for the same
            // game.
            a.runOnUiThread(() -> { give(g.titleId); dlg.dismiss(); done.done(fr, ferr); });
        }, "nx-pack-zip").start();
    }
}
