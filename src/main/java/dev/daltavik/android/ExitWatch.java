package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks how a game run ended. The game process keeps a small record ({@code last-exit.txt}) of its run and
 * of an uncaught Java exception; the launcher reads it back, asks the system for the exit reason of the
 * {@code :game} process, digests the run's log and tells the user why the game stopped.
 */
final class ExitWatch {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Guarded by the class lock and filled on the first digest.
     */
    private static List<LogDigest.Row> rules, noise;
    private static volatile File recordFile;
    private static volatile File logDir;
    private static volatile String runId, runName;
    /** The log of the current run, once the game has opened one. */
    private static volatile File runLog;
    /** Whether this process has written the record of the current run. */
    private static volatile boolean owned;

    /**
     * Touched only on the main thread.
     */
    private static AlertDialog showing;
    /** A digest is in progress: one at a time. */
    private static boolean digesting;
    /** Poll ticks spent waiting for the system's exit reason. */
    private static int waits;
    /** The poll started on resume. */
    private static Runnable poll;

    private ExitWatch() {}

    /** Where the game's exit record lives. */
    static File record(Context c) {
        return new File(c.getFilesDir(), "last-exit.txt");
    }

    private static void append(File f, String text) {
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** The parsed exit record; an empty parse when there is none or it cannot be read. */
    static Map<String, String> read(Context c) {
        File f = record(c);
        try {
            String body = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
            return ExitNotice.parse(body);
        } catch (IOException e) {
            return ExitNotice.parse(null);
        }
    }

    /**
     * Prepares the watch for a run: remembers where the record and logs go, installs the Java crash handler
     * and, when asked, opens the record.
     */
    static void game(Context c, String id, String name, boolean run) {
        recordFile = record(c);
        logDir = LogProvider.dir(c);
        runId = id;
        runName = name;
        // The crash handler goes in once and chains to the previous one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof OnCrash)) {
            // The handler it replaces may be null, and then OnCrash ends the process itself.
            Thread.setDefaultUncaughtExceptionHandler(new OnCrash(Thread.getDefaultUncaughtExceptionHandler()));
        }
        // owned keeps a second call from overwriting the record this process already opened.
        if (run && !owned) begin();
    }

    /**
     * Writes a fresh record for the run being started. The {@code start=} time is what a later exit reason is
     * compared against to know it belongs to this run.
     */
    private static synchronized void begin() {
        // Set before the write, so even a failed write leaves this process as the one that appends
        // to the record.
        owned = true;
        try {
            Files.write(recordFile.toPath(),
                    ("v=1\ntitle=" + runId + "\nname=" + oneLine(runName) + "\npid=" + Process.myPid()
                            + "\nstart=" + System.currentTimeMillis() + "\nstate=running\n")
                            .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static String oneLine(String nullable) {
        // A null name is written as "null". Newlines become spaces so the value stays on one
        // record line.
        return String.valueOf(nullable).replace('\n', ' ');
    }

    /** Which log the game opened for this run. */
    static void log(File f) {
        runLog = f;
        // Only the process that opened the record names the log in it.
        if (owned) append(recordFile, "log=" + f.getName() + "\n");
    }

    /** The game returned normally: marks the run as stopped. */
    static void stopped() {
        // Only the process that opened the record closes it.
        if (owned && recordFile != null) append(recordFile, "state=stopped\n");
    }

    /** The exit has been reported: the record must not be reported twice. */
    static void shown(Context c) {
        // Appended rather than rewritten: the game process may write to this file too.
        append(record(c), "shown=1\n");
    }

    /** {@code DM_TEST_CRASH=java}: throws on the handler's thread after ten seconds. */
    static void testCrash(Handler ui) {
        // The exception escapes the runnable and reaches the default uncaught handler, which is
        // OnCrash once game() has run.
        ui.postDelayed(() -> {
            throw new IllegalStateException("DM_TEST_CRASH=java: a test crash on purpose");
        }, 10_000);
    }

    /**
     * Whether the run's process is still alive. The process name is checked as well as the PID, since PIDs
     * get reused.
     */
    static boolean alive(Context c, int pid) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // The pid must belong to a process whose name ends in ":game", so a reused pid held by
            // another process is not taken for the run.
            if (p.pid == pid && p.processName != null && p.processName.endsWith(":game")) return true;
        }
        return false;
    }

    /**
     * The system's exit record of the {@code :game} process with this PID, if it is not older than
     * {@code since}.
     */
    static ApplicationExitInfo exitInfo(Context c, int pid, long since) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am == null || pid <= 0) return null;
        try {
            // Only the four most recent system records for this pid are looked at.
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(c.getPackageName(), pid, 4)) {
                if (e.getProcessName() != null && e.getProcessName().endsWith(":game")
                        && e.getTimestamp() >= since) {
                    return e;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** The run's log named by the record: a bare file name inside the log directory, or null. */
    static File logOf(Context c, Map<String, String> rec) {
        String name = rec.get("log");
        // Only a bare file name is accepted, so the record can only point inside the log
        // directory.
        if (name == null || name.contains("/")) return null;
        File f = new File(LogProvider.dir(c), name);
        return f.isFile() ? f : null;
    }

    /** The last {@code max} bytes of a file, or "" when there is none. */
    static String tail(File f, int max) {
        if (f == null) return "";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // For example, a 100 KiB file with max 32 KiB is read from 68 KiB to the end.
            long from = Math.max(0, len - max);
            // The length is at most max, so the cast cannot overflow.
            byte[] buf = new byte[(int) (len - from)];
            raf.seek(from);
            raf.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Why the game process ended, with the exit details it was judged from. */
    static final class End {
        final String why;
        final int reason, status;
        final String desc;
        final boolean background;

        End(String why, int reason, int status, String desc, boolean bg) {
            this.why = why;
            this.reason = reason;
            this.status = status;
            this.desc = desc;
            this.background = bg;
        }
    }

    /**
     * How the recorded run ended, or null when there is nothing to report yet.
     *
     * @param mayWait whether to keep waiting for the system's exit reason when the record does not explain the
     *     end by itself
     */
    static End end(Context c, Map<String, String> rec, boolean mayWait) {
        if (!ExitNotice.pending(rec)) return null;
        // A missing or unparsable pid becomes -1. It never matches this process and skips the
        // alive check, and exitInfo() returns null for it.
        int pid = (int) num(rec.get("pid"));
        // The run is this process, or its process is still alive.
        if (pid == Process.myPid() || (pid > 0 && alive(c, pid))) return null;
        long start = num(rec.get("start"));
        // The window opens one second before the recorded start, so an exit stamped just before
        // the start time still counts. For example, start=5000 accepts exits from 4000 on. A
        // missing start parses to -1, which accepts any exit.
        ApplicationExitInfo exit = exitInfo(c, pid, start - 1000);
        // Null here only means "not yet": check() polls again while waits are left.
        if (exit == null && mayWait && !ExitNotice.selfExplained(rec)) return null;
        // A larger importance value is a less important process, so anything below visible counts
        // as having ended in the background.
        boolean background = exit != null && exit.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        int reason = exit == null ? -1 : exit.getReason();
        int status = exit == null ? 0 : exit.getStatus();
        String desc = exit == null ? null : exit.getDescription();
        // Only the last 32 KiB of the log go into the cause.
        String why = ExitNotice.cause(rec, reason, status, desc, background, tail(logOf(c, rec), 32 * 1024));
        return why == null ? null : new End(why, reason, status, desc, background);
    }

    /** Only the sentence of {@link #end}. */
    static String cause(Context c, Map<String, String> rec, boolean mayWait) {
        End e = end(c, rec, mayWait);
        return e == null ? null : e.why;
    }

    /** Reads an asset file whole as UTF-8. */
    private static String asset(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // read() returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Digests the run's log and writes the digest next to it. Null when there is no log or digesting
     * fails.
     */
    static LogDigest.Verdict digest(Context c, File log, Map<String, String> rec, End e) {
        if (log == null) return null;
        try {
            synchronized (ExitWatch.class) {
                // Rules and noise load once, under the class lock, because digests run on worker
                // threads.
                if (rules == null) {
                    rules = LogDigest.rules(asset(c, "digest/log_rules.tsv"));
                    noise = LogDigest.noise(asset(c, "digest/log_noise.tsv"));
                }
            }
            LogDigest d = new LogDigest(rules, noise);
            // The digest reads at most the last 2 MiB of the log.
            d.readTail(log, LogDigest.TAIL_BYTES);
            LogDigest.Verdict v = d.verdict(rec, e.reason, e.status, e.desc, e.background);
            Files.write(digestOf(log).toPath(), d.render(v).getBytes(StandardCharsets.UTF_8));
            return v;
        } catch (IOException | RuntimeException e2) {
            return null;
        }
    }

    /** Where the digest of a log is kept, next to the log. */
    static File digestOf(File log) {
        // For example, "run.log" becomes "run.digest.txt", and "run.txt" becomes
        // "run.txt.digest.txt".
        return new File(log.getParentFile(), log.getName().replaceFirst("\\.log$", "") + ".digest.txt");
    }

    /** Polls, while the activity lives, for the end of the run in the {@code :game} process. */
    static void resume(MainActivity here) {
        // Clears any earlier poll so only one runnable is ever queued.
        pause();
        waits = 0;
        poll = new Runnable() {
            @Override public void run() {
                // The poll ends by not reposting once the activity is going away.
                if (here.isFinishing() || here.isDestroyed()) return;
                if (check(here)) UI.postDelayed(this, 2000);
            }
        };
        // The first check runs at once, and later ones every two seconds.
        UI.post(poll);
    }

    static void pause() {
        if (poll != null) UI.removeCallbacks(poll);
        poll = null;
    }

    /** @return whether to keep polling */
    private static boolean check(MainActivity here) {
        // Polling stops while a dialog is up or a digest runs. The next resume() starts it again.
        if ((showing != null && showing.isShowing()) || digesting) return false;
        Map<String, String> rec = read(here);
        if (!ExitNotice.pending(rec)) return false;
        int pid = (int) num(rec.get("pid"));
        // The game is still running.
        if (pid > 0 && alive(here, pid)) return true;
        // Wait a few ticks for the system's exit reason.
        boolean mayWait = waits++ < 3;
        End e = end(here, rec, mayWait);
        if (e != null) {
            show(here, rec, e);
            return false;
        }
        if (mayWait) return true;
        // Nothing to say: mark the record so it is not checked again.
        shown(here);
        return false;
    }

    /** Digests the log off the main thread, then opens the dialog. */
    private static void show(MainActivity here, Map<String, String> rec, End e) {
        File log = logOf(here, rec);
        // Set on the main thread before the worker starts, and cleared only in the posted
        // callback, so check() never starts a second digest.
        digesting = true;
        new Thread(() -> {
            LogDigest.Verdict v = digest(here, log, rec, e);
            UI.post(() -> {
                digesting = false;
                if (here.isFinishing() || here.isDestroyed()) return;
                // The record is marked before the dialog opens, so a later resume does not report
                // the same run again.
                shown(here);
                File digest = log == null ? null : digestOf(log);
                String url = v == null ? null : v.docUrl();
                String why = LogDigest.likely(v, e.why);
                AlertDialog.Builder b = new PadFocus.Builder(here)
                        .setTitle("游戏意外停止")
                        .setMessage(ExitNotice.message(rec.get("name"), e.why, why))
                        .setPositiveButton("OK", null);
                if (log != null) {
                    b.setNeutralButton("分享日志", (d, w) -> here.shareLog(log, digest != null && digest.isFile() ? digest : null));
                }
                if (v != null && v.rule != null) {
                    b.setNegativeButton("含义", (d, w) -> {
                        CharSequence msg = ExitNotice.meaningMessage(v.meaning, v.cause);
                        // With both meaning and cause, the cause after the meaning is shown smaller.
                        if (v.cause != null && !v.cause.isEmpty() && v.meaning != null && !v.meaning.isEmpty()) {
                            SpannableString s = new SpannableString(msg);
                            // The smaller text starts two characters past the meaning. The bound
                            // check keeps the span inside the message.
                            int at = v.meaning.length() + 2;
                            if (at < s.length()) {
                                s.setSpan(new RelativeSizeSpan(0.85f), at, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                msg = s;
                            }
                        }
                        AlertDialog.Builder h = new PadFocus.Builder(here).setTitle("含义").setMessage(msg)
                                .setPositiveButton("OK", null);
                        if (url != null) h.setNegativeButton("More details", (x, y) -> here.openLink(url));
                        showing = h.show();
                    });
                }
                showing = b.show();
            });
        }, "exit-digest").start();
    }

    /** The cause of the recorded run's end, marking the record as shown when it was pending. */
    static String restoredCause(Activity a) {
        Map<String, String> rec = read(a);
        String why = cause(a, rec, false);
        // The record is marked even when no cause was found, so it is not reported later.
        if (ExitNotice.pending(rec)) shown(a);
        return why;
    }

    /** Records an uncaught Java exception in the run's log and record, then hands it on. */
    private static final class OnCrash implements Thread.UncaughtExceptionHandler {
        /** Only the first crash is recorded. */
        private final AtomicBoolean once = new AtomicBoolean();
        private final Thread.UncaughtExceptionHandler next;

        OnCrash(Thread.UncaughtExceptionHandler n) {
            next = n;
        }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                // Later crashes are not written, but they are still handed on below.
                if (once.compareAndSet(false, true) && recordFile != null) {
                    // A process that has not opened the record writes a fresh one before the crash
                    // lines are appended to it.
                    if (!owned) begin();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    File log = runLog;
                    if (log == null) {
                        // The game crashed before opening its log: start one for the crash.
                        log = new File(logDir, runId + "-"
                                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
                        append(log, "[nxlaunch] build 0.3.21 (f2c0ba29f086): the game process crashed before its log started\n");
                        append(recordFile, "log=" + log.getName() + "\n");
                    }
                    append(log, ExitNotice.crashBlock(t.getName(), sw.toString(), 60));
                    // After the block is on disk.
                    append(recordFile,
                            "state=java\nexception=" + ExitNotice.exceptionLine(e.getClass().getName(), e.getMessage())
                                    + "\nthread=" + oneLine(t.getName()) + "\n");
                }
            } catch (Throwable ignored) {
                // Recording the crash must not cause another one.
            }
            // Always hand on to the previous handler, or end the process.
            if (next != null) next.uncaughtException(t, e);
            else {
                Process.killProcess(Process.myPid());
                // Reached only if killProcess returns.
                System.exit(10);
            }
        }
    }
}
