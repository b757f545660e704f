/*
 * Decides whether a newer app build is available by parsing release-list JSON from the configured
 * hosting sources into Release and Asset objects, then choosing the highest tagged version above
 * the installed one that offers an acceptable APK. parse turns one source's response into releases
 * tied to that source. pickAll merges the per-source lists and hands them to pick, which relies on
 * tagVersion, compare and apk. apk in turn uses allowedAsset and sha256 to filter download links
 * and digests, while busted, allowedImage and mb are standalone helpers for request URLs, note
 * images and size display.
 */
package dev.daltavik.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 更新检查:解析 GitHub/Forgejo 发布列表,挑出比本机新且可下载的 APK。 */
final class UpdateCheck {

    static final String BAD_DIGEST = "";
    static final String FORGEJO_HOST = "git.eden-emu.dev";
    static final String GITHUB_HOST = "github.com";
    static final String REPO = "example-dev/BananaNative";

    private UpdateCheck() {}

    /** Forgejo/GitHub 发布源。 */
    static final class Source {
        final String name;
        final String api;      // 发布列表 JSON
        final String accept;   // Accept 头
        final String page;     // 发布页
        final List<String> assetHosts; // 允许的资产 HTTPS 主机
        Source(String name, String api, String accept, String page, String... assetHosts) {
            this.name = name;
            this.api = api;
            this.accept = accept;
            this.page = page;
            // The list is fixed-size and backed by the varargs array; hosts belong here in lower
            // case, since allowedAsset lowercases the URL host before looking it up.
            this.assetHosts = Arrays.asList(assetHosts);
        }
    }

    static Source github(String repo) {
        return new Source("GitHub",
                "https://api.github.com/repos/" + repo + "/releases?per_page=10",
                "application/vnd.github+json", "https://github.com/" + repo + "/releases",
                "github.com", "objects.githubusercontent.com");
    }

    static Source forgejo(String repo) {
        return new Source("git.eden-emu.dev",
                "https://git.eden-emu.dev/api/v1/repos/" + repo + "/releases?limit=10",
                "application/json", "https://git.eden-emu.dev/" + repo + "/releases", "git.eden-emu.dev");
    }

    /**
     * Order matters: Release's five-argument constructor takes the first entry, the GitHub source,
     * as its default.
     */
    static final List<Source> SOURCES = Arrays.asList(
            github(REPO), forgejo(REPO));

    /** 在 URL 上追加缓存失效参数 _=,# 片段保留在末尾。 */
    static String busted(String url, String bust) {
        if (url == null) return null;
        int h = url.indexOf('#');
        String base = h < 0 ? url : url.substring(0, h);
        String frag = h < 0 ? "" : url.substring(h);
        String sep = base.indexOf('?') < 0 ? "?"
                : (base.endsWith("?") || base.endsWith("&")) ? "" : "&";
        return base + sep + "_=" + bust + frag;
    }

    /** 只收 https、不带用户信息、端口为缺省或 443、主机在发布源白名单内的 URL。 */
    static boolean allowedAsset(String raw, Source src) {
        if (raw == null || src == null) return false;
        URI u;
        try { u = new URI(raw); } catch (URISyntaxException e) { return false; }
        // Embedded user info is refused whatever the host.
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null) return false;
        int port = u.getPort();
        // getPort returns -1 when no port is written, so only an absent port or 443 passes.
        if (port != -1 && port != 443) return false;
        String host = u.getHost();
        // Host matching is case-insensitive through root-locale lowercasing; a URI whose host
        // cannot be parsed yields null and is refused.
        return host != null && src.assetHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    /** GitHub 源的发布说明图片额外允许的主机。 */
    static final List<String> GITHUB_IMAGE_HOSTS = Arrays.asList(
            "private-user-images.githubusercontent.com",
            "user-images.githubusercontent.com",
            "raw.githubusercontent.com");

    /** 图片 URL:资产主机之外,GitHub 源还允许其图片主机,其余规则同 allowedAsset。 */
    static boolean allowedImage(String raw, Source src) {
        if (allowedAsset(raw, src)) return true;
        // Image hosts are added only for a source whose asset hosts include the GitHub host; the
        // checks below repeat allowedAsset's scheme, user-info and port rules against the image
        // host list.
        if (raw == null || src == null || !src.assetHosts.contains(GITHUB_HOST)) return false;
        URI u;
        try { u = new URI(raw); } catch (URISyntaxException e) { return false; }
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null) return false;
        int port = u.getPort();
        if (port != -1 && port != 443) return false;
        String host = u.getHost();
        return host != null && GITHUB_IMAGE_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    static final class Asset {
        final String name, url, digest;
        final long size;
        Asset(String n, String u, long s, String d) { name = n; url = u; size = s; digest = d; }
    }

    static final class Release {
        final Source source;
        final String tag;
        final String body;          // 发布说明
        final boolean draft, prerelease;
        final List<Asset> assets;
        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets) {
            // Releases built without a source fall back to the first SOURCES entry, so their
            // assets are checked against that source's hosts.
            this(tag, draft, prerelease, body, assets, SOURCES.get(0));
        }
        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets, Source source) {
            this.tag = tag; this.draft = draft; this.prerelease = prerelease;
            this.body = body; this.assets = assets; this.source = source;
        }
    }

    static final class Update {
        final Release release;
        final int[] version;
        final Asset apk;
        final String sha256; // 小写 64 位 hex;资产没给摘要时为 null
        Update(Release r, int[] v, Asset a, String d) { release = r; version = v; apk = a; sha256 = d; }
        String tag() { return release.tag; }
    }

    static List<Release> parse(String text, Source src) {
        Object top = Json.parse(text);
        // Anything but a top-level JSON array is an error, while non-object entries inside it are
        // skipped silently.
        if (!(top instanceof List)) throw new IllegalArgumentException("不是发行列表");
        List<Release> out = new ArrayList<>();
        for (Object o : (List<?>) top) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            List<Asset> as = new ArrayList<>();
            Object rawAssets = m.get("assets");
            if (rawAssets instanceof List) {
                for (Object ao : (List<?>) rawAssets) {
                    if (!(ao instanceof Map)) continue;
                    Map<?, ?> a = (Map<?, ?>) ao;
                    String n = Json.str(a, "name"), u = Json.str(a, "browser_download_url");
                    // A missing name or URL becomes an empty string, which apk later rejects,
                    // while a missing digest stays null and is allowed.
                    as.add(new Asset(n == null ? "" : n, u == null ? "" : u, Json.num(a, "size"),
                            Json.str(a, "digest"))); // digest 可能缺省
                }
            }
            String tag = Json.str(m, "tag_name"), body = Json.str(m, "body");
            // A missing tag becomes an empty string, which tagVersion cannot match, so pick
            // ignores that release.
            out.add(new Release(tag == null ? "" : tag, Json.bool(m, "draft"),
                    Json.bool(m, "prerelease"), body == null ? "" : body, as, src));
        }
        return out;
    }

    private static final Pattern TAG = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})");
    private static final Pattern APP = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:[^0-9].*)?");
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{64}");

    /** tag 版本。null = 不认识(跳过,不当 0)。 */
    static int[] tagVersion(String tag) { return match(TAG, tag); }

    /** 本机版本名,允许在版本号后带非数字开头的后缀。 */
    static int[] appVersion(String versionName) { return match(APP, versionName); }

    private static int[] match(Pattern p, String s) {
        if (s == null) return null;
        Matcher m = p.matcher(s.trim());
        // Capping each part at six digits keeps Integer.parseInt within int range.
        return m.matches() ? new int[] { Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) } : null;
    }

    static int compare(int[] a, int[] b) {
        // Parts are compared in order, so {1,2,10} is older than {1,10,0} because 2 < 10 decides
        // at the second position.
        for (int i = 0; i < 3; i++)
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    static String text(int[] v) { return v[0] + "." + v[1] + "." + v[2]; }

    /** 解析 "sha256:{hex}"。无摘要或不是 sha256 = null;hex 非法 = 空串。 */
    static String sha256(String digest) {
        if (digest == null) return null;
        String d = digest.trim();
        if (d.isEmpty()) return null;
        int colon = d.indexOf(':');
        // The label before the first colon is trimmed and compared case-insensitively, so "SHA256
        // : abc…" is accepted and "md5:…" returns null.
        if (colon < 0 || !d.substring(0, colon).trim().equalsIgnoreCase("sha256")) return null;
        String hex = d.substring(colon + 1).trim();
        // Exactly 64 hex characters are required and lowercased; anything else yields the
        // malformed marker that apk rejects.
        return HEX.matcher(hex).matches() ? hex.toLowerCase(Locale.ROOT) : "";
    }

    /** 返回第一个主机合法、摘要不畸形的 APK 资产。 */
    static Asset apk(Release r) {
        if (r.assets == null) return null;
        // The first qualifying asset in list order wins; an asset with no digest still qualifies,
        // and only a present but malformed sha256 digest disqualifies it.
        for (Asset a : r.assets)
            if (a != null && a.name != null && a.url != null
                    && a.name.toLowerCase(Locale.ROOT).endsWith(".apk")
                    && allowedAsset(a.url, r.source)
                    && !"".equals(sha256(a.digest))) return a;
        return null;
    }

    /** 返回比本机新且带可下载 APK 的最新一版;草稿不算。 */
    static Update pick(List<Release> releases, int[] current) {
        if (releases == null || current == null) return null;
        Update best = null;
        for (Release r : releases) {
            // Only drafts are excluded; the prerelease flag is not consulted.
            if (r == null || r.draft) continue;
            int[] v = tagVersion(r.tag);
            // Unparseable tags and versions not strictly above current are skipped.
            if (v == null || compare(v, current) <= 0) continue;
            // A release must strictly beat the best so far, so on equal versions the earlier one
            // in list order is kept, and this runs before the asset scan, so releases that cannot
            // win are never scanned.
            if (best != null && compare(v, best.version) <= 0) continue;
            Asset apk = apk(r);
            if (apk == null) continue;   // 没有可下载的 APK 则跳过
            // apk already refused the malformed marker, so the stored hash is either 64 lowercase
            // hex characters or null.
            best = new Update(r, v, apk, sha256(apk.digest));
        }
        return best;
    }

    static Update pickAll(List<List<Release>> sources, int[] current) {
        if (sources == null) return null;
        List<Release> all = new ArrayList<>();
        // Lists are joined in the order given, skipping null ones, so on equal versions a release
        // from an earlier source wins.
        for (List<Release> releases : sources) if (releases != null) all.addAll(releases);
        return pick(all, current);
    }

    /**
     * Bytes are divided by 1,048,576 and shown with one decimal in US format, so 5,242,880 becomes
     * "5.0 MB".
     */
    static String mb(long bytes) { return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0)); }
}
