/*
 * Robolectric tests of how games reach FrontendLaunch from outside the app. Each test lays out
 * dumps, packs and library entries on disk, hands an intent to deliver, which resolves it through
 * the manifest as the system would, and then reads the next started activity, the dialog's message
 * or a toast. A launch ends in a GameActivity start with the game's extras, a trip to
 * MainActivity, or a failure dialog whose dismissal finishes it. The last tests cover pinned
 * shortcuts and the return to a game whose :game process is still listed, including hiding home's
 * recents card. Started activities, dialogs and toasts are shadow state shared across steps, so
 * each check consumes what the step before it produced.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dev.daltavik.android.MainActivityTest.find;
import static dev.daltavik.android.MainActivityTest.idle;
import static dev.daltavik.android.MainActivityTest.message;
import static dev.daltavik.android.MainActivityTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Games started from other launchers and from pinned shortcuts, with the intents the host delivers. */
@RunWith(RobolectricTestRunner.class)
public class FrontendLaunchTest {
    /**
     * Authority of the phone's external storage documents provider, used to build document URIs
     * for files under the phone root.
     */
    private static final String PHONE_DOCS = "com.android.externalstorage.documents";
    private Application app;
    private File phone;

    /**
     * Runs before each test, so every test places its games under the same phone root.
     */
    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        phone = Home.phone();
    }

    @Test
    public void aSentGameStartsWhenReadyAndGoesHomeWhenNot() throws Exception {
        // a .nup of the phone's storage as its documents provider names it, with no pack yet
        File nup = MainActivityTest.nup(Dumps.dump(new File(app.getCacheDir(), "d"), Dumps.TITLE),
                new File(phone, "Games/Bananza.nup"));
        // A document ID of the form primary:path names the file by its path on the primary volume,
        // which is where nup was just written.
        deliver(view(DocumentsContract.buildDocumentUri(PHONE_DOCS, "primary:Games/Bananza.nup")));
        // With no pack beside it the game cannot start yet, so the launch goes to the home screen
        // with the .nup's file path.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(nup.getPath(), home.getStringExtra("frontend_game"));

        // a game folder with its pack, as a file: URI, then as the "game" extra
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        File pack = Dumps.pack(new File(dump, "android-pack"));
        // The same folder sent two ways, as a VIEW of a file: URI and as an explicit start with a
        // "game" extra, must give identical GameActivity extras.
        for (Intent sent : new Intent[] {view(Uri.fromFile(dump)), frontend().putExtra("game", dump.getPath())}) {
            deliver(sent);
            // getNextStartedActivity pops the queue, so each pass reads only the start its own
            // delivery made.
            Intent game = shadowOf(app).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(Dumps.TITLE, game.getStringExtra("title_id"));
            assertEquals("Hand Pack", game.getStringExtra("name"));
            assertEquals(dump.getPath(), game.getStringExtra("game"));
            assertEquals(pack.getPath(), game.getStringExtra("pack"));
            // The default passed here is false, so a missing frontend extra fails the check.
            assertTrue(game.getBooleanExtra("frontend", false));
        }
        // After all three deliveries the library holds exactly one game.
        assertEquals(1, Game.load(app).size());
    }

    @Test
    public void whatCannotBeStartedEndsInTheDialog() throws Exception {
        // The uppercase .NUP extension sets up the first case below.
        File nup = MainActivityTest.nup(Dumps.dump(new File(app.getCacheDir(), "d"), Dumps.TITLE),
                new File(phone, "Games/Bananza.NUP"));
        File broken = new File(phone, "Games/Broken.nup");
        // A file with a .nup name but contents that are not a .nup.
        Dumps.text(broken, "not a nup");
        // Each row pairs an intent with the text its dialog must show beside the common failure
        // heading; the last two send a relative path and no game at all.
        Object[][] cases = {
                {view(Uri.fromFile(nup)), "小写"},
                {view(Uri.fromFile(new File(phone, "Games/Gone.nup"))), "不存在"},
                {frontend().putExtra("game", broken.getPath()), "Broken.nup 无法使用"},
                {view(MainActivityTest.Picks.doc("Bananza.nup")), "不是本机存储中应用可读取路径上的文件"},
                {frontend().putExtra("game", "Games/Bananza"), "前端没有发送游戏"},
                {frontend(), "前端没有发送游戏"},
        };
        for (Object[] c : cases) {
            // deliver returns as soon as the dialog's message appears.
            FrontendLaunch a = deliver((Intent) c[0]);
            String shown = message();
            // The case's expected text labels the failure when no dialog appeared.
            assertNotNull(c[1].toString(), shown);
            assertTrue(shown, shown.contains("无法启动游戏") && shown.contains(c[1].toString()));
            // A failed launch must start nothing, neither the game nor home.
            assertNull(shadowOf(app).getNextStartedActivity());
            // Dismissing the dialog, then idling the main looper, must be what finishes the launch
            // activity.
            ShadowDialog.getLatestDialog().dismiss();
            idle();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void withoutAllFilesAccessOnlyGamesInAppStoragePass() throws Exception {
        // a .nup picked in place: listed under the app's storage, read through its picked URI
        MainActivityTest.nup(Dumps.dump(new File(app.getCacheDir(), "d"), Dumps.TITLE),
                new File(MainActivityTest.Picks.root, "Bananza.nup"));
        // The URI the picker returns for this file; remember gives the File the library entry
        // stores as its game path.
        Uri uri = MainActivityTest.Picks.doc("Bananza.nup");
        File listed = PickedNup.remember(app, uri, "Bananza.nup");
        // Here the pack sits in app storage under the title, not beside the game.
        File pack = Dumps.pack(AppStorage.pack(app, Dumps.TITLE));
        Game.put(app, new Game(Dumps.TITLE, "Bananza", listed.getPath(), pack.getPath()));
        // A second copy with its own pack on shared storage, which must be refused once access is
        // off.
        File onPhone = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Dumps.pack(new File(onPhone, "android-pack"));
        // MODE_ERRORED makes the host report all-files access as not granted.
        setAccess(false);

        // Both the picked URI and the title ID must resolve to the listed path, never to the phone
        // copy.
        for (Intent sent : new Intent[] {view(uri), frontend().putExtra("title_id", Dumps.TITLE)}) {
            deliver(sent);
            Intent game = shadowOf(app).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(listed.getPath(), game.getStringExtra("game"));
        }

        deliver(view(Uri.fromFile(onPhone)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("所有文件访问权限"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // No game path is passed home for a file the app may not read.
        assertFalse(home.hasExtra("frontend_game"));
    }

    @Test
    public void aTitleIdStartsItsLibraryGame() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(), Dumps.pack(new File(dump, "android-pack")).getPath()));
        // The "0x" prefix and lowercase digits must still match the stored title ID.
        deliver(frontend().putExtra("title_id", "0x" + Dumps.TITLE.toLowerCase()));
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(dump.getPath(), game.getStringExtra("game"));

        // A well-formed ID with no library entry ends in the dialog and starts nothing.
        deliver(frontend().putExtra("title_id", "0100000000010000"));
        assertTrue(message().contains("没有标题 ID 为 0100000000010000"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aShortcutPinnedFromHomeStartsItsGame() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(), Dumps.pack(new File(dump, "android-pack")).getPath()));
        // The home screen is started as the launcher would start it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        idle();
        // The manage button, then the pin-to-desktop entry in its dialog, must leave one pinned
        // shortcut.
        find(home.getWindow().getDecorView(), "管理").performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "固定到桌面").performClick();
        idle();

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut's own intent goes through deliver like any frontend's, so it must resolve
        // to an exported FrontendLaunch.
        deliver(pinned.get(0).getIntent());
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Dumps.TITLE, game.getStringExtra("title_id"));
    }

    @Test
    public void theLauncherGoesBackToTheRunningGameAndHomesRecentsCardFollows() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        // Only the path string is compared, so the pack directory is never created.
        String pack = new File(dump, "android-pack").getPath();
        // what a game's run in its :game process (pid 4242) leaves: its record (ExitWatch) and its
        // launch (GameReturn.remember); the host lists that process
        Files.write(ExitWatch.record(app).toPath(), ("v=1\ntitle=" + Dumps.TITLE
                + "\nname=Bananza\npid=4242\nstate=running\n").getBytes(StandardCharsets.UTF_8));
        // The remembered launch is what the return replays, checked below through title_id and
        // pack.
        GameReturn.remember(app, Dumps.TITLE, "Bananza", dump.getPath(), pack);
        // Named as the package plus ":game", with the pid 4242 the record gives.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", 4242, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(game));

        // a new start from the launcher, and one delivered to the running home screen (singleTask)
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // A launcher start while the run lives finishes the new home screen at once.
        assertTrue(a.isFinishing());
        // A home screen started with an empty intent, then handed a launcher intent as a
        // singleTask activity would be.
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup().newIntent(launcher());
        // Two returns were queued, one from each path, and each must reopen the game with the
        // remembered extras.
        for (int i = 0; i < 2; i++) {
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(Dumps.TITLE, back.getStringExtra("title_id"));
            assertEquals(pack, back.getStringExtra("pack"));
        }

        // the host's tasks: home's and the game's; only home's card is hidden and shown again
        ActivityManager.AppTask homeTask = task(MainActivity.class), gameTask = task(GameActivity.class);
        // Home's task is listed first, the game's second.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(homeTask, gameTask));
        // false hides home's card while the game's stays, so recents shows only the game.
        GameReturn.homeInRecents(app, false);
        assertTrue(shadowOf(homeTask).isExcludedFromRecents());
        assertFalse(shadowOf(gameTask).isExcludedFromRecents());
        GameReturn.homeInRecents(app, true);
        assertFalse(shadowOf(homeTask).isExcludedFromRecents());
    }

    // ── the host's part ─────────────────────────────────────────────

    /** A frontend's VIEW of a game: implicit, resolved through the manifest. */
    private static Intent view(Uri data) {
        return new Intent(Intent.ACTION_VIEW, data);
    }

    /** A frontend naming FrontendLaunch, as `am start -n` does: no action, no data. */
    private Intent frontend() {
        return new Intent().setClassName(app, FrontendLaunch.class.getName());
    }

    private Intent launcher() {
        // setPackage limits resolution to this app's own launcher entry.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        // NEW_TASK as a launcher sends it; setFlags replaces any flags set before.
        return i.setClassName(app, r.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Delivers the intent as the host does: an implicit one goes to the activity its manifest filters
     * resolve it to; an explicit one from another app reaches an exported activity only when one of
     * its filters matches it (apps targeting Android 13 and later). Runs until the launch has ended
     * or its dialog shows.
     */
    private FrontendLaunch deliver(Intent intent) throws InterruptedException {
        // No component means a real frontend VIEW; implicit starts only match filters carrying
        // CATEGORY_DEFAULT, hence MATCH_DEFAULT_ONLY below.
        boolean implicit = intent.getComponent() == null;
        // The component is dropped so explicit intents are also checked against the filters, and
        // the query is kept to this package.
        Intent probe = new Intent(intent).setComponent(null).setPackage(app.getPackageName());
        String to = null;
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(probe,
                implicit ? PackageManager.MATCH_DEFAULT_ONLY : 0)) {
            // Only an exported FrontendLaunch counts; any other match leaves to null and fails the
            // assert.
            if (r.activityInfo.name.equals(FrontendLaunch.class.getName()) && r.activityInfo.exported) to = r.activityInfo.name;
        }
        // The intent's text labels the failure.
        assertEquals(intent.toString(), FrontendLaunch.class.getName(), to);
        // Started explicitly with the resolved class, keeping the intent's data and extras.
        FrontendLaunch a = Robolectric.buildActivity(FrontendLaunch.class,
                new Intent(intent).setClassName(app, to)).setup().get();
        until(() -> a.isFinishing() || message() != null);
        return a;
    }

    private ActivityManager.AppTask task(Class<?> base) {
        // Each task's info sets only its base activity, so the two tasks differ by which screen
        // they began with.
        ActivityManager.AppTask t = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, base);
        shadowOf(t).setTaskInfo(info);
        return t;
    }

    private void setAccess(boolean on) {
        // MODE_ALLOWED or MODE_ERRORED for this app's uid decides whether all-files access is
        // granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
