/*
 * Stand-in for the library's native part (the maker's code, which can't be had), built by the
 * pom into target/native/lib.so: the code loads it under the name it computes, which is blank.
 * Members that hand hidden data back hand none; members that judge what they are given answer
 * that nothing is found. Natives.a.d stands in for the incident server: it undoes the masking of
 * ReportDispatcher.EventQueue.xorEncode and appends each report's payload as one line to the file
 * that the system property natives.report.file names. See the README.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* One value masked like xorEncode: each byte xor salt, then a checksum byte. */
static jbyteArray masked(JNIEnv *env, const jbyte *value, jsize length, jbyte first, jbyte second) {
    jbyteArray answer = (*env)->NewByteArray(env, length + 1);
    jbyte *bytes = malloc(length + 1);
    jbyte checksum = first;
    for (jsize i = 0; i < length; i++) {
        checksum ^= value[i];
        bytes[i] = value[i] ^ second;
    }
    bytes[length] = checksum ^ second;
    (*env)->SetByteArrayRegion(env, answer, 0, length + 1, bytes);
    free(bytes);
    return answer;
}

static jbyteArray not_found(JNIEnv *env, jbyte first, jbyte second) {
    const jbyte no = 0;
    return masked(env, &no, 1, first, second);
}

#define NATIVES(name) Java_com_zallador_talsec_1security_security_api_Natives_##name

JNIEXPORT void JNICALL NATIVES(start)(JNIEnv *env, jobject self, jobject context, jboolean debug) {}

JNIEXPORT void JNICALL NATIVES(stop)(JNIEnv *env, jobject self) {}

/* Hidden lists: none. */
JNIEXPORT jbyteArray JNICALL NATIVES(b)(JNIEnv *env, jobject self, jbyte first, jbyte second) { return NULL; }
JNIEXPORT jbyteArray JNICALL NATIVES(l)(JNIEnv *env, jobject self, jbyte first, jbyte second) { return NULL; }
JNIEXPORT jbyteArray JNICALL NATIVES(q)(JNIEnv *env, jobject self, jbyte first, jbyte second) { return NULL; }
JNIEXPORT jbyteArray JNICALL NATIVES(n)(JNIEnv *env, jobject self, jbyteArray path, jbyte first, jbyte second) {
    return NULL;
}

/* Judgements: nothing found. */
JNIEXPORT jbyteArray JNICALL NATIVES(a)(JNIEnv *env, jobject self, jbyte first, jbyte second) {
    return not_found(env, first, second);
}
JNIEXPORT jbyteArray JNICALL NATIVES(m)(JNIEnv *env, jobject self, jbyte first, jbyte second) {
    return not_found(env, first, second);
}
JNIEXPORT jbyteArray JNICALL NATIVES(c)(JNIEnv *env, jobject self, jbyteArray dirs, jbyte first, jbyte second) {
    return not_found(env, first, second);
}
JNIEXPORT jbyteArray JNICALL NATIVES(p)(JNIEnv *env, jobject self, jstring name, jbyte first, jbyte second) {
    return not_found(env, first, second);
}
JNIEXPORT jbyteArray JNICALL NATIVES(h)(JNIEnv *env, jobject self, jobject context, jbyteArray names,
                                        jbyte first, jbyte second) {
    return NULL;
}
JNIEXPORT jbyteArray JNICALL NATIVES(i)(JNIEnv *env, jobject self, jobject context, jbyteArray prefixes,
                                        jbyte first, jbyte second) {
    return NULL;
}
JNIEXPORT jbyteArray JNICALL NATIVES(j)(JNIEnv *env, jobject self, jobject context, jbyteArray hashes,
                                        jbyte first, jbyte second) {
    return NULL;
}

/* The file that the system property natives.report.file names, or NULL. */
static FILE *report_file(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "natives.report.file");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, name);
    if (path == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, "a");
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return file;
}

JNIEXPORT void JNICALL NATIVES(00024a_d)(JNIEnv *env, jclass type, jbyteArray config, jbyteArray aux1,
                                         jbyteArray aux2, jbyteArray payload, jbyteArray token,
                                         jbyteArray event_id, jbyte salt_a, jbyte salt_b) {
    jsize length = (*env)->GetArrayLength(env, payload);
    if (length < 1) {
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, payload, NULL);
    jbyte checksum = salt_a;
    for (jsize i = 0; i < length - 1; i++) {
        bytes[i] ^= salt_b;
        checksum ^= bytes[i];
    }
    if ((jbyte) (bytes[length - 1] ^ salt_b) == checksum) {
        FILE *file = report_file(env);
        if (file != NULL) {
            fwrite(bytes, 1, length - 1, file);
            fputc('\n', file);
            fclose(file);
        }
    }
    (*env)->ReleaseByteArrayElements(env, payload, bytes, JNI_ABORT);
}
