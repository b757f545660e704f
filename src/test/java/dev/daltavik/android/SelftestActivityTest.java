/*
 * Runs the graphics self-test screen under Robolectric by handing it a surface the way its host
 * would. run starts SelftestActivity and builds a Surface on a SurfaceTexture. It passes a holder
 * returning that surface to every callback registered on the SurfaceView's fake holder, then polls
 * the status TextView until it no longer starts with "图形自检运行中". One test expects a pass and checks
 * the newest log's name and contents. The other creates a plain file where the logs folder would
 * go, so the self-test must stop with a "失败：无法打开日志" status naming that path.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelftestActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the screen, then hands its SurfaceView a surface as the host does. */
    private TextView run() throws Exception {
        SelftestActivity a = Robolectric.buildActivity(SelftestActivity.class).setup().get();
        // The content frame's first child is the screen's own layout: child 0 is the SurfaceView
        // and child 1 the status TextView.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(false));
        // A holder whose getSurface returns the real Surface built above, so the activity draws on
        // it when surfaceCreated fires.
        SurfaceHolder host = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        ShadowSurfaceView view = Shadow.extract((SurfaceView) root.getChildAt(0));
        // Each callback the activity registered on the SurfaceView is told the surface exists;
        // nothing starts until this happens.
        for (SurfaceHolder.Callback c : view.getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(host);
        TextView status = (TextView) root.getChildAt(1);
        // The selftest thread posts its result to the main looper.
        for (int i = 0; i < 250 && status.getText().toString().startsWith("图形自检运行中"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status;
    }

    @Test public void runsTheSelftestOnItsSurfaceAndLogsIt() throws Exception {
        TextView status = run();
        assertEquals("PASS（返回码 0）\n按返回键退出；分享日志可发送本次运行的日志。", status.getText().toString());
        File log = LogProvider.newest(app);
        // The newest log must be named "selftest-" plus eight digits, a dash, six digits and
        // ".log".
        assertTrue(log.getName(), log.getName().matches("selftest-\\d{8}-\\d{6}\\.log"));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("graphics selftest: daltavik 0.3.21 (f2c0ba29f086); device "));
        assertTrue(text, text.contains("graphics selftest: PASS"));
    }

    @Test public void aLogThatCannotOpenStopsTheSelftest() throws Exception {
        File logs = new File(app.getExternalFilesDir(null), "logs");
        // An empty regular file named "logs" takes the place of the log folder, so opening the
        // run's log fails before the self-test draws anything.
        Files.write(logs.toPath(), new byte[0]);
        TextView status = run();
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("失败：无法打开日志 " + logs));
    }
}
