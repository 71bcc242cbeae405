/*
 * Stand-in for the vendor's native library lame (not available): a small JNI replacement for
 * ai.albeto.android.albeto.lame.LameUtils on Debian's libmp3lame. One encoder at a time; the
 * native side owns the output file: initReWrite truncates it, initAppend appends to it, encode
 * and flush write the MP3 frames, writeTags writes the Xing/LAME tag, close ends both.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>
#include <stdlib.h>

#define JNI_NAME(name) Java_ai_albeto_android_albeto_lame_LameUtils_##name

static lame_global_flags *lame;
static FILE *out_file;

static void close_all(void) {
    if (lame != NULL) lame_close(lame);
    if (out_file != NULL) fclose(out_file);
    lame = NULL;
    out_file = NULL;
}

static void init(JNIEnv *env, jint in_rate, jint channels, jint out_rate, jint bitrate, jint quality,
        jstring path, const char *mode) {
    close_all();
    if (path == NULL) return;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return;
    out_file = fopen(name, mode);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (out_file == NULL) return;
    lame = lame_init();
    lame_set_in_samplerate(lame, in_rate);
    lame_set_num_channels(lame, channels);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_out_samplerate(lame, out_rate);
    lame_set_brate(lame, bitrate);
    lame_set_quality(lame, quality);
    if (lame_init_params(lame) < 0) close_all();
}

JNIEXPORT jstring JNICALL JNI_NAME(stringFromJNI)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "lame stand-in on libmp3lame");
}

JNIEXPORT jstring JNICALL JNI_NAME(getVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, get_lame_version());
}

JNIEXPORT void JNICALL JNI_NAME(initReWrite)(JNIEnv *env, jobject self, jint in_rate, jint channels,
        jint out_rate, jint bitrate, jint quality, jstring path) {
    init(env, in_rate, channels, out_rate, bitrate, quality, path, "w+b");
}

JNIEXPORT void JNICALL JNI_NAME(initAppend)(JNIEnv *env, jobject self, jint in_rate, jint channels,
        jint out_rate, jint bitrate, jint quality, jstring path) {
    init(env, in_rate, channels, out_rate, bitrate, quality, path, "ab");
}

/* encode(left, right, samples): samples per channel; returns the MP3 bytes written, or < 0 */
JNIEXPORT jint JNICALL JNI_NAME(encode)(JNIEnv *env, jobject self, jshortArray left, jshortArray right, jint samples) {
    if (lame == NULL || left == NULL || samples <= 0) return -1;
    int size = (int) (1.25 * samples + 7200);
    unsigned char *mp3 = malloc(size);
    if (mp3 == NULL) return -1;
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = right != NULL ? (*env)->GetShortArrayElements(env, right, NULL) : NULL;
    int written = lame_encode_buffer(lame, l, r != NULL ? r : l, samples, mp3, size);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    if (r != NULL) (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    if (written > 0 && fwrite(mp3, 1, written, out_file) != (size_t) written) written = -1;
    free(mp3);
    return written;
}

JNIEXPORT jint JNICALL JNI_NAME(flush)(JNIEnv *env, jobject self) {
    if (lame == NULL) return -1;
    unsigned char mp3[7200];
    int written = lame_encode_flush(lame, mp3, sizeof mp3);
    if (written > 0 && fwrite(mp3, 1, written, out_file) != (size_t) written) written = -1;
    return written;
}

JNIEXPORT void JNICALL JNI_NAME(writeTags)(JNIEnv *env, jobject self) {
    if (lame != NULL) lame_mp3_tags_fid(lame, out_file);
}

JNIEXPORT void JNICALL JNI_NAME(close)(JNIEnv *env, jobject self) {
    close_all();
}
