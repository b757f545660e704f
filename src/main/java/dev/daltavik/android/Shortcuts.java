/*
 * Builds home-screen shortcuts for a single game and asks the launcher to pin them. The shortcut
 * id and the intent's title_id extra both come from the title id uppercased with Locale.ROOT, so
 * differently cased ids name one shortcut. pin checks launcher support, joins the id, labels,
 * letter icon and intent, then reports each failure with a toast. supported runs the same check,
 * letting a caller hide the option up front.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.util.Log;
import android.widget.Toast;

import java.util.Collections;
import java.util.Locale;

/** Home-screen shortcuts to individual games; a pinned shortcut opens
 *  {@code FrontendLaunch} carrying {@code title_id}. */
final class Shortcuts {
    private Shortcuts() {}

    static String id(Game game) {
        return "game-" + game.titleId.toUpperCase(java.util.Locale.ROOT);
    }

    static Intent intent(Context context, Game game) {
        return new Intent(Intent.ACTION_MAIN)
                .setClassName(context, FrontendLaunch.class.getName())
                .putExtra("title_id", game.titleId.toUpperCase(java.util.Locale.ROOT));
    }

    static boolean supported(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    static void pin(Context context, Game game) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            Toast.makeText(context, "当前桌面不支持固定快捷方式。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Names longer than 25 characters are cut for the short label.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, id(game))
                .setShortLabel(game.name.length() > 25
                        ? game.name.substring(0, 24) + "…" : game.name)
                .setLongLabel(game.name)
                .setIcon(icon(context, game.name))
                .setIntent(intent(context, game))
                .build();
        try {
            // A false return means the launcher declined. After a request goes through,
            // updateShortcuts refreshes the label and icon of a shortcut already pinned under the
            // same id.
            if (!manager.requestPinShortcut(shortcut, null)) {
                Toast.makeText(context, "桌面拒绝了该快捷方式。", Toast.LENGTH_LONG).show();
                return;
            }
            manager.updateShortcuts(Collections.singletonList(shortcut));
        } catch (RuntimeException e) {
            Log.w("daltavik", "快捷方式：固定 " + game.titleId + " 失败：" + e);
            Toast.makeText(context, "无法添加快捷方式：" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Letter tile: the name's first code point, uppercased, centred on the
     *  app colour; "?" for an empty name. */
    static Icon icon(Context context, String name) {
        Bitmap bitmap = Bitmap.createBitmap(432, 432, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.bn_banana));
        String text = name == null ? "" : name.trim();
        // offsetByCodePoints takes a whole surrogate pair, so a letter outside the Basic
        // Multilingual Plane is never split. Uppercasing may turn it into more than one char.
        String letter = text.isEmpty() ? "?" : text.substring(
                0, text.offsetByCodePoints(0, 1)).toUpperCase(java.util.Locale.ROOT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getColor(R.color.bn_on_banana));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        // This is 36% of the 432-pixel tile, about 155.5 pixels.
        paint.setTextSize(432 * 0.36f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        // Text bounds are measured from the baseline, so exactCenterY is negative. For example,
        // bounds from -110 to 0 give -55, which puts the baseline at 216 + 55 = 271 and centres
        // the glyph vertically.
        canvas.drawText(letter, 432 / 2f,
                432 / 2f - bounds.exactCenterY(), paint);
        // Launchers mask adaptive bitmaps at the edges, so the letter is kept centred.
        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
