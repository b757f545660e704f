package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** PackService runs a job's steps on the stand-in packer and reports to a bound card. */
@RunWith(RobolectricTestRunner.class)
public class PackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceController<PackService> service;
    private Bundle last;
    private Job job;

    @Before public void setUp() throws Exception {
        ShadowStatFs.registerStats(tmp.getRoot(), 1_000_000, 1_000_000, 1_000_000);
        PackEngine.ENV.put("NX_FAKE_RATE", "1000000");
        File dump = Dumps.dump(new File(tmp.getRoot(), "game"), Dumps.TITLE);
        DumpCheck.Result r = DumpCheck.check(dump, true);
        assertEquals(null, r.error);
        job = Job.create(r, new File(tmp.getRoot(), "pack"));
        job.save();
        service = Robolectric.buildService(PackService.class).create();
        // the card binds and registers for reports (what=1)
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            last = m.getData();
            return true;
        }));
        new Messenger(service.get().onBind(new Intent())).send(hello);
    }

    @After public void tearDown() {
        PackEngine.ENV.clear();
    }

    private void send(String action, String job) {
        service.withIntent(new Intent(action).putExtra("job", job).putExtra("from", "test"))
                .startCommand(0, 1);
    }

    /** The job as last reported once it reaches the state. */
    private Job await(String state, boolean alive) throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Job j = last == null ? null : Job.of(new File(last.getString("file")), last.getString("job"));
            if (j != null && j.state().equals(state) && last.getBoolean("alive") == alive) return j;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + state + ": " + (last == null ? null : last.getString("job")));
    }

    @Test public void failsRetriesPausesAndFinishes() throws Exception {
        PackEngine.ENV.put("NX_FAKE_FAIL", "pack_android.py");
        send(PackService.START, job.file.getPath());
        Job j = await("failed", false);
        assertTrue(j.error(), j.error().startsWith("正在重写游戏代码 已停止。"));
        assertEquals("retry", j.fix());
        assertTrue(j.errorDetail(), j.errorDetail().contains("退出码 1\nsimulated failure (NX_FAKE_FAIL)"));
        assertEquals("done", j.stepState("identify"));
        assertEquals("[main, sdk]", j.codeModules().toString());

        PackEngine.ENV.remove("NX_FAKE_FAIL");
        send(PackService.START, j.file.getPath());
        await("running", true);
        send(PackService.PAUSE, null);
        j = await("paused", false);
        assertEquals("user", j.reason());
        assertTrue(j.statusText(false), j.statusText(false).startsWith("已暂停：由你. 正在重写游戏代码"));

        send(PackService.START, j.file.getPath());
        j = await("done", false);
        assertEquals(1.0, j.overall(), 0);
        assertEquals(158000, j.stepTotal(2));
        Pack pack = Pack.read(j.pack());
        assertTrue(pack.simulated);
        assertEquals(Dumps.TITLE + " 0", pack.titleId + " " + pack.version);
        assertEquals("done", Job.read(j.file).state());
    }

    @Test public void heatPausesUntilTheUserGoesOn() throws Exception {
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        send(PackService.START, job.file.getPath());
        Job j = await("paused", true);
        assertEquals("thermal", j.reason());
        assertTrue(j.canGoOn());
        assertTrue(j.reasonDetail(), j.reasonDetail().startsWith("温度状态 3 (severe）"));

        send(PackService.GO_ON, null);
        await("running", true);
        send(PackService.PAUSE, null);
        assertEquals("user", await("paused", false).reason());
    }
}
