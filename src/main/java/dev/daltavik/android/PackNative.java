package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs the pack tools on a Python embedded in this process.
 */
final class PackNative {

    private static final String TAG = "nxpack";

    private static Context app;
    /**
     * Volatile because packInterrupt reads it without the class lock.
     */
    private static volatile boolean loaded;

    private static File root;

    private PackNative() {}

    static synchronized void context(final Context context) {
        if (app == null) {
            app = context.getApplicationContext();
        }
    }

    /**
     * Runs one tool script and returns its exit code; 1 when the packer cannot start.
     */
    static int packRun(final String script, final String[] args,
                                   final String logFile) {
        File repository;
        try {
            repository = start();
        } catch (IOException | RuntimeException | UnsatisfiedLinkError missing) {
            // UnsatisfiedLinkError is not a RuntimeException
            Log.e(TAG, "\u6253\u5305\u5668\u672a\u542f\u52a8", missing);
            log(logFile, "[RED] the packer did not start: " + missing + '\n');
            return 1;
        }
        String[] keep;
        // A snapshot as "NAME=value" strings, taken under the lock that setenv uses.
        synchronized (PackEngine.ENV) {
            keep = PackEngine.ENV.entrySet().stream()
                .map(pick -> pick.getKey() + "=" + pick.getValue()).toArray(String[]::new);
        }
        return run0(new File(new File(repository, "repo"), script).getPath(),
            args, keep, logFile);
    }

    /**
     * The unpacked tools directory.
     */
    static File repo() throws IOException {
        return new File(start(), "repo");
    }

    /**
     * Asks the running script to stop, on its own thread.
     */
    static void packInterrupt() {
        if (!loaded) {
            return;
        }
        // The native call runs on its own daemon thread, so the caller does not wait for it and
        // process exit is not held up.
        Thread ask = new Thread(() -> Log.i(TAG, "interrupt: "
            + (interrupt0() > 0 ? "sent" : "\u6ca1\u6709\u5de5\u5177\u5728\u8fd0\u884c")), "nxpack-interrupt");
        ask.setDaemon(true);
        ask.start();
    }

    /**
     * Unpacks the bundled Python and tools once per revision, loads the native library and
     * starts Python; returns the revision's directory.
     */
    private static synchronized File start() throws IOException {
        // root is set only after Python starts, so a failed start is attempted in full again next
        // time.
        if (root != null) {
            return root;
        }
        if (app == null) {
            throw new IllegalStateException("PackNative.context not set");
        }
        String revision;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getAssets().open("pack/version.txt"), StandardCharsets.UTF_8))) {
            // An empty file makes readLine return null, which throws NullPointerException; packRun
            // reports that as a failed start.
            revision = reader.readLine().trim();
        }
        // The revision is used as a directory name, so only 16 lowercase hex digits are accepted.
        if (!revision.matches("[0-9a-f]{16}")) {
            throw new IOException("assets/pack/version.txt: " + revision);
        }
        File base = new File(app.getFilesDir(), "pack");
        File tree = new File(base, revision);
        if (!tree.isDirectory()) {
            long began = System.nanoTime();
            // Unpacking goes to a .tmp directory and is renamed when complete, so the revision
            // name only ever holds a whole tree. A leftover .tmp is deleted first.
            File work = new File(base, revision + ".tmp");
            Job.deleteTree(work);
            unzip("pack/python.zip", new File(work, "python"));
            unzip("pack/tools.zip", new File(work, "repo"));
            if (!work.renameTo(tree)) {
                throw new IOException("\u65e0\u6cd5\u91cd\u547d\u540d " + work + " to " + tree);
            }
            Log.i(TAG, "\u5df2\u89e3\u5305\u6253\u5305\u5668 " + revision + " in "
                + (System.nanoTime() - began) / 1_000_000 + " ms");
        }
        // remove every other revision
        File[] old = base.listFiles();
        if (old != null) {
            for (File directory : old) {
                if (!directory.getName().equals(revision)) {
                    Job.deleteTree(directory);
                }
            }
        }
        if (!loaded) {
            System.loadLibrary("nxpack");
            loaded = true;
        }
        File home = new File(tree, "python");
        // A nonzero state throws without setting root.
        int state = init0(home.getPath());
        if (state != 0) {
            throw new IOException("Python \u672a\u80fd\u542f\u52a8\uff08home "
                + home + ", dm_pack_init " + state + "\uff1b\u539f\u56e0\u89c1 logcat\uff09");
        }
        root = tree;
        return root;
    }

    /**
     * Unpacks an asset archive with its directory structure intact. A partially written revision stays
     * in its {@code .tmp} directory and is removed by the next startup.
     */
    private static void unzip(final String name, final File destination)
            throws IOException {
        // The trailing separator stops a sibling such as ".../python2" from passing a check
        // against ".../python".
        String guard = destination.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream archive = app.getAssets().open(name);
             ZipInputStream zip = new ZipInputStream(archive)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(guard)) {
                    // an entry must stay inside the destination
                    throw new IOException(name + "\uff1a\u6761\u76ee\u8d85\u51fa\u5176\u6587\u4ef6\u5939\uff1a"
                        + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made here because an archive may list files without their
                // directory entries.
                target.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(target)) {
                    int count;
                    // read returns -1 at the end of the current entry.
                    while ((count = zip.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /** Appends a line to the run's log file. */
    private static void log(final String file, final String text) {
        try {
            // CREATE with APPEND makes the file if needed and never truncates an existing log.
            Files.write(new File(file).toPath(),
                text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            Log.w(TAG, "log " + file + ": " + ignored);
        }
    }

    /** Starts Python from the given home; returns 0 on success. */
    static native int init0(String home);

    /** Asks the running script to stop; more than 0 when one was asked. */
    static native int interrupt0();

    /**
     * Runs one tool script with the given arguments and "NAME=value" environment, writing to
     * the log file; returns its exit code.
     */
    static native int run0(String script, String[] args, String[] environment,
                                  String log);
}
