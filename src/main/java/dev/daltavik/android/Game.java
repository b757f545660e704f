package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A game the user added: title id, display name, the game file and where its pack lives. */
final class Game implements GameList.View {
    /**
     * Content keys, indexed by the ident built in key(). Entries are never evicted. The map is
     * guarded by its own monitor, separate from the list lock.
     */
    private static final Map<String, String> keys = new HashMap<>();

    final String titleId, name, gameDir, packDir;   // gameDir is the .nup file or game folder for packDir
    /**
     * A value of 0 is left out of the JSON, and fromJson reads a missing value back as 0.
     */
    final long used;            // newest play, ms since epoch (0 if never played)

    Game(String titleId, String name, String gameDir, String packDir) {
        this(titleId, name, gameDir, packDir, 0);
    }

    Game(String titleId, String name, String gameDir, String packDir, long used) {
        this.titleId = titleId;
        this.name = name;
        this.gameDir = gameDir;
        this.packDir = packDir;
        this.used = used;
    }

    @Override public String titleId() { return titleId; }

    @Override public String gameDir() { return gameDir; }

    @Override public long used() { return used; }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("title_id", titleId).put("name", name).put("game", gameDir).put("pack", packDir);
        if (used > 0) o.put("used", used);
        return o;
    }

    static Game fromJson(JSONObject o) throws JSONException {
        return new Game(o.getString("title_id"), o.getString("name"),
                o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context c) { return Prefs.open(c, "games"); }

    static List<Game> load(Context c) {
        List<Game> games = new ArrayList<>();
        synchronized (Game.class) {
            try {
                // fromJson throws on a missing field, so a bad entry is skipped and reading goes on
                // with the entries after it.
                JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    try { games.add(fromJson(a.getJSONObject(i))); }
                    catch (JSONException skipped) {}
                }
            } catch (JSONException ignored) {}   // a malformed list keeps the entries read before it
        }
        return games;
    }

    /** Writes serialize on the class so concurrent edits do not interleave. */
    static void save(Context c, List<Game> games) {
        JSONArray a = new JSONArray();
        try { for (Game g : games) a.put(g.toJson()); }
        catch (JSONException neverFromOurData) { throw new IllegalStateException(neverFromOurData); }
        synchronized (Game.class) {
            // commit writes synchronously while the lock is held, so the next load sees this list.
            prefs(c).edit().putString("list", a.toString()).commit();
        }
    }

    /**
     * The content key of a game file, cached by its canonical path, title id, size and modification time.
     */
    static String key(String gameDir, String titleId) {
        File source = new File(gameDir);
        // Size and modification time in the ident make an edited file get a new key. For example,
        // a file growing from 4096 to 8192 bytes misses the cache.
        String ident = GameList.canon(gameDir) + "|" + titleId + "|" + source.length() + "|" + source.lastModified();
        synchronized (keys) { if (keys.containsKey(ident)) return keys.get(ident); }
        // The key is computed outside the lock, so two threads may both compute it for the same
        // ident. The later put wins.
        String key = BuildCheck.gameKey(source, titleId);
        synchronized (keys) { keys.put(ident, key); }
        return key;
    }

    /** The content key of a stored copy's source (cached): the key it would have been added under. */
    static String key(Game g) { return key(g.gameDir, g.titleId); }

    /**
     * Adds a game, replacing entries that match it and any whose game path is in {@code absorb}. The new entry
     * keeps the newest play time of the entries it replaces.
     */
    static Game put(Context c, Game g, List<String> absorb) {
        // These calls warm the cache, so the Game::key lookups made by GameList.matches under the
        // lock can hit it instead of reading files.
        String key = key(g);
        for (Game loaded : load(c)) {               // no file access under the write lock
            if (loaded.titleId.equalsIgnoreCase(g.titleId)) key(loaded);
        }
        synchronized (Game.class) {
            // The list is reloaded under the lock so that edits made during the warm-up are kept.
            List<Game> games = load(c);
            List<Integer> replaced = GameList.matches(games, g.titleId, g.gameDir, key, Game::key);
            long used = g.used;
            // The new entry keeps the newest play time. With g.used 0 and replaced entries at 500
            // and 900, it stores 900.
            for (int i : replaced) used = Math.max(used, games.get(i).used);
            List<Game> kept = new ArrayList<>();
            int insertAt = -1;
            // Replaced entries leave their position free for g, so a file copy takes its current source's
            // place instead of sending it to the end.
            for (int i = 0; i < games.size(); i++) {
                Game existing = games.get(i);
                boolean drop = replaced.contains(i) || (absorb != null && absorb.contains(existing.gameDir));
                // insertAt is the first dropped entry's index in kept. For [A, B, C] with B
                // replaced, kept is [A, C] and g goes to index 1, giving [A, g, C].
                if (drop && insertAt < 0) insertAt = kept.size();
                if (!drop) kept.add(existing);
            }
            Game stored = new Game(g.titleId, g.name, g.gameDir, g.packDir, used);
            if (insertAt < 0) kept.add(stored);
            else kept.add(insertAt, stored);
            save(c, kept);
            return stored;
        }
    }

    static Game put(Context c, Game g) { return put(c, g, null); }

    /**
     * Records a launch on the entries for this game and pack, re-reading the list under the lock so an entry
     * removed meanwhile stays removed.
     */
    static void touch(Context c, Game launched) {
        synchronized (Game.class) {
            List<Game> games = load(c);
            for (int i = 0; i < games.size(); i++) {
                Game g = games.get(i);
                // Every entry with exactly this game and pack path is stamped. When none match,
                // the list is saved unchanged.
                if (g.gameDir.equals(launched.gameDir) && g.packDir.equals(launched.packDir)) {
                    games.set(i, new Game(g.titleId, g.name, g.gameDir, g.packDir, System.currentTimeMillis()));
                }
            }
            save(c, games);
        }
    }

    /**
     * Merges duplicate library entries and reports whether the list changed. Gives up when memory runs out or
     * when the stored list changed in the meantime.
     */
    static boolean collapse(Context c) {
        List<Game> games = load(c);
        List<Game> deduped;
        // Merging runs outside the lock because Game::key and Game::ready may read files.
        try { deduped = GameList.collapse(games, Game::key, Game::ready); }
        catch (OutOfMemoryError e) {
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: " + e.getMessage());
            return false;
        }
        if (deduped.size() == games.size()) return false;
        synchronized (Game.class) {
            // Give up if the list changed since it was read, so no newer edit is lost.
            if (!sameList(load(c), games)) return false;
            save(c, deduped);
        }
        // contains uses identity, since Game does not override equals. The entries logged are the
        // loaded instances that were not carried into the result.
        for (Game g : games) if (!deduped.contains(g)) Log.i("daltavik",
                "首页：重复条目已合并：" + g.titleId + " " + g.gameDir
                        + "（包 " + g.packDir + "）；未删除任何内容");
        return true;
    }

    /**
     * Order, both paths and the title id are compared; name and play time are not.
     */
    private static boolean sameList(List<Game> a, List<Game> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                    || !x.titleId.equals(y.titleId)) return false;
        }
        return true;
    }

    /** May this card be launched? The pack must be complete, build against the game file, and have a usable library. */
    static boolean ready(Game g) {
        try {
            Pack p = Pack.read(new File(g.packDir));
            if (p.titleId.equalsIgnoreCase(g.titleId) && p.unfinishedModule() == null
                    && BuildCheck.build(p, new File(g.gameDir)).ok()) {
                File pack = new File(g.packDir);
                return Pack.libraryProblem(pack, g.titleId) == null
                        || Pack.playableLibrary(pack, g.titleId) != null
                        || Pack.legacyLibrary(pack, g.titleId) != null;
            }
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
        return false;
    }
}
