package dev.daltavik.android;

/**
 * Notice for partial draw skips. Presentation-only: maps a skip report like
 * "7 mesh draws without..." to plain language and names ready-made fixes.
 */
final class SkipNotice {

    private SkipNotice() {}

    /** Percent (1..100) from skip text like "7 mesh draws without..."; 0 =
     *  unknown or out of the notify range. */
    static int percent(String text) {
        if (text == null) return 0;
        String t = text.trim();
        int sp = t.indexOf(' ');
        try {
            // The number is the text before the first space, or the whole text when there is none,
            // so "7 mesh..." gives 7.
            int p = Integer.parseInt(sp >= 0 ? t.substring(0, sp) : t);
            // 0 and values above 100 collapse to 0, the same as unparseable text.
            return p >= 1 && p <= 100 ? p : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Cause words after "NN ", trimmed; empty when unknown. */
    static String causes(String text) {
        if (text == null) return "";
        String t = text.trim();
        int sp = t.indexOf(' ');
        // Without a space there are no cause words. The extra trim absorbs repeated spaces after
        // the number.
        return sp < 0 ? "" : t.substring(sp + 1).trim();
    }

    /** True when the skipped draws are mesh draws skipped for lack of
     *  VK_EXT_mesh_shader. */
    static boolean noMesh(String text) {
        // A prefix match, so further cause words may follow.
        return causes(text).startsWith("mesh draws without VK_EXT_mesh_shader");
    }

    /** Notice for the no-mesh-shader case: explain that a GPU without mesh shading
     *  loses this many draws, and that swapping driver may not bring them back. */
    static String textNoMesh(int pct) {
        return "This GPU has no mesh shading, so some models are missing from the picture ("
                + pct + " % of draws skipped). Another GPU driver may not change this.";
    }

    /** Notice text. {@code drvName} is the friendly name of the driver in effect. */
    static String text(int pct, String drvName) {
        // A null or empty driver name is shown as "系统".
        return "Part of the picture is not drawn on this GPU driver ("
                + pct + " % of draws skipped). Another driver may draw it:"
                + " Settings › GPU driver, or this game's Game settings."
                + " Driver now: "
                + (drvName == null || drvName.isEmpty() ? "系统" : drvName) + ".";
    }
}
