package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Simulated stand-in for the real toolchain: it writes the output files each tool
 * is expected to produce, emits the same progress lines, persists translation
 * progress for resume, and honours interrupt. Work takes simulated wall time and
 * output payloads are placeholders.
 *
 * Environment knobs:
 *   NX_FAKE_RATE=<items/s>  simulated per-item translation rate (default 250/s)
 *   NX_FAKE_FAIL=<tool>     basename of a tool that must fail mid-run (RED probe)
 *   NX_PACK_JOBS            worker count reported in the status line
 *   NX_PACK_VERSION         version recorded in pack.tsv
 *   DM_GAME                 title id (defaults to the first profile)
 */
final class FakeEngine implements PackEngine {

    private volatile boolean stop;

    @Override public boolean simulated() { return true; }

    @Override public void interrupt() { stop = true; }

    /** Opens the log itself and appends the tool's output to it. */
    @Override
    public int run(String tool, String[] a, String logPath) {
        // Clear any earlier interrupt so a stop aimed at a previous run cannot cancel this one.
        stop = false;
        List<String> args = Arrays.asList(a);
        PrintStream log;
        try {
            log = new PrintStream(new FileOutputStream(logPath, true), true, "UTF-8");
        } catch (IOException io) { return 1; }
        // The log is closed on every return path, including failures and interrupts.
        try (log) {
            log.println("[fake] " + tool + " " + String.join(" ", a));
            String name = new File(tool).getName();
            boolean fail = name.equals(env("NX_FAKE_FAIL"));
            try {
                if (name.equals("pack_android.py") && args.contains("--code-only")) {
                    return rewrite(log, new File(arg(args, "--out")), fail);
                } else if (name.equals("pack_android.py")) {
                    return pack(log, new File(arg(args, "--out")), new File(arg(args, "--shader-cache")));
                } else if (name.equals("shader_split.py")) {
                    // Split outputs go into the parent directory of the third positional argument,
                    // not a flag value.
                    return split(log, new File(a[2]).getParentFile(), fail);
                } else if (name.equals("vk_android_build.py")) {
                    // The fourth positional argument is the translation output directory, and
                    // library() builds inside it too.
                    String out = a[3];
                    int rc = translate(log, new File(out), fail);
                    if (rc != 0) return rc;
                    return library(log, new File(out));
                } else {
                    log.println("[RED] fake engine: no simulation for " + tool);
                    return 2;
                }
            } catch (InterruptedException cancelled) {
                // 130 matches the shell's exit status for a process ended by SIGINT (128 + 2).
                return 130;   // interrupted
            } catch (IOException io) {
                log.println("[RED] " + io);
                return 1;
            }
        }
    }

    private static String arg(List<String> a, String flag) {
        int i = a.indexOf(flag);
        // A missing flag, or a flag with no value after it, falls back to the current directory.
        return (i < 0 || i + 1 >= a.size()) ? "." : a.get(i + 1);
    }

    /** Bounded, interruptible simulated work (ms). */
    private void work(long ms) throws InterruptedException {
        long deadline = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < deadline) {
            if (stop) throw new InterruptedException();
            // Sleep slices are at most 50 ms, so stop is polled about 20 times a second; the 1 ms
            // floor keeps the loop from spinning. For example, work(4000) takes about 80 slices.
            Thread.sleep(Math.min(50, Math.max(1, (deadline - System.nanoTime()) / 1_000_000)));
        }
        // Checked again so a stop that lands during the last slice still cancels the step.
        if (stop) throw new InterruptedException();
    }

    private static void write(File f, String s) throws IOException {
        // Atomic publish: write a tmp file beside the target, then rename it over
        // the target, so readers never see a partially written file.
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), s.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Patched bin + key per module. */
    private int rewrite(PrintStream log, File out, boolean fail)
            throws InterruptedException, IOException {
        out.mkdirs();
        String[] modules = {"main", "sdk"};
        for (int i = 0; i < modules.length; i++) {
            log.println("progress " + i + " " + modules.length + " rewrite " + modules[i]);
            work(4000);
            // The failure comes before the first module's files are written, so a failing run
            // leaves none.
            if (fail) { log.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1; }
            write(new File(out, modules[i] + ".patched.bin"), "");
            write(new File(out, modules[i] + ".android.key"), "simulated\n");
            log.println("rewrote " + modules[i] + "（模拟）");
        }
        log.println("progress " + modules.length + " " + modules.length + " rewrite");
        return 0;
    }

    /** shader_split.py: per-chunk progress + 4 split tsv files. */
    private int split(PrintStream log, File out, boolean fail)
            throws InterruptedException, IOException {
        out.mkdirs();
        int total = 158000;  // fixed simulated chunk count
        // Steps of 2000 up to and including the total give 80 lines (0..158000), about 12 s. With
        // fail set, the run stops at 80000, the first value above half.
        for (int i = 0; i <= total; i += 2000) {
            log.println("progress: " + i + '/' + total);
            if (fail && i > total / 2) { log.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1; }
            work(150);
        }
        // pkg and the tsv files appear only after a full pass.
        new File(out, "pkg").mkdirs();
        String[] tsv = {"shader_map.tsv", "shader_facts.tsv", "shader_pairs.tsv", "pso_pairs.tsv"};
        for (String f : tsv) write(new File(out, f), "# simulated\n");
        return 0;
    }

    /** vk_android_build.py: progress lines, resume, interrupt. */
    private int translate(PrintStream log, File out, boolean fail)
            throws InterruptedException, IOException {
        out.mkdirs();
        // Shader total from the game's profile, else the built-in default.
        final int BASE_TOTAL = Profile.of(game()) != null && Profile.of(game()).shaderTotal > 0
                ? Profile.of(game()).shaderTotal : DKB_SHADERS;

        File done = new File(out, "fake.done");
        int compiled = 0;
        // A missing or unparsable progress file means a fresh start.
        try { compiled = Integer.parseInt(new String(Files.readAllBytes(done.toPath()),
                StandardCharsets.UTF_8).trim()); }
        catch (IOException | NumberFormatException ignore) { /* fresh */ }
        // The progress file holds a multiple of 100 or the total. A finished run therefore resumes
        // at the total and translates nothing.
        if (compiled > 0) log.println("resuming: " + compiled + " of " + BASE_TOTAL + " 个着色器有结果");

        int rate = 250;   // simulated items per second (NX_FAKE_RATE)
        // An unset variable makes parseInt(null) throw, which keeps the default. The floor of 1
        // prevents division by zero below.
        try { rate = Math.max(1, Integer.parseInt(env("NX_FAKE_RATE"))); }
        catch (NumberFormatException ig) { /* keep default */ }
        int jobs = 1;     // reported worker count (NX_PACK_JOBS)
        // Only reported in the log; it never changes the pace.
        try { jobs = Integer.parseInt(env("NX_PACK_JOBS")); }
        catch (NumberFormatException ig) { /* default */ }
        log.println("正在翻译 " + (BASE_TOTAL - compiled) + " 个着色器，" + jobs + " workers (simulated, " + rate + " 秒一次）");

        long lastEmit = 0;
        while (compiled < BASE_TOTAL) {
            try {
                // Batches of 25 items take 100 ms at the default 250/s. Only the last batch is
                // smaller; for 22852 items it is 2.
                int step = Math.min(25, BASE_TOTAL - compiled);
                work(Math.max(1, step * 1000L / rate));
                compiled += step;
                // The failure comes before this batch is saved, so a resume restarts from the last
                // saved multiple of 100.
                if (fail && compiled > BASE_TOTAL / 2) {
                    log.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1;
                }
                // Saving only every 100 items limits writes, but an interrupt can lose up to 75
                // items.
                if (compiled % 100 == 0 || compiled == BASE_TOTAL)
                    write(done, String.valueOf(compiled));
                long now = System.nanoTime();
                // At most one line every 250 ms, and the final count is always printed.
                if (now - lastEmit > 250_000_000 || compiled == BASE_TOTAL) {   // 4 Hz cap
                    log.println("progress " + compiled + " " + BASE_TOTAL + " translate");  // 'progress k total'
                    lastEmit = now;
                }
            } catch (InterruptedException e) {
                log.println("停止于 " + compiled + " 个着色器");
                // Rethrown so run() returns 130; fake.done keeps the last saved count.
                throw e;
            }
        }
        return 0;
    }

    /** Assemble the versioned library dir + inputs file. */
    private int library(PrintStream log, File out) throws InterruptedException, IOException {
        // This directory name must match the paths pack() copies from and to.
        File dir = new File(out, "v-65883461079b");
        // A fresh start means a fresh library too, so re-runs don't accumulate.
        Job.deleteTree(dir);
        dir.mkdirs();
        for (int i = 0; i <= 10; i++) { log.println("progress " + i + " 10 library"); work(600); }
        write(new File(dir, "dmsh_vk.lib"), "");
        write(new File(dir, "inputs.tsv"), "inputs\t" + (Profile.of(game()) != null
                ? Profile.of(game()).shaderInputs : game()) + "\n");
        return 0;
    }

    /** pack_android.py: progress + the finished package shape. */
    private int pack(PrintStream log, File out, File shaders)
            throws InterruptedException, IOException {
        log.println("progress 0 1 pack");
        work(1500);
        File libDst = new File(out, "shaders/v-65883461079b/dmsh_vk.lib");
        libDst.getParentFile().mkdirs();
        File src = new File(shaders, "v-65883461079b/dmsh_vk.lib");
        if (!src.isFile()) { log.println("[RED] no library in " + shaders); return 1; }
        Files.copy(src.toPath(), libDst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(src.getParentFile(), "inputs.tsv").toPath(),
                new File(libDst.getParentFile(), "inputs.tsv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String[] mods = {"main", "sdk"};
        for (String m : mods) {
            File bin = new File(out, m + ".patched.bin");
            // Only missing placeholders are created, so files from a code-only rewrite are kept.
            if (!bin.isFile()) write(bin, "");
            File key = new File(out, m + ".android.key");
            if (!key.isFile()) write(key, "simulated\n");
        }
        String ver = env("NX_PACK_VERSION");
        write(new File(out, "pack.tsv"),
                "format\t1\ntarget\tandroid\ntitle_id\t" + game() + "\nname\t"
                + (Profile.of(game()) != null ? Profile.of(game()).name : game()) + " (simulated)\nversion\t" + ver
                + "\nmodules\tmain sdk\nromfs\t"
                + ("0".equals(ver) ? "base" : "updates/" + ver) + "/romfs\n"
                + "shaders\tshaders/v-65883461079b/dmsh_vk.lib\nsimulated\t1\n");
        log.println("progress 1 1 pack");
        return 0;
    }

    /** A knob from the environment handed to the runs (PackEngine.ENV), else the process's. */
    private static String env(String name) {
        synchronized (PackEngine.ENV) {
            if (PackEngine.ENV.containsKey(name)) return PackEngine.ENV.get(name);
        }
        return System.getenv(name);
    }

    static final int DKB_SHADERS = 22852;
    private static String game() {
        String g = env("DM_GAME");
        // An empty DM_GAME counts as unset.
        return g != null && !g.isEmpty() ? g : Profile.first().titleId;
    }
}
