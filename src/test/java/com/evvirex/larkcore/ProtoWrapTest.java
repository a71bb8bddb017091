/*
 * Robolectric tests of ProtoWrap against the LarkCoreProto schema. Requests built with ProtoWrap
 * are parsed back as ToServerMessage, and their magic and fields are checked. Replies are built as
 * ToClientMessage with the magic set, then passed to getNotificationTypeFromByteArrary and to each
 * reply class's parse. Further tests pin the result for bytes that are not a message, a wrong
 * magic, an unset or mismatched message, and unknown result codes.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.proto.LarkCoreProto;
import com.evvirex.larkcore.proto.LarkCoreProto.ToClientMessage;
import com.evvirex.larkcore.proto.LarkCoreProto.ToServerMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoWrapTest {
    /**
     * Messages in both directions carry this magic value: sent checks it and reply sets it.
     */
    private static final int MAGIC = 0x20161122;

    /**
     * Class.forName with initialize true runs LarkCoreClient's static initialisers. Doing this
     * before each test makes sure they have run before any ProtoWrap call.
     */
    @Before
    public void loadCodec() throws Exception {
        // LarkCoreClient loads lib_larkcore, as it does in an app
        Class.forName(LarkCoreClient.class.getName(), true, getClass().getClassLoader());
    }

    /**
     * Parses the bytes a request produced as the client-to-server message, and fails the test
     * unless the magic matches.
     */
    private static ToServerMessage sent(byte[] bytes) throws Exception {
        ToServerMessage msg = ToServerMessage.parseFrom(bytes);
        assertEquals(MAGIC, msg.getMagic());
        return msg;
    }

    /**
     * Puts the magic on a reply builder and serialises it, giving the bytes a server would send.
     */
    private static byte[] reply(ToClientMessage.Builder builder) {
        return builder.setMagic(MAGIC).build().toByteArray();
    }

    @Test
    public void requestsEncodeIntoTheSchema() throws Exception {
        // VersionCheck's four arguments fill the client version: the first becomes major and the
        // third becomes revise.
        LarkCoreProto.Version v = sent(new ProtoWrap.VersionCheck(3, 2, 7, 0).toByteArray()).getVersionCheck().getClientVer();
        assertEquals(3, v.getMajor());
        assertEquals(7, v.getRevise());

        // The nickname is a non-ASCII string, so it must come through the encoding unchanged.
        LarkCoreProto.TaskRequest task = sent(new ProtoWrap.TaskRequest("task-1", ProtoWrap.TaskRequestType.OB, "小明").toByteArray()).getTask();
        assertEquals("task-1", task.getTaskid());
        assertEquals(LarkCoreProto.TaskRequestType.OB, task.getType());
        assertEquals("小明", task.getNickname());

        // The first argument lands in width and the last in bitrate_kbps.
        LarkCoreProto.StartStreamRequest sr = sent(new ProtoWrap.StartStreamRequest(20000, 10000, 60, 4000).toByteArray()).getStartStream();
        assertEquals(20000, sr.getWidth());
        assertEquals(4000, sr.getBitrateKbps());

        // The VR request is built with chained setters. Only the left eye's field of view is set,
        // so the right one must be absent from the message; EyeFov's fourth value is down.
        byte[] vrBytes = new ProtoWrap.StartVrStreamRequest().setFps(72).setIpd(0.064f).setUse_kcp(true)
                .setFovLeft(new ProtoWrap.EyeFov(40, 41, 42, 43)).toByteArray();
        LarkCoreProto.StartVrStreamRequest vr = sent(vrBytes).getStartVrstream();
        assertEquals(72, vr.getFps());
        assertEquals(0.064f, vr.getIpd(), 0f);
        assertTrue(vr.getUseKcp());
        assertEquals(43f, vr.getFovLeft().getDown(), 0f);
        assertFalse(vr.hasFovRight());

        // VrMonitorRequest takes the task id first and the height as its third argument.
        LarkCoreProto.VrMonitorRequest mon = sent(new ProtoWrap.VrMonitorRequest("task-2", 1280, 720, 30, 2000).toByteArray()).getVrMonitorRequest();
        assertEquals("task-2", mon.getTaskId());
        assertEquals(720, mon.getHeight());

        LarkCoreProto.WebrtcOfferAnswer sdp = sent(new ProtoWrap.WebrtcOfferAnswer("offer", "v=0\r\n").toByteArray()).getWebrtcOfferAnswer();
        assertEquals("offer", sdp.getType());
        assertEquals("v=0\r\n", sdp.getSdp());

        LarkCoreProto.WebrtcIceCandidate ice = sent(new ProtoWrap.WebrtcIceCandidate("0", 1, "candidate:1").toByteArray()).getWebrtcIcecandidate();
        assertEquals("0", ice.getSdpmid());
        assertEquals(1, ice.getSdpmlineindex());
        assertEquals("candidate:1", ice.getCandidate());
    }

    @Test
    public void repliesDecodeThroughTheirParsers() {
        LarkCoreProto.Version server = LarkCoreProto.Version.newBuilder().setMajor(3).setMinor(1).build();
        byte[] version = reply(ToClientMessage.newBuilder().setVersionCheckResponse(
                LarkCoreProto.VersionCheckResponse.newBuilder().setResponse(true).setServerVer(server)));
        // getNotificationTypeFromByteArrary tells which reply the bytes carry, so a caller can
        // pick the matching parse.
        assertEquals(ProtoWrap.ToClientMessageType.kVersionCheckResponse, ProtoWrap.getNotificationTypeFromByteArrary(version));
        ProtoWrap.VersionCheckResponse vr = ProtoWrap.VersionCheckResponse.parse(version);
        assertTrue(vr.response);
        assertEquals(1, vr.server_ver.minor);

        byte[] task = reply(ToClientMessage.newBuilder().setTaskResponse(LarkCoreProto.TaskResponse.newBuilder()
                .setType(LarkCoreProto.TaskResponseType.TASK_NOTFOUND).setUid(9)));
        // The same bytes are parsed twice, once for each field checked.
        assertEquals(ProtoWrap.TaskResponseResponseType.TASK_NOTFOUND, ProtoWrap.TaskResponse.parse(task).type);
        assertEquals(9, ProtoWrap.TaskResponse.parse(task).uid);

        byte[] stream = reply(ToClientMessage.newBuilder().setStartStreamResponse(LarkCoreProto.StartStreamResponse.newBuilder()
                .setType(LarkCoreProto.StartStreamResponseType.START_STREAM_PROCESS_START_TIMEOUT)));
        assertEquals(ProtoWrap.StartStreamResponseType.START_STREAM_PROCESS_START_TIMEOUT, ProtoWrap.StartStreamResponse.parse(stream).type);

        byte[] vrStream = reply(ToClientMessage.newBuilder().setStartVrstreamResponse(LarkCoreProto.StartVrStreamResponse.newBuilder().setPort(9944)));
        assertEquals(ProtoWrap.ToClientMessageType.kStartVrstreamResponse, ProtoWrap.getNotificationTypeFromByteArrary(vrStream));
        assertEquals(9944, ProtoWrap.StartVrStreamResponse.parse(vrStream).port);

        byte[] monitor = reply(ToClientMessage.newBuilder().setVrMonitorResponse(LarkCoreProto.VrMonitorResponse.newBuilder()
                .setType(LarkCoreProto.VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING)));
        assertEquals(ProtoWrap.VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING, ProtoWrap.VrMonitorResponse.parse(monitor).type);

        byte[] answer = reply(ToClientMessage.newBuilder().setWebrtcOfferAnswer(LarkCoreProto.WebrtcOfferAnswer.newBuilder()
                .setType("answer").setSdp("v=0 é")));
        // A non-ASCII sdp checks that the text comes back exactly as it was set.
        assertEquals("v=0 é", ProtoWrap.WebrtcOfferAnswer.parse(answer).sdp);

        byte[] ice = reply(ToClientMessage.newBuilder().setWebrtcIcecandidate(LarkCoreProto.WebrtcIceCandidate.newBuilder()
                .setSdpmid("video").setSdpmlineindex(2).setCandidate("candidate:2")));
        ProtoWrap.WebrtcIceCandidate candidate = ProtoWrap.WebrtcIceCandidate.parse(ice);
        // Comparing as arrays checks all three fields in one assert; the line index is boxed as an
        // Integer.
        assertArrayEquals(new Object[]{"video", 2, "candidate:2"}, new Object[]{candidate.sdpmid, candidate.sdpMlineindex, candidate.candidate});

        // Error and process notifications are only checked for their type here, not parsed.
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcError, ProtoWrap.getNotificationTypeFromByteArrary(
                reply(ToClientMessage.newBuilder().setWebrtcError(LarkCoreProto.WebrtcError.getDefaultInstance()))));
        assertEquals(ProtoWrap.ToClientMessageType.kProcessNotifi, ProtoWrap.getNotificationTypeFromByteArrary(
                reply(ToClientMessage.newBuilder().setProcessNotifi(LarkCoreProto.AppProcessNotification.getDefaultInstance()))));
    }

    @Test
    public void bytesThatAreNotTheMessageParseToNothing() {
        // These bytes are not a valid message: type lookup gives MSG_NOT_SET and parse gives null,
        // the same as for null input.
        byte[] garbage = {(byte) 0xff, 0x01, 0x02};
        assertEquals(ProtoWrap.ToClientMessageType.MSG_NOT_SET, ProtoWrap.getNotificationTypeFromByteArrary(garbage));
        assertNull(ProtoWrap.TaskResponse.parse(garbage));
        assertNull(ProtoWrap.StartStreamResponse.parse(garbage));
        assertNull(ProtoWrap.TaskResponse.parse(null));

        // A well-formed message with a different magic (1) is treated the same as garbage.
        byte[] noMagic = ToClientMessage.newBuilder().setMagic(1).setTaskResponse(LarkCoreProto.TaskResponse.getDefaultInstance())
                .build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.MSG_NOT_SET, ProtoWrap.getNotificationTypeFromByteArrary(noMagic));
        assertNull(ProtoWrap.TaskResponse.parse(noMagic));

        // A message that has the magic but no payload set also reports MSG_NOT_SET.
        byte[] unset = reply(ToClientMessage.newBuilder());
        assertEquals(ProtoWrap.ToClientMessageType.MSG_NOT_SET, ProtoWrap.getNotificationTypeFromByteArrary(unset));

        // A task reply given to another reply type's parser yields null rather than a
        // default-filled object.
        byte[] task = reply(ToClientMessage.newBuilder().setTaskResponse(LarkCoreProto.TaskResponse.getDefaultInstance()));
        assertNull(ProtoWrap.VersionCheckResponse.parse(task));
        assertNull(ProtoWrap.VrMonitorResponse.parse(task));
        assertNull(ProtoWrap.WebrtcOfferAnswer.parse(task));
    }

    @Test
    public void unknownResultCodesMapToSuccess() {
        // Codes outside an enum's known values fall back to its success value: 7 for the task
        // type, 9 and 5 for the stream and monitor types, and -1 for the VR stream. Known codes
        // such as 4 and 3 keep their named value.
        assertEquals(ProtoWrap.TaskResponseResponseType.TASK_SUCCESS, new ProtoWrap.TaskResponse(7, 1).type);
        assertEquals(ProtoWrap.TaskResponseResponseType.TASK_NO_GPU_RESOURCE, new ProtoWrap.TaskResponse(4, 1).type);
        assertEquals(ProtoWrap.StartStreamResponseType.START_SUCCESS, ProtoWrap.StartStreamResponseType.fromInt(9));
        assertEquals(ProtoWrap.StartVrStreamResponseType.START_SUCCESS, new ProtoWrap.StartVrStreamResponse(-1, 0).type);
        assertEquals(ProtoWrap.StartVrStreamResponseType.START_DRIVER_RUNTIME_UDPPORT_ERROR, ProtoWrap.StartVrStreamResponseType.fromInt(3));
        assertEquals(ProtoWrap.VrMonitorResponseType.MONITOR_SUCCESS, ProtoWrap.VrMonitorResponseType.fromInt(5));
    }
}
