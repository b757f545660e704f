/*
 * Keeps each game's pack/shader folder choice and save folder choice in Prefs under keys ending in
 * its title id, and works out which folders a game will really use. Pack resolution goes from
 * pickedPack to find over PackFind candidates, and then to oldDefault; repack writes a corrected
 * pack path back into the saved game list. Save resolution prefers the user's choice, then an
 * unmigrated old save beside the game, then app storage. The static field current links a
 * folder-picker launch to its result: dialog, saveGoneDialog and pickPack set it before
 * pickFolder, and packPicked and savePicked read it when activityResult routes the result back.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** 每个游戏独立的文件夹设置：游戏、包与着色器、存档。选择都按 title id 记在各自游戏名下。 */
final class Folders {
    /**
     * Request codes passed to pickFolder; activityResult claims any result that carries one of
     * these two codes.
     */
    static final int PICK_PACK = 20;   // 选择包/着色器目录
    static final int PICK_SAVE = 21;   // 选择存档目录

    /**
     * Null after pickPack, which leaves packPicked with no game to check the pack's title id
     * against.
     */
    private static Game current;       // 等待选择文件夹时，记住是哪一个游戏

    private Folders() {}

    // ---------- 包与存档的路径计算 ----------

    /** 用户为某游戏选择的包文件夹；兼容旧的全局设置（需 title id 匹配）；未选择返回 null。 */
    static String pickedPack(Context ctx, String tid) {
        String per = Prefs.folder(ctx, "pack_" + tid);
        if (per != null) return per;
        // 兼容旧的单包模式设置。
        String base = Prefs.folder(ctx, "pack");
        if (base == null) return null;
        try {
            return Pack.read(new File(base)).titleId.equals(tid) ? base : null;
        } catch (IOException e) { return null; }
    }

    /** 记录用户选择的当前游戏包目录；传 null 可恢复为默认。 */
    static void pickedPack(Context ctx, String tid, String path) {
        Prefs.folder(ctx, "pack_" + tid, path);
    }

    /** 当前游戏目录应使用的包目录。 */
    static File packFor(Context ctx, File game, String tid) {
        String picked = pickedPack(ctx, tid);
        // 仅提交给 PackFind 的路径需能读取且 title id 匹配。
        File forcedBase = picked == null || !isPackOf(new File(picked), tid) ? null : new File(picked);
        PackFind.Found found = find(ctx, forcedBase, game, tid);
        if (found != null) return found.dir;
        // 找不到可用候选时，回退到所选路径或旧默认值。
        return forcedBase != null ? forcedBase : oldDefault(ctx, game, tid);
    }

    /** 包目录缺少 pack.tsv 时尝试改用可用的包文件夹，并写回游戏列表。 */
    static Game repack(Context ctx, Game g) {
        if (new File(g.packDir, "pack.tsv").isFile()) return g;
        if (!Environment.isExternalStorageManager()
                && !CopyPlan.inApp(AppStorage.root(ctx), g.packDir)) return g;
        String p = Prefs.folder(ctx, "pack_" + g.titleId), chosen = null;
        // 所选包文件夹已被删除时清除该选择。
        if (p != null && !new File(p).exists()) pickedPack(ctx, g.titleId, null);
        File f = packFor(ctx, new File(g.gameDir), g.titleId);
        // chosen is set only when the found folder really is this game's pack. Otherwise packFix
        // receives null.
        if (f != null && isPackOf(f, g.titleId)) chosen = f.getPath();
        String np = GameFile.packFix(g.packDir, false, chosen,
                AppStorage.pack(ctx, g.titleId).getPath());
        if (np == null) return g;
        Log.i("daltavik", g.titleId + "：包文件夹 " + g.packDir + " 已不存在；改用 " + np);
        Game fixed = new Game(g.titleId, g.name, g.gameDir, np, g.used);
        // 只在列表中该项的包路径未被改动时写回。
        synchronized (Game.class) {
            List<Game> l = Game.load(ctx);
            int i = GameFile.index(l, g.gameDir);
            if (i >= 0 && l.get(i).packDir.equals(g.packDir)) {
                // Takes used from the freshly loaded entry, not from g, so the latest value is
                // kept.
                l.set(i, new Game(g.titleId, g.name, g.gameDir, np, l.get(i).used));
                Game.save(ctx, l);
            }
        }
        return fixed;
    }

    /** 所选存档路径已消失时返回它，否则返回 null。 */
    static File goneSave(Context ctx, Game g) {
        String p = Prefs.folder(ctx, "save_" + g.titleId);
        boolean access = Environment.isExternalStorageManager()
                || p != null && CopyPlan.inApp(AppStorage.root(ctx), p);
        return GameFile.saveGone(p, p != null && new File(p).isDirectory(), access) ? new File(p) : null;
    }

    /** 所选存档文件夹消失时的对话框：改用应用内存档或重新选择。 */
    static void saveGoneDialog(MainActivity a, Game g, File missing) {
        Ui.explain(a, "存档文件夹不见了", GameFile.saveGoneText(missing.getName()), missing.getPath())
                .setPositiveButton("使用应用内的存档", (d, x) -> {
                    // Clearing the per-game key makes save() fall back to the default folder.
                    Prefs.folder(a, "save_" + g.titleId, null);
                    a.refresh();
                })
                .setNeutralButton("选择文件夹", (d, x) -> {
                    // Set before picking so savePicked knows which game the result is for.
                    current = g;
                    a.pickFolder(PICK_SAVE, "选择文件夹：" + g.name + " 的存档");
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Same search as packFor, but it ignores any user pick.
     */
    static File defaultPack(Context ctx, File game, String tid) {
        PackFind.Found found = find(ctx, null, game, tid);
        return found != null ? found.dir : oldDefault(ctx, game, tid);
    }

    /** 在候选包文件夹中挑选最合适的一个，详见 PackFind.best。 */
    static PackFind.Found find(Context ctx, File pref, File game, String tid) {
        // Candidates come from the preferred folder, the app pack folder, the game path and its
        // volume root. best ranks them by title id and dump flag, running a blocking PackCheck per
        // pack.
        return PackFind.best(PackFind.candidates(pref, AppStorage.pack(ctx, tid),
                game, tid, PackFind.volumeRoot(game)),
                tid, Pack.isDump(game), pack -> PackCheck.blocking(ctx, pack, game));
    }

    /** 旧方案：应用存储无可用包时回退游戏目录。 */
    private static File oldDefault(Context ctx, File game, String tid) {
        File app = AppStorage.pack(ctx, tid);
        // A valid pack for tid in app storage wins; otherwise Pack.find searches beside the game.
        return isPackOf(app, tid) ? app : Pack.find(game, tid);
    }

    /** 可读的有效包文件夹且 title id 匹配。 */
    private static boolean isPackOf(File dir, String tid) {
        try { return Pack.read(dir).titleId.equals(tid); } catch (IOException e) { return false; }
    }

    // ---------- 存档文件夹 ----------

    /** 下次启动时实际使用的存档文件夹：用户所选优先；尚未迁移且需要迁移时为游戏旁的旧存档，
        否则为应用存储。 */
    static File save(Context ctx, Game g) {
        if (g == null) return null;
        String p = Prefs.folder(ctx, "save_" + g.titleId);
        if (p != null) return new File(p);
        File app = AppStorage.save(ctx, g.titleId);
        File old = Prefs.oldSaveDefault(new File(g.gameDir), g.titleId);
        // The old folder is used only while migratedFrom is unset and SaveMigrate.needed reports
        // data to move. Once a migration source is recorded, the app folder is used from then on.
        return Prefs.migratedFrom(ctx, g.titleId) == null
                && SaveMigrate.needed(old, app) ? old : app;
    }

    /** 标注当前默认存档来自何处的说明。 */
    static String saveState(Context ctx, Game g, File cur) {
        File app = AppStorage.save(ctx, g.titleId);
        // A cur that differs from the app save folder can only be the old save beside the game, as
        // chosen by save().
        if (!SaveStore.same(cur, app))
            return "（默认：使用早期版本留在游戏旁的存档。游戏下次启动时会把该存档复制到"
                    + "应用存储，" + app + "，并从那里运行；此文件夹永不更改）";
        String from = Prefs.migratedFrom(ctx, g.titleId);
        return "（默认：位于应用存储" + (from != null ? "；复制自 " + from + "，已按原样保留" : "") + ")."
                + (SaveUi.exports(ctx, g)
                   ? " 「备份存档」会在你选择的位置生成 .zip，卸载应用后仍会保留。"
                   : " 「备份存档」会把副本放入 " + SaveUi.backups(g) + "，位于共享存储：卸载应用后仍会保留。");
    }

    // ---------- 界面：所选游戏的文件夹 ----------

    static void dialog(MainActivity a) {
        List<Game> games = Game.load(a);
        // With no games there is nothing to configure. With one game the chooser is skipped.
        if (games.isEmpty()) {
            a.error("No games yet: + Add game first. Each game has its own folders (tap its tile, then Storage › Folders…).");
            return;
        }
        if (games.size() == 1) { dialog(a, games.get(0)); return; }
        String[] names = new String[games.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = games.get(i).name + "  (" + games.get(i).titleId + ")";
        new PadFocus.Builder(a).setTitle("哪个游戏的文件夹？")
                .setItems(names, (d, which) -> dialog(a, games.get(which)))
                .setNegativeButton("取消", null).show();
    }

    /** 某个游戏的文件夹设置：游戏、包与着色器、存档。 */
    static void dialog(MainActivity a, Game g) {
        // Binds any pick launched from this sheet's buttons to g.
        current = g;
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // A one-element holder lets the button lambdas dismiss the sheet, which is only created at
        // the end. Each action dismisses it before doing anything else.
        AlertDialog[] dialog = new AlertDialog[1];
        String per = pickedPack(a, g.titleId);
        // A null problem means the shader library is present.
        String prob = Pack.libraryProblem(new File(g.packDir), g.titleId);
        String probLine = "\n" + (prob == null
                ? "着色器库 65883461079b：" + "已存在。" : prob);
        File save = save(a, g);
        String l1 = Nup.isNup(new File(g.gameDir))
                ? "游戏（.nup 文件）" : "游戏文件夹";
        row(a, col, l1, g.gameDir, "选择…", v -> { dialog[0].dismiss(); a.addGame(); }, null, null);
        // 未选择时标明包位于应用存储还是游戏旁。
        boolean libInternal = SaveStore.inside(new File(g.packDir), AppStorage.packs(a));
        String where = g.packDir + (per != null ? "（已选择）"
                : libInternal ? "（默认：位于应用存储）" : "（默认：与游戏并列）") + probLine;
        row(a, col, "包与着色器文件夹（pack.tsv、shaders/）", where,
                "选择…",
                v -> { dialog[0].dismiss(); a.pickFolder(PICK_PACK, "选择包文件夹（含 pack.tsv 与 shaders/ 的那个）"); },
                per == null ? null : "默认", v -> {
                    dialog[0].dismiss();
                    pickedPack(a, g.titleId, null);
                    // The legacy global key is cleared too when it names the same folder;
                    // otherwise pickedPack would still return it through the fallback.
                    if (per.equals(Prefs.folder(a, "pack"))) Prefs.folder(a, "pack", null);
                    // 仅在用户明确请求默认值后自动选择另一个包。
                    File d = defaultPack(a, new File(g.gameDir), g.titleId);
                    if (d != null) setPack(a, g.titleId, d);
                    // g is a fixed snapshot, so the sheet is reopened with a new Game carrying the
                    // new packDir.
                    dialog(a, d != null ? new Game(g.titleId, g.name, g.gameDir, d.getPath(), g.used) : g);
                });
        // 未选择时说明默认存档的来源；已选择时提供「默认」以恢复。
        boolean keptDefault = Prefs.folder(a, "save_" + g.titleId) == null;
        String saveWhere = save.getPath() + (keptDefault ? saveState(a, g, save) : "（已选择）");
        row(a, col, "存档文件夹", saveWhere,
                "选择…", v -> {
                    dialog[0].dismiss();
                    a.pickFolder(PICK_SAVE, "选择文件夹：" + g.name + " 的存档");
                }, keptDefault ? null : "默认", v -> {
                    dialog[0].dismiss();
                    // Removing the key makes save() recompute the default; the sheet is reopened
                    // to show it.
                    Prefs.folder(a, "save_" + g.titleId, null);
                    dialog(a, g);
                });
        Ui.add(col,
                Ui.small(a, "应用更新时这些设置会保留。选择文件夹不会在未询问的情况下"
                        + "移动、复制或删除任何内容。"), 16);
        dialog[0] = Ui.sheet(a, "文件夹 · " + g.name, col)
                .setPositiveButton("完成", null).show();
    }

    /** 带「选择…」与「默认」的一行。 */
    private static void row(MainActivity a, LinearLayout col, String label, String path,
            String doLabel, View.OnClickListener doCb, String defLabel, View.OnClickListener defCb) {
        LinearLayout box = Ui.inner(a, R.color.bn_tint);
        box.addView(Ui.text(a, label, 16, R.color.bn_text, 700));
        TextView sub = Ui.small(a, path);
        sub.setTextIsSelectable(true);
        Ui.add(box, sub, 4);
        LinearLayout buttons = Ui.row(a);
        buttons.addView(Ui.button(a, doLabel, Ui.Kind.PRIMARY, doCb));
        if (defLabel != null) {
            LinearLayout.LayoutParams lp = Ui.wrap();
            lp.leftMargin = Ui.dp(a, 10);
            buttons.addView(Ui.button(a, defLabel, Ui.Kind.QUIET, defCb), lp);
        }
        Ui.add(box, buttons, 10);
        Ui.add(col, box, 12);
    }

    /** 把包指向选定目录。 */
    static void setPack(MainActivity a, String tid, File d) {
        List<Game> l = Game.load(a);
        for (int i = 0; i < l.size(); i++) {
            Game g = l.get(i);
            if (g.titleId.equals(tid)) l.set(i, new Game(g.titleId, g.name, g.gameDir, d.getPath(), g.used));
        }
        Game.save(a, l);
        a.refresh();
    }

    static void pickPack(MainActivity a) {
        // Clearing current unbinds the pick from any game, so packPicked skips the title check and
        // does not reopen a per-game sheet.
        current = null;
        a.pickFolder(PICK_PACK, "选择包文件夹（含 pack.tsv 与 shaders/ 的那个）");
    }

    // ---------- 文件夹选择结果 ----------

    /** 处理选择结果。为 true 表示由本类处理。 */
    static boolean activityResult(MainActivity a, int req, File dir) {
        if (req == PICK_PACK) { packPicked(a, dir); return true; }
        if (req == PICK_SAVE) { savePicked(a, dir); return true; }
        // Other request codes are left for the caller to handle.
        return false;
    }

    /**
     * Rejects a folder that Pack.read cannot parse, that fails Profile.missing, or that belongs to
     * a title other than current. Otherwise it stores the pick under the pack's own title id and
     * repoints the list entries.
     */
    private static void packPicked(MainActivity a, File dir) {
        Pack p;
        try {
            p = Pack.read(dir);
        } catch (IOException e) {
            a.error("不是包文件夹：" + e.getMessage());
            return;
        }
        // 在绑定包目录前先检查设备侧前置条件。
        String lack = Profile.missing(p.titleId, p.name);
        if (lack != null) { a.error(lack); return; }
        // Captured now because the OK lambda runs later, after current may have changed.
        final Game g = current;
        if (g != null && !p.titleId.equals(g.titleId)) {
            a.error("该包适用于 " + p.titleId + "，而不是 " + g.name + " (" + g.titleId + ").");
            return;
        }
        pickedPack(a, p.titleId, dir.getPath());
        setPack(a, p.titleId, dir);
        // 告知所选包是否含着色器库。
        String lib = Pack.libraryProblem(dir, p.titleId);
        new PadFocus.Builder(a).setTitle("已设置包文件夹").setMessage(dir + "\n\n"
                + (lib == null ? "它含本应用的着色器库（65883461079b）：可以游玩。" : lib))
                .setPositiveButton("OK", (d, x) -> { if (g != null) dialog(a, new Game(g.titleId, g.name, g.gameDir, dir.getPath(), g.used)); }).show();
    }

    /**
     * Results with no current game are ignored. Picking the folder already in use just reopens the
     * sheet. An empty pick while the current save has files offers to copy them. Any other pick is
     * stored directly.
     */
    private static void savePicked(MainActivity a, File dir) {
        final Game g = current;
        if (g == null) return;
        String tid = g.titleId;
        String k = "save_" + tid;
        File cur = save(a, g);
        // 所选即当前存档文件夹：无需改动。
        if (cur != null && cur.getAbsolutePath().equals(dir.getAbsolutePath())) {
            dialog(a, g);
            return;
        }
        // 所选文件夹为空而当前存档不为空时，询问是否复制；不会删除旧存档。
        if (isEmpty(dir) && cur != null && !isEmpty(cur)) {
            new PadFocus.Builder(a).setTitle("复制存档？")
                    .setMessage("所选文件夹为空。当前存档位于 " + cur + "。\n\n"
                            + "请复制到 " + dir + "？当前文件夹保持不变：不会删除任何内容。")
                    .setPositiveButton("复制并使用", (d, x) -> new Thread(() -> {
                        String err;
                        // GpuDriver.why turns the exception into the message shown to the user.
                        try { copyTree(cur, dir); err = null; } catch (IOException | RuntimeException e) { err = GpuDriver.why(e); }
                        final String failure = err;
                        a.runOnUiThread(() -> {
                            if (failure != null) {
                                a.error("复制失败（" + failure + "）；存档文件夹未改动。");
                                return;
                            }
                            Prefs.folder(a, k, dir.getPath());
                            dialog(a, g);
                        });
                    }, "nx-save-copy").start())
                    .setNeutralButton("使用空文件夹", (d, x) -> {
                        Prefs.folder(a, k, dir.getPath());
                        dialog(a, g);
                    })
                    .setNegativeButton("取消", null).show();
            return;
        }
        Prefs.folder(a, k, dir.getPath());
        dialog(a, g);
    }

    private static boolean isEmpty(File d) {
        // list() gives null for a path that does not exist, is not a directory or cannot be read;
        // all of these count as empty here.
        String[] children = d.list();
        return children == null || children.length == 0;
    }

    /** 递归拷贝（文件夹存档可含子目录）；已存在的目标文件不覆盖。 */
    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs())
                throw new IOException("无法创建 " + dst);
            File[] children = src.listFiles();
            if (children != null)
                for (File c : children) copyTree(c, new File(dst, c.getName()));
        } else if (!dst.exists()) {
            Files.copy(src.toPath(), dst.toPath());
        }
    }
}
