/*
 * Stand-in for the vendor's native library opusJni (not available): a small JNI replacement for
 * com.torsatec.penblesdk.utils.OpusUtils on Debian's libopus. Handles are small positive table
 * indexes (OpusEncoder/OpusDecoder release only handles >= 0); -1 means creation failed.
 * Encoders run CBR at 32 kbit/s per channel, so a 20 ms frame at 16 kHz is 80 bytes per channel.
 * More than two channels use the multistream API with one uncoupled mono stream per channel.
 */
#include <jni.h>
#include <opus/opus.h>
#include <opus/opus_multistream.h>

#define JNI_NAME(name) Java_com_torsatec_penblesdk_utils_OpusUtils_##name
#define MAX_HANDLES 64

static void *handles[MAX_HANDLES];
static int handle_channels[MAX_HANDLES];

static jlong store(void *state, int channels) {
    if (state == NULL) return -1;
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (handles[i] == NULL) {
            handles[i] = state;
            handle_channels[i] = channels;
            return i;
        }
    }
    return -1;
}

static void *lookup(jlong handle) {
    return (handle > 0 && handle < MAX_HANDLES) ? handles[handle] : NULL;
}

static void *take(jlong handle) {
    void *state = lookup(handle);
    if (state != NULL) handles[handle] = NULL;
    return state;
}

static void mono_mapping(unsigned char *mapping, int channels) {
    for (int i = 0; i < channels && i < 255; i++) mapping[i] = (unsigned char) i;
}

JNIEXPORT jlong JNICALL JNI_NAME(createEncoder)(JNIEnv *env, jobject self, jint rate, jint channels, jint complexity) {
    int error;
    OpusEncoder *encoder = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK) return -1;
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(32000 * channels));
    opus_encoder_ctl(encoder, OPUS_SET_VBR(0));
    opus_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity));
    return store(encoder, channels);
}

JNIEXPORT jlong JNICALL JNI_NAME(createMsEncoder)(JNIEnv *env, jobject self, jint rate, jint channels, jint complexity) {
    int error;
    unsigned char mapping[255];
    mono_mapping(mapping, channels);
    OpusMSEncoder *encoder = opus_multistream_encoder_create(rate, channels, channels, 0, mapping,
            OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK) return -1;
    opus_multistream_encoder_ctl(encoder, OPUS_SET_BITRATE(32000 * channels));
    opus_multistream_encoder_ctl(encoder, OPUS_SET_VBR(0));
    opus_multistream_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity));
    return store(encoder, channels);
}

JNIEXPORT jlong JNICALL JNI_NAME(createDecoder)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int error;
    OpusDecoder *decoder = opus_decoder_create(rate, channels, &error);
    if (error != OPUS_OK) return -1;
    return store(decoder, channels);
}

JNIEXPORT jlong JNICALL JNI_NAME(createMsDecoder)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int error;
    unsigned char mapping[255];
    mono_mapping(mapping, channels);
    OpusMSDecoder *decoder = opus_multistream_decoder_create(rate, channels, channels, 0, mapping, &error);
    if (error != OPUS_OK) return -1;
    return store(decoder, channels);
}

JNIEXPORT void JNICALL JNI_NAME(destroyEncoder)(JNIEnv *env, jobject self, jlong handle) {
    OpusEncoder *encoder = take(handle);
    if (encoder != NULL) opus_encoder_destroy(encoder);
}

JNIEXPORT void JNICALL JNI_NAME(destroyMsEncoder)(JNIEnv *env, jobject self, jlong handle) {
    OpusMSEncoder *encoder = take(handle);
    if (encoder != NULL) opus_multistream_encoder_destroy(encoder);
}

JNIEXPORT void JNICALL JNI_NAME(destroyDecoder)(JNIEnv *env, jobject self, jlong handle) {
    OpusDecoder *decoder = take(handle);
    if (decoder != NULL) opus_decoder_destroy(decoder);
}

JNIEXPORT void JNICALL JNI_NAME(destroyMsDecoder)(JNIEnv *env, jobject self, jlong handle) {
    OpusMSDecoder *decoder = take(handle);
    if (decoder != NULL) opus_multistream_decoder_destroy(decoder);
}

/* encode(handle, pcm, offset, out): one frame of interleaved pcm from offset; returns the packet length */
static jint encode(JNIEnv *env, jlong handle, jshortArray pcm, jint offset, jbyteArray out, int multistream) {
    void *state = lookup(handle);
    if (state == NULL) return OPUS_INVALID_STATE;
    int channels = handle_channels[handle];
    jsize samples = (*env)->GetArrayLength(env, pcm) - offset;
    jsize capacity = (*env)->GetArrayLength(env, out);
    if (samples <= 0) return OPUS_BAD_ARG;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *packet = (*env)->GetByteArrayElements(env, out, NULL);
    int frame = samples / channels;
    int length = multistream
            ? opus_multistream_encode(state, in + offset, frame, (unsigned char *) packet, capacity)
            : opus_encode(state, in + offset, frame, (unsigned char *) packet, capacity);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, packet, 0);
    return length;
}

JNIEXPORT jint JNICALL JNI_NAME(encode)(JNIEnv *env, jobject self, jlong handle, jshortArray pcm, jint offset, jbyteArray out) {
    return encode(env, handle, pcm, offset, out, 0);
}

/* encodeMs(handle, pcm, frameSize, out): the frame is the whole array (callers pass 0) */
JNIEXPORT jint JNICALL JNI_NAME(encodeMs)(JNIEnv *env, jobject self, jlong handle, jshortArray pcm, jint frameSize, jbyteArray out) {
    return encode(env, handle, pcm, 0, out, 1);
}

/* decode(handle, packet, out): returns the samples decoded per channel */
static jint decode(JNIEnv *env, jlong handle, jbyteArray packet, jshortArray out, int multistream) {
    void *state = lookup(handle);
    if (state == NULL) return OPUS_INVALID_STATE;
    int channels = handle_channels[handle];
    jsize length = (*env)->GetArrayLength(env, packet);
    int frame = (*env)->GetArrayLength(env, out) / channels;
    jbyte *in = (*env)->GetByteArrayElements(env, packet, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    int samples = multistream
            ? opus_multistream_decode(state, (const unsigned char *) in, length, pcm, frame, 0)
            : opus_decode(state, (const unsigned char *) in, length, pcm, frame, 0);
    (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    return samples;
}

JNIEXPORT jint JNICALL JNI_NAME(decode)(JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jshortArray out) {
    return decode(env, handle, packet, out, 0);
}

JNIEXPORT jint JNICALL JNI_NAME(decodeMs)(JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jshortArray out) {
    return decode(env, handle, packet, out, 1);
}
