/*
 * Example: the library as an app uses it, run under Robolectric against the server stand-in
 * (start it first, see README). It sets the server address, reads the SDK settings, prints the
 * first page of the app list, shows the start-info licence refusal, then runs a client session
 * for a task, prints each event, sends an SDP offer, prints the answer and closes.
 *
 * Settings (-D): example.server (127.0.0.1:8180), example.taskId (task-sr-1), example.appliId
 * (app-sr-1), example.appServer (127.0.0.1), example.appPort (8181), example.wsProxy (0).
 */
package com.evvirex.example;

import android.content.Context;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.LarkCoreClient;
import com.evvirex.larkcore.request.AppListItem;
import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetAppliList;
import com.evvirex.larkcore.request.PageInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Written as a Robolectric test only so the Android classes have a runtime. It asserts nothing and
 * just prints what each step returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Base.setServerAddr(System.getProperty("example.server", "127.0.0.1:8180"));
        print("server " + Base.getServerUrl().getUrl());

        // No key or secret is passed here, so the line printed below shows whether an app key is
        // in effect anyway.
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR);
        // updateLocal reads the context's current locale, which decides the language sent with
        // later requests.
        CloudlarkManager.get().updateLocal(context);
        print("SDK settings: app type " + CloudlarkManager.get().getAppType() + ", app key "
                + (CloudlarkManager.get().useAppkey() ? "set" : "not set") + ", locale " + CloudlarkManager.get().getCurrentLocal());

        new GetAppliList(new GetAppliList.Callback() {
            public void onSuccess(List<AppListItem> res) {
                for (AppListItem item : res) {
                    // Each app shows its running count over its instance limit, for example
                    // running 1/4.
                    print("app " + item.getAppliId() + " \"" + item.getAppliName() + "\" running " + item.getRunCnt() + "/" + item.getInstanceMax());
                }
            }
            public void onPageInfoChange(PageInfo pageInfo) {
                print("app list page " + pageInfo.getPageNum() + " of " + pageInfo.getPages() + ", " + pageInfo.getTotal() + " apps");
            }
            public void onFail(String message) {
                print("app list failed: " + message);
            }
        }).getAppliListSync();

        new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config config) {
                print("start info: " + config);
            }
            public void onFail(String message) {
                print("start info refused: " + message);
            }
        }).getEnterAppliInfo(System.getProperty("example.appliId", "app-sr-1"), null);

        // The session config is filled in by hand from the settings rather than taken from the
        // start info, so the client session still runs after that refusal. The field name appilId
        // is used as it stands.
        EnterAppliInfo.Config config = new EnterAppliInfo.Config();
        config.taskId = System.getProperty("example.taskId", "task-sr-1");
        config.appilId = System.getProperty("example.appliId", "app-sr-1");
        config.appServer = System.getProperty("example.appServer", "127.0.0.1");
        config.appPort = Integer.getInteger("example.appPort", 8181);
        config.wsProxy = Integer.getInteger("example.wsProxy", 0);
        config.nickname = "example";

        // The latch lets the test thread wait until the session ends, through either onClose or
        // onError.
        CountDownLatch closed = new CountDownLatch(1);
        // A one-element array lets the anonymous callbacks reach the client, which is not yet
        // assigned when they are created.
        LarkCoreClient[] client = new LarkCoreClient[1];
        client[0] = new LarkCoreClient(new LarkCoreClient.LarkCoreClientEvents() {
            public void onChooseAppServerIpFinished(String ip) { print("event: app server " + ip); }
            public void onSyncTask() { print("event: sync task"); }
            public void onConnected() { print("event: connected"); }
            public void onLoginSuccess(int uid) { print("event: logged in as uid " + uid); }
            // The SDP offer is sent only once streaming is allowed. It is a minimal receive-only
            // video description with a single media line.
            public void onAllowStreaming() {
                print("event: streaming allowed, sending an SDP offer");
                client[0].sendSdp("offer", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=setup:actpass\r\na=recvonly\r\n");
            }
            public void onAllowVrStreaming(int port) { print("event: VR streaming allowed on port " + port); }
            public void onWebRtcOfferAnswer(String type, String sdp) {
                print("event: " + type + "\n" + sdp.trim());
            }
            // The first ICE candidate from the server ends the run: close is called here, and the
            // resulting onClose releases the latch.
            public void onWebRtcIcecandidate(String sdpMid, int sdpMLineIndex, String candidate) {
                print("event: ICE candidate " + sdpMid + " " + candidate + ", closing");
                client[0].close();
            }
            public void onAppClose() { print("event: app closed"); }
            public void onClose() {
                print("event: closed");
                closed.countDown();
            }
            // An error also ends the wait, so a refused or failed session does not sit out the
            // whole timeout.
            public void onError(String error) {
                print("event: error " + error);
                closed.countDown();
            }
        });
        client[0].connect(config);
        // await returns false when 20 seconds pass without onClose or onError; the run then only
        // prints a note and returns.
        if (!closed.await(20, TimeUnit.SECONDS)) {
            print("no close within 20 seconds");
        }
    }
}
