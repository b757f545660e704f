/*
 * Stand-in for the native emulator engine (libengine.so), which is not rebuilt here: the calls
 * of dev.daltavik.android.Native that run a game, take its settings and report on it.
 * A game "runs" by counting frames on a thread ticking at its frame rate (60, or the cap) while
 * a surface is set and it is not paused; nothing is drawn.
 */
#include "engine.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;

static FILE *logf;
static char title[64];
static int started, paused, surface, ticking;
static long frames, frames_then, fps_now;
static int fps_cap, fps_limit, decouple, hold60, drs_min = 100, drs_max = 100;
static int gfx_scale, gfx_mode, render_h, render_pct, render_q;
static int overlay_w[8], overlay_h[8];
static int fg_mult, fg_target;

void engine_log(const char *fmt, ...) {
    if (!logf) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* The frame counter: one tick a frame, the fps measured once a second. */
static void *tick(void *unused) {
    long ns = 0, second = 0;
    for (;;) {
        pthread_mutex_lock(&engine_lock);
        int rate = fps_cap > 0 ? fps_cap : fps_limit > 0 ? fps_limit : 60;
        if (surface && !paused) frames++;
        second += ns;
        if (second >= 1000000000L) {
            fps_now = surface && !paused ? frames - frames_then : 0;
            frames_then = frames;
            second = 0;
        }
        pthread_mutex_unlock(&engine_lock);
        ns = 1000000000L / rate;
        struct timespec t = {0, ns};
        nanosleep(&t, NULL);
    }
    return unused;
}

FN(void, title)(JNIEnv *env, jclass c, jstring id) {
    const char *s = chars(env, id);
    pthread_mutex_lock(&engine_lock);
    snprintf(title, sizeof title, "%s", s ? s : "");
    pthread_mutex_unlock(&engine_lock);
    release(env, id, s);
}

FN(void, note0)(JNIEnv *env, jclass c, jstring line) {
    const char *s = chars(env, line);
    pthread_mutex_lock(&engine_lock);
    engine_log("%s", s ? s : "null");
    pthread_mutex_unlock(&engine_lock);
    release(env, line, s);
}

FN(jint, openLog)(JNIEnv *env, jclass c, jstring path) {
    const char *s = chars(env, path);
    FILE *f = s ? fopen(s, "a") : NULL;
    int rc = f ? 0 : s ? errno : EINVAL;
    release(env, path, s);
    if (!f) return rc;
    pthread_mutex_lock(&engine_lock);
    if (logf) fclose(logf);
    logf = f;
    engine_log("engine: stand-in engine, title %s", title);
    pthread_mutex_unlock(&engine_lock);
    return 0;
}

/* Logs each string of the array after a prefix. */
static void log_all(JNIEnv *env, const char *prefix, jobjectArray a) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        const char *c = chars(env, s);
        engine_log("%s%s", prefix, c ? c : "null");
        release(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
}

FN(jint, start)(JNIEnv *env, jclass c, jobjectArray args, jobjectArray vars) {
    pthread_mutex_lock(&engine_lock);
    int rc = started ? 1 : 0;
    if (!started) {
        started = 1;
        paused = 0;
        engine_log("engine: start %s", title);
        log_all(env, "engine: arg ", args);
        log_all(env, "engine: env ", vars);
    }
    pthread_mutex_unlock(&engine_lock);
    return rc;
}

FN(void, pause)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&engine_lock);
    paused = 1;
    engine_log("engine: paused at frame %ld", frames);
    pthread_mutex_unlock(&engine_lock);
}

FN(void, resume)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&engine_lock);
    paused = 0;
    engine_log("engine: resumed");
    pthread_mutex_unlock(&engine_lock);
}

FN(void, stop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&engine_lock);
    if (started) engine_log("engine: stopped after %ld frames", frames);
    started = 0;
    pthread_mutex_unlock(&engine_lock);
}

FN(void, setSurface)(JNIEnv *env, jclass c, jobject s) {
    pthread_mutex_lock(&engine_lock);
    surface = s != NULL;
    engine_log("engine: surface %s", surface ? "set" : "gone");
    if (surface && !ticking) {
        pthread_t t;
        ticking = pthread_create(&t, NULL, tick, NULL) == 0;
        if (ticking) pthread_detach(t);
    }
    pthread_mutex_unlock(&engine_lock);
}

FN(jboolean, hasSelftest)(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

/* The self-test "draws" the frames asked on the surface: 0 = pass, 2 = no surface. */
FN(jint, selftest)(JNIEnv *env, jclass c, jobject s, jint n) {
    pthread_mutex_lock(&engine_lock);
    int rc = s == NULL ? 2 : 0;
    if (rc) engine_log("graphics selftest: no surface");
    else engine_log("graphics selftest: %d frames drawn by the stand-in engine", n);
    engine_log("graphics selftest: %s (rc %d)", rc ? "FAIL" : "PASS", rc);
    pthread_mutex_unlock(&engine_lock);
    return rc;
}

/* Facts about this stand-in: it offers what the engine needs; DM_VK_DRIVER names the driver. */
FN(jstring, readiness)(JNIEnv *env, jclass c, jobjectArray vars) {
    char custom[256] = "";
    int n = vars ? (*env)->GetArrayLength(env, vars) : 0;
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, vars, i);
        const char *v = chars(env, s);
        if (v && strncmp(v, "DM_VK_DRIVER=", 13) == 0) snprintf(custom, sizeof custom, "%s", v + 13);
        release(env, s, v);
        (*env)->DeleteLocalRef(env, s);
    }
    char out[1024];
    snprintf(out, sizeof out,
             "gpu.name=stand-in engine (no GPU)\nvk.instance=1.3.0\nvk.api=1.3.0\n"
             "driver.name=stand-in\ndriver.id=0\ndriver.version=0\ndriver.custom=%s\n"
             "queue.graphicsCompute=1\nfeature.timelineSemaphore=1\nfeature.dynamicRendering=1\n"
             "ext.VK_KHR_swapchain=1\next.VK_KHR_map_memory2=1\next.VK_EXT_map_memory_placed=1\n"
             "feature.memoryMapPlaced=1\nfeature.descriptorBindingSampledImageUpdateAfterBind=1\n"
             "feature.descriptorBindingPartiallyBound=1\nfeature.runtimeDescriptorArray=1\n",
             custom);
    pthread_mutex_lock(&engine_lock);
    engine_log("engine: readiness probed with %d env lines", n);
    pthread_mutex_unlock(&engine_lock);
    return (*env)->NewStringUTF(env, out);
}

FN(jstring, fpsCapStatus)(JNIEnv *env, jclass c) {
    char out[64];
    pthread_mutex_lock(&engine_lock);
    snprintf(out, sizeof out, "%d %d %ld %ld", fps_cap, 0x27, fps_now, fps_now);
    pthread_mutex_unlock(&engine_lock);
    return (*env)->NewStringUTF(env, out);
}

#define SET1(name, var, text) \
    FN(void, name)(JNIEnv *env, jclass c, jint v) { \
        pthread_mutex_lock(&engine_lock); \
        var = v; \
        engine_log("engine: " text " %d", v); \
        pthread_mutex_unlock(&engine_lock); \
    }

SET1(fpsCapSet, fps_cap, "fps cap")
SET1(fpsLimitSet, fps_limit, "fps limit")

FN(void, decoupleSet)(JNIEnv *env, jclass c, jboolean on) {
    pthread_mutex_lock(&engine_lock);
    decouple = on;
    engine_log("engine: decouple %d", decouple);
    pthread_mutex_unlock(&engine_lock);
}

FN(void, hold60Set)(JNIEnv *env, jclass c, jboolean on) {
    pthread_mutex_lock(&engine_lock);
    hold60 = on;
    engine_log("engine: hold 60 %d", hold60);
    pthread_mutex_unlock(&engine_lock);
}

FN(void, drsSet)(JNIEnv *env, jclass c, jint min, jint max) {
    pthread_mutex_lock(&engine_lock);
    drs_min = min;
    drs_max = max;
    engine_log("engine: drs %d-%d", min, max);
    pthread_mutex_unlock(&engine_lock);
}

FN(jboolean, graphicsModeSet)(JNIEnv *env, jclass c, jint scale, jint mode) {
    pthread_mutex_lock(&engine_lock);
    gfx_scale = scale;
    gfx_mode = mode;
    engine_log("engine: graphics mode scale %d mode %d", scale, mode);
    pthread_mutex_unlock(&engine_lock);
    return JNI_TRUE;
}

FN(jboolean, renderSet)(JNIEnv *env, jclass c, jint h, jint pct, jint q) {
    pthread_mutex_lock(&engine_lock);
    render_h = h;
    render_pct = pct;
    render_q = q;
    engine_log("engine: render %dp at %d%% quality %d", h, pct, q);
    pthread_mutex_unlock(&engine_lock);
    return JNI_TRUE;
}

/* Frame generation: code 0 off, 1 a multiplier, 2 a target rate. */
static int fg_mode(void) {
    return fg_mult <= 0 ? 0 : fg_target > 0 ? 2 : 1;
}

FN(jstring, frameGenStatus)(JNIEnv *env, jclass c) {
    char out[64];
    pthread_mutex_lock(&engine_lock);
    int mode = fg_mode();
    if (mode == 0) snprintf(out, sizeof out, "0 关闭");
    else if (mode == 1) snprintf(out, sizeof out, "1 ×%d", fg_mult);
    else snprintf(out, sizeof out, "2 目标 %d fps", fg_target);
    pthread_mutex_unlock(&engine_lock);
    return (*env)->NewStringUTF(env, out);
}

FN(void, frameGenSet)(JNIEnv *env, jclass c, jint mult, jint target) {
    pthread_mutex_lock(&engine_lock);
    fg_mult = mult;
    fg_target = target;
    engine_log("engine: frame generation x%d target %d", mult, target);
    pthread_mutex_unlock(&engine_lock);
}

FN(jint, ndsrStatus)(JNIEnv *env, jclass c) {
    return 0;
}

/* Output fps, base fps, frame ms, frame generation (0 off), -, GPU ms (-1: none). */
FN(jboolean, fps)(JNIEnv *env, jclass c, jfloatArray rate) {
    pthread_mutex_lock(&engine_lock);
    float f = (float) fps_now;
    int mode = fg_mode();
    pthread_mutex_unlock(&engine_lock);
    if (f <= 0) return JNI_FALSE;
    float r[6] = {f, f, 1000 / f, (float) mode, 0, -1};
    (*env)->SetFloatArrayRegion(env, rate, 0, 6, r);
    return JNI_TRUE;
}

FN(jint, overlayState)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&engine_lock);
    int s = started && surface ? 1 : 0;
    pthread_mutex_unlock(&engine_lock);
    return s;
}

FN(jboolean, overlaySet)(JNIEnv *env, jclass c, jint slot, jobject argb, jint w, jint h, jint row) {
    if (slot < 0 || slot >= 8) return JNI_FALSE;
    pthread_mutex_lock(&engine_lock);
    overlay_w[slot] = argb ? w : 0;
    overlay_h[slot] = argb ? h : 0;
    engine_log("engine: overlay slot %d %dx%d", slot, overlay_w[slot], overlay_h[slot]);
    pthread_mutex_unlock(&engine_lock);
    return JNI_TRUE;
}
