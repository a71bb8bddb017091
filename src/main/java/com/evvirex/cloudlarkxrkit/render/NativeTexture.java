/*
 * Holds a handle to a native texture object, either adopted from an existing native pointer or
 * created natively as OES or not. lock guards nativePtr, and the queries return 0 or false instead
 * of calling native code while the handle is 0.
 */
package com.evvirex.cloudlarkxrkit.render;

public class NativeTexture {
    public long nativePtr = 0;
    public final Object lock = new Object();

    private native long initNative(boolean isOes);

    private native void releaseNative(long nativePtr);

    private native boolean isOesNative(long nativePtr);

    private native int textureNative(long nativePtr);

    private native int widthNative(long nativePtr);

    private native int heightNative(long nativePtr);

    public void init(long textureNativePtr) {
        synchronized (lock) {
            if (nativePtr != 0) {
                releaseNative(nativePtr);
            }
            // The adopted pointer now belongs to this object, so a later init or release passes it
            // to releaseNative.
            nativePtr = textureNativePtr;
        }
    }

    public void init(boolean isOes) {
        synchronized (lock) {
            if (nativePtr != 0) {
                releaseNative(nativePtr);
            }
            nativePtr = initNative(isOes);
        }
    }

    public void release() {
        synchronized (lock) {
            // Unlike the queries, this has no zero check, so releaseNative also receives 0 when
            // nothing is held.
            releaseNative(nativePtr);
            nativePtr = 0;
        }
    }

    public boolean isInited() {
        synchronized (lock) {
            return nativePtr != 0;
        }
    }

    /**
     * NativeFFR.init reads this pointer, so the texture should be initialized before that call.
     */
    public long getNativePtr() {
        synchronized (lock) {
            return nativePtr;
        }
    }

    public boolean isOes() {
        synchronized (lock) {
            if (nativePtr != 0) {
                return isOesNative(nativePtr);
            }
            return false;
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

    public int width() {
        synchronized (lock) {
            if (nativePtr != 0) {
                return widthNative(nativePtr);
            }
            return 0;
        }
    }

    public int height() {
        synchronized (lock) {
            if (nativePtr != 0) {
                return heightNative(nativePtr);
            }
            return 0;
        }
    }
}
