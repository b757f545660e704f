/*
 * Runs the preparation job in a foreground service: START reads the job file and launches a worker
 * thread that walks the job's steps, checking the dump in-process for step 0 and running a script
 * through PackEngine for the others while tailing that step's log into the job. A main-thread
 * Runnable reads battery and heat every WATCH_MS, interrupting a running step when PackPolicy
 * gives a reason and restarting the worker once a waiting job's block clears. Each change goes
 * through changed(), which saves the job file, messages every bound client and refreshes the
 * notification. The volatile fields are shared between the worker and the main thread; after() and
 * finish() end a run on the main thread.
 */
package dev.daltavik.android;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Runs the preparation job (Job) step by step in the foreground, in its own process (:pack),
 * and reports the job to the bound cards (Ondevice). Actions START (extra job = the job file),
 * PAUSE and GO_ON (extra from); messages 1 register a client (replyTo), 2 unregister it, and the
 * service sends 3 with the Bundle {file, job, alive}.
 */
public final class PackService extends Service {
    /**
     * The three actions onStartCommand dispatches on; any other action stops the service unless a
     * job is alive.
     */
    static final String START = "dev.daltavik.android.pack.START",
            PAUSE = "dev.daltavik.android.pack.PAUSE", GO_ON = "dev.daltavik.android.pack.GO_ON";
    private static final String TAG = "nxpack", CHANNEL = "pack";
    /**
     * One id serves the foreground notification and every later notify, so an update or the final
     * done or failed notice replaces the ongoing one instead of adding another.
     */
    private static final int NOTE = 1;
    /** How often battery and heat are read while the job runs or waits for them. */
    private static final long WATCH_MS = 15_000;
    /** "progress done total [stage]" and "progress: done/total". */
    private static final Pattern PROGRESS = Pattern.compile("^progress:? (\\d+)[ /](\\d+)(?: (\\S+))?");

    /**
     * Main-thread handler: watch and after() run here, never on the worker.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronized (clients), because report() runs on the worker through changed() as
     * well as on the main thread.
     */
    private final List<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));
    private PackEngine engine;
    /**
     * The worker mutates this job while the main thread reads it for reports, pauses and the
     * notification.
     */
    private volatile Job job;
    /**
     * Null before the first start; whether it is alive decides if pause, timeout and destroy
     * interrupt a run or act on the job directly.
     */
    private Thread worker;
    /** Why the running step is asked to stop (user, timeout, thermal, battery); null while it may run. */
    private volatile String stop;
    /** The user chose to go on in spite of the heat. */
    private volatile boolean override;
    /** A job is being worked on, or waits here for battery or heat. */
    private volatile boolean alive, waiting;
    /** The readings behind the last block, and whether the user may override it. */
    private volatile String blockDetail = "";
    private volatile boolean blockGoOn;

    @Override public void onCreate() {
        super.onCreate();
        // A picked .nup is read through the content resolver in this process too.
        PickedNup.hook(this);
        engine = PackEngine.create(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "准备游戏", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action and falls through to the last branch.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(START)) start(intent.getStringExtra("job"));
        else if (action.equals(PAUSE)) pauseJob(intent.getStringExtra("from"));
        else if (action.equals(GO_ON)) goOn(intent.getStringExtra("from"));
        else if (!alive) stopSelf();
        // The system does not recreate the service after killing it; the job file keeps the state
        // instead.
        return START_NOT_STICKY;
    }

    private void start(String path) {
        try {
            // startForeground has to come first; job may still be null here, which gives the
            // generic title. If the system refuses, the job file is marked paused with reason
            // "refused" and nothing runs.
            startForeground(NOTE, note(job), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (ForegroundServiceStartNotAllowedException e) {
            try {
                Job j = Job.read(new File(path));
                j.state("paused", "refused", null);
                j.save();
            } catch (IOException | RuntimeException unreadable) { Log.w(TAG, "refused: " + unreadable); }
            if (!alive) stopSelf();
            return;
        }
        // A second START while the worker runs only re-reports; its path is ignored.
        if (worker != null && worker.isAlive()) { report(); return; }
        try {
            job = Job.read(new File(path));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "no job " + path, e);
            finish();
            return;
        }
        // A fresh start drops a pending watch, a wait and an earlier go-on, so the new run is
        // judged on current readings.
        h.removeCallbacks(watch);
        waiting = false;
        override = false;
        work();
    }

    /** Starts the worker on the job and the battery and heat watch beside it. */
    private void work() {
        // alive is set before the thread starts so after() and watch see the job as live; stop is
        // cleared so an old reason does not halt the new run at once.
        alive = true;
        stop = null;
        worker = new Thread(this::steps, "nxpack-job");
        worker.start();
        h.removeCallbacks(watch);
        // The first watch comes WATCH_MS later; steps() also checks blocked() before each step.
        h.postDelayed(watch, WATCH_MS);
    }

    private void pauseJob(String from) {
        Log.i(TAG, "pause from " + from);
        Job j = job;
        // A running step is interrupted with reason "user" and steps() saves the pause; a job
        // waiting on battery or heat is marked paused and finished here; otherwise an idle service
        // stops.
        if (worker != null && worker.isAlive()) {
            stop = "user";
            engine.interrupt();
        } else if (j != null && waiting) {
            j.state("paused", "user", null);
            try { j.save(); } catch (IOException e) { Log.w(TAG, "save: " + e); }
            finish();
        } else if (!alive) {
            stopSelf();
        }
    }

    private void goOn(String from) {
        Log.i(TAG, "go on from " + from);
        // override is set even when nothing waits, so the next blocked() hands it to
        // PackPolicy.reason; a waiting job restarts at once.
        override = true;
        if (job != null && waiting) {
            waiting = false;
            work();
        } else if (!alive) {
            stopSelf();
        }
    }

    @Override public void onTimeout(int startId, int fgsType) {
        // The system's daily limit for this kind of service: stop within seconds.
        Job j = job;
        // Same shape as pauseJob, but finish() runs even when no job waits, since the service must
        // end.
        if (worker != null && worker.isAlive()) {
            stop = "timeout";
            engine.interrupt();
        } else {
            if (j != null && waiting) {
                j.state("paused", "timeout", null);
                try { j.save(); } catch (IOException e) { Log.w(TAG, "save: " + e); }
            }
            finish();
        }
    }

    @Override public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        if (worker != null && worker.isAlive()) {
            // An empty reason keeps watch from putting its own; steps() then pauses with reason
            // "".
            if (stop == null) stop = "";
            engine.interrupt();
        }
        super.onDestroy();
    }

    /** Battery and heat, read while a step runs and while the job waits for them. */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            // Ends the loop once finish() has cleared alive.
            if (!alive) return;
            String why = blocked();
            Job j = job;
            if (worker != null && worker.isAlive()) {
                // Only the first reason is kept, so a later reading never replaces a user or
                // timeout stop.
                if (why != null && stop == null) {
                    stop = why;
                    engine.interrupt();
                }
            } else if (waiting && why == null) {
                waiting = false;
                work();
                return;
            } else if (waiting && j != null) {
                // Still blocked: refresh the readings in the saved job so the cards show current
                // values.
                j.reasonDetail(blockDetail, blockGoOn);
                try { changed(); } catch (IOException e) { Log.w(TAG, "save: " + e); }
            }
            h.postDelayed(this, WATCH_MS);
        }
    };

    /** Why battery or heat stop the work now (PackPolicy), or null. */
    private String blocked() {
        // The battery broadcast is sticky, so a null receiver returns its last intent. Math.max(1,
        // …) avoids dividing by zero; level 45 of scale 50 gives 90. With no intent, 100% and not
        // charging are assumed.
        Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int scale = b == null ? 100 : Math.max(1, b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        int battery = b == null ? 100 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale;
        boolean charging = b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        PowerManager pm = getSystemService(PowerManager.class);
        int thermal = pm.getCurrentThermalStatus();
        Job j = job;
        String why = PackPolicy.reason(battery, charging, thermal, j == null ? "" : j.reason(), override);
        if (why != null) {
            float headroom;
            // Headroom is forecast 10 seconds ahead and read only when blocked; NaN when the call
            // throws.
            try { headroom = pm.getThermalHeadroom(10); }
            catch (RuntimeException unknown) { headroom = Float.NaN; }
            blockDetail = PackPolicy.readings(battery, charging, thermal, headroom);
            blockGoOn = PackPolicy.canOverride(why, thermal);
        }
        return why;
    }

    // ---------------------------------------------------------------- the worker

    private void steps() {
        Job j = job;
        // Kept outside the loop so the catch can name the failing step; -1 from next() after the
        // last step is clamped to step 0 there.
        int i = 0;
        try {
            if (j.apkChanged()) j.resetChainSteps();
            List<String> dropped = j.dropMissing();
            if (!dropped.isEmpty()) Log.i(TAG, "to do again: " + dropped);
            j.state("running", null, null);
            changed();
            for (; (i = j.next()) >= 0; ) {
                // A stop already asked for wins over battery and heat; checking before each step
                // lets a pause land between steps.
                String step = Job.STEPS[i], why = stop != null ? stop : blocked();
                if (why != null) { paused(j, step, why); return; }
                j.stepState(step, "running");
                j.start(step);
                changed();
                PrepareText.StopReason reason = new PrepareText.StopReason();
                File log = new File(new File(j.dir(), "logs"), step + ".log");
                // Step 0 checks the dump in this process; every other step runs a tool.
                int rc = i == 0 ? identify(j) : tool(j, i, reason, log);
                // The step returns to pending and the job is paused with the stop reason, or ""
                // when none was set.
                if (rc == PackEngine.INTERRUPTED) {
                    paused(j, step, stop != null ? stop : "");
                    return;
                }
                // identify() has already recorded its own failure, so a tool failure text is built
                // only for i > 0.
                if (rc != 0) {
                    j.stepState(step, "failed");
                    if (i > 0) j.fail(PrepareText.toolStopped(Job.STEP_TEXT[i], rc, reason.reason, log.getPath()));
                    j.failApk(Job.installed(this));
                    changed();
                    return;
                }
                j.stepState(step, "done");
                j.ended(step);
                changed();
            }
            j.state("done", null, null);
            j.endedAll();
            changed();
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "job", e);
            j.stepState(Job.STEPS[Math.max(0, i)], "failed");
            j.fail(PrepareText.crashed(Job.STEP_TEXT[Math.max(0, i)], String.valueOf(e)));
            j.failApk(Job.installed(this));
            try { changed(); } catch (IOException | RuntimeException again) { Log.e(TAG, "save", again); }
        } finally {
            // after() is posted whichever way the worker ends, including exceptions.
            h.post(this::after);
        }
    }

    private void paused(Job j, String step, String why) throws IOException {
        // Returns the interrupted step to pending rather than failed.
        j.stepState(step, "pending");
        j.state("paused", why, null);
        // Only thermal and battery pauses carry readings and the go-on flag; after() keeps the
        // service waiting only for those two reasons.
        if (why.equals("thermal") || why.equals("battery")) j.reasonDetail(blockDetail, blockGoOn);
        changed();
    }

    /** Step 1: the dump is checked again; its code modules are the ones the pack gets. */
    private int identify(Job j) {
        DumpCheck.Result r = DumpCheck.check(j.dump(), false, j.tryAnyway());
        if (!r.ok()) {
            j.fail(new PrepareText.Failure(r.error, r.detail, PrepareText.FIX_RETRY));
            return 1;
        }
        // The dump's build ids become the code modules; an empty map leaves the job's modules as
        // they are.
        if (!r.buildIds.isEmpty()) j.codeModules(new ArrayList<>(r.buildIds.keySet()));
        return 0;
    }

    /** Runs a step's tool, feeding its log into the job while it runs; returns the exit code. */
    private int tool(Job j, int i, PrepareText.StopReason reason, File log) throws IOException {
        String dump = j.dump().getPath(), pack = j.pack().getPath(), version = String.valueOf(j.version());
        File split = new File(j.dir(), "split");
        String cache = j.shaderCache().getPath(), script;
        String[] args;
        // Picks script and arguments per step; the final else covers any other step, runs the
        // shader split and creates its folder.
        if (i == Job.REWRITE) {
            script = "scripts/pack_android.py";
            args = new String[] { "--dump", dump, "--version", version, "--out", pack, "--code-only" };
        } else if (i == Job.PACK) {
            script = "scripts/pack_android.py";
            args = new String[] { "--dump", dump, "--version", version, "--out", pack,
                    "--shader-cache", cache };
        } else if (i == Job.SHADERS) {
            script = "scripts/vk_android_build.py";
            args = new String[] { j.titleId(), split.getPath(), dump, cache };
        } else {
            script = "scripts/shader_split.py";
            args = new String[] { DumpCheck.versionPath(j.dump(), j.version(), "romfs"),
                    j.splitScan(this).getPath(), new File(split, "shader_map.tsv").getPath() };
            split.mkdirs();
        }
        new File(cache).mkdirs();
        log.getParentFile().mkdirs();
        PackEngine.setenv("DM_GAME", j.titleId());
        PackEngine.setenv("NX_PACK_VERSION", version);
        PackEngine.setenv("NX_PACK_JOBS", String.valueOf(CpuCores.shaderWorkers()));
        // An array so the lambda can write the exit code; it stays 1 if engine.run throws.
        int[] rc = { 1 };
        Thread run = new Thread(() -> rc[0] = engine.run(script, args, log.getPath()), "nxpack-tool");
        // Bytes already in the log before this run are skipped.
        long at = log.length();
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        String step = Job.STEPS[i];
        run.start();
        boolean asked = false;
        // more is read before the join, so one last pass after the tool ends still tails its final
        // lines.
        for (boolean more = true; more; ) {
            more = run.isAlive();
            // Polls every 250 ms; an interrupt of the worker is kept set rather than swallowed.
            try { run.join(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // a stop asked for just before the run began is asked again, once the run has begun
            if (stop != null && !asked && run.isAlive()) {
                asked = true;
                engine.interrupt();
            }
            long was = at;
            at = tail(log, at, part, line -> line(j, step, line, reason));
            // Saves and reports only when new bytes arrived.
            if (at != was) changed();
        }
        return rc[0];
    }

    /** A line of the tool's log: progress, the missing shaders count, or a note. */
    private static void line(Job j, String step, String line, PrepareText.StopReason reason) {
        Matcher m = PROGRESS.matcher(line);
        if (m.lookingAt()) {
            // "progress 12 40 compile" gives done 12, total 40, stage compile; "progress: 3/10"
            // gives 3, 10 and a null stage.
            j.stepProgress(step, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), m.group(3));
            return;
        }
        long[] missing = PrepareText.missingShaders(line);
        if (missing != null) j.shadersMissing(missing[0], missing[1]);
        // Lines the stop reason takes are not shown as notes, nor are blank lines.
        if (!reason.line(line) && !line.isBlank()) j.stepNote(step, line.trim());
    }

    /** Hands on the whole lines written to the log since {@code at}; returns the new offset. */
    private static long tail(File log, long at, ByteArrayOutputStream part,
            java.util.function.Consumer<String> out) throws IOException {
        // No log yet: the offset stays where it was.
        if (!log.isFile()) return at;
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            f.seek(at);
            byte[] buffer = new byte[8192];
            // The offset advances by each read; an unfinished line stays in part across calls, so
            // a line split between reads or polls, or a UTF-8 character split between buffers,
            // arrives whole. A trailing \r is removed.
            for (int n; (n = f.read(buffer)) > 0; at += n) {
                for (int k = 0; k < n; k++) {
                    if (buffer[k] != '\n') { part.write(buffer[k]); continue; }
                    out.accept(new String(part.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
                    part.reset();
                }
            }
        }
        return at;
    }

    // ---------------------------------------------------------------- saving and reporting

    /** Saves the job, reports it and shows it in the notification. */
    private void changed() throws IOException {
        Job j = job;
        // Called from the worker and the main thread; the file is saved before clients hear of it.
        j.save();
        report();
        getSystemService(NotificationManager.class).notify(NOTE, note(j));
    }

    /** On the main thread once the worker has ended: wait for battery or heat, else stop. */
    private void after() {
        Job j = job;
        // Only a live job paused for heat or battery keeps the service waiting; user, timeout,
        // refused, done and failed all finish.
        if (j != null && alive && "paused".equals(j.state())
                && ("thermal".equals(j.reason()) || "battery".equals(j.reason()))) {
            waiting = true;
            h.removeCallbacks(watch);
            h.postDelayed(watch, WATCH_MS);
            report();
            return;
        }
        finish();
    }

    private void finish() {
        alive = false;
        waiting = false;
        h.removeCallbacks(watch);
        report();
        // Removes the ongoing notification; a done or failed job then gets a fresh one that is not
        // ongoing, since alive is false.
        stopForeground(STOP_FOREGROUND_REMOVE);
        Job j = job;
        if (j != null && ("done".equals(j.state()) || "failed".equals(j.state())))
            getSystemService(NotificationManager.class).notify(NOTE, note(j));
        stopSelf();
    }

    private void report() {
        Job j = job;
        if (j == null) return;
        Bundle b = new Bundle();
        // The Bundle sent with message 3: the job file path, the job as JSON and whether the
        // service still works on it.
        b.putString("file", j.file.getPath());
        b.putString("job", j.json());
        b.putBoolean("alive", alive);
        synchronized (clients) {
            for (Iterator<Messenger> it = clients.iterator(); it.hasNext(); ) {
                Message m = Message.obtain(null, 3);
                // Each message gets its own copy of the Bundle.
                m.setData(new Bundle(b));
                // A client whose process is gone is dropped.
                try { it.next().send(m); } catch (RemoteException gone) { it.remove(); }
            }
        }
    }

    private boolean onMessage(Message m) {
        // A new client is sent the current state at once.
        if (m.what == 1 && m.replyTo != null) {
            synchronized (clients) { clients.add(m.replyTo); }
            report();
            return true;
        }
        if (m.what == 2) {
            synchronized (clients) { clients.remove(m.replyTo); }
            return true;
        }
        // Any other message is left unhandled.
        return false;
    }

    private Notification note(Job j) {
        Notification.Builder n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_banana_mono)
                .setContentTitle(j == null ? "正在准备游戏" : "正在准备 " + j.name())
                .setOngoing(alive)
                .setOnlyAlertOnce(true);
        if (j != null) {
            n.setContentText(j.statusText(alive)).setStyle(new Notification.BigTextStyle()
                    .bigText(j.statusText(alive) + "\n" + j.detailText()));
            if (alive && "running".equals(j.state()))
                n.setProgress(1000, (int) Math.round(j.overall() * 1000), false);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null)
            n.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        return n.build();
    }
}
