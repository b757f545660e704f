/*
 * Robolectric tests that start at the home screen and click through a game's settings page, its
 * saves and storage tabs, and the global Settings page. After each step they check the stored
 * preferences, files, dialogs or started activities. start, find, idle, until, message, text and
 * dismissAll come from MainActivityTest. The helpers here locate views by exact visible text,
 * climb from a title to its row, and read dialogs through ShadowDialog's latest dialog. A click
 * that opens a dialog is therefore followed by latest() before anything else opens one. @Before
 * resets GameSettings.advancedOpen so each test starts with the advanced section closed.
 */
package dev.daltavik.android;

import static dev.daltavik.android.MainActivityTest.dismissAll;
import static dev.daltavik.android.MainActivityTest.find;
import static dev.daltavik.android.MainActivityTest.idle;
import static dev.daltavik.android.MainActivityTest.message;
import static dev.daltavik.android.MainActivityTest.start;
import static dev.daltavik.android.MainActivityTest.text;
import static dev.daltavik.android.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A game's page with its saves and storage tabs, and the Settings page, as reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * OOT reuses RecommendTest's title id, whose profile recommends the "performance" resolution,
     * as the second test checks.
     */
    private static final String TID = Dumps.TITLE, OOT = RecommendTest.OOT;
    private final Application app = RuntimeEnvironment.getApplication();
    private File phone;

    @Before
    public void phone() {
        phone = Home.phone();
        // The page keeps these across games in one process; each test starts as the app does.
        ReflectionHelpers.setStaticField(GameSettings.class, "advancedOpen", false);
    }

    @Test
    public void aSettingChangedOnThePageIsWhatTheLaunchReads() throws Exception {
        // used is 0 here; only the storage-tab test passes a nonzero value, which it checks
        // survives an import.
        bananza(new File(phone, "Games/Bananza"), 0);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = a.getWindow().getDecorView();
        find(root, "游戏设置").performClick();
        idle();
        // each advanced toggle changes the setting its title names
        ((View) exact(root, "高级").getParent()).performClick();
        // Each flip toggles once from the default: pin threads and RAM saver start off, and pause
        // on return starts on.
        flip(root, "使用大核");
        assertTrue(Prefs.pinThreads(app, TID));
        assertFalse(Prefs.ramSaver(app, TID));
        flip(root, "内存优化");
        assertTrue(Prefs.ramSaver(app, TID));
        flip(root, "返回时暂停");
        assertFalse(Prefs.pauseOnReturn(app, TID));
        // the frame cap of a paced game: 30 fps
        row(root, "帧率上限").performClick();
        AlertDialog cap = latest();
        assertEquals("帧率上限 · Bananza", shadowOf(cap).getTitle().toString());
        // On this per-game list item 4 is 30 fps; the global list below puts 30 fps at item 3, so
        // the two lists differ.
        shadowOf(cap).clickOnItem(4);
        idle();
        assertEquals(30, Prefs.paceCap(app, TID));
        assertTrue(shows(row(root, "帧率上限")).contains("30 fps"));
        // reset to defaults is offered without a recommendation and drops the game's own values
        exact(root, "恢复默认").performClick();
        // Reset asks for confirmation; the positive button drops the game's own frame cap and RAM
        // saver values.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Prefs.ownFpsCap(app, TID));
        assertFalse(Prefs.ramSaver(app, TID));
        // play from the page's head
        exact(root, "开始游戏").performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecommendationAppliedThenOverriddenAndTakenBack() throws Exception {
        // The dump and pack folders are never created; the page and its recommendation need only
        // the stored game.
        Game.put(app, new Game(OOT, "Ocarina", new File(app.getFilesDir(), "oot").getPath(),
                new File(app.getFilesDir(), "oot-pack").getPath()));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = a.getWindow().getDecorView();
        find(root, "游戏设置").performClick();
        idle();
        assertNotNull(exact(root, "推荐用于此手机"));
        assertEquals("performance", Prefs.resolutionChoice(app, OOT));
        // Before any change, no "可恢复" hint is shown.
        assertNull(find(root, "可恢复"));

        row(root, "分辨率").performClick();
        // radio returns the first RadioButton whose text contains "质量".
        radio(latest(), "质量").performClick();
        idle();
        assertEquals("quality", Prefs.resolutionChoice(app, OOT));
        assertNotNull(exact(root, "已改动"));
        assertNotNull(find(root, "点「推荐」可恢复"));

        exact(root, "推荐").performClick();
        AlertDialog ask = latest();
        assertTrue(shadowOf(ask).getTitle().toString().startsWith("使用推荐"));
        // Accepting the "使用推荐" dialog puts the resolution back to "performance" and removes the
        // "已改动" tag.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("performance", Prefs.resolutionChoice(app, OOT));
        assertNull(exact(root, "已改动"));
    }

    @Test
    public void aSaveBackedUpChangedAndRestoredButNotWhileTheGameRuns() throws Exception {
        Game g = bananza(new File(phone, "Games/Bananza"), 0);
        File slot = new File(Folders.save(app, g), "slot1.bin");
        Dumps.text(slot, "first");
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = tab(a, "存档");

        // While a SaveStore lock is held on the save folder, restore refuses with a message about
        // the game running. try-with-resources releases the lock before the backup steps.
        try (SaveStore.Lock playing = SaveStore.lock(Folders.save(app, g))) {
            exact(root, "还原备份…").performClick();
            assertTrue(message().contains("正在运行"));
            dismissAll();
        }

        exact(root, "备份存档").performClick();
        // The backup finishes off the main thread, so until polls for its message.
        until(() -> message() != null && message().contains("存档已备份"));
        dismissAll();
        Dumps.text(slot, "second");

        exact(root, "还原备份…").performClick();
        // Only one backup exists, so item 0 of the list is the one saved with "first".
        shadowOf(latest()).clickOnItem(0);
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits both for the old text and for SaveUi.busy to clear; read returns "" while the file
        // is missing during the swap.
        until(() -> read(slot).equals("first") && !SaveUi.busy(TID));
        // the save it replaced was backed up first
        File[] before = SaveUi.target(a, g).listFiles((d, n) -> n.endsWith(SaveStore.BEFORE_RESTORE));
        assertEquals(1, before.length);
        assertEquals("second", read(new File(before[0], "main/slot1.bin")));
    }

    @Test
    public void aSaveExportedAsAVerifiedZipAndImportedButNotFromAnyZip() throws Exception {
        // a copy in the app's storage hands its backups out as a .zip
        Game g = bananza(new File(AppStorage.root(app), "games/Bananza"), 0);
        File slot = new File(Folders.save(app, g), "slot1.bin");
        Dumps.text(slot, "first");
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = tab(a, "存档");

        File zip = new File(app.getCacheDir(), "save.zip");
        exact(root, "备份存档").performClick();
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The picker result is a file Uri into the cache folder, so the exported zip can be read
        // back by path.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        until(() -> message() != null && message().contains("已逐文件校验"));
        dismissAll();

        Dumps.text(slot, "second");
        importZip(a, root, zip);
        // A valid export opens a confirm dialog mentioning "还原"; accepting it brings back "first".
        until(() -> message() != null && message().contains("还原"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> read(slot).equals("first") && !SaveUi.busy(TID));

        File notes = new File(app.getCacheDir(), "notes.zip");
        // notes.zip holds plain text, not a zip; the import reports "未导入" and the slot stays
        // "first".
        Dumps.text(notes, "not a backup");
        importZip(a, root, notes);
        until(() -> message() != null && message().contains("未导入"));
        assertEquals("first", read(slot));
    }

    @Test
    public void thePackExportedAndImportedFromTheStorageTab() throws Exception {
        Game g = bananza(new File(phone, "Games/Bananza"), 1234);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = tab(a, "存储");
        assertNotNull(exact(root, "重新准备…"));

        exact(root, "导出包…").performClick();
        Intent tree = shadowOf(a).getNextStartedActivityForResult().intent;
        // The tree Uri "primary:Exports" lands in the phone folder's Exports directory, which is
        // listed right after.
        shadowOf(a).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:Exports")));
        until(() -> message() != null && message().contains("包已导出"));
        dismissAll();
        File[] zips = new File(phone, "Exports").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);

        exact(root, "导入包…").performClick();
        // Item 0 of the import choice leads to a document picker, answered with the exported zip
        // by its document Uri.
        shadowOf(latest()).clickOnItem(0);
        idle();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(EXTERNAL, "primary:Exports/" + zips[0].getName())));
        until(() -> message() != null && message().contains("包已导入"));
        assertTrue(message().contains("65883461079b"));
        Game now = Game.load(app).get(0);
        // After import the game's packDir is the app-storage pack for TID and its used count is
        // still 1234. The old pack's pack.tsv is still present, so import copies rather than
        // moves.
        assertEquals(AppStorage.pack(app, TID).getPath(), now.packDir);
        assertEquals(1234, now.used);
        assertNotNull(Pack.read(new File(now.packDir)));
        assertTrue(new File(g.packDir, "pack.tsv").isFile());

        // Removed from its own page: the home screen comes back without it.
        exact(root, "从游戏库移除…").performClick();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Game.load(app).isEmpty());
        // With the only game removed, no "存储" tab text is left on screen.
        assertNull(exact(root, "存储"));
    }

    @Test
    public void aGlobalDefaultChangedOnTheSettingsPageReachesEveryGameWithoutItsOwn() throws Exception {
        // Kart is not in the library; the global defaults are read for any title id without its
        // own values.
        String kart = "0400C3F00006E000";
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = settings(a);
        // Vibration is on by default, so one flip turns it off for kart.
        flip(root, "震动");
        assertFalse(Prefs.rumble(app, kart));
        row(root, "帧率上限").performClick();
        shadowOf(latest()).clickOnItem(3);
        idle();
        assertEquals(30, Prefs.fpsCap(app, kart));
        assertTrue(shows(row(root, "帧率上限")).contains("30 fps"));
        row(root, "分辨率").performClick();
        // Item 4 of the global resolution list is the 1280x720 window.
        shadowOf(latest()).clickOnItem(4);
        idle();
        assertEquals("1280x720", Prefs.gameWindow(app, kart));
        row(root, "游戏面板的手柄按键").performClick();
        shadowOf(latest()).clickOnItem(1);
        idle();
        assertEquals(1, Prefs.panelPad(app));

        // the readiness check asks for a driver: the driver dialog opens
        row(root, "就绪检查").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReadinessActivity.REQUEST, check.requestCode);
        // Answering the readiness request with FIX_DRIVER opens the GPU driver dialog instead of
        // returning quietly.
        shadowOf(a).receiveResult(check.intent, ReadinessActivity.FIX_DRIVER, null);
        assertTrue(text(latest()).contains("GPU 驱动"));
        dismissAll();

        // the newest log goes out with its digest
        Dumps.text(new File(LogProvider.dir(app), "run.log"), "log");
        // The digest file sits next to the log under the name ExitWatch.digestOf gives, and the
        // share carries both streams, hence two.
        Dumps.text(ExitWatch.digestOf(new File(LogProvider.dir(app), "run.log")), "digest");
        row(root, "分享日志").performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());

        row(root, "存储").performClick();
        // The storage dialog appears asynchronously, so until waits for an AlertDialog titled
        // "存储".
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "存储".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        dismissAll();
        a.onBackPressed();
        idle();
        assertNotNull(exact(root, "添加游戏"));
    }

    @Test
    public void theUpscalerDefaultsReachAGameWithoutItsOwnChoiceAndTheSelfTestStarts() throws Exception {
        bananza(new File(phone, "Games/Bananza"), 0);
        String kart = "0400C3F00006E000";
        // Kart gets its own upscaler mode 3 before the global default changes, so it must keep
        // that mode.
        GameUpscaler.mode(app, kart, 3);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = settings(a);
        row(root, "放大方式").performClick();
        // The list item index is MODE_FSR itself, so the dialog's order matches
        // GameUpscaler.MODES.
        shadowOf(latest()).clickOnItem(GameUpscaler.MODE_FSR);
        idle();
        row(root, "FSR 锐度").performClick();
        // Item 4 of the sharpness list is 0.0, written as DM_VK_FSR_SHARP=0.0 and shown as "最强".
        shadowOf(latest()).clickOnItem(4);
        idle();
        assertTrue(GameUpscaler.lines(app, TID).containsAll(List.of("DM_VK_FSR=1", "DM_VK_FSR_SHARP=0.0")));
        // a game with its own upscaler keeps it
        assertTrue(GameUpscaler.lines(app, kart).containsAll(List.of("DM_VK_NDSR=0", "DM_VK_FSR=0")));

        row(root, "图形自检").performClick();
        assertEquals(SelftestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        a.onBackPressed();
        idle();
        find(root, "游戏设置").performClick();
        idle();
        assertTrue(shows(row(root, "放大方式")).contains(GameUpscaler.MODES[GameUpscaler.MODE_FSR]));
        assertTrue(shows(row(root, "FSR 锐度")).contains("最强"));
    }

    @Test
    public void aDriverZipInstalledAndChosenButNotOneWithoutItsLibrary() throws Exception {
        bananza(new File(phone, "Games/Bananza"), 0);
        driverZip(new File(MainActivityTest.Picks.root, "turnip.zip"), true);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = settings(a);
        row(root, "GPU 驱动").performClick();
        // The first driver dialog's positive button leads to the install dialog, whose item 0
        // opens a document picker.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog install = latest();
        shadowOf(install).clickOnItem(0);
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MainActivityTest.Picks.doc("turnip.zip")));
        // Installation runs off the main thread; until waits until a driver is selected.
        until(() -> GpuDriver.selected(app) != null);
        assertEquals("Turnip (v1)", GpuDriver.selected(app).label());

        // a zip dropped in the app's folder whose meta.json names a library it lacks
        driverZip(new File(GpuDriver.zipFolder(app), "broken.zip"), false);
        row(root, "GPU 驱动").performClick();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(latest()).clickOnItem(0);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("未安装 GPU 驱动"));
        assertEquals(1, GpuDriver.installed(app).size());

        // this game chooses the system's driver, the others keep Turnip
        a.onBackPressed();
        idle();
        find(root, "游戏设置").performClick();
        idle();
        row(root, "GPU 驱动").performClick();
        // Item 1 of the per-game driver list is the system driver: the game's selection becomes
        // null, and the other title still resolves to Turnip.
        shadowOf(latest()).clickOnItem(1);
        idle();
        assertNull(GpuDriver.selected(app, TID));
        assertTrue(shows(row(root, "GPU 驱动")).contains("\n系统\n"));
        assertNotNull(GpuDriver.selected(app, "0400C3F00006E000"));
    }

    @Test
    public void everyRowOfEveryPageOpensItsDialog() throws Exception {
        // Opening advanced up front lets every advanced row be clicked as well.
        ReflectionHelpers.setStaticField(GameSettings.class, "advancedOpen", true);
        // One library entry per known profile, with folders that do not exist; only the pages are
        // opened.
        for (Profile p : Profile.all())
            Game.put(app, new Game(p.titleId, p.name, new File(app.getFilesDir(), p.titleId).getPath(),
                    new File(app.getFilesDir(), p.titleId + "-pack").getPath()));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = a.getWindow().getDecorView();
        for (Game g : Game.load(app)) {
            GameSettings.open(a, g);
            idle();
            for (String tab : new String[] {"性能", "游戏"}) {
                exact(root, tab).performClick();
                idle();
                // Each of the two tabs of every game must show at least one row, and each row must
                // open something.
                assertTrue(g.name, openEach(root) > 0);
            }
        }
        a.onBackPressed();
        assertTrue(openEach(settings(a)) > 0);
    }

    // ── steps through the pages ─────────────────────────────────────

    private static final String EXTERNAL = "com.android.externalstorage.documents";

    private Game bananza(File dir, long used) throws Exception {
        // Dumps.dump creates a dump for TID under dir, and the pack is made in its android-pack
        // folder. Game.put returns the game as stored.
        File dump = Dumps.dump(dir, TID);
        return Game.put(app, new Game(TID, "Bananza", dump.getPath(),
                Dumps.pack(new File(dump, "android-pack")).getPath(), used));
    }

    /** Opens the only game's page on the given tab. */
    private static View tab(MainActivity a, String name) {
        View root = a.getWindow().getDecorView();
        find(root, "游戏设置").performClick();
        idle();
        exact(root, name).performClick();
        idle();
        return root;
    }

    private static View settings(MainActivity a) {
        View root = a.getWindow().getDecorView();
        exact(root, "设置").performClick();
        idle();
        return root;
    }

    private static void importZip(MainActivity a, View root, File zip) {
        exact(root, "导入存档…").performClick();
        shadowOf(latest()).clickOnItem(0);
        idle();
        // Item 0 of the import choice starts a document picker, answered with the given file's
        // Uri.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    /** Clicks every settings row shown and checks that each opens a dialog or a screen. */
    private int openEach(View root) {
        List<View> rows = new ArrayList<>();
        rows(root, rows);
        for (View r : rows) {
            // A row counts as opening a dialog only if the latest dialog changed and is showing.
            // getNextStartedActivity removes a started screen, so it cannot count for the next
            // row.
            Dialog before = ShadowDialog.getLatestDialog();
            r.performClick();
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            boolean shown = d != before && d != null && d.isShowing();
            assertTrue(shows(r), shown || shadowOf(app).getNextStartedActivity() != null);
            if (shown) d.dismiss();
        }
        dismissAll();
        // Returns how many rows were clicked, so callers can assert the page had any.
        return rows.size();
    }

    /** The Ui.Setting rows that open something: icon, texts and a chevron. */
    private static void rows(View v, List<View> out) {
        // Hidden views and everything under them are skipped. A match is a clickable LinearLayout
        // of exactly three children, a LinearLayout of texts at index 1 and an ImageView at index
        // 2; it is not searched further.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof LinearLayout && v.hasOnClickListeners() && ((ViewGroup) v).getChildCount() == 3
                && ((ViewGroup) v).getChildAt(1) instanceof LinearLayout && ((ViewGroup) v).getChildAt(2) instanceof ImageView) {
            out.add(v);
            return;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown text view whose text is s, or null. */
    private static TextView exact(View v, String s) {
        // Like find, but a hidden view hides its whole subtree; the first visible exact match in
        // pre-order is returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = exact(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** A settings row by its title: the title sits in the title line, in the texts, in the row. */
    private static ViewGroup row(View root, String title) {
        // exact returns null when the title is not shown, so this throws NullPointerException.
        return (ViewGroup) exact(root, title).getParent().getParent().getParent();
    }

    private static void flip(View root, String title) {
        ViewGroup r = row(root, title);
        ((Switch) r.getChildAt(r.getChildCount() - 1)).performClick();
        idle();
    }

    private static RadioButton radio(Dialog d, String prefix) {
        List<View> all = new ArrayList<>();
        // findViewsWithText matches text that contains prefix, ignoring case. Only a RadioButton
        // is returned, and none found fails the test with the prefix as message.
        d.getWindow().getDecorView().findViewsWithText((ArrayList<View>) all, prefix, View.FIND_VIEWS_WITH_TEXT);
        for (View v : all) if (v instanceof RadioButton) return (RadioButton) v;
        throw new AssertionError(prefix);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String shows(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Each visible TextView's text is followed by '\n', so "\n系统\n" matches a whole line. Only
        // the view's own visibility is checked, not its parents'.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** A file's text; "" while it is missing, as during a restore's swap. */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** A driver zip: meta.json naming libvulkan_turnip.so, with that library or without it. */
    private static void driverZip(File f, boolean withLibrary) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("meta.json"));
            // meta.json always names libvulkan_turnip.so; only withLibrary decides whether the zip
            // also holds that file, here 64 zero bytes.
            z.write(("{\"name\":\"Turnip\",\"driverVersion\":\"v1\",\"vendor\":\"Mesa\","
                    + "\"libraryName\":\"libvulkan_turnip.so\"}").getBytes(StandardCharsets.UTF_8));
            if (withLibrary) {
                z.putNextEntry(new ZipEntry("libvulkan_turnip.so"));
                z.write(new byte[64]);
            }
        }
    }
}
