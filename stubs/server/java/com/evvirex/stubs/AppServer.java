/*
 * Part of the server STAND-IN: the app (render) server's WebSocket port. It decodes each binary
 * frame as a ToServerMessage of larkcore.proto and answers the handshake from the task data:
 * version check (same major version as serverVersion), task (its uid, or not found; a task whose
 * "refuse" names a step fails that step), stream start (VR with the task's vrPort), monitor
 * request (the task must be streaming). It answers an SDP offer with an answer and then sends its
 * own ICE candidate. Text "1000" is a keep-alive and is only recorded.
 */
package com.evvirex.stubs;

import com.evvirex.larkcore.proto.LarkCoreProto.StartStreamResponseType;
import com.evvirex.larkcore.proto.LarkCoreProto.StartVrStreamResponseType;
import com.evvirex.larkcore.proto.LarkCoreProto.TaskResponseType;
import com.evvirex.larkcore.proto.LarkCoreProto.ToClientMessage;
import com.evvirex.larkcore.proto.LarkCoreProto.ToServerMessage;
import com.evvirex.larkcore.proto.LarkCoreProto.Version;
import com.evvirex.larkcore.proto.LarkCoreProto.VrMonitorResponseType;
import com.evvirex.larkcore.proto.LarkCoreProto.WebrtcIceCandidate;
import com.evvirex.larkcore.proto.LarkCoreProto.WebrtcOfferAnswer;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppServer {
    static final int MESSAGE_MAGIC = 0x20161122;

    private final StandInServer mServer;
    private final MockWebServer mWeb = new MockWebServer();

    AppServer(StandInServer server) {
        mServer = server;
        mWeb.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
    }

    void start(InetAddress host, int port) throws IOException {
        mWeb.start(host, port);
    }

    int port() {
        return mWeb.getPort();
    }

    void shutdown() throws IOException {
        mWeb.shutdown();
    }

    /** One client's connection; it remembers the task it logged in to. */
    private class Session extends WebSocketListener {
        private JSONObject mTask;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            mServer.record("app server: client connected");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if ("1000".equals(text)) {
                mServer.record("keepalive");
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            try {
                ToServerMessage msg = ToServerMessage.parseFrom(bytes.toByteArray());
                if (msg.getMagic() == MESSAGE_MAGIC) {
                    answer(ws, msg);
                }
            } catch (InvalidProtocolBufferException | JSONException e) {
                mServer.record("app server: unreadable message " + e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            mServer.record("app server: client closed");
        }

        private boolean refuses(String step) {
            return mTask != null && step.equals(mTask.optString("refuse"));
        }

        /** A stream starts for a task that doesn't refuse it; the task is streaming from then on. */
        private boolean startStream() throws JSONException {
            boolean ok = mTask != null && !refuses("stream");
            if (ok) {
                mServer.setStreaming(mTask.getString("taskId"));
            }
            return ok;
        }

        private void answer(WebSocket ws, ToServerMessage msg) throws JSONException {
            ToClientMessage.Builder reply = ToClientMessage.newBuilder().setMagic(MESSAGE_MAGIC);
            switch (msg.getMsgCase()) {
                case VERSION_CHECK: {
                    JSONArray v = mServer.serverVersion();
                    Version server = Version.newBuilder().setMajor(v.getInt(0)).setMinor(v.getInt(1))
                            .setRevise(v.getInt(2)).setBuild(v.getInt(3)).build();
                    Version client = msg.getVersionCheck().getClientVer();
                    mServer.record("version check " + client.getMajor() + "." + client.getMinor() + "." + client.getRevise());
                    reply.getVersionCheckResponseBuilder().setResponse(client.getMajor() == server.getMajor())
                            .setServerVer(server).setClientVer(client);
                    break;
                }
                case TASK: {
                    mTask = mServer.task(msg.getTask().getTaskid());
                    mServer.record("task " + msg.getTask().getTaskid() + " " + msg.getTask().getType() + " " + msg.getTask().getNickname());
                    TaskResponseType type = mTask == null ? TaskResponseType.TASK_NOTFOUND
                            : refuses("task") ? TaskResponseType.TASK_SERVER_ERROR : TaskResponseType.TASK_SUCCESS;
                    reply.getTaskResponseBuilder().setType(type).setUid(type == TaskResponseType.TASK_SUCCESS ? mTask.getInt("uid") : 0);
                    break;
                }
                case START_STREAM: {
                    mServer.record("start stream fps=" + msg.getStartStream().getFps() + " kbps=" + msg.getStartStream().getBitrateKbps());
                    boolean ok = startStream();
                    reply.getStartStreamResponseBuilder().setType(ok ? StartStreamResponseType.START_SUCCESS
                            : StartStreamResponseType.START_STREAM_PROCESS_START_FAILED);
                    break;
                }
                case START_VRSTREAM: {
                    mServer.record("start vr stream fps=" + msg.getStartVrstream().getFps() + " ipd=" + msg.getStartVrstream().getIpd());
                    boolean ok = startStream();
                    reply.getStartVrstreamResponseBuilder()
                            .setType(ok ? StartVrStreamResponseType.START_VR_SUCCESS : StartVrStreamResponseType.START_PROCESS_FAILED)
                            .setPort(ok ? mTask.optInt("vrPort", mServer.appPort()) : 0);
                    break;
                }
                case VR_MONITOR_REQUEST: {
                    JSONObject task = mServer.task(msg.getVrMonitorRequest().getTaskId());
                    mServer.record("monitor " + msg.getVrMonitorRequest().getTaskId());
                    reply.getVrMonitorResponseBuilder().setType(task == null ? VrMonitorResponseType.MONITOR_ERROR_TASKNOTFOUND
                            : task.optBoolean("streaming") ? VrMonitorResponseType.MONITOR_SUCCESS
                            : VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING);
                    break;
                }
                case WEBRTC_OFFER_ANSWER: {
                    WebrtcOfferAnswer offer = msg.getWebrtcOfferAnswer();
                    mServer.record("sdp " + offer.getType());
                    if (!"offer".equals(offer.getType())) {
                        return;
                    }
                    reply.setWebrtcOfferAnswer(WebrtcOfferAnswer.newBuilder().setType("answer").setSdp(answerFor(offer.getSdp())));
                    ws.send(ByteString.of(reply.build().toByteArray()));
                    reply = ToClientMessage.newBuilder().setMagic(MESSAGE_MAGIC).setWebrtcIcecandidate(WebrtcIceCandidate.newBuilder()
                            .setSdpmid(midOf(offer.getSdp())).setSdpmlineindex(0)
                            .setCandidate("candidate:1 1 udp 2122260223 " + mServer.host() + " " + mServer.appPort() + " typ host"));
                    break;
                }
                case WEBRTC_ICECANDIDATE:
                    mServer.record("ice " + msg.getWebrtcIcecandidate().getSdpmid() + " " + msg.getWebrtcIcecandidate().getCandidate());
                    return;
                default:
                    return;
            }
            ws.send(ByteString.of(reply.build().toByteArray()));
        }

        /** The offer's lines with this side's origin, ICE credentials, setup role and direction. */
        private String answerFor(String offer) {
            StringBuilder sdp = new StringBuilder();
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("o=")) {
                    line = "o=stand-in " + System.nanoTime() + " 2 IN IP4 " + mServer.host();
                } else if (line.startsWith("a=ice-ufrag:")) {
                    line = "a=ice-ufrag:stin";
                } else if (line.startsWith("a=ice-pwd:")) {
                    line = "a=ice-pwd:standinstandinstandin00";
                } else if (line.startsWith("a=setup:")) {
                    line = "a=setup:active";
                } else if (line.equals("a=sendonly")) {
                    line = "a=recvonly";
                } else if (line.equals("a=recvonly")) {
                    line = "a=sendonly";
                }
                sdp.append(line).append("\r\n");
            }
            return sdp.toString();
        }

        private String midOf(String offer) {
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    return line.substring(6);
                }
            }
            return "0";
        }
    }
}
