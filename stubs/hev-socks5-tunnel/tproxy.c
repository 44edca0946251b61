/*
 * Stand-in for the JNI library hev-socks5-tunnel (class hev.sockstun.TProxyService). The TUN
 * device is a stand-in under Robolectric, so there are no packets to move: start records the
 * config path and fd, stop clears them, stats report zero traffic.
 */
#include <jni.h>

static volatile int running;
static volatile int tun_fd = -1;

JNIEXPORT void JNICALL Java_hev_sockstun_TProxyService_TProxyStartService(JNIEnv *env, jobject self, jstring config, jint fd) {
    (void) env; (void) self; (void) config;
    tun_fd = fd;
    running = 1;
}

JNIEXPORT void JNICALL Java_hev_sockstun_TProxyService_TProxyStopService(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    running = 0;
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL Java_hev_sockstun_TProxyService_TProxyGetStats(JNIEnv *env, jobject self) {
    (void) self;
    jlong zero[4] = {0, 0, 0, 0};
    jlongArray out = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, out, 0, 4, zero);
    return out;
}
