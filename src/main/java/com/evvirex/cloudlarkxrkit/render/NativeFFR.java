/*
 * Wraps one native object, held as nativePtr, that is built from a NativeTexture's native handle
 * and is then initialized, rendered and queried through native calls. Every method holds lock, and
 * all calls except init do nothing, or return 0, while nativePtr is 0.
 */
package com.evvirex.cloudlarkxrkit.render;

public class NativeFFR {
    public long nativePtr;
    public final Object lock = new Object();

    private native long initNative(long oesTexture);

    private native void releaseNative(long nativePtr);

    private native void initDataNative(long nativePtr);

    private native void renderNative(long nativePtr);

    private native int textureNative(long nativePtr);

    public void init(NativeTexture texture) {
        synchronized (lock) {
            if (nativePtr != 0)
                releaseNative(nativePtr);

            // Any existing object is released first. If the texture is not initialized,
            // getNativePtr gives 0 and that 0 is passed on.
            nativePtr = initNative(texture.getNativePtr());
        }
    }

    public void release() {
        synchronized (lock) {
            if (nativePtr != 0) {
                releaseNative(nativePtr);
                nativePtr = 0;
            }
        }
    }

    public void initDataNative() {
        synchronized (lock) {
            if (nativePtr != 0) {
                initDataNative(nativePtr);
            }
        }
    }

    public void render() {
        synchronized (lock) {
            if (nativePtr != 0) {
                renderNative(nativePtr);
            }
        }
    }

    public int texture() {
        synchronized (lock) {
            if (nativePtr != 0) {
                return textureNative(nativePtr);
            }
            return 0;
        }
    }

}
