/*
 * Builds a readiness screen that checks the phone, the selected GPU driver and each game profile.
 * It turns the results into a verdict, a colored mark and a shareable text report. run starts one
 * background thread that may call the native Vulkan probe, then collect judges phone checks, GPU
 * checks and per-game checks against one merged facts map and builds the report. The Result is
 * posted to the main thread, where show renders one collapsible card per section. The probe result
 * and its driver live in static fields for the life of the process, and leaving the screen kills
 * the process, which clears them.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 就绪检查：这台手机适合、可能适合、不适合运行什么。每个游戏一节（环境与其需求相对照），
 * 手机与 GPU 各一节。
 */
public final class ReadinessActivity extends Activity {

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. Exits older than now
     * minus this are not counted as recent memory kills.
     */
    private static final long KILL_WINDOW_MS = 7L * 24 * 60 * 60 * 1000;

    static final int REQUEST = 7;

    /** 结果码：用户要去选择 GPU 驱动。 */
    static final int FIX_DRIVER = 1;

    /** 进程内只探测一次；驱动曾经有变时不信任这份缓存。 */
    private static String vulkan;
    /**
     * Path of the driver the cached vulkan text was taken with, or an empty string for the system
     * driver; null until the first probe. vulkan itself holds either the probe's text or
     * "unchecked=" plus the load error from onCreate.
     */
    private static String probedDriver;

    /**
     * Main-looper handler, used to post the worker's Result and the delayed process kill.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private LinearLayout list;
    private TextView mark;
    private TextView verdict;
    private TextView summary;
    /**
     * Latest report text, empty until the first result arrives; share and copy send whatever is
     * here at that moment.
     */
    private String report = "";
    /**
     * True while a worker thread is in flight, so the re-run button and onResume cannot start a
     * second check.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(root);

        LinearLayout c = Ui.page(this, root, 640);
        c.addView(Ui.header(this, Ui.back(this, v -> leave()), "就绪检查", null));

        LinearLayout head = Ui.add(c, Ui.card(this), 16);

        LinearLayout top = Ui.row(this);
        mark = Ui.text(this, "…", 26, R.color.bn_on_banana, 900);
        mark.setGravity(Gravity.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(Ui.dp(this, 14), 0, 0, 0);
        verdict = Ui.heading(this, "正在检查…");
        words.addView(verdict);
        summary = Ui.small(this, "");
        words.addView(summary);
        top.addView(words, Ui.weight());
        head.addView(top);
        // -1 shows the pending "…" mark until a result sets level 0, 1 or 2.
        setMark(-1);

        Button share = Ui.button(this, "分享", Ui.Kind.TONAL, v -> share());
        // A long press on share copies the report instead of opening the chooser.
        share.setOnLongClickListener(v -> {
            copy(this, report);
            return true;
        });
        Ui.add(head, Ui.pair(this,
            Ui.button(this, "重新运行", Ui.Kind.TONAL, v -> run()),
            share), 16);
        Ui.add(head, Ui.button(this, "复制报告", Ui.Kind.QUIET, v -> copy(this, report)), 6,
               Ui.wrap());

        // Holds one section header and card per Section; show clears and refills it on every
        // result.
        list = Ui.add(c, new LinearLayout(this), 0);
        list.setOrientation(LinearLayout.VERTICAL);

        /* 加载失败时把原因记成「unchecked=」，不再探测 Vulkan。 */
        try {
            Native.load(Profile.first().titleId);
        } catch (RuntimeException e) {
            vulkan = "unchecked=" + e.getMessage();
        }
        // First check. onResume re-runs only once the list has rows, so this call is what fills
        // the screen initially.
        run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes after returning from settings or another screen, but only after a first result
        // exists.
        if (list != null && list.getChildCount() > 0) run();
    }

    /**
     * Runs the checks on a thread named "nxreadiness" and posts the Result back through ui;
     * repeated calls are no-ops until that post runs.
     */
    private void run() {
        if (running) return;
        running = true;
        verdict.setText("正在检查…");
        summary.setText("");
        setMark(-1);
        Context app = getApplicationContext();
        new Thread(() -> {
            GpuDriver.Info gpu = GpuDriver.selected(app);
            // Empty string stands for the system driver, so comparing probe paths also notices a
            // switch between the system and a custom driver.
            String probe = gpu == null ? "" : gpu.dir.getPath();
            // Skips the native probe entirely when the library failed to load in onCreate.
            if (vulkan == null || !vulkan.startsWith("unchecked=")) {
                // Probes when nothing was probed yet in this process or the selected driver is the
                // one probed before. A different driver keeps the earlier result, which is then
                // marked stale.
                if (probedDriver == null || probedDriver.equals(probe)) {
                    java.util.ArrayList<String> env = new java.util.ArrayList<>();
                    // Collects the environment the selected driver would use and turns it into the
                    // argument array for the native probe.
                    GpuDriver.env(app, null, env);
                    String[] probeEnv = Readiness.driverEnv(env);
                    String result = Native.readiness(probeEnv);
                    // Stores the result keyed by the driver folder name, or ":system" when no
                    // custom driver is selected.
                    Prefs.rememberFacts(app,
                        gpu == null ? ":system" : gpu.dir.getName(), result);
                    vulkan = result;
                    probedDriver = probe;
                }
            }
            // Stale when a probe exists but was taken with another driver. For example, probing
            // with the system driver ("") and then selecting a custom one gives stale = true, and
            // the GPU row asks the user to reopen the screen.
            boolean stale = probedDriver != null && !probedDriver.equals(probe);
            Result r = collect(app, vulkan, stale);
            ui.post(() -> {
                // Cleared before show so that re-run can start again as soon as this result is on
                // screen.
                running = false;
                show(r);
            });
        }, "nxreadiness").start();
    }

    /** 收集全部结果（在后台线程）。 */
    private static Result collect(Context context, String vulkanDesc, boolean stale) {
        Result r = new Result();
        // Facts combine the probe text, total RAM in GiB and the SDK level. The GPU row and every
        // game's requirements are judged against this one map.
        Map<String, String> facts = Readiness.merge(vulkanDesc, ramGib(context), Build.VERSION.SDK_INT);

        List<Readiness.Check> phone = phoneChecks(context);
        GpuDriver.Info dev = GpuDriver.selected(context);
        List<Readiness.Check> gpuChecks = new ArrayList<>();
        // A stale result is a WARNING. Otherwise a gpu.name key gives INFO, an error key gives
        // FAIL, and neither gives WARNING. These GPU rows are not counted in the overall level.
        Readiness.Status st = !stale
            ? (facts.containsKey("gpu.name") ? Readiness.Status.INFO
                : facts.containsKey("error") ? Readiness.Status.FAIL
                : Readiness.Status.WARNING)
            : Readiness.Status.WARNING;
        gpuChecks.add(new Readiness.Check("GPU 与驱动", st, Readiness.gpu(facts)
            + (stale
                ? "。此界面打开期间 GPU 驱动被更改：请退出后重新打开以检查新驱动。" : ""),
            "driver"));
        gpuChecks.add(new Readiness.Check("已选择 GPU 驱动", Readiness.Status.INFO,
            (dev == null ? "系统" : dev.label()) + "（设置 › GPU 驱动）。", "driver"));

        // Phone first, GPU second: show picks the GPU section by index 1, so this order must hold.
        r.sections.add(new Section("这台手机", phone));
        r.sections.add(new Section("GPU", gpuChecks));

        // A null title leaves out the game line of the header.
        StringBuilder report =
            new StringBuilder(header(context, null)).append('\n');
        for (Readiness.Check c : phone) report.append(c).append('\n');
        for (Readiness.Check c : gpuChecks) report.append(c).append('\n');

        int missing = 0;
        int marginal = 0;
        List<Game> games = Game.load(context);
        for (Profile p : Profile.all()) {
            List<Readiness.Check> checks = new ArrayList<>();
            // An optional check built from the profile's status field comes first, then the
            // requirement checks parsed from its reqs.
            Readiness.Check st2 = Readiness.status(p.status);
            if (st2 != null) checks.add(st2);
            checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p.reqs)));
            // Only profiles with their own driver choice get this row. It is INFO when that driver
            // is the same folder as the one probed here, or both are the system driver. Otherwise
            // it is a WARNING, since the launch check would use a different driver.
            if (GpuDriver.choice(context, p.titleId) != null) {
                GpuDriver.Info own = GpuDriver.selected(context, p.titleId);
                String mine = own == null ? "系统" : own.label();
                String mainline = dev == null ? "系统" : dev.label();
                boolean matches = own == null ? dev == null
                    : dev != null && own.dir.equals(dev.dir);
                checks.add(matches
                    ? new Readiness.Check("它自带的 GPU 驱动", Readiness.Status.INFO,
                        mine + "，即本页检查的那个。", "driver")
                    : new Readiness.Check("它自带的 GPU 驱动", Readiness.Status.WARNING,
                        "本游戏使用自己的 GPU 驱动，" + mine + "；本页检查了 " + mainline
                            + "。游戏启动前的检查使用游戏自己的驱动，其结果可能与本页不同。",
                        "driver"));
            }
            // The section heading falls back to the title id when no loaded game has it. A file
            // check is added for every game entry with that id.
            String name = p.titleId;
            for (Game g : games) if (g.titleId.equals(p.titleId)) { name = g.name; break; }
            for (Game g : games) if (g.titleId.equals(p.titleId)) checks.add(gameFiles(context, g));
            r.sections.add(new Section(name, checks));
            // A game with any FAIL counts as missing. One with only WARNINGs counts as marginal,
            // so no game is counted twice.
            boolean bad = Readiness.any(checks, Readiness.Status.FAIL);
            boolean warn = Readiness.any(checks, Readiness.Status.WARNING);
            if (bad) missing++;
            else if (warn) marginal++;
            report.append("-- 游戏 ").append(p.titleId).append(" --\n");
            for (Readiness.Check c : checks) report.append(c).append('\n');
        }
        // Last-launch reports go after the games and before the raw facts, so the report ends with
        // the key=value dump.
        String last = lastReports(context);
        if (!last.isEmpty()) report.append(last);
        report.append("-- facts --\n");
        for (Map.Entry<String, String> e : facts.entrySet())
            report.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        r.report = report.toString();

        // Only phone FAILs raise the level; phone WARNINGs just pick the level-0 summary that
        // points at warnings. For example, one game with a FAIL and no phone FAIL gives missing 1,
        // crits 0 and level 2. Two games with only warnings give level 1.
        int crits = Readiness.of(phone, Readiness.Status.FAIL).size();
        int warns = Readiness.of(phone, Readiness.Status.WARNING).size();
        r.level = missing > 0 || crits > 0 ? 2 : marginal > 0 ? 1 : 0;
        r.verdict = r.level == 2 ? "未就绪" : r.level == 1 ? "就绪（有限制）" : "就绪";
        // The missing-game part and the phone part are joined with "; " only when both counts are
        // non-zero.
        r.summary = r.level == 2
            ? (missing > 0 ? missing + " 个游戏缺少" + " 它需要什么" : "")
                + (missing > 0 && crits > 0 ? "; " : "")
                + (crits > 0 ? crits + " 手机问题" + (crits == 1 ? "" : "s") : "") + "."
            : r.level == 1 ? marginal + " 个游戏可运行" + " 在这里只能降级运行。"
            : warns > 0 ? "所有游戏的需求均已满足；请见下方警告。" : "所有游戏的需求均已满足。";
        return r;
    }

    private void show(Result r) {
        // Drops a result that arrives after the activity is finishing or destroyed, since its
        // views are no longer shown.
        if (isFinishing() || isDestroyed()) return;
        report = r.report;
        verdict.setText(r.verdict);
        summary.setText(r.summary);
        setMark(r.level);
        list.removeAllViews();
        for (Section s : r.sections) {
            Ui.add(list, Ui.section(this, s.heading), 24);
            LinearLayout card = Ui.add(list, Ui.listCard(this), 8);
            // The identity check against the second section relies on collect adding phone, then
            // GPU. It makes GPU INFO rows start expanded.
            boolean gpu = s == r.sections.get(1);
            for (Readiness.Check c : s.checks) Ui.add(card, row(c, gpu), 2);
        }
    }

    private void setMark(int level) {
        // Level 0 gives a leaf tick, 1 gives a banana "!", 2 gives a danger cross. Any other
        // value, including -1, shows "…" in banana colors.
        mark.setText(level == 0 ? "✓" : level == 1 ? "!" : level == 2 ? "✕" : "…");
        int bg = level == 0 ? R.color.bn_leaf
            : level == 2 ? R.color.bn_danger : R.color.bn_banana;
        int fg = level == 0 ? R.color.bn_on_leaf
            : level == 2 ? R.color.bn_card : R.color.bn_on_banana;
        mark.setTextColor(Ui.col(this, fg));
        // A 999dp radius turns the 52dp square into a circle.
        mark.setBackground(Ui.round(Ui.col(this, bg), Ui.dp(this, 999), 0, 0));
    }

    private View row(Readiness.Check c, boolean gpu) {
        // FAIL and WARNING rows are tinted and start open. INFO rows start open only in the GPU
        // section, and PASS rows start closed.
        boolean emphasis = c.status == Readiness.Status.FAIL
            || c.status == Readiness.Status.WARNING;
        boolean open = emphasis || (gpu && c.status == Readiness.Status.INFO);

        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        // Color 0 gives non-emphasised rows a transparent base under the ripple.
        r.setBackground(Ui.ripple(this, Ui.round(emphasis
            ? Ui.col(this, c.status == Readiness.Status.FAIL
                ? R.color.bn_danger_tint : R.color.bn_warn_tint) : 0,
            Ui.dp(this, 16), 0, 0)));

        LinearLayout top = Ui.row(this);
        TextView st = Ui.text(this, c.status == Readiness.Status.PASS ? "✓"
            : c.status == Readiness.Status.WARNING ? "!"
            : c.status == Readiness.Status.FAIL ? "✕" : "i",
            15, c.status == Readiness.Status.FAIL ? R.color.bn_danger
                : c.status == Readiness.Status.PASS ? R.color.bn_leaf : R.color.bn_text_2, 900);
        st.setGravity(Gravity.CENTER);
        top.addView(st, new LinearLayout.LayoutParams(Ui.dp(this, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(this, c.title, 15, R.color.bn_text, 600);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        top.addView(title, Ui.weight());
        ImageView chev = new ImageView(this);
        chev.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        // -90 marks the open state and 90 the closed one; the click handler flips between the same
        // two angles.
        chev.setRotation(open ? -90 : 90);
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(chev, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        r.addView(top);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 32), 0, 0, 0);
        TextView msg = Ui.small(this, c.message);
        msg.setTextIsSelectable(false);
        body.addView(msg);
        View.OnClickListener fix = fix(c);
        // The fix button appears only on FAIL or WARNING rows. A granted file-access row keeps its
        // "access" key but shows no button.
        if (fix != null && emphasis) {
            Ui.add(body, Ui.button(this, fixLabel(c.fix), Ui.Kind.SOFT, fix), 8,
                   Ui.wrap());
        }
        Ui.add(r, body, 4);
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        /* 点击整行展开或收起说明。 */
        r.setOnClickListener(v -> {
            boolean shown = body.getVisibility() == View.VISIBLE;
            body.setVisibility(shown ? View.GONE : View.VISIBLE);
            chev.setRotation(shown ? 90 : -90);
        });
        return r;
    }

    /**
     * Called only after fix returned a handler, so the key is driver, app or access.
     */
    private static String fixLabel(String fix) {
        switch (fix) {
            case "driver": return "选择 GPU 驱动";
            case "app": return "应用信息";
            case "access": return "允许文件访问";
            default: return "选择 GPU 驱动";
        }
    }

    /** 这行的修复动作；没有则为 null。 */
    private View.OnClickListener fix(Readiness.Check c) {
        // A null or unknown key yields no handler, which hides the button in row.
        if (c.fix == null) return null;
        switch (c.fix) {
            case "driver":
                return v -> {
                    // Returns FIX_DRIVER to the caller and leaves, which also kills this process
                    // shortly after.
                    setResult(FIX_DRIVER);
                    leave();
                };
            case "app":
                return v -> settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            case "access":
                return v -> settings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            default:
                return null;
        }
    }

    /**
     * Opens the given settings page for this package. If no activity handles it, it falls back to
     * the main settings screen.
     */
    private void settings(String action) {
        try {
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void share() {
        // Sends the current report as plain text through the system chooser; before the first
        // result this text is empty.
        startActivity(Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik 就绪报告")
                .putExtra(Intent.EXTRA_TEXT, report), "分享就绪报告"));
    }

    static void copy(Context c, String s) {
        ClipboardManager clip = c.getSystemService(ClipboardManager.class);
        if (clip != null)
            clip.setPrimaryClip(ClipData.newPlainText("就绪报告", s));
        // The toast shows even when no clipboard service is returned.
        Toast.makeText(c, "已复制就绪报告", Toast.LENGTH_SHORT).show();
    }

    /** 总内存（GiB，二进制）。 */
    static double ramGib(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        // Binary GiB: for example, totalMem 8,589,934,592 bytes / 1,073,741,824 = 8.0. This value
        // feeds the facts used by game requirements.
        return memory.totalMem / (1024.0 * 1024 * 1024);
    }

    /**
     * Checks one game's files in order: a picked .nup, then whether the path is gone, then a .nup
     * on disk, then a readable folder holding main.npdm; the first matching case decides. Only an
     * unreadable folder or an unreadable damaged .nup offers the "access" fix.
     */
    static Readiness.Check gameFiles(Context context, Game g) {
        File f = new File(g.gameDir);
        // A picked .nup is opened in place and needs no all-files access, so it is handled before
        // the existence test.
        if (PickedNup.is(context, g.gameDir)) {
            try {
                Nup archive = Nup.open(f);
                return new Readiness.Check("游戏文件", Readiness.Status.PASS,
                    f.getName() + "：就地使用的 .nup（用文件选择器选取；"
                        + archive.packages.size() + " 个包，其目录已校验）。它不需要「所有文件访问权限」。",
                    null);
            } catch (IOException packageDamaged) {
                return new Readiness.Check("游戏文件", Readiness.Status.FAIL,
                    (packageDamaged instanceof PickedNup.Lost
                        ? GameFile.goneText(f.getName()) + "（用其卡片上的按钮选择。）"
                        : f.getName() + " 无法使用：" + packageDamaged.getMessage()), null);
            }
        }
        // The second argument says whether this app could see the path at all: true with all-files
        // access, or when the path lies inside app storage.
        if (GameFile.gone(f.exists(),
            Environment.isExternalStorageManager() || CopyPlan.inApp(AppStorage.root(context), g.gameDir)))
            return new Readiness.Check("游戏文件", Readiness.Status.FAIL,
                GameFile.goneText(f.getName()) + " (" + f + "；用其卡片上的按钮选择。）", null);
        if (Nup.isNup(f)) {
            try {
                Nup archive = Nup.open(f);
                StringBuilder k = new StringBuilder();
                for (Nup.Pkg part : archive.packages)
                    k.append(k.length() == 0 ? "" : ", ")
                        .append(part.selector() != null ? part.selector() : "kind " + part.kind);
                return new Readiness.Check("游戏文件", Readiness.Status.PASS,
                    f + "：可读取并通过检查的 .nup（" + k + ").", null);
            } catch (IOException packageDamaged) {
                return new Readiness.Check("游戏文件", Readiness.Status.FAIL,
                    f + " 无法使用：" + packageDamaged.getMessage(),
                    !f.canRead() ? "access" : null);
            }
        }
        if (!f.isDirectory() || !f.canRead())
            return new Readiness.Check("游戏文件", Readiness.Status.FAIL,
                f + " 不是本应用可读取的文件夹。", "access");
        // The folder is readable but holds main.npdm in none of the listed places.
        if (Pack.npdmOf(f) == null)
            return new Readiness.Check("游戏文件", Readiness.Status.FAIL,
                f + " 没有 main.npdm（base/exefs/、updates/<version>/exefs/ 或 exefs/）。", null);
        return new Readiness.Check("游戏文件", Readiness.Status.PASS,
            f + "：可读取的文件夹。", null);
    }

    /** 报告头：构建、签名者与手机；给出 title 时再加一行游戏。 */
    static String header(Context context, String title) {
        // SUPPORTED_ABIS[0] is the device's preferred ABI; collect passes a null title, so no game
        // line is added.
        return "daltavik 就绪报告：" + Prefs.buildTag(context)
            + "\n签名者：" + Prefs.signerId(context)
            + "（签名证书的 SHA-256，取前 16 位十六进制）\n"
            + "手机：" + Build.MANUFACTURER + " " + Build.MODEL
            + " (" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + "），"
            + "Android " + Build.VERSION.RELEASE + "（SDK " + Build.VERSION.SDK_INT
            + "), " + Build.SUPPORTED_ABIS[0]
            + (title == null ? "" : "\n游戏：" + title);
    }

    /** 每个游戏最近一次启动留下的报告（不含其 facts 部分）。 */
    private static String lastReports(Context context) {
        // For each profile that has readiness-<titleId>.txt in the external files dir, appends a
        // titled block with the file's relative age.
        StringBuilder s = new StringBuilder();
        File dir = context.getExternalFilesDir(null);
        for (Profile p : Profile.all()) {
            File rep = new File(dir, "readiness-" + p.titleId + ".txt");
            if (!rep.isFile()) continue;
            // Files that fail to read are skipped without a block.
            try {
                String body = new String(Files.readAllBytes(rep.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
                // Keeps the text from the first line starting with "[" and cuts it at "-- facts
                // --". For example, "head\n[x] ok\n-- facts --\nk=v" becomes "[x] ok\n".
                if (body.contains("\n["))
                    body = body.substring(body.indexOf("\n[") + 1);
                int facts = body.indexOf("-- facts --");
                s.append("-- 最近一次启动：").append(p.titleId).append(" (")
                    .append(DateUtils.getRelativeTimeSpanString(rep.lastModified()))
                    .append(") --\n").append(facts < 0 ? body : body.substring(0, facts));
            } catch (java.io.IOException ignored) {
            }
        }
        return s.toString();
    }

    private static List<Readiness.Check> phoneChecks(Context context) {
        List<Readiness.Check> out = new ArrayList<>();
        // Passes only when arm64-v8a is among the 64-bit ABIs.
        boolean a64 = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        out.add(new Readiness.Check("手机", a64 ? Readiness.Status.PASS : Readiness.Status.FAIL,
            Build.MANUFACTURER + " " + Build.MODEL + "，Android " + Build.VERSION.RELEASE
                + (a64 ? "，64 位 ARM" : "：不是应用所需的 64 位 ARM 手机"), null));

        ActivityManager am = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem);
        // The memory row is always INFO. Game requirements judge RAM through the facts instead.
        double totalGib = mem.totalMem / (1024.0 * 1024 * 1024);
        double availGib = mem.availMem / (1024.0 * 1024 * 1024);
        out.add(new Readiness.Check("内存", Readiness.Status.INFO,
            String.format(Locale.ROOT, "%.1f GiB（Android 报告的数值，低于标称），现在空闲 %.1f GiB%s。",
                totalGib, availGib, mem.lowMemory ? "，Android 视为偏低" : ""), null));
        boolean granted = Environment.isExternalStorageManager();
        out.add(new Readiness.Check("所有文件访问", granted ? Readiness.Status.PASS : Readiness.Status.WARNING,
            granted ? "已授予。"
                : "未授予：本应用只读取用文件选择器选取的 .nup 与复制进应用的 dump 文件夹，"
                    + "不读取手机上其它位置的 dump 文件夹。", "access"));
        // StatFs throws IllegalArgumentException for an unusable path, and the storage row is then
        // left out.
        try {
            File path = context.getExternalFilesDir(null);
            if (path == null) path = context.getFilesDir();
            StatFs stat = new StatFs(path.getPath());
            // Decimal GB: 9,500,000,000 available bytes gives 9.5 and a WARNING; 10 or more
            // passes.
            double freeG = stat.getAvailableBytes() / 1e9;
            out.add(new Readiness.Check("可用存储",
                freeG >= 10 ? Readiness.Status.PASS : Readiness.Status.WARNING,
                String.format(Locale.ROOT, "%.1f GB 可用%s", freeG,
                    freeG >= 10 ? "." : "：一个游戏的包会占好几 GB。"), null));
        } catch (IllegalArgumentException ignored) {
        }

        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        // Background restriction is tested before the standby bucket, so at most one battery
        // warning is added.
        if (am.isBackgroundRestricted()) {
            out.add(new Readiness.Check("电池", Readiness.Status.WARNING,
                "电池使用受限：Android 可能在后台停止应用。", "app"));
        } else if (usage != null
            && usage.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
            out.add(new Readiness.Check("电池", Readiness.Status.WARNING,
                "应用处于 Android 的受限待机组：可能在后台被停止。", "app"));
        } else {
            out.add(new Readiness.Check("电池", Readiness.Status.PASS, "无限制。", null));
        }

        /* 上次游戏退出：只看游戏进程（进程名以 :game 结尾）。 */
        try {
            // With pid 0 and maxNum 0, all recorded exits of this package are returned. A
            // RuntimeException anywhere in this block drops both exit rows.
            List<ApplicationExitInfo> hist =
                am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
            long cutoff = System.currentTimeMillis() - KILL_WINDOW_MS;
            ApplicationExitInfo gameLast = null;
            int killWeek = 0;
            long newestKill = 0;
            for (ApplicationExitInfo e : hist) {
                if (e.getProcessName() == null || !e.getProcessName().endsWith(":game")) continue;
                // Keeps the newest :game exit. Memory kills inside the seven-day window are
                // counted, and the newest kill time is kept for the message.
                if (gameLast == null || e.getTimestamp() > gameLast.getTimestamp()) gameLast = e;
                if (e.getTimestamp() >= cutoff && memoryKill(e)) {
                    killWeek++;
                    newestKill = Math.max(newestKill, e.getTimestamp());
                }
            }
            if (gameLast == null) {
                out.add(new Readiness.Check("上次游戏退出", Readiness.Status.INFO, "还没有运行过游戏。", null));
            } else {
                CharSequence ago = DateUtils.getRelativeTimeSpanString(
                    gameLast.getTimestamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                int r = gameLast.getReason();
                // Exiting by itself, or being stopped or requested by the user, counts as normal
                // and passes. Every other reason warns and shows the exit description when there
                // is one.
                boolean okReason = r == ApplicationExitInfo.REASON_EXIT_SELF
                    || r == ApplicationExitInfo.REASON_USER_REQUESTED
                    || r == ApplicationExitInfo.REASON_USER_STOPPED;
                boolean lmk = memoryKill(gameLast);
                // Memory-kill wording wins over the crash and ANR reasons.
                String why = lmk ? "被 Android 因内存停止"
                    : r == ApplicationExitInfo.REASON_CRASH
                        || r == ApplicationExitInfo.REASON_CRASH_NATIVE ? "crashed"
                    : r == ApplicationExitInfo.REASON_ANR ? "停止响应"
                    : okReason ? "正常结束" : "结束（" + exitName(r) + ")";
                String detail = gameLast.getDescription();
                out.add(new Readiness.Check("上次游戏退出",
                    okReason ? Readiness.Status.PASS : Readiness.Status.WARNING,
                    "上一个游戏 " + why + ", " + ago
                        + (detail == null || detail.isEmpty() || okReason ? ""
                            : " (" + detail + ")")
                        + (okReason ? "." : "。设置 › 分享日志可发送它的日志。"), null));
            }
            // Counts memory kills in the window independently of the last exit's reason, so one
            // recent kill warns even after a normal last exit.
            if (killWeek > 0) {
                out.add(new Readiness.Check("内存不足被杀", Readiness.Status.WARNING,
                    killWeek + (killWeek == 1 ? " 游戏为" : " 个游戏")
                        + " 在过去 7 天内因内存被停止，最近一次 "
                        + DateUtils.getRelativeTimeSpanString(newestKill,
                            System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                        + "。玩游戏前请关闭其他应用。", null));
            } else {
                out.add(new Readiness.Check("内存不足被杀", Readiness.Status.PASS, "过去 7 天内没有。", null));
            }
        } catch (RuntimeException ignored) {
        }

        /* 诊断开关：env.txt 每行 NAME=VALUE；只列出名字，不列值。 */
        if (GameActivity.testApp()) {
            // Runs only when GameActivity.testApp() is true. Each name is the text before the
            // first '=', trimmed. A read failure adds a placeholder entry instead of dropping the
            // row.
            File testDir = context.getExternalFilesDir(null);
            File envFile = new File(testDir, "env.txt");
            List<String> names = new ArrayList<>();
            try {
                if (envFile.isFile()) {
                    for (String line : GameActivity.envLines(new String(
                        Files.readAllBytes(envFile.toPath()), java.nio.charset.StandardCharsets.UTF_8)))
                        names.add(line.substring(0, line.indexOf('=')).trim());
                }
            } catch (java.io.IOException | SecurityException unreadable) {
                names.add("（env.txt 无法读取）");
            }
            out.add(new Readiness.Check("诊断开关", Readiness.Status.INFO,
                names.isEmpty() ? "env.txt 中没有。"
                    : "env.txt 中已开启：" + String.join(", ", names) + ".", null));
        }
        return out;
    }

    /** 内存被杀：LOW_MEMORY 原因，或说明里提到 lmk 或内存不足。 */
    private static boolean memoryKill(ApplicationExitInfo e) {
        // The "lmk" match is case-sensitive; the other phrase is matched after lowercasing.
        if (e.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) return true;
        String d = e.getDescription();
        return d != null && (d.contains("lmk") || d.toLowerCase(Locale.ROOT).contains("内存不足"));
    }

    /**
     * Unlisted reasons appear as "reason " followed by the number.
     */
    private static String exitName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖结束";
            case ApplicationExitInfo.REASON_SIGNALED: return "信号";
            case ApplicationExitInfo.REASON_FREEZER: return "在后台被冻结";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变更";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "资源过多";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "启动失败";
            default: return "reason " + reason;
        }
    }

    /**
     * One heading and its checks. The same list objects are used for both the report text and the
     * UI rows.
     */
    private static final class Section {
        final String heading;
        final List<Readiness.Check> checks;
        Section(String heading, List<Readiness.Check> checks) {
            this.heading = heading;
            this.checks = checks;
        }
    }

    /**
     * Filled on the worker thread and read on the main thread after the post. level is 0, 1 or 2
     * and feeds setMark.
     */
    private static final class Result {
        final List<Section> sections = new ArrayList<>();
        String verdict;
        String summary;
        String report;
        int level;
    }

    @Override
    public void onBackPressed() {
        // Back goes through leave, so every exit from this screen ends the process.
        leave();
    }

    /** 退出 = 结束界面后稍等片刻杀掉整个进程。 */
    private void leave() {
        finish();
        // Kills the whole process 300 ms after finishing, which clears the static vulkan and
        // probedDriver caches. Reopening the screen then probes again, as the stale GPU message
        // asks.
        ui.postDelayed(() -> Process.killProcess(Process.myPid()), 300);
    }
}
