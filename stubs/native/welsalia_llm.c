/*
 * Stand-in for the on-device inference engine behind LlamaEngine's JNI methods (no served package
 * provides that engine). It checks and "loads" a GGUF file, and answers a chat by handing the last
 * user message back a word at a time (about 20 ms a word, as a phone's engine paces its tokens), at
 * most maxTokens words; nStop ends the answer early.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int loaded;
static char *answer;
static size_t pos, length;
static int emitted, limit;
static volatile int stopped;

JNIEXPORT void JNICALL Java_net_welsalia_app_LlamaEngine_nInit(JNIEnv *env, jclass cls, jstring libDir) {
}

JNIEXPORT jstring JNICALL Java_net_welsalia_app_LlamaEngine_nLoad(JNIEnv *env, jclass cls, jstring path,
                                                                   jint threads, jint ctx) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    char magic[4] = {0};
    int ok = f != NULL && fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    if (f != NULL) fclose(f);
    loaded = ok;
    return ok ? NULL : (*env)->NewStringUTF(env, "not a GGUF model file");
}

JNIEXPORT jstring JNICALL Java_net_welsalia_app_LlamaEngine_nBegin(JNIEnv *env, jclass cls, jobjectArray roles,
                                                                    jobjectArray contents, jint maxTokens) {
    if (!loaded) return (*env)->NewStringUTF(env, "no model is loaded");
    free(answer);
    answer = NULL;
    pos = length = 0;
    emitted = 0;
    limit = maxTokens;
    stopped = 0;
    jsize n = (*env)->GetArrayLength(env, roles);
    for (jsize i = 0; i < n; i++) {
        jstring role = (jstring) (*env)->GetObjectArrayElement(env, roles, i);
        const char *r = (*env)->GetStringUTFChars(env, role, NULL);
        int user = strcmp(r, "user") == 0;
        (*env)->ReleaseStringUTFChars(env, role, r);
        if (!user) continue;
        jbyteArray text = (jbyteArray) (*env)->GetObjectArrayElement(env, contents, i);
        length = (size_t) (*env)->GetArrayLength(env, text);
        free(answer);
        answer = malloc(length + 1);
        (*env)->GetByteArrayRegion(env, text, 0, (jsize) length, (jbyte *) answer);
    }
    return NULL;
}

/* The next word with the spaces before it, or null when the answer is over. */
JNIEXPORT jbyteArray JNICALL Java_net_welsalia_app_LlamaEngine_nNext(JNIEnv *env, jclass cls) {
    if (stopped || answer == NULL || pos >= length || emitted >= limit) return NULL;
    usleep(20000);
    size_t start = pos;
    while (pos < length && answer[pos] == ' ') pos++;
    while (pos < length && answer[pos] != ' ') pos++;
    emitted++;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) (pos - start));
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) (pos - start), (const jbyte *) answer + start);
    return out;
}

JNIEXPORT jstring JNICALL Java_net_welsalia_app_LlamaEngine_nSystemInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in engine");
}

JNIEXPORT jboolean JNICALL Java_net_welsalia_app_LlamaEngine_nFailed(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_welsalia_app_LlamaEngine_nStop(JNIEnv *env, jclass cls) {
    stopped = 1;
}

JNIEXPORT void JNICALL Java_net_welsalia_app_LlamaEngine_nFree(JNIEnv *env, jclass cls) {
    loaded = 0;
    free(answer);
    answer = NULL;
    length = pos = 0;
}
