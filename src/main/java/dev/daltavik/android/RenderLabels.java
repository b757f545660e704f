/*
 * Reads the render-options titles, notes and the upscale and graphics option arrays once from the
 * app's resources, then hands them to Profile's label builders so callers need no Context
 * afterwards.
 */
package dev.daltavik.android;

import android.content.Context;

/** Render-options labels read from the string resources. */
final class RenderLabels {
    final String resTitle, upscaleTitle, gfxTitle, height, original, heavy, restartNote;
    final String[] upscale, gfx;

    RenderLabels(Context c) {
        resTitle = c.getString(R.string.render_res_title);
        upscaleTitle = c.getString(R.string.render_upscale_title);
        gfxTitle = c.getString(R.string.render_gfx_title);
        height = c.getString(R.string.render_res_height);
        original = c.getString(R.string.render_res_original);
        heavy = c.getString(R.string.render_heavy);
        restartNote = c.getString(R.string.render_restart_note);
        upscale = c.getResources().getStringArray(R.array.render_upscale);
        gfx = c.getResources().getStringArray(R.array.render_gfx);
    }

    /**
     * Passes the cached height, original and heavy strings to the profile's own output-label
     * builder for the raw setting.
     */
    String out(Profile p, String raw) {
        return p.renderOutLabel(raw, height, original, heavy);
    }

    String pct(int v) {
        return Profile.renderPctLabel(v, upscale, heavy);
    }
}
