/*
 * Runs a polling loop on its own HandlerThread that drives background shader building. Every
 * TICK_MS, tick reads the requests still pending under root and subtracts those the kept library
 * only needs to verify. It then asks LayerGuard for pacing and posts a status label to the UI
 * thread. When LayerStatus says a build is due, it starts the packer service, passing worker
 * count, quota and kept folder as Intent extras. Counters are written on the work thread and read
 * through the getters, which is why they are volatile. Used space and quota are measured on a
 * separate short-lived thread, and stop() cancels posted work on both handlers.
 */
package dev.daltavik.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Set;

/**
 * Watches a running game's shader requests and asks the packer service to build them in the
 * background, paced by the phone's thermal and battery state and by the layer's storage quota.
 * The decisions live in LayerPending, LayerGuard and LayerStatus; this class wires them to the
 * Android APIs.
 */
final class LayerWatch {

    /**
     * Period between ticks; each tick reposts itself with this delay for as long as the work
     * handler exists.
     */
    static final long TICK_MS = 2_000;
    /** Wait between packer starts while runs still settle something. */
    static final long RETRY_MS = 5_000;
    /** Wait between packer starts after a run that settled nothing. */
    static final long RETRY_SLOW_MS = 30_000;
    /** Runs in a row that settle nothing before the watcher gives up for this run. */
    static final int MAX_EMPTY_RUNS = 5;
    /** How long after the start no verify run of the kept library is asked for. */
    static final long VERIFY_AFTER_MS = 2 * 60_000;
    /** Minimum time between verify runs of the kept library. */
    static final long VERIFY_EVERY_MS = 60_000;
    /**
     * The layer's used space and its quota, refreshed at most every {@link #QUOTA_EVERY_MS} on a
     * worker thread.
     */
    private volatile long used = 0;
    /**
     * Starts at 2 GiB (2 << 30 bytes) until the first measurement replaces it, and is sent to the
     * packer as its byte limit.
     */
    private volatile long quota = 2L << 30;
    static final long QUOTA_EVERY_MS = 60_000;

    /**
     * The service component and the keys of the Intent extras sent to it; renaming one changes
     * what the receiving service gets.
     */
    static final String SERVICE = "dev.daltavik.android.LayerService";
    static final String EXTRA_PROCS = "procs";
    static final String EXTRA_MAX_BYTES = "max_bytes";
    /** The packer version this watcher counts builds for. */
    private final String version;
    /** The pacing note of the last tick, or null; a note allows the packer to run warm. */
    private String nNote;
    /** The kept library used for the verify runs, and the folder that holds it. */
    private LayerKept kept;
    private File keptFolder;
    /** The starter set is asked for at most once per watcher. */
    private boolean seedAsked;
    /**
     * Set by start() and cleared by stop(); tick and the posted label update both check it, so
     * nothing runs or shows after stop.
     */
    private volatile boolean on;
    /**
     * True while a quota thread runs, so measure never starts a second one at the same time.
     */
    private volatile boolean measuring;
    private final Context ctx;
    private final File root;
    private final String titleId;
    private final Shown shown;
    /**
     * Label updates go through this main-looper handler because tick runs on the work thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Handler work;
    private HandlerThread workThread;
    /**
     * Starts one period in the past, so the first measure call, with an elapsed-realtime now of 0
     * or more, passes the interval check.
     */
    private long quotaAt = -QUOTA_EVERY_MS;
    private long lastVerify;
    /**
     * 0 means no packer start yet; tick then shows no wait and does not count the coming start as
     * an empty run. seed also sets it.
     */
    private long lastStart;
    private long startedAt;
    /** Consecutive packer runs that settled nothing new. */
    private int emptyRuns;
    /** The settled count at the last packer start, to tell a run that changed nothing. */
    private int lastSettled = -1;

    /** Requests the kept library only needs to verify. */
    private volatile int nVerify;

    /** Counters for the UI thread, written on the work thread. */
    private volatile int nPending;
    private volatile int nBuilt;
    private volatile String nPaused;
    /** Whether the watcher has given up after {@link #MAX_EMPTY_RUNS} empty runs. */
    private volatile boolean nGaveUp;

    /** Shows the shader status label, or hides it with null. */
    interface Shown {
        void show(String s);
    }

    /**
     * The application context is kept so the watcher does not hold on to the caller's Activity;
     * version is fixed here and used for every count and quota measurement.
     */
    LayerWatch(Context ctx, String titleId, File root, Shown shown) {
        this.ctx = ctx.getApplicationContext();
        this.titleId = titleId;
        this.root = root;
        this.shown = shown;
        this.version = "6eaa66f9f1e4";
    }

    /**
     * Opens the given library as the kept library for verify runs, on the work thread when it
     * runs. A null path closes the current one.
     */
    void keep(File path, String tag) {
        // Posting keeps all use of kept on the work thread once it exists; before start, or after
        // stop has cleared work, it runs on the caller's thread.
        if (work != null) work.post(() -> keepNow(path, tag));
        else keepNow(path, tag);
    }

    /**
     * Closes any previous library first, then drops the new one again when ok() reports false, so
     * kept is either null or a library that opened; keptFolder follows kept and is what tick sends
     * to the packer.
     */
    private void keepNow(File path, String tag) {
        if (kept != null) kept.close();
        kept = path == null ? null : new LayerKept(path, tag);
        if (kept != null && !kept.ok()) {
            kept.close();
            kept = null;
        }
        keptFolder = kept != null ? path.getParentFile() : null;
    }

    /** True when neither a pause nor a pacing note applies, so a verify run may start. */
    static boolean verifyCalm(Context ctx) {
        // pendingCount 0 with since Long.MAX_VALUE asks for the pacing of an idle watcher that has
        // run for a long time; calm needs both no pause and no note, which is stricter than
        // backgroundCalm.
        LayerGuard.Pace p = pace(ctx, 0, Long.MAX_VALUE);
        return p.pause == null && p.note == null;
    }

    /** True when no pause applies to background building. */
    static boolean backgroundCalm(Context ctx) {
        return backgroundPause(ctx) == null;
    }

    /** The pause background building has to respect, or null. */
    static String backgroundPause(Context ctx) {
        return pace(ctx, 0, Long.MAX_VALUE).pause;
    }

    /** Requests the kept library only needs to verify. */
    int verifying() {
        return nVerify;
    }

    /** Requests still waiting to be built. */
    int pending() {
        return nPending;
    }

    /** Shaders built for this packer version. */
    int built() {
        return nBuilt;
    }

    /** Why building is paused, or null. */
    String pausedReason() {
        return nPaused;
    }

    /** True once the watcher has given up, see {@link #MAX_EMPTY_RUNS}. */
    boolean gaveUp() {
        return nGaveUp;
    }

    /**
     * Asks the packer once for a starter set built from a dump.
     *
     * @param seedDump the dump to build from; nothing is asked when null
     * @param seedVersion the version of that dump
     */
    void seed(String seedDump, String seedVersion) {
        // seedAsked is set before the start attempt, so a failed start is not asked for again
        // either.
        if (seedAsked || seedDump == null) return;
        seedAsked = true;
        try {
            // The worker count is computed as for a queue of 150 requests, and warm running is
            // always allowed for the starter set.
            ctx.startService(new Intent().setComponent(new ComponentName(ctx, SERVICE))
                    .putExtra("game", titleId).putExtra("root", root.getPath())
                    .putExtra(EXTRA_MAX_BYTES, quota)
                    .putExtra(EXTRA_PROCS, LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                            thermal(ctx), 150, headroom(ctx)))
                    .putExtra(EXTRA_WARM_OK, true)
                    .putExtra(EXTRA_SEED_DUMP, seedDump)
                    .putExtra(EXTRA_SEED_VERSION, seedVersion));
            // Set only after startService returned, so later ticks count the seed as a previous
            // packer start.
            lastStart = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            // startService can throw at runtime, for example when the app may not start services
            // from the background; the failure is only noted.
            Native.note("shader layer: the starter set cannot be asked for: " + e);
        }
    }

    void start() {
        // A second start while on is ignored, so only one work thread and one tick chain exist.
        if (on) return;
        on = true;
        startedAt = SystemClock.elapsedRealtime();
        // Set before any work is posted, since the work thread calls into LayerPending.
        LayerPending.selfPackage = ctx.getPackageName();
        // The scanning and the packer starts run on a thread of their own.
        workThread = new HandlerThread("nxlayer-watch");
        workThread.start();
        work = new Handler(workThread.getLooper());
        // Remove a build marker left behind by a stopped build so builds are not blocked by it.
        work.post(() -> {
            if (LayerPending.clearStale(root, System.currentTimeMillis()))
                Native.note("shader layer: the build marker of a stopped build is removed, builds start at once");
        });
        // The first tick runs one TICK_MS after start, and each tick posts the next.
        work.postDelayed(this::tick, TICK_MS);
    }

    /** Stops the ticks, hides the label and closes the kept library. */
    void stop() {
        on = false;
        // Queued label updates are dropped first, so a late status cannot reappear after the label
        // is hidden on the caller's thread.
        ui.removeCallbacksAndMessages(null);
        shown.show(null);
        Handler w = work;
        if (w != null) {
            // Dropping queued ticks before posting the close leaves the close as the last job;
            // quitSafely still runs messages already due, so the close runs before the thread
            // ends.
            w.removeCallbacksAndMessages(null);
            // Close the kept library on the work thread that uses it.
            w.post(() -> {
                if (kept != null) { kept.close(); kept = null; }
            });
            workThread.quitSafely();
            // With work null, a tick already running does not post another one, and keep() runs
            // directly.
            work = null;
            workThread = null;
        } else if (kept != null) {
            kept.close();
            kept = null;
        }
    }

    /**
     * Returns 0 when there is no PowerManager; otherwise returns the platform's current thermal
     * status constant.
     */
    static int thermal(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm == null ? 0 : pm.getCurrentThermalStatus();
    }

    /**
     * Cache shared by every watcher, guarded by the class lock that headroom takes.
     */
    private static float lastHeadroom = Float.NaN;
    private static long headroomAt = -1;

    /**
     * The thermal headroom forecast 10 s ahead, or NaN when the phone reports none. The value is
     * reused for 10 s before it is read again.
     */
    static synchronized float headroom(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        // Example: after a read at 5 000 ms, a call at 12 000 ms reuses the value and a call at 15
        // 000 ms reads again. headroomAt is set before the read, so a failed read is also cached
        // as NaN for 10 s.
        if (headroomAt >= 0 && now - headroomAt < 10_000) return lastHeadroom;
        headroomAt = now;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        if (pm == null) return lastHeadroom = Float.NaN;
        try {
            return lastHeadroom = pm.getThermalHeadroom(10);
        } catch (RuntimeException e) {
            return lastHeadroom = Float.NaN;
        }
    }

    /** The guard's pacing for this device's thermal and battery state. */
    static LayerGuard.Pace pace(Context ctx, int pendingCount, long since) {
        BatteryManager bm = ctx.getSystemService(BatteryManager.class);
        // -1 stands for an unknown battery level when there is no BatteryManager.
        int percent = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = bm != null && bm.isCharging();
        return LayerGuard.pace(thermal(ctx), headroom(ctx), percent, charging, pendingCount, since);
    }

    /** The pause a build start must respect, or null when building may go on. */
    static String pauseReason(Context ctx, boolean expedited) {
        // An expedited start is paced as if 150 requests waited since time 0; the normal one is
        // paced as an idle watcher that has run for a long time.
        return pace(ctx, expedited ? 150 : 0,
                expedited ? 0 : Long.MAX_VALUE).pause;
    }

    /** Refreshes the used space and the quota at most every {@link #QUOTA_EVERY_MS} on a worker thread. */
    private void measure(long now) {
        // The interval mark is taken before the thread starts, so a measurement that throws is
        // tried again only after another QUOTA_EVERY_MS.
        if (measuring || now - quotaAt < QUOTA_EVERY_MS) return;
        quotaAt = now;
        measuring = true;
        // Runs off the work thread so a slow measurement does not delay ticks; used and quota are
        // volatile so the next tick sees the new values.
        new Thread(() -> {
            try {
                long u = LayerGuard.usage(root, version);
                long q = LayerGuard.quota(root, version, u);
                used = u;
                quota = q;
                LayerGuard.noteFull(root, u, q);
            } finally {
                // Cleared in finally, so a throwing measurement does not block all later ones.
                measuring = false;
            }
        }, "nxlayer-quota").start();
    }

    private void tick() {
        if (!on) return;
        long now = SystemClock.elapsedRealtime();
        // Every request still waiting for this version under root; its size is the starting queue.
        Set<String> pending = LayerPending.pending(root, version);
        int queue = pending.size();
        // Reset on each tick so it stays 0 when there is no kept library or nothing is queued.
        nVerify = 0;
        // Requests the kept library already holds only need verifying, not building.
        LayerKept k = kept;
        if (k != null && queue > 0) {
            Set<String> verifyOnly = k.verifyOnly(new File(root, "req"), LayerPending.requested(root),
                    LayerPending.builtKeys(root, version));
            // Limiting the verify-only keys to pending ones keeps queue from going below 0.
            // Example: 10 pending, 4 of them in the kept library, gives nVerify 4 and queue 6.
            verifyOnly.retainAll(pending);
            nVerify = verifyOnly.size();
            queue -= nVerify;
        }
        if (queue > 0) measure(now); // refresh used/quota only while there is work
        LayerPending.clearStale(root, System.currentTimeMillis());
        // No pacing is asked for with an empty queue, which leaves pause and the note null.
        LayerGuard.Pace pace = queue > 0
                ? pace(ctx, queue, now - startedAt) : null;
        String pause = pace == null ? null : pace.pause;
        nNote = pace == null ? null : pace.note;
        // The storage limit counts only while there is work; quotaNoted makes the red note appear
        // only once per watcher.
        boolean quotaFull = queue > 0 && used > quota;
        if (quotaFull && !quotaNoted) {
            quotaNoted = true;
            Native.note("[RED] shader layer: it holds " + (used >> 20)
                    + " MB, past its quota of " + (quota >> 20) + " MB (at least 2 GB,"
                    + " room for its whole library; never less than 1 GB free on the phone):"
                    + " no more shaders are built this run. Free space, or Storage > Shader cache"
                    + " built while playing, or Import a library");
        }
        // give stays true until emptyRuns is reset, which happens once the queue empties with no
        // start due.
        boolean give = emptyRuns >= MAX_EMPTY_RUNS;
        boolean buildingNow = LayerPending.building(root, System.currentTimeMillis());
        nPending = queue;
        nBuilt = LayerPending.built(root, version);
        nGaveUp = give;
        // Storage outranks the guard's pause as the shown reason; no reason is shown while the
        // queue is empty.
        nPaused = queue == 0 ? null : quotaFull ? "storage" : pause;
        // Example: after one empty run the retry is 30 000 ms, so a start 10 s ago leaves waitMs
        // 20 000, shown as 20 s. With no empty runs, a build running or no start yet, no wait is
        // shown.
        long retryMs = emptyRuns > 0 ? RETRY_SLOW_MS : RETRY_MS;
        long waitMs = buildingNow || lastStart == 0 || emptyRuns == 0
                ? 0 : Math.max(1, retryMs - (now - lastStart));
        // The label is hidden with null once the watcher gives up; rounding up turns 1 ms into 1
        // s, so a wait still to come never shows as 0.
        final String status = give ? null : LayerStatus.shown(Prefs.layerLabel(ctx), queue, nPaused,
                lastStart != 0 || buildingNow, buildingNow,
                waitMs == 0 ? 0 : (int) ((waitMs + 999) / 1000), nNote);
        // Sets the label on the main thread. The on check drops an update that arrives after stop,
        // and a throwing label only logs, so the tick chain goes on.
        ui.post(() -> {
            if (!on) return;
            try {
                shown.show(status);
            } catch (RuntimeException e) {
                Log.w("daltavik", "shader label: " + e);
            }
        });
        if (LayerStatus.buildDue(queue, give, quotaFull, pause, buildingNow, now, lastStart, retryMs)) {
            // A run counts as empty when the settled count has not grown since the last start.
            // Example: settled 40 then and 40 now makes emptyRuns 1, while 45 resets it to 0.
            int settled = LayerPending.settled(root, version);
            if (lastStart != 0 && settled <= lastSettled) emptyRuns++;
            else emptyRuns = 0;
            lastStart = now;
            lastSettled = settled;
            // At MAX_EMPTY_RUNS no service is started, though lastStart still moves and give holds
            // on later ticks.
            if (emptyRuns < MAX_EMPTY_RUNS) {
                int procs = LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                        thermal(ctx), queue, headroom(ctx));
                try {
                    // Warm running is allowed only when the guard gave a pacing note this tick;
                    // the kept folder is passed, or null without one.
                    ctx.startService(new Intent().setComponent(new ComponentName(ctx, SERVICE))
                            .putExtra("game", titleId).putExtra("root", root.getPath())
                            .putExtra(EXTRA_MAX_BYTES, quota)
                            .putExtra(EXTRA_PROCS, procs)
                            .putExtra(EXTRA_WARM_OK, nNote != null)
                            .putExtra(EXTRA_KEPT, keptFolder == null ? null : keptFolder.getPath()));
                    Native.note("shader layer: " + queue + " requests, the packer is asked to build them (" + procs
                            + (procs == 1 ? " worker)" : " workers)"));
                } catch (RuntimeException e) {
                    Native.note("shader layer: the packer cannot be started: " + e);
                    // Setting the count to the limit makes give true from the next tick, which
                    // also hides the label.
                    emptyRuns = MAX_EMPTY_RUNS; // do not keep trying in the background
                }
            }
        } else if (queue == 0) {
            // With nothing queued and no start due, the empty-run count and the settled mark start
            // over, so a later queue gets the full MAX_EMPTY_RUNS tries.
            emptyRuns = 0;
            lastSettled = -1;
        }
        // Verify the kept library only when nothing is left to build, no build runs, the game has
        // run for a while and the phone is calm.
        if (nVerify > 0 && queue == 0 && keptFolder != null
                && !buildingNow
                && now - startedAt >= VERIFY_AFTER_MS && now - lastVerify >= VERIFY_EVERY_MS
                && verifyCalm(ctx)) {
            // Set before the start, so a failed start also waits VERIFY_EVERY_MS; a verify run
            // uses one worker and never runs warm.
            lastVerify = now;
            try {
                ctx.startService(new Intent().setComponent(new ComponentName(ctx, SERVICE))
                        .putExtra("game", titleId).putExtra("root", root.getPath())
                        .putExtra(EXTRA_MAX_BYTES, quota)
                        .putExtra(EXTRA_PROCS, 1)
                        .putExtra(EXTRA_WARM_OK, false)
                        .putExtra(EXTRA_KEPT, keptFolder.getPath())
                        .putExtra(EXTRA_VERIFY, true));
                Native.note("shader layer: " + nVerify + " played shaders of the kept library to verify,"
                        + " the packer is asked for a few");
            } catch (RuntimeException ignored) { /* the verify run is skipped */ }
        }
        // Rescheduling at the end keeps a single tick chain; after stop, work is null and the
        // chain ends.
        Handler w = work;
        if (w != null) w.postDelayed(this::tick, TICK_MS);
    }

    /**
     * Never cleared, so the over-quota note appears at most once per watcher.
     */
    private boolean quotaNoted;

    static final String EXTRA_KEPT = "kept";
    static final String EXTRA_VERIFY = "verify";
    static final String EXTRA_SEED_DUMP = "seed_dump";
    static final String EXTRA_SEED_VERSION = "seed_version";
    /** Whether the packer may run while the phone is warm. */
    static final String EXTRA_WARM_OK = "warm_ok";
}
