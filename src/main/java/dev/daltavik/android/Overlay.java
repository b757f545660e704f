/*
 * Renders a small status overlay for a running game: tick builds styled text from the enabled
 * preference items (frame rate, throttle state, CPU frequency caps, battery and memory), and Block
 * turns such text into ARGB pixels handed to Native by slot. Block.host redraws only when the text
 * or its colors changed or the last send failed, and a null text clears the slot. Sensor reads are
 * spread over ticks: thermal headroom, battery and memory refresh on every fourth tick once a
 * first value exists. Memory is read on one shared daemon thread and published through volatile
 * fields. rows builds the matching settings checkboxes backed by Prefs.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Overlay {
    /**
     * One overlay slot. It keeps a reusable bitmap, canvas and direct buffer that only grow, plus
     * the key of the last content sent, so unchanged text is not redrawn.
     */
    static final class Block {
        private final int slot;
        private final TextView view;
        private Bitmap bm;
        private Canvas canvas;
        private ByteBuffer px;
        private String key;
        private int inL;
        private int inT;
        private int inR;
        /**
         * False forces the next host call to redraw; it is cleared when the overlay is unavailable
         * or the insets change.
         */
        private boolean sent;

        Block(int slot, TextView view) {
            this.slot = slot;
            this.view = view;
            // give a detached view wrap-content params before it is measured
            if (view.getLayoutParams() == null)
                view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        }

        /**
         * Changing any inset only marks the block unsent, so the new padding takes effect on the
         * next host call even if the text is the same.
         */
        void inset(int l, int t, int r) {
            if (l == inL && t == inT && r == inR) return;
            inL = l; inT = t; inR = r;
            sent = false;
        }

        // push this block and report whether the overlay is live
        boolean host(CharSequence text) {
            int state = Native.overlayState();
            if (state < 0) {   // overlay unavailable
                sent = false;
                return false;
            }
            var k = text == null ? null : Overlay.key(text);
            // The key includes span colors, so a throttle dot going from green to yellow with the
            // same text still redraws.
            if (!sent || !Objects.equals(k, key)) {
                key = k;
                // content changed or not yet sent: redraw, or clear the slot for no text
                sent = text == null ? Native.overlaySet(slot, null, 0, 0, 0)
                        : draw(text);
                // State is read again after sending, since the set call may itself change whether
                // the overlay is live.
                state = Native.overlayState();
            }
            return sent && state == 1;
        }

        private boolean draw(CharSequence text) {
            view.setText(text);
            // An UNSPECIFIED spec lets the view report its natural size for the text, with no
            // width limit.
            var spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            // Text that measures to nothing clears the slot, the same as null text.
            if (w <= 0 || h <= 0) return Native.overlaySet(slot, null, 0, 0, 0);
            view.layout(0, 0, w, h);
            // Content size adds the insets to the text: for a 100x40 text with insets 10, 5 and
            // 10, it is 120x45, and a new bitmap would be 152x61.
            int cw = inL + w + inR;
            int ch = inT + h;
            if (bm == null || bm.getWidth() < cw || bm.getHeight() < ch) {
                // grow only, with some slack, never below the current size
                bm = Bitmap.createBitmap(Math.max(cw + 32, bm == null ? 0 : bm.getWidth()),
                        Math.max(ch + 16, bm == null ? 0 : bm.getHeight()),
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bm);
                px = ByteBuffer.allocateDirect(bm.getByteCount());
            }
            // The bitmap may be larger than this frame's content, so it is cleared fully to avoid
            // leftovers from longer earlier text.
            bm.eraseColor(Color.TRANSPARENT);
            canvas.save();
            // Shifts drawing by the left and top insets; the right inset is only empty space
            // counted in cw.
            canvas.translate(inL, inT);
            // apply the view's alpha to the drawn text
            int layer = canvas.saveLayerAlpha(0, 0, w, h, Math.round(view.getAlpha() * 255));
            view.draw(canvas);
            canvas.restoreToCount(layer);
            canvas.restore();
            ((Buffer) px).rewind();
            // copyPixelsToBuffer writes from the buffer's position and advances it, so the rewind
            // above lets the same buffer be filled again each draw.
            bm.copyPixelsToBuffer(px);
            // Passes the used width and height with the bitmap's row stride, since the bitmap may
            // be wider and taller than the content.
            return Native.overlaySet(slot, px, cw, ch, bm.getRowBytes());
        }
    }

    // preference key and settings label per overlay item
    static final String[][] ITEMS = {
        {"fps", "帧率与帧时间"},
        {"throttle", "降频指示点（绿 / 黄 / 红）"},
        {"gpu", "GPU 单帧耗时"},
        {"cpu", "CPU 频率上限"},
        {"battery", "电池温度与电量"},
        {"tag", "构建标签"},
        {"memory", "内存：游戏与手机"}};

    // settings rows: master switch, then indented per-item checks
    static void rows(Context ctx, LinearLayout box, String tag) {
        var on = new CheckBox(ctx);
        on.setText("在游戏上显示叠加层" + (tag == null ? "" : tag));
        on.setChecked(Prefs.overlay(ctx));
        box.addView(on);
        var rows = new ArrayList<CheckBox>();
        // 24 dp in pixels, for example 48 px at density 2.0.
        int inset = Math.round(ctx.getResources().getDisplayMetrics().density * 24);
        for (var item : ITEMS) {
            var row = new CheckBox(ctx);
            row.setText(item[1]);
            row.setChecked(Prefs.overlayItem(ctx, item[0]));
            // Item rows are greyed out while the master switch is off, but their own saved choices
            // stay as they are.
            row.setEnabled(on.isChecked());
            row.setOnCheckedChangeListener((v, c) ->
                    Prefs.overlayItem(ctx, item[0], c));
            var lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = inset;
            box.addView(row, lp);
            rows.add(row);
        }
        on.setOnCheckedChangeListener((v, c) -> {
            Prefs.overlay(ctx, c);
            for (var row : rows) row.setEnabled(c);
        });
    }

    /**
     * Green, yellow and red, indexed by the value from level().
     */
    private static final int[] DOT = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};
    // single daemon thread shared by all overlays for memory reads
    private static ExecutorService memThread;

    private final Context ctx;
    private final PowerManager power;
    private final ActivityManager am;
    private List<Cluster> clusters;
    /**
     * noted starts at -2 so that the first level seen, including -1 for unknown, differs from it
     * and can be logged.
     */
    private int thermal = -1, level = -1, noted = -2;
    private long notedAt;
    private int batLevel = -1;
    private float batTemp = Float.NaN, headroom = Float.NaN;
    private boolean charging;
    // written by the memThread worker, read on the UI thread
    private volatile long memAvail, memTotal, rss = -1;
    private volatile boolean memLow;
    /**
     * Reused by each memory read; only the single memThread worker touches it.
     */
    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    private final Runnable readMem = this::readMemory;
    /**
     * Filled by Native.fps; tick reads 0 as output rate, 1 as base rate, 2 as frame time, 3 as a
     * mode, and 5 as GPU time, where a negative value is skipped.
     */
    private final float[] rate = new float[6];
    /**
     * Counts tick calls and is incremented before use, so the first tick sees 1 and the
     * every-fourth-tick refreshes fire on 1, 5, 9 and so on.
     */
    private int ticks;

    Overlay(Context ctx) {
        this.ctx = ctx;
        this.power = ctx.getSystemService(PowerManager.class);
        this.am = ctx.getSystemService(ActivityManager.class);
    }

    // runs on memThread: reads the app's resident size and the
    // system memory info off the UI thread
    private void readMemory() {
        try {
            // On an unreadable file or a parse failure, rss falls back to -1.
            rss = MemText.vmRss(new String(Files.readAllBytes(
                    new File("/proc/self/status").toPath()), StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException e) {
            rss = -1;
        }
        if (am == null) return;
        am.getMemoryInfo(memInfo);
        memAvail = memInfo.availMem;
        memLow = memInfo.lowMemory;
        memTotal = memInfo.totalMem;
    }

    private void askMemory() {
        // refresh every fourth tick once a first sample exists
        if (ticks % 4 != 1 && memTotal > 0) return;
        synchronized (Overlay.class) {
            if (memThread == null) {
                // Created lazily under the class lock, so overlays share one thread and their
                // reads run one after another.
                memThread = Executors.newSingleThreadExecutor(r -> {
                    var t = new Thread(r, "overlay-mem");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        memThread.execute(readMem);
    }

    /**
     * One cpufreq policy: its directory, hardware max and current cap in kHz, and how many CPUs it
     * covers.
     */
    private static final class Cluster {
        String dir;
        long maxKHz, capKHz;
        int cores;
    }

    /**
     * Returns -1 when the file is missing or does not hold a plain integer.
     */
    private static long readLong(File f) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(
                    f.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private void findClusters() {
        clusters = new ArrayList<>();
        // Runs once per Overlay and caches the list; if the directory cannot be listed, the list
        // stays empty.
        var dirs = new File("/sys/devices/system/cpu/cpufreq")
                .listFiles((d, n) -> n.startsWith("policy"));
        if (dirs == null) return;
        for (var dir : dirs) {
            var c = new Cluster();
            c.dir = dir.getPath();
            c.maxKHz = readLong(new File(dir, "cpuinfo_max_freq"));
            try {
                // related_cpus holds space-separated CPU numbers, so "4 5 6" counts as 3 cores.
                c.cores = new String(Files.readAllBytes(new File(dir, "related_cpus").toPath()),
                        StandardCharsets.US_ASCII).trim().split("\\s+").length;
            } catch (IOException | RuntimeException e) {
                c.cores = 1;
            }
            // Policies without a readable positive max are dropped, so mainCap can divide by
            // maxKHz.
            if (c.maxKHz > 0) clusters.add(c);
        }
        // most cores first, then lowest hardware max frequency first
        clusters.sort((a, b) -> a.cores != b.cores
                ? b.cores - a.cores : Long.compare(a.maxKHz, b.maxKHz));
    }

    private void readCpu() {
        if (clusters == null) findClusters();
        // Only the current cap is re-read each tick; the hardware max stays as found.
        for (var c : clusters) c.capKHz = readLong(new File(c.dir, "scaling_max_freq"));
    }

    private void readThermal() {
        thermal = power != null ? power.getCurrentThermalStatus() : -1;
        // The status is read on every tick, the headroom forecast only on every fourth.
        if (power != null && ticks % 4 == 1)
            headroom = power.getThermalHeadroom(10);
    }

    private void readBattery() {
        // refresh every fourth tick once a first reading exists
        if (ticks % 4 != 1 && batLevel >= 0) return;
        // A null receiver returns the current sticky battery intent without registering anything.
        var i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return;
        int lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int raw = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Level as a percentage of scale: a level of 45 on a scale of 50 gives 90.
        batLevel = lvl >= 0 && scale > 0 ? lvl * 100 / scale : -1;
        // The extra is in tenths of a degree: 372 becomes 37.2 °C.
        batTemp = raw != Integer.MIN_VALUE ? raw / 10f : Float.NaN;
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    // cap of the first cluster as a fraction of its hardware max
    private float mainCap() {
        if (clusters == null || clusters.isEmpty()) return Float.NaN;
        var c = clusters.get(0);
        // The first cluster is the one with the most cores, so this is the cap of the widest
        // group, for example 1.2 of 1.8 GHz gives about 0.67.
        return c.capKHz > 0 ? (float) c.capKHz / c.maxKHz : Float.NaN;
    }

    // 0 green, 1 yellow, 2 red, -1 when nothing could be read
    private int level() {
        float cap = mainCap();
        // Java compares NaN as false, so an unread headroom or cap never raises the level by
        // itself.
        if (thermal < 0 && Float.isNaN(headroom) && Float.isNaN(cap)) return -1;
        // With thermal 0, headroom 0.9 and cap 0.9, this test fails and the next one gives 1,
        // yellow; a cap of 0.6 alone gives red.
        if (thermal >= 2 || headroom >= 1.0f || cap < 0.65f) return 2;
        if (thermal >= 1 || headroom >= 0.85f || cap < 0.85f) return 1;
        return 0;
    }

    private static void line(SpannableStringBuilder b, String s) {
        // Starts a new line only when the text already has content.
        b.append(b.length() > 0 ? "\n" : "").append(s);
    }

    // current cap over hardware max per cluster, in GHz
    private void caps(SpannableStringBuilder out) {
        int i = 0;
        // Clusters without a readable cap are skipped; only the first printed one gets the CPU
        // prefix, and GHz is added once after the last.
        for (var c : clusters)
            if (c.capKHz > 0)
                line(out, (i++ == 0 ? "CPU " : "")
                        + String.format(Locale.ROOT, "%.1f/%.1f",
                        c.capKHz / 1e6, c.maxKHz / 1e6));
        // When no cap could be read, a single placeholder line is shown instead.
        if (i == 0) line(out, "CPU 上限 ?");
        else out.append(" GHz");
    }

    // builds the overlay text for the enabled items; null when none is enabled
    CharSequence tick() {
        ticks++;
        boolean fps = Prefs.overlayItem(ctx, "fps"), throttle = Prefs.overlayItem(ctx, "throttle"),
                gpu = Prefs.overlayItem(ctx, "gpu"), cpu = Prefs.overlayItem(ctx, "cpu"),
                battery = Prefs.overlayItem(ctx, "battery"), memory = Prefs.overlayItem(ctx, "memory");
        // The tag item is not checked here, so with only it enabled the result is null.
        if (!fps && !throttle && !gpu && !cpu && !battery && !memory) return null;
        if (memory) askMemory();
        if (throttle || cpu) readCpu();
        if (throttle) {
            readThermal();
            level = level();
            note();
        }
        if (battery) readBattery();
        // Frame data is fetched only when needed and counts only if Native.fps reports success.
        boolean frame = (fps || gpu) && Native.fps(rate);
        var out = new SpannableStringBuilder();
        if (throttle) {
            out.append("●");
            // Grey when no throttle signal could be read.
            out.setSpan(new ForegroundColorSpan(level >= 0 ? DOT[level] : 0xFF888888),
                    out.length() - 1, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new RelativeSizeSpan(1.3f),
                    out.length() - 1, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Keeps the dot and the frame rate on one line.
            if (fps) out.append(" ");
        }
        if (fps) {
            if (!frame) out.append("-- fps");
            else if (rate[3] == 1 || rate[3] == 2)   // LSFG active: output and base rates
                out.append(String.format(Locale.ROOT, "%.0f→%.0f fps", rate[0], rate[1]));
            else out.append(String.format(Locale.ROOT, "%.0f fps", rate[0]));
        }
        if (fps && frame)
            line(out, String.format(Locale.ROOT, "%.1f ms", rate[2]));
        // Modes 1 and 2 are those in which two rates are printed.
        if (fps && (rate[3] == 1 || rate[3] == 2)) line(out, "LSFG");
        // A negative mode gets its own line; a mode of 0 adds nothing.
        if (fps && rate[3] < 0) line(out, "无 LSFG");
        if (gpu && frame && rate[5] >= 0)
            line(out, String.format(Locale.ROOT, "GPU %.1f ms", rate[5]));
        if (cpu) caps(out);
        // The plug or charge status adds a lightning mark after the percentage.
        if (battery && batLevel >= 0)
            line(out, (Float.isNaN(batTemp) ? "" : String.format(Locale.ROOT, "%.0f°C ", batTemp))
                    + batLevel + (charging ? "% \u26a1\ufe0e" : "%"));
        if (memory && memTotal > 0) {
            line(out, MemText.app(rss));
            line(out, MemText.system(memTotal, memAvail));
            // The appended word is three characters, matching the span range below.
            if (memLow) {
                out.append(" low");
                out.setSpan(new ForegroundColorSpan(DOT[2]),
                        out.length() - 3, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    // render identity: the text plus each foreground color span's start
    // and color, so a change of color alone still counts as new content
    static String key(CharSequence t) {
        if (!(t instanceof Spanned)) return t.toString();
        var k = new StringBuilder(t);
        var sp = (Spanned) t;
        // Each foreground color span adds a NUL separator, its start and its color; other span
        // kinds, such as the size span, do not change the key.
        for (var c : sp.getSpans(0, t.length(), ForegroundColorSpan.class))
            k.append('\0').append(sp.getSpanStart(c)).append(':').append(c.getForegroundColor());
        return k.toString();
    }

    // logs throttle level changes, at most once per 10 s
    private void note() {
        long now = SystemClock.elapsedRealtime();
        // A change within 10 s of the last log is dropped, and if the level then settles back, it
        // is never logged.
        if (level == noted || now - notedAt < 10_000) return;
        noted = level;
        notedAt = now;
        var caps = new StringBuilder();
        if (clusters != null)
            for (var c : clusters)
                caps.append(' ').append(c.capKHz / 1000).append('/').append(c.maxKHz / 1000);
        // Caps are shown in MHz as cap/max per cluster; an empty list prints the fallback text.
        Native.note(String.format(Locale.ROOT,
                "[overlay] throttle %s: thermal status %d, headroom %.2f, "
                + "CPU caps (MHz)%s", level < 0 ? "unknown"
                : new String[]{"green", "yellow", "red"}[level],
                thermal, headroom, caps.length() > 0 ? caps : " 无法读取"));
    }
}
