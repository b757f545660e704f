/*
 * Keeps two layers in one FrameLayout: the home column (head row, preparation card, game cards)
 * and, laid over it, a page layer showing either one game's page or the Settings page, with shown
 * and settingsShown recording which one is open. refresh() rebuilds the list and whichever page is
 * open, so changes made elsewhere reach the screen by calling it. Results from pickers come back
 * through onActivityResult, which offers each result to the owning helpers in a fixed order before
 * handling this screen's own request codes. Work that reads game files or packs runs on plain
 * threads and posts back with runOnUiThread before touching views or dialogs. A launch passes a
 * fixed sequence of checks, and the first that fails shows its dialog and stops the launch.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * The home screen: the game library, the preparation card, adding games, and the per-game page.
 * It hosts the sheets of the other screens and hands each picker result to its owner.
 */
public final class MainActivity extends Activity {
    /** Request codes of the pickers this screen opens itself; the others belong to their owners. */
    static final int PICK_PACK_FOR = 22, PICK_NUP = 51, COPY_NUP = 52, RELINK_NUP = 53, PICK_DRIVER = 60;

    /**
     * host is the content view. pageHost is stacked on top of it at full size and stays hidden
     * until a page opens.
     */
    private FrameLayout host, pageHost;
    /**
     * The parent of the home column that Ui.page returns, so hiding it hides the whole home screen
     * with its scroller.
     */
    private View home;
    /** The head row of the home screen; the place for its entries. */
    private LinearLayout head;
    /**
     * Holds the game cards, or the single empty-library card; refresh() clears it and fills it
     * again.
     */
    private LinearLayout list;
    /**
     * The scroller of the page now built; it is replaced on each rebuild, and its offset is read
     * so that a rebuild keeps the position.
     */
    private ScrollView pageScroll;
    /** The game whose page is shown, or null on the home screen. */
    private Game shown;
    /** Whether the Settings page is shown. */
    private boolean settingsShown;
    /** The dump (and its title) a pack is being picked for, and the game a .nup is picked again for. */
    private File packDump;
    /**
     * The title id the picked pack must match in packPicked.
     */
    private String packTid;
    /**
     * Set by pickAgain and cleared as soon as the RELINK_NUP result arrives, so one pick relinks
     * at most one game.
     */
    private Game relinking;

    @Override
    protected void onCreate(Bundle saved) {
        // The calls after this build every view; the early return below leaves all of them null,
        // which refresh() checks for.
        super.onCreate(saved);
        // Opened from the launcher while a game still runs: back to that game.
        if (saved == null && GameReturn.back(this, getIntent())) {
            // The early return builds no views, so the finishing activity never shows the library.
            finish();
            return;
        }
        PickedNup.hook(this);
        host = new FrameLayout(this);
        host.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(host);
        PadFocus.watch(getWindow());

        // The width argument is the one Ui.page also gets for Settings, while the game page uses a
        // wider one.
        LinearLayout c = Ui.page(this, host, 720);
        home = (View) c.getParent();
        head = Ui.row(this);
        // Keeps the head row at least 56 dp tall.
        head.setMinimumHeight(Ui.dp(this, 56));
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.text(this, getString(R.string.app_name), 24, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        words.addView(title);
        words.addView(Ui.small(this, "游戏库"));
        // The word column takes the spare width, so the settings action and the add button keep
        // their wrapped size at the row's end.
        head.addView(words, Ui.weight());
        head.addView(Ui.action(this, R.drawable.ic_settings, "设置", Ui.Kind.QUIET, v -> settings()), Ui.wrap());
        head.addView(Ui.button(this, "添加游戏", Ui.Kind.PRIMARY, v -> addGame()), Ui.wrap());
        c.addView(head);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        c.addView(list);
        // The preparation card sits between the head and the games.
        Ondevice.attach(this, c, 1);

        pageHost = new FrameLayout(this);
        pageHost.setVisibility(View.GONE);
        // -1 is MATCH_PARENT in both directions; added after the home layer, so it draws on top of
        // it.
        host.addView(pageHost, new FrameLayout.LayoutParams(-1, -1));

        GpuGl.probe(this, null);
        // Later intents reach a running activity through onNewIntent instead.
        if (saved == null) fromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls see this intent rather than the one that started
        // the activity.
        setIntent(intent);
        // The same return-to-game check as at start, but here the activity stays open when it
        // applies.
        if (GameReturn.back(this, intent)) return;
        fromIntent(intent);
    }

    /** A game a frontend could not start, then the adb extras when this start may read them. */
    private void fromIntent(Intent it) {
        // Read before the adb gate, so a frontend can hand over a game without adb control being
        // allowed.
        String fg = it.getStringExtra("frontend_game");
        if (fg != null) frontendGame(new File(fg));
        // Each known extra name is tested with hasExtra; the names found are also logged when they
        // are refused.
        List<String> asked = AdbControl.asked(it::hasExtra);
        if (asked.isEmpty()) return;
        // A debuggable build, or the Settings toggle for adb control, lets the extras through.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!AdbControl.allowed(true, debuggable || Prefs.adbControl(this))) {
            Log.w("daltavik", "adb extras ignored (" + asked + "): 设置中未允许 adb 控制");
            return;
        }
        // Each handler reads its own extras from the same intent. The release-page sample is shown
        // last.
        Ondevice.fromIntent(this, it);
        PackUi.fromIntent(this, it);
        GpuDriver.fromIntent(this, it);
        if (it.getBooleanExtra("release_page_sample", false)) Updater.popup(this, ReleasePage.sample(this));
    }

    /** A library game whose picked file is gone is picked again; anything else is checked for preparing. */
    private void frontendGame(File f) {
        // Only a listed game can be picked again. PickedNup.problem gives text for a lost file and
        // null when the file is fine; every other case goes on to preparation.
        Game g = listed(f.getPath());
        String lost = g != null ? PickedNup.problem(this, f) : null;
        if (lost != null) relink(g, lost);
        else Ondevice.prepare(this, f, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Updater.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExitWatch.resume(this);
        Ondevice.resume(this);
        Updater.resume(this);
        // The list is shown at once as stored; the thread below may change it and refresh again.
        refresh();
        // Duplicate entries are merged off the main thread: it reads the game files. The listed
        // games' packs are checked there too, for their unattended updates.
        new Thread(() -> {
            // collapse returns true only when it changed the stored list, and only then is the
            // list rebuilt, on the main thread.
            if (Game.collapse(this)) runOnUiThread(this::refresh);
            // Loaded after the merge, so each game is checked once under its merged entry.
            for (Game g : Game.load(this)) autoUpdate(g);
        }, "home-collapse").start();
    }

    /** A code update when the pack's code needs one, else a shader update when only an older library plays. */
    private void autoUpdate(Game g) {
        File dump = new File(g.gameDir), pack = new File(g.packDir);
        Boolean code;
        // code is null, TRUE or FALSE; only FALSE asks for a code update. A pack that cannot be
        // read skips this game without a message.
        try { code = PackCheck.code(this, Pack.read(pack), dump); } catch (IOException e) { return; }
        // Ondevice.autoUpdate itself starts nothing for a negative deltaShaders.
        boolean older = Pack.libraryProblem(pack, g.titleId) != null
                && (Pack.playableLibrary(pack, g.titleId) != null || Pack.legacyLibrary(pack, g.titleId) != null);
        // Only the decisions are made on the worker thread; starting an update happens on the main
        // thread.
        runOnUiThread(() -> {
            // Boolean.FALSE.equals also copes with null. When the code update starts, the shader
            // update is not started on top of it.
            if (Boolean.FALSE.equals(code) && Ondevice.autoCodeUpdate(this, dump, pack)) return;
            if (older) Ondevice.autoUpdate(this, dump, pack, g.titleId);
        });
    }

    @Override
    protected void onPause() {
        // Mirrors onResume in reverse, stopping the helpers before the base pause.
        ExitWatch.pause();
        Ondevice.pause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // An open release page takes the press first; then an open page returns to home; only on
        // the home screen does back leave the activity.
        if (ReleasePage.back(this)) return;
        if (shown != null || settingsShown) { closeGame(); return; }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The shoulder buttons step through a game page's tabs.
        int step = shown != null ? PadFocus.tabStep(e.getKeyCode()) : 0;
        // step is 0 on the home screen, on Settings, and for other keys, so those events pass on
        // unchanged.
        if (step != 0) {
            // Both the press and the release are consumed, but only the press acts, so one push
            // moves one tab; the page is rebuilt from its top only when stepTab reports a change.
            if (e.getAction() == KeyEvent.ACTION_DOWN && GameSettings.stepTab(shown, step)) gameSettingsTop();
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ── the library ─────────────────────────────────────────────────

    /** Builds the game list again, and the open game page. */
    void refresh() {
        // list is null when onCreate returned early without building any views.
        if (list == null) return;
        list.removeAllViews();
        List<Game> games = Game.load(this);
        // An empty library shows a single hint card instead of cards.
        if (games.isEmpty()) {
            LinearLayout empty = Ui.add(list, Ui.card(this), 12);
            empty.addView(Ui.heading(this, "还没有游戏"));
            Ui.add(empty, Ui.body(this, "点「添加游戏」：选择 dump 文件夹或 .nup，就地使用或复制进应用。"), 6);
        }
        // A game whose preparation the panel shows has its card there.
        for (Game g : games) if (!Ondevice.shows(g)) Ui.add(list, card(g), 12);
        if (shown != null) {
            // The page takes the fresh library entry, so stored changes show on it; a game no
            // longer listed keeps the old object.
            Game now = listed(shown.gameDir);
            if (now != null) shown = now;
            // Rebuilt at the current offset so the user's place is kept.
            page(shown, pageScroll.getScrollY());
        } else if (settingsShown) settingsPage(pageScroll.getScrollY());
    }

    private View card(Game g) {
        LinearLayout card = Ui.card(this);
        LinearLayout row = Ui.row(this);
        // The tile shows the first code point of the trimmed name, uppercased with Locale.ROOT, so
        // a character outside the basic plane is not split: "zelda" gives "Z", and a blank name
        // gives "?".
        String nn = g.name.trim();
        TextView tile = Ui.tile(this, nn.isEmpty() ? "?"
                : nn.substring(0, nn.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), 52);
        row.addView(tile);
        // When the metadata has an icon, it takes the letter's place on the tile.
        GameMeta.load(new File(g.gameDir), m -> { if (m.icon != null) Ui.tileIcon(tile, m.icon); });
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 4), 0);
        TextView name = Ui.text(this, g.name, 17, R.color.bn_text, 700);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name);
        // Decides both the label suffix and whether a lost file is checked below.
        boolean picked = PickedNup.is(this, g.gameDir);
        // A picked .nup wins over an in-app copy for the suffix; a dump used in place gets none.
        texts.addView(Ui.small(this, g.titleId + " · " + new File(g.gameDir).getName()
                + (picked ? "（就地使用的 .nup）"
                : CopyPlan.isCopy(AppStorage.root(this), g.gameDir) ? "（应用内副本）" : "")));
        row.addView(texts, Ui.weight());
        View more = Ui.more(this, "管理", v -> manageGame(g));
        // Passes Ui.more's own layout params back so its size is kept.
        row.addView(more, more.getLayoutParams());
        card.addView(row);
        // Only picked files are checked; a lost one gets its reason and a button to pick it again.
        String lost = picked ? PickedNup.problem(this, new File(g.gameDir)) : null;
        if (lost != null) {
            Ui.add(card, Ui.body(this, lost), 10);
            Ui.add(card, Ui.button(this, "重新选择…", Ui.Kind.TONAL, v -> pickAgain(g)), 8, Ui.wrap());
        }
        Ui.add(card, Ui.pair(this,
                Ui.button(this, "游戏设置", Ui.Kind.TONAL, v -> GameSettings.open(this, g)),
                Ui.action(this, R.drawable.ic_play, "开始游戏", Ui.Kind.PRIMARY, v -> launch(g))), 14);
        // A tap anywhere else on the card opens the same game settings as the button.
        card.setOnClickListener(v -> GameSettings.open(this, g));
        return card;
    }

    /** The library entry with this game path, or null. */
    private Game listed(String gameDir) {
        // Reads the stored list on every call and compares paths with GameList.samePath rather
        // than plain string equality.
        for (Game g : Game.load(this)) if (GameList.samePath(g.gameDir, gameDir)) return g;
        return null;
    }

    /** A game's sheet: its page, folders, preparation, shortcut, and removing it. */
    void manageGame(Game g) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        TextView where = Ui.small(this, "游戏：" + g.gameDir + "\n包：" + g.packDir);
        where.setTextIsSelectable(true);
        v.addView(where);
        // A one-element array lets the button lambdas reach the dialog, which is only created
        // after them.
        AlertDialog[] box = new AlertDialog[1];
        // labels and acts are parallel lists, index for index; an optional entry is added to both
        // or to neither.
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labels.add("游戏设置"); acts.add(() -> GameSettings.open(this, g));
        labels.add("文件夹…"); acts.add(() -> Folders.dialog(this, g));
        if (Ondevice.cardJob(this, g) != null) { labels.add("准备任务…"); acts.add(() -> Ondevice.manageJob(this)); }
        if (PickedNup.is(this, g.gameDir)) { labels.add("重新选择文件…"); acts.add(() -> pickAgain(g)); }
        if (Shortcuts.supported(this)) { labels.add("固定到桌面"); acts.add(() -> Shortcuts.pin(this, g)); }
        for (int i = 0; i < labels.size(); i++) {
            Runnable act = acts.get(i);
            // The sheet is dismissed before the action runs, so a dialog or page the action opens
            // is not left under it.
            Ui.add(v, Ui.button(this, labels.get(i), Ui.Kind.SOFT, x -> { box[0].dismiss(); act.run(); }), 8);
        }
        Ui.add(v, Ui.button(this, "从游戏库移除…", Ui.Kind.DANGER, x -> { box[0].dismiss(); remove(g); }), 16, Ui.wrap());
        // A null listener just closes the sheet.
        box[0] = Ui.sheet(this, g.name, v).setPositiveButton("完成", null).show();
    }

    /** Takes the game off the list; an in-app copy goes with it, nothing else is deleted. */
    void remove(Game g) {
        // Only an in-app copy is deleted; a dump or .nup used in place stays on disk.
        boolean copy = CopyPlan.isCopy(AppStorage.root(this), g.gameDir);
        // A pack inside the copy goes with it.
        boolean packGoes = copy && SaveStore.inside(new File(g.packDir), new File(g.gameDir));
        // The message lists what goes and what stays for each case: an in-place dump loses nothing
        // on disk and keeps game files, pack and saves, while a copy with its pack inside loses
        // both and keeps only the saves.
        Ui.confirmDanger(this, "移除 " + g.name + "？",
                (copy ? "已删除：应用内的副本（" + g.gameDir + "）" + (packGoes ? "与其中的包（" + g.packDir + "）" : "")
                        + "。" : "已删除：无。游戏库不再列出它。")
                        + "\n\n已保留：" + (copy ? "" : "游戏文件（" + g.gameDir + "）、")
                        + (packGoes ? "" : "包（" + g.packDir + "）与") + "存档。", "移除", () -> {
            // The load, edit and save run under the Game.class lock, so another holder of that
            // lock cannot save in between. Only entries matching both paths exactly are removed.
            synchronized (Game.class) {
                List<Game> l = Game.load(this);
                l.removeIf(x -> x.gameDir.equals(g.gameDir) && x.packDir.equals(g.packDir));
                Game.save(this, l);
            }
            // Drops the picked-file record along with the entry.
            if (PickedNup.is(this, g.gameDir)) PickedNup.forget(this, new File(g.gameDir));
            // Deletion runs on its own thread; the screen returns to home without waiting for it.
            if (copy) new Thread(() -> GameCopy.deleteCopy(this, new File(g.gameDir)), "copy-delete").start();
            // Works from both the home sheet and the game page: either way the screen ends on a
            // refreshed home list.
            closeGame();
        });
    }

    // ── adding games ────────────────────────────────────────────────

    void addGame() {
        new PadFocus.Builder(this).setTitle("添加游戏")
                .setItems(new String[] {
                        "dump 文件夹：就地准备（需要「所有文件访问权限」）",
                        ".nup 文件：就地使用",
                        "复制文件夹进应用",
                        "复制 .nup 进应用"}, (d, w) -> {
                    // The choice index picks the picker; the dump folder's result belongs to
                    // Ondevice through its request code.
                    if (w == 0) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Ondevice.PICK_DUMP);
                    else if (w == 1) pickNup(PICK_NUP);
                    else if (w == 2) GameCopy.pickTree(this);
                    else pickNup(COPY_NUP);
                })
                .setNegativeButton("取消", null).show();
    }

    private void pickNup(int req) {
        // The persistable flag lets pickedNup keep the read grant beyond this session.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), req);
    }

    /** A copy into the app's storage finished: its check shows the game. */
    void copied(File f) {
        // The copy shows up in the list before its preparation check starts.
        Toast.makeText(this, f.getName() + " 已复制进应用。", Toast.LENGTH_LONG).show();
        refresh();
        Ondevice.prepare(this, f, false);
    }

    /** A .nup picked to use in place, new or for a game whose file was lost. */
    private void pickedNup(Uri uri, Game again) {
        // Asked for first, so a picked file keeps working across restarts when the provider allows
        // it.
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // the grant lasts until the app stops; problem() tells when it is gone
        }
        // safeName may return null; the check then needs the name to end exactly with Nup.EXT, so
        // a name in capitals is refused.
        String name = CopyPlan.safeName(displayName(uri));
        if (name == null || !name.endsWith(Nup.EXT)) {
            error((name == null ? "该文件" : name) + " 不是 .nup 文件（名称必须以 “.nup” 结尾，小写）。");
            return;
        }
        // before keeps the uri this path named, if any, so that a refused relink can restore it.
        File f = PickedNup.pathOf(this, name);
        String before = PickedNup.uriOf(this, f);
        // Recorded before the title check; a failed check undoes it on the main thread.
        PickedNup.remember(this, uri, name);
        // A new pick, not a relink, goes straight to preparation.
        if (again == null) { Ondevice.prepare(this, f, false); return; }
        new Thread(() -> {
            String tid;
            // A file whose title id cannot be read passes null on, and relinkProblem decides
            // whether that is a problem.
            try { tid = Pack.titleIdOf(f); } catch (IOException e) { tid = null; }
            String why = GameFile.relinkProblem(again.titleId, again.name, tid, name);
            runOnUiThread(() -> {
                if (why != null) {
                    // the path keeps what it named before
                    if (before == null) PickedNup.forget(this, f);
                    else PickedNup.remember(this, Uri.parse(before), name);
                    error(why);
                    return;
                }
                // A file with the same name maps to the same path, so the entry already points at
                // it; otherwise the entry is put under the new path, with the old path given
                // alongside, and the old record is forgotten.
                if (!f.getPath().equals(again.gameDir)) {
                    Game.put(this, new Game(again.titleId, again.name, f.getPath(), again.packDir, again.used),
                            List.of(again.gameDir));
                    PickedNup.forget(this, new File(again.gameDir));
                }
                Toast.makeText(this, again.name + "：已重新选择 " + name, Toast.LENGTH_LONG).show();
                refresh();
            });
        }, "nup-relink").start();
    }

    /**
     * Uses the provider's display name; with no row, a null column or a provider error it falls
     * back to the uri's last path segment.
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignored) {
            // the name in the URI is used instead
        }
        return uri.getLastPathSegment();
    }

    /** Says a picked file is gone and offers to pick it again. */
    private void relink(Game g, String problem) {
        new PadFocus.Builder(this).setTitle("找不到游戏文件").setMessage(problem)
                .setPositiveButton("重新选择…", (d, w) -> pickAgain(g))
                .setNegativeButton("取消", null).show();
    }

    private void pickAgain(Game g) {
        // Kept for onActivityResult, which clears it when the RELINK_NUP result comes back.
        relinking = g;
        pickNup(RELINK_NUP);
    }

    /** The library card of a dump, added with its pack folder when it is not listed yet. */
    Game cardFor(File dump, String tid) {
        // A dump already listed keeps its entry and its pack folder.
        Game g = listed(dump.getPath());
        if (g != null) return g;
        // The profile's name when there is one, else the title id.
        Profile p = Profile.of(tid);
        File pack = Folders.packFor(this, dump, tid);
        // The pack folder Folders has for this dump, else the app-storage pack for the title.
        g = Game.put(this, new Game(tid, p != null ? p.name : tid, dump.getPath(),
                (pack != null ? pack : AppStorage.pack(this, tid)).getPath()));
        refresh();
        return g;
    }

    /** Picks a pack folder for this dump, then checks the dump with it. */
    void pickPackFor(File dump, String tid) {
        // Both are kept until the folder comes back in packPicked.
        packDump = dump;
        packTid = tid;
        pickFolder(PICK_PACK_FOR, "选择包文件夹（含 pack.tsv 与 shaders/ 的那个）");
    }

    private void packPicked(File dir) {
        Pack p;
        try { p = Pack.read(dir); } catch (IOException e) { error("不是包文件夹：" + e.getMessage()); return; }
        // Without a pending dump there is nothing to check the pack against.
        if (packDump == null) return;
        // A pack for another title is refused before anything is saved.
        if (!p.titleId.equals(packTid)) {
            error("该包适用于 " + p.titleId + "，而不是 " + packTid + "。");
            return;
        }
        // The choice is saved first, so the preparation started next finds it.
        Folders.pickedPack(this, packTid, dir.getPath());
        Ondevice.prepare(this, packDump, false);
    }

    // ── playing ─────────────────────────────────────────────────────

    /** Starts the game after the checks a launch needs; each failed one explains itself. */
    void launch(Game game) {
        // Checks run in order (file or access, profile, busy work, save folder, pack, then the
        // pack's readiness) and the first failure stops the launch.
        File file = new File(game.gameDir);
        // A picked .nup needs no all-files access, but its read grant must still work; anything
        // else goes through needAccess(file).
        if (PickedNup.is(this, game.gameDir)) {
            String lost = PickedNup.problem(this, file);
            if (lost != null) { relink(game, lost); return; }
        } else if (needAccess(file)) return;
        String none = Profile.missing(game.titleId, game.name);
        if (none != null) { error(none); return; }
        if (SaveUi.busy(game.titleId) || PackUi.busy(game.titleId)) {
            error(game.name + " 的存档或包仍在处理中：请等它完成再开始游戏。");
            return;
        }
        // Every later step uses the entry Folders.repack returns, not the one passed in.
        Game g = Folders.repack(this, game);
        File gone = Folders.goneSave(this, g);
        if (gone != null) { Folders.saveGoneDialog(this, g, gone); return; }
        Pack p;
        try { p = Pack.read(new File(g.packDir)); }
        catch (IOException e) { notReady(g, e.getMessage()); return; }
        // A simulated pack is refused outright rather than offered for preparation.
        if (p.simulated) {
            error("该包由模拟引擎生成：它只是占位，因此不会启动游戏。");
            return;
        }
        // A library problem blocks only when neither a playable nor a legacy library exists; a
        // pack with just a legacy library leaves block null and launches.
        String block = PackCheck.blocking(this, p, file);
        File pack = new File(g.packDir);
        if (block == null && Pack.playableLibrary(pack, g.titleId) == null
                && Pack.legacyLibrary(pack, g.titleId) == null) block = Pack.libraryProblem(pack, g.titleId);
        if (block != null) { notReady(g, block); return; }
        // Marked as used before the game screen starts.
        Game.touch(this, g);
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("title_id", g.titleId)
                .putExtra("name", g.name)
                .putExtra("game", g.gameDir)
                .putExtra("pack", g.packDir));
    }

    private void notReady(Game g, String why) {
        Ui.explain(this, g.name + " 还不能开始", why, "游戏：" + g.gameDir + "\n包：" + g.packDir)
                .setPositiveButton("准备…", (d, w) -> Ondevice.prepare(this, new File(g.gameDir), false))
                .setNegativeButton("取消", null).show();
    }

    /** True (and asks for it) when all-files access is missing. */
    boolean needAccess() {
        // Returns false at once when access is granted; otherwise it shows the dialog and returns
        // true, so the caller stops and the user retries after granting.
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this).setTitle("需要「所有文件访问权限」")
                .setMessage("要就地读取手机存储中的游戏与文件夹，请为 " + getString(R.string.app_name)
                        + " 开启「所有文件访问权限」，然后重试。\n\n复制进应用的游戏和就地使用的 .nup 不需要它。")
                .setPositiveButton("去开启", (d, w) -> {
                    try {
                        // The package: uri opens this app's own entry in the permission settings.
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        error("无法打开权限设置：" + e.getMessage());
                    }
                })
                .setNegativeButton("取消", null).show();
        return true;
    }

    /** Like needAccess(), but files in the app's storage and picked .nup files need none. */
    boolean needAccess(File f) {
        // A null file skips these exemptions and needs full access.
        if (f != null && (CopyPlan.inApp(AppStorage.root(this), f.getPath())
                || PickedNup.is(this, f.getPath()))) return false;
        return needAccess();
    }

    /** The label of a frame cap: -1 no limiter, 0 the game's own rate. */
    static String capLabel(int fps) {
        // For example, -1 gives 不限制, 0 gives 游戏自身的, and 60 gives "60 fps".
        return fps < 0 ? "不限制" : fps == 0 ? "游戏自身的" : fps + " fps";
    }

    // ── the game page ───────────────────────────────────────────────

    /** Shows a game's page (GameSettings) in place of the home screen. */
    void gameSettings(Game g) {
        // Only one of the two page kinds is tracked at a time.
        settingsShown = false;
        shown = g;
        page(g, 0);
        home.setVisibility(View.GONE);
        pageHost.setVisibility(View.VISIBLE);
    }

    /** Builds the open game page again from its top, e.g. on another tab. */
    void gameSettingsTop() {
        // Does nothing while no game page is open.
        if (shown != null) page(shown, 0);
    }

    private void page(Game g, int scrollY) {
        // Each build starts from an empty page layer, and pageScroll is pointed at the new
        // scroller.
        pageHost.removeAllViews();
        LinearLayout c = Ui.page(this, pageHost, 900);
        pageScroll = (ScrollView) c.getParent();
        // The rebuild callback reads the offset when it runs, so rebuilding keeps the place; the
        // close callback returns to home.
        GameSettings.build(this, c, g, () -> page(g, pageScroll.getScrollY()), this::closeGame);
        // Posted because the new content has no height before layout, and scrolling earlier would
        // stay at the top.
        pageScroll.post(() -> pageScroll.scrollTo(0, scrollY));
    }

    private void closeGame() {
        // Both flags are cleared, so refresh() rebuilds no page afterwards.
        shown = null;
        settingsShown = false;
        pageHost.removeAllViews();
        pageHost.setVisibility(View.GONE);
        home.setVisibility(View.VISIBLE);
        refresh();
    }

    /** The saves tab or the storage tab of a game's page. */
    void gameTab(LinearLayout c, Game g, boolean saves) {
        // The saves tab returns after its card; the storage card is built only when saves is
        // false.
        LinearLayout card = Ui.add(c, Ui.card(this), 12);
        if (saves) {
            card.addView(Ui.small(this, "存档文件夹：" + Folders.save(this, g)));
            Ui.add(card, Ui.button(this, "备份存档", Ui.Kind.TONAL, v -> SaveUi.backup(this, g)), 12);
            Ui.add(card, Ui.button(this, "还原备份…", Ui.Kind.SOFT, v -> SaveUi.restoreList(this, g)), 8);
            Ui.add(card, Ui.button(this, "导入存档…", Ui.Kind.SOFT, v -> SaveUi.importPick(this, g)), 8);
            return;
        }
        card.addView(Ui.small(this, "游戏：" + g.gameDir + "\n包：" + g.packDir));
        Ui.add(card, Ui.button(this, "文件夹…", Ui.Kind.TONAL, v -> Folders.dialog(this, g)), 12);
        Ui.add(card, Ui.button(this, "重新准备…", Ui.Kind.SOFT, v -> Ondevice.prepare(this, new File(g.gameDir), true)), 8);
        Ui.add(card, Ui.button(this, "导出包…", Ui.Kind.SOFT, v -> PackUi.exportPick(this, g)), 8);
        Ui.add(card, Ui.button(this, "导入包…", Ui.Kind.SOFT, v -> PackUi.importPick(this, g)), 8);
        Ui.add(card, Ui.button(this, "从游戏库移除…", Ui.Kind.DANGER, v -> remove(g)), 16, Ui.wrap());
    }

    // ── the Settings page ───────────────────────────────────────────

    /** Shows the Settings page in place of the home screen. */
    void settings() {
        // The mirror of gameSettings: the game flag is cleared and the Settings flag set.
        shown = null;
        settingsShown = true;
        settingsPage(0);
        home.setVisibility(View.GONE);
        pageHost.setVisibility(View.VISIBLE);
    }

    /** The GPU driver, the defaults every game follows, and the app's own checks and upkeep. */
    private void settingsPage(int scrollY) {
        // Rebuilt after every change through again, which keeps the scroll offset.
        pageHost.removeAllViews();
        LinearLayout c = Ui.page(this, pageHost, 720);
        pageScroll = (ScrollView) c.getParent();
        c.addView(Ui.header(this, Ui.back(this, v -> closeGame()), "设置", null));
        Runnable again = () -> settingsPage(pageScroll.getScrollY());

        LinearLayout rows = settingsSection(c, "游戏默认", "游戏设置中没有单独选择的游戏都跟随这里。");
        // Index 0 means each game's own size; the Prefs window names follow, shifted by one.
        String[] windows = new String[Prefs.WINDOWS.length + 1];
        windows[0] = "各游戏自身的尺寸";
        System.arraycopy(Prefs.WINDOW_NAMES, 0, windows, 1, Prefs.WINDOW_NAMES.length);
        // With no stored default the row shows index 0. A stored size at WINDOWS[2] shows index 3,
        // and one missing from WINDOWS gives -1 + 1 = 0.
        boolean ownWindow = Prefs.of(this).contains("window");
        int window = ownWindow ? Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)) + 1 : 0;
        setting(rows, "🖼️", "分辨率", windows[Math.max(0, window)], v -> choose("分辨率", windows, window,
                w -> Prefs.window(this, w == 0 ? null : Prefs.WINDOWS[w - 1]), again));
        // Index 0 is -1, no limiter, and the Prefs caps follow. A current cap equal to none of
        // them leaves capAt at 0.
        int[] caps = new int[Prefs.FPS_CAPS.length + 1];
        String[] capNames = new String[caps.length];
        caps[0] = -1;
        System.arraycopy(Prefs.FPS_CAPS, 0, caps, 1, Prefs.FPS_CAPS.length);
        int capAt = 0;
        for (int i = 0; i < caps.length; i++) {
            capNames[i] = capLabel(caps[i]);
            if (caps[i] == Prefs.fpsCap(this)) capAt = i;
        }
        // Copied into a final local so the lambda can use it.
        int cap = capAt;
        setting(rows, "⏱️", "帧率上限", capNames[cap], v -> choose("帧率上限", capNames, cap,
                w -> Prefs.fpsCap(this, caps[w]), again));
        setting(rows, "📏", "动态分辨率", GameSettings.drsValue(Prefs.drs(this)), v -> DrsSlider.dialog(this, "",
                Prefs.drs(this), null, true, d -> Prefs.drsDefault(this, d), again));
        rows.addView(new Ui.Setting(this, "📳", "震动", null)
                .toggle(this, Prefs.rumble(this), (b, on) -> Prefs.rumbleDefault(this, on))
                .says("用手柄；没有手柄时用手机", "不振动").view);
        rows.addView(new Ui.Setting(this, "⚡", "使用大核", null)
                .toggle(this, Prefs.pinThreads(this), (b, on) -> Prefs.pinThreadsDefault(this, on))
                .says("让繁忙线程避开小核", "由安卓安排线程").view);
        setting(rows, "🅰️", "Xbox 按键标签", Prefs.xboxLabel(Prefs.xboxButtons(this)), v -> choose("Xbox 按键标签互换",
                Prefs.XBOX_NAMES, Prefs.xboxButtons(this), w -> Prefs.xboxButtonsDefault(this, w), again));
        setting(rows, "🕹️", "按键映射", PadMapUi.label(this, null), v -> PadMapUi.forDefault(this, again));
        // The FSR row shows the index of the current sharpness, but a pick stores the value
        // SHARPS[w], not the index.
        int upscaler = GameUpscaler.mode(this), sharp = GameUpscaler.sharpIndex(GameUpscaler.sharp(this));
        setting(rows, "🔍", "放大方式", GameUpscaler.MODES[upscaler], v -> choose("放大方式",
                GameUpscaler.MODES, upscaler, w -> GameUpscaler.modeDefault(this, w), again));
        setting(rows, "✨", "FSR 锐度", GameUpscaler.SHARP_NAMES[sharp], v -> choose("FSR 锐度",
                GameUpscaler.SHARP_NAMES, sharp, w -> GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[w]), again));

        rows = settingsSection(c, "应用", null);
        setting(rows, "🎮", "GPU 驱动", null, v -> GpuDriver.dialog(this, PICK_DRIVER));
        // Index 1 is automatic rotation, 0 is not; a pick saves w == 1.
        int rotation = Prefs.rotationAuto(this) ? 1 : 0;
        setting(rows, "🔄", "屏幕方向", Prefs.ROTATION_NAMES[rotation], v -> choose("屏幕方向",
                Prefs.ROTATION_NAMES, rotation, w -> Prefs.rotationAuto(this, w == 1), again));
        rows.addView(new Ui.Setting(this, "🧪", "测试者选项", null)
                .toggle(this, Prefs.testerRows(this), (b, on) -> Prefs.testerRows(this, on))
                .says("分辨率：窗口与 3D 画面可分开设置", "分辨率：只显示预设").view);
        String[] padLayouts = {"B 确认，A 返回", "A 确认，B 返回"};
        // The stored value is the index into the two labels.
        int padLayout = Prefs.panelPad(this);
        setting(rows, "🎛️", "游戏面板的手柄按键", padLayouts[padLayout], v -> choose("游戏面板的手柄按键",
                padLayouts, padLayout, w -> Prefs.panelPad(this, w), again));
        rows.addView(new Ui.Setting(this, "💡", "准备时屏幕常亮", null)
                .toggle(this, Prefs.keepScreenPreparing(this), (b, on) -> Prefs.keepScreenPreparing(this, on))
                .says("准备游戏时屏幕保持常亮", "按系统设置熄屏").view);
        rows.addView(new Ui.Setting(this, "🔌", "adb 控制", null)
                .toggle(this, Prefs.adbControl(this), (b, on) -> Prefs.adbControl(this, on))
                .says("接受 adb 启动时附带的控制参数", "忽略 adb 的控制参数").view);

        rows = settingsSection(c, "检查与维护", null);
        // Opened for a result, so onActivityResult can offer the driver dialog when the check asks
        // for it.
        setting(rows, "✅", "就绪检查", null, v -> startActivityForResult(
                new Intent(this, ReadinessActivity.class), ReadinessActivity.REQUEST));
        setting(rows, "🧩", "图形自检", null, v -> startActivity(new Intent(this, SelftestActivity.class)));
        setting(rows, "📤", "分享日志", null, v -> shareNewestLog());
        setting(rows, "🗂️", "存储", null, v -> StorageUi.dialog(this));
        pageScroll.post(() -> pageScroll.scrollTo(0, scrollY));
    }

    private LinearLayout settingsSection(LinearLayout c, String title, String info) {
        // The heading, then the list card, then the optional note below it; the card is returned
        // for the rows.
        Ui.add(c, Ui.section(this, title), 20);
        LinearLayout rows = Ui.add(c, Ui.listCard(this), 6);
        if (info != null) Ui.add(c, Ui.small(this, info), 6).setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        return rows;
    }

    private void setting(LinearLayout rows, String icon, String title, String value, View.OnClickListener open) {
        rows.addView(new Ui.Setting(this, icon, title, open).value(value).chevron(this).view);
    }

    /** One pick from a list; the page is built again after it. */
    private void choose(String title, String[] names, int checked, IntConsumer pick, Runnable after) {
        // A choice saves, closes and rebuilds the page; cancel changes nothing.
        new PadFocus.Builder(this).setTitle(title)
                .setSingleChoiceItems(names, checked, (d, w) -> {
                    pick.accept(w);
                    d.dismiss();
                    after.run();
                })
                .setNegativeButton("取消", null).show();
    }

    /** Shares the newest log, with its digest when there is one. */
    private void shareNewestLog() {
        File log = LogProvider.newest(this);
        if (log == null) { error("还没有日志。"); return; }
        // The digest is shared only when its file exists.
        File digest = ExitWatch.digestOf(log);
        shareLog(log, digest.isFile() ? digest : null);
    }

    // ── pickers, links and messages ─────────────────────────────────

    /** Opens the folder picker; the folder comes back as a File to the owner of req. */
    void pickFolder(int req, String title) {
        // The tree intent carries no title of its own, so the hint is shown as a toast.
        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), req);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ondevice sees every result first, cancelled ones included, and stops the rest when it
        // takes one.
        if (Ondevice.activityResult(this, req, res, data)) return;
        // The readiness screen answers with a result code, not a uri.
        if (req == ReadinessActivity.REQUEST) {
            if (res == ReadinessActivity.FIX_DRIVER) GpuDriver.dialog(this, PICK_DRIVER);
            return;
        }
        // A cancelled pick brings nothing.
        Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        // GameCopy gets the whole intent, not just the uri.
        if (GameCopy.activityResult(this, req, data)) return;
        if (SaveUi.documentResult(this, req, uri)) return;
        if (PackUi.documentResult(this, req, uri)) return;
        if (req == PICK_DRIVER) { GpuDriver.picked(this, uri); return; }
        if (req == PICK_NUP) { pickedNup(uri, null); return; }
        if (req == COPY_NUP) { GameCopy.copyNup(this, uri); return; }
        // relinking is cleared before use, so a second result cannot relink the same game.
        if (req == RELINK_NUP) {
            Game g = relinking;
            relinking = null;
            if (g != null) pickedNup(uri, g);
            return;
        }
        // Only these folder requests go on; any other code is dropped here.
        if (req != Folders.PICK_PACK && req != Folders.PICK_SAVE && req != PackUi.PICK_EXPORT
                && req != PackUi.PICK_IMPORT_DIR && req != PICK_PACK_FOR) return;
        // treeToPath returns null for a tree that is not on this phone's storage.
        String path = PathUtil.treeToPath(uri);
        if (path == null) {
            error("该文件夹不在这台手机的存储中（" + uri + "）。请从手机存储中选择。");
            return;
        }
        File dir = new File(path);
        // A folder outside app storage still needs all-files access before its path can be read.
        if (needAccess(dir)) return;
        // Folders gets the folder first; PackUi gets it only when Folders does not take it.
        if (req == PICK_PACK_FOR) packPicked(dir);
        else if (!Folders.activityResult(this, req, dir)) PackUi.activityResult(this, req, dir);
    }

    /** Shares a log, and its digest when there is one, read-only through LogProvider. */
    void shareLog(File log, File digest) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(LogProvider.uri(log));
        if (digest != null) uris.add(LogProvider.uri(digest));
        // One file goes out with ACTION_SEND, two with ACTION_SEND_MULTIPLE.
        Intent send = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The clip lists every uri, so the read grant covers the digest as well as the log.
        ClipData clip = ClipData.newRawUri(log.getName(), uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        send.setType("text/plain").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(clip);
        startActivity(Intent.createChooser(send, "分享日志"));
    }

    void openLink(String url) {
        try {
            // ACTION_VIEW with the parsed url; with no app to handle it the error says so.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            error("没有可以打开该链接的应用：" + url);
        }
    }

    void error(String message) {
        // Callbacks from worker threads may arrive after the activity has ended, and a dialog
        // cannot be shown on it then.
        if (isFinishing() || isDestroyed()) return;
        new PadFocus.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }
}
