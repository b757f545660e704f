package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example, not a test: does the host's part under Robolectric. It starts the manifest's
 * launcher activity, or the one that -Dstart.activity= names (a class name, short or full), with
 * the data of -Dstart.data= and the extras of -Dstart.extras= ("k=v;k2=true"; true/false become
 * booleans), runs the main looper for -Dstart.seconds= (default 3), prints the texts shown
 * (activity, dialogs, toast) and writes target/start.png. Each SurfaceView gets a surface
 * (surfaceCreated, surfaceChanged), as the host gives one. The phone has a primary storage with
 * all-files access and room to spare, and the preparation service is not running. -Dstart.input=DIR
 * first makes the tests' input at DIR: a hand-made game folder with a ready pack (Dumps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Home.phone();
        String input = System.getProperty("start.input", "");
        if (!input.isEmpty()) Dumps.pack(new File(Dumps.dump(new File(input), Dumps.TITLE), "android-pack"));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = launcher == null ? "MainActivity" : launcher.activityInfo.name;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        if (!name.contains(".")) name = "dev.daltavik.android." + name;
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String kv : System.getProperty("start.extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String k = kv.substring(0, eq), v = kv.substring(eq + 1);
            if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("start: " + name + " is not there yet");
            return;
        }
        // PackService (process :pack): the card binds to it; it runs on the intents the app sends
        ServiceController<PackService> pack = Robolectric.buildService(PackService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PackService.class), pack.get().onBind(null));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        surfaces(activity.getWindow().getDecorView());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 3);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (i.getAction() != null) pack.withIntent(i).startCommand(0, 1);
            Thread.sleep(100);
        }
        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("== dialog");
            print(d.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) System.out.println("== started " + next);
        picture(activity.getWindow().getDecorView());
    }

    /** Robolectric gives a SurfaceView no surface: hand each one a surface, as the host does. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            Surface surface = new Surface(new SurfaceTexture(false));
            SurfaceHolder host = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override public Surface getSurface() { return surface; }
            };
            ShadowSurfaceView view = Shadow.extract(v);
            for (SurfaceHolder.Callback c : view.getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(host);
                c.surfaceChanged(host, android.graphics.PixelFormat.RGBA_8888, 1080, 2340);
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    private static void picture(View root) throws Exception {
        int w = 1080, h = 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== picture " + out.getAbsolutePath());
    }
}
