package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's screen, in the {@code :game} process. It checks the pack and builds what the launch
 * needs off the main thread (the env lines, the pre-launch readiness report, the save's migration
 * and recovery, the save's lock, held while the game plays), then runs the engine on a SurfaceView
 * with the side panel, the overlay, the on-screen controls, the pads and rumble.
 *
 * <p>Started with the String extras title_id, name, game (the .nup or game folder) and pack, and
 * the boolean frontend when another launcher sent the game.
 */
public final class GameActivity extends Activity implements PadOrder.Host {

    /** The engine runs one game a process: its title, and what that run started with. */
    private static String running, runningName;
    private static SaveStore.Lock saveLock;
    private static File runLog;
    /** Whether the run takes live changes (DM_CTL not turned off). */
    private static boolean ctl;
    private static Profile.Render startRender;
    private static boolean stretchNow;
    private static int sizeNow = 100;
    private static float aspect = 16f / 9f;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private String titleId;
    private Game game;
    private FrameLayout root;
    private TextView boot;
    private TextView pausedView;
    private TextView logView;
    private TouchControls controls;
    private SidePanel panel;
    private Overlay overlay;
    private Overlay.Block stats, tag;
    private Rumble rumble;
    private PadOrder pads;
    private PadMap map;
    private InputManager input;
    private final AudioFocus focus = new AudioFocus();
    private AudioFocusRequest focusRequest;
    /** Paused by the player (panel, audio focus, return); away while the screen is not shown. */
    private boolean paused, away;
    /** Pad sources held through an axis (the triggers and the hat), as bits per device. */
    private final Map<Integer, Integer> axisHeld = new HashMap<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A picked .nup is read through the content resolver in this process too.
        PickedNup.hook(this);
        Intent in = getIntent();
        titleId = in.getStringExtra("title_id");
        String name = in.getStringExtra("name");
        game = new Game(titleId, name == null || name.isEmpty() ? titleId : name,
                in.getStringExtra("game"), in.getStringExtra("pack"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        fullScreen();
        orientation();

        if (running != null) {
            // This process already runs a game: GameReturn brings the player back to it, and a
            // launch of another game is turned away.
            if (RunGuard.otherRunning(true, running, titleId)) {
                fail(runningName + " 正在运行：请先在它的面板里停止它（通用 › 停止游戏），再启动 "
                        + game.name + "。");
                return;
            }
            play();
            return;
        }
        if (saved != null) {
            // Android brought the screen back after the game's process had ended: say why
            // instead of starting the game again.
            String why = ExitWatch.restoredCause(this);
            fail(why != null ? why : "游戏已停止。");
            return;
        }
        ExitWatch.game(this, titleId, game.name, false);
        boot = new TextView(this);
        boot.setTextColor(0xFFE8EAED);
        boot.setTextSize(14);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        boot.setPadding(pad, pad, pad, pad);
        root.addView(boot, new FrameLayout.LayoutParams(-1, -1));
        status("正在准备 " + game.name + "…");
        new Thread(this::prepare, "nx-launch").start();
    }

    // --- the launch -----------------------------------------------------------

    /** Builds the launch off the main thread, then starts it on the main thread. */
    private void prepare() {
        List<String> env = new ArrayList<>();
        String problem;
        try {
            problem = launch(env);
        } catch (IOException | RuntimeException e) {
            problem = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        String why = problem;
        String[] lines = merged(env);
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                releaseSave();
            } else if (why != null) {
                fail(why);
            } else {
                start(lines);
            }
        });
    }

    /** The checks and the env lines of the launch; null when it can start, else why not. */
    private String launch(List<String> env) throws IOException {
        String missing = Profile.missing(titleId, game.name);
        if (missing != null) return missing;
        Profile prof = Profile.of(titleId);
        File gameFile = new File(game.gameDir);
        File packDir = new File(game.packDir);
        Pack pack = Pack.read(packDir);
        if (!pack.titleId.equalsIgnoreCase(titleId))
            return "包 " + packDir + " 属于 " + pack.titleId + "，不是 " + titleId + "。";
        // A simulated pack was made without the real tools: nothing in it can run.
        if (pack.simulated)
            return "包 " + packDir + " 是模拟准备的结果，不能用来玩。请重新准备。";
        String romfs = pack.romfsPath(gameFile);
        if (romfs == null) return gameFile + " 没有这个游戏的数据（romfs）。";
        String blocking = PackCheck.blocking(this, pack, gameFile);
        if (blocking != null) return blocking;
        // A library of an earlier shader slot may be stamped for this build; one in another slot
        // that this build can play is taken as it is, as the home screen does.
        String restamped = pack.library() == null ? Pack.restamp(packDir, titleId) : null;
        if (Pack.playableLibrary(packDir, titleId) == null && Pack.legacyLibrary(packDir, titleId) == null) {
            String problem = Pack.libraryProblem(packDir, titleId);
            if (problem != null) return problem;
        }

        Native.load(titleId);
        File log = new File(LogProvider.dir(this), titleId + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        int rc = Native.openLog(log.getPath());
        if (rc != 0) return "无法打开日志 " + log + "（错误 " + rc + "）。";
        runLog = log;
        Native.note("[nxlaunch] " + game.name + " (" + titleId + "), " + Prefs.buildTag(this));
        if (restamped != null) Native.note("[nxlaunch] shader library taken over from v-" + restamped);

        File save = save();

        env.add("DM_GAME=" + titleId);
        env.add("DM_PACK=" + packDir.getPath());
        env.add("DM_ROMFS=" + romfs);
        env.add("DM_SAVE=" + save.getPath());
        File ext = getExternalFilesDir(null);
        if (ext != null) {
            // The running game reads its live changes from here (GameUpscaler.push); a new run
            // starts without the last one's.
            File ctlFile = new File(ext, "ctl.txt");
            ctlFile.delete();
            env.add("DM_CTL=" + ctlFile.getPath());
        }
        if (!pack.aoc.isEmpty()) {
            List<String> notes = new ArrayList<>();
            File aoc = new File(getFilesDir(), "aoc");
            aoc.mkdirs();
            notes.addAll(Pack.makeAocLinks(aoc, pack.aocLinks(gameFile, notes), t -> t,
                    (t, l) -> Files.createSymbolicLink(new File(l).toPath(), new File(t).toPath())));
            for (String n : notes) Native.note("[nxlaunch] " + n);
            env.add("DM_AOC_DIR=" + aoc.getPath());
        }

        // The resolution: a render setting, or the window of the game's resolution spec.
        if (prof.renderCfg()) {
            startRender = Prefs.render(this, prof, titleId);
            env.addAll(Profile.renderEnv(startRender));
        } else {
            startRender = null;
            env.addAll(prof.resolutionEnv(Prefs.startWindow(this, titleId)));
        }
        String scene = Prefs.startScene(this, titleId);
        List<SceneRes.Preset> scenes = SceneRes.presets(prof);
        File sceneDir = SceneRes.overlay(scenes, pack.scenes, packDir, scene);
        String sceneLine = SceneRes.argLine(scenes, scene);
        if (sceneLine == null) sceneLine = SceneRes.envLine(sceneDir);
        if (sceneLine != null) env.add(sceneLine);
        String sceneNote = SceneRes.note(scenes, scene, sceneDir);
        if (sceneNote != null) Native.note(sceneNote);
        String shape = aspect(prof);
        if (shape != null) env.add("DM_ASPECT=" + shape);
        String variant = shape == null ? null : prof.aspectVariant(shape);
        if (variant != null) env.add("DM_VARIANT=" + variant);

        env.addAll(prof.optionsEnv(e -> Prefs.gameOption(this, titleId, e)));
        GameUpscaler.env(this, titleId, env);
        env.addAll(LinkPlay.env(this, titleId));
        String lang = GameLanguage.env(Prefs.gameLang(this, titleId), Locale.getDefault().toLanguageTag());
        if (lang != null) env.add(lang);
        File fonts = new File(getFilesDir(), "fonts");
        GameFonts.place(fonts, GameFonts.STANDARD, asset(GameFonts.ASSET));
        GameFonts.place(fonts, GameFonts.EXT, asset(GameFonts.EXT_ASSET));
        env.add(GameFonts.envLine(fonts));
        // The recommended driver stays the same while this game runs.
        Prefs.pinDriver(this, titleId);
        status(GpuDriver.env(this, titleId, env));
        if (Prefs.skipLayers(this, titleId) && Prefs.skipLayersGame(titleId))
            env.add("DM_VK_SKIP_LAYERS=" + Prefs.skipLayersKeys(titleId));
        String ts = Prefs.gpuTs(this, titleId);
        env.add("DM_NVN_GPU_TS=" + (ts != null ? ts : prof.gpuTs));
        if (prof.vegetationDetail)
            env.add("DM_FULL_VEGETATION=" + bit(Prefs.fullVegetation(this, titleId)));
        env.add("DM_VK_INSTANCE=" + bit(Prefs.instancedDraws(this, titleId)));
        env.add("DM_VK_PSO_ASYNC=" + bit(Prefs.psoAsync(this, titleId)));
        env.add("DM_VK_CLASSIC_RP=" + bit(Prefs.classicPasses(this, titleId)));
        env.add("DM_RAM_SAVER=" + bit(Prefs.ramSaver(this, titleId)));
        env.add("DM_PIN_THREADS=" + bit(Prefs.pinThreads(this, titleId)));
        // env.txt (a test build's diagnostic switches) comes after the settings and wins over
        // them; the game's own lines come last and win over both.
        if (testApp() && ext != null) {
            File envTxt = new File(ext, "env.txt");
            if (envTxt.isFile())
                env.addAll(envLines(new String(Files.readAllBytes(envTxt.toPath()), StandardCharsets.UTF_8)));
        }
        env.addAll(envLines(Prefs.gameEnv(this, titleId)));

        readiness(prof, merged(env));
        return null;
    }

    /**
     * Migrates the save from beside the game when that is due, finishes an interrupted restore and
     * takes the save's lock for the run; both throw when the save is in use.
     */
    private File save() throws IOException {
        File app = AppStorage.save(this, titleId);
        File old = Prefs.oldSaveDefault(new File(game.gameDir), titleId);
        if (Prefs.folder(this, "save_" + titleId) == null && Prefs.migratedFrom(this, titleId) == null
                && SaveMigrate.needed(old, app)) {
            SaveMigrate.Result r = SaveMigrate.migrate(old, app);
            Native.note("[nxlaunch] save " + old + " -> " + app + ": " + r);
            status(r.state == SaveMigrate.State.COPIED ? "存档已复制到应用存储：" + app
                    : "存档没有复制（" + r + "）：游戏使用 " + old);
            if (r.state == SaveMigrate.State.COPIED) Prefs.migratedFrom(this, titleId, old.getPath());
        }
        File save = Folders.save(this, game);
        if (SaveStore.recover(save)) Native.note("[nxlaunch] save: an interrupted restore was completed");
        saveLock = SaveStore.lock(save);
        save.mkdirs();
        return save;
    }

    /** The pre-launch check on the game's own driver: noted, and kept as readiness-<title>.txt. */
    private void readiness(Profile prof, String[] env) throws IOException {
        String probe = Native.readiness(Readiness.driverEnv(Arrays.asList(env)));
        Prefs.rememberFacts(this, Prefs.driverChoice(this, titleId), probe);
        Map<String, String> facts = Readiness.merge(probe, ReadinessActivity.ramGib(this),
                Build.VERSION.SDK_INT);
        List<Readiness.Check> checks = new ArrayList<>();
        Readiness.Check st = Readiness.status(prof.status);
        if (st != null) checks.add(st);
        checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(prof.reqs)));
        String summary = Readiness.summary(game.name, facts, checks);
        Native.note(summary);
        status(summary);
        File dir = getExternalFilesDir(null);
        if (dir != null)
            Files.write(new File(dir, "readiness-" + titleId + ".txt").toPath(),
                    Readiness.report(ReadinessActivity.header(this, game.name), facts, checks)
                            .getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the engine with the launch's env lines, then the game's screen. */
    private void start(String[] env) {
        ExitWatch.game(this, titleId, game.name, true);
        ExitWatch.log(runLog);
        int rc = Native.start(new String[0], env);
        if (rc != 0) {
            ExitWatch.stopped();
            fail("引擎没有启动 " + game.name + "（" + rc + "）。日志：" + runLog);
            return;
        }
        running = titleId;
        runningName = game.name;
        ctl = false;
        for (String line : env) {
            if (line.startsWith("DM_CTL=")) ctl = !line.equals("DM_CTL=0");
        }
        GameReturn.remember(this, titleId, game.name, game.gameDir, game.packDir);
        stretchNow = Prefs.stretch(this, titleId);
        sizeNow = Prefs.pictureSize(this, titleId);
        // The saved settings the panel changes live are in force from the first frame.
        if (Prefs.limited(titleId)) {
            int cap = Prefs.paceCap(this, titleId);
            Native.fpsLimitSet(cap > 0 ? cap : Prefs.paced(titleId) ? 60 : 0);
        } else {
            Native.fpsCapSet(Math.max(0, Prefs.fpsCap(this, titleId)));
        }
        if (Prefs.paced(titleId)) Native.decoupleSet(Prefs.decouple(this, titleId));
        if (Prefs.steps(titleId)) Native.hold60Set(Prefs.hold60(this, titleId));
        if (Prefs.drsGame(titleId)) {
            int[] drs = Prefs.DRS[Prefs.drs(this, titleId)];
            Native.drsSet(drs[0], drs[1]);
        }
        Lsfg.push(this);
        if (Arrays.asList(env).contains("DM_TEST_CRASH=java")) ExitWatch.testCrash(ui);
        root.removeView(boot);
        boot = null;
        play();
    }

    /** The game's views, the pads and rumble, over a running game. */
    private void play() {
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                Native.setSurface(h.getSurface());
            }

            @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int height) {
                Native.setSurface(h.getSurface());
            }

            @Override public void surfaceDestroyed(SurfaceHolder h) {
                Native.setSurface(null);
            }
        });
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));

        controls = new TouchControls(this, Native.hasInput());
        controls.setAspect(aspect);
        controls.setPicture(stretchNow, sizeNow);
        controls.setMode(TouchControls.mode(this));
        // A long press on the show / hide button opens the panel; the layout editor works with
        // the panel out of the way and brings it back when done.
        controls.openSettings = () -> panel.open();
        controls.onEditStart = () -> panel.close();
        controls.onEditEnd = () -> panel.open();
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));

        logView = new TextView(this);
        logView.setTextColor(0xCCFFFFFF);
        logView.setTextSize(10);
        logView.setShadowLayer(2, 0, 1, Color.BLACK);
        logView.setVisibility(View.GONE);
        root.addView(logView, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        pausedView = new TextView(this);
        pausedView.setText("已暂停 · 点按或按手柄任意键继续");
        pausedView.setTextColor(Color.WHITE);
        pausedView.setTextSize(20);
        pausedView.setGravity(Gravity.CENTER);
        pausedView.setBackgroundColor(0x99000000);
        pausedView.setVisibility(View.GONE);
        pausedView.setOnClickListener(v -> resumeGame());
        root.addView(pausedView, new FrameLayout.LayoutParams(-1, -1));

        panel = new SidePanel(this, new SidePanel.Rows() {
            @Override public void position(LinearLayout into) {
                controls.positionRows(GameActivity.this, into);
            }

            @Override public void controls(LinearLayout into) {
                controls.controlRows(GameActivity.this, into);
            }
        });
        // Stored layout 0: B confirms and A goes back; 1 the other way round.
        panel.padButtons(Prefs.panelPad(this) == 1
                ? new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B}
                : new int[] {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A});
        panel.onOpen = () -> Prefs.panelHinted(this, true);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        // The key map is read at the start (the panel says so).
        map = PadMap.parse(Prefs.padMap(this, titleId), Prefs.xboxButtons(this, titleId));
        pads = new PadOrder(this, Prefs.padFirst(this));
        input = getSystemService(InputManager.class);
        if (input != null) input.registerInputDeviceListener(devices, ui);
        List<PadOrder.Pad> visible = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            PadOrder.Pad p = padOf(id);
            if (p != null) visible.add(p);
        }
        pads.start(visible);
        controls.setGamepad(!pads.known().isEmpty());

        rumble = new Rumble(this);
        rumble.start();
        rumble.mute(!Prefs.rumble(this, titleId));

        overlay = new Overlay(this);
        stats = new Overlay.Block(0, overlayText());
        tag = new Overlay.Block(1, overlayText());
        int margin = Math.round(6 * getResources().getDisplayMetrics().density);
        int[] tl = OverlayInset.topLeft(corner(RoundedCorner.POSITION_TOP_LEFT), margin, margin);
        stats.inset(tl[0], tl[1], 0);
        int[] tr = OverlayInset.topRight(corner(RoundedCorner.POSITION_TOP_RIGHT), margin, margin);
        tag.inset(0, tr[1], tr[0]);
        ui.post(tick);

        AudioManager audio = getSystemService(AudioManager.class);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).build())
                .setOnAudioFocusChangeListener(change -> {
                    if (focus.changed(change)) pause();
                }, ui)
                .build();
        if (audio != null)
            focus.requested(audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        if (!Prefs.panelHinted(this))
            Toast.makeText(this, "返回键（手柄：HOME 键）打开游戏面板。", Toast.LENGTH_LONG).show();
    }

    /** The overlay's text once a second, handed to the engine; the log lines when asked for. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (Prefs.overlay(GameActivity.this)) {
                stats.host(overlay.tick());
                tag.host(Prefs.overlayItem(GameActivity.this, "tag")
                        ? Prefs.buildTag(GameActivity.this) : null);
            } else {
                stats.host(null);
                tag.host(null);
            }
            boolean log = TouchControls.showLog(GameActivity.this);
            logView.setVisibility(log ? View.VISIBLE : View.GONE);
            if (log) {
                List<String> lines = Arrays.asList(ExitWatch.tail(runLog, 4096).split("\n"));
                logView.setText(String.join("\n", lines.subList(Math.max(0, lines.size() - 8), lines.size())));
            }
            ui.postDelayed(this, 1000);
        }
    };

    // --- what the panel and the text input call --------------------------------

    /** Whether the running game takes the panel's changes at once. */
    boolean live() {
        return running != null && ctl;
    }

    void rumble(boolean on) {
        Prefs.rumble(this, titleId, on);
        if (rumble != null) rumble.mute(!on);
    }

    /** Pauses the game until the player goes on: a tap, or any pad button. */
    void pause() {
        if (pausedView == null) return;
        paused = true;
        Native.pause();
        rumble.stopAll();
        pausedView.setVisibility(View.VISIBLE);
    }

    private void resumeGame() {
        paused = false;
        pausedView.setVisibility(View.GONE);
        Native.resume();
    }

    /** Leaves the game's screen for what started it: the frontend, else the home screen. */
    void backToFrontend() {
        if (!getIntent().getBooleanExtra("frontend", false)) {
            Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (home != null) startActivity(home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            finishAndRemoveTask();
        }
    }

    /** The render setting this run started with; null when the game has none. */
    Profile.Render startRender() {
        return startRender;
    }

    boolean runStretch() {
        return stretchNow;
    }

    int runPictureSize() {
        return sizeNow;
    }

    /** Fit or stretch and the size of the picture: now, and kept for this game. */
    void picture(boolean stretch, int sizePct) {
        stretchNow = stretch;
        sizeNow = PictureFit.size(sizePct);
        Prefs.stretch(this, titleId, stretch);
        Prefs.pictureSize(this, titleId, sizeNow);
        controls.setPicture(stretchNow, sizeNow);
    }

    Game game() {
        return game;
    }

    List<PadOrder.Pad> gamepads() {
        return pads == null ? Collections.emptyList() : pads.known();
    }

    PadOrder.Pad playerOne() {
        return pads == null ? null : pads.first();
    }

    /** The pad to play as player 1, by its key; "" picks automatically. */
    void choosePlayerOne(String key) {
        Prefs.padFirst(this, key);
        pads.choose(key);
    }

    /** Whether this is a test build, which reads env.txt's diagnostic switches. This build marks
     *  itself as the official one (Prefs.buildTag), so it does not. */
    static boolean testApp() {
        return false;
    }

    /** The NAME=VALUE lines of an env text (env.txt, a game's own lines): trimmed, without blank
     *  lines, # comments and lines without a name. */
    static List<String> envLines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#") || l.indexOf('=') <= 0) continue;
            out.add(l);
        }
        return out;
    }

    // --- pads ------------------------------------------------------------------

    @Override public int add(PadOrder.Pad pad) {
        return Native.padAdd(pad.id);
    }

    @Override public int first(PadOrder.Pad pad) {
        return Native.padFirst(pad.id);
    }

    @Override public int player(int id) {
        return Native.devicePlayer(id);
    }

    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) {
            PadOrder.Pad p = padOf(id);
            if (p == null) return;
            pads.connected(p);
            controls.setGamepad(true);
        }

        @Override public void onInputDeviceRemoved(int id) {
            pads.removed(id);
            axisHeld.remove(id);
            controls.setGamepad(!pads.known().isEmpty());
        }

        @Override public void onInputDeviceChanged(int id) {
            onInputDeviceAdded(id);
        }
    };

    /** The pad behind an input device; null when it is no game controller. */
    private static PadOrder.Pad padOf(int id) {
        InputDevice d = InputDevice.getDevice(id);
        if (d == null || d.isVirtual()) return null;
        boolean pad = (d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean stick = (d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!pad && !stick) return null;
        return new PadOrder.Pad(id, d.getDescriptor(), d.getName(), d.isExternal(), pad && stick,
                d.getVendorId());
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (panel == null) return super.dispatchKeyEvent(e);
        // The pad's own home button opens and closes the panel.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) panel.padToggle();
            return true;
        }
        if (panel.isOpen() && panel.padKey(e)) return true;
        PadOrder.Pad pad = padOf(e.getDeviceId());
        int src = PadMap.sourceOfKey(e.getKeyCode());
        if (pad == null || src < 0) return super.dispatchKeyEvent(e);
        if (e.getRepeatCount() > 0) return true;
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (paused) {
            if (down) resumeGame();
            return true;
        }
        press(pad, src, down);
        return true;
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (panel == null || !e.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || e.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(e);
        if (panel.isOpen()) return panel.padMotion(e);
        PadOrder.Pad pad = padOf(e.getDeviceId());
        if (pad == null) return super.dispatchGenericMotionEvent(e);
        float[] axes = {e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y),
                e.getAxisValue(MotionEvent.AXIS_Z), e.getAxisValue(MotionEvent.AXIS_RZ)};
        // A pad that does not play yet joins once a stick is moved well off centre.
        if (paused || !pads.plays(pad.id) && !PadOrder.wakes(axes, axes.length)) return true;
        pads.active(pad);
        Native.padStick(pad.id, 0, axes[0], axes[1]);
        Native.padStick(pad.id, 1, axes[2], axes[3]);
        // The triggers and the hat press the sources they stand for, through the key map.
        axis(pad, PadMap.source("BUTTON_L2"), Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f);
        axis(pad, PadMap.source("BUTTON_R2"), Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        axis(pad, PadMap.source("DPAD_LEFT"), hx < -0.5f);
        axis(pad, PadMap.source("DPAD_RIGHT"), hx > 0.5f);
        axis(pad, PadMap.source("DPAD_UP"), hy < -0.5f);
        axis(pad, PadMap.source("DPAD_DOWN"), hy > 0.5f);
        return true;
    }

    /** An axis source pressed or let go; only a change is sent. */
    private void axis(PadOrder.Pad pad, int src, boolean on) {
        int held = axisHeld.getOrDefault(pad.id, 0), bit = 1 << src;
        if (((held & bit) != 0) == on) return;
        axisHeld.put(pad.id, on ? held | bit : held & ~bit);
        press(pad, src, on);
    }

    /** A pad source down or up: the pad joins and rumbles on itself, and the key map names the
     *  Switch button it presses. */
    private void press(PadOrder.Pad pad, int src, boolean down) {
        if (down) {
            pads.active(pad);
            rumble.route(pad.id);
            controls.setGamepad(true);
        }
        int button = map.target[src];
        if (button != PadMap.NONE) Native.padButton(pad.id, button, down);
    }

    @Override public void onBackPressed() {
        // Back opens and closes the panel; the game is left from the panel (停止游戏). While the
        // game is still being prepared, back leaves.
        if (panel == null) {
            super.onBackPressed();
            return;
        }
        // The layout editor ends with its own 完成.
        if (controls.editing()) return;
        panel.toggle();
    }

    // --- lifecycle -------------------------------------------------------------

    @Override protected void onResume() {
        super.onResume();
        TextInput.screen(this);
        if (panel == null) return;
        if (away) {
            away = false;
            if (!paused && Prefs.pauseOnReturn(this, titleId)) pause();
            else if (!paused) Native.resume();
        }
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio != null && focus.askAgain())
            focus.requested(audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Override protected void onPause() {
        TextInput.gone(this);
        if (panel != null) {
            away = true;
            Native.pause();
            rumble.stopAll();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The game goes on in this process without its screen: GameReturn brings a new screen
        // to it, and only the panel's stop ends it.
        ui.removeCallbacks(tick);
        if (input != null) input.unregisterInputDeviceListener(devices);
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio != null && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        super.onDestroy();
    }

    // --- helpers ---------------------------------------------------------------

    /** Says why the game cannot start; the screen closes with the dialog. */
    private void fail(String message) {
        releaseSave();
        new PadFocus.Builder(this).setTitle("无法启动游戏").setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> finish())
                .show();
    }

    /** Lets go of the save's lock, unless a running game holds it. */
    private static void releaseSave() {
        if (running == null && saveLock != null) {
            saveLock.close();
            saveLock = null;
        }
    }

    /** A line of the preparation, shown while the game is prepared. */
    private void status(String line) {
        runOnUiThread(() -> {
            if (boot != null) boot.append((boot.length() > 0 ? "\n" : "") + line);
        });
    }

    /** The env lines with each name once: a later line replaces an earlier one of its name. */
    private static String[] merged(List<String> lines) {
        Map<String, String> byName = new LinkedHashMap<>();
        for (String line : lines) {
            String name = line.substring(0, line.indexOf('='));
            byName.remove(name);
            byName.put(name, line);
        }
        return byName.values().toArray(new String[0]);
    }

    private static String bit(boolean on) {
        return on ? "1" : "0";
    }

    /** The picture's shape the game is asked for ("X:Y"), or null for its own 16:9; the screen's
     *  shape for the "screen" choice. Also sets the shape the controls lay out over. */
    private String aspect(Profile prof) {
        String asp = Prefs.aspect(this, titleId);
        aspect = 16f / 9f;
        // A shape the game no longer offers falls back to 16:9, as its settings page shows.
        if (asp == null || !GameSettings.aspects(prof).contains(asp)) return null;
        if (ScreenShape.CHOICE.equals(asp)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            asp = ScreenShape.ratio(dm.widthPixels, dm.heightPixels, true);
            if (asp == null) return null;
        }
        String[] xy = asp.split(":");
        aspect = Float.parseFloat(xy[0]) / Float.parseFloat(xy[1]);
        return asp;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private TextView overlayText() {
        TextView t = new TextView(this);
        t.setTextColor(Color.WHITE);
        t.setTextSize(12);
        t.setShadowLayer(3, 0, 1, Color.BLACK);
        return t;
    }

    /** The radius of a rounded display corner; 0 without one. */
    private int corner(int position) {
        Display d = getWindowManager().getDefaultDisplay();
        RoundedCorner c = d == null ? null : d.getRoundedCorner(position);
        return c == null ? 0 : c.getRadius();
    }

    private void fullScreen() {
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** Landscape, unless rotation is on and the screen is large and near square. */
    private void orientation() {
        Rect b = getWindowManager().getMaximumWindowMetrics().getBounds();
        boolean fixed = !Prefs.rotationAuto(this) || GameOrientation.fixedLandscape(b.width(),
                b.height(), getResources().getDisplayMetrics().density);
        setRequestedOrientation(fixed ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }
}
