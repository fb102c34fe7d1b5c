/*
 * Stand-in for the real phrase spotter library that PhraseSpotterStream loads. It cannot
 * recognise a phrase: it only measures the loudness of the audio. Input is 16-bit
 * little-endian mono PCM at 16 kHz, cut into 10 ms frames. A frame is voiced when its RMS
 * reaches RMS_THRESHOLD. The confidence is the share of voiced frames among the last
 * WINDOW_FRAMES frames; the phrase counts as spotted once at least NEEDED_FRAMES of those are
 * voiced and the confidence is at or above the threshold set (0 by default).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_SAMPLES 160   /* 10 ms at 16 kHz */
#define RMS_THRESHOLD 1000
#define WINDOW_FRAMES 50    /* 500 ms */
#define NEEDED_FRAMES 30    /* 300 ms of voice */

typedef struct {
    float threshold;
    int64_t frame_sum;      /* sum of squares of the frame being filled */
    int frame_len;          /* samples in the frame being filled */
    unsigned char recent[WINDOW_FRAMES];  /* 1 for a voiced frame, ring buffer */
    int recent_pos;
    int voiced_count;       /* voiced frames in recent */
    int voice;              /* last complete frame was voiced */
    int spotted;
    int save;
    unsigned char *saved;
    size_t saved_len, saved_cap;
} spotter;

static jfieldID context_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "native_context", "J");
}

static spotter *get(JNIEnv *env, jobject thiz) {
    return (spotter *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
}

/* Forgets all audio; keeps the threshold and the save setting. */
static void reset(spotter *s) {
    s->frame_sum = 0;
    s->frame_len = 0;
    memset(s->recent, 0, sizeof s->recent);
    s->recent_pos = 0;
    s->voiced_count = 0;
    s->voice = 0;
    s->spotted = 0;
    s->saved_len = 0;
}

static void end_frame(spotter *s) {
    int voiced = s->frame_sum >= (int64_t) RMS_THRESHOLD * RMS_THRESHOLD * FRAME_SAMPLES;
    s->voiced_count += voiced - s->recent[s->recent_pos];
    s->recent[s->recent_pos] = (unsigned char) voiced;
    s->recent_pos = (s->recent_pos + 1) % WINDOW_FRAMES;
    s->voice = voiced;
    s->frame_sum = 0;
    s->frame_len = 0;
    if (s->voiced_count >= NEEDED_FRAMES
            && (float) s->voiced_count / WINDOW_FRAMES >= s->threshold) {
        s->spotted = 1;
    }
}

static int save_audio(spotter *s, const jbyte *data, size_t len) {
    if (s->saved_len + len > s->saved_cap) {
        size_t cap = s->saved_cap ? s->saved_cap : 32000;
        while (cap < s->saved_len + len) cap *= 2;
        unsigned char *p = realloc(s->saved, cap);
        if (p == NULL) return -1;
        s->saved = p;
        s->saved_cap = cap;
    }
    memcpy(s->saved + s->saved_len, data, len);
    s->saved_len += len;
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isSupported(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1init(JNIEnv *env, jobject thiz) {
    spotter *s = calloc(1, sizeof *s);
    if (s == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"),
                "phrase spotter state");
        return;
    }
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) s);
}

JNIEXPORT jint JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1processAudio(
        JNIEnv *env, jobject thiz, jbyteArray block, jint len) {
    spotter *s = get(env, thiz);
    if (s == NULL || len <= 0) return 0;
    if (block == NULL || len > (*env)->GetArrayLength(env, block)) return -1;

    jbyte *data = (*env)->GetByteArrayElements(env, block, NULL);
    if (data == NULL) return -1;
    len &= ~1;  /* a trailing odd byte is ignored */
    int status = s->save ? save_audio(s, data, (size_t) len) : 0;
    for (jint i = 0; i < len; i += 2) {
        int16_t sample = (int16_t) ((uint8_t) data[i] | ((uint8_t) data[i + 1] << 8));
        s->frame_sum += (int64_t) sample * sample;
        if (++s->frame_len == FRAME_SAMPLES) end_frame(s);
    }
    (*env)->ReleaseByteArrayElements(env, block, data, JNI_ABORT);
    return status;
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isPhraseSpotted(JNIEnv *env, jobject thiz) {
    spotter *s = get(env, thiz);
    return s != NULL && s->spotted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isVoiceDetected(JNIEnv *env, jobject thiz) {
    spotter *s = get(env, thiz);
    return s != NULL && s->voice ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1restart(JNIEnv *env, jobject thiz) {
    spotter *s = get(env, thiz);
    if (s != NULL) reset(s);
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1release(JNIEnv *env, jobject thiz) {
    spotter *s = get(env, thiz);
    if (s == NULL) return;
    (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
    free(s->saved);
    free(s);
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1enableSaveAudio(
        JNIEnv *env, jobject thiz, jboolean enable) {
    spotter *s = get(env, thiz);
    if (s != NULL) s->save = enable ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1savedAudio(JNIEnv *env, jobject thiz) {
    spotter *s = get(env, thiz);
    jsize len = s != NULL ? (jsize) s->saved_len : 0;
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) s->saved);
    }
    return out;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1setConfidenceScoreThreshold(
        JNIEnv *env, jobject thiz, jfloat value) {
    spotter *s = get(env, thiz);
    if (s != NULL) s->threshold = value;
}
