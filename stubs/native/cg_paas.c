/*
 * Stand-in for the native library cg-paas that backs com.alibaba.cloudgame.breakpad.AcgNativeCrash.
 * initNative installs a SIGABRT handler (the JVM owns SIGSEGV) that writes
 * <dir>/<time>_NativeCrash.log with the signal and a backtrace, then returns;
 * testNativeCrash raises SIGABRT; no HTTP DNS server is reachable here.
 */
#include <jni.h>
#include <execinfo.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define CG_PAAS_STUB_VERSION "1.0.0-stub"

static char g_log_dir[PATH_MAX];

static void on_crash_signal(int sig) {
    struct timeval now;
    char path[PATH_MAX + 64];
    char header[64];
    void *frames[64];
    int fd, count, len;

    gettimeofday(&now, NULL);
    snprintf(path, sizeof(path), "%s/%ld%03ld_NativeCrash.log",
             g_log_dir, (long) now.tv_sec, (long) (now.tv_usec / 1000));
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0) {
        return;
    }
    len = snprintf(header, sizeof(header), "signal %d (%s)\nbacktrace:\n", sig, strsignal(sig));
    write(fd, header, len);
    count = backtrace(frames, 64);
    backtrace_symbols_fd(frames, count, fd);
    close(fd);
}

JNIEXPORT void JNICALL
Java_com_alibaba_cloudgame_breakpad_AcgNativeCrash_initNative(JNIEnv *env, jobject thiz, jstring filePath) {
    const char *dir = (*env)->GetStringUTFChars(env, filePath, NULL);
    struct sigaction action;

    snprintf(g_log_dir, sizeof(g_log_dir), "%s", dir);
    (*env)->ReleaseStringUTFChars(env, filePath, dir);
    memset(&action, 0, sizeof(action));
    action.sa_handler = on_crash_signal;
    sigemptyset(&action.sa_mask);
    sigaction(SIGABRT, &action, NULL);
}

JNIEXPORT void JNICALL
Java_com_alibaba_cloudgame_breakpad_AcgNativeCrash_testNativeCrash(JNIEnv *env, jobject thiz) {
    raise(SIGABRT);
}

JNIEXPORT jstring JNICALL
Java_com_alibaba_cloudgame_breakpad_AcgNativeCrash_getHttpDnsInfo(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "httpdns: no host resolved (no HTTP DNS server)");
}

JNIEXPORT jstring JNICALL
Java_com_alibaba_cloudgame_breakpad_AcgNativeCrash_getSdkVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, CG_PAAS_STUB_VERSION);
}
