/*
 * Robolectric test of the native texture and the NativeFFR pass from lark_xr. It walks one
 * NativeTexture and one NativeFFR through init, render and release, checking the texture ids and
 * sizes reported at each step.
 */
package com.evvirex.cloudlarkxrkit.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTextureTest {
    @BeforeClass
    public static void loadEngine() {
        // an app loads lark_xr before it uses these classes
        System.loadLibrary("lark_xr");
    }

    @Test
    public void textureAndFoveationPassLiveFromInitToRelease() {
        NativeTexture texture = new NativeTexture();
        NativeFFR ffr = new NativeFFR();
        ffr.init(texture);
        // The source texture is not initialised yet; the pass accepts it anyway and reports
        // texture id 0.
        assertEquals(0, ffr.texture());

        texture.init(true);
        assertTrue(texture.isInited());
        assertTrue(texture.isOes());
        assertTrue(texture.width() > 0 && texture.height() > 0);
        int source = texture.texture();

        // The pass is initialised again now that the source has a real texture. It then renders
        // into its own output, whose id must differ from the source's.
        ffr.init(texture);
        ffr.initDataNative();
        ffr.render();
        assertTrue(ffr.texture() > 0);
        assertNotEquals(source, ffr.texture());

        // Re-initialising as non-OES is expected to give a new texture id rather than keep the old
        // one.
        texture.init(false);
        assertFalse(texture.isOes());
        assertNotEquals(source, texture.texture());

        ffr.release();
        assertEquals(0, ffr.texture());
        texture.release();
        assertFalse(texture.isInited());
        assertEquals(0, texture.width());
        // A second release on a texture that is already released must not throw.
        texture.release();
    }
}
