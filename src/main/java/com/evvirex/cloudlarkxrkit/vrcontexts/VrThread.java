/*
 * Runs a video-to-eye-texture pipeline on one dedicated Android looper thread. A decoder writes
 * frames into a SurfaceTexture backed by an external OES texture, and each new frame is drawn into
 * per-eye or multiview render targets and handed to native code. connect must come first: it posts
 * startInternal, which builds the GL textures, the target set or frame pool, and the
 * DecoderThread. The frame-available listener then posts renderLoop, which paces itself to the
 * frame rate. Native code pulls finished pool slots through renderNative and returns them with
 * releaseTextureNative, and close and quit queue teardown behind earlier work.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.evvirex.cloudlarkxrkit.LarkxrLogBuilder;
import com.evvirex.cloudlarkxrkit.eglutils.EglBaseImpl;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.StereoRender.EyeFov;
import com.evvirex.cloudlarkxrkit.vrcontexts.StereoRender.RenderTargetSet;
import com.evvirex.cloudlarkxrkit.vrcontexts.StereoRender.ViewConfig;

import java.util.concurrent.TimeUnit;

public final class VrThread {

    private static final String TAG = "LarkXRThread";

    /**
     * Created and started in init, which the constructor calls. All GL work and render scheduling
     * runs on its looper through workHandler, so startInternal, renderLoop and releaseResources
     * never overlap each other.
     */
    public HandlerThread workThread;
    public Handler workHandler;

    /**
     * Target frames per second used by renderLoop's pacing. connect's value replaces it only if
     * the decoder thread starts without throwing, and it must stay positive because renderLoop
     * divides by it.
     */
    public int frameRate = 72;
    public Surface surface;
    public DecoderThread decoderThread;
    /**
     * System.nanoTime of the last completed render, zero until the first. A zero start makes the
     * first pacing check see a huge elapsed time, so the first frame renders at once.
     */
    public long lastRenderTime = 0;

    /**
     * GL name of the external OES texture used when useOes is false; zero means none.
     * releaseResources frees it only while an EGL context exists.
     */
    public int mOESTextureId = 0;
    public SurfaceTexture surfaceTexture;

    /**
     * Handle passed to every per-frame native call. Zero means unregistered, which makes
     * renderLoop retry every 100 ms and the frame listener drop frames.
     */
    public long nativeUdpPtr = 0;

    /**
     * Single target set used only when usePool is false; with the pool, each slot carries its own
     * set instead.
     */
    public RenderTargetSet renderTargets = null;
    public NativeTexture oesTexture = null;
    public NativeFFR ffr = null;
    public boolean isMulitView = true;
    public boolean isTracking = false;
    public boolean usePool = true;
    public final FramePool framePool = new FramePool();

    public FrameRenderer frameRenderer = null;
    /**
     * Two runnables share the same body so that removeCallbacks on delayedRenderRunnable cancels
     * only the 50 ms and 100 ms retries. A pacing callback posted through renderRunnable stays in
     * place.
     */
    public Runnable renderRunnable = () -> renderLoop();
    public Runnable delayedRenderRunnable = () -> renderLoop();

    public VrThread() {
        init();
    }

    private native void nativeOnDecdoerCreate(DecoderThread decoderThread);

    private native void nativeOnDecdoerRelease();

    private native void nativeOnMultiviewFrame(long udpPtr, long frameIndex, long texture);

    private native void nativeOnFrame(long udpPtr, long frameIndex, long leftTexture, long rightTexture);

    private native void nativeOnUpdate(long udpPtr);

    private native void nativeObtainTrackingFrameByFrameIndex(long udpPtr, long frameIndex, TrackedPose pose);

    private native void nativeOnTextureCreated(boolean isMultiview, int leftTexture, int rightTexture);

    public static void destroyVrApi() {
        Log.i(TAG, "Destroying vrapi state.");
    }


    /**
     * Tears down in order on the worker thread. The native decoder hook goes before the decoder
     * thread is stopped, followed by the SurfaceTexture, Surface, OES and foveation objects,
     * target sets, renderer textures, pool slots and finally the EGL base. Each step nulls or
     * zeros its field, so a later renderLoop sees decoderThread as null and returns. Any exception
     * skips the remaining steps and is only logged.
     */
    private void releaseResources() {
        try {
            if (decoderThread != null) {
                Log.i(TAG, "LarkvrThread. close: Stopping DecoderThread.");
                nativeOnDecdoerRelease();
                decoderThread.stopAndWait();
                decoderThread = null;
                Log.i(TAG, "LarkvrThread. close: DecoderThread. stoped");
            }

            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
                surfaceTexture.release();
                surfaceTexture = null;
                Log.i(TAG, "LarkvrThread. close: mSurfaceTexture. released");
            }

            if (surface != null) {
                surface.release();
                surface = null;
                Log.i(TAG, "LarkvrThread. close: mSurface. released");
            }

            if (oesTexture != null) {
                oesTexture.release();
                oesTexture = null;
                Log.i(TAG, "LarkvrThread. close: mOESTextureId. released");
            }

            if (ffr != null) {
                ffr.release();
                ffr = null;
            }

            if (this.renderTargets != null) {
                this.renderTargets.leftEye.release();
                this.renderTargets.rightEye.release();
                this.renderTargets.multiViewEye.release();
                this.renderTargets = null;
            }

            FrameRenderer renderer = this.frameRenderer;
            if (renderer != null) {
                int textureId = renderer.leftTextureId;
                if (textureId != 0) {
                    EglUtils.releseTexture(textureId);
                    renderer.leftTextureId = 0;
                }

                textureId = renderer.rightTextureId;
                if (textureId != 0) {
                    EglUtils.releseTexture(textureId);
                    renderer.rightTextureId = 0;
                }

                textureId = renderer.depthTextureId;
                if (textureId != 0) {
                    EglUtils.releseTexture(textureId);
                    renderer.depthTextureId = 0;
                }
                renderer.frameCount = 0;
            }

            FramePool pool = this.framePool;
            // The pool is reset before the loop, and only slots in freeSlots get their targets
            // released. A frameIndex of -1 marks a slot as holding no frame, as startInternal also
            // sets.
            pool.reset();
            for (FramePool.FrameSlot frameSlot : pool.freeSlots) {
                frameSlot.frameIndex = -1;
                RenderTargetSet frameRenderTargets = frameSlot.renderTargets;
                frameRenderTargets.leftEye.release();
                frameRenderTargets.rightEye.release();
                frameRenderTargets.multiViewEye.release();
            }

            // The raw OES texture and the EGL base are touched only when a context exists, since
            // GL deletion needs one.
            if (EglUtils.isContextInited()) {
                if (this.mOESTextureId != 0) {
                    EglUtils.releseTexture(this.mOESTextureId);
                    Log.i(TAG, LarkxrLogBuilder.of("release oes texture").append(this.mOESTextureId).toString());
                    this.mOESTextureId = 0;
                }

                ((EglBaseImpl) EglUtils.getEglBase()).release();
            }

            Log.i(TAG, "release vr thread finished");
        } catch (Exception e) {
            Log.w(TAG, LarkxrLogBuilder.of("release vr thread failed. ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread via connect. The EGL context is made current first because the
     * texture creation and target init that follow issue GL calls. With useOes, a NativeTexture
     * wrapped by NativeFFR becomes the decoder's texture and frames later pass through ffr.
     * Otherwise a plain GL_TEXTURE_EXTERNAL_OES texture is used directly.
     */
    private void startInternal(int videoWidth, int videoHeight, boolean useFrameRender, boolean tracking, boolean isMulitView, boolean usePool, boolean useOes,
                               float leftLeft, float leftRight, float leftUp, float leftDown,
                               float rightLeft, float rightRight, float rightUp, float rightDown,
                               int poolCapacity, boolean useSurfaceDecoder, int frameRate) {
        this.isTracking = tracking;
        this.isMulitView = isMulitView;
        this.usePool = usePool;
        Log.i(TAG, "LarkvrThread started." + useOes);


        try {
            ((EglBaseImpl) EglUtils.getEglBase()).makeCurrent();
            if (useOes) {
                oesTexture = new NativeTexture();
                oesTexture.init(true);
                surfaceTexture = new SurfaceTexture(oesTexture.texture());
                ffr = new NativeFFR();
                ffr.init(oesTexture);
                ffr.initDataNative();
                Log.d(TAG, "init oes texture " + oesTexture.texture());
            } else {
                mOESTextureId = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(mOESTextureId);
                Log.d(TAG, "init oes texture " + mOESTextureId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init egl and gen texture failed." + e.getMessage());
            return;
        }

        // Both eyes share the video width and height. The eight FOV values are copied unchanged,
        // with no check of sign or range.
        ViewConfig viewConfig = new ViewConfig();
        {
            viewConfig.width = videoWidth;
            viewConfig.height = videoHeight;

            EyeFov leftEyeFov = viewConfig.leftFov;
            leftEyeFov.left = leftLeft;
            leftEyeFov.right = leftRight;
            leftEyeFov.up = leftUp;
            leftEyeFov.down = leftDown;

            EyeFov rightEyeFov = viewConfig.rightFov;
            rightEyeFov.left = rightLeft;
            rightEyeFov.right = rightRight;
            rightEyeFov.up = rightUp;
            rightEyeFov.down = rightDown;
        }
        // An existing renderer is only updated, so this call's tracking flag and viewConfig reach
        // only a newly created renderer. The new renderer's callback posts update onto the worker
        // looper and rechecks for null, because a later connect may clear frameRenderer.
        if (useFrameRender) {
            if (frameRenderer != null) {
                frameRenderer.update();
            } else {
                this.frameRenderer = new FrameRenderer(tracking, viewConfig, () -> this.workHandler.post(() -> {
                    if (frameRenderer != null)
                        frameRenderer.update();
                }));
            }
        } else {
            this.frameRenderer = null;
        }

        // freeSlots is cleared before refilling, so the loop always adds exactly poolCapacity new
        // slots. A capacity of 3 gives three slots, and zero or a negative value leaves the pool
        // empty. Every slot's targets are initialized at the video size.
        if (this.usePool) {
            FramePool pool = this.framePool;
            pool.reset();
            pool.freeSlots.clear();
            pool.capacity = poolCapacity;
            if (poolCapacity > pool.freeSlots.size()) {
                int missingSlots = pool.capacity - pool.freeSlots.size();
                for (int i = 0; i < missingSlots; i++) {
                    pool.freeSlots.add(new FramePool.FrameSlot());
                }
            }

            for (FramePool.FrameSlot slot : pool.freeSlots) {
                slot.frameIndex = -1;
                slot.renderTargets.init(videoWidth, videoHeight, viewConfig);
            }
        } else {
            this.renderTargets = new RenderTargetSet();
            this.renderTargets.init(videoWidth, videoHeight, viewConfig);
        }

        // The listener runs on the main looper, not the worker. It notifies the decoder and
        // replaces any pending retry with an immediate render request. While no decoder or native
        // handle is set, it drops frames.
        surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
            // Read once: releaseResources may clear the field on the worker meanwhile.
            DecoderThread decoder = decoderThread;
            if (decoder == null || nativeUdpPtr == 0) {
                Log.w(TAG, "decoder has released.");
                return;
            }
            decoder.onFrameAvailable();
            workHandler.removeCallbacks(delayedRenderRunnable);
            workHandler.post(renderRunnable);
        }, new Handler(Looper.getMainLooper()));

        surface = new Surface(surfaceTexture);
        surfaceTexture.updateTexImage();
        // The decoder renders into surface, which feeds surfaceTexture, and decoderCallback
        // forwards the decoder's creation to native code.
        decoderThread = new DecoderThread(surface, decoderCallback, useSurfaceDecoder);


        try {
            decoderThread.start();
            this.frameRate = frameRate;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "LarkvrThread.connect.");
    }

    public static void onDecoderCreate(VrThread thread, DecoderThread decoderThread) {
        thread.nativeOnDecdoerCreate(decoderThread);
    }

    /**
     * Callback handed to each DecoderThread. Only decoder creation is forwarded, to the native
     * side through the static onDecoderCreate; release is ignored.
     */
    public final DecoderThread.FrameListener decoderCallback = new DecoderThread.FrameListener() {

        @Override
        public void onRelease() {
        }

        @Override
        public void onDecoderCreate(DecoderThread decoderThread) {
            VrThread.onDecoderCreate(VrThread.this, decoderThread);
        }
    };

    public void init() {
        VrDebug.enabled = false;
        Log.d(TAG, "init vr thread");

        this.workThread = new HandlerThread("larkvrThread");
        this.workThread.start();
        this.workHandler = new Handler(workThread.getLooper());
    }

    public void registerNativeUdpPtr(long ptr) {
        Log.d(TAG, "regist native ptr");
        this.nativeUdpPtr = ptr;
    }

    public void unregisterNativeUdpPtr() {
        Log.d(TAG, "unregist native ptr");
        this.nativeUdpPtr = 0;
    }

    /**
     * Only posts startInternal to the worker, so it returns before any texture or decoder exists.
     * The arguments are reordered to match startInternal's parameter list.
     */
    public void connect(int frameRate, boolean enableSurfaceDecodec, int videoWidth, int videoHeight,
                        float leftLeft, float leftRight, float leftUp, float leftDown,
                        float rightLeft, float rightRight, float rightUp, float rightDown,
                        boolean useFrameRender, boolean isMulitView, boolean tracking, boolean useOes,
                        boolean usePool, int poolCapacity) {
        this.workHandler.post(() -> startInternal(videoWidth, videoHeight, useFrameRender, tracking, isMulitView,
                usePool, useOes, leftLeft, leftRight, leftUp, leftDown, rightLeft, rightRight, rightUp, rightDown,
                poolCapacity, enableSurfaceDecodec, frameRate));
    }


    /**
     * Cancels retry callbacks and queues the release behind work already posted. Pacing callbacks
     * may still run, but renderLoop exits once decoderThread is null.
     */
    public void close() {
        Log.i(TAG, "LarkvrThread. close: Stopping worker threads.");

        this.workHandler.removeCallbacks(delayedRenderRunnable);
        this.workHandler.post(this::releaseResources);
    }

    /**
     * quitSafely still delivers messages already due, so a release posted by close and
     * destroyVrApi both run before the thread ends. Delayed render callbacks not yet due are
     * dropped.
     */
    public void quit() {
        this.workHandler.post(VrThread::destroyVrApi);
        this.workThread.quitSafely();
    }


    /**
     * Renders only when one frame period minus 5 ms has passed since the last render. At 72 fps
     * the period is 1,000,000,000 / 72 = 13,888,888 ns; minus 5,000,000 that gives 8,888,888 ns.
     * If 3 ms have passed, the remaining 5.9 ms truncates to 5 and the loop reposts itself after 5
     * ms. Remainders under 1 ms truncate to 0 and render at once.
     */
    public final void renderLoop() {
        if (decoderThread == null) return;
        if (nativeUdpPtr == 0) {
            this.workHandler.removeCallbacks(delayedRenderRunnable);
            this.workHandler.postDelayed(delayedRenderRunnable, 100);
            return;
        }
        final long timeSinceLastFrameRender = System.nanoTime() - lastRenderTime;

        final long timePerFrameInNs = TimeUnit.SECONDS.toNanos(1) / frameRate - TimeUnit.MILLISECONDS.toNanos(5);
        final long timeUntilNextFrameRenderInNs = timePerFrameInNs - timeSinceLastFrameRender;
        long timeUntilNextFrameRenderMs = TimeUnit.NANOSECONDS.toMillis(timeUntilNextFrameRenderInNs);

        if (timeUntilNextFrameRenderMs > 0) {
            this.workHandler.postDelayed(renderRunnable, timeUntilNextFrameRenderMs);
            return;
        }

        // A value of -1 means no decoded frame is available yet, so a 50 ms retry replaces any
        // pending one.
        long frameIndex = decoderThread.clearAvailable(surfaceTexture);
        if (frameIndex == -1) {
            this.workHandler.removeCallbacks(delayedRenderRunnable);
            this.workHandler.postDelayed(delayedRenderRunnable, 50);
            return;
        }

        // Poses are fetched by frame index and pushed to the renderer only while its frame count
        // is below 200.
        if (frameRenderer != null && frameRenderer.frameCount < 200) {
            TrackedPose pose = new TrackedPose();
            nativeObtainTrackingFrameByFrameIndex(nativeUdpPtr, frameIndex, pose);
            frameRenderer.updatePose(pose);
        }

        // With the pool, the frame goes into a slot and native code is only told to update; it
        // collects the result later through renderNative. Without the pool, the single target set
        // is drawn and its textures go straight to native code.
        if (this.usePool) {
            if (this.ffr != null) {
                // The ffr texture is passed with the OES flag false, and the raw external texture
                // with it true.
                this.framePool.submit(frameIndex, this.ffr.texture(), false, this.isMulitView, this.isTracking, frameRenderer, this.ffr);
            } else {
                this.framePool.submit(frameIndex, this.mOESTextureId, true, this.isMulitView, this.isTracking, frameRenderer, null);
            }
            nativeOnUpdate(nativeUdpPtr);
        } else {
            if (this.ffr != null) {
                this.ffr.render();
                this.renderTargets.render(this.ffr.texture(), false, this.isMulitView, this.isTracking, frameRenderer);
            } else {
                this.renderTargets.render(this.mOESTextureId, true, this.isMulitView, this.isTracking, frameRenderer);
            }
            if (this.isMulitView) {
                nativeOnMultiviewFrame(this.nativeUdpPtr, frameIndex, this.renderTargets.multiViewEye.textureId);
            } else {
                nativeOnFrame(this.nativeUdpPtr, frameIndex, this.renderTargets.leftEye.textureId, this.renderTargets.rightEye.textureId);
            }
        }
        // glFinish blocks until GL work completes, so lastRenderTime marks finished rendering. The
        // 5 ms repost keeps the loop polling for further frames.
        decoderThread.render();
        GLES20.glFlush();
        GLES20.glFinish();
        lastRenderTime = System.nanoTime();
        this.workHandler.postDelayed(renderRunnable, 5);
    }

    /**
     * Moves the next ready slot into renderingSlots and describes its textures, or returns null
     * when none is ready. In multiview mode only leftTexture is set, holding the multiview
     * texture, and rightTexture is left unset. Each non-null result is meant to be paired with one
     * releaseTextureNative call.
     */
    public StreamRenderTexture renderNative() {
        FramePool pool = this.framePool;
        FramePool.FrameSlot slot = pool.readySlots.poll();
        if (slot != null) {
            pool.renderingSlots.add(slot);
        }
        else {
            return null;
        }
        StreamRenderTexture target = new StreamRenderTexture();
        target.frameIndex = slot.frameIndex;
        target.isMulitView = this.isMulitView;
        if (target.isMulitView) {
            target.leftTexture = slot.renderTargets.multiViewEye.textureId;
        }
        else {
            target.leftTexture = slot.renderTargets.leftEye.textureId;
            target.rightTexture = slot.renderTargets.rightEye.textureId;
        }
        return target;
    }

    /**
     * Returns one rendering slot to freeSlots and does nothing if none is rendering. Because slots
     * are taken with poll, which slot returns depends on renderingSlots' order, not on a frame
     * index.
     */
    public void releaseTextureNative() {
        FramePool pool = this.framePool;
        FramePool.FrameSlot slot = pool.renderingSlots.poll();
        if (slot != null) {
            pool.freeSlots.add(slot);
        }
    }


}
