/*
 * Drives MainActivity under Robolectric the way the host would. Home.phone prepares storage and
 * the Picks provider before each test, and each test seeds games, jobs or exit records through the
 * app's own classes before starting the screen. Picker requests are then answered with
 * receiveResult. Work the screen hands to other threads is awaited with until, which sleeps and
 * drains the main looper until a condition holds; idle alone only runs what is already posted.
 * Views and dialogs are found by the text they show, and nup builds a single packed game file for
 * the tests that pick a file instead of a folder.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The home screen as the host starts it, with picker results delivered as the host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set anew before each test from the Robolectric application; game lists, started activities
     * and app-op changes all go through it.
     */
    private Application app;
    /** The phone's own storage, where picked folders of the external-storage provider live. */
    private File phone;

    /**
     * Must run before anything touches storage or Picks, because Home.phone registers the external
     * directory, the free-space figures, the Picks provider and its root.
     */
    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        phone = Home.phone();
    }

    @Test
    public void homeListsTheLibraryAndOpensAGamesPageAndFolders() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(), Dumps.pack(new File(dump, "android-pack")).getPath()));
        // a stored entry without its pack is passed over, not the entries after it
        SharedPreferences games = Prefs.open(app, "games");
        // substring(1) drops the opening bracket of the list Game.put just stored, so the
        // hand-written entry becomes its first element: "[{A}]" becomes "[{Old},{A}]". This relies
        // on the stored list already holding an entry.
        games.edit().putString("list", "[{\"title_id\":\"" + Dumps.TITLE + "\",\"name\":\"Old\",\"game\":\"/gone\"},"
                + games.getString("list", "[]").substring(1)).commit();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "Bananza"));
        assertNotNull(find(root, "开始游戏"));

        // idle runs whatever the click posted to the main looper before the page is searched for
        // its contents.
        find(root, "游戏设置").performClick();
        idle();
        assertNotNull(find(root, "性能"));
        // R1 steps to the storage tab, which is the screen's own; its folders sheet is Folders'
        for (int i = 0; i < 3; i++) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        idle();
        find(root, "文件夹…").performClick();
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("包与着色器文件夹"));
        ShadowDialog.getLatestDialog().dismiss();
        // Back goes in as a down and an up event; it must close the settings page and leave the
        // activity running rather than finishing it.
        back(a);
        assertNull(find(root, "性能"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aListedGamesPreparationTakesThePlaceOfItsCard() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        // The job is built from the real dump check and a hand-made pack, saved to its file and
        // remembered, so the home screen finds it on start.
        Job j = Job.create(DumpCheck.check(dump, false), Dumps.pack(new File(dump, "android-pack")));
        j.save();
        Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(), j.pack().getPath()));
        Job.remember(app, j.file);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "可以准备"));
        assertNull(find(root, "游戏设置"));
        // the job forgotten, the game's own card is back
        Job.remember(app, null);
        // Forgetting the job only changes stored state; advancing the main looper's clock one
        // second runs any work the screen scheduled in that time, after which the cards must have
        // swapped back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(find(root, "可以准备"));
        assertNotNull(find(root, "游戏设置"));
    }

    @Test
    public void aPickedDumpFolderIsCheckedAndItsGameListed() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Dumps.pack(new File(dump, "android-pack"));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // Item 0 of the add-game menu asks for a folder, so the next started activity must be a
        // tree picker.
        addGame(a, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // a folder of another provider has no path on the phone
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Picks.tree("Games")));
        assertTrue(message().contains("不在这台手机的存储中"));

        // A "primary:" tree id of the external-storage provider maps onto the phone's primary
        // storage, so this pick resolves to the dump written above; the check runs off the main
        // thread, hence until.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/Bananza")));
        until(() -> !Game.load(app).isEmpty());
        assertEquals(dump.getPath(), Game.load(app).get(0).gameDir);
        idle();
        assertNotNull(find(a.getWindow().getDecorView(), "Hand Pack"));
    }

    @Test
    public void aFolderCopiedIntoTheAppIsListedAndACancelledPickDoesNothing() throws Exception {
        File dump = Dumps.dump(new File(Picks.root, "Bananza"), Dumps.TITLE);
        Dumps.pack(new File(dump, "android-pack"));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // Item 2 asks for a folder of any provider; the one picked here lives in Picks, which has
        // no path on the phone, so the game ends up as a copy inside AppStorage.root.
        addGame(a, 2);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled result carries no data intent, and the screen must show no dialog for it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(message());

        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Picks.tree("Bananza")));
        until(() -> !Game.load(app).isEmpty());
        Game g = Game.load(app).get(0);
        assertTrue(CopyPlan.isCopy(AppStorage.root(app), g.gameDir));
        assertTrue(new File(g.gameDir, "base/exefs/main").isFile());

        // removed: the pack that lay beside the game goes with the copy, and the notice says so
        a.remove(g);
        // The removal notice is checked word for word, paths included, before its positive button
        // confirms it; deletion then runs in the background, so the test waits for the copy folder
        // to disappear.
        assertTrue(message().contains("已删除：应用内的副本（" + g.gameDir + "）与其中的包（" + g.packDir + "）"));
        assertTrue(message().contains("已保留：存档。"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !new File(g.gameDir).exists());
    }

    @Test
    public void aPickedNupIsUsedInPlaceAndPickedAgainWhenGone() throws Exception {
        // The .nup is built from a dump in the cache and written under Picks.root, so it exists
        // only as a Picks document and never as a folder on the phone's storage.
        File picked = nup(Dumps.dump(new File(app.getCacheDir(), "d"), Dumps.TITLE), new File(Picks.root, "Bananza.nup"));
        Dumps.pack(AppStorage.pack(app, Dumps.TITLE));
        // All-files access is withdrawn before the screen starts, to show that a game picked as a
        // single document needs none.
        setAccess(false);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        addGame(a, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Picks.doc("Bananza.nup")));
        until(() -> !Game.load(app).isEmpty());
        Game g = Game.load(app).get(0);
        // The game folder remembers the document URI it was picked from, the picked name can be
        // looked up again, and the title id read from it matches the dump's.
        assertEquals(Picks.doc("Bananza.nup").toString(), PickedNup.uriOf(app, new File(g.gameDir)));
        assertNotNull(PickedNup.byName(app, "Bananza.nup"));
        assertEquals(Dumps.TITLE, Pack.titleIdOf(new File(g.gameDir)));
        idle();
        dismissAll();

        // without all-files access it plays all the same
        a.launch(g);
        assertEquals(g.gameDir, shadowOf(app).getNextStartedActivity().getStringExtra("game"));

        // the picked file is gone: the launch asks for it again; another game's file is refused
        File moved = new File(Picks.root, "moved.nup");
        // Renaming changes the file's Picks document id, so the stored URI no longer opens and
        // PickedNup.problem reports it.
        assertTrue(picked.renameTo(moved));
        assertNotNull(PickedNup.problem(app, new File(g.gameDir)));
        a.launch(g);
        AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(GameFile.goneText("Bananza.nup"), shadowOf(lost).getMessage().toString());
        lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        // The replacement file carries a different title id, so the pick must be refused with a
        // dialog and the game keep its problem.
        nup(Dumps.dump(new File(app.getCacheDir(), "other"), "0400C3F00006E000"), new File(Picks.root, "Other.nup"));
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, new Intent().setData(Picks.doc("Other.nup")));
        until(() -> message() != null && message().contains("另一个游戏"));
        assertNotNull(PickedNup.problem(app, new File(g.gameDir)));

        a.launch(g);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        again = shadowOf(a).getNextStartedActivityForResult().intent;
        // Picking the renamed file under its new id is accepted: the list still holds one game and
        // its problem clears.
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, new Intent().setData(Picks.doc("moved.nup")));
        until(() -> PickedNup.byName(app, "moved.nup") != null);
        assertEquals(1, Game.load(app).size());
        assertNull(PickedNup.problem(app, new File(Game.load(app).get(0).gameDir)));
    }

    @Test
    public void launchStartsTheGameOnlyAfterItsChecks() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        File pack = Dumps.pack(new File(dump, "android-pack"));
        Game g = Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(), pack.getPath()));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        find(a.getWindow().getDecorView(), "开始游戏").performClick();
        // getNextStartedActivity consumes the intent, so the later null checks see only launches
        // made after this one.
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Dumps.TITLE, game.getStringExtra("title_id"));
        assertEquals(pack.getPath(), game.getStringExtra("pack"));
        // A successful launch also stamps the game's used field in the stored list.
        assertTrue(Game.load(app).get(0).used > 0);

        // a pack whose code is missing a module key does not start
        assertTrue(new File(pack, "sdk.android.key").delete());
        a.launch(g);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("sdk.android.key"));

        // a game on the phone's storage needs all-files access
        setAccess(false);
        a.launch(g);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("所有文件访问权限"));
    }

    @Test
    public void resultsAndExtrasReachTheirOwners() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        // a frontend's game that is not ready goes to the preparation check
        MainActivity a = start(new Intent().putExtra("frontend_game", dump.getPath()));
        // Depending on how fast the background check ends, either a dialog or a view mentioning 准备
        // shows first, so both count.
        until(() -> message() != null || find(a.getWindow().getDecorView(), "准备") != null);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("准备"));
        dismissAll();

        // the readiness check asks for a driver
        a.startActivityForResult(new Intent(a, ReadinessActivity.class), ReadinessActivity.REQUEST);
        // The FIX_DRIVER result code is delivered with no data, as the host would return
        // ReadinessActivity's answer.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, ReadinessActivity.FIX_DRIVER, null);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("GPU 驱动"));
        dismissAll();

        // adb extras count only when Settings allow adb control
        Intent adb = new Intent().putExtra("gpu_driver", "none");
        // The first delivery must not produce the driver toast; after Prefs.adbControl the same
        // intent does, and the toast names system for the value "none".
        a.onNewIntent(adb);
        idle();
        assertFalse("GPU 驱动：system".equals(ShadowToast.getTextOfLatestToast()));
        Prefs.adbControl(app, true);
        a.onNewIntent(adb);
        idle();
        assertEquals("GPU 驱动：system", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnexpectedEndIsToldOnReturnAndItsLogShared() throws Exception {
        // The log goes into LogProvider.dir, and the exit record names it by file name along with
        // a process id and state, so the screen reports an unexpected end on start and can share
        // that log.
        File log = new File(LogProvider.dir(app), "run.log");
        Files.write(log.toPath(), "CRASH sig=11\n".getBytes(StandardCharsets.UTF_8));
        Files.write(ExitWatch.record(app).toPath(), ("v=1\ntitle=" + Dumps.TITLE
                + "\nname=Bananza\npid=4242\nstate=native\nlog=run.log\n").getBytes(StandardCharsets.UTF_8));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(d).contains("游戏意外停止"));
        // The neutral button shares the log, and the chooser wraps the send intent.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The send intent may carry one stream or a list of them, so both forms are read.
        if (stream == null) stream = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(0);
        assertEquals(LogProvider.uri(log), stream);
        // The read grant lets the receiving app open the log through LogProvider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ── the host's part ─────────────────────────────────────────────

    static MainActivity start(Intent intent) {
        // setup runs create, start, resume and the first layout; the idle afterwards flushes what
        // those posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Sets the app-op behind all-files access for this app's uid and package; MODE_ERRORED is how
     * the tests take access away.
     */
    private void setAccess(boolean on) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks the add-game button, then the given item of the dialog it opens; the picker intent
     * that follows is left for the caller to answer.
     */
    private void addGame(MainActivity a, int item) {
        find(a.getWindow().getDecorView(), "添加游戏").performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Runs only what is already due on the main looper and does not wait for other threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work made the condition true. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds with a 50 ms sleep each, about 10 s; every round drains the main
        // looper so callbacks posted by background threads run. If the condition never holds, the
        // final assert fails with no message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void dismissAll() {
        // Dismisses every dialog shown so far, not only the newest, so later message() calls start
        // clean.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
    }

    /** The message of the newest dialog, or null. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed newest dialog counts as none, so a test can wait for a new one with
        // message() != null.
        return d == null || !d.isShowing() ? null : text(d);
    }

    static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Depth-first, one line per TextView, without checking visibility, so hidden text is
        // included.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown view whose text or description holds s, or null. */
    static View find(View v, String s) {
        // A view that is not VISIBLE hides its whole subtree; matching is by substring, and the
        // first match in depth-first order wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        // TextViews match on their text, other views on their content description.
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (t != null && t.toString().contains(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** The document provider files are picked from (Downloads, a cloud drive): ids are paths under root. */
    public static final class Picks extends ContentProvider {
        /**
         * root is static, set by Home.phone before the provider is created, and shared by every
         * query; document ids are paths relative to it.
         */
        static final String AUTHORITY = "picks.test";
        static File root;

        static Uri doc(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }

        static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id); }

        /**
         * Child-listing URIs built on a tree end in tree, id, document, id, children, so the id is
         * the second-to-last segment; any other URI names its file in the last segment and gets
         * one row, or none when the file does not exist.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            List<String> seg = uri.getPathSegments();
            boolean children = seg.get(seg.size() - 1).equals("children");
            File f = new File(root, seg.get(seg.size() - (children ? 2 : 1)));
            File[] rows = children ? f.listFiles() : f.exists() ? new File[] {f} : new File[0];
            MatrixCursor c = new MatrixCursor(cols);
            for (File r : rows) {
                Object[] row = new Object[cols.length];
                // Columns are filled by name, and any column other than document_id, _display_name
                // and mime_type gets the file's length, which serves a size column.
                for (int i = 0; i < cols.length; i++)
                    row[i] = cols[i].equals("document_id") ? root.toPath().relativize(r.toPath()).toString()
                            : cols[i].equals("_display_name") ? r.getName()
                            : cols[i].equals("mime_type") ? (r.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                            : "application/octet-stream") : (Object) r.length();
                c.addRow(row);
            }
            return c;
        }

        /**
         * Opens only plain files, always read-only whatever mode is asked.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            List<String> seg = uri.getPathSegments();
            File f = new File(root, seg.get(seg.size() - 1));
            if (!f.isFile()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a dump's base/ as a .nup of one base package (Nup.java's format: header, TOC with the
     * package, dir and file tables, child lists and names, then the raw file data).
     */
    static File nup(File dump, File out) throws IOException {
        File base = new File(dump, "base");
        // dirs grows while it is walked, so it ends in breadth-first order with base at index 0;
        // files are then taken folder by folder in that same order, which fixes every index
        // written below.
        List<File> dirs = new ArrayList<>(List.of(base)), files = new ArrayList<>();
        for (int i = 0; i < dirs.size(); i++)
            for (File c : sorted(dirs.get(i))) if (c.isDirectory()) dirs.add(c);
        for (File d : dirs) for (File c : sorted(d)) if (c.isFile()) files.add(c);
        // The TOC holds a 112-byte fixed part, a 24-byte entry per folder and an 80-byte entry per
        // file, then one 4-byte child index per child. Every folder but base is some folder's
        // child, and so is every file, giving nd - 1 + nf of them. With base holding one file:
        // tables = 112 + 24 + 80 = 216, and the buffer is 220 bytes.
        int nd = dirs.size(), nf = files.size(), tables = 112 + 24 * nd + 80 * nf;
        ByteBuffer toc = le(tables + 4 * (nd - 1 + nf));
        ByteArrayOutputStream pool = new ByteArrayOutputStream(), blobs = new ByteArrayOutputStream();
        // Child lists are appended from the end of the tables with relative puts, while entries
        // use absolute puts, so the two never overlap.
        toc.position(tables);
        for (int i = 0; i < nd; i++) {
            File[] cs = sorted(dirs.get(i));
            // pool.size() is read before name() appends, so each entry stores its name's offset
            // and then its byte length, and base gets an empty name. The third field is the first
            // child's position in 4-byte slots past the tables.
            toc.putInt(112 + 24 * i, pool.size()).putInt(116 + 24 * i, name(pool, i == 0 ? "" : dirs.get(i).getName()))
                    .putInt(120 + 24 * i, (toc.position() - tables) / 4).putInt(124 + 24 * i, cs.length);
            // A child folder is written as its folder index and a file as nd plus its file index,
            // so one number range covers both.
            for (File c : cs) toc.putInt(c.isDirectory() ? dirs.indexOf(c) : nd + files.indexOf(c));
        }
        for (int i = 0; i < nf; i++) {
            int at = 112 + 24 * nd + 80 * i;
            toc.putInt(at, pool.size()).putInt(at + 4, name(pool, files.get(i).getName()));
        }
        // File data starts after the 128-byte header, the TOC and the name pool, rounded up to a
        // multiple of 16: with a 220-byte TOC and a 1-byte pool, 349 becomes 352.
        long blobOff = (128 + toc.capacity() + pool.size() + 15) & ~15L;
        for (int i = 0; i < nf; i++) {
            byte[] b = Files.readAllBytes(files.get(i).toPath());
            int at = 112 + 24 * nd + 80 * i;
            // Each file entry gets its size, its absolute offset in the output, the size again,
            // and the SHA-256 of its bytes at offset 32.
            toc.putLong(at + 8, b.length).putLong(at + 16, blobOff + blobs.size()).putLong(at + 24, b.length)
                    .put(at + 32, sha(b));
            blobs.write(b);
        }
        toc.put(0, "TOC".getBytes()).put(3, (byte) 1).putInt(4, 1).putLong(8, nd).putLong(16, nf)
                .putLong(24, toc.capacity()).putLong(32, pool.size());
        // The title id is parsed as unsigned hex, so ids with the top bit set still fit a long; a
        // missing exefs or romfs folder is written as index -1.
        toc.putLong(48, Long.parseUnsignedLong(Pack.titleIdOf(dump), 16))
                .putInt(60, dirs.indexOf(new File(base, "exefs"))).putInt(64, dirs.indexOf(new File(base, "romfs")));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(toc.array());
        all.write(pool.toByteArray());
        byte[] tocBytes = all.toByteArray();
        ByteBuffer head = le(128);
        // The header points at the TOC right after itself at offset 128 and gives its length and
        // SHA-256, name pool included, followed by the start and end of the file data.
        head.put("NUP".getBytes()).put((byte) 1).putShort((short) 128).putShort((short) 0).putLong(128)
                .putLong(tocBytes.length).put(sha(tocBytes)).putLong(blobOff).putLong(blobOff + blobs.size()).putInt(1);
        all.reset();
        all.write(head.array());
        all.write(tocBytes);
        // Zero padding fills the gap up to blobOff, so the data offsets written in the TOC match
        // the output.
        all.write(new byte[(int) (blobOff - 128 - tocBytes.length)]);
        all.write(blobs.toByteArray());
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), all.toByteArray());
        return out;
    }

    /**
     * Sorting makes the order of folders and files, and so every index in the output, independent
     * of listFiles order; d must be a folder, since listFiles returns null otherwise.
     */
    private static File[] sorted(File d) {
        File[] cs = d.listFiles();
        Arrays.sort(cs);
        return cs;
    }

    /**
     * Returns the name's length in UTF-8 bytes, not characters, which is what the entries store.
     */
    private static int name(ByteArrayOutputStream pool, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        pool.write(b, 0, b.length);
        return b.length;
    }

    /**
     * The buffer starts zero-filled and little-endian, so any field never written reads as 0.
     */
    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is only rethrown
     * unchecked.
     */
    private static byte[] sha(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
