/*
 * Stand-in for the vendor's native library jni_ogg (not available): a small JNI replacement for
 * com.torsatec.penblesdk.utils.OggUtils on Debian's libogg. It writes one Ogg Opus stream at a
 * time (RFC 7845): init opens the file and writes OpusHead and OpusTags, putPkg adds one Opus
 * packet of frameSize samples, destroy ends the stream and closes the file.
 */
#include <jni.h>
#include <ogg/ogg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(name) Java_com_torsatec_penblesdk_utils_OggUtils_##name

static FILE *out_file;
static ogg_stream_state stream;
static ogg_int64_t granule;
static ogg_int64_t packet_no;
static int granule_step;
/* the newest packet is held back so that destroy can mark it as the end of the stream */
static unsigned char *held;
static long held_length = -1;

static int write_pages(int flush) {
    ogg_page page;
    while (flush ? ogg_stream_flush(&stream, &page) : ogg_stream_pageout(&stream, &page)) {
        if (fwrite(page.header, 1, page.header_len, out_file) != (size_t) page.header_len
                || fwrite(page.body, 1, page.body_len, out_file) != (size_t) page.body_len) {
            return -1;
        }
    }
    return 0;
}

static void put_le16(unsigned char *p, unsigned v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static void put_le32(unsigned char *p, unsigned v) { put_le16(p, v & 0xFFFF); put_le16(p + 2, v >> 16); }

static int header_packet(unsigned char *data, long length, int bos) {
    ogg_packet packet = { data, length, bos, 0, 0, packet_no++ };
    ogg_stream_packetin(&stream, &packet);
    return write_pages(1);
}

static int put_held(int eos) {
    if (held_length < 0) return 0;
    granule += granule_step;
    ogg_packet packet = { held, held_length, 0, eos, granule, packet_no++ };
    ogg_stream_packetin(&stream, &packet);
    held_length = -1;
    return write_pages(eos);
}

static void close_stream(void) {
    held_length = -1;
    if (out_file == NULL) return;
    fclose(out_file);
    out_file = NULL;
    ogg_stream_clear(&stream);
}

/* init(path, sampleRate, channels, frameSize): 0 when the file is open and the headers written */
JNIEXPORT jint JNICALL JNI_NAME(init)(JNIEnv *env, jobject self, jstring path, jint rate, jint channels, jint frameSize) {
    close_stream();
    if (channels < 1 || channels > 255 || rate <= 0) return -1;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return -1;
    out_file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (out_file == NULL) return -1;
    ogg_stream_init(&stream, rand());
    granule = 0;
    packet_no = 0;
    granule_step = (int) ((long long) frameSize * 48000 / rate);

    unsigned char head[21 + 255];
    long head_length = 19;
    memcpy(head, "OpusHead", 8);
    head[8] = 1;
    head[9] = (unsigned char) channels;
    put_le16(head + 10, 0);
    put_le32(head + 12, (unsigned) rate);
    put_le16(head + 16, 0);
    head[18] = channels > 2 ? 255 : 0;
    if (channels > 2) {
        /* one uncoupled stream per channel, as opusJni's multistream encoder makes them */
        head[19] = (unsigned char) channels;
        head[20] = 0;
        for (int i = 0; i < channels; i++) head[21 + i] = (unsigned char) i;
        head_length = 21 + channels;
    }
    static const char vendor[] = "jni_ogg stand-in";
    unsigned char tags[8 + 4 + sizeof vendor + 4];
    memcpy(tags, "OpusTags", 8);
    put_le32(tags + 8, sizeof vendor - 1);
    memcpy(tags + 12, vendor, sizeof vendor - 1);
    put_le32(tags + 12 + sizeof vendor - 1, 0);
    if (header_packet(head, head_length, 1) != 0 || header_packet(tags, sizeof tags - 1, 0) != 0) {
        close_stream();
        return -1;
    }
    return 0;
}

/* putPkg(data, size): one Opus packet; 0 when written */
JNIEXPORT jint JNICALL JNI_NAME(putPkg)(JNIEnv *env, jobject self, jbyteArray data, jint size) {
    if (out_file == NULL || size < 0 || size > (*env)->GetArrayLength(env, data)) return -1;
    if (put_held(0) != 0) return -1;
    unsigned char *copy = realloc(held, size > 0 ? (size_t) size : 1);
    if (copy == NULL) return -1;
    held = copy;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) held);
    held_length = size;
    return 0;
}

/* destroy(): marks the end of the stream, writes what is left and closes the file */
JNIEXPORT void JNICALL JNI_NAME(destroy)(JNIEnv *env, jobject self) {
    if (out_file == NULL) return;
    put_held(1);
    write_pages(1);
    close_stream();
}
