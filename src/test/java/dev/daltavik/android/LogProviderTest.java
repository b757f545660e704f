/*
 * Checks the log provider as any caller of the app's ContentResolver sees it. Files are written
 * straight into LogProvider.dir and then reached only through URIs under its authority, either the
 * ones LogProvider.uri builds or hand-made ones. The first test reads a log's name, size and
 * bytes. The second checks that a write mode, a name not ending in .log and a path climbing out of
 * the folder are all refused.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Writes the text as UTF-8 into the log folder under this name, replacing any earlier file,
     * and returns the file so a test can build its URI.
     */
    private File log(String name, String text) throws Exception {
        File f = new File(LogProvider.dir(context), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test public void servesALogReadOnly() throws Exception {
        File f = log("0100-run.log", "[dm] hello\n");
        Uri uri = LogProvider.uri(f);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0100-run.log", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // "[dm] hello\n" is 4 + 1 + 5 + 1 = 11 UTF-8 bytes, so the size column must read 11.
            assertEquals(11, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("[dm] hello\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(f, LogProvider.newest(context));
    }

    @Test public void refusesWritesOtherNamesAndFilesOutsideTheLogFolder() throws Exception {
        File f = log("0100-run.log", "x");
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(LogProvider.uri(f), "rw"));
        log("notes.txt", "secret");
        Uri notLog = Uri.parse("content://" + LogProvider.AUTHORITY + "/notes.txt");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(notLog));
        assertNull(resolver.query(notLog, null, null, null, null));
        // Uri.encode turns the slash into %2F, so "../x.log" arrives as a single path segment that
        // still ends in .log; the provider must refuse it all the same.
        Uri outside = Uri.parse("content://" + LogProvider.AUTHORITY + "/" + Uri.encode("../x.log"));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
    }
}
