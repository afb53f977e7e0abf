/*
 * Stand-in for the vendor's native library opusrecord-lib (KISS FFT noise reduction and a
 * filter behind com.zalneto.qhsdr.core.AilyDenoiser), which is not to be had. It exports the
 * JNI functions AilyDenoiser declares and does the plain work its callers need: the channel
 * handed in comes back unchanged, so AilyDenoiser's output is the right channel as mono.
 * build/android.groovy compiles it with gcc into target/native/libopusrecord-lib.so.
 */
#include <jni.h>
#include <math.h>

#define FN(name) Java_com_zalneto_qhsdr_core_AilyDenoiser_##name

JNIEXPORT void JNICALL FN(nativeInitKissfft)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(nativeInitFilter)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jobject self) {}

/* Copies in to out, up to the shorter length. */
static void copy_samples(JNIEnv *env, jshortArray in, jshortArray out) {
    jsize n = (*env)->GetArrayLength(env, in);
    jsize m = (*env)->GetArrayLength(env, out);
    jshort *src = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, src);
    (*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
}

/* Both channels pass through; returns the right channel's RMS. */
JNIEXPORT jint JNICALL FN(nativeKissfftRms)(JNIEnv *env, jobject self, jshortArray leftIn,
                                            jshortArray leftOut, jshortArray rightIn,
                                            jshortArray rightOut) {
    copy_samples(env, leftIn, leftOut);
    copy_samples(env, rightIn, rightOut);
    jsize n = (*env)->GetArrayLength(env, rightIn);
    if (n == 0) return 0;
    jshort *s = (*env)->GetShortArrayElements(env, rightIn, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) s[i] * s[i];
    (*env)->ReleaseShortArrayElements(env, rightIn, s, JNI_ABORT);
    return (jint) sqrt(sum / n);
}

JNIEXPORT void JNICALL FN(nativeProcessFilter)(JNIEnv *env, jobject self, jshortArray input,
                                               jshortArray output, jint channel) {
    copy_samples(env, input, output);
}
