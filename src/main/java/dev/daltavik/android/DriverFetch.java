/*
 * Lets the user pick a GitHub repository from a fixed list, lists the https .zip assets of its
 * releases through the GitHub API, downloads the chosen one to the app cache under a 512 MB cap,
 * installs it via GpuDriver.install and selects it. The flow is dialog, then releases (a
 * "driver-list" thread calling list), then download (a "driver-download" thread calling fetch and
 * GpuDriver.select), and finally GpuDriver.dialog for the same slot. Results go back to the main
 * thread through the shared UI handler. Each posted callback first returns if the activity is
 * finishing or destroyed. Every error becomes one user-facing sentence via why.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 「下载驱动」—— 从 GitHub releases 列出 .zip 资源，下载后交给 GpuDriver 安装，顺手选用。 */
final class DriverFetch {

    private DriverFetch() {
    }

    /**
     * 可选的仓库列表 —— {仓库, 显示名}，只有这些仓库的 release 资产能下。
     */
    static final String[][] REPOS = {
            {"driver-maker-a/turnip-builds", "Maker A Turnip"},
            {"driver-maker-b/AdrenoToolsDrivers", "Maker B Turnip"},
            {"driver-maker-c/freedreno_turnip-CI", "Maker C Turnip CI"},
            {"driver-maker-d/freedreno_turnip-CI", "Maker D Freedreno CI"},
            {"driver-maker-e/GameHub-8Elite-Drivers", "GameHub Adreno 8xx"},
            {"driver-maker-f/Adreno-Tools-Drivers", "Maker F Turnip and Qualcomm"}
    };

    /** 一个可下载的 zip 资源 */
    static final class Asset {
        /**
         * repo is the owner/name path. size is as reported by the API, and 0 when absent.
         */
        final String repo, tag, name, url;
        final long size;

        Asset(String repo, String tag, String name, String url, long size) {
            this.repo = repo;
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
        }

        String label() {
            // Size in MiB, since 1.048576e6 is 1024*1024. For example, 3,145,728 bytes shows "3.0
            // MB". Locale.US keeps the decimal dot.
            return tag + "\n  " + name + String.format(Locale.US, "（%.1f MB）", size / 1.048576e6);
        }
    }

    /** 远端失败：消息要给用户看，直接当错误文案展示。 */
    private static final class Failure extends IOException {
        /**
         * Its message is meant for display, and why returns it verbatim.
         */
        Failure(String message) {
            super(message);
        }
    }

    // 单个资源上限：512 MB
    private static final long MAX_ZIP = 512L * 1024 * 1024;
    /**
     * Bound to the main looper. Both worker threads post their UI updates through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * https GET，带 UA 和 Accept；限流和非 200 都当 Failure 抛出
     */
    private static HttpsURLConnection open(String url, String accept) throws IOException {
        URL u = new URL(url);
        // Non-https URLs are rejected before connecting, which is what makes the cast to
        // HttpsURLConnection below hold.
        if (!"https".equals(u.getProtocol()))
            throw new Failure("不是 https 链接：" + url);
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-driver-fetch");
        c.setRequestProperty("Accept", accept);
        // 15 s to connect and 30 s for each read. A timeout surfaces as SocketTimeoutException,
        // which why maps to a no-network message.
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setInstanceFollowRedirects(true);
        // This call sends the request, so connection failures are thrown here. The status checked
        // is that of the response after redirects.
        int code = c.getResponseCode();
        if (code == 403 || code == 429) {
            c.disconnect();
            throw new Failure("GitHub 限流，请稍后再试");
        }
        // Any other non-200 status fails, e.g. 404 gives "GitHub 返回 HTTP 404". The connection is
        // closed first because the caller never receives it.
        if (code != 200) {
            c.disconnect();
            throw new Failure("GitHub 返回 HTTP " + code);
        }
        return c;
    }

    /**
     * 把异常翻成一句给用户看的话。
     */
    private static String why(Throwable e) {
        // Network types are checked before Failure. Anything else falls back to its message, or to
        // its class name when the message is null.
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            return "无网络（无法连接 GitHub）";
        if (e instanceof SocketTimeoutException)
            return "无网络（GitHub 未及时响应）";
        if (e instanceof Failure)
            return e.getMessage();
        if (e instanceof JSONException) return "无法解析 GitHub 的响应：" + e.getMessage();
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * 列出 repo 所有可下载的 zip 资源（draft 丢弃、非 https / 非 .zip 丢弃）。
     * 后台线程调
     */
    static List<Asset> list(String repo) throws IOException, JSONException {
        // Only the first page, at most 30 releases, is read, with no paging.
        HttpsURLConnection c = open("https://api.github.com/repos/" + repo + "/releases?per_page=30", "application/vnd.github+json");
        String body;
        try (InputStream in = c.getInputStream()) {
            // The whole body is read into memory, and the finally block disconnects on both
            // success and failure.
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<Asset> out = new ArrayList<>();
        // Throws JSONException if the body is not a JSON array. The caller's catch turns that into
        // a message.
        JSONArray releases = new JSONArray(body);
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.getJSONObject(i);
            // Drafts are skipped, but prereleases are kept.
            if (rel.optBoolean("draft")) continue;
            // The tag falls back to the release name, then to "?".
            String tag = rel.optString("tag_name", rel.optString("name", "?"));
            JSONArray assets = rel.optJSONArray("assets");
            if (assets == null) continue;
            for (int j = 0; j < assets.length(); j++) {
                JSONObject a = assets.getJSONObject(j);
                String name = a.optString("name", "");
                String url = a.optString("browser_download_url", "");
                // The extension check ignores case, so "Turnip.ZIP" is kept. A missing URL becomes
                // "" and fails the https check.
                if (!name.toLowerCase(Locale.ROOT).endsWith(".zip") || !url.startsWith("https://"))
                    continue;
                out.add(new Asset(repo, tag, name, url, a.optLong("size", 0)));
            }
        }
        // Assets keep release order, then asset order within each release.
        return out;
    }

    /**
     * 下载一个资源到 App 缓存，再由 GpuDriver.install 解包；临时文件总会删掉。
     * 后台线程调
     */
    static GpuDriver.Info fetch(Activity activity, Asset asset) throws IOException {
        // This pre-check trusts the reported size, which may be 0. The byte count in the loop
        // below enforces the cap regardless.
        if (asset.size > MAX_ZIP) throw new Failure("zip 超过 512 MB：不是驱动包");
        // Created before any network call, so the outer finally removes it on every outcome.
        File tmp = File.createTempFile("driver-", ".zip", activity.getCacheDir());
        try {
            HttpsURLConnection c = open(asset.url, "application/octet-stream");
            try {
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    long total = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        total += n;
                        // The total is checked before writing, so at most 512 MiB reaches disk. An
                        // asset reported as 0 bytes but streaming 600 MB throws here.
                        if (total > MAX_ZIP) throw new Failure("下载内容超过 512 MB：不是驱动包");
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                c.disconnect();
            }
            // Installation reads only the fully written temp file, never the live stream.
            try (InputStream zi = new FileInputStream(tmp)) {
                // Strips a trailing ".zip" or ".adpkg.zip" regardless of case, e.g.
                // "turnip_v25.adpkg.zip" becomes "turnip_v25".
                return GpuDriver.install(activity, zi, asset.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", ""));
            }
        } finally {
            // The result is ignored. This runs after success, failure or a thrown Failure alike.
            tmp.delete();
        }
    }

    // -- UI：各种弹窗串联
    private static boolean gone(Activity activity) {
        // Checked inside posted callbacks because the activity may close while a worker thread
        // runs.
        return activity.isFinishing() || activity.isDestroyed();
    }

    private static AlertDialog busy(Activity activity, String msg) {
        // Not cancelable, so the user cannot dismiss it while the thread runs. The posted callback
        // dismisses it.
        AlertDialog d = new PadFocus.Builder(activity).setMessage(msg).setCancelable(false).create();
        d.show();
        return d;
    }

    /**
     * 入口：列出可选仓库（带地址）。
     * 点一条再去拉该仓库的 release 资源
     */
    static void dialog(Activity activity, int slot) {
        String[] items = new String[REPOS.length];
        for (int i = 0; i < items.length; i++)
            items[i] = REPOS[i][1] + "\n  github.com/" + REPOS[i][0];
        // The tapped index selects a REPOS row. slot is passed unchanged through to
        // GpuDriver.dialog.
        new PadFocus.Builder(activity).setTitle("下载驱动（GitHub releases）").setItems(items, (d, which) -> releases(activity, REPOS[which][0], slot)).setNegativeButton("取消", null).show();
    }

    /**
     * 拉某仓库的 .zip 资源列表。点一个去下载安装并选用
     */
    private static void releases(Activity activity, String repo, int slot) {
        AlertDialog busy = busy(activity, "正在读取发布列表：" + repo + "…");
        new Thread(() -> {
            // These are reassigned in the try, so they are copied into effectively final msg and
            // list before the lambda captures them. Exactly one ends up non-null.
            List<Asset> assets = null;
            String failure = null;
            try {
                assets = list(repo);
            } catch (Throwable t) {
                // Catching Throwable means runtime errors also become a toast instead of ending
                // the thread silently.
                failure = why(t);
            }
            String msg = failure;
            List<Asset> list = assets;
            UI.post(() -> {
                if (gone(activity)) return;
                busy.dismiss();
                if (msg != null) {
                    Toast.makeText(activity, repo + ": " + msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (list.isEmpty()) {
                    Toast.makeText(activity, repo + "：其发布中没有 .zip 资源", Toast.LENGTH_LONG).show();
                    return;
                }
                String[] items = new String[list.size()];
                for (int i = 0; i < items.length; i++)
                    items[i] = list.get(i).label();
                // "Back" reopens the repository list. Choosing an asset starts its download.
                new PadFocus.Builder(activity).setTitle(repo).setItems(items, (d, which) -> download(activity, list.get(which), slot)).setNegativeButton("返回", (d, w) -> dialog(activity, slot)).show();
            });
        }, "driver-list").start();
    }

    /**
     * 下载 + 解压 + 选用
     */
    private static void download(Activity activity, Asset asset, int slot) {
        AlertDialog busy = busy(activity, "正在下载 " + asset.name + "…");
        new Thread(() -> {
            GpuDriver.Info installed = null;
            String failure = null;
            try {
                installed = fetch(activity, asset);
            } catch (Throwable t) {
                failure = why(t);
            }
            // Selection happens on the worker thread, and only when installation returned a
            // driver.
            if (installed != null) GpuDriver.select(activity, installed);
            GpuDriver.Info info = installed;
            String msg = failure;
            UI.post(() -> {
                if (gone(activity)) return;
                busy.dismiss();
                if (msg != null) {
                    Toast.makeText(activity, "未安装：" + msg, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "已安装并选用 " + info.label(), Toast.LENGTH_LONG).show();
                // After success, the driver list for the same slot is reopened.
                GpuDriver.dialog(activity, slot);
            });
        }, "driver-download").start();
    }
}
