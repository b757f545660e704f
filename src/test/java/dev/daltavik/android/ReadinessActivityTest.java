/*
 * Robolectric tests of the readiness screen and of its static game-file check. The @Before step
 * makes the phone a 16 GiB, 64-bit ARM device whose primary storage is mounted. The first test
 * saves one game, starts the activity, and waits with settle until the "正在检查…" text is gone. It
 * then checks the verdict, the section titles, the shared and copied report, and a rerun. find
 * walks the decor view tree for a TextView with an exact text, and settle depends on it. The
 * second test calls gameFiles directly for a missing path, a folder without main.npdm and a file
 * that cannot be used, and expects FAIL with a matching message each time.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadinessActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 16 GiB arm64 phone whose primary storage the app may read. */
    @Before public void phone() {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 16L << 30 is 17179869184 bytes, exactly 16 GiB, which the shared report later shows as
        // "ram_gib=16.0"; available memory is set to half of that.
        mem.totalMem = 16L << 30;
        mem.availMem = 8L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        // Overriding the static ABI list is what makes the phone line of the report read "64 位
        // ARM".
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[]{"arm64-v8a"});
        // Registering the primary external directory lets the screen treat primary storage as
        // present and readable.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, the first child
     * subtree with a match wins, and null means no TextView anywhere has exactly that text.
     */
    private static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    private static TextView find(ReadinessActivity a, String s) {
        return find(a.getWindow().getDecorView(), s);
    }

    /** Runs the main looper until the check's thread has posted its result. */
    private static void settle(ReadinessActivity a) throws Exception {
        // Polls at most 250 times with 20 ms sleeps, about 5 s in all. Idling the main looper
        // after each sleep runs whatever the check's thread has posted. On timeout it returns
        // without error, so the asserts that follow are what fail.
        for (int i = 0; i < 250 && find(a, "正在检查…") != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void checksThePhoneTheEngineAndEachGameAndSharesTheReport() throws Exception {
        // Pokopia (no requirements of its own) as a readable folder in the app's storage.
        File dump = new File(AppStorage.root(app), "pokopia");
        // main.npdm is placed under exefs/ inside the game folder, one of the three places the
        // missing-npdm message lists.
        new File(dump, "exefs").mkdirs();
        Files.write(new File(dump, "exefs/main.npdm").toPath(), new byte[]{'M', 'E', 'T', 'A'});
        Game.save(app, List.of(new Game("0400A3A01EE4C000", "Pokopia", dump.getPath(), dump.getPath())));

        // setup() runs the activity through create, start and resume, which starts the check's
        // thread.
        ReadinessActivity a = Robolectric.buildActivity(ReadinessActivity.class).setup().get();
        settle(a);

        // The engine reports no geometry shaders or BC textures: two games cannot run.
        assertNotNull(find(a, "未就绪"));
        assertNotNull(find(a, "2 个游戏缺少 它需要什么."));
        assertNotNull(find(a, "✕"));
        for (String section : new String[]{"这台手机", "GPU", "Pokopia", "040074A01BF12000"})
            assertNotNull(section, find(a, section));

        // Share launches a chooser whose EXTRA_INTENT holds the send intent;
        // getNextStartedActivity also removes it from the shadow's queue.
        find(a, "分享").performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each expected fragment is checked with contains, so only presence is tested and not
        // their order. A trailing "\n" pins where that line must end.
        for (String line : new String[]{
                "[PASS] 手机: robolectric robolectric，Android 15，64 位 ARM\n",
                "[INFO] GPU 与驱动: stand-in engine (no GPU)，Vulkan 1.3.0；驱动 stand-in，驱动 ID 0，版本 0，系统驱动\n",
                "-- 游戏 040074A01BF12000 --\n",
                "[FAIL] Geometry shaders: 本设备缺少它；此游戏需要它。",
                "[PASS] 游戏文件: " + dump + "：可读取的文件夹。\n",
                "-- facts --\ngpu.name=stand-in engine (no GPU)\n",
                "ram_gib=16.0\n"})
            assertTrue(line, report.contains(line));

        // The copy button must put exactly the shared report text on the clipboard, so both
        // actions format the same report.
        find(a, "复制报告").performClick();
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());

        find(a, "重新运行").performClick();
        // The "正在检查…" text is found right after the click and before any settle, so a rerun shows
        // the busy state at once.
        assertNotNull(find(a, "正在检查…"));
        settle(a);
        assertNotNull(find(a, "未就绪"));
    }

    @Test public void gameFilesThatCannotBeUsedFail() throws Exception {
        File root = AppStorage.root(app);
        File empty = new File(root, "empty");
        empty.mkdirs();
        File nup = new File(root, "broken.nup");
        Files.write(nup.toPath(), new byte[]{1, 2, 3});

        // The three games differ only in their dump path: a name that was never created, an empty
        // folder, and a three-byte file named broken.nup.
        Readiness.Check gone = ReadinessActivity.gameFiles(app, new Game("T", "G", new File(root, "gone").getPath(), ""));
        Readiness.Check noNpdm = ReadinessActivity.gameFiles(app, new Game("T", "G", empty.getPath(), ""));
        Readiness.Check broken = ReadinessActivity.gameFiles(app, new Game("T", "G", nup.getPath(), ""));

        assertEquals(Readiness.Status.FAIL, gone.status);
        // The expected prefix is built from GameFile.goneText with just the last path element
        // "gone", so the message starts with that text whatever the full path is.
        assertTrue(gone.message, gone.message.startsWith(GameFile.goneText("gone")));
        assertEquals(Readiness.Status.FAIL, noNpdm.status);
        assertTrue(noNpdm.message, noNpdm.message.endsWith(" 没有 main.npdm（base/exefs/、updates/<version>/exefs/ 或 exefs/）。"));
        assertEquals(Readiness.Status.FAIL, broken.status);
        assertTrue(broken.message, broken.message.startsWith(nup + " 无法使用："));
    }
}
