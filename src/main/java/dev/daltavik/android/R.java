package dev.daltavik.android;

/** Application resource ids. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_add = 0x7f030001;
        public static int ic_back = 0x7f030002;
        public static int ic_banana = 0x7f030003;
        public static int ic_banana_happy = 0x7f030004;
        public static int ic_banana_happy_mono = 0x7f030005;
        public static int ic_banana_mono = 0x7f030006;
        public static int ic_build = 0x7f030007;
        public static int ic_chevron = 0x7f030008;
        public static int ic_launcher = 0x7f030009;
        public static int ic_launcher_badge = 0x7f03000a;
        public static int ic_launcher_badge_mono = 0x7f03000b;
        public static int ic_launcher_foreground = 0x7f03000c;
        public static int ic_launcher_legacy_bg = 0x7f03000d;
        public static int ic_launcher_monochrome = 0x7f03000e;
        public static int ic_more = 0x7f03000f;
        public static int ic_play = 0x7f030010;
        public static int ic_settings = 0x7f030011;
        public static int bn_dialog_bg = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int bn_accent = 0x7f020000;
        public static int bn_banana = 0x7f020001;
        public static int bn_banana_deep = 0x7f020002;
        public static int bn_bg = 0x7f020003;
        public static int bn_card = 0x7f020004;
        public static int bn_card_stroke = 0x7f020005;
        public static int bn_danger = 0x7f020006;
        public static int bn_danger_tint = 0x7f020007;
        public static int bn_leaf = 0x7f020008;
        public static int bn_on_banana = 0x7f020009;
        public static int bn_on_leaf = 0x7f02000a;
        public static int bn_text = 0x7f02000b;
        public static int bn_text_2 = 0x7f02000c;
        public static int bn_tint = 0x7f02000d;
        public static int bn_warn_tint = 0x7f02000e;
        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class style {
        private style() {}
        public static int Banana_DialogButton = 0x7f060000;
        public static int Theme_Banana = 0x7f060001;
        public static int Theme_Banana_Dialog = 0x7f060002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
    }

    public static final class array {
        private array() {}
        public static int render_gfx = 0x7f010000;
        public static int render_upscale = 0x7f010001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int render_gfx_title = 0x7f050001;
        public static int render_heavy = 0x7f050002;
        public static int render_res_height = 0x7f050003;
        public static int render_res_original = 0x7f050004;
        public static int render_res_title = 0x7f050005;
        public static int render_restart_note = 0x7f050006;
        public static int render_upscale_title = 0x7f050007;
    }
}
