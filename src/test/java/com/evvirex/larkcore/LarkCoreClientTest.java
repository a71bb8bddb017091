package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.stubs.StandInServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LarkCoreClientTest {
    /**
     * The strings expected below follow the formats these callbacks build, for example login 101
     * or vr streaming 9944.
     */
    private final StandIn.Events mEvents = new StandIn.Events();
    private final LarkCoreClient mClient = new LarkCoreClient(new LarkCoreClient.LarkCoreClientEvents() {
        public void onChooseAppServerIpFinished(String ip) { mEvents.add("ip " + ip); }
        public void onSyncTask() { mEvents.add("sync"); }
        public void onConnected() { mEvents.add("connected"); }
        public void onLoginSuccess(int uid) { mEvents.add("login " + uid); }
        public void onAllowStreaming() { mEvents.add("streaming"); }
        public void onAllowVrStreaming(int port) { mEvents.add("vr streaming " + port); }
        public void onWebRtcOfferAnswer(String type, String sdp) { mEvents.add(type + " " + sdp); }
        public void onWebRtcIcecandidate(String sdpMid, int index, String candidate) { mEvents.add("ice " + sdpMid + " " + candidate); }
        public void onAppClose() { mEvents.add("app close"); }
        public void onClose() { mEvents.add("close"); }
        public void onError(String error) { mEvents.add("error " + error); }
    });

    @After
    public void tearDown() {
        mClient.release();
        CloudlarkManager.release();
    }

    /**
     * Connects, then checks four events in order: the app server ip taken from config.appServer,
     * connected, and the login and streaming lines the caller expects.
     */
    private void expectHandshake(EnterAppliInfo.Config config, String login, String streaming) throws Exception {
        mClient.connect(config);
        assertEquals("ip " + config.appServer, mEvents.next());
        assertEquals("connected", mEvents.next());
        assertEquals(login, mEvents.next());
        assertEquals(streaming, mEvents.next());
    }

    @Test
    public void sessionRunsFromConnectToClose() throws Exception {
        // The records() of this server list what the client sent; they are checked below.
        StandInServer server = StandIn.server();
        expectHandshake(StandIn.config("task-sr-1"), "login 101", "streaming");
        // The client info record carries the task and app ids from the config and the device model
        // as Robolectric reports it.
        assertTrue(server.records().contains("clientInfo task=task-sr-1 appli=app-sr-1 prodType=SIM client=Android device=robolectric"));

        mClient.sendSdp("offer", "v=0\r\na=setup:actpass\r\na=mid:video\r\n");
        String answer = mEvents.next();
        assertTrue(answer, answer.startsWith("answer v=0") && answer.contains("a=setup:active"));
        assertTrue(mEvents.next().startsWith("ice video candidate:1 1 udp"));

        mClient.sendIceCandidate("video", 0, "candidate:7 1 udp 1 127.0.0.1 5000 typ host");
        mClient.sendKeepAlive();
        mClient.close();
        assertEquals("close", mEvents.next());
        // This SDP is sent after close, so it must not reach the server; the last check confirms
        // there is no sdp dropped record.
        mClient.sendSdp("offer", "dropped");
        assertTrue(server.records().contains("ice video candidate:7 1 udp 1 127.0.0.1 5000 typ host"));
        assertTrue(server.records().contains("keepalive"));
        // The task request is sent with type PLAYER and the nickname tester from StandIn.config.
        assertTrue(server.records().contains("task task-sr-1 PLAYER tester"));
        assertTrue(!server.records().contains("sdp dropped"));
    }

    @Test
    public void proxiedSessionReachesStreaming() throws Exception {
        EnterAppliInfo.Config config = StandIn.config("task-sr-proxy");
        // This task's config uses the proxied WebSocket path (wsProxy 1), and the handshake must
        // still reach streaming.
        assertEquals(1, config.wsProxy);
        expectHandshake(config, "login 102", "streaming");
        mClient.sendSdp("offer", "v=0\r\n");
        assertTrue(mEvents.next().startsWith("answer v=0"));
    }

    @Test
    public void vrAndMonitorAppTypesTakeTheirOwnRequests() throws Exception {
        // Replacing the manager instance switches the app type without touching any files. In a VR
        // session the handshake ends with the VR stream port 9944 instead of plain streaming.
        CloudlarkManager.instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_VR, "", "");
        expectHandshake(StandIn.config("task-vr-1"), "login 103", "vr streaming 9944");
        mClient.close();
        assertEquals("close", mEvents.next());

        // A VR monitor session has no login event: connected is followed straight by streaming.
        CloudlarkManager.instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_VR_MONITOR, "", "");
        mClient.connect(StandIn.config("task-vrm-1"));
        assertEquals("ip 127.0.0.1", mEvents.next());
        assertEquals("connected", mEvents.next());
        assertEquals("streaming", mEvents.next());
        mClient.close();
        assertEquals("close", mEvents.next());

        // With the monitor type still in place, this task is not streaming. The monitor error code
        // arrives through onError after the ip and connected events, which are skipped.
        mClient.connect(StandIn.config("task-sr-refused"));
        mEvents.next();
        mEvents.next();
        assertEquals("error Start monitor stream Error MONITOR_ERROR_TASKNOTSTREAMING", mEvents.next());
    }

    @Test
    public void probeReportsTheAppServerOrFallsBackToThePublicAddress() throws Exception {
        EnterAppliInfo.Config config = StandIn.config("task-sr-probe");
        // For the probe task the ip and connected events may come in either order, so the two are
        // checked together.
        mClient.connect(config);
        String first = mEvents.next();
        String second = mEvents.next();
        assertTrue(first + second, (first + second).contains("ip 127.0.0.1") && (first + second).contains("connected"));
        mClient.close();

        // Opening and then closing a ServerSocket on port 0 gives a port with nothing listening,
        // so the app server cannot be reached there.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        config.appPort = closedPort;
        mClient.connect(config);
        String seen = "";
        // poll returns null after 3 seconds without an event, which ends the loop; every event
        // seen is joined with semicolons.
        for (String e = mEvents.poll(3000); e != null; e = mEvents.poll(3000)) {
            seen += e + ";";
        }
        assertTrue(seen, seen.contains("ip 127.0.0.2;"));
        assertTrue(seen, seen.contains("error "));
        assertTrue(seen, !seen.contains("connected"));
    }

    @Test
    public void unknownTaskEndsInErrorWithoutAChannel() throws Exception {
        EnterAppliInfo.Config config = StandIn.config("task-sr-1");
        config.taskId = "task-missing";
        mClient.connect(config);
        assertEquals("ip 127.0.0.1", mEvents.next());
        assertEquals("error task not found", mEvents.next());
        assertNull(mEvents.poll(500));
    }

    @Test
    public void closeBeforeTheTaskReplyOpensNoChannel() throws Exception {
        StandIn.server();
        // Closing straight after connect, before the task reply, still yields the ip event but
        // nothing after it.
        mClient.connect(StandIn.config("task-sr-1"));
        mClient.close();
        assertEquals("ip 127.0.0.1", mEvents.next());
        assertNull(mEvents.poll(1000));
    }

    @Test
    public void reconnectedChannelsIgnoreTheOldSocketsClose() throws Exception {
        StandInServer server = StandIn.server();
        // This observer is attached to the channels directly, without LarkCoreClient, to see their
        // own open and close callbacks.
        SocketChannelObserver observer = new SocketChannelObserver() {
            public void onOpen() { mEvents.add("open"); }
            public void onClose() { mEvents.add("close"); }
            public void onError(String msg) { mEvents.add("error " + msg); }
            public void onMessage(byte[] msg) { }
            public void onMessage(String msg) { }
        };
        // The direct and the proxy WebSocket channel are checked the same way: connecting twice
        // gives two opens, and the close of the first socket, which the reconnect replaces, must
        // not surface as an event.
        for (SocketChannelBase channel : new SocketChannelBase[]{new WebSocketChannel(observer), new WebSocketProxyChannel(observer)}) {
            channel.connect(server.host(), "", server.appPort());
            assertEquals("open", mEvents.next());
            channel.connect(server.host(), "", server.appPort());
            assertEquals("open", mEvents.next());
            // No close from the replaced socket arrives within half a second, and the channel
            // still counts as connected.
            assertNull(mEvents.poll(500));
            assertTrue(channel.isConnected());
            channel.close();
            assertEquals("close", mEvents.next());
        }
    }

    @Test
    public void refusedStreamIsReportedThroughOnError() throws Exception {
        // A refused start-stream reply reaches onError with its response type, in place of the
        // streaming event.
        expectHandshake(StandIn.config("task-sr-refused"), "login 104",
                "error Start sr stream Error START_STREAM_PROCESS_START_FAILED");
    }
}
