package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.StandIn;
import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.unit.Callhttp;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {
    /**
     * Every assertion takes one event, so a request that reported twice or not at all would shift
     * the messages the later assertions see; next() gives up after ten seconds and fails the test.
     */
    private final StandIn.Events mEvents = new StandIn.Events();

    /**
     * Failures are queued without a prefix, so the assertions can compare the message text
     * directly.
     */
    private final GetTask mGetTask = new GetTask(new GetTask.Callback() {
        public void onSuccess(String data) { mEvents.add("ok " + data); }
        public void onFail(String message) { mEvents.add(message); }
    });
    private final GetAppliList mAppList = new GetAppliList(new GetAppliList.Callback() {
        public void onSuccess(List<AppListItem> res) { mEvents.add("ok " + res); }
        public void onPageInfoChange(PageInfo pageInfo) { }
        public void onFail(String message) { mEvents.add(message); }
    });
    private final GetRunMode mRunMode = new GetRunMode(new GetRunMode.Callback() {
        public void onSuccess(GetRunModeBean isrun) { mEvents.add("ok"); }
        public void onFail(String message) { mEvents.add(message); }
    });
    private final GetRenderServer mRegions = new GetRenderServer(new GetRenderServer.Callback() {
        public void onSuccess(RenderServerBean message) { mEvents.add("ok"); }
        public void onFail(String message) { mEvents.add(message); }
    });
    private final ClientOnline mOnline = new ClientOnline(new ClientOnline.Callback() {
        public void onSuccess(String result) { mEvents.add("ok " + result); }
        public void onFail(String msg) { mEvents.add(msg); }
    });

    @After
    public void tearDown() {
        // Needed because failureEnvelopeCodesPassTheServerMessage assigns
        // CloudlarkManager.instance directly.
        CloudlarkManager.release();
    }

    @Test
    public void nonSuccessStatusIsReportedWithItsPath() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Five 500 answers, one for each of the five requests below; MockWebServer serves
            // queued responses in the order they were added.
            for (int i = 0; i < 5; i++) {
                server.enqueue(new MockResponse().setResponseCode(500));
            }
            // The address is given as host:port with no scheme.
            Base.setServerAddr(server.getHostName() + ":" + server.getPort());
            mGetTask.dorequest("task-sr-1");
            // Expected form is the request path, then "http request failed", then the status code.
            assertEquals("/taskInfo/getTask http request failed 500", mEvents.next());
            mAppList.getAppliList();
            assertEquals("/appli/getAppliList http request failed 500", mEvents.next());
            mRunMode.dorequest("00:11:22:33:44:55");
            assertEquals("/client/getRunMode http request failed 500", mEvents.next());
            mOnline.dorequest("00:11:22:33:44:55");
            assertEquals("/client/online http request failed 500", mEvents.next());
            new BitmapLoader(BitmapLoader.IMAGE_FOOTER_LOGO).getBitmap(new BitmapLoader.Callback() {
                public void onSuccess(Bitmap bitmap) { mEvents.add("ok"); }
                public void onFail(String errMsg) { mEvents.add(errMsg); }
            });
            // The bitmap loader's message carries the status but no path.
            assertEquals("http request failed 500", mEvents.next());
        }
    }

    @Test
    public void failureEnvelopeCodesPassTheServerMessage() throws Exception {
        StandIn.server();
        mGetTask.dorequest("task-missing");
        assertEquals("task not found", mEvents.next());
        mOnline.dorequest("aa:bb:cc:dd:ee:ff");
        assertEquals("client not found", mEvents.next());
        mRunMode.dorequest("aa:bb:cc:dd:ee:ff");
        assertEquals("client not found", mEvents.next());
        new GetCredential(new GetCredential.Callback() {
            public void onSuccess(CredentialBean message) { mEvents.add("ok"); }
            public void onFail(String message) { mEvents.add(message); }
        }).doget("no-such-token");
        assertEquals("invalid token", mEvents.next());

        CloudlarkManager.instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_SR, "demo-key", "wrong-secret");
        mAppList.getAppliList();
        assertEquals("signature mismatch", mEvents.next());
        CloudlarkManager.instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_SR, "demo-key", "demo-secret");
        mAppList.getAppliList();
        assertTrue(mEvents.next().startsWith("ok ["));
    }

    @Test
    public void malformedBodiesEndInFailure() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Three HTML bodies, one per request; each one fails to parse, and the message names
            // JSONObject.
            for (int i = 0; i < 3; i++) {
                server.enqueue(new MockResponse().setBody("<html>busy</html>"));
            }
            Base.setServerAddr(server.getHostName() + ":" + server.getPort());
            mGetTask.dorequest("task-sr-1");
            assertTrue(mEvents.next().contains("JSONObject"));
            mRegions.dorequest();
            assertTrue(mEvents.next().contains("JSONObject"));
            mAppList.getAppliList();
            assertTrue(mEvents.next().contains("JSONObject"));
        }
    }

    @Test
    public void unreachableServerFailsAndNoAddressSendsNothing() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection below fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Base.setServerAddr("127.0.0.1:" + closedPort);
        mGetTask.dorequest("task-sr-1");
        // The connection failure's message includes the host.
        assertTrue(mEvents.next().contains("127.0.0.1"));

        // With an empty address, none of these four jobs queues any event within 300 ms, including
        // ReportResource built with a null callback.
        Base.setServerAddr("");
        mGetTask.dorequest("task-sr-1");
        mAppList.getAppliListSync();
        mRegions.dorequest();
        new ReportResource(null).dorequest("m", "b", "1", "1", "1", "1", "1", "1", "1", "1", "1");
        assertNull(mEvents.poll(300));
    }

    @Test
    public void failedCallhttpRequestLeavesNoThreadBehind() throws Exception {
        // Building a Callhttp starts its request. The first goes to port 1 on loopback, the second
        // has a URL with no scheme, and both pass a null handler.
        new Callhttp(1, RuntimeEnvironment.getApplication(), GetRunModeBean.class, null, "http://127.0.0.1:1/x", "clientMac");
        new Callhttp(2, RuntimeEnvironment.getApplication(), GetRunModeBean.class, null, "nowhere");
        // Polls every 50 ms for up to five seconds until no thread shows a Callhttp frame.
        long end = System.currentTimeMillis() + 5000;
        while (callhttpThreadRuns() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(callhttpThreadRuns());
    }

    private static boolean callhttpThreadRuns() {
        // Scans the stack of every live thread for a frame whose class name starts with Callhttp's
        // name, which also matches its nested and anonymous classes.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(Callhttp.class.getName()));
    }
}
