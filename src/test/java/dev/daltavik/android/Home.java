package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone the app starts on in the release tests, and waiting for work off the main thread. */
final class Home {
    private Home() {}

    /** A primary storage with room to spare; the preparation service is not running. */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 22, 1 << 22);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PackService.class));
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
