/*
 * Wraps an external OES texture in a SurfaceTexture and a Surface, so a producer can draw frames
 * into a GL texture on the shared EGL context. init needs EglUtils to have a shared context
 * already; it makes that context current, then creates the texture, the SurfaceTexture and the
 * Surface in that order. updateTexture moves the newest frame into the texture and must run where
 * that context is current. release frees the texture, the SurfaceTexture and the Surface and
 * clears all three references.
 */
package com.evvirex.cloudlarkxrkit;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.Surface;

import com.evvirex.cloudlarkxrkit.eglutils.EglHelper;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

public class SurfaceViewWraper{

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTexture() {
        return texture;
    }

    /**
     * nativePtr is only logged. Without a shared context, or when the texture or SurfaceTexture
     * can't be made, init returns early and leaves no Surface.
     */
    public void init(long nativePtr) {
        Log.d("SurfaceViewWraper", "SurfaceViewWraper nativePtr" + nativePtr);
        if (EglUtils.isContextInited()) {
            try {
                ((EglHelper) EglUtils.getEglBase()).makeCurrent();
                texture = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(texture);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SurfaceViewWraper","init egl and gen texture failed."+e.getMessage());
                return;
            }
        }else{
            Log.e("SurfaceViewWraper","create surfaceview wraper failed. egl shared context not inited.");
            return;
        }

        // The listener does nothing, so frames reach the texture only when updateTexture is
        // called.
        surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
        });
        surface = new Surface(surfaceTexture);
        Log.d("SurfaceViewWraper", "SurfaceViewWraper init success " + nativePtr + " texture " + texture);
    }

    /**
     * Does nothing before init and after release, because surfaceTexture is null then.
     */
    public void updateTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    public void release() {
        Log.v("SurfaceViewWraper", "release");
        EglUtils.releseTexture(texture);
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
        surface = null;
        // Resetting to 0 makes getTexture report that no texture is held after release.
        texture = 0;
    }

    public SurfaceTexture surfaceTexture = null;
    public Surface surface = null;
    public int texture = 0;
}
