package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The game screen as FrontendLaunch starts it, on a hand-made ready pack of Donkey Kong Bananza
 * and the stand-in engine: what the engine was given (its log, its status calls) and what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String TID = "040074A01BF12000";

    private final Application app = RuntimeEnvironment.getApplication();
    private File gameDir, packDir;
    private ActivityController<GameActivity> screen;

    @Before public void readyPack() throws Exception {
        // Each run has its own :game process; here they share one, so the run state is reset.
        ReflectionHelpers.setStaticField(GameActivity.class, "running", null);
        ReflectionHelpers.setStaticField(GameActivity.class, "saveLock", null);
        ReflectionHelpers.setStaticField(ExitWatch.class, "owned", false);
        // A crash is handed on to this handler rather than ending the test's process.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        File ext = app.getExternalFilesDir(null);
        gameDir = new File(ext, "games/dkb");
        new File(gameDir, "romfs").mkdirs();
        packDir = new File(ext, "packs/dkb");
        File lib = new File(packDir, "shaders/v-65883461079b");
        lib.mkdirs();
        write(new File(packDir, "pack.tsv"), "format\t1\ntarget\tandroid\ntitle_id\t" + TID
                + "\nname\tDonkey Kong Bananza\nversion\t458752\nromfs\tromfs\n"
                + "shaders\tshaders/v-65883461079b\nmodules\tmain\n");
        write(new File(packDir, "main.patched.bin"), "code");
        write(new File(packDir, "main.android.key"), "key");
        write(new File(lib, "dmsh_vk.lib"), "library");
        write(new File(lib, "inputs.tsv"), "inputs\t" + Profile.of(TID).shaderInputs + "\n");
    }

    @After public void endRun() {
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        // The run's process ends: the engine stops and the save's lock goes with it.
        SaveStore.Lock held = ReflectionHelpers.getStaticField(GameActivity.class, "saveLock");
        if (held != null) held.close();
        try {
            Native.stop();
        } catch (UnsatisfiedLinkError notLoaded) {
            // the engine was never loaded
        }
    }

    /** The launch builds the env, the readiness report and the save, and runs the game. */
    @Test public void playsTheGameOnTheEngine() throws Exception {
        // A save of an earlier version beside the game is copied into app storage first.
        File old = Prefs.oldSaveDefault(gameDir, TID);
        write(new File(old, "slot0.bin"), "progress");
        Prefs.gameEnv(app, TID, "# mine\nDM_WATCH_STALL=25");
        GameActivity game = start();

        String log = engineLog();
        File save = AppStorage.save(app, TID);
        assertTrue(log, log.contains("engine: start " + TID));
        assertTrue(log.contains("engine: env DM_ROMFS=" + new File(gameDir, "romfs").getPath()));
        assertTrue(log.contains("engine: env DM_SAVE=" + save.getPath()));
        assertTrue(log.contains("engine: env DM_WINDOW_SIZE=1920x1080"));
        assertTrue(log.contains("engine: env DM_WATCH_STALL=25"));
        assertTrue(log.contains("engine: fps limit 60"));
        assertEquals("progress", read(new File(save, "slot0.bin")));
        assertEquals(old.getPath(), Prefs.migratedFrom(app, TID));
        // The save is held while the game plays.
        assertTrue(SaveStore.inUse(save));
        String report = read(new File(app.getExternalFilesDir(null), "readiness-" + TID + ".txt"));
        assertTrue(report, report.contains("游戏：Donkey Kong Bananza") && report.contains("[PASS] "));
        Map<String, String> rec = ExitWatch.read(app);
        assertEquals("running", rec.get("state"));
        assertEquals(LogProvider.newest(app, TID).getName(), rec.get("log"));

        // The host hands over the surface: the engine draws frames on it.
        giveSurface(game);
        until(() -> Integer.parseInt(Native.fpsCapStatus().split(" ")[2]) > 0, 5000);
        assertEquals("返回键（手柄：HOME 键）打开游戏面板。", ShadowToast.getTextOfLatestToast());
    }

    /** The side panel, opened by touch and by the pad, acts live through the engine. */
    @Test public void panelActsLive() throws Exception {
        GameActivity game = start();
        game.onBackPressed();
        idle();
        View panel = find(game.getWindow().getDecorView(), SidePanel.class);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A paced game offers its pace caps; 30 fps goes to the engine and is kept.
        click(panel, "30 fps");
        assertTrue(engineLog().contains("engine: fps limit 30"));
        assertEquals(30, Prefs.paceCap(app, TID));
        // Frame generation: on at the first multiplier the 60 Hz panel offers.
        click(panel, "插帧（LSFG）");
        assertEquals("1 ×2", Native.frameGenStatus());
        idleFor(600);
        assertTrue(text(panel).contains("现在：×2"));

        // The pad walks the tabs (R1) and confirms with B: the general tab's pause.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        idle();
        click(panel, "暂停游戏");
        assertTrue(engineLog().contains("engine: paused"));
        assertTrue(text(game.getWindow().getDecorView()).contains("已暂停"));
        // The pad's home button opens the panel again.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
        idle();
        assertTrue(((SidePanel) panel).isOpen());
    }

    /** The overlay, the on-screen controls, a pad with its key map and rumble, and the
     *  game's text request. */
    @Test public void overlayControlsPadsAndText() throws Exception {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test pad").setDescriptor("pad-7")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setExternal(true).setVendorId(0x45e).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        padHasAMotor();
        Prefs.padMap(app, TID, "BUTTON_A=A");
        GameActivity game = start();

        // The pad joined at player 1; its A presses the Switch A the key map names.
        assertEquals(0, Native.devicePlayer(7));
        assertEquals("Test pad", game.playerOne().name);
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0,
                0, InputDevice.SOURCE_GAMEPAD));
        String log = engineLog();
        assertTrue(log, log.contains("engine: player 1 button 0 down"));
        assertTrue(log.contains("engine: player 1 rumble on a motor"));
        assertTrue(log.contains("(Test pad) on 手柄的振动器"));
        // The controls were laid out over the picture for the engine.
        assertTrue(log.contains("engine: view "));

        // The engine asks for text on a game thread; the box shows on the game's screen.
        AtomicReference<byte[]> typed = new AtomicReference<>();
        Thread asking = new Thread(() -> typed.set(TextInput.ask("名字".getBytes(StandardCharsets.UTF_8),
                new byte[0], new byte[0], "DK".getBytes(StandardCharsets.UTF_8), 8, 1)));
        asking.start();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(android.R.id.edit)).setText("Diddy");
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        asking.join(5000);
        assertEquals("Diddy", new String(typed.get(), StandardCharsets.UTF_8));

        // The overlay's text is handed to the engine once a surface is there.
        giveSurface(game);
        idleFor(1500);
        assertTrue(engineLog().contains("engine: overlay slot 0"));
    }

    /** Pause on return, back into the running game, stop back to the home screen, and a
     *  crash that leaves its record. */
    @Test public void leavesAndComesBack() throws Exception {
        ShadowProcess.setPid(4242);
        GameActivity game = start();
        screen.pause().stop();
        screen.restart().resume();
        assertTrue(text(game.getWindow().getDecorView()).contains("已暂停"));

        // Opened from the launcher while the game's process lives: back into the same run.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", Process.myPid(), null);
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        procs.add(proc);
        shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(procs);
        // The home screen (singleTask) clears the game's screen off its task; the game goes on.
        game.finish();
        screen.pause().stop().destroy();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        assertTrue(GameReturn.back(game, launcher));
        Intent back = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(GameActivity.class, back).setup();
        game = screen.get();
        String log = engineLog();
        assertEquals(1, log.split("engine: start ", -1).length - 1);
        assertFalse(log.contains("engine: stopped"));

        // Stop, from the panel's general tab: back to the home screen.
        game.onBackPressed();
        idle();
        View panel = find(game.getWindow().getDecorView(), SidePanel.class);
        click(panel, "通用");
        click(panel, "停止游戏");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("stopped", ExitWatch.read(app).get("state"));
    }

    /** DM_TEST_CRASH=java: the crash leaves the record the home screen's dialog tells of. */
    @Test public void testCrashLeavesItsRecord() throws Exception {
        Prefs.gameEnv(app, TID, "DM_TEST_CRASH=java");
        start();
        RuntimeException crash = null;
        try {
            idleFor(10_500);
        } catch (IllegalStateException e) {
            crash = e;
        }
        assertNotNull(crash);
        // The host delivers it to the thread's uncaught handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Map<String, String> rec = ExitWatch.read(app);
        assertEquals("java", rec.get("state"));
        String tail = ExitWatch.tail(ExitWatch.logOf(app, rec), 32 * 1024);
        assertTrue(tail.contains("DM_TEST_CRASH=java"));
        assertEquals("应用出错，不得不关闭游戏。", ExitNotice.cause(rec, -1, 0, null, false, tail));
        // the digest reads the crash banner the crash handler wrote
        LogDigest digest = new LogDigest(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        digest.readTail(ExitWatch.logOf(app, rec), 1 << 20);
        assertTrue(java.util.regex.Pattern.compile("L\\d+: uncaught exception on thread ")
                .matcher(digest.render(digest.verdict(rec, -1, 0, null, false))).find());
    }

    /** A pack whose code is not finished is refused before the engine is loaded. */
    @Test public void unfinishedPackIsRefused() throws Exception {
        new File(packDir, "main.android.key").delete();
        launch();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(d.getWindow().getDecorView()).contains("main.android.key 缺失"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(null, LogProvider.newest(app, TID));
    }

    /** A save in use (its backup runs, or another run holds it) stops the launch. */
    @Test public void saveInUseStopsTheLaunch() throws Exception {
        try (SaveStore.Lock held = SaveStore.lock(AppStorage.save(app, TID))) {
            launch();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(text(d.getWindow().getDecorView()).contains("正在使用"));
            assertFalse(engineLog().contains("engine: start"));
        }
    }

    // --- the host's part --------------------------------------------------------

    /** Starts the screen with the extras FrontendLaunch sends and waits for the game to run. */
    private GameActivity start() throws Exception {
        launch();
        until(() -> find(screen.get().getWindow().getDecorView(), SidePanel.class) != null, 20000);
        return screen.get();
    }

    /** Starts the screen and waits for its preparation to end. */
    private void launch() throws Exception {
        ShadowDialog.reset();
        Intent in = new Intent(app, GameActivity.class)
                .putExtra("title_id", TID).putExtra("name", "Donkey Kong Bananza")
                .putExtra("game", gameDir.getPath()).putExtra("pack", packDir.getPath())
                .putExtra("frontend", false);
        screen = Robolectric.buildActivity(GameActivity.class, in).setup();
        until(() -> find(screen.get().getWindow().getDecorView(), SidePanel.class) != null
                || ShadowDialog.getLatestDialog() != null, 20000);
    }

    /** The host hands the game's SurfaceView a surface to draw on. */
    private static void giveSurface(GameActivity game) {
        SurfaceView view = find(game.getWindow().getDecorView(), SurfaceView.class);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
    }

    /** The host's input service reports one motor on each pad. */
    private static void padHasAMotor() throws Exception {
        Object global = InputManagerGlobal.getInstance();
        Object im = ReflectionHelpers.getField(global, "mIm");
        Class<?> type = Class.forName("android.hardware.input.IInputManager");
        ReflectionHelpers.setField(global, "mIm", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (p, m, a) -> m.getName().equals("getVibratorIds")
                        ? new int[] {1} : m.invoke(im, a)));
    }

    private String engineLog() {
        File log = LogProvider.newest(app, TID);
        return log == null ? "" : ExitWatch.tail(log, 1 << 20);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Clicks the first view showing this text (a row, a button, a tab). */
    private static void click(View root, String label) {
        View v = withText(root, label);
        assertNotNull(label, v);
        v.performClick();
        idle();
    }

    private static View withText(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
