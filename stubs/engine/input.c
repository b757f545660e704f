/*
 * Stand-in for the native emulator engine's input side (libengine.so, not rebuilt here): the
 * on-screen controls table with a plain hit test of the touches against it, and the rumble
 * listener and routes, and the pads: each mapped pad takes the first free player, and the
 * buttons and sticks they send are written to the log. The stand-in never rumbles.
 */
#include "engine.h"

#include <math.h>

#define MAX 64
#define FINGERS 16

static float table[MAX][6]; /* kind, buttons, stick, centre x, y (of the view), radius (of h) */
static int count, enabled, view_w = 1, view_h = 1;
static struct { int id, ctl; float x, y; } finger[FINGERS];
static int fingers;
static jobject listener;
static int motor[8];

FN(jboolean, hasInput)(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

FN(jint, touchControlsSet)(JNIEnv *env, jclass c, jfloatArray v) {
    int n = (*env)->GetArrayLength(env, v) / 6;
    if (n > MAX) n = MAX;
    pthread_mutex_lock(&engine_lock);
    (*env)->GetFloatArrayRegion(env, v, 0, n * 6, &table[0][0]);
    count = n;
    fingers = 0;
    pthread_mutex_unlock(&engine_lock);
    return n;
}

FN(void, touchControlsEnable)(JNIEnv *env, jclass c, jboolean on) {
    pthread_mutex_lock(&engine_lock);
    enabled = on;
    if (!on) fingers = 0;
    pthread_mutex_unlock(&engine_lock);
}

FN(void, picturePlace)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    pthread_mutex_lock(&engine_lock);
    engine_log("engine: picture placed at %.2f %.2f", x, y);
    pthread_mutex_unlock(&engine_lock);
}

FN(void, touchLayout)(JNIEnv *env, jclass c, jint w, jint h, jfloat x, jfloat y, jfloat pw, jfloat ph) {
    pthread_mutex_lock(&engine_lock);
    view_w = w > 0 ? w : 1;
    view_h = h > 0 ? h : 1;
    engine_log("engine: view %dx%d, picture %.3f %.3f %.3f %.3f", w, h, x, y, pw, ph);
    pthread_mutex_unlock(&engine_lock);
}

/* The nearest control whose circle holds the point, or -1. */
static int hit(float x, float y) {
    int best = -1;
    float bd = 0;
    for (int i = 0; i < count; i++) {
        float dx = (x - table[i][3]) * view_w, dy = (y - table[i][4]) * view_h;
        float d = sqrtf(dx * dx + dy * dy), r = table[i][5] * view_h;
        if (d <= r && (best < 0 || d < bd)) { best = i; bd = d; }
    }
    return best;
}

/* MotionEvent actions: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up. */
FN(void, touch)(JNIEnv *env, jclass c, jint action, jint id, jfloat x, jfloat y) {
    pthread_mutex_lock(&engine_lock);
    int f = 0;
    while (f < fingers && finger[f].id != id) f++;
    if (action == 3) {
        fingers = 0;
    } else if (action == 1 || action == 6) {
        if (f < fingers) finger[f] = finger[--fingers];
    } else if (enabled && (action == 0 || action == 5 || action == 2)) {
        if (f == fingers && action != 2 && fingers < FINGERS) {
            int ctl = hit(x, y);
            if (ctl >= 0) finger[fingers++] = (typeof(finger[0])) {id, ctl, x, y};
        } else if (f < fingers) {
            finger[f].x = x;
            finger[f].y = y;
        }
    }
    pthread_mutex_unlock(&engine_lock);
}

/* Each control held: its buttons (1 for none); a stick its offset, y up, within -1..1. */
FN(void, touchControlsState)(JNIEnv *env, jclass c, jlongArray pressed, jfloatArray sticks) {
    jlong p[MAX] = {0};
    jfloat s[4] = {0};
    pthread_mutex_lock(&engine_lock);
    int n = count;
    for (int f = 0; f < fingers; f++) {
        float *t = table[finger[f].ctl];
        long b = (long) t[1];
        p[finger[f].ctl] |= b ? b : 1;
        if (t[0] == 1) {
            float r = t[5] * view_h;
            float sx = (finger[f].x - t[3]) * view_w / r, sy = -(finger[f].y - t[4]) * view_h / r;
            int k = t[2] != 0 ? 2 : 0;
            s[k] = fmaxf(-1, fminf(1, sx));
            s[k + 1] = fmaxf(-1, fminf(1, sy));
        }
    }
    pthread_mutex_unlock(&engine_lock);
    int len = (*env)->GetArrayLength(env, pressed);
    (*env)->SetLongArrayRegion(env, pressed, 0, n < len ? n : len, p);
    (*env)->SetFloatArrayRegion(env, sticks, 0, 4, s);
}

FN(jboolean, setRumbleListener)(JNIEnv *env, jclass c, jobject rumble) {
    pthread_mutex_lock(&engine_lock);
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = rumble ? (*env)->NewGlobalRef(env, rumble) : NULL;
    pthread_mutex_unlock(&engine_lock);
    return JNI_TRUE;
}

#define PLAYERS 8

static int player_dev[PLAYERS]; /* the device id of each player, 0 free (input ids are > 0) */

/* The player of a device, or -1. Call with engine_lock held. */
static int player_of(int device) {
    for (int p = 0; p < PLAYERS; p++)
        if (device > 0 && player_dev[p] == device) return p;
    return -1;
}

FN(jint, devicePlayer)(JNIEnv *env, jclass c, jint device) {
    pthread_mutex_lock(&engine_lock);
    int p = player_of(device);
    pthread_mutex_unlock(&engine_lock);
    return p;
}

FN(jint, padAdd)(JNIEnv *env, jclass c, jint device) {
    pthread_mutex_lock(&engine_lock);
    int p = player_of(device);
    for (int i = 0; p < 0 && device > 0 && i < PLAYERS; i++)
        if (!player_dev[i]) player_dev[p = i] = device;
    engine_log("engine: pad %d is player %d", device, p + 1);
    pthread_mutex_unlock(&engine_lock);
    return p;
}

FN(jint, padFirst)(JNIEnv *env, jclass c, jint device) {
    pthread_mutex_lock(&engine_lock);
    int p = player_of(device);
    if (p > 0) {
        player_dev[p] = player_dev[0];
        player_dev[0] = device;
        p = 0;
        engine_log("engine: pad %d is player 1", device);
    }
    pthread_mutex_unlock(&engine_lock);
    return p;
}

FN(void, padButton)(JNIEnv *env, jclass c, jint device, jint button, jboolean down) {
    pthread_mutex_lock(&engine_lock);
    engine_log("engine: player %d button %d %s", player_of(device) + 1, button, down ? "down" : "up");
    pthread_mutex_unlock(&engine_lock);
}

FN(void, padStick)(JNIEnv *env, jclass c, jint device, jint stick, jfloat x, jfloat y) {
    pthread_mutex_lock(&engine_lock);
    engine_log("engine: player %d stick %d %.2f %.2f", player_of(device) + 1, stick, x, y);
    pthread_mutex_unlock(&engine_lock);
}

FN(void, rumbleRoute)(JNIEnv *env, jclass c, jint port, jboolean has) {
    pthread_mutex_lock(&engine_lock);
    if (port >= 0 && port < 8) motor[port] = has;
    engine_log("engine: player %d rumble %s", port + 1, has ? "on a motor" : "nowhere");
    pthread_mutex_unlock(&engine_lock);
}
