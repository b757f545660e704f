/*
 * Runs preparation jobs end to end from the home screen with a real PackService. The setup creates
 * the service and answers bindings to it with its binder. host() plays the system by starting the
 * service on every intent with an action that the app sent. Tests pick dumps and packs through the
 * same picker results a user would give, then wait with until for text on the preparation card or
 * the newest dialog. PackEngine.ENV steers the packer per test and is cleared afterwards.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Preparing a game from the home screen on the stand-in packer, and a pack's export and import,
 * with the host's part done here: picker results, and PackService started on the intents the app
 * sends and bound to its card.
 */
@RunWith(RobolectricTestRunner.class)
public class PackJobsTest {
    /**
     * Authority of the system's external-storage documents provider; its "primary:" ids name paths
     * on the phone's primary storage.
     */
    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private Application app;
    private File phone;
    private ServiceController<PackService> service;

    /**
     * Unlike Home.phone, this setup leaves PackService bindable and registers no Picks provider;
     * the free-space figures are registered before any job checks for room.
     */
    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        phone = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir(phone.getPath());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Set before the service exists, so the engine sees it from the first job on.
        PackEngine.ENV.put("NX_FAKE_RATE", "1000000");
        service = Robolectric.buildService(PackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackService.class), service.get().onBind(null));
    }

    /**
     * ENV is static and outlives the test, so entries left in it would otherwise reach the next
     * one.
     */
    @After public void clean() {
        PackEngine.ENV.clear();
    }

    @Test public void aDumpIsPreparedFromTheHomeScreen() throws Exception {
        Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        MainActivity a = pickDump("Games/Bananza");
        until(() -> text().contains("准备 Donkey Kong Bananza?"));
        // Set after the confirm dialog shows but before confirming, so the first run fails at that
        // step; it is removed again before the retry.
        PackEngine.ENV.put("NX_FAKE_FAIL", "pack_android.py");
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming only sends an intent, and host() starts the service on it.
        host();
        // the rewrite fails; its retry runs
        View card = Ondevice.cardView();
        until(() -> button(card, "重试") != null);
        assertTrue(shown(card).contains("正在重写游戏代码 已停止。"));
        PackEngine.ENV.remove("NX_FAKE_FAIL");
        // Each card button sends a new intent, so host() follows every click.
        button(card, "重试").performClick();
        host();
        until(() -> button(card, "暂停") != null);
        button(card, "暂停").performClick();
        host();
        until(() -> button(card, "继续") != null);
        assertTrue(shown(card).contains("已暂停：由你"));
        button(card, "继续").performClick();
        host();
        // the tool's progress lines reach the card
        until(() -> shown(card).contains("正在查找着色器") && shown(card).contains(" of 158,000 files"));
        until(() -> shown(card).contains("可以开始游戏。"));
        assertTrue(shown(card).contains("已准备"));
        // Job.remembered gives the job file the app keeps; reading it shows the final state and
        // the pack the job produced.
        Job job = Job.read(Job.remembered(app));
        assertEquals("done", job.state());
        assertTrue(Pack.read(job.pack()).simulated);
        // a simulated pack never plays
        button(card, "开始游戏").performClick();
        idle();
        assertTrue(text().contains("模拟引擎"));
    }

    @Test public void heatPausesTheJobUntilTheUserGoesOn() throws Exception {
        // The severe status is set before the job starts, so the job begins paused for heat and
        // offers a button to go on anyway.
        shadowOf(app.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        pickDump("Games/Bananza");
        until(() -> text().contains("准备 Donkey Kong Bananza?"));
        click(AlertDialog.BUTTON_POSITIVE);
        host();
        View card = Ondevice.cardView();
        until(() -> button(card, "仍然继续") != null);
        assertTrue(shown(card).contains("已暂停：手机报告温度过高"));
        // a job paused for heat waits at moderate too; it goes on by itself only below that
        shadowOf(app.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // Sixteen seconds of main-looper time at moderate pass without the job resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("paused", Job.read(Job.remembered(app)).state());
        button(card, "仍然继续").performClick();
        host();
        until(() -> "running".equals(Job.read(Job.remembered(app)).state()));
        button(card, "暂停").performClick();
        host();
        until(() -> button(card, "继续") != null);
    }

    @Test public void aGameOnAnOlderLibraryHasItsShadersUpdatedOnceWhenTheHomeScreenShows() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        // Dumps.older makes the pack one built against an older library, so showing the home
        // screen starts a shader update job for it.
        Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(),
                Dumps.older(Dumps.pack(new File(dump, "android-pack"))).getPath()));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // the job is remembered as it is sent to the service
        until(() -> Job.remembered(app) != null);
        host();
        until(() -> "done".equals(Job.read(Job.remembered(app)).state()));
        Job job = Job.read(Job.remembered(app));
        // The job takes over the pack beside the dump rather than making a new one, and afterwards
        // the library check finds nothing wrong.
        assertEquals(new File(dump, "android-pack").getPath(), job.adopted());
        assertEquals(null, Pack.libraryProblem(job.pack(), Dumps.TITLE));
        // once per dump: showing the home screen again starts nothing
        home.pause().resume();
        for (String name : new String[] {"home-collapse", "nxpack-check"}) {
            // The screen's threads named home-collapse and nxpack-check are joined, so anything
            // they send has been sent before the started services are drained.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join();
            idle();
        }
        // host() acts only on intents with an action, so a null action on every remaining start
        // means no new job was sent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) assertEquals(null, i.getAction());
    }

    @Test public void aDumpOfAnUnknownTitleIsRefused() throws Exception {
        Dumps.dump(new File(phone, "Games/Other"), "0100000000010000");
        pickDump("Games/Other");
        until(() -> text().contains("无法准备此 dump"));
        assertTrue(text().contains("本版应用不含 此游戏 (0100000000010000"));
    }

    @Test public void aPackIsExportedAndImported() throws Exception {
        File dump = Dumps.dump(new File(phone, "Games/Bananza"), Dumps.TITLE);
        Game g = Game.put(app, new Game(Dumps.TITLE, "Bananza", dump.getPath(),
                Dumps.pack(new File(dump, "android-pack")).getPath()));
        MainActivity a = start();
        PackUi.exportPick(a, g);
        result(a, DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:Exports"));
        until(() -> text().contains("包已导出"));
        // The export lands in the picked Exports folder, under a name built from the title id.
        File zip = new File(phone, "Exports/banana-pack-" + Dumps.TITLE + "-0.zip");
        assertTrue(zip.isFile());
        dismiss();

        // a folder that is no pack changes nothing
        PackUi.importPick(a, g);
        // Item 1 of the import menu picks a folder and item 0 a single file; the Games folder
        // holds no pack.tsv.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        result(a, DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:Games"));
        until(() -> text().contains("包未导入"));
        assertTrue(text().contains("缺少 pack.tsv：不是包文件夹"));
        dismiss();

        PackUi.importPick(a, g);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        result(a, DocumentsContract.buildDocumentUri(EXTERNAL, "primary:Exports/" + zip.getName()));
        until(() -> text().contains("包已导入"));
        assertTrue(text().contains("可以游玩"));
        // The imported pack goes into the app's own pack folder for the title, and the game's
        // stored pack path points there.
        File pack = AppStorage.pack(app, Dumps.TITLE);
        assertEquals("Hand Pack", Pack.read(pack).name);
        assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
    }

    // ── the host's part ─────────────────────────────────────────────

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Adds a dump folder of the phone's storage as the user does: 添加游戏 › dump 文件夹. */
    private MainActivity pickDump(String path) {
        MainActivity a = start();
        a.addGame();
        idle();
        // Item 0 of the add-game menu is the dump-folder entry, and its tree pick is answered
        // straight away.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        result(a, DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:" + path));
        return a;
    }

    /** Answers the activity's newest pick with this document or folder. */
    private static void result(Activity a, Uri uri) {
        // Answers the newest picker with RESULT_OK and the uri as data, then runs what the result
        // posted.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Starts PackService on the intents the app sent it, as the system does. */
    private void host() {
        idle();
        // Drains every started-service intent: those with an action are passed to onStartCommand
        // with flags 0 and start id 1, and those without one are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getAction() != null) service.withIntent(i).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(Check done) throws Exception {
        // Checks about every 50 ms for up to 120 s, draining the main looper each round; on
        // time-out the error carries the newest dialog's text.
        for (long end = System.currentTimeMillis() + 120_000; !done.ok(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; shown: " + text());
            idle();
        }
    }

    /**
     * Lets conditions call methods that throw checked exceptions, such as Job.read.
     */
    interface Check { boolean ok() throws Exception; }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static void dismiss() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
    }

    /** The texts of the newest dialog, when it shows. */
    private static String text() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null, so callers can call contains directly.
        return d == null || !d.isShowing() ? "" : shown(d.getWindow().getDecorView());
    }

    private static String shown(View v) {
        // Unlike the home tests' collect, this leaves out hidden views and their subtrees, so only
        // text on screen counts.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The shown, enabled button with exactly this text, or null. */
    private static View button(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The label must match exactly and the Button must be enabled, so a button that cannot be
        // pressed yet counts as absent.
        if (v instanceof Button && v.isEnabled() && ((Button) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = button(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
