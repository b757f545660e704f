/*
 * Robolectric tests walk MainActivity from a readiness result through the driver dialog into one
 * repository's listing, which a StandIn serves. They then check which assets are listed, that
 * picking one installs and selects the driver, and what message appears when nothing answers.
 * setUp makes a fresh StandIn for each test. A test fills it with put and calls up before
 * openRepository, and close tears down the activity before the StandIn.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver dialog's "下载…" against the release stand-in: list a repository's zips, download one, install and select it. */
@RunWith(RobolectricTestRunner.class)
public class DriverFetchTest {
    /**
     * openRepository always clicks repository 0, so assets must be put under this first REPOS
     * row's path to be found.
     */
    private static final String REPO = DriverFetch.REPOS[0][0];
    private StandIn stand;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        stand = new StandIn();
    }

    @After
    public void close() throws Exception {
        // controller stays null when a test fails before openRepository builds the activity; the
        // guard keeps a NullPointerException from hiding that failure and lets stand.close still
        // run.
        if (controller != null) controller.pause().stop().destroy();
        stand.close();
    }

    /**
     * Builds an in-memory zip holding meta.json, which gives the driver name and library file, and
     * then the library bytes. The name "Turnip" comes back in the toast and as the installed
     * folder's name.
     */
    private static byte[] driverZip(String name, byte[] lib) throws Exception {
        var out = new ByteArrayOutputStream();
        try (var z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("meta.json"));
            z.write(("{\"name\":\"" + name + "\",\"driverVersion\":\"25.1.0\",\"vendor\":\"Mesa\","
                    + "\"libraryName\":\"libvulkan_freedreno.so\"}").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            z.write(lib);
        }
        return out.toByteArray();
    }


    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return String.valueOf(shadowOf(latest()).getTitle());
    }

    /** From the app's start, the readiness check's "fix the driver" opens the driver dialog; then "安装…", "下载…" and the first repository. */
    private void openRepository() {
        Home.phone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Feeds the activity the FIX_DRIVER result, which it answers by opening the driver dialog
        // checked on the next line.
        shadowOf(activity).callOnActivityResult(ReadinessActivity.REQUEST, ReadinessActivity.FIX_DRIVER, null);
        assertEquals("GPU 驱动（下次启动游戏时生效）", title());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialogs opened by clicks are posted to the main looper, so it is drained before latest()
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        var items = shadowOf(latest()).getItems();
        assertEquals("下载…", items[items.length - 1].toString());
        // "下载…" is the last item, as the assertion above confirms, so it is clicked by index
        // rather than position 0.
        shadowOf(latest()).clickOnItem(items.length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(latest()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadListsTheZipsOfTheReleasesAndInstallsAndSelectsOne() throws Exception {
        byte[] lib = "ELF turnip".getBytes(StandardCharsets.UTF_8);
        stand.put(REPO + "/v25.1.0/turnip-v25.1.0.zip", driverZip("Turnip", lib));
        stand.put(REPO + "/v25.1.0/notes.md", "新版".getBytes(StandardCharsets.UTF_8));
        stand.put(REPO + "/v25.1.0/build.log", "log".getBytes(StandardCharsets.UTF_8));
        // notes.md, build.log and this http-pointing .url asset are put beside the zip so the
        // listing can be shown to leave them out.
        stand.put(REPO + "/v25.1.0/mirror.zip.url", ("http://github.com/" + REPO + "/mirror.zip").getBytes());
        stand.put(REPO + "/v25.0.0/turnip-old.adpkg.zip", driverZip("", lib));
        // Starts serving only after every asset has been put, so the listing sees all five.
        stand.up();
        openRepository();
        // The listing arrives off the main thread, so this polls until the dialog title becomes
        // the repository name.
        Home.waitFor(() -> REPO.equals(title()));
        // Only the https .zip assets, newest release first.
        var items = shadowOf(latest()).getItems();
        assertEquals(2, items.length);
        assertTrue(items[0].toString().startsWith("v25.1.0\n  turnip-v25.1.0.zip（"));
        assertTrue(items[1].toString().startsWith("v25.0.0\n  turnip-old.adpkg.zip（"));

        shadowOf(latest()).clickOnItem(0);
        Home.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已安装并选用 Turnip (25.1.0)", ShadowToast.getTextOfLatestToast());
        var chosen = GpuDriver.selected(activity);
        assertEquals("Turnip", chosen.dir.getName());
        assertArrayEquals(lib, Files.readAllBytes(new File(chosen.dir, "libvulkan_freedreno.so").toPath()));
        // The driver dialog comes back with the new driver checked.
        assertEquals("GPU 驱动（下次启动游戏时生效）", title());
        // After installing, the driver dialog reopens with the new driver checked at list position
        // 1.
        assertEquals(1, latest().getListView().getCheckedItemPosition());
        // Download files named with the "driver-" prefix in the cache must be removed once the
        // install finishes.
        assertEquals(0, activity.getCacheDir().listFiles((d, n) -> n.startsWith("driver-")).length);
    }

    @Test
    public void withoutNetworkTheListSaysSo() throws Exception {
        // stand.up is never called here, so the listing request cannot connect and only a toast
        // results.
        openRepository();
        Home.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(REPO + ": 无网络（无法连接 GitHub）", ShadowToast.getTextOfLatestToast());
    }
}
