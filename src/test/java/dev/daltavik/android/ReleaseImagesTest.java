/*
 * Checks that ReleaseImages.load fetches a picture through the GitHub update source, scales it
 * down to a requested width and keeps its aspect ratio. A missing picture is reported as null, and
 * every callback arrives on the main looper. The test serves two generated PNGs by putting them in
 * a StandIn under pics/ and calling up() before any load. The load helper then blocks until the
 * callback has run.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseImagesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UpdateCheck.Source github = UpdateCheck.github(UpdateCheck.REPO);

    /**
     * Encodes a blank RGB image of w by h pixels as PNG bytes; only its size matters to the test.
     */
    static byte[] png(int w, int h) throws Exception {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Loads url and waits for the callback, which must come on the main thread. */
    private ReleaseImages.Pic load(String url, int width) throws Exception {
        // The test object itself marks "no callback yet", because null is a real result meaning
        // the picture is missing.
        var got = new AtomicReference<Object>(this);
        ReleaseImages.load(activity, url, github, width, pic -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.set(pic);
        });
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s. If the
        // callback never comes, the final cast of this test object to Pic throws
        // ClassCastException.
        for (int i = 0; i < 500 && got.get() == this; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (ReleaseImages.Pic) got.get();
    }

    @Test
    public void picturesAreScaledDownToTheWidthAndAMissingOneIsNull() throws Exception {
        try (var s = new StandIn()) {
            s.put("pics/wide.png", png(800, 400));
            s.put("pics/narrow.png", png(100, 50));
            s.up();
            // 800x400 loaded for width 400 is halved on both sides, giving 400x200, and the bitmap
            // itself is 400 wide.
            var wide = load("https://raw.githubusercontent.com/pics/wide.png", 400);
            assertEquals(400, wide.width);
            assertEquals(200, wide.height);
            assertEquals(400, wide.bitmap.getWidth());
            // A 100-pixel picture under a 400 limit keeps width 100: pictures are only scaled
            // down, never up.
            var narrow = load("https://raw.githubusercontent.com/pics/narrow.png", 400);
            assertEquals(100, narrow.width);
            assertNull(load("https://raw.githubusercontent.com/pics/missing.png", 400));
        }
    }
}
