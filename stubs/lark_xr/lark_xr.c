/*
 * STAND-IN for lark_xr, the XR engine and renderer, which is not rebuilt here. It gives only the
 * natives of NativeTexture and NativeFFR, over plain heap objects with no GPU behind them: a
 * texture holds an id, its OES flag and its size; an FFR pass keeps its source texture and owns
 * an output texture. Ids count up from 1 in the order objects are made.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* Every texture the stand-in makes has this size, as if from one fixed eye buffer. */
#define STUB_TEXTURE_SIZE 1024

typedef struct {
    int id;
    int oes;
    int width;
    int height;
} StubTexture;

typedef struct {
    StubTexture *source;
    StubTexture output;
    int data_ready;
    int frames;
} StubFFR;

static int next_texture_id = 1;

static StubTexture make_texture(int oes) {
    StubTexture t = {next_texture_id++, oes, STUB_TEXTURE_SIZE, STUB_TEXTURE_SIZE};
    return t;
}

JNIEXPORT jlong JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_initNative(JNIEnv *env, jobject self, jboolean is_oes) {
    StubTexture *t = malloc(sizeof(StubTexture));
    *t = make_texture(is_oes ? 1 : 0);
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_releaseNative(JNIEnv *env, jobject self, jlong ptr) {
    free((StubTexture *)(intptr_t)ptr);
}

JNIEXPORT jboolean JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_isOesNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((StubTexture *)(intptr_t)ptr)->oes ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_textureNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((StubTexture *)(intptr_t)ptr)->id;
}

JNIEXPORT jint JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_widthNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((StubTexture *)(intptr_t)ptr)->width;
}

JNIEXPORT jint JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeTexture_heightNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((StubTexture *)(intptr_t)ptr)->height;
}

/* Needs a source texture: with none (0) no pass is made and 0 comes back. */
JNIEXPORT jlong JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeFFR_initNative(JNIEnv *env, jobject self, jlong source) {
    if (source == 0) {
        return 0;
    }
    StubFFR *ffr = calloc(1, sizeof(StubFFR));
    ffr->source = (StubTexture *)(intptr_t)source;
    ffr->output = make_texture(0);
    return (jlong)(intptr_t)ffr;
}

JNIEXPORT void JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeFFR_releaseNative(JNIEnv *env, jobject self, jlong ptr) {
    free((StubFFR *)(intptr_t)ptr);
}

JNIEXPORT void JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeFFR_initDataNative(JNIEnv *env, jobject self, jlong ptr) {
    ((StubFFR *)(intptr_t)ptr)->data_ready = 1;
}

/* A frame counts only once the pass data is ready. */
JNIEXPORT void JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeFFR_renderNative(JNIEnv *env, jobject self, jlong ptr) {
    StubFFR *ffr = (StubFFR *)(intptr_t)ptr;
    if (ffr->data_ready) {
        ffr->frames++;
    }
}

JNIEXPORT jint JNICALL Java_com_evvirex_cloudlarkxrkit_render_NativeFFR_textureNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((StubFFR *)(intptr_t)ptr)->output.id;
}
