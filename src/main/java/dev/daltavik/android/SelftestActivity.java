/*
 * Loads the native library for the first profile's title, opens a timestamped log, and shows a
 * status line over a full-screen surface with touch controls. When the surface first appears,
 * Native.selftest runs for FRAMES frames on its own thread, and the PASS or FAIL result is posted
 * back to the UI thread. Later surface changes are forwarded through Native.setSurface, and
 * leaving with back ends the process.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Runs the native graphics selftest on a surface, logs it to its
 * own file and shows PASS or FAIL with the return code. */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * The status text's "about 10 seconds" matches 600 frames at 60 per second.
     */
    private static final int FRAMES = 600;

    /**
     * The selftest thread cannot touch views, so results are posted through this main-looper
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView status;
    /**
     * Set once and never cleared, so the selftest starts at most once per activity instance.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Comes first, before the Native.hasInput and Native.hasSelftest calls below.
        Native.load(Profile.first().titleId);

        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setShadowLayer(4f, 0, 0, Color.BLACK);
        status.setTextSize(20);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);
        root.addView(new TouchControls(this, Native.hasInput()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        File log = new File(LogProvider.dir(this),
                "selftest-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                        .format(new Date()) + ".log");
        // A nonzero return is shown as a failure and setup stops here; the selftest never starts.
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("失败：无法打开日志 " + log);
            running = true;
            return;
        }
        Native.note("graphics selftest: daltavik 0.3.21 (f2c0ba29f086); device "
                + Build.MANUFACTURER + " " + Build.MODEL + "，Android "
                + Build.VERSION.RELEASE + "（SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]);
        status.setText(Native.hasSelftest() ? "图形自检：等待绘制表面"
                : "失败：此宿主没有 nxhost_vk_selftest");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Once the test is running, or when there is none, a new surface is only forwarded.
        if (running || !Native.hasSelftest()) {
            Native.setSurface(holder.getSurface());
            return;
        }
        running = true;
        status.setText("图形自检运行中（" + FRAMES + " 帧，约 10 秒）");
        // The thread is given a requested stack size of 1 MiB.
        new Thread(null, () -> {
            // Blocks this thread until the selftest returns its code; 0 means PASS.
            int rc = Native.selftest(holder.getSurface(), FRAMES);
            ui.post(() -> {
                status.setTextColor(rc == 0 ? Color.GREEN : Color.RED);
                status.setText((rc == 0 ? "PASS" : "FAIL") + "（返回码 " + rc + "）"
                        + "\n按返回键退出；分享日志可发送本次运行的日志。");
            });
        }, "nxselftest", 1024 * 1024).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (running) {
            Native.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Native.setSurface(null);
    }

    @Override
    public void onBackPressed() {
        Native.note("graphics selftest: left by the user");
        finish();
        // Ends the process shortly after the activity finishes.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }
}
