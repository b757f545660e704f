package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** The app's small view toolkit: texts, buttons, cards, rows and sheets in the bn_* colours. */
final class Ui {
    private Ui() {}

    /** How much a button stands out. */
    enum Kind { PRIMARY, TONAL, SOFT, QUIET, DANGER }

    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

    /** dp to pixels, rounded. */
    static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** A colour resource's value. */
    static int col(Context c, int colorRes) {
        return c.getColor(colorRes);
    }

    /** Adds v full width under what is there, topDp below it. */
    static <T extends View> T add(LinearLayout parent, T v, int topDp) {
        return add(parent, v, topDp, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /** Adds v with lp, topDp below what is there. */
    static <T extends View> T add(LinearLayout parent, T v, int topDp, LinearLayout.LayoutParams lp) {
        lp.topMargin = dp(v.getContext(), topDp);
        parent.addView(v, lp);
        return v;
    }

    /** Takes the row's free width; a new one each call. */
    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, WRAP, 1f);
    }

    /** Only as big as the content; a new one each call. */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(WRAP, WRAP);
    }

    /** Text of a size in sp, a colour resource and a font weight (400 plain, 700 bold). */
    static TextView text(Context c, CharSequence s, int sp, int colorRes, int weight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(col(c, colorRes));
        t.setTypeface(Typeface.create(Typeface.DEFAULT, weight, false));
        return t;
    }

    static TextView small(Context c, String s) {
        return text(c, s, 13, R.color.bn_text_2, 400);
    }

    static TextView body(Context c, String s) {
        return text(c, s, 15, R.color.bn_text, 400);
    }

    static TextView heading(Context c, String s) {
        TextView t = text(c, s, 20, R.color.bn_text, 700);
        t.setAccessibilityHeading(true);
        return t;
    }

    /** A section's title above its card. */
    static TextView section(Context c, String s) {
        TextView t = text(c, s, 16, R.color.bn_text, 700);
        t.setPadding(dp(c, 4), 0, dp(c, 4), 0);
        t.setAccessibilityHeading(true);
        return t;
    }

    /** Background and text colour of each kind. */
    private static int bg(Kind k) {
        switch (k) {
            case PRIMARY: return R.color.bn_banana;
            case TONAL: return R.color.bn_tint;
            case DANGER: return R.color.bn_danger_tint;
            default: return 0;
        }
    }

    private static int fg(Kind k) {
        switch (k) {
            case PRIMARY: return R.color.bn_on_banana;
            case TONAL: return R.color.bn_text;
            case SOFT: return R.color.bn_accent;
            case DANGER: return R.color.bn_danger;
            default: return R.color.bn_text_2;
        }
    }

    /** Dresses a button as its kind: filled, tinted, outlined, bare or red. */
    private static void look(Button b, Kind k, String label, View.OnClickListener click) {
        Context c = b.getContext();
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        int fg = col(c, fg(k));
        // Disabled buttons keep their shape, with faded text.
        b.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {(fg & 0xFFFFFF) | 0x61000000, fg}));
        b.setStateListAnimator(null);
        b.setBackground(ripple(c, round(bg(k) == 0 ? 0 : col(c, bg(k)), dp(c, 14),
                k == Kind.SOFT ? dp(c, 1) : 0, col(c, R.color.bn_card_stroke))));
        b.setMinHeight(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        b.setOnClickListener(click);
    }

    static Button button(Context c, String label, Kind k, View.OnClickListener click) {
        Button b = new Button(c);
        look(b, k, label, click);
        return b;
    }

    /** A button with an icon before its label. */
    static final class Action extends Button {
        Action(Context c, int drawableRes, String label, Kind k, View.OnClickListener click) {
            super(c);
            look(this, k, label, click);
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon(c, drawableRes, fg(k)), null, null, null);
            setCompoundDrawablePadding(dp(c, 6));
        }
    }

    static Action action(Context c, int drawableRes, String label, Kind k, View.OnClickListener click) {
        return new Action(c, drawableRes, label, k, click);
    }

    /** A dialog with a title and a scrolling body; B closes it. */
    static AlertDialog.Builder sheet(Context c, String title, View body) {
        ScrollView scroll = new ScrollView(c);
        scroll.setPadding(dp(c, 24), dp(c, 8), dp(c, 24), dp(c, 8));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        return new PadFocus.Builder(c).setTitle(title).setView(scroll);
    }

    /** A sheet that says what happened, with the technical detail folded away. */
    static AlertDialog.Builder explain(Context c, String title, String msg, String detail) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(body(c, msg));
        add(box, details(c, detail), 8);
        return sheet(c, title, box);
    }

    /** Asks before something that can't be undone; the red button runs go. */
    static void confirmDanger(Context c, String title, CharSequence body, String action, Runnable go) {
        AlertDialog d = new PadFocus.Builder(c)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(action, (x, w) -> go.run())
                .setNegativeButton("取消", null)
                .show();
        d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(col(c, R.color.bn_danger));
    }

    /** A white rounded card with a thin border. */
    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(round(col(c, R.color.bn_card), dp(c, 16), dp(c, 1), col(c, R.color.bn_card_stroke)));
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        return l;
    }

    /** A card for rows that bring their own padding, with a line between rows. */
    static LinearLayout listCard(Context c) {
        LinearLayout l = card(c);
        l.setPadding(0, dp(c, 4), 0, dp(c, 4));
        GradientDrawable line = new GradientDrawable();
        line.setColor(col(c, R.color.bn_card_stroke));
        line.setSize(1, Math.max(1, dp(c, 1) / 2));
        l.setDividerDrawable(line);
        l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return l;
    }

    /** A horizontal row, centred vertically. */
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** A tinted box inside a card or sheet. */
    static LinearLayout inner(Context c, int colorRes) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(round(col(c, colorRes), dp(c, 12), 0, 0));
        l.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        return l;
    }

    /** A horizontal bar in the accent colour. */
    static ProgressBar progress(Context c) {
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        p.setProgressTintList(ColorStateList.valueOf(col(c, R.color.bn_accent)));
        p.setProgressBackgroundTintList(ColorStateList.valueOf(col(c, R.color.bn_card_stroke)));
        return p;
    }

    /** A rounded rectangle of a colour (0: none), with an optional border. */
    static Drawable round(int color, int radiusPx, int strokePx, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        if (strokePx > 0) g.setStroke(strokePx, strokeColor);
        return g;
    }

    /** content with a touch ripple, kept inside content's shape. */
    static Drawable ripple(Context c, Drawable content) {
        Drawable mask = new ColorDrawable(0xFFFFFFFF);
        if (content instanceof GradientDrawable) {
            GradientDrawable g = (GradientDrawable) content.getConstantState().newDrawable().mutate();
            g.setColor(0xFFFFFFFF);
            mask = g;
        }
        int accent = col(c, R.color.bn_accent);
        return new RippleDrawable(ColorStateList.valueOf((accent & 0xFFFFFF) | 0x33000000), content, mask);
    }

    /** A drawable resource tinted with a colour resource. */
    static Drawable icon(Context c, int drawableRes, int colorRes) {
        Drawable d = c.getDrawable(drawableRes).mutate();
        d.setTint(col(c, colorRes));
        return d;
    }

    /** A round icon button of sizeDp. */
    private static ImageButton iconButton(Context c, int drawableRes, String label, int sizeDp,
                                          View.OnClickListener click) {
        ImageButton b = new ImageButton(c);
        b.setImageDrawable(icon(c, drawableRes, R.color.bn_text));
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10));
        b.setBackground(ripple(c, round(0, dp(c, 999), 0, 0)));
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setOnClickListener(click);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return b;
    }

    /** The back arrow at the start of a page's head. */
    static View back(Context c, View.OnClickListener click) {
        return iconButton(c, R.drawable.ic_back, "返回", 48, click);
    }

    static View header(Context c, View back, String title, String sub) {
        return header(c, back, title, sub, null);
    }

    /** A page's head: back, the title and an optional line under it, and end (if any) last. */
    static View header(Context c, View back, String title, String sub, View end) {
        LinearLayout row = row(c);
        row.setMinimumHeight(dp(c, 56));
        row.addView(back);
        LinearLayout words = new LinearLayout(c);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(dp(c, 12), 0, dp(c, 4), 0);
        TextView t = text(c, title, 22, R.color.bn_text, 800);
        t.setAccessibilityHeading(true);
        words.addView(t);
        if (sub != null) words.addView(small(c, sub));
        row.addView(words, weight());
        if (end != null) row.addView(end);
        return row;
    }

    static LinearLayout page(Context c, FrameLayout host, int maxDp) {
        return page(c, host, maxDp, false);
    }

    /**
     * A scrolling column in host, at most maxDp wide and centred, clear of the system bars.
     * barBelow leaves the bottom inset to a bar under host.
     */
    static LinearLayout page(Context c, FrameLayout host, int maxDp, boolean barBelow) {
        ScrollView scroll = new ScrollView(c);
        scroll.setClipToPadding(false);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 24));
        scroll.addView(col, new FrameLayout.LayoutParams(MATCH, WRAP));
        host.addView(scroll, new FrameLayout.LayoutParams(MATCH, MATCH));
        scroll.setOnApplyWindowInsetsListener((v, wi) -> {
            Insets sys = wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int w = c.getResources().getDisplayMetrics().widthPixels;
            int min = dp(c, c.getResources().getConfiguration().screenWidthDp < 360 ? 16 : 20);
            int side = Math.max(min, (w - sys.left - sys.right - dp(c, maxDp)) / 2);
            col.setPadding(sys.left + side, sys.top + dp(c, 12), side + sys.right,
                    (barBelow ? 0 : sys.bottom) + dp(c, 24));
            return wi;
        });
        return col;
    }

    /** Two views side by side, sharing the width; one that is gone leaves it to the other. */
    static View pair(Context c, View first, View second) {
        LinearLayout row = row(c);
        row.addView(first, weight());
        LinearLayout.LayoutParams lp = weight();
        lp.setMarginStart(dp(c, 10));
        row.addView(second, lp);
        return row;
    }

    /** A square tile of sizeDp with a letter, until tileIcon gives it a picture. */
    static TextView tile(Context c, String letter, int sizeDp) {
        TextView t = text(c, letter, Math.max(12, sizeDp * 2 / 5), R.color.bn_on_banana, 800);
        t.setGravity(Gravity.CENTER);
        int size = dp(c, sizeDp);
        t.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        t.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), size / 4f);
            }
        });
        t.setClipToOutline(true);
        tileIcon(t, null);
        return t;
    }

    /** Shows bitmap on the tile instead of its letter; null brings the letter back. */
    static void tileIcon(TextView tile, Bitmap bitmap) {
        Context c = tile.getContext();
        if (bitmap != null) {
            tile.setBackground(new BitmapDrawable(c.getResources(), bitmap));
            tile.setTextColor(0);
        } else {
            tile.setBackground(round(col(c, R.color.bn_banana), tile.getLayoutParams().width / 4, 0, 0));
            tile.setTextColor(col(c, R.color.bn_on_banana));
        }
    }

    /** The "more" button at a card's corner; it comes with its LinearLayout.LayoutParams. */
    static View more(Context c, String label, View.OnClickListener click) {
        return iconButton(c, R.drawable.ic_more, label, 40, click);
    }

    /** Takes a row's free width. */
    static View spacer(Context c) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        return v;
    }

    /** A small rounded label. */
    static View statusChip(Context c, String s) {
        TextView t = text(c, s, 13, R.color.bn_text, 600);
        t.setBackground(round(col(c, R.color.bn_tint), dp(c, 999), 0, 0));
        t.setPadding(dp(c, 12), dp(c, 5), dp(c, 12), dp(c, 5));
        return t;
    }

    /** One entry of a side rail; the selected one is tinted. */
    static View navItem(Context c, String emoji, String label, boolean sel, View.OnClickListener click) {
        TextView t = text(c, emoji + "  " + label, 15, sel ? R.color.bn_accent : R.color.bn_text,
                sel ? 700 : 500);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(c, 48));
        t.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        t.setBackground(ripple(c, round(sel ? col(c, R.color.bn_tint) : 0, dp(c, 12), 0, 0)));
        t.setSelected(sel);
        t.setFocusable(true);
        t.setOnClickListener(click);
        return t;
    }

    /** A row of tabs; picking one calls pick with its index. */
    static View tabs(Context c, String[] names, int sel, IntConsumer pick) {
        LinearLayout row = row(c);
        for (int i = 0; i < names.length; i++) {
            final int at = i;
            boolean on = i == sel;
            TextView t = text(c, names[i], 15, on ? R.color.bn_accent : R.color.bn_text_2, on ? 700 : 500);
            t.setGravity(Gravity.CENTER);
            t.setMinHeight(dp(c, 44));
            // The picked tab stands on a tinted pill.
            t.setBackground(ripple(c, round(on ? col(c, R.color.bn_tint) : 0, dp(c, 999), 0, 0)));
            t.setSelected(on);
            t.setFocusable(true);
            t.setOnClickListener(v -> pick.accept(at));
            row.addView(t, weight());
        }
        return row;
    }

    static Details details(Context c, String text) {
        return new Details(c, text);
    }

    /** Technical detail behind a "显示详情" line; hidden when there is none. */
    static final class Details extends LinearLayout {
        private final TextView body;

        Details(Context c, String text) {
            super(c);
            setOrientation(VERTICAL);
            TextView open = text(c, "显示详情", 13, R.color.bn_accent, 700);
            open.setPadding(0, dp(c, 6), 0, dp(c, 6));
            open.setFocusable(true);
            body = small(c, "");
            body.setTextIsSelectable(true);
            body.setVisibility(GONE);
            open.setOnClickListener(v -> {
                boolean show = body.getVisibility() != VISIBLE;
                body.setVisibility(show ? VISIBLE : GONE);
                open.setText(show ? "隐藏详情" : "显示详情");
            });
            addView(open);
            addView(body);
            set(text);
        }

        /** New detail; "" or null hides the whole view. */
        void set(String text) {
            body.setText(text == null ? "" : text);
            setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        }
    }

    /** A pill of choices, one picked. */
    static final class Segmented extends LinearLayout {
        private final TextView[] items;

        Segmented(Context c, String[] names, int sel, IntConsumer pick) {
            super(c);
            setOrientation(HORIZONTAL);
            setBackground(round(col(c, R.color.bn_tint), dp(c, 999), 0, 0));
            setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3));
            items = new TextView[names.length];
            for (int i = 0; i < names.length; i++) {
                final int at = i;
                TextView t = text(c, names[i], 14, R.color.bn_text, 600);
                t.setGravity(Gravity.CENTER);
                t.setMinHeight(dp(c, 40));
                t.setFocusable(true);
                t.setOnClickListener(v -> {
                    select(at);
                    pick.accept(at);
                });
                items[i] = t;
                addView(t, weight());
            }
            select(sel);
        }

        /** Shows i as picked, without calling the listener. */
        void select(int i) {
            Context c = getContext();
            for (int k = 0; k < items.length; k++) {
                boolean on = k == i;
                items[k].setSelected(on);
                items[k].setTextColor(col(c, on ? R.color.bn_on_banana : R.color.bn_text_2));
                items[k].setBackground(ripple(c, round(on ? col(c, R.color.bn_banana) : 0, dp(c, 999), 0, 0)));
            }
        }
    }

    /** One settings row: icon, title and lines under it, and a switch or a chevron at the end. */
    static final class Setting {
        final LinearLayout view;
        final TextView title;
        /** The row's switch, once toggle has added it. */
        Switch toggle;
        private final LinearLayout titleLine;
        private final TextView value, status, note;
        private TextView tag;
        private String on, off;

        Setting(Context c, String icon, String title, View.OnClickListener click) {
            view = row(c);
            view.setMinimumHeight(dp(c, 56));
            view.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
            TextView ic = text(c, icon, 20, R.color.bn_text, 400);
            ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(ic, new LinearLayout.LayoutParams(dp(c, 34), WRAP));
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            titleLine = row(c);
            this.title = text(c, title, 15, R.color.bn_text, 600);
            titleLine.addView(this.title);
            texts.addView(titleLine);
            value = line(texts, small(c, ""));
            status = line(texts, text(c, "", 12, R.color.bn_accent, 600));
            note = line(texts, text(c, "", 12, R.color.bn_text_2, 400));
            view.addView(texts, weight());
            if (click != null) {
                view.setBackground(ripple(c, round(0, 0, 0, 0)));
                view.setFocusable(true);
                view.setOnClickListener(click);
            }
        }

        private static TextView line(LinearLayout texts, TextView t) {
            t.setVisibility(View.GONE);
            texts.addView(t);
            return t;
        }

        private static void show(TextView t, String s) {
            t.setText(s);
            t.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /** The current value, under the title. */
        Setting value(String s) {
            show(value, s);
            return this;
        }

        /** A quiet line at the bottom; null hides it. */
        Setting note(String s) {
            show(note, s);
            return this;
        }

        /** A line in the accent colour that needs the reader's eye; null hides it. */
        Setting status(String s) {
            show(status, s);
            return this;
        }

        /** A chevron at the end: the row opens something. */
        Setting chevron(Context c) {
            ImageView chev = new ImageView(c);
            chev.setImageDrawable(icon(c, R.drawable.ic_chevron, R.color.bn_text_2));
            chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 20), dp(c, 20));
            lp.setMarginStart(dp(c, 8));
            view.addView(chev, lp);
            return this;
        }

        /** Indents the row under the one before it. */
        Setting sub() {
            Context c = view.getContext();
            view.setPaddingRelative(dp(c, 40), dp(c, 8), dp(c, 14), dp(c, 8));
            return this;
        }

        /** A switch at the end, starting at on; changes go to changed. */
        Setting toggle(Context c, boolean on, CompoundButton.OnCheckedChangeListener changed) {
            toggle = new Switch(c);
            toggle.setChecked(on);
            toggle.setOnCheckedChangeListener((b, v) -> {
                says();
                changed.onCheckedChanged(b, v);
            });
            LinearLayout.LayoutParams lp = wrap();
            lp.setMarginStart(dp(c, 8));
            view.addView(toggle, lp);
            return this;
        }

        /** What the switch does, on and off, shown as the value. */
        Setting says(String on, String off) {
            this.on = on;
            this.off = off;
            says();
            return this;
        }

        private void says() {
            if (on != null) value(toggle != null && toggle.isChecked() ? on : off);
        }

        /** A small fixed label beside the title. */
        Setting badge(String s) {
            Context c = view.getContext();
            TextView b = text(c, s, 11, R.color.bn_accent, 700);
            b.setBackground(round(col(c, R.color.bn_warn_tint), dp(c, 999), 0, 0));
            b.setPadding(dp(c, 8), dp(c, 1), dp(c, 8), dp(c, 1));
            LinearLayout.LayoutParams lp = wrap();
            lp.setMarginStart(dp(c, 8));
            titleLine.addView(b, lp);
            return this;
        }

        /** A label beside the title that can change; strong stands out; null hides it. */
        Setting tag(Context c, String s, boolean strong) {
            if (tag == null) {
                tag = text(c, "", 11, R.color.bn_text_2, 700);
                tag.setPadding(dp(c, 8), dp(c, 1), dp(c, 8), dp(c, 1));
                LinearLayout.LayoutParams lp = wrap();
                lp.setMarginStart(dp(c, 8));
                titleLine.addView(tag, lp);
            }
            show(tag, s);
            tag.setTextColor(col(c, strong ? R.color.bn_on_banana : R.color.bn_text_2));
            tag.setBackground(round(col(c, strong ? R.color.bn_banana : R.color.bn_tint), dp(c, 999), 0, 0));
            return this;
        }
    }
}
