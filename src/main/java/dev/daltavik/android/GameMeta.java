/*
 * Reads a game file's icon, version and publisher on a background thread and delivers them on the
 * main thread. Results are cached per source key, and a file with none of the three is cached as
 * null and never delivered.
 */
package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class GameMeta {

    // Access-ordered LRU cache holding at most 16 entries.
    @SuppressWarnings("serial")
    private static final Map<String, GameMeta> cache =
            new LinkedHashMap<String, GameMeta>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, GameMeta> eldest) {
                    return size() > 16;
                }
            };

    private static final Handler main = new Handler(Looper.getMainLooper());

    final Bitmap icon;
    final String version;
    final String publisher;

    private GameMeta(Bitmap icon, String version, String publisher) {
        this.icon = icon;
        this.version = version;
        this.publisher = publisher;
    }

    String line() {
        String line = (version != null ? version : "")
                + (version != null && publisher != null ? " · " : "")
                + (publisher != null ? publisher : "");
        // The separator appears only when both parts exist. When neither exists, null is returned
        // instead of an empty string.
        return line.isEmpty() ? null : line;
    }

    static void load(File nup, Consumer<GameMeta> then) {
        // Files that are neither recognized nor picked get no callback at all.
        if (!Nup.isNup(nup) && !Nup.picked(nup)) return;
        new Thread(() -> {
            GameMeta meta = read(nup);
            // The callback runs on the main looper and only for a non-null result.
            if (meta != null) main.post(() -> then.accept(meta));
        }, "nx-game-meta").start();
    }

    private static GameMeta read(File nup) {
        try {
            String key;
            try (Nup.Source source = Nup.source(nup)) {
                // The source is opened only to get the cache key and is closed before any parsing.
                key = source.key;
            }
            synchronized (cache) {
                // containsKey lets a cached null end the lookup without rereading the file. The
                // access-ordered get also changes the map, which is why it is synchronized.
                if (cache.containsKey(key)) return cache.get(key);
            }
            Nup.Meta meta = Nup.peek(nup).gameMeta();
            Bitmap icon = meta.icon != null
                    ? BitmapFactory.decodeByteArray(meta.icon, 0, meta.icon.length) : null;
            GameMeta built = icon == null && meta.version == null && meta.publisher == null
                    ? null : new GameMeta(icon, meta.version, meta.publisher);
            synchronized (cache) {
                cache.put(key, built);
            }
            return built;
        } catch (IOException | RuntimeException ignored) {
            // Failures are not cached, so a later load retries.
            return null;
        }
    }

}
