/*
 * Shows and drives the card for preparing a game pack on the phone from a dump, and gives
 * MainActivity static hooks into it. A single static Panel belongs to one activity at a time, and
 * each hook ignores calls from any other activity. The panel picks a dump, checks it on a worker
 * thread, then starts, resumes or adopts a job through PackService, shown by its work file. While
 * the activity is resumed, the panel stays bound to the service and redraws once a second. It
 * draws from the service's reports or, without them, from the job record on disk. Finished jobs
 * are added to the game list once.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The on-device preparation of a dump: its card in the main list and the
 * hooks MainActivity calls into it.
 */
final class Ondevice {
    /** Request code the SAF folder picker answers with. */
    static final int PICK_DUMP = 100, ASK_NOTIFY = 101;

    /**
     * Keys already auto-started in this process: a dump path for shader updates, and the same path
     * prefixed "code:" for code updates. Being static, the set outlives panel rebuilds, so each
     * kind runs at most once per dump until the process restarts.
     */
    private static final Set<String> autoTried = new HashSet<>();

    /**
     * No instances: all state sits in the static panel and autoTried.
     */
    private Ondevice() {}

    /**
     * Only one panel exists. Detaching the old one first releases its screen-on flag and unbinds
     * it before the new card is inserted at index at.
     */
    static void attach(MainActivity a, LinearLayout cards, int at) {
        if (panel != null) panel.detach();
        panel = new Panel(a);
        cards.addView(panel.view, at);
    }

    /** Checks the dump again on the panel of this activity, without starting. */
    static void prepare(MainActivity a, File dump, boolean checkCode) {
        // Runs the background check with start false and no pack, so at most a dialog is offered.
        if (panel != null && panel.a == a) panel.picked(dump, false, null, checkCode);
    }

    /** Shaders still to translate for a pack, as Pack measures them. */
    static int deltaShaders(File pack, String titleId) {
        return Pack.deltaShaders(pack, titleId);
    }

    /** The notice for the shader work deltaShaders measured. */
    static String shadersText(File pack, String titleId) {
        // A delta of 0 means nothing to do. A positive delta with a known profile gives counts:
        // with shaderTotal 10,000 and delta 1,200 it reads 1,200 to convert and 8,800 unchanged,
        // grouped by the default locale. A negative delta, or no profile, falls through to the
        // full-generation text, with a fixed time range when the profile is unknown.
        int delta = deltaShaders(pack, titleId);
        Profile p = Profile.of(titleId);
        if (delta == 0) return "Shaders up to date: nothing to translate.";
        if (delta > 0 && p != null)
            return "从你的 dump 更新着色器："
                    + "需转换 " + String.format(Locale.getDefault(), "%,d", delta) + " 个"
                    + "（其余未变更 "
                    + String.format(Locale.getDefault(), "%,d", p.shaderTotal - delta) + " 个）"
                    + "（" + ShaderLibs.minutesText(delta) + "，后台进行）。";
        return "从你的 dump 生成着色器（" + (p != null ? ShaderLibs.minutesText(p.shaderTotal)
                : "约 20-35 分钟") + "，后台进行）。";
    }

    /** Start the shader update unattended for this pack, once per dump. */
    static void autoUpdate(MainActivity a, File dump, File pack, String titleId) {
        // Skips when another activity owns the panel or a job is alive, so it never interrupts a
        // running preparation.
        if (panel == null || panel.a != a || panel.alive()) return;
        // A negative measure starts nothing. Because this comes before the set insert, it doesn't
        // use up the one try.
        if (deltaShaders(pack, titleId) < 0) return;
        // Set.add returns false when the path is already there, which enforces the once per dump
        // rule.
        if (!autoTried.add(dump.getPath())) return;
        // Starts at once with the given pack forced, so checked() stays silent if the pack is
        // missing or blocked.
        panel.picked(dump, true, pack, false, true);
    }

    /**
     * Start a game code update unattended for this pack, once per dump, and
     * never while the game runs. Returns whether it took up the work.
     */
    static boolean autoCodeUpdate(MainActivity a, File dump, File pack) {
        if (panel == null || panel.a != a || panel.alive()) return false;
        // Checked before the set insert, so a running game postpones the try instead of using it
        // up.
        if (gameRunning(a)) return false;
        // The "code:" prefix keeps this key apart from the shader key for the same dump.
        if (!autoTried.add("code:" + dump.getPath())) return false;
        panel.picked(dump, true, pack, true, true);
        return true;
    }

    /**
     * A pack this app built: either its record says so, or the dump's work
     * file belongs to a job that owns exactly this pack.
     */
    static boolean ownPack(File dump, File pack, String titleId) {
        // Any read or parse failure, including runtime exceptions, answers false.
        try {
            if (Pack.read(pack).madeByApp()) return true;
            // Looks up the job's work file by the dump's work folder, so the job record need not
            // be remembered.
            File wf = Job.fileOf(DumpCheck.workOf(dump, titleId));
            if (!wf.isFile()) return false;
            Job j = Job.read(wf);
            // The job must own its pack, and that pack must be this same path under
            // GameList.samePath.
            return j.ownsPack() && GameList.samePath(j.pack().getPath(), pack.getPath());
        } catch (IOException | RuntimeException e) { return false; }
    }

    /** Whether the game's own process is running. */
    private static boolean gameRunning(Context c) {
        // Looks for any running process whose name ends in ":game". A missing manager or a null
        // list counts as not running.
        android.app.ActivityManager am =
                (android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return false;
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName.endsWith(":game")) return true;
        return false;
    }

    /** Is a preparation alive on this activity's panel? */
    static boolean busy(MainActivity a) {
        return panel != null && panel.a == a && panel.alive();
    }

    /** The panel's or the remembered job, only when it is for exactly this game's dump and pack. */
    static Job cardJob(MainActivity a, Game g) {
        // The live panel's job comes first. Without it, the remembered record is read from disk,
        // and an unreadable record counts as none.
        Job j = panel != null && panel.a == a ? panel.job : null;
        if (j == null) {
            File f = Job.remembered(a);
            try { if (f != null && f.isFile()) j = Job.read(f); }
            catch (IOException unreadable) { j = null; }
        }
        // Returns a job only when both its dump and pack match the game's folders, so a card never
        // shows another game's progress.
        if (j == null || !GameList.samePath(g.gameDir, j.dump().getPath())
                || !GameList.samePath(g.packDir, j.pack().getPath())) return null;
        return j;
    }

    static boolean isDump(File f) { return Pack.isDump(f); }

    /**
     * Lifecycle calls only reach the panel owned by this activity.
     */
    static void resume(MainActivity a) { if (panel != null && panel.a == a) panel.resume(); }
    static void pause(MainActivity a) { if (panel != null && panel.a == a) panel.pause(); }
    /**
     * Unlike the other hooks, showing and cardView don't check which activity owns the panel.
     */
    static boolean showing() { return panel != null && panel.view.getVisibility() == View.VISIBLE; }
    /** The panel's card while it is shown, else null. */
    static View cardView() {
        return panel != null && panel.view.getVisibility() == View.VISIBLE ? panel.view : null;
    }
    /**
     * Opens the manage sheet of the panel's job; does nothing for another activity.
     */
    static void manageJob(MainActivity a) { if (panel != null && panel.a == a) panel.manage(); }

    /** Is the preparation of this game shown on the panel? */
    static boolean shows(Game g) {
        // Uses the panel's job only while the card is visible; a hidden card shows no game.
        Job j = panel != null && panel.view.getVisibility() == View.VISIBLE ? panel.job : null;
        return j != null && GameList.samePath(g.gameDir, j.dump().getPath())
                && GameList.samePath(g.packDir, j.pack().getPath());
    }

    /** MainActivity forwards onActivityResult here. */
    static boolean activityResult(MainActivity a, int req, int res, Intent data) {
        // Claims every PICK_DUMP result, even a cancelled one, so MainActivity stops looking;
        // other request codes return false.
        if (req != PICK_DUMP) return false;
        if (res == Activity.RESULT_OK && data != null && data.getData() != null
                && panel != null && panel.a == a) {
            // The tree URI must map to a real path on this phone's storage; otherwise the error
            // quotes the URI.
            String path = PathUtil.treeToPath(data.getData());
            if (path == null) a.error("该文件夹不在这台手机的存储中（"
                    + data.getData() + ").");
            else panel.picked(new File(path), false, null);
        }
        return true;
    }

    /** Drives the preparation from intent extras (sent over adb). */
    static void fromIntent(MainActivity a, Intent it) {
        // A panel owned by another activity ignores the intent. With no panel, only the
        // lock-screen flags still apply.
        if (panel != null && panel.a != a) return;
        // Lets the activity show and wake over the lock screen and keeps the display on while adb
        // drives it.
        if (it.getBooleanExtra("show_when_locked", false)) {
            a.setShowWhenLocked(true);
            a.setTurnScreenOn(true);
            a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        String d = it.getStringExtra("ondevice_dump");
        String p = it.getStringExtra("ondevice_pack");
        // ondevice_dump picks a dump; ondevice_start starts it without dialogs; ondevice_pack
        // names the pack folder. The pick is handled before the pause and go-on extras.
        if (d != null && panel != null) panel.picked(new File(d),
                it.getBooleanExtra("ondevice_start", false), p == null ? null : new File(p));
        // The "adb" tag tells the service where the request came from, as "launcher" does for the
        // card's buttons.
        if (it.getBooleanExtra("ondevice_pause", false) && panel != null) panel.pauseJob("adb");
        if (it.getBooleanExtra("ondevice_go_on", false) && panel != null) panel.goOnAnyway("adb");
    }

    /** The one panel, rebuilt on each attach. */
    private static Panel panel;

    /** The preparation card. */
    private static final class Panel implements ServiceConnection {
        /**
         * The owning activity; every hook compares against it.
         */
        final MainActivity a;
        final LinearLayout view, card;
        final TextView head, title, status, detail, tile;
        final View more;
        final ProgressBar bar;
        final Ui.Details why;
        final Button go, goOn, anyway, update;
        final Ui.Action play;
        /**
         * Main-thread handler for the one-second tick and for results posted back from worker
         * threads.
         */
        final Handler h = new Handler(Looper.getMainLooper());

        /**
         * service is null until connected; bound mirrors bindService's result; jobAlive is the
         * last report's alive flag.
         */
        Messenger service;
        boolean bound, resumed, jobAlive;
        /**
         * Start of the grace window alive() allows before the service answers.
         */
        long resumedAt;
        // which dump and pack the card was last laid out for, and the game's meta line
        private String placedFor, metaLine;
        // playsOld's answer, cached for 5 s
        private boolean oldOk; private long oldAt;
        /**
         * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so keepScreen changes the window only on a
         * real change.
         */
        private boolean screenKept;

        // the job shown: the service's last report or the remembered record
        Job job;

        /**
         * Builds the card's views once; later changes come only through show().
         */
        Panel(MainActivity act) {
            a = act;
            view = Ui.card(a);
            card = view;

            // This local row shadows the head text field, so the text view is set through
            // this.head.
            LinearLayout head = Ui.row(a);
            head.setGravity(Gravity.TOP);
            this.tile = Ui.tile(a, "", 52);
            head.addView(tile);
            this.head = Ui.text(a, "", 17, R.color.bn_text, 700);
            this.head.setMaxLines(2);
            this.head.setEllipsize(TextUtils.TruncateAt.END);
            this.title = Ui.small(a, "");
            LinearLayout texts = new LinearLayout(a);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(14), 0, dp(4), 0);
            texts.addView(this.head);
            texts.addView(this.title);
            head.addView(texts, Ui.weight());
            // The job is read at click time: a listed game opens MainActivity's manage screen,
            // otherwise this panel's own sheet.
            this.more = Ui.more(a, "管理", v -> {
                Game gg = job != null ? listedGame(job) : null;
                if (gg != null) a.manageGame(gg); else manage();
            });
            LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) more.getLayoutParams();
            mp.leftMargin = dp(8);
            head.addView(more, mp);
            card.addView(head);

            this.status = Ui.body(a, "");
            // A polite live region lets accessibility services announce status changes without
            // interrupting.
            this.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            Ui.add(card, status, 10);

            bar = Ui.progress(a);
            // A scale of 1000 matches overall() times 1000 in show(), giving tenth-of-a-percent
            // steps.
            bar.setMax(1000);
            Ui.add(card, bar, 10);
            detail = Ui.small(a, "");
            Ui.add(card, detail, 8);

            // error detail; filled only for a failed or unsupported job
            why = Ui.details(a, "");
            Ui.add(card, why, 4);

            // Its label and visibility are set by show(); goOrPause reads the label back.
            go = Ui.button(a, "", Ui.Kind.TONAL, v -> goOrPause());
            go.setPadding(dp(12), 0, dp(12), 0);
            go.setMinHeight(dp(56));
            go.setMinimumHeight(dp(56));
            play = Ui.action(a, R.drawable.ic_play, "开始游戏", Ui.Kind.PRIMARY, v -> play());
            Ui.add(card, Ui.pair(a, go, play), 16);
            // Hidden until show() finds the job alive and able to go on.
            goOn = Ui.button(a, "仍然继续", Ui.Kind.SOFT, v -> goOnAnyway("launcher"));
            goOn.setVisibility(View.GONE);
            Ui.add(card, goOn, 8);
            anyway = Ui.button(a, "仍然尝试…", Ui.Kind.SOFT,
                    v -> tryAnyway());
            anyway.setVisibility(View.GONE);
            Ui.add(card, anyway, 8);
            // Shown only for a failed job with a broken installed APK and an update available.
            update = Ui.button(a, "检查更新", Ui.Kind.SOFT, v -> Updater.checkNow(a));
            update.setVisibility(View.GONE);
            Ui.add(card, update, 8);

            // Loads the remembered record before the first show(), so the card has something to
            // draw before any service report.
            load();
            show();
        }

        /**
         * Converts dp to pixels with rounding; at density 2.75, dp(14) is 38.5 and rounds to 39.
         */
        int dp(int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }

        /**
         * Called before the panel is dropped, so the old activity keeps no screen-on flag and no
         * binding.
         */
        void detach() { keepScreen(false); pause(); }

        /** Keeps the activity's screen on, or lets it go again. */
        void keepScreen(boolean on) {
            // Repeated calls with the same value do nothing.
            if (on == screenKept) return;
            screenKept = on;
            if (on) a.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("nxpack", "准备时保持屏幕常亮：" + (on ? "on" : "off"));
        }

        /** Binds the service and refreshes the card once a second while resumed. */
        void resume() {
            // Flags 0 means no auto-create: binding only connects to a service that is already
            // running, so resuming never starts a job.
            resumed = true;
            resumedAt = SystemClock.elapsedRealtime();
            if (!bound) bound = a.bindService(new Intent(a, PackService.class), this, 0);
            // Starts the one-second refresh loop; tick() stops itself once resumed is false.
            tick();
        }
        void pause() {
            resumed = false;
            // Cancels the pending tick and every other runnable queued on this handler.
            h.removeCallbacksAndMessages(null);
            if (bound) {
                // tell the service this client is leaving
                if (service != null) {
                    // Message 2 with this client as replyTo unregisters it from reports. A service
                    // that is already gone is ignored.
                    Message b = Message.obtain(null, 2);
                    b.replyTo = client;
                    try { service.send(b); } catch (RemoteException gone) { /* */ }
                }
                a.unbindService(this);
                bound = false; service = null;
                // No reports arrive once unbound, so the alive flag is cleared rather than left
                // stale.
                jobAlive = false;
            }
        }
        void tick() {
            if (!resumed) return;
            // While a live service is reporting, its reports stand; the record on disk is reread
            // only when there is no service or the job is not alive.
            if (service == null || !jobAlive) load();
            show();
            h.postDelayed(this::tick, 1000);
        }

        void load() {
            File f = Job.remembered(a);
            // A missing record clears the job; an unreadable one keeps what was shown.
            try { job = (f == null || !f.isFile()) ? null : Job.read(f); }
            catch (IOException unreadable) { /* keep the job shown so far */ }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Message 1 with replyTo registers this client for state reports. If sending fails,
            // service goes back to null.
            service = new Messenger(binder);
            // register this client for state reports
            Message hello = Message.obtain(null, 1);
            hello.replyTo = client;
            try { service.send(hello); }
            catch (RemoteException gone) { service = null; }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the alive flag and redraws at once, so the card stops showing a live job.
            service = null;
            jobAlive = false;
            show();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            service = null;
            jobAlive = false;
            if (bound) {
                a.unbindService(this);
                bound = false;
            }
            if (resumed) bound = a.bindService(new Intent(a, PackService.class), this, 0);
        }

        /**
         * Its handler runs on the main looper, so reports update views on the UI thread.
         */
        final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));

        /**
         * Only message 3 is a state report; returning false leaves other messages to the handler's
         * default.
         */
        boolean onMessage(Message msg) {
            if (msg.what != 3) return false;
            Bundle b = msg.getData();
            // The report carries the work file's path under "file" and the job as text under
            // "job"; the missing-key defaults are passed straight to Job.of.
            Job parsed = Job.of(new File(b.getString("file", "")), b.getString("job", "{}"));
            // an unparsable report keeps the job shown so far
            if (parsed != null) job = parsed;
            jobAlive = b.getBoolean("alive");
            show();
            return true;
        }

        /**
         * The service's answer; before it binds, a running record counts as
         * alive for a short grace after resuming.
         */
        boolean alive() {
            // The service's flag wins once known. Before the service connects, a record in state
            // "running" counts as alive for 2.5 s after resumedAt. For example, it is alive at 1 s
            // after resuming and no longer at 3 s.
            if (jobAlive) return true;
            return service == null
                    && SystemClock.elapsedRealtime() - resumedAt < 2500
                    && job != null && "running".equals(job.state());
        }

        void show() {
            // alive decides the labels and buttons; fresh means done with a complete, matching
            // pack.
            boolean alive = job != null && alive();
            boolean fresh = job != null && ready(job);
            // a freshly finished job enters the game list once
            if (fresh && !alive && !addedKey(job)
                    .equals(Prefs.open(a, "ondevice").getString("added", ""))) addGame(job);
            boolean shown = view.getVisibility() == View.VISIBLE;
            // The card stays visible for any job except a finished one whose game is already
            // listed.
            if (job != null && !(fresh && listed(job))) {
                view.setVisibility(View.VISIBLE);
                // lay out the cover again only when the job's dump or pack changes
                String placeKey = job.dump().getPath() + "\n" + job.pack().getPath();
                // Re-laying out on every tick would reload meta and refresh the list each second,
                // so it happens only when the card reappears or the dump/pack pair changes.
                if (!shown || !placeKey.equals(placedFor)) {
                    placedFor = placeKey;
                    a.refresh();
                    Ui.tileIcon(tile, null);
                    metaLine = null;
                    // Meta loads asynchronously; the callback drops itself if the card moved on to
                    // another pair meanwhile, and redraws only when a meta line arrived.
                    GameMeta.load(job.dump(), m -> {
                        if (!placeKey.equals(placedFor)) return;
                        if (m.icon != null) Ui.tileIcon(tile, m.icon);
                        if ((metaLine = m.line()) != null) show();
                    });
                }
                String state = job.state();
                String simulatedNote = "fake".equals(PackEngine.ENGINE) ? "  （模拟引擎）" : "";
                head.setText(job.name());
                String nn = job.name().trim();
                // Takes the first code point, so a surrogate pair stays whole, uppercased in the
                // root locale; a blank name shows "?".
                tile.setText(nn.isEmpty() ? "?" : nn.substring(0,
                        nn.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
                // Non-null when this app version lacks the game's profile; its text then replaces
                // the status and hides the progress.
                String unmade = Profile.missing(job.titleId(), job.name());
                title.setText((metaLine != null ? metaLine + " · " : "")
                        + (unmade != null ? "本版应用不含"
                        : "done".equals(state) ? "已准备" : "pending".equals(state) ? "可以准备"
                        : "failed".equals(state) ? "无法准备" : "paused".equals(state) ? "已暂停" : "准备中")
                        + (job.tryAnyway() ? " · 已仍然尝试" : "") + simulatedNote);
                status.setText(unmade != null ? unmade : job.statusText(alive));
                // For example, overall 0.4567 gives 457, and the description reads "45 percent"
                // through integer division.
                int frac = (int) Math.round(job.overall() * 1000);
                bar.setProgress(frac);
                bar.setStateDescription(frac / 10 + " percent");
                detail.setText(job.detailText());
                bar.setVisibility(unmade != null ? View.GONE : View.VISIBLE);
                detail.setVisibility(unmade != null ? View.GONE : View.VISIBLE);
                why.set("failed".equals(state) || unmade != null ? job.errorDetail() : "");
                // A job paused for a reason other than "user" or "timeout" still counts as running
                // while alive, so the button offers pause rather than continue.
                boolean running = alive && ("running".equals(state)
                        || "paused".equals(state) && !"user".equals(job.reason())
                                && !"timeout".equals(job.reason()));
                // A job is rejected when its profile is missing, or when it failed with fix
                // "none"; both hide go and play.
                boolean rejected = unmade != null || "failed".equals(state) && "none".equals(job.fix());
                boolean brokenApk = "failed".equals(state) && !alive && job.brokenApk(Job.installed(a));
                // Any state not named here, such as paused while not running, gets "继续".
                go.setText(running ? "暂停"
                        : "done".equals(state) ? "重新准备"
                        : "failed".equals(state) ? "重试"
                        : "pending".equals(state) ? "开始" : "继续");
                // A done job can be prepared again only after its APK changed.
                go.setEnabled(!"done".equals(state) || job.apkChanged());
                go.setVisibility(rejected || brokenApk ? View.GONE : View.VISIBLE);
                update.setVisibility(brokenApk && Updater.available(a) ? View.VISIBLE : View.GONE);
                goOn.setVisibility(alive && job.canGoOn() ? View.VISIBLE : View.GONE);
                anyway.setVisibility(!alive && "failed".equals(state) && !rejected
                        && "anyway".equals(job.fix()) && !job.tryAnyway() ? View.VISIBLE : View.GONE);
                keepScreen(running && Prefs.keepScreenPreparing(a));
                // && binds before ||: a fresh pack plays unless running; otherwise an older listed
                // pack may still play.
                play.setEnabled(fresh && !running || !fresh && playsOld(job));
                play.setVisibility(rejected ? View.GONE : View.VISIBLE);
            } else {
                // Hiding the card releases the screen-on flag, and refreshes the main list only if
                // the card was visible before.
                keepScreen(false);
                view.setVisibility(View.GONE);
                placedFor = null;
                if (shown) a.refresh();
            }
        }

        // lets a failed check be passed over, after a warning
        void tryAnyway() {
            // Captures the current job, so the dialog acts on the job shown when it opened even if
            // the card changes.
            Job j = job;
            if (j == null || alive()) return;
            new PadFocus.Builder(a).setTitle("仍然尝试？")
                    .setMessage("继续将在未通过该检查的情况下进行。游戏可能无法启动、可能崩溃，或部分画面绘制错误甚至完全不绘制。未在此状态下测试过。你的 dump 与存档不会被更改。")
                    .setPositiveButton("仍然尝试", (d, w) -> {
                        if (a.needAccess(j.dump())) return;
                        // The flag is saved before the service starts, so the service reads the
                        // choice from the record; a failed save starts nothing.
                        try { j.tryAnyway(true); j.save(); }
                        catch (IOException e) { a.error("无法保存任务：" + e.getMessage()); return; }
                        show();
                        startService(j);
                    })
                    .setNegativeButton("取消", null).show();
        }
        /**
         * Sends GO_ON to the service with the source tag.
         */
        void goOnAnyway(String from) {
            a.startService(new Intent(a, PackService.class)
                    .setAction("dev.daltavik.android.pack.GO_ON")
                    .putExtra("from", from));
        }

        // the go button pauses a running job, else starts or resumes it
        void goOrPause() {
            if (job == null) return;
            // The label is "暂停" only when show() judged the job running, so the label doubles as
            // the mode.
            if (go.getText().toString().equals("暂停")) { pauseJob("launcher"); return; }
            // Refused before asking for access when this app version can't prepare the game.
            String missing = Profile.missing(job.titleId(), job.name());
            if (missing != null) { a.error(missing); return; }
            // needAccess returning true ends the call here; the caller is expected to try again
            // later.
            if (a.needAccess(job.dump())) return;
            startService(job);
        }
        void play() {
            if (job == null) return;
            // A ready pack is listed and launched now, not waiting for show() to add it.
            if (ready(job)) {
                Pack p; try { p = Pack.read(job.pack()); }
                catch (IOException e) { a.error(e.getMessage()); return; }
                // Simulated packs are placeholders and never launch; the message explains why play
                // was enabled.
                if (p.simulated) {
                    a.error("该包由模拟引擎生成：它只是占位，因此不会启动游戏。"
                            + "「开始游戏」可用是因为包与其库完整。");
                    return;
                }
                // The pack's own name wins; an empty one falls back to the job's name.
                Game g = new Game(job.titleId(), p.name.isEmpty() ? job.name() : p.name,
                                   job.dump().getPath(), job.pack().getPath());
                Game.put(a, g); a.refresh(); a.launch(g);
                return;
            }
            // a listed game whose pack still has a playable library plays on
            Game g = playsOld(job) ? listedGame(job) : null;
            if (g != null) a.launch(g);
        }

        /** Is this job's listed game playable with its present pack? Cached 5 s. */
        boolean playsOld(Job j) {
            // One cached answer for 5 s of uptime, so the once-a-second show() doesn't load the
            // game list and inspect the pack each tick.
            long now = SystemClock.uptimeMillis();
            if (now - oldAt > 5000) {
                oldAt = now;
                oldOk = listedGame(j) != null && Pack.playableLibrary(j.pack(), j.titleId()) != null;
            }
            return oldOk;
        }

        /** The listed game with this job's dump and pack, if any. */
        Game listedGame(Job j) {
            // Linear scan of the saved games; the first game matching both dump and pack is
            // returned.
            for (Game g : Game.load(a))
                if (GameList.samePath(g.gameDir, j.dump().getPath())
                        && GameList.samePath(g.packDir, j.pack().getPath())) return g;
            return null;
        }

        /** Is a game with this job's dump and pack in the list? */
        boolean listed(Job j) {
            for (Game g : Game.load(a))
                if (GameList.samePath(g.gameDir, j.dump().getPath())
                        && GameList.samePath(g.packDir, j.pack().getPath())) return true;
            return false;
        }
        /** Identifies one job run, so its game is added to the list only once. */
        static String addedKey(Job j) { return j.file.getPath() + "@" + j.created(); }

        void addGame(Job j) {
            // The key is written first, so a listed game, an unreadable pack or a simulated pack
            // is not retried on the next tick.
            Prefs.open(a, "ondevice").edit().putString("added", addedKey(j)).apply();
            if (listed(j)) return;
            Pack p; try { p = Pack.read(j.pack()); } catch (IOException e) { return; }
            if (p.simulated) return;
            Game g = new Game(j.titleId(), p.name.isEmpty() ? j.name() : p.name,
                    j.dump().getPath(), j.pack().getPath());
            Game.put(a, g);
            // a different pack picked for this title gives way to the new one
            String fp = Folders.pickedPack(a, g.titleId);
            // Only a title that already had a different picked pack is switched to this job's
            // pack.
            if (fp != null && !fp.equals(g.packDir)) Folders.pickedPack(a, g.titleId, g.packDir);
            a.refresh();
            // m[0] counts missing shaders and gates the note; both values go to the
            // missing-shaders text.
            long[] m = j.shadersMissing(); Profile pr = Profile.of(j.titleId());
            Toast.makeText(a, g.name + " 可以开始游戏。"
                    + (m[0] > 0 && pr != null
                            ? " " + PrepareText.missingShadersText(
                                    m[0], m[1], pr.supportedShort())
                            : ""), Toast.LENGTH_LONG).show();
        }

        /** Is the job done, with a complete pack for its title? */
        boolean ready(Job j) {
            // Done alone is not enough: an APK change, a library problem, an unfinished module or
            // another title's pack all make it not ready.
            if (!"done".equals(j.state()) || j.apkChanged()) return false;
            try {
                Pack p = Pack.read(j.pack());
                return Pack.libraryProblem(j.pack(), j.titleId()) == null
                        && p.unfinishedModule() == null
                        && p.titleId.equals(j.titleId());
            } catch (IOException vanished) { return false; }
        }

        // ── choosing, checking and starting a preparation ─────────────────

        void picked(File dump, boolean start, File pack) { picked(dump, start, pack, false); }

        /** @param checkCode also offer a rebuild when PackCheck.code does not vouch for the pack's code */
        void picked(File dump, boolean start, File pack, boolean checkCode) {
            picked(dump, start, pack, checkCode, false);
        }

        /** @param forcePack use the given pack folder instead of looking one up */
        void picked(File dump, boolean start, File pack, boolean checkCode,
                                   boolean forcePack) {
            picked(dump, start, pack, checkCode, forcePack, false);
        }

        /**
         * Checks the dump off the main thread, then continues in checked().
         * @param tryAnyway check the dump as the user chose to try anyway
         */
        void picked(File dump, boolean start, File pack, boolean checkCode,
                                   boolean forcePack, boolean tryAnyway) {
            // Dump access is settled on the main thread before the worker starts.
            if (a.needAccess(dump)) return;
            Toast.makeText(a, "正在检查 " + dump.getName() + "…", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                Found f = new Found();
                boolean brave = tryAnyway;
                try {
                    // an existing work file carries the earlier try-anyway choice
                    File wf = Job.fileOf(DumpCheck.workOf(dump, Pack.titleIdOf(dump)));
                    if (wf.isFile()) {
                        f.existing = wf;
                        brave |= Job.read(wf).tryAnyway();
                    }
                } catch (IOException ignored) { /* no resumable task */ }
                // The second argument is true only when no work file exists yet.
                f.result = DumpCheck.check(dump, f.existing == null, brave);
                // read and match the pack here, off the main thread
                if (f.result.ok() && (pack == null || forcePack)) {
                    f.packDir = forcePack ? pack : Folders.packFor(a, f.result.dump, f.result.titleId);
                    try {
                        Pack pk = f.packDir != null ? Pack.read(f.packDir) : null;
                        // Only a real, non-simulated pack of the same title counts as found;
                        // anything else is treated as missing.
                        if (pk != null && !pk.simulated && pk.titleId.equals(f.result.titleId)) {
                            f.pack = pk;
                            f.build = PackCheck.blocking(a, pk, f.result.dump);
                            // Code is checked only when nothing blocks the pack, so a null code
                            // means unchecked.
                            if (f.build == null) f.code = PackCheck.code(a, pk, f.result.dump);
                        }
                    }
                    catch (IOException e) { /* a broken pack folder counts as missing */ }
                }
                // Dialogs and job changes must run on the main thread, so the result is handed
                // back through the handler.
                h.post(() -> checked(f, start, pack, checkCode, forcePack));
            }, "nxpack-check").start();
        }

        /** What the background check found. */
        static final class Found { DumpCheck.Result result; File existing, packDir;
            Pack pack; String build; Boolean code; }

        /**
         * Continues on the main thread from the worker's findings, choosing between refusing,
         * resuming, adopting a pack and creating a job.
         */
        void checked(Found f, boolean start, File picked, boolean checkCode,
                                    boolean forcePack) {
            DumpCheck.Result r = f.result;
            if (!r.ok()) {
                // Forced (automatic) runs fail quietly, without dialogs.
                if (forcePack) return;
                // a dump of another build may still be tried; anything else is refused
                if (r.otherBuild) untested(r, start, picked, checkCode);
                else Ui.explain(a, "无法准备此 dump", r.error, r.detail)
                        .setPositiveButton("OK", null).show();
                show();
                return;
            }
            if (f.existing != null) {
                try {
                    Job j = Job.read(f.existing);
                    // The record is the same job only if dump path, version and, when given, pack
                    // folder all match.
                    boolean same = j.dump().getPath().equals(r.dump.getPath())
                            && j.version() == r.version
                            && (picked == null || picked.equals(j.pack()));
                    String s = j.state();
                    // A same job that can still move is remembered and resumed; with start it
                    // begins without asking.
                    if (same && (s.equals("running") || s.equals("paused")
                            || s.equals("failed") || s.equals("pending"))) {
                        Job.remember(a, f.existing);
                        job = j;
                        show();
                        if (start) { startService(j); return; }
                        confirm("继续准备？", j.statusText(false)
                                        + "\n\n它会从中断处继续。", "继续",
                                () -> startService(j));
                        return;
                    }
                    // an unfinished job for another pack folder keeps the dump
                    if (!s.equals("done") && !s.isEmpty()) {
                        if (forcePack) return;
                        Ui.explain(a, "准备未完成",
                                        "此 dump 正在被准备到另一个包文件夹。请从它的卡片继续，或先删除其工作文件（⋯ › 删除工作文件）再准备到别的文件夹。",
                                        j.statusText(false) + "\n\n" + j.errorDetail())
                                .setPositiveButton("OK", null).show();
                        Job.remember(a, f.existing);
                        job = j;
                        show();
                        return;
                    }
                } catch (IOException ignored) { /* an unreadable work file counts as absent */ }
            }
            // only one preparation runs at a time
            Job top = job;
            if (alive() && top != null && !"done".equals(top.state())) {
                a.error(job.name() + " 正在准备中（" + job.statusText(true)
                                + "）。请先暂停，然后重试。");
                return;
            }
            // a forced pack that is missing or blocked asks nothing
            if (forcePack
                    && (f.pack == null || f.build != null)) return;
            if (f.pack != null) {
                File packDir = f.packDir;
                String shadersDecision = PackCheck.shaders(packDir, r.titleId);
                // With checkCode, code that PackCheck did not confirm (null or false) asks for a
                // rebuild. A blocking reason always does.
                boolean rebuild = f.build != null || checkCode && !Boolean.TRUE.equals(f.code);
                boolean arm = shadersDecision != null;
                // A pack needing neither code nor shaders is adopted at once, with no dialog.
                if (!rebuild && !arm) { adopt(r, packDir, false, false); return; }
                Runnable doit = () -> adopt(r, packDir, rebuild, arm);
                if (start) { doit.run(); return; }
                // The shader count is measured only when shaders need work; -1 selects the
                // regenerate-everything wording.
                int pending = arm ? deltaShaders(packDir, r.titleId) : -1;
                String body = rebuild && arm
                        ? (pending >= 0
                                ? "重写游戏代码（几分钟）。" + shadersText(packDir, r.titleId)
                                : "从你的 dump 重新生成游戏代码与着色器（"
                                        + ShaderLibs.jobMinutesText(
                                                Profile.of(r.titleId).shaderTotal)
                                        + "，后台进行）。")
                        : rebuild
                        ? "从你的转储重写游戏代码（几分钟，后台进行）。着色器保留。"
                        : shadersText(packDir, r.titleId);
                // Lists the blocking reason or the foreign-code note, then the shader decision,
                // then the pack path.
                String detail = (f.build != null ? f.build + "\n\n"
                        : checkCode && rebuild
                                ? "该包的游戏代码是由其他工具生成的。\n\n"
                                : "")
                        + (shadersDecision != null ? shadersDecision + "\n\n" : "")
                        + "包：" + packDir;
                // The neutral button opens the pack folder picker instead of using this pack.
                Ui.explain(a, rebuild ? "更新包？" : "准备着色器？", body, detail)
                        .setPositiveButton(rebuild ? "重新准备" : "准备",
                                (d, w) -> doit.run())
                        .setNeutralButton("选择另一个包文件夹",
                                (d, w) -> Folders.pickPack(a))
                        .setNegativeButton("取消", null).show();
                return;
            }
            // no pack yet: a new job builds one in the app's storage
            Profile p = Profile.of(r.titleId);
            // Free space is shown in GiB, dividing by 1<<30 (1,073,741,824); 5,368,709,120 free
            // bytes read as 5.0.
            String built = String.format(Locale.getDefault(),
                    "%s，%d 个 DLC。\n\n应用会从你的 dump 一次性生成游戏的包和 %,d 个着色器："
                            + "%s 在后台进行，最好插着充电器。你随时可以暂停。\n\n"
                            + "需要约 2 GB 可用空间（当前可用 %.1f GB）。",
                    (r.version == 0 ? "基础游戏"
                            : "更新 " + r.version) + (r.untested
                                ? "（未测试版本：仍然尝试）" : ""),
                    r.dlc, p.shaderTotal, ShaderLibs.jobMinutesText(p.shaderTotal),
                    r.free / (double) (1 << 30));
            // The code's build name is added only when a build is known and differs from the
            // version.
            String detail = "转储：" + r.dump + "\n工作文件：" + r.work + "\n包："
                    + AppStorage.pack(a, r.titleId) + (r.build >= 0 && r.build != r.version
                    ? "\n其代码为 " + p.buildName(r.build) : "")
                    + (r.buildIds.isEmpty() ? "" : "\n构建 ID：" + r.buildIds);
            Runnable create = () -> {
                try {
                    Job j = Job.create(r, AppStorage.pack(a, r.titleId));
                    // An explicitly picked pack folder replaces the default app-storage pack
                    // before the first save.
                    if (picked != null) j.pack(picked);
                    j.save();
                    Job.remember(a, j.file);
                    job = j;
                    show();
                    // The record is saved and remembered before the service starts, so the service
                    // and the card find the same file.
                    startService(j);
                } catch (Exception e) { a.error("无法启动：" + e.getMessage()); }
            };
            // With start the job begins at once; otherwise the sheet asks first.
            if (start) create.run(); else askPrepare(r, p, built, detail, create);
        }

        /** Asks before preparing, and offers to use a pack made elsewhere instead. */
        void askPrepare(DumpCheck.Result r, Profile p, String built, String detail, Runnable create) {
            LinearLayout opts = new LinearLayout(a);
            opts.setOrientation(LinearLayout.VERTICAL);
            Ui.add(opts, Ui.body(a, built), 0);
            Ui.add(opts, Ui.details(a, detail), 8);
            Ui.add(opts, Ui.small(a, "已有在别处制作好的包（在电脑上，或从另一台手机导出）？"), 16);
            // the sheet closes before a pick continues elsewhere
            AlertDialog[] box = new AlertDialog[1];
            Ui.add(opts, Ui.button(a, "使用已有的包…", Ui.Kind.SOFT, v -> {
                box[0].dismiss();
                // Either choice closes the sheet first, so the pick flow replaces this dialog.
                a.pickPackFor(r.dump, r.titleId);
            }), 8);
            Ui.add(opts, Ui.button(a, "文件夹",
                    Ui.Kind.SOFT, v -> {
                box[0].dismiss();
                PackUi.importPick(a, a.cardFor(r.dump, r.titleId));
            }), 8);
            box[0] = Ui.sheet(a, "准备 " + p.name + "?", opts)
                    .setPositiveButton("准备", (d, w) -> create.run())
                    .setNegativeButton("取消", null).show();
        }

        /** Takes up an existing pack; starts the service when code or shaders need work. */
        void adopt(DumpCheck.Result r, File picked, boolean build, boolean arm) {
            try {
                // Records the pack as this dump's job, marking whether code, shaders or both need
                // work.
                Job j = Job.adopt(r, picked, build, arm);
                j.save();
                Job.remember(a, j.file);
                job = j;
                // Nothing to build: the game is listed now and marked added, so show() doesn't add
                // it a second time.
                if (!build && !arm) {
                    // nothing to do: list the game right away
                    Prefs.open(a, "ondevice").edit().putString("added", addedKey(j)).apply();
                    Pack pk = Pack.read(picked);
                    Game g = new Game(r.titleId, pk.name.isEmpty() ? j.name() : pk.name,
                            r.dump.getPath(), picked.getPath());
                    Game.put(a, g);
                    a.refresh();
                    show();
                    new PadFocus.Builder(a).setTitle("可以开始游戏").setMessage("它的包已匹配：无需准备。\n\n包："
                                    + picked).setPositiveButton("OK", null).show(); return;
                }
                show();
                // Otherwise the service does the code or shader work on the adopted pack.
                startService(j);
            } catch (Exception e) { a.error("无法使用 " + picked + ": " + e.getMessage()); }
        }

        /** A dump of an untested version: offers to try anyway or to use a pack. */
        void untested(DumpCheck.Result r, boolean start, File picked, boolean checkCode) {
            // Profile may be null here; the title then omits the game name.
            Profile p = Profile.of(r.titleId);
            Ui.explain(a, "未测试版本" + (p != null ? " of " + p.name : ""),
                            r.error + "\n\n继续将在未通过该检查的情况下进行。游戏可能无法启动、可能崩溃，或部分画面绘制错误甚至完全不绘制。未在此状态下测试过。你的 dump 与存档不会被更改。",
                            r.detail)
                            .setPositiveButton("仍然尝试", (d, w) ->
                                    picked(r.dump, start, picked, checkCode, false, true))
                            .setNeutralButton("使用包…", (d, w) -> a.pickPackFor(r.dump, r.titleId))
                            .setNegativeButton("取消", null).show();
        }

        /**
         * A plain two-button dialog; fn runs only on the positive button.
         */
        void confirm(String title, String msg, String go, Runnable fn) {
            new PadFocus.Builder(a).setTitle(title).setMessage(msg)
                    .setPositiveButton(go, (d, w) -> fn.run())
                    .setNegativeButton("取消", null).show();
        }

        // Start the foreground service by action, rebind, reset the clock.
        void startService(Job j) {
            // Asks for the notification permission if it is missing, but starts without waiting
            // for the answer.
            if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
            }
            // The START action names the job by its work file path.
            a.startForegroundService(new Intent(a, PackService.class)
                    .setAction("dev.daltavik.android.pack.START")
                    .putExtra("job", j.file.getPath()));
            // Binds if needed so reports arrive, and resets resumedAt so alive() gives the grace
            // window while the service starts.
            if (!bound) bound = a.bindService(new Intent(a, PackService.class), this, 0);
            resumedAt = SystemClock.elapsedRealtime();
        }

        /**
         * PAUSE is sent with a plain startService; the tag records where the request came from.
         */
        void pauseJob(String from) {
            a.startService(new Intent(a, PackService.class)
                    .setAction("dev.daltavik.android.pack.PAUSE")
                    .putExtra("from", from));
        }

        // Manage: a sheet with the job's paths, and buttons to forget it or delete its files.
        void manage() {
            Job j = job;
            if (j == null) return;
            // Same running rule as show(); forgetting or deleting is disabled while it holds.
            boolean running = alive() && ("running".equals(j.state())
                    || "paused".equals(j.state()) && !"user".equals(j.reason())
                    && !"timeout".equals(j.reason()));
            LinearLayout v = new LinearLayout(a);
            v.setOrientation(LinearLayout.VERTICAL);
            TextView t = Ui.small(a, j.statusText(alive()) + "\n\n"
                    + "转储：" + j.dump() + "\n工作文件：" + j.dir()
                    + "\n包：" + j.pack() + "\n日志：" + new File(j.dir(), "logs"));
            t.setTextIsSelectable(true);
            v.addView(t);
            AlertDialog[] box = new AlertDialog[1];
            View gap = new View(a);
            gap.setBackgroundColor(Ui.col(a, R.color.bn_card_stroke));
            Ui.add(v, gap, 20, new LinearLayout.LayoutParams(-1, dp(1)));
            if (running)
                Ui.add(v, Ui.small(a, "请先暂停，再忘记或删除。"), 14);
            Button forget = Ui.button(a, "忘记此任务…", Ui.Kind.QUIET, x -> {
                box[0].dismiss();
                forget();
            });
            forget.setEnabled(!running);
            Ui.add(v, forget, 10, Ui.wrap());
            Button delete = Ui.button(a, "删除工作文件…", Ui.Kind.DANGER, x -> {
                box[0].dismiss();
                deleteWork(j, false);
            });
            delete.setEnabled(!running);
            Ui.add(v, delete, 8, Ui.wrap());
            // only a pack this job owns can be deleted with it
            File oP = ownPack(j);
            if (oP != null) {
                Button delAll = Ui.button(a, "同时删除已准备的包…", Ui.Kind.DANGER, x -> {
                    box[0].dismiss();
                    deleteWork(j, true);
                });
                delAll.setEnabled(!running);
                Ui.add(v, delAll, 8, Ui.wrap());
            }
            box[0] = Ui.sheet(a, "正在准备 " + j.name(), v).setPositiveButton("完成", null).show();
        }

        // Forget the remembered job; no files are touched.
        void forget() {
            // Only the remembered pointer is cleared; choosing the same dump again finds the work
            // file and the job comes back.
            if (job == null) return;
            Ui.confirmDanger(a, "忘记此任务？",
                    "已删除：无。界面不再显示该任务。\n\n已保留："
                            + "其文件位于 " + job.dir()
                            + "、包、你的转储与存档。再次选择同一转储即可找回该任务。\n\n"
                    , "忘记", () -> {
                Job.remember(a, null);
                job = null;
                show();
            });
        }

        // The job's pack when the job owns it: in the app's pack folder or
        // directly in its work folders, and holding a pack.tsv.
        File ownPack(Job j) {
            // The pack must sit at the app's pack folder for the title or directly inside the
            // job's work or dir folder, and must hold a pack.tsv; otherwise null.
            if (!j.ownsPack()) return null;
            File pack = j.pack();
            boolean underWork = pack.equals(AppStorage.pack(a, j.titleId()))
                    ||pack.getParentFile() != null
                            && (pack.getParentFile().equals(j.work())
                                    || pack.getParentFile().equals(j.dir()));
            return underWork && new File(pack, "pack.tsv").isFile() ? pack : null;
        }

        // Does either path lie inside the other?
        static boolean inside(File x, File y) {
            // The trailing slash stops prefix matches between siblings: "/a/bc/" doesn't start
            // with "/a/b/". Equal paths count as inside. Absolute paths are compared as text,
            // without resolving links or "..".
            String px = x.getAbsolutePath() + "/", py = y.getAbsolutePath() + "/";
            return px.startsWith(py) || py.startsWith(px);
        }

        // Deletes the job's work files and, if asked, its own pack; never the dump or the saves.
        void deleteWork(Job j, boolean withPack) {
            // Collects what to delete, refuses any overlap with the dump or saves, confirms with
            // an itemised message, then deletes on a worker thread.
            File dir = j.dir();
            File oP = withPack ? ownPack(j) : null;
            File arch = Folders.save(a, new Game(
                    j.titleId(), j.name(), j.dump().getPath(), j.pack().getPath()));
            List<File> doomed = new ArrayList<>();
            doomed.add(dir);
            // When the pack and work folder overlap either way, only the work folder is listed, so
            // no tree is deleted twice.
            if (oP != null && !inside(oP, dir)) doomed.add(oP);
            // refuse before deleting anything that overlaps the dump or the saves
            for (File d : doomed)
                if (inside(d, j.dump()) || arch != null && inside(d, arch)) {
                    a.error("未删除：" + d + " 包含或位于 "
                            + (inside(d, j.dump()) ? "你的转储" : "你的存档文件夹")
                            + "."); return;
                }
            StringBuilder sb = new StringBuilder("已删除：\n"
                    + "· 工作文件位于 " + dir + "（重写后的代码、拆分并转换后的着色器、任务进度）\n"
                    + "· 拆分保留的进度，副本存于应用自身存储");
            // The message says whether the pack goes with the work folder or is a separate
            // deletion.
            if (oP != null) sb.append(inside(oP, dir) ? " 以及其中的包" :
                    "\n· 已准备的包及其着色器库位于 " + oP);
            sb.append("\n\n已保留：你的转储（" + j.dump() + "）与你的存档")
              .append(arch != null ? " (" + arch + ")" : "")
              .append(oP == null ? "，以及包（" + j.pack() + ")" : "")
              .append("。此处永不删除存档。");
            StringBuilder msg = sb.append(oP != null
                ? "\n\n重新准备完成前游戏无法启动（约 30–45 分钟）。"
                : "\n\n重新准备会从头开始。");
            Ui.confirmDanger(a, oP != null ? "删除已准备的包？" : "删除工作文件？",
                    msg, "删除", () -> {
                // The non-cancelable dialog keeps the user waiting until the worker thread
                // finishes.
                AlertDialog busy = new AlertDialog.Builder(a)
                        .setMessage("正在删除…").setCancelable(false).show();
                new Thread(() -> {
                    for (File d : doomed) Job.deleteTree(d);
                    // the split progress kept in the app's own storage goes too
                    Job.deleteTree(j.splitScan(a));
                    // The job is forgotten and the card and list refreshed back on the main
                    // thread, once the files are gone.
                    h.post(() -> {
                        busy.dismiss();
                        Job.remember(a, null);
                        job = null;
                        show();
                        a.refresh();
                        Toast.makeText(a, "已删除。你的转储与存档未受影响。", Toast.LENGTH_LONG).show();
                    });
                }, "nxpack-delete").start();
            });
        }
    }
}
