/*
 * Robolectric tests for Config. One saves a filled Config through saveToCache, reads it back with
 * readFromCache and expects every field to survive, including the ones a quick preset set. The
 * other checks that the QuickConfigWithDefaulSetup presets overwrite their group of settings,
 * while the Manual level only records the level.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void cacheRoundTripKeepsEveryField() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been saved yet, so readFromCache is expected to give the default server
        // port; this relies on the app's cache being empty when the test starts.
        assertEquals(Config.DEFAULT_SERVER_PORT, Config.readFromCache(context).serverPort);

        Config config = new Config();
        config.ipd = 0.07f;
        config.serverIp = "127.0.0.1";
        config.serverPort = 9000;
        config.useArq = false;
        // The Fast preset is applied after the hand-set fields. The checks below expect bitrate
        // 20000, scale 0.9, UDP, H.265 and FEC reporting from the preset, while ipd, address, port
        // and useArq keep the values set above.
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Fast);
        Config.saveToCache(context, config);

        Config read = Config.readFromCache(context);
        assertEquals(0.07f, read.ipd, 0f);
        assertEquals("127.0.0.1", read.serverIp);
        assertEquals(9000, read.serverPort);
        assertFalse(read.useArq);
        assertEquals(Config.QuickConfigLevel_Fast, read.quickConfigLevel);
        assertEquals(20000, read.biteRate);
        assertEquals(0.9f, read.resulutionScale, 0f);
        assertEquals(Config.larkStreamType_UDP, read.streamType);
        assertTrue(read.useH265);
        assertTrue(read.reportFecFailed);
    }

    @Test
    public void quickPresetsChangeTheirGroupAndManualKeepsTheRest() {
        Config config = new Config();
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Extreme);
        assertEquals(60000, config.biteRate);
        assertEquals(Config.larkStreamType_KCP, config.streamType);

        config.useFovRendering = false;
        // Manual changes only the level: the Extreme bitrate of 60000 and the hand-set
        // useFovRendering=false stay as they were.
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Manual);
        assertEquals(Config.QuickConfigLevel_Manual, config.quickConfigLevel);
        assertEquals(60000, config.biteRate);
        assertFalse(config.useFovRendering);

        // Normal resets the group again, bringing the bitrate back to LK_CONFIG_DEFAULT_BITRATE
        // and turning useFovRendering back on.
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Normal);
        assertEquals(Config.LK_CONFIG_DEFAULT_BITRATE, config.biteRate);
        assertTrue(config.useFovRendering);
    }
}
