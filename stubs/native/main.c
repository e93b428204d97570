/* Stand-in for libmain.so, the app's C side, which is not in this repository. Built as a JNI
 * library for the JVM that runs the tests, it logs what it gets through android.util.Log
 * (never stdout, which is surefire's channel). */
#include <jni.h>
#include <stdio.h>

static void log_info(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "SynevikNative"),
            (*env)->NewStringUTF(env, message));
}

/* The native main: logs how many arguments it got, then each one. */
JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls,
        jobjectArray arguments) {
    char line[1024];
    jsize count = (*env)->GetArrayLength(env, arguments);
    snprintf(line, sizeof line, "main: %d arguments", (int) count);
    log_info(env, line);
    for (jsize i = 0; i < count; i++) {
        jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
        const char *text = (*env)->GetStringUTFChars(env, argument, NULL);
        snprintf(line, sizeof line, "argument: %s", text);
        (*env)->ReleaseStringUTFChars(env, argument, text);
        log_info(env, line);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_dev_synevik_client_SynevikActivity_nativePicked(JNIEnv *env,
        jclass cls) {
    log_info(env, "picked: result ready");
}
