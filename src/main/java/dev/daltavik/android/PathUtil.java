package dev.daltavik.android;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/** The file path behind a picked document or folder of the phone's own storage. */
final class PathUtil {
    private PathUtil() {}

    private static final String EXTERNAL = "com.android.externalstorage.documents";

    /** A document URI's path; null when it is not on the phone's own storage. */
    static String documentToPath(Uri uri) {
        if (uri == null || !EXTERNAL.equals(uri.getAuthority())) return null;
        try {
            return idToPath(DocumentsContract.getDocumentId(uri));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A folder (tree) URI's path; null when it is not on the phone's own storage. */
    static String treeToPath(Uri uri) {
        if (uri == null || !EXTERNAL.equals(uri.getAuthority())) return null;
        try {
            return idToPath(DocumentsContract.getTreeDocumentId(uri));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "primary:Download/a" is Download/a on the primary storage. */
    private static String idToPath(String id) {
        if (id == null || !id.startsWith("primary:")) return null;
        String rest = id.substring("primary:".length());
        String root = Environment.getExternalStorageDirectory().getPath();
        return rest.isEmpty() ? root : root + "/" + rest;
    }
}
