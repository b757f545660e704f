package dev.daltavik.android;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Queries the phone's own GLES identity — {@code GL_VENDOR} / {@code GL_RENDERER} / {@code GL_VERSION}
 * — for {@link Recommend}.
 *
 * <p>A headless EGL 1.4 context (pbuffer surface on the default display) is created, the
 * {@code glGetString} triple read, and everything torn down. The query runs once on its own
 * short-lived thread; the results are volatile fields.
 *
 * <p>Best effort: a failing step leaves the fields {@code null}.
 */
final class GpuGl {
    private GpuGl() {}

    /** Driver identity strings; {@code null} while unavailable/unprobed. */
    private static volatile String vendor, renderer, version;
    private static volatile boolean done;
    /**
     * started is touched only inside synchronized probe, so it needs no volatile; done is read
     * unlocked by done() and so is volatile.
     */
    private static boolean started;

    /** The GPU name derived from {@code GL_RENDERER}. */
    static String name() {
        return Readiness.gpuName(renderer);
    }

    /** Whether the one-shot GLES query has finished. */
    static boolean done() {
        return done;
    }

    /**
     * Runs the one-shot GLES query (idempotent). On completion persists the GL facts derived from
     * vendor + version to {@link Prefs} and posts {@code onReady} to the main thread.
     */
    static synchronized void probe(Context c, Runnable onReady) {
        // Later calls return here without running their onReady; only the first caller's callback
        // is ever posted.
        if (started) return;
        started = true;
        // The thread keeps the application context, not an activity passed in as c.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            query();
            // Runs even when the query failed, in which case vendor and version are still null.
            Prefs.rememberGlFacts(app, Recommend.glFacts(vendor, version));
            // Set after the fields and prefs are written; the volatile write makes those writes
            // visible to any thread that sees done() return true.
            done = true;
            Log.i("daltavik", "GLES: " + vendor + " / " + renderer + " / " + version);
            // Posted on failure too, so a waiting caller always hears back once.
            if (onReady != null) new Handler(Looper.getMainLooper()).post(onReady);
        }, "nx-gpu-gl").start();
    }

    /** Best-effort headless EGL 1.4 query; leaves the fields {@code null} if any step fails. */
    private static void query() {
        try {
            EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            // eglInitialize stores the EGL major version in ver[0] and the minor in ver[1].
            if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return;
            int[] cfgAttrs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE };
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] n = new int[1];
            // One config is enough; it must support ES 2 rendering to a pbuffer.
            if (!EGL14.eglChooseConfig(dpy, cfgAttrs, 0, cfgs, 0, 1, n, 0) || n[0] < 1) return;
            int[] ctxAttrs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
            EGLContext ctx = EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            if (ctx == EGL14.EGL_NO_CONTEXT) return;
            int[] surfAttrs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
            // glGetString needs a current context, and a 1x1 pbuffer is the smallest surface to
            // make it current on.
            EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, cfgs[0], surfAttrs, 0);
            if (surf != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) {
                vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                version = GLES20.glGetString(GLES20.GL_VERSION);
            }
            // Unbinds before destroying so neither object is current when deleted; the context is
            // destroyed even if the surface failed.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf);
            EGL14.eglDestroyContext(dpy, ctx);
        } catch (RuntimeException e) {
            // Failures are only logged; fields not yet read stay null.
            Log.w("daltavik", "GLES query: " + e);
        }
    }
}
