package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The full-screen update page. It is a view over the activity's content,
 * with the notes in a scroller and the actions in a bar below them; pictures
 * load after and apart from the text they belong to. Back is handled by
 * {@link #back}. */
final class ReleasePage {

    /** Pictures are capped by width and height, preserving their ratio. */
    private static final int MAX_W_DP = 360;
    private static final int MAX_H_DP = 280;

    /** The open page, if any. Held weakly so it cannot keep a removed view
     * tree alive. */
    private static WeakReference<View> open = new WeakReference<>(null);

    private ReleasePage() { }

    static void show(Activity activity, UpdateCheck.Update u, String currentText,
                     Runnable update) {
        // Only one page at a time: a call while one is attached does nothing.
        if (open.get() != null && open.get().isAttachedToWindow()) return;
        var host = (ViewGroup) activity.findViewById(android.R.id.content);
        // Without a content view, nothing is shown.
        if (host == null) return;
        // Opaque and consuming every touch: the activity beneath a page this
        // tall must neither show through nor receive a stray tap.
        var page = new FrameLayout(activity);
        page.setClickable(true);
        page.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        // Added before root, so it draws behind the notes and the bar.
        page.addView(new BananaBackgroundView(activity),
                new FrameLayout.LayoutParams(-1, -1));
        var root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        page.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // One path for every way out.
        final Runnable close = () -> host.removeView(page);

        // The notes' scroller is bounded by this area rather than by the
        // window, so the actions below can never be pushed off-screen.
        var area = new FrameLayout(activity);
        // Zero height with weight 1, so the area takes whatever the rule and the bar leave.
        root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        // The bar's inset listener uses the same 640 dp column width. The two must agree for the
        // bar to line up with the notes.
        var scroll = Ui.page(activity, area, 640, true);

        scroll.addView(Ui.header(activity,
                Ui.back(activity, s -> close.run()), "有可用更新",
                "Banana Native " + UpdateCheck.text(u.version), null));

        var summary = Ui.add(scroll, Ui.card(activity), 8);
        summary.addView(Ui.heading(activity,
                "版本 " + UpdateCheck.text(u.version) + " 有新版本"));
        Ui.add(summary, Ui.body(activity,
                "你当前是 " + currentText
                        + "。可直接覆盖安装：存档、包和设置都会保留。"), 4);
        Ui.add(summary, Ui.small(activity,
                u.apk.name + " · " + UpdateCheck.mb(u.apk.size)
                        + " · 来自 " + u.release.source.name), 8);

        // A null body gives no blocks, and the card then shows the no-notes line.
        var blocks = ReleaseNotes.parse(u.release.body);
        Ui.add(scroll, Ui.section(activity, "更新内容"), 24);
        var notes = Ui.add(scroll, Ui.card(activity), 8);
        fill(activity, notes, blocks, u.release.source);
        // Empty only when there are no pictures and no text that styled to anything.
        if (notes.getChildCount() == 0) {
            notes.addView(Ui.small(activity, "本次更新没有说明。"));
        }

        // Below the notes: on a short screen the notes scroller shrinks to make
        // room, and the actions stay in reach.
        var rule = new View(activity);
        rule.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
        root.addView(rule, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 1)));
        var bar = Ui.row(activity);
        bar.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        bar.addView(Ui.button(activity, "以后再说", Ui.Kind.TONAL,
                b -> close.run()), Ui.weight());
        bar.addView(new View(activity),
                new LinearLayout.LayoutParams(Ui.dp(activity, 12), 1));
        bar.addView(Ui.button(activity, "更新", Ui.Kind.PRIMARY, b -> {
            // The page is removed before the update starts.
            close.run();
            update.run();
        }), Ui.weight());
        // Own horizontal placement: the bar lines up with the page column on
        // wide screens and keeps clear of the system bars and cutout.
        bar.setOnApplyWindowInsetsListener((v, wi) -> {
            var sys = wi.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            // Example: a 2400 px screen at density 3 with no insets gives (2400 - 1920) / 2 = 240
            // px a side, above the 60 px minimum. On a screen narrower than 640 dp, the minimum
            // wins.
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int minInset = Ui.dp(activity,
                    activity.getResources().getConfiguration().screenWidthDp < 360
                            ? 16 : 20);
            int horizontal = Math.max(minInset,
                    (w - sys.left - sys.right - Ui.dp(activity, 640)) / 2);
            v.setPadding(sys.left + horizontal, Ui.dp(activity, 12),
                    horizontal + sys.right, sys.bottom + Ui.dp(activity, 12));
            // The insets are returned unconsumed, so other views still receive them.
            return wi;
        });
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        host.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // Recorded only after the page is attached, for back() and the next show().
        open = new WeakReference<>(page);
        // Apply the insets now that the page is attached.
        page.requestApplyInsets();
    }

    /** Close the page if one is open. Returns whether it was closed. */
    static boolean back(Activity activity) {
        var page = open.get();
        // When the reference is cleared or the page detached, the caller handles back itself.
        if (page == null || !page.isAttachedToWindow()) return false;
        if (page.getParent() instanceof ViewGroup host) {
            host.removeView(page);
            return true;
        }
        return false;
    }

    private static void fill(Activity activity, LinearLayout holder,
                             List<ReleaseNotes.Block> blocks,
                             UpdateCheck.Source source) {
        var text = new ArrayList<ReleaseNotes.Block>();
        // Text blocks between pictures are gathered into one text view. Each picture ends the run,
        // so it shows where it stood in the notes.
        for (var b : blocks) {
            if (b.kind != ReleaseNotes.Kind.IMAGE) {
                text.add(b);
                continue;
            }
            textRun(activity, holder, text);
            text.clear();
            picture(activity, holder, b, source);
        }
        textRun(activity, holder, text);
    }

    private static void textRun(Activity activity, LinearLayout holder,
                                List<ReleaseNotes.Block> run) {
        if (run.isEmpty()) return;
        // A copy is passed because fill clears the list as soon as this returns.
        CharSequence note = Updater.styled(activity, new ArrayList<>(run));
        if (note.length() == 0) return;
        var view = Ui.text(activity, note, 14, R.color.bn_text, 400);
        view.setLineSpacing(Ui.dp(activity, 2), 1f);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // Links stay clickable without the text taking focus.
        view.setFocusable(false);
        Ui.add(holder, view, 12);
    }

    private static void picture(Activity activity, LinearLayout holder,
                                ReleaseNotes.Block block,
                                UpdateCheck.Source source) {
        // An empty alt leaves no caption. The placeholder then shows a loading text, and a failed
        // load leaves nothing in its place.
        String caption = block.text.isEmpty() ? null : block.text;
        var placeholder = Ui.small(activity, caption != null ? caption : "正在加载图片…");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setMinHeight(Ui.dp(activity, 96));
        placeholder.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12),
                Ui.dp(activity, 12), Ui.dp(activity, 12));
        placeholder.setBackground(Ui.round(Ui.col(activity, R.color.bn_tint),
                Ui.dp(activity, 12), 0, 0));
        Ui.add(holder, placeholder, 12);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ReleaseImages.load(activity, block.url, source, width, pic -> {
            // The load may finish after the page has closed. A placeholder without a parent means
            // there is nothing to update.
            var host = (ViewGroup) placeholder.getParent();
            if (host == null) return; // The page is gone.
            // The index and layout params are read before removal, so the replacement lands in the
            // same place.
            int at = host.indexOfChild(placeholder);
            // Resolve the replacement fully before touching the tree.
            final View view;
            if (pic != null) view = image(activity, pic, caption);
            else if (caption != null) {
                TextView text = Ui.small(activity, caption);
                text.setTypeface(text.getTypeface(), Typeface.ITALIC);
                view = text;
            }
            else view = null;
            var refill = (LinearLayout.LayoutParams) placeholder.getLayoutParams();
            host.removeViewAt(at);
            // With neither a picture nor a caption, the placeholder is simply removed.
            if (view == null) return;
            if (pic != null) {
                // The fitted picture keeps its own size and the placeholder's
                // top margin; caption text takes the placeholder's layout.
                var vlp = (LinearLayout.LayoutParams) view.getLayoutParams();
                vlp.topMargin = refill.topMargin;
                refill = vlp;
            }
            host.addView(view, at, refill);
        });
    }

    /** A fitted, clipped image. Scaled down to at most {@link #MAX_W_DP} wide
     * and {@link #MAX_H_DP} tall while keeping its ratio; never scaled up. */
    private static ImageView image(Activity activity, ReleaseImages.Pic pic,
                                   String alt) {
        float d = activity.getResources().getDisplayMetrics().density;
        // Natural size in dp, so both caps compare in the same unit.
        float natW = pic.width / d, natH = pic.height / d;
        int screenDp = activity.getResources().getConfiguration().screenWidthDp;
        // The page's padding eats into the available width.
        float limitW = Math.min(MAX_W_DP, screenDp - 76);
        // Example: a 1200 x 600 px picture at density 3 is 400 x 200 dp. On a 411 dp screen limitW
        // is 335, so scale is min(1, 0.8375, 1.4) = 0.8375 and the view is 1005 x 503 px.
        float scale = Math.min(1f, Math.min(limitW / natW, MAX_H_DP / natH));
        var image = new ImageView(activity);
        image.setImageBitmap(pic.bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(alt != null ? alt : "更新说明中的图片");
        // Rounded corners: the outline clips the picture.
        float radius = Ui.dp(activity, 12);
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // Read from the view's current size, so the corners follow the laid-out bounds.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        image.setClipToOutline(true);
        image.setLayoutParams(new LinearLayout.LayoutParams(
                Math.max(1, Math.round(natW * scale * d)),
                Math.max(1, Math.round(natH * scale * d)), 1));
        return image;
    }

    /** A made-up update, so the page can be looked at without an older
     * version installed. */
    static UpdateCheck.Update sample(Activity activity) {
        // Made-up values. The notes exercise each block kind, both numbering delimiters and both
        // image syntaxes.
        var source = UpdateCheck.github("sample-owner/BananaNative");
        var apk = new UpdateCheck.Asset("banana-native-v9.9.9.apk",
                "https://github.com/sample-owner/BananaNative/releases/download/v9.9.9/"
                        + "banana-native-v9.9.9.apk", 118_000_000L, null);
        var release = new UpdateCheck.Release("v9.9.9", false, true,
                sampleNotes(), Arrays.asList(apk), source);
        return new UpdateCheck.Update(release, new int[]{9, 9, 9}, apk, null);
    }

    private static String sampleNotes() {
        return "## What's new in the sample\n"
                + "\n"
                + "A page for the notes, with **bold**, *italic*, `code` and a "
                + "[link](https://example.org/).\n"
                + "\n"
                + "### Highlights\n"
                + "\n"
                + "- A full page in place of the small dialog\n"
                + "- Pictures from the notes, below their text\n"
                + "  - loaded on their own, never blocking Update\n"
                + "- A bar with Later and Update that stays in reach\n"
                + "\n"
                + "![The first picture]"
                + "(https://raw.githubusercontent.com/github/explore/main/topics/android/android.png)\n"
                + "\n"
                + "1. A numbered item\n"
                + "2) Another one that is long enough to wrap onto a second line "
                + "so that the page shows how a wrapped item looks under its number\n"
                + "\n"
                + "<img src=\"https://raw.githubusercontent.com/github/explore/main/topics/java/java.png\" "
                + "alt=\"The second picture (HTML)\">\n"
                + "\n"
                + "![A picture that is not there]"
                + "(https://raw.githubusercontent.com/github/explore/main/does-not-exist.png)\n"
                + "\n"
                + "![Refused host](https://example.org/x.png)\n"
                + "\n"
                + "The end of the sample.";
    }
}
