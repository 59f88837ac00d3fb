/* Stand-in for the game's native library NARCTWD (libNARCTWD.so), which TWDML loads: it keeps the
 * feature buffer TWDML shares with it, prints and keeps the last inference result, and answers a
 * volume from the features. pom.xml builds it with gcc; the tests and the start find it through
 * java.library.path. com.zalvovan.start.NARCTWD (stubs/host) takes the kept result and writes the
 * features, as the game's own code does. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FEATURES 1952

static jobject features; /* TWDML's direct buffer: one byte a feature when quantized, else one float */
static char last[96];    /* the last result as printed; empty once taken */

JNIEXPORT void JNICALL Java_com_zalvovan_twdmlwrapper_TWDML_SetFeatureBuffer(JNIEnv *env, jclass type, jobject buffer) {
    if (features) {
        (*env)->DeleteGlobalRef(env, features);
    }
    features = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
}

/* The mean absolute feature. */
JNIEXPORT jfloat JNICALL Java_com_zalvovan_twdmlwrapper_TWDML_GetVolumeValue(JNIEnv *env, jclass type) {
    if (!features) {
        return 0;
    }
    unsigned char *bytes = (*env)->GetDirectBufferAddress(env, features);
    int quantized = (*env)->GetDirectBufferCapacity(env, features) == FEATURES;
    double sum = 0;
    for (int i = 0; i < FEATURES; i++) {
        float value = quantized ? bytes[i] : ((float *) bytes)[i];
        sum += value < 0 ? -value : value;
    }
    return (jfloat) (sum / FEATURES);
}

JNIEXPORT void JNICALL Java_com_zalvovan_twdmlwrapper_TWDML_NotifyInferenceResult(JNIEnv *env, jclass type, jboolean success, jfloat result) {
    snprintf(last, sizeof last, "[NARCTWD] NotifyInferenceResult(%s, %g)", success ? "true" : "false", result);
    /* Printed through System.out, so that it comes in order with the start's own lines. */
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, last));
}

/* Writes the features given as text ("0.5,1,-2": the first features in order, the rest 0) into
 * the shared buffer; a quantized model's feature is one byte, rounded and kept within 0..255. */
JNIEXPORT void JNICALL Java_com_zalvovan_start_NARCTWD_SetFeatures(JNIEnv *env, jclass type, jstring text) {
    if (!features) {
        return;
    }
    unsigned char *bytes = (*env)->GetDirectBufferAddress(env, features);
    int quantized = (*env)->GetDirectBufferCapacity(env, features) == FEATURES;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *next = (char *) chars;
    for (int i = 0; i < FEATURES; i++) {
        float value = 0;
        if (next && *next) {
            value = strtof(next, &next);
            next = *next == ',' ? next + 1 : NULL;
        }
        if (quantized) {
            bytes[i] = value <= 0 ? 0 : value >= 255 ? 255 : (unsigned char) (value + 0.5f);
        } else {
            ((float *) bytes)[i] = value;
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jstring JNICALL Java_com_zalvovan_start_NARCTWD_takeInferenceResult(JNIEnv *env, jclass type) {
    jstring taken = last[0] ? (*env)->NewStringUTF(env, last) : NULL;
    last[0] = 0;
    return taken;
}
