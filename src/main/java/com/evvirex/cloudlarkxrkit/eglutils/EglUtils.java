/*
 * Holds process-wide EGL state and small GL helpers. initContext copies whatever context, display
 * and surfaces are current on the calling thread into static fields. getEglBase then builds one
 * cached EglBaseImpl from that captured context and gives it a 1x1 pbuffer surface. releaseEglBase
 * tears that object down, while releaseContext only forgets the captured handles. The texture and
 * buffer helpers need a GL context current on the calling thread, and GL checks go through
 * checkNoGLES2Error, which throws on a pending error.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.LarkxrLogBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglUtils {
   public static EGLContext context = EGL14.EGL_NO_CONTEXT;
   public static EGLDisplay display = EGL14.EGL_NO_DISPLAY;
   public static EGLSurface readSurface = EGL14.EGL_NO_SURFACE;
   public static EGLSurface drawSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Cached result of getEglBase. It is null before the first successful call and after
     * releaseEglBase, and when set it always holds an EglBaseImpl, which the cast in
     * releaseEglBase relies on.
     */
    public static EglConfigAttribs eglBase = null;

    public static EglConfigAttribs getEglBase() {
        if (eglBase != null) {
            return eglBase;
        }

        int[] attribs = EglConfigAttribs.attributes;
        for (int c : attribs) {
            Log.d("EglUtils","============config attributes:"+c);
        }
        // If initContext has not run, EGL_NO_CONTEXT is passed here instead of a captured context.
        EglBaseImpl base = new EglBaseImpl(context, attribs);
        int  width = 1;
        int  height = 1;
        base.makeCurrent();
        if (base.surface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        } else {
            base.surface = EGL14.eglCreatePbufferSurface(
                    base.display, base.config, new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);

            if (base.surface != EGL14.EGL_NO_SURFACE) {
                // Cached only once its surface exists, so a failed attempt is tried again on the
                // next call.
                eglBase = base;
                return eglBase;
            } else {
                throw new RuntimeException("Failed to create pixel buffer surface with size " + width + "x" + height + ": 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    public static void releaseEglBase() {
        // Logs true when there is nothing to release.
        Log.i("EglUtils", LarkxrLogBuilder.start("Larkxr Release EglBase:").append(eglBase == null).toString());
        EglConfigAttribs current = eglBase;
        if (current != null) {
            EglBaseImpl base = (EglBaseImpl) current;
            base.makeCurrent();
            if (base.surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(base.display, base.surface);
                base.surface = EGL14.EGL_NO_SURFACE;
            }

            // Unbinds before eglDestroyContext. The thread and display are then released and every
            // field is reset, so no stale handle stays on the object.
            base.detachCurrent();
            EGL14.eglDestroyContext(base.display, base.context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(base.display);
            base.context = EGL14.EGL_NO_CONTEXT;
            base.display = EGL14.EGL_NO_DISPLAY;
            base.config = null;
            eglBase = null;
            // Runs after the cache is cleared, so even if a GL error throws here, a later
            // getEglBase builds a fresh base.
            checkNoGLES2Error("release egl base failed");
        }
    }

    public static boolean isContextInited() {
        return context != EGL14.EGL_NO_CONTEXT && display != EGL14.EGL_NO_DISPLAY;
    }

    public static void initContext() {
        Log.d("EglUtils", LarkxrLogBuilder.start("initContext. Thread Name:").append(Thread.currentThread().getName()).toString());
        // Must run on the thread whose context is current. On any other thread these calls return
        // the EGL "no" values, which below are only logged, and a GL error from the final check is
        // caught and logged rather than thrown.
        context = EGL14.eglGetCurrentContext();
        display = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (context == EGL14.EGL_NO_CONTEXT) {
            Log.d("EglUtils", "eglContextSet: unityContext == EGL_NO_CONTEXT");
        }

        if (display == EGL14.EGL_NO_DISPLAY) {
            Log.d("EglUtils", "eglContextSet: unityDisplay == EGL_NO_DISPLAY");
        }

        if (drawSurface == EGL14.EGL_NO_SURFACE) {
            Log.d("EglUtils", "eglContextSet: unityDrawSurface == EGL_NO_SURFACE");
        }

        if (readSurface == EGL14.EGL_NO_SURFACE) {
            Log.d("EglUtils", "eglContextSet: unityReadSurface == EGL_NO_SURFACE");
        }

        Log.d("EglUtils", "eglContextSet: DONE");

        try {
            checkNoGLES2Error("init egl context failed");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("EglUtils", "init context failed");
        }
    }

    /**
     * Only forgets the captured handles and destroys nothing. An eglBase already built from the
     * old context stays cached until releaseEglBase.
     */
    public static void releaseContext() {
        Log.i("EglUtils", "Larkxr release context");
        context = EGL14.EGL_NO_CONTEXT;
        display = EGL14.EGL_NO_DISPLAY;
        readSurface = EGL14.EGL_NO_SURFACE;
        drawSurface = EGL14.EGL_NO_SURFACE;
    }

    public static int generateTexture(int textureTarget) {
        // Needs a current GL context, and the new texture is still bound to textureTarget when
        // this returns.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkNoGLES2Error("generateTexture");
        Log.i("EglUtils", "generateTexture" + textures[0]);
        return textureId;
    }

    public static void releseTexture(int texture) {
        Log.i("EglUtils", "release texture:" + texture);

        try {
            int[] textures = new int[1];
            textures[0] = texture;
            GLES20.glDeleteTextures(1, textures, 0);
            checkNoGLES2Error("release textrue failed:" + texture);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void checkNoGLES2Error(String msg) {
        // glGetError hands back one pending error per call, so only the first queued error is
        // reported.
        int error = GLES20.glGetError();
        if(error == GLES20.GL_NO_ERROR){
          return;
        }
        throw new RuntimeException(msg + ": GLES20 error: " + error);
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Uses four bytes per float; for example, 6 coords give a 24-byte direct buffer in native
        // byte order. After put, the position is rewound to 0 so readers start at the first float.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
