/*
 * Robolectric tests of CloudlarkManager. One covers how the init overloads write the app key and
 * secret to certificate files under resolveDataDir and read them back. The other covers how the
 * locale given to updateLocal picks the language query parameter in the builder that Base's server
 * URL returns. tearDown calls release after each test.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.evvirex.larkcore.request.Base;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudlarkManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CloudlarkManager.release();
    }

    /**
     * Reads one certificate file from the manager's data directory as text, so the test sees
     * exactly what init wrote.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(CloudlarkManager.resolveDataDir(mContext), name).toPath()));
    }

    @Test
    public void initFormsWriteAndReadTheCertificateFiles() throws Exception {
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_VR, "key-1", "secret-1");
        assertEquals("key-1", read("certificate_appkey.txt"));
        assertEquals("secret-1", read("certificate_appsecret.txt"));
        assertTrue(CloudlarkManager.get().useAppSecret());

        // A null type falls back to APP_TYPE_SR. This form takes no key, yet key and secret are
        // picked up from the files the previous call wrote.
        CloudlarkManager.init(mContext, null);
        assertEquals(CloudlarkManager.APP_TYPE_SR, CloudlarkManager.get().getAppType());
        assertEquals("key-1", CloudlarkManager.get().getAppKey());
        assertEquals("secret-1", CloudlarkManager.get().getAppSecret());

        // A key with no secret overwrites the secret file with an empty string. The key stays in
        // use but useAppSecret turns false, so no timestamp or signature is added.
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_VR, "key-2");
        assertEquals("", read("certificate_appsecret.txt"));
        assertTrue(CloudlarkManager.get().useAppkey());
        assertFalse(CloudlarkManager.get().useAppSecret());

        // After the context-only init, the type-only init finds no app key in use, while the VR
        // type still takes effect.
        CloudlarkManager.init(mContext);
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_VR);
        assertFalse(CloudlarkManager.get().useAppkey());
        assertEquals(CloudlarkManager.APP_TYPE_VR, CloudlarkManager.get().getAppType());
    }

    @Test
    public void localeChoosesTheLanguageParameter() {
        Base.setServerAddr("127.0.0.1:8180");
        // updateLocal has not been called yet in this test, and the expected language is zh-CN.
        assertEquals("zh-CN", Base.getServerUrl().getBuilder().build().queryParameter("language"));

        // setQualifiers changes the Robolectric device locale, and updateLocal has to be called
        // again before the manager sees it. en-US then maps to Locale.US and to the en-US
        // parameter.
        RuntimeEnvironment.setQualifiers("en-rUS");
        CloudlarkManager.get().updateLocal(mContext);
        assertEquals(Locale.US, CloudlarkManager.get().getCurrentLocal());
        assertEquals("en-US", Base.getServerUrl().getBuilder().build().queryParameter("language"));

        // Switching back to zh-rCN brings the zh-CN parameter back.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        CloudlarkManager.get().updateLocal(mContext);
        assertEquals("zh-CN", Base.getServerUrl().getBuilder().build().queryParameter("language"));
    }
}
