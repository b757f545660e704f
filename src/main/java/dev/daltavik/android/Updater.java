/*
 * Checks the release sources for a newer version and installs the downloaded APK through
 * PackageInstaller. onStart and checkNow fetch every source in parallel through releases(Context),
 * let UpdateCheck.pickAll choose an update, and on the main thread pass it to popup, whose confirm
 * action calls download. download runs fetch on a worker thread, which streams the APK into
 * cache/updates with size and SHA-256 checks. install then commits a PackageInstaller session, or
 * parks the file in the static pending field until resume finds install permission granted.
 * Results come back through a broadcast receiver registered once, which uses the weakly held front
 * activity to show prompts or errors.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 检查新版本，用 PackageInstaller 安装。
 */
final class Updater {
    private static final String TAG = "nxupdate";
    /**
     * Appended to the package name to build both the status broadcast action in commit and the
     * receiver's IntentFilter, so the two must keep being built the same way.
     */
    private static final String ACTION = ".UPDATE_INSTALL_STATUS";
    /** APK 大小上限。 */
    private static final long MAX_APK = 1024L * 1024 * 1024;
    /** 发行源应答的大小上限。 */
    private static final int MAX_LIST = 4 * 1024 * 1024;
    /** 下载的连接超时。 */
    private static final int DL_CONNECT_MS = 15_000;
    /** 下载的单次读超时。 */
    private static final int DL_READ_MS = 30_000;
    /** 发行源请求的连接与读超时。 */
    private static final int API_CONNECT_MS = 6_000;
    /**
     * Besides the request timeouts, this and API_CONNECT_MS set the shared deadline in
     * releases(Context): 6000 + 8000 + 2000 gives 16 seconds for all sources together.
     */
    private static final int API_READ_MS = 8_000;

    /** 已下载的 APK，等待"安装未知应用"放行；resume() 接着安装。 */
    private static File pending;

    /**
     * Worker threads post every dialog, toast and view update through this main-looper handler.
     */
    private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set only inside the synchronized receiver() and never reset, so the status receiver is
     * registered at most once per process.
     */
    private static boolean receiverOn;
    /**
     * Static, so it survives activity recreation and only a new process starts another automatic
     * check.
     */
    private static boolean checkedThisStart;

    private Updater() {}

    /** 等待安装许可的 APK；没有则为 null。 */
    static File pending() {
        return pending;
    }

    /** 覆盖设置；目前总是空。 */
    private static Map<String, String> override(Context ctx) {
        return new HashMap<>();
    }

    /** 有发行源才检查更新。 */
    static boolean available(Context ctx) {
        // Gates both onStart and checkNow: with an empty source list no request is ever made.
        return !sources(ctx).isEmpty();
    }

    /** 发行源清单。 */
    static List<UpdateCheck.Source> sources(Context ctx) {
        // Ignores ctx and returns the shared list itself rather than a copy.
        return UpdateCheck.SOURCES;
    }

    /** 和发行页比对用的版本号：override 的 version，否则内置版本。 */
    static String version(Context ctx) {
        return override(ctx).getOrDefault("version", "0.3.21");
    }

    /** 一个 HTTPS 请求。不是 200 就抛 Failure。 */
    static HttpsURLConnection open(
        String url,
        String accept,
        String name,
        int connectMs,
        int readMs,
        boolean noCache
    ) throws IOException {
        // The protocol is checked before openConnection, so a non-https URL never opens a
        // connection, and the cast to HttpsURLConnection below relies on this check.
        java.net.URL u = new java.net.URL(url);
        if (!"https".equals(u.getProtocol())) throw new Failure("不是 https 链接：" + url);
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-updater");
        c.setRequestProperty("Accept", accept);
        if (noCache) {
            // 要最新的发行列表，不走缓存
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Pragma", "no-cache");
            c.setUseCaches(false);
        }
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        // HttpURLConnection does not follow a redirect that changes protocol, so such a redirect
        // surfaces below as a non-200 code and fails.
        c.setInstanceFollowRedirects(true);
        // getResponseCode sends the request and blocks up to the timeouts; 403 and 429 are
        // reported as rate limiting, and every other non-200 code, including 3xx, becomes a
        // Failure.
        int code = c.getResponseCode();
        if (code == 403 || code == 429) {
            c.disconnect();
            throw new Failure(name + " 频率限制，请稍后再试");
        }
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new Failure(name + " 返回 HTTP " + code);
        }
        // On success the connection is left open; the caller must read it and disconnect, as
        // releases(Source) and fetch both do in finally blocks.
        return c;
    }
    /**
     * 把异常翻译成给用户看的原因，who 为出错的对象名。
     */
    private static String why(Throwable e, String who) {
        // Network errors become "no network" text; Failure messages pass through unchanged because
        // they are already user-facing. Anything else falls back to its message or class name,
        // e.g. a message-less exception yields just its simple class name.
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            return "无网络（无法访问 " + who + ")";
        if (e instanceof SocketTimeoutException) return "无网络（" + who + " 未及时应答）";
        if (e instanceof Failure) return e.getMessage();
        if (e instanceof IllegalArgumentException) return who + " 的应答无法读取：" + e.getMessage();
        String s = e.getMessage();
        return s != null ? s : e.getClass().getSimpleName();
    }
    /**
     * 拉取并解析一个源的发行列表。
     */
    private static List<UpdateCheck.Release> releases(UpdateCheck.Source s) throws IOException {
        // The URL goes through UpdateCheck.busted with the current millisecond time, and noCache
        // is true, so each check asks for a fresh list.
        var c = open(
            UpdateCheck.busted(s.api, Long.toString(System.currentTimeMillis())),
            s.accept,
            s.name,
            API_CONNECT_MS,
            API_READ_MS,
            true
        );
        String body;
        try (var in = c.getInputStream()) {
            // Asking for one byte more than the limit separates a body of exactly 4 MiB, which is
            // accepted, from a larger one, which is rejected without reading the rest.
            var b = in.readNBytes(MAX_LIST + 1);
            if (b.length > MAX_LIST) throw new Failure(s.name + " 的应答过大");
            body = new String(b, StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        return UpdateCheck.parse(body, s);
    }

    /**
     * 并发拉取所有源。结果按源的顺序排列；失败的源为 null。
     * 全部失败时抛出 Failure，带上各源的原因。
     */
    static List<List<UpdateCheck.Release>> releases(Context ctx) throws IOException {
        // Each slot in out and msg belongs to one source index, so the result order matches source
        // order whatever order the threads finish in.
        var src = sources(ctx);
        int n = src.size();
        var out = new ArrayList<List<UpdateCheck.Release>>();
        var msg = new String[n];
        var th = new Thread[n];
        for (int i = 0; i < n; i++) {
            out.add(null);
            var s = src.get(i);
            final int k = i;
            // Each thread catches Throwable, so a failing source leaves a null result plus a
            // reason instead of an uncaught exception; both writes happen under out's monitor so
            // the snapshot below sees them.
            th[i] =
                new Thread(
                    () -> {
                        List<UpdateCheck.Release> r;
                        String m;
                        try {
                            r = releases(s);
                            m = null;
                        } catch (Throwable t) {
                            r = null;
                            m = why(t, s.name);
                        }
                        synchronized (out) {
                            out.set(k, r);
                            msg[k] = m;
                        }
                    },
                    "nx-update-" + k
                );
            th[i].start();
        }
        // 统一截止时间，慢源不拖住整体
        long end = System.currentTimeMillis() + API_CONNECT_MS + API_READ_MS + 2_000;
        for (int i = 0; i < n; i++) {
            try {
                // Waits only for the time left until the shared deadline, clamped to at least 1 ms
                // because join(0) would wait forever; once the deadline passes, later joins return
                // after 1 ms.
                th[i].join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; sources not yet finished are then
                // reported as timed out below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The snapshot is copied under the lock, so threads still running after the deadline can
        // write into out later without changing the returned list.
        var snap = new ArrayList<List<UpdateCheck.Release>>();
        var reasons = new StringBuilder();
        synchronized (out) {
            for (int i = 0; i < n; i++) {
                var got = out.get(i);
                if (got == null) {
                    // A null slot with no recorded reason is reported as a timeout for that
                    // source.
                    var m = msg[i] != null ? msg[i] : "无网络（" + src.get(i).name + " 未及时应答）";
                    Log.w(TAG, "发行源 " + src.get(i).name + " 失败：" + m);
                    reasons.append(reasons.length() > 0 ? "; " : "").append(m);
                }
                snap.add(got);
            }
        }
        // 至少一个源成功才算成功
        int ok = 0;
        // ORing 1 for each non-null slot leaves ok at 1 if any source succeeded; e.g. results
        // [null, list] give 1.
        for (var g : snap) ok |= g != null ? 1 : 0;
        // With no sources the message says so; otherwise the reasons are joined with "; ", e.g.
        // two failures give "reasonA; reasonB".
        if (ok == 0) throw new Failure(n == 0 ? "没有发行源" : reasons.toString());
        // A successful result still holds null at the positions of the failed sources.
        return snap;
    }

    private static boolean gone(Activity a) {
        // Checked before any dialog or popup is shown on an activity that may have gone away while
        // a worker thread ran.
        return a.isFinishing() || a.isDestroyed();
    }

    /**
     * 回到前台时调用：记下当前活动；若有等待许可的 APK，继续安装或丢弃。
     */
    static void resume(Activity a) {
        // front is updated before the pending check, so the install receiver always targets the
        // most recently resumed activity.
        front = new WeakReference<>(a);
        var pend = pending;
        if (pend == null) return;
        if (!pend.isFile()) { pending = null; return; }
        // On return from settings: with permission the parked APK is installed; without it the
        // user declined, so the file is deleted and a toast explains why.
        if (a.getPackageManager().canRequestPackageInstalls()) {
            install(a, pend);
            return;
        }
        pending = null;
        pend.delete();
        android.widget.Toast.makeText(a, "不允许从本应用安装应用：更新未安装", android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * 每次进程启动在后台检查一次；有新版本就弹出发行页。
     */
    static void onStart(Activity a) {
        if (checkedThisStart) return;
        // The flag is set before the thread starts, so only the first call in a process runs a
        // check.
        checkedThisStart = true;
        var appCtx = a.getApplicationContext();
        new Thread(() -> {
                    // 清掉上次留下的下载文件（等待安装的除外）
                    cleanup(appCtx);
                    if (!available(appCtx)) return;
                    // appVersion returns null when the version string is not X.Y.Z, as the log
                    // line states, and the automatic check then stops silently.
                    var cur = UpdateCheck.appVersion(version(appCtx));
                    if (cur == null) {
                        Log.i(TAG, "check skipped: version " + version(appCtx) + " 不是 X.Y.Z 格式");
                        return;
                    }
                    UpdateCheck.Update u;
                    try {
                        // Every failure of the automatic check is only logged; the user sees
                        // nothing unless an update is found.
                        u = UpdateCheck.pickAll(releases(appCtx), cur);
                    } catch (Throwable e) {
                        Log.w(TAG, "更新检查失败：" + why(e, "发行源"));
                        return;
                    }
                    if (u == null) {
                        Log.i(TAG, "已是最新（" + version(appCtx) + ")");
                        return;
                    }
                    Log.i(TAG, u.tag() + " 比以下更新：" + version(appCtx) + ": " + u.apk.name);
                    UI.post(() -> {
                                // The activity may have finished while the check ran, so popup is
                                // skipped for a gone activity.
                                if (!gone(a)) popup(a, u);
                            });
                }, "nx-update-check")
                .start();
    }

    /**
     * 手动检查：结果都告诉用户，有新版本就弹出发行页。
     */
    static void checkNow(Activity a) {
        // The availability and version checks run on the caller's thread before any spinner is
        // shown, so those outcomes appear as an immediate dialog.
        if (!available(a)) {
            msg(a, "更新", "只有正式版（dev.bananative.android）才检查更新；测试版需在 files 文件夹的 update.txt 中写明 repo= 或 url=。");
            return;
        }
        var cur = UpdateCheck.appVersion(version(a));
        if (cur == null) {
            msg(a, "更新", "本构建的版本（" + version(a) + "）不是发行版本：无可比对。");
            return;
        }
        // Not cancelable, so the spinner stays until the posted result below dismisses it.
        var spin = new PadFocus.Builder(a).setMessage("正在检查更新…").setCancelable(false).create();
        spin.show();
        var appCtx = a.getApplicationContext();
        new Thread(() -> {
                    UpdateCheck.Update u;
                    String why;
                    try {
                        u = UpdateCheck.pickAll(releases(appCtx), cur);
                        why = null;
                    } catch (Throwable e) {
                        u = null;
                        why = why(e, "发行源");
                        Log.w(TAG, "更新检查失败：" + why);
                    }
                    final var fu = u;
                    final var fwhy = why;
                    UI.post(() -> {
                                // Dismissal checks only isDestroyed, so a finishing but not yet
                                // destroyed activity still loses its spinner before gone() stops
                                // the result from being shown.
                                if (!a.isDestroyed()) spin.dismiss();
                                if (gone(a)) return;
                                // Exactly one outcome is shown: the failure reason, an up-to-date
                                // toast with the current version, or the release page.
                                if (fwhy != null) {
                                    android.widget.Toast.makeText(a, "检查更新失败：" + fwhy,
                                        android.widget.Toast.LENGTH_LONG).show();
                                } else if (fu == null) {
                                    android.widget.Toast.makeText(
                                            a,
                                            "已是最新版本（v" + UpdateCheck.text(cur) + ")",
                                            android.widget.Toast.LENGTH_LONG)
                                        .show();
                                } else {
                                    popup(a, fu);
                                }
                            });
                }, "nx-update-check")
                .start();
    }

    private static void msg(Activity a, String title, String text) {
        new PadFocus.Builder(a).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    /**
     * 显示发行页；确认后下载。
     */
    static void popup(Activity a, UpdateCheck.Update u) {
        // The release page's confirm action starts download with the same activity and update.
        ReleasePage.show(a, u, version(a), () -> download(a, u));
    }

    /**
     * 把发行说明的各个 Block 排成带样式的文本：标题、项目符号、编号列表，
     * 以及粗体、斜体、代码和 https 链接。图片跳过。
     */
    static CharSequence styled(Context ctx, List<ReleaseNotes.Block> blocks) {
        // Blocks are appended in order and each ends with its own newline; all spans go into pend
        // and are applied only after trailing newlines are removed, so every range can be clamped
        // to the final length.
        var b = new SpannableStringBuilder();
        // span 先收集，去掉尾部换行后再统一挂上
        final var pend = new ArrayList<Object[]>();
        // Dimensions in pixels: 18dp indent per nesting level, 8dp gap after a bullet, 3dp bullet
        // radius.
        final int bullet = Ui.dp(ctx, 18);
        final int gap = Ui.dp(ctx, 8);
        final int bSize = Ui.dp(ctx, 3);
        final int colBul = Ui.col(ctx, R.color.bn_text_2);
        final int colCod = Ui.col(ctx, R.color.bn_card_stroke);

        ReleaseNotes.Kind prev = null;
        for (var blk : blocks) {
            if (blk.kind == ReleaseNotes.Kind.IMAGE) continue;

            boolean curIsList = (blk.kind == ReleaseNotes.Kind.BULLET || blk.kind == ReleaseNotes.Kind.NUMBER);
            boolean prevIsList = (prev == ReleaseNotes.Kind.BULLET || prev == ReleaseNotes.Kind.NUMBER);
            // 列表项之间不空行，其余块之间空一行
            if (b.length() > 0 && (!curIsList || !prevIsList)) b.append("\n");

            int s0 = b.length();
            // 编号项前加 label
            String prefix = blk.kind == ReleaseNotes.Kind.NUMBER ? blk.label + " " : "";
            b.append(prefix).append(blk.text);
            int base = s0 + prefix.length();
            int s1 = b.length();
            b.append("\n");

            for (var is : blk.spans) {
                // Inline span offsets are relative to the block text; empty or reversed ranges are
                // dropped.
                int a = base + is.start, e = base + is.end;
                if (e <= a) continue;
                switch (is.style) {
                    case BOLD:
                        pend.add(new Object[] { new StyleSpan(android.graphics.Typeface.BOLD), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                        break;
                    case ITALIC:
                        pend.add(new Object[] { new StyleSpan(android.graphics.Typeface.ITALIC), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                        break;
                    case CODE:
                        pend.add(new Object[] { new TypefaceSpan("monospace"), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                        pend.add(new Object[] { new BackgroundColorSpan(colCod), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                        break;
                    case LINK:
                        // 只接受 https 链接
                        if (is.url != null && is.url.startsWith("https://"))
                            pend.add(new Object[] { new URLSpan(is.url), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                        break;
                }
            }

            // Only an empty prefix and empty text reach this branch; no block span is added, but
            // prev is still updated.
            if (s1 == s0) {
                // 空块：只留换行
                prev = blk.kind;
                continue;
            }

            // Headings get bold plus size scaling; numbered items get a two-value margin of
            // level*18dp first and level*18dp+18dp+8dp for wrapped lines, e.g. 0 and 26dp at level
            // 0.
            if (blk.kind == ReleaseNotes.Kind.HEADING) {
                // 标题加粗，按级别放大
                pend.add(new Object[] { new StyleSpan(android.graphics.Typeface.BOLD), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
                // Level 1 or lower scales to 1.3, level 2 to 1.2, deeper levels to 1.1.
                float scale = (blk.level <= 1) ? 1.3f : (blk.level == 2) ? 1.2f : 1.1f;
                pend.add(new Object[] { new android.text.style.RelativeSizeSpan(scale), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE });
            } else if (blk.kind == ReleaseNotes.Kind.BULLET) {
                // 嵌套层级缩进
                if (blk.level > 0)
                    pend.add(new Object[] {
                            new LeadingMarginSpan.Standard(blk.level * bullet),
                            s0, s1 + 1, Spannable.SPAN_PARAGRAPH });
                // Paragraph spans end at s1 + 1 so they cover the block's own trailing newline, as
                // paragraph spans must end at a line break or text end; nested bullets first add a
                // margin of level*18dp.
                pend.add(new Object[] { new BulletSpan(gap, colBul, bSize), s0, s1 + 1, Spannable.SPAN_PARAGRAPH });
            } else if (blk.kind == ReleaseNotes.Kind.NUMBER) {
                // 编号项没有 BulletSpan，续行缩进让出编号的宽度
                pend.add(new Object[] {
                        new LeadingMarginSpan.Standard(blk.level * bullet, blk.level * bullet + bullet + gap),
                        s0, s1 + 1, Spannable.SPAN_PARAGRAPH });
            }

            prev = blk.kind;
        }

        // 去掉尾部换行
        int end = b.length();
        while (end > 0 && b.charAt(end - 1) == '\n') end--;
        b.delete(end, b.length());

        for (var sp : pend) {
            // Ends are clamped to the new length; e.g. the last block's paragraph span ending at
            // s1 + 1 would otherwise point past the deleted newline.
            b.setSpan(sp[0], (Integer) sp[1], Math.min(end, (Integer) sp[2]), (Integer) sp[3]);
        }
        return b;
    }

    /** 下载目录 cache/updates。 */
    private static File dir(Context ctx) {
        // Shared by fetch, which writes here, and cleanup, which empties it.
        return new File(ctx.getCacheDir(), "updates");
    }

    /**
     * 删除下载目录里的文件，等待安装的 APK 除外。
     */
    static void cleanup(Context ctx) {
        File rd = dir(ctx);
        // listFiles returns null when the directory does not exist yet, and then nothing is
        // deleted.
        File[] l = rd.listFiles();
        if(l != null) for (var f : l) {
            // Compared with File.equals, so the pending APK survives only if it was recorded with
            // the same path this listing produces.
            if (f.equals(pending)) continue;
            if (!f.delete()) Log.w(TAG, "无法删除 " + f);
        }
    }

    private static void download(Activity a, UpdateCheck.Update u) {
        var box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        var head = Ui.body(a, "正在启动…");
        box.addView(head);
        var bar = Ui.progress(a);
        // Progress is in thousandths: n * 1000 / total, e.g. 5 MB of 20 MB gives 250.
        bar.setMax(1000); // 千分比
        Ui.add(box, bar, 12);
        // A one-element array so the cancel button's lambda can set the flag that fetch polls
        // between chunks.
        var cancelled = new boolean[] { false };
        var dialog = Ui.sheet(a, "正在下载 " + u.tag(), box)
            .setCancelable(false)
            .setNegativeButton("取消", (d, i) -> cancelled[0] = true)
            .show();
        var appCtx = a.getApplicationContext();
        new Thread(
                () -> {
                    File apk;
                    String why;
                    try {
                        apk = fetch(
                            appCtx,
                            u,
                            cancelled,
                            (n, total) ->
                                UI.post(() -> {
                                    // With an unknown total (0 or less) the bar stays at 0 and the
                                    // text shows only the amount downloaded.
                                    bar.setProgress(total > 0 ? (int) (n * 1000 / total) : 0);
                                    head.setText(UpdateCheck.mb(n) + (total > 0 ? " of " + UpdateCheck.mb(total) : ""));
                                })
                        );
                        why = null;
                    } catch (Throwable e) {
                        apk = null;
                        // The reason names the release source, e.g. a timeout reads as that source
                        // not answering in time.
                        why = why(e, u.release.source.name);
                        Log.w(TAG, "下载 " + u.apk.url + " 失败：" + why);
                    }
                    final var fapk = apk;
                    final var fwhy = why;
                    UI.post(() -> {
                        if (dialog.isShowing()) dialog.dismiss();
                        // After cancelling, the user sees no message even though fetch failed with
                        // a cancellation Failure.
                        if (cancelled[0] || gone(a)) return;
                        if (fwhy != null) {
                            msg(a, "更新未安装", fwhy);
                            return;
                        }
                        // Runs on the main thread with the activity, since install may show a
                        // permission dialog.
                        install(a, fapk);
                    });
                },
                "nx-update-download"
            )
            .start();
    }

    /** 下载进度：已下载字节数和总字节数（未知时 ≤0）。 */
    interface Progress {
        /**
         * Called on the download worker thread; download's implementation posts to the main thread
         * before touching views.
         */
        void at(long n, long total);
    }

    static File fetch(Context ctx, UpdateCheck.Update u, boolean[] stop, Progress bar) throws IOException {
        // The size from the release page; 0 or less means unknown, and then only the 1 GiB limit
        // applies while streaming.
        long cap = u.apk.size;
        if (cap > MAX_APK) throw new Failure("APK 超过 1 GB");
        File d = dir(ctx);
        if (!d.isDirectory() && !d.mkdirs()) throw new Failure("无法创建 " + d);
        // Characters outside letters, digits, dot, underscore and hyphen become "_", e.g. tag
        // "v1.2/rc" gives "banana-native-v1.2_rc".
        String base = "banana-native-" + u.tag().replaceAll("[^A-Za-z0-9._-]", "_");
        File part = new File(d, base + ".part");
        File out = new File(d, base + ".apk");
        // Leftovers for the same tag, including an earlier complete .apk, are removed so a new
        // download never mixes with old bytes.
        part.delete();
        out.delete();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Failure("发布页没有 SHA-256");
        }

        // The asset URL is checked against its source before any connection is made.
        if (!UpdateCheck.allowedAsset(u.apk.url, u.release.source)) throw new Failure("下载链接不在 " + u.release.source.name + ": " + u.apk.url);
        var c = open(
            u.apk.url,
            "application/octet-stream",
            u.release.source.name,
            DL_CONNECT_MS,
            DL_READ_MS,
            false
        );
        long n = 0, lastUI = 0;
        try (
            var in = c.getInputStream();
            var o = new FileOutputStream(part)
        ) {
            var buf = new byte[64 * 1024];
            for (int r; (r = in.read(buf)) > 0; ) {
                // Cancellation is only noticed between chunks, so it can take up to one read of 64
                // KiB or the 30-second read timeout.
                if (stop[0]) throw new Failure("已取消");
                n += r;
                // Size is checked before writing, so a stream that passes the declared size stops
                // at the chunk that crosses it.
                if (n > MAX_APK || (cap > 0 && n > cap)) throw new Failure("下载文件比发布页标注的更大");
                o.write(buf, 0, r);
                md.update(buf, 0, r);
                // Throttled to one report per 256 KiB; e.g. a 1 MiB download reports at 256, 512,
                // 768 and 1024 KiB, plus the final report after the loop.
                if (n - lastUI >= 256 * 1024) { // 每 256 KB 报一次进度
                    bar.at(n, cap);
                    lastUI = n;
                }
            }
        } catch (IOException e) {
            // Failure is an IOException, so cancellation and oversize also delete the partial file
            // here.
            part.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        // Always reported once more so the bar ends at the true total even when the last chunk
        // fell under the throttle.
        bar.at(n, cap);
        // 大小已知时，不完整就不装
        if (cap > 0 && n != cap) {
            part.delete();
            throw new Failure("下载不完整（" + n + " of " + cap + " 字节）");
        }
        // 发布页给了哈希就比对，不一致就删掉不装
        if (u.sha256 != null) {
            var hex = new StringBuilder();
            // The digest is written as lower-case hex and compared exactly, so u.sha256 matches
            // only in that same form.
            for (byte b : md.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", b));
            if (!hex.toString().equals(u.sha256)) {
                part.delete();
                throw new Failure("下载文件的 SHA-256 与发布页不一致（" + hex + ")");
            }
            Log.i(TAG, u.apk.name + ": " + n + " 字节，SHA-256 一致");
        } else {
            Log.i(TAG, u.apk.name + ": " + n + " 字节（发布页未提供 SHA-256）");
        }
        // Renamed to .apk only after every check passed, so a .apk in this directory is a verified
        // download.
        if (!part.renameTo(out)) {
            part.delete();
            throw new Failure("无法重命名下载文件");
        }
        return out;
    }

    /** 安装下载好的 APK；还没有安装许可时先请用户到设置里放行。 */
    private static void install(Activity a, File apk) {
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            // Parked for resume(); the settings button leaves the file in place, while the cancel
            // button clears pending and deletes the file.
            pending = apk;
            new PadFocus.Builder(a)
                .setTitle("允许安装")
                .setMessage("要安装更新，请允许 Banana Native 安装应用（「安装未知应用」），然后返回。")
                .setPositiveButton("打开设置", (d, i) ->
                    a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())
                    ))
                )
                .setNegativeButton("取消", (d, i) -> { pending = null; apk.delete(); })
                .setCancelable(false)
                .show();
            return;
        }
        // Cleared before committing, so resume never retries an APK whose install attempt failed.
        pending = null;
        try {
            commit(a, apk);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "安装失败：" + e);
            // Session and copy errors are shown with the installer named as the failing party.
            msg(a, "更新未安装", why(e, "安装器"));
        }
    }

    private static void commit(Activity a, File apk) throws IOException {
        var ctx = a.getApplicationContext();
        // Registered before the session is committed so the status broadcast cannot arrive before
        // a receiver exists.
        receiver(ctx);
        var pi = ctx.getPackageManager().getPackageInstaller();
        var p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package.
        p.setAppPackageName(ctx.getPackageName());
        p.setSize(apk.length());
        // The session id also serves as the PendingIntent request code, giving each session its
        // own PendingIntent.
        int id = pi.createSession(p);
        try (var s = pi.openSession(id)) {
            try (
                var in = new FileInputStream(apk);
                var out = s.openWrite("base.apk", 0, apk.length())
            ) {
                var buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                // fsync flushes the written bytes to storage before the session is committed.
                s.fsync(out);
            }
            // 安装结果以广播回到 receiver()
            var status = PendingIntent.getBroadcast(
                ctx,
                id,
                new Intent(ctx.getPackageName() + ACTION).setPackage(ctx.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
            s.commit(status.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // 失败的会话要放弃，别留在安装器里
            pi.abandonSession(id);
            throw e;
        }
        // Deleted after commit because the bytes now live in the session, not in the file.
        apk.delete();
        Log.i(TAG, "安装会话 " + id + " 已提交");
    }

    /** 安装状态的接收器，只注册一次。 */
    private static synchronized void receiver(Context ctx) {
        if (receiverOn) return;
        receiverOn = true;
        ctx.registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // A missing status is treated as a failure.
                    int code = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    String s = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // front holds the last resumed activity weakly, so get() may return null once
                    // it has been collected.
                    var a = front.get();
                    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // 需要用户确认：有活动就从活动打开，否则开新任务
                        var intent = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                        if (intent == null) return;
                        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start the
                        // installer's confirmation screen.
                        if (a != null && !gone(a)) a.startActivity(intent);
                        else c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else if (code == PackageInstaller.STATUS_SUCCESS) {
                        Log.i(TAG, "更新已安装");
                    } else {
                        Log.w(TAG, "安装失败：状态 " + code + (s != null ? ": " + s : ""));
                        // An aborted install, such as the user declining, is logged but not shown;
                        // other failures show a dialog when an activity is alive.
                        if (code != PackageInstaller.STATUS_FAILURE_ABORTED && a != null && !gone(a)) msg(
                            a,
                            "更新未安装",
                            s != null ? s : "安装器返回状态 " + code + "."
                        );
                    }
                }
            },
            new IntentFilter(ctx.getPackageName() + ACTION),
            Context.RECEIVER_NOT_EXPORTED
        );
    }

    /** 最近回到前台的活动，供安装状态广播使用。 */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    /**
     * Subclasses IOException so it flows through the IOException handlers, and why() passes its
     * message through as user-facing text.
     */
    private static final class Failure extends IOException {
        Failure(String m) {
            super(m);
        }
    }
}
