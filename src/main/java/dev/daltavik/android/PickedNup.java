package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A .nup picked with the system file picker and used in place, without a copy and without
 * all-files access. The library lists it under a path of its own in the app's storage
 * (picked/&lt;file name&gt;, never written); the {@link Nup#opener} hook serves that path from the
 * picked URI through the content resolver.
 */
final class PickedNup {
    private PickedNup() {}

    /** The picked file can no longer be opened: moved, deleted, or its grant is gone. */
    static final class Lost extends IOException {
        Lost(String message, Throwable cause) { super(message, cause); }
    }

    /** The context the hook was set for; a new application context sets it again. */
    private static Context hooked;

    private static SharedPreferences prefs(Context c) { return Prefs.open(c, "picked_nup"); }

    /** Sets the {@link Nup#opener} hook for this process. */
    static synchronized void hook(Context c) {
        Context app = c.getApplicationContext();
        if (hooked == app) return;
        hooked = app;
        Nup.opener = new Nup.Opener() {
            @Override public boolean owns(File selection) { return uriOf(app, selection) != null; }

            @Override public Nup.Source open(File selection) throws IOException {
                String uri = uriOf(app, selection);
                ParcelFileDescriptor fd;
                try {
                    fd = app.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
                } catch (IOException | SecurityException | IllegalArgumentException e) {
                    throw new Lost(GameFile.goneText(selection.getName()), e);
                }
                if (fd == null) throw new Lost(GameFile.goneText(selection.getName()), null);
                FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                FileChannel ch = in.getChannel();
                long size = ch.size();
                return new Nup.Source(ch, size, uri + "|" + size, in);
            }
        };
    }

    /** Where the library lists a picked file of this name. */
    static File pathOf(Context c, String name) {
        return new File(new File(AppStorage.root(c), "picked"), name);
    }

    /** Remembers a picked URI under its file name and returns the path the library lists it under. */
    static File remember(Context c, Uri uri, String name) {
        hook(c);
        File f = pathOf(c, name);
        // The folder exists so that the free space beside the file can be measured.
        f.getParentFile().mkdirs();
        prefs(c).edit().putString(f.getPath(), uri.toString()).commit();
        return f;
    }

    static void forget(Context c, File f) {
        prefs(c).edit().remove(f.getPath()).commit();
    }

    /** The picked URI of this library path, or null when it is not a picked file. */
    static String uriOf(Context c, File f) {
        hook(c);
        return prefs(c).getString(f.getPath(), null);
    }

    static boolean is(Context c, String gameDir) {
        return gameDir != null && uriOf(c, new File(gameDir)) != null;
    }

    /** The library game of the picked file with this name, or null. */
    static Game byName(Context c, String name) {
        for (Game g : Game.load(c))
            if (is(c, g.gameDir) && new File(g.gameDir).getName().equals(name)) return g;
        return null;
    }

    /** Why the picked file can't be used (to be picked again), or null when it opens. */
    static String problem(Context c, File f) {
        if (uriOf(c, f) == null) return null;
        try {
            Nup.opener.open(f).close();
            return null;
        } catch (IOException e) {
            return e instanceof Lost ? e.getMessage() : f.getName() + " 无法使用：" + e.getMessage();
        }
    }
}
