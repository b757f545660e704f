package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/** App-specific storage: the external files directory, else the internal one. */
final class AppStorage {
    private AppStorage() {
    }

    static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null when shared storage is unavailable, so the internal
        // directory is the fallback.
        return external != null ? external : context.getFilesDir();
    }

    static File save(Context context, String name) {
        return new File(root(context), "saves/" + name);
    }

    static File packs(Context context) {
        return new File(root(context), "packs");
    }

    /** A pack's directory, passed through {@link PackZip#recover} before it is returned. */
    static File pack(Context context, String name) {
        File directory = new File(packs(context), name);
        // Recovery runs on every lookup, before the caller touches the directory.
        PackZip.recover(directory);
        return directory;
    }
}
