package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {
    static final String EXT = "com.android.externalstorage.documents";

    @Test
    public void pickedUrisOfThePhonesStorageBecomePaths() {
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(root + "/Download/g.nup",
            PathUtil.documentToPath(DocumentsContract.buildDocumentUri(EXT, "primary:Download/g.nup")));
        Uri tree = DocumentsContract.buildTreeDocumentUri(EXT, "primary:Games/dump");
        assertEquals(root + "/Games/dump", PathUtil.treeToPath(tree));
        assertEquals(root, PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri(EXT, "primary:")));
        // A document picked inside a tree is its own path.
        assertEquals(root + "/Games/dump/a.zip", PathUtil.documentToPath(
            DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Games/dump/a.zip")));
        // A memory card, the downloads list and a non-document URI have no path here.
        assertNull(PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri(EXT, "1234-5678:Games")));
        assertNull(PathUtil.documentToPath(
            DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
        assertNull(PathUtil.documentToPath(Uri.parse("content://" + EXT + "/root/primary")));
    }

    @Test
    public void pictureRectFitsStretchesScalesAndPlaces() {
        // A 16:9 picture on a 20:9 screen: full height, 80 % wide, centred.
        assertArrayEquals(new float[] {0.1f, 0f, 0.8f, 1f},
            PictureFit.rect(2000, 900, 0.5f, 0.5f, false, 100, 16f / 9f), 1e-4f);
        // On a 4:3 screen it fills the width instead, placed at the top.
        assertArrayEquals(new float[] {0f, 0f, 1f, 0.75f},
            PictureFit.rect(1200, 900, 0.5f, 0f, false, 100, 16f / 9f), 1e-4f);
        // Stretched at 50 %, at the bottom right.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 0.5f},
            PictureFit.rect(2000, 900, 1f, 1f, true, 50, 16f / 9f), 1e-4f);
        assertEquals(100, PictureFit.sizeOfStep(PictureFit.steps()));
        assertEquals(PictureFit.steps(), PictureFit.stepOfSize(PictureFit.size(250)));
    }

    @Test
    public void padStepsThePanel() {
        assertEquals(2, PadPanel.ofKey(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, PadPanel.ofKey(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(4, PadPanel.stick(0.9f, 0.2f, 0));
        assertEquals(1, PadPanel.stick(0.1f, -0.7f, 0));
        assertEquals(0, PadPanel.stick(0.4f, 0f, 0));
        // A held direction stays while the stick eases back, not once it is let go.
        assertEquals(4, PadPanel.stick(0.4f, 0f, 4));
        assertEquals(0, PadPanel.stick(0.1f, 0f, 4));
        // Tabs stop at both ends; radio steps skip what cannot be used.
        assertEquals(0, PadPanel.tab(0, -1, 4));
        assertEquals(3, PadPanel.tab(3, 1, 4));
        boolean[] usable = {true, false, true, false};
        assertEquals(2, PadPanel.step(usable, 0, 1));
        assertEquals(2, PadPanel.step(usable, 2, 1));
        assertEquals(0, PadPanel.step(usable, 2, -1));
    }

    @Test
    public void runningPidOnlyForThisTitlesPendingRun() {
        Map<String, String> rec = ExitNotice.parse("v=1\ntitle=0400486024DEC000\npid=4321\nstate=running\n");
        assertEquals(4321, ExitNotice.runningPid(rec, "0400486024DEC000"));
        assertEquals(-1, ExitNotice.runningPid(rec, "04007EF01F8AE000"));
        assertEquals(-1, ExitNotice.runningPid(rec, null));
        Map<String, String> stopped = new HashMap<>(rec);
        stopped.put("state", "stopped");
        assertEquals(-1, ExitNotice.runningPid(stopped, "0400486024DEC000"));
        assertEquals(-1, ExitNotice.runningPid(ExitNotice.parse(null), "0400486024DEC000"));
    }
}
