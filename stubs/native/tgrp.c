/* Stand-in for the resource downloader's native engine (libtgrp): keeps the service, writes each
 * log level and throttle it is handed to the app log (tag TGRP-Engine) and answers a downloader's
 * resource info from the files in its folder. It downloads nothing and never calls
 * TGRPServiceImpl.notifyNotificationFromNative. */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char *res_id;
    char *path;
} tgrp_downloader;

static jobject g_service;

/* android.util.Log.i(TGRP-Engine, the formatted text). */
static void log_info(JNIEnv *env, const char *format, ...) {
    char msg[256];
    va_list args;
    va_start(args, format);
    vsnprintf(msg, sizeof msg, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log,
            (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "TGRP-Engine"), (*env)->NewStringUTF(env, msg));
}

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT void JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPServiceImpl_nativeInitTGRPService(JNIEnv *env, jobject thiz) {
    if (g_service != NULL) {
        (*env)->DeleteGlobalRef(env, g_service);
    }
    g_service = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPServiceImpl_nativeSetLogLevel(JNIEnv *env, jobject thiz, jint level) {
    log_info(env, "log level %d", level);
}

JNIEXPORT void JNICALL
Java_com_bytedance_hades_downloader_impl_DownloaderImpl_nativeSetThrottleNetSpeed(
        JNIEnv *env, jclass clazz, jint id, jint max_kbps, jint only_above_kbps, jboolean for_retry) {
    log_info(env, "throttle id=%d max_kbps=%d only_above_kbps=%d for_retry=%d",
            id, max_kbps, only_above_kbps, for_retry);
}

JNIEXPORT jlong JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPDownloaderImpl_nativeCreateTGRPDownloader(
        JNIEnv *env, jclass clazz, jstring res_id, jstring path, jstring net_type) {
    tgrp_downloader *d = malloc(sizeof *d);
    d->res_id = copy_string(env, res_id);
    d->path = copy_string(env, path);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPDownloaderImpl_nativeDeleteTGRPDownloader(JNIEnv *env, jclass clazz, jlong handle) {
    tgrp_downloader *d = (tgrp_downloader *) (intptr_t) handle;
    free(d->res_id);
    free(d->path);
    free(d);
}

static int by_name(const struct dirent **a, const struct dirent **b) {
    return strcmp((*a)->d_name, (*b)->d_name);
}

/* Full path of the index-th regular file directly in the downloader's folder, by name; 0 if none. */
static int nth_file(jlong handle, jint index, char *out, size_t size) {
    const char *dir = ((tgrp_downloader *) (intptr_t) handle)->path;
    struct dirent **entries;
    struct stat st;
    int n = scandir(dir, &entries, NULL, by_name), found = 0;
    for (int i = 0; i < n; i++) {
        if (!found && index >= 0) {
            snprintf(out, size, "%s/%s", dir, entries[i]->d_name);
            if (stat(out, &st) == 0 && S_ISREG(st.st_mode) && index-- == 0) {
                found = 1;
            }
        }
        free(entries[i]);
    }
    if (n >= 0) {
        free(entries);
    }
    return found;
}

JNIEXPORT jstring JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPDownloaderImpl_nativeGetResInfoResPath(
        JNIEnv *env, jclass clazz, jlong handle, jint index) {
    char path[4096];
    return (*env)->NewStringUTF(env, nth_file(handle, index, path, sizeof path) ? path : "");
}

/* MD5 through java.security.MessageDigest, fed in chunks. */
JNIEXPORT jstring JNICALL
Java_com_bytedance_hades_tgrp_impl_TGRPDownloaderImpl_nativeGetResInfoMd5(
        JNIEnv *env, jclass clazz, jlong handle, jint index) {
    char path[4096], chunk[8192], hex[33] = "";
    FILE *f;
    if (!nth_file(handle, index, path, sizeof path) || (f = fopen(path, "rb")) == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    jclass md_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, md_class,
            (*env)->GetStaticMethodID(env, md_class, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "MD5"));
    jmethodID update = (*env)->GetMethodID(env, md_class, "update", "([BII)V");
    jbyteArray buffer = (*env)->NewByteArray(env, sizeof chunk);
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (const jbyte *) chunk);
        (*env)->CallVoidMethod(env, md, update, buffer, 0, (jint) n);
    }
    fclose(f);
    jbyteArray digest = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, md_class, "digest", "()[B"));
    jbyte bytes[16];
    (*env)->GetByteArrayRegion(env, digest, 0, 16, bytes);
    for (int i = 0; i < 16; i++) {
        sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}
