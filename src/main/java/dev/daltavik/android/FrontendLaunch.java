package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts a game that a frontend sent, or opens the home screen when it cannot be played directly.
 */
public final class FrontendLaunch extends Activity {

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // A recreated activity must not replay the launch intent.
        if (saved != null) { finish(); return; }

        Intent intent = getIntent();
        String titleId = Frontend.titleId(intent.getStringExtra("title_id"));
        // A title id in the intent skips the picked-game lookup. A game found from the intent
        // itself launches before the all-files check, because it is already a library entry.
        Game chosen = titleId == null ? pickedGame(intent) : null;
        if (chosen != null) { byGame(chosen); return; }

        // Without all-files access only games copied into app storage can be reached.
        boolean needsAccess = !Environment.isExternalStorageManager()
                && !copiedGame(titleId);
        // When all-files access is missing, the launch continues only if the title id names a
        // library copy inside app storage. A null title id never passes this check.
        if (needsAccess) {
            Toast.makeText(this, "请为以下应用开启「所有文件访问权限」："
                    + getString(R.string.app_name) + " 中添加，然后重新启动游戏。",
                    Toast.LENGTH_LONG).show();
            home(null);
            return;
        }

        // From here on either all-files access is granted or the title id has a copy in app
        // storage.
        if (titleId != null) { byTitleId(titleId); return; }

        String path = pathOf(intent);
        if (path == null) {
            fail(intent.getData() != null
                    ? "前端发送了 " + intent.getData() + "，它不是本机存储中应用可读取路径上的文件。请让前端"
                            + "发送文件路径，或发送手机自身存储的 SAF 存储 URI。"
                    : "前端没有发送游戏：请把 .nup（或游戏文件夹）作为 intent 的 data 发送，或把路径放进"
                            + "额外参数 “game”。");
            return;
        }
        File picked = new File(Frontend.normal(path));
        // The file name must end in a lowercase ".nup".
        if (Nup.wrongCase(picked)) {
            fail(picked.getName() + "：请把文件名改成以 “.nup” 结尾（小写）；游戏与工具只认这个名称。");
            return;
        }
        if (!picked.exists()) { fail(picked + " 不存在（前端发送的是 " + path + ")."); return; }
        if (!picked.canRead()) {
            fail(picked + " 无法读取。请确认已开启「所有文件访问权限」。");
            return;
        }

        // All filesystem, pack, and game-library reads stay off the main thread.
        new Thread(() -> {
            String tid = null;
            String failure = null;
            try { tid = Pack.titleIdOf(picked); }
            catch (IOException e) { failure = e.getMessage(); }
            // A null game with no failure means the file is readable but not playable yet. The
            // home screen then gets the file instead of an error dialog.
            final Game ready = failure == null ? ready(picked, tid) : null;
            final String error = failure;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (error != null) fail(error);
                else if (ready != null) play(ready);
                else home(picked);
            });
        }, "nx-frontend").start();
    }

    /**
     * Content URIs are matched against each library entry's picked URI. Other intents fall back to
     * a lookup by file name, but only when the path is not directly readable with all-files
     * access. A readable path returns null and takes the normal path flow.
     */
    private Game pickedGame(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "content".equalsIgnoreCase(data.getScheme())) {
            for (Game game : Game.load(this)) {
                if (data.toString().equals(PickedNup.uriOf(this, new File(game.gameDir)))) return game;
            }
        }
        String path = pathOf(intent);
        // With no usable path, the URI's last segment still gives a file name to match a picked
        // copy by.
        if (path == null && data != null) path = data.getLastPathSegment();
        if (path == null) return null;
        File picked = new File(Frontend.normal(path));
        if (Environment.isExternalStorageManager() && picked.canRead()) return null;
        return PickedNup.byName(this, picked.getName());
    }

    /**
     * Title ids are compared case-sensitively here, unlike in byTitleId.
     */
    private boolean copiedGame(String titleId) {
        if (titleId == null) return false;
        for (Game game : Game.load(this)) {
            if (game.titleId.equals(titleId)
                    && CopyPlan.inApp(AppStorage.root(this), game.gameDir)) {
                return true;
            }
        }
        return false;
    }

    /** The path the intent carries: a {@code file} URI, a content URI that resolves to a path, or an absolute path in the "game" extra. */
    private String pathOf(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            if ("file".equalsIgnoreCase(data.getScheme())) return Frontend.fileUri(data.toString());
            if ("content".equalsIgnoreCase(data.getScheme())) {
                String document = PathUtil.documentToPath(data);
                if (document != null) return document;
                // A path embedded in a content URI counts only if it already exists.
                String embedded = Frontend.embeddedPath(data.getPath());
                return embedded != null && new File(Frontend.normal(embedded)).exists() ? embedded : null;
            }
            return null;
        }
        String extra = intent.getStringExtra("game");
        // Only absolute paths are accepted, so a relative "game" extra counts as no path.
        return extra != null && extra.startsWith("/") ? extra : null;
    }

    /** The saved entry for this file when its pack is ready, else a newly saved entry for it; null when it cannot be played. */
    private Game ready(File browsed, String titleId) {
        // Every check below returns null rather than throwing, so the caller cannot tell which one
        // refused.
        if (Profile.missing(titleId, "此游戏") != null) return null;
        // An existing copy is trusted only if its pack is ready; the record alone is not enough.
        List<Game> games = Game.load(this);
        List<Integer> matches = GameList.matches(games, titleId, browsed.getPath(),
                Game.key(browsed.getPath(), titleId), Game::key);
        // When several entries match, the first in list order is used.
        Game stored = matches.isEmpty() ? null : games.get(matches.get(0));
        File packDir = stored != null ? new File(stored.packDir)
                : Folders.packFor(this, browsed, titleId);
        // A null pack folder means neither a stored entry nor a folder lookup produced one.
        if (packDir == null || SaveUi.busy(titleId)) return null;
        Pack pack;
        try {
            pack = Pack.read(packDir);
            if (!pack.titleId.equalsIgnoreCase(titleId)) return null;
            // A .nup file must resolve to a romfs path; a game folder must resolve to a romfs.
            if (Nup.isNup(browsed)) {
                if (pack.romfsPath(browsed) == null) return null;
            } else if (pack.romfs(browsed) == null) {
                return null;
            }
        } catch (IOException e) { return null; }
        if (PackCheck.blocking(this, pack, browsed) != null) return null;
        if (Pack.libraryProblem(packDir, titleId) != null) return null;
        if (stored != null) return stored;                  // reuse the recorded library copy
        // An empty pack name falls back to the title id as the display name.
        return Game.put(this, new Game(titleId, pack.name.isEmpty() ? titleId : pack.name,
                browsed.getPath(), packDir.getPath()));
    }

    /** Launches the library game with this title ID, or explains that none is there. */
    private void byTitleId(String titleId) {
        // Title ids match case-insensitively, and the first matching entry wins.
        for (Game game : Game.load(this)) {
            if (!game.titleId.equalsIgnoreCase(titleId)) continue;
            byGame(game);
            return;
        }
        fail("没有标题 ID 为 " + titleId + " 在主界面上。请在 " + getString(R.string.app_name)
                + " 优先，或改为发送游戏文件。");
    }

    /** A known library game: ready means exactly {@link #ready(File, String)}. */
    private void byGame(Game game) {
        File gameDir = new File(game.gameDir);
        new Thread(() -> {
            // A picked .nup that reports a problem goes straight to the home screen, and its pack
            // is not read.
            Game ready = PickedNup.is(this, game.gameDir)
                    && PickedNup.problem(this, gameDir) != null ? null
                    : ready(gameDir, game.titleId);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (ready != null) play(ready);
                else home(gameDir);
            });
        }, "nx-frontend").start();
    }

    private void play(Game game) {
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", game.titleId)
                .putExtra("name", game.name)
                .putExtra("game", game.gameDir)
                .putExtra("pack", game.packDir)
                .putExtra("frontend", true));
        // Finishing right after starting means this activity leaves no screen of its own behind.
        finish();
    }

    private void home(File browsed) {
        Intent home = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (browsed != null) home.putExtra("frontend_game", browsed.getPath());
        startActivity(home);
        finish();
    }

    private void fail(String message) {
        // Dismissing the dialog finishes the activity, so every failure ends the launch.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("无法启动游戏").setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
