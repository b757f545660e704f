package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone the app starts on in the release tests, and waiting for work off the main thread. */
final class Home {
    private Home() {}

    /**
     * The phone: a primary storage (all-files access granted unless a test takes it away), room to
     * prepare, the preparation service not running, and a file provider to pick from. Returns the
     * primary storage.
     */
    static File phone() {
        Application app = RuntimeEnvironment.getApplication();
        File phone = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir(phone.getPath());
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 22, 1 << 22);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PackService.class));
        MainActivityTest.Picks.root = new File(app.getCacheDir(), "picks");
        Robolectric.buildContentProvider(MainActivityTest.Picks.class).create(MainActivityTest.Picks.AUTHORITY);
        return phone;
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Assert.assertTrue("timed out", done.getAsBoolean());
    }
}
