/*
 * Exposes log files from a logs folder under the app's external files directory through content
 * URIs. uri builds a URI for a file, and file maps a URI back to a file in that folder; openFile
 * and query both use it. newest picks the most recently modified .log file, optionally limited to
 * one package prefix. Only reads are served, and the write methods throw.
 */
package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

/** Read-only access to the app's log directory. */
public final class LogProvider extends ContentProvider {
    static final String AUTHORITY = "dev.bananative.android.logs";
    static final String DIGEST = ".digest.txt";

    static File dir(Context context) {
        // mkdirs runs on every call and its result is ignored, so callers get the folder path
        // whether or not it could be created.
        File d = new File(context.getExternalFilesDir(null), "logs");
        d.mkdirs(); return d;
    }

    static File newest(Context ctx) {
        return newest(ctx, null);
    }

    static File newest(Context ctx, String package_) {
        // With a package, only names starting with that package plus a dash count, so "a.b" does
        // not match files of "a.bc".
        File[] files = dir(ctx).listFiles((d, name) -> name.endsWith(".log")
                && (package_ == null || name.startsWith(package_ + "-")));
        // listFiles gives null when the folder cannot be listed. Both that and no match return
        // null, so the get below always has a value.
        if (files == null || files.length == 0) return null;
        return Arrays.stream(files)
                .max(Comparator.comparingLong(File::lastModified)).get();
    }

    static Uri uri(File f) {
        // The file name is encoded as a single path segment.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Only a single name directly inside the log folder, ending in .log or DIGEST, is
        // accepted. Anything else, including a missing or non-regular file, becomes a
        // FileNotFoundException.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/")
                || !(name.endsWith(".log") || name.endsWith(DIGEST)))
            throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain r, such as w or rw, is refused before the file is looked up.
        if (!"r".equals(mode)) throw new SecurityException("日志为只读");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        // Unknown or rejected URIs give a null cursor. Projection, selection and sort are ignored,
        // and the one row carries the name and byte size.
        File f; try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }
    /**
     * Insert, delete and update all throw, keeping the provider read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
