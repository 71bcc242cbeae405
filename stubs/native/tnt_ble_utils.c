/*
 * Stand-in for the vendor's native library tnt_ble_utils (not available): a small JNI
 * replacement for com.torsatec.penblesdk.utils.TntBleCommUtils, written from its callers.
 * Integers are packed and read little-endian. The CRC is CRC-16/CCITT-FALSE (polynomial
 * 0x1021, MSB first, no reflection, no final XOR), seeded with the caller's value.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define JNI_NAME(name) Java_com_torsatec_penblesdk_utils_TntBleCommUtils_##name

static unsigned short crc16(unsigned short crc, const unsigned char *data, size_t size) {
    for (size_t i = 0; i < size; i++) {
        crc ^= (unsigned short) (data[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (unsigned short) ((crc << 1) ^ 0x1021) : (unsigned short) (crc << 1);
        }
    }
    return crc;
}

/* packInt(bits, buf, off, value): writes bits/8 bytes little-endian, returns the offset after them */
JNIEXPORT jint JNICALL JNI_NAME(packInt)(JNIEnv *env, jobject self, jint bits, jbyteArray buf, jint off, jlong value) {
    jbyte bytes[8];
    int count = bits / 8;
    if (count < 0 || count > 8) count = 8;
    for (int i = 0; i < count; i++) {
        bytes[i] = (jbyte) ((value >> (8 * i)) & 0xFF);
    }
    (*env)->SetByteArrayRegion(env, buf, off, count, bytes);
    return off + count;
}

/* readInt(bits, buf, off): bits/8 bytes little-endian, unsigned */
JNIEXPORT jlong JNICALL JNI_NAME(readInt)(JNIEnv *env, jobject self, jint bits, jbyteArray buf, jint off) {
    jbyte bytes[8];
    int count = bits / 8;
    if (count < 0 || count > 8) count = 8;
    (*env)->GetByteArrayRegion(env, buf, off, count, bytes);
    if ((*env)->ExceptionCheck(env)) return 0;
    unsigned long long value = 0;
    for (int i = count - 1; i >= 0; i--) {
        value = (value << 8) | (unsigned char) bytes[i];
    }
    return (jlong) value;
}

/* readFloat(buf, off): a 4-byte little-endian IEEE 754 float */
JNIEXPORT jfloat JNICALL JNI_NAME(readFloat)(JNIEnv *env, jobject self, jbyteArray buf, jint off) {
    jbyte bytes[4];
    (*env)->GetByteArrayRegion(env, buf, off, 4, bytes);
    if ((*env)->ExceptionCheck(env)) return 0;
    unsigned int bits = (unsigned char) bytes[0] | ((unsigned char) bytes[1] << 8)
            | ((unsigned char) bytes[2] << 16) | ((unsigned int) (unsigned char) bytes[3] << 24);
    float value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

/* tntGetCrc(data, off, size): CRC-16 of a range, seeded with 0xFFFF */
JNIEXPORT jshort JNICALL JNI_NAME(tntGetCrc)(JNIEnv *env, jobject self, jbyteArray data, jint off, jint size) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return 0;
    jsize length = (*env)->GetArrayLength(env, data);
    unsigned short crc = 0xFFFF;
    if (off >= 0 && size >= 0 && off + size <= length) {
        crc = crc16(crc, (const unsigned char *) bytes + off, (size_t) size);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jshort) crc;
}

/* tntGetFileCrc(path, seed): CRC-16 of the whole file; -1 when it cannot be read */
JNIEXPORT jint JNICALL JNI_NAME(tntGetFileCrc)(JNIEnv *env, jobject self, jstring path, jint seed) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return -1;
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return -1;
    unsigned short crc = (unsigned short) seed;
    unsigned char chunk[8192];
    size_t read;
    while ((read = fread(chunk, 1, sizeof chunk, file)) > 0) {
        crc = crc16(crc, chunk, read);
    }
    fclose(file);
    return crc;
}
