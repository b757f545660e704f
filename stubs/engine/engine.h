/*
 * Stand-in for the native emulator engine (libengine.so), which is a whole engine of its own and
 * is not rebuilt here. This plain stand-in lets the app's code run: it keeps what the app's calls
 * give it, answers the status calls from that, counts frames while a surface is set and writes
 * its log. It draws nothing and runs no game. Shared state of engine.c and input.c.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <pthread.h>

extern pthread_mutex_t engine_lock;

/* Writes one line to the open log (none open: dropped). Call with engine_lock held. */
void engine_log(const char *fmt, ...);

#define FN(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Native_##name

#endif
