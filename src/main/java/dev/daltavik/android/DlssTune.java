/*
 * Turns upscaling choices (mode, clarity tier, sharpness tier, upscaler exit index and a raw FSR
 * sharpness float) into DM_VK_* key=value lines, and supplies the picker labels, knob titles and
 * visibility rules for the settings UI. Index inputs to the visibility, title and line builders go
 * through clamp, so an out-of-range index falls back to a default instead of throwing. The two
 * name helpers index their arrays directly.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * DLSS 的调校：升频模式 + 清晰度 + 锐利度 + 升频出口，生成对应的 DM_VK_* 行。
 */
final class DlssTune {

    private DlssTune() {
    }

    // 清晰度档位 —— 推到 DM_VK_GSR2_CLARITY（0=最稳 .. 4=最清晰）
    static final String[] CLARITY_NAMES = {"最稳", "稳定", "均衡", "清除", "最清晰"};
    /**
     * Parallel to CLARITY_NAMES, so both arrays must keep the same length because clarityName
     * indexes them with one tier. Only the last tier gets a suffix.
     */
    static final String[] CLARITY_NOTES = {"", "", "", "", "（战斗中可能闪烁）"};
    /**
     * Middle of the five tiers, used when a clarity tier is outside 0..4.
     */
    static final int CLARITY_DEFAULT = 2;

    // 锐利度档位（0=关闭）
    static final int[] SHARPS = {0, 5, 10, 15, 20, 25, 30};
    /**
     * An index into SHARPS, not a value: 3 selects 15.
     */
    static final int SHARP_DEFAULT = 3;

    // 升频模式 —— MODE_DLSS 给出每个模式对应的 DM_VK_DLSS 值
    // 0 GSR 2（画面平滑） 1 FSR 1（清晰，快） 2 双线性（最快，最柔和） 3 FSR 3.1（锐利、稳定）
    static final String[] MODE_NAMES = {
            "GSR 2（画面平滑）", "FSR 1（清晰，快）", "双线性（最快，最柔和）", "FSR 3.1（锐利、稳定）"
    };
    /**
     * There is no constant for bilinear (index 2). It is the only mode that the visibility checks
     * treat as "neither".
     */
    static final int MODE_GSR2 = 0, MODE_FSR1 = 1, MODE_FSR3 = 3, MODE_DEFAULT = 0;
    /**
     * Indexed by mode index, so its order must match MODE_NAMES. For example, FSR 3.1 (index 3)
     * writes DM_VK_DLSS=4.
     */
    static final int[] MODE_DLSS = {3, 2, 1, 4};

    // 升频出口 —— 把 DM_VK_FSR 和 DM_VK_PRESENT_NEAREST 折叠成一个 0/1/2 选择
    static final int PRESENT_FSR = 0, PRESENT_BILINEAR = 1, PRESENT_NEAREST = 2;
    /**
     * Valid upscaler indices are 0..4. Default 4 maps to PRESENT_FSR in presentOf.
     */
    static final int UPSCALER_COUNT = 5;
    static final int UPSCALER_DEFAULT = 4;

    /** 档位名 + 注释。 */
    static String clarityName(int tier) {
        // The tier must already be within 0..4, because nothing clamps it here.
        return CLARITY_NAMES[tier] + CLARITY_NOTES[tier];
    }

    /**
     * Position i of the result is clarity tier i, so a picker's selected index can be passed
     * straight back as a tier.
     */
    static String[] clarityNames() {
        String[] out = new String[CLARITY_NAMES.length];
        for (int i = 0; i < out.length; i++) out[i] = clarityName(i);
        return out;
    }

    static String sharpName(int tier) {
        // A zero value reads as the "off" label, and other values print the raw number, e.g. tier
        // 2 gives "10".
        return SHARPS[tier] == 0 ? "关闭" : String.valueOf(SHARPS[tier]);
    }

    static String[] sharpNames() {
        String[] out = new String[SHARPS.length];
        for (int i = 0; i < out.length; i++) out[i] = sharpName(i);
        return out;
    }

    /**
     * 清晰度旋钮只在 GSR 2 模式下显示。
     */
    static boolean showsClarity(int modeIndex) {
        // An invalid index is first mapped to MODE_DEFAULT, so -1 counts as GSR 2 and shows the
        // knob.
        return clamp(modeIndex, MODE_NAMES.length, MODE_DEFAULT) == MODE_GSR2;
    }

    /**
     * 锐利度旋钮在 GSR 2 / FSR 1 / FSR 3.1 模式下显示，双线性时隐藏。
     */
    static boolean showsSharp(int modeIndex) {
        int m = clamp(modeIndex, MODE_NAMES.length, MODE_DEFAULT);
        // Of the four modes, only bilinear (index 2) returns false.
        return m == MODE_GSR2 || m == MODE_FSR1 || m == MODE_FSR3;
    }

    /**
     * 按升频模式给锐利度旋钮的标题。
     */
    static String sharpTitle(int modeIndex) {
        int m = clamp(modeIndex, MODE_NAMES.length, MODE_DEFAULT);
        if (m == MODE_FSR1) return "FSR 锐度";
        if (m == MODE_FSR3) return "锐利度";
        // GSR 2, and any invalid index through clamping, gets the temporal title.
        return "时域锐利度";
    }

    static int presentOf(int upscaler) {
        // Folds five upscaler choices onto three present paths: 0 goes to nearest, 1 and 3 go to
        // bilinear, and 2, 4 and any invalid index (through default 4) go to FSR.
        int u = clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT);
        if (u == 0) return PRESENT_NEAREST;
        if (u == 1 || u == 3) return PRESENT_BILINEAR;
        return PRESENT_FSR;
    }

    /**
     * 生成全部 DM_VK_* 行：模式、调校、升频出口，以及 DM_VK_FSR_SHARP。
     */
    static List<String> lines(int modeIndex, int clarityTier, int sharpTier, int upscaler,
            float fsrSharp) {
        int m = clamp(modeIndex, MODE_NAMES.length, MODE_DEFAULT);
        int p = presentOf(upscaler);
        ArrayList<String> out = new ArrayList<>();
        // The mode line comes first, then the tuning lines, then the present flags.
        out.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        // 调校
        out.addAll(lines(clarityTier, sharpTier));
        // 升频出口 —— DM_VK_FSR 跟 DM_VK_PRESENT_NEAREST 这俩 0/1 flag，由上面 PRESENT 档决定
        out.add("DM_VK_FSR=" + (p == PRESENT_FSR ? 1 : 0));
        // Written with float string conversion and no clamping, e.g. 0.5f becomes "0.5". It is
        // written for every present path.
        out.add("DM_VK_FSR_SHARP=" + fsrSharp);
        out.add("DM_VK_PRESENT_NEAREST=" + (p == PRESENT_NEAREST ? 1 : 0));
        return out;
    }

    static List<String> lines(int clarityTier, int sharpTier) {
        // An out-of-range sharpTier falls back to index 3, which is value 15.
        int sharp = SHARPS[clamp(sharpTier, SHARPS.length, SHARP_DEFAULT)];
        // Sharp 15 gives 15/30f = 0.5, written "0.50". Locale.ROOT keeps the decimal separator a
        // dot. The five-argument overload copies this fixed-size list into its own ArrayList.
        return Arrays.asList(
                "DM_VK_GSR2_CLARITY=" + clamp(clarityTier, CLARITY_NAMES.length,
                        CLARITY_DEFAULT),
                "DM_VK_DLSS_SHARP=" + sharp,
                // UI 档 0..30 映射到 0..1，按 %.2f 写出
                "DM_VK_FSR3_SHARP=" + String.format(Locale.ROOT, "%.2f", sharp / 30f));
    }

    /**
     * Any value outside [0, size) becomes fallback, which is returned unchecked. For example,
     * clamp(7, 5, 4) returns 4.
     */
    static int clamp(int value, int size, int fallback) {
        return value >= 0 && value < size ? value : fallback;
    }
}
