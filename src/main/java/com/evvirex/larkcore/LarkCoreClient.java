/*
 * Runs one client session with an app server. connect posts client info and may probe the app
 * server address to choose between it and a public fallback address. It then repeats a task
 * request on a timer until one call ends it, and on success opens the main socket channel. Once
 * that channel is open, a message handshake runs over it: version check, then a task or monitor
 * request, then a stream start request. Each response is decoded by type and reported through
 * LarkCoreClientEvents, and WebRTC offer/answer and ICE messages pass over the same channel in
 * both directions. mChannel and mConfig are shared by all of these steps; close clears both.
 */
package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetClientInfo;
import com.evvirex.larkcore.request.GetTask;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.larkcore.unit.EquipmentUtil;

public class LarkCoreClient {
    static {
        // Runs once when the class is loaded, before any instance exists; if the native library
        // cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("lib_larkcore");
    }

    private static final String TAG = LarkCoreClient.class.getSimpleName();

    private GetTask mGetTask;
    /**
     * Repeats the GetTask request through the task added in connect; the GetTask success and
     * failure callbacks and close clear and stop it.
     */
    private final ScheduleTaskManager mGetTaskTimer = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS);
    /**
     * Used only to test whether config.appServer can be reached; it is closed as soon as it opens.
     */
    private WebSocketChannel mTestConnectionChannel;
    /**
     * Holds either a WebSocketChannel or a WebSocketProxyChannel. The observer sets it to null on
     * close or error, so later sends and keep-alives are quietly dropped until a new connect.
     */
    private SocketChannelBase mChannel;
    /**
     * Set by connect and cleared by close; the request helpers and the polling task do nothing
     * while it is null.
     */
    private EnterAppliInfo.Config mConfig;

    /**
     * May be null; every event call checks it first.
     */
    private final LarkCoreClientEvents mCallback;

    public interface LarkCoreClientEvents {
        void onChooseAppServerIpFinished(String ip);
        void onSyncTask();
        void onConnected();
        void onLoginSuccess(int uid);
        void onAllowStreaming();
        void onAllowVrStreaming(int port);
        void onWebRtcOfferAnswer(String type, String sdp);
        void onWebRtcIcecandidate(String sdpMid, int sdpMLineIndex, String candidate);
        void onAppClose();
        void onClose();
        void onError(String error);
    }

    public LarkCoreClient(final LarkCoreClientEvents callback) {
        mCallback = callback;
    }

    /**
     * Does only what close does, so the client can be connected again afterwards.
     */
    public void release() {
       close();
    }

    /**
     * Does nothing when no main channel exists, for example before GetTask succeeds or after the
     * channel closed.
     */
    public void sendKeepAlive() {
        if (mChannel != null) {
            mChannel.sendKeepAlive();
        }
    }

    public void connect(EnterAppliInfo.Config config) {
        Log.d(TAG, "connect " + config);
        // Closing first drops any earlier probe channel, main channel and config, so a repeated
        // connect starts a new session.
        close();

        //post client info
        new GetClientInfo(new GetClientInfo.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String err) {
            }
        }).dorequest(config.taskId, config.appilId, config.regionId, CloudlarkManager.get().getAppType(), "Android", "Android", EquipmentUtil.getSystemModel());

        //check prefer AppServer IP
        if (config.preferPubOutIp == null || config.preferPubOutIp.isEmpty()) {
            // With no public fallback address there is nothing to choose, so config.appServer is
            // reported at once and no probe is opened.
            if (mCallback != null) {
                mCallback.onChooseAppServerIpFinished(config.appServer);
            }
        } else {
            mTestConnectionChannel = new WebSocketChannel(new SocketChannelObserver() {
                // Only the first of open, close or error may report a choice. onOpen closes the
                // probe, which can then raise onClose; this flag stops that second report from
                // picking the fallback. It is set only when a callback exists.
                private boolean checkFinish = false;

                @Override
                public void onOpen() {
                    // Only reachability matters, so the probe is closed right away; no data is
                    // exchanged on it.
                    mTestConnectionChannel.close();
                    if (!checkFinish) {
                        if (mCallback != null) {
                            Log.d(TAG, "test local ip success, choose use local ip");
                            checkFinish = true;
                            mCallback.onChooseAppServerIpFinished(config.appServer);
                        }
                    }
                }

                @Override
                public void onClose() {
                    if (!checkFinish) {
                        if (mCallback != null) {
                            Log.d(TAG, "test local ip failed, choose use outip");
                            checkFinish = true;
                            // A close before any open means config.appServer could not be reached,
                            // so the public address preferPubOutIp is reported.
                            mCallback.onChooseAppServerIpFinished(config.preferPubOutIp);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (!checkFinish) {
                        if (mCallback != null) {
                            Log.d(TAG, "test local ip failed, choose use outip " + error);
                            checkFinish = true;
                            mCallback.onChooseAppServerIpFinished(config.preferPubOutIp);
                        }
                    }
                }

                @Override
                public void onMessage(byte[] clientMsg) {

                }

                @Override
                public void onMessage(String msg) {

                }
            });
            mTestConnectionChannel.connect(config.appServer, "", config.appPort);
        }

        // Stored before the first GetTask call, because the polling task and the request helpers
        // read mConfig rather than the captured config.
        mConfig = config;
        // The session channel opens only after the task request succeeds; a failure is reported
        // through onError and stops the polling.
        mGetTask = new GetTask(new GetTask.Callback() {
            @Override
            public void onSuccess(String res) {
                Log.d(TAG, "GetTask onSuccess");
                // A reply after close or a newer connect, or after an earlier reply opened the
                // channel, opens nothing.
                if (mConfig != config || mChannel != null) {
                    return;
                }
                // Clearing and stopping the timer here ensures that a success opens only one main
                // channel and no further requests are sent.
                mGetTaskTimer.clearTask();
                mGetTaskTimer.stopTask();
                // A wsProxy of 0 selects the direct WebSocketChannel; any other value, for example
                // 1, selects WebSocketProxyChannel. Both report to the same observer.
                if (config.wsProxy == 0) {
                    mChannel = new WebSocketChannel(mSocketChannelObserver);
                } else {
                    mChannel = new WebSocketProxyChannel(mSocketChannelObserver);
                }
                mChannel.connect(config.appServer, "", config.appPort);
            }

            @Override
            public void onFail(String err) {
                Log.d(TAG, "GetTask onFail " + err);
                // A failure of an earlier session's request leaves the current one alone.
                if (mConfig != config) {
                    return;
                }
                mGetTaskTimer.clearTask();
                mGetTaskTimer.stopTask();
                if (mCallback != null) {
                    mCallback.onError(err);
                }
            }
        });

        // Reads mConfig each time, so once close has cleared it, the timer task sends no request.
        mGetTaskTimer.addTask(() -> {
            if (mGetTask != null && mConfig != null) {
                mGetTask.dorequest(mConfig.taskId);
            }
        });
        mGetTaskTimer.startTask();
        // Sends the first request at once rather than waiting for the first timer tick.
        mGetTask.dorequest(mConfig.taskId);
    }

    /**
     * Also clears and stops the GetTask timer, which the next connect starts again.
     */
    public void close() {
        mGetTaskTimer.clearTask();
        mGetTaskTimer.stopTask();
        if (mTestConnectionChannel != null) {
            mTestConnectionChannel.close();
            mTestConnectionChannel = null;
        }
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
        mConfig = null;
    }

    /**
     * Returns without sending when there is no main channel, so an SDP produced after a close is
     * lost.
     */
    public void sendSdp(String type, String sdp) {
        if(mChannel == null) return;
        ProtoWrap.WebrtcOfferAnswer webrtcOfferAnswer = new ProtoWrap.WebrtcOfferAnswer(type, sdp);
        mChannel.send(webrtcOfferAnswer.toByteArray());
    }

    public void sendIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        if(mChannel == null) return;
        ProtoWrap.WebrtcIceCandidate webrtcIceCandidate = new ProtoWrap.WebrtcIceCandidate(sdpMid, sdpMLineIndex, sdp);
        mChannel.send(webrtcIceCandidate.toByteArray());
    }

    /**
     * Drives the handshake on the main channel. onOpen sends the version check, its response leads
     * to a task or monitor request, and a task success leads to a stream request.
     */
    private final SocketChannelObserver mSocketChannelObserver = new SocketChannelObserver() {
        @Override
        public void onOpen() {
            Log.d(TAG, "OnOpen");
            // Sends the version check before onConnected is reported, so the handshake has already
            // started when the caller hears of the connection.
            versionCheck();
            if (mCallback != null) {
                mCallback.onConnected();
            }
        }

        @Override
        public void onClose() {
            Log.d(TAG, "OnClose");
            if (mCallback != null) {
                mCallback.onClose();
            }
            // Cleared after the callback, so sends made inside onClose still see the channel;
            // sends made after that are dropped.
            mChannel = null;
        }

        @Override
        public void onError(final String error) {
            Log.d(TAG, "OnError");
            if (mCallback != null) {
                mCallback.onError(error);
            }
            mChannel = null;
        }

        @Override
        public void onMessage(final byte[] clientMsg) {
            // Message types without a case below fall through the switch and are ignored.
            ProtoWrap.ToClientMessageType clientMessageType = ProtoWrap.getNotificationTypeFromByteArrary(clientMsg);
            switch (clientMessageType) {
                case kVersionCheckResponse:
                    ProtoWrap.VersionCheckResponse response = ProtoWrap.VersionCheckResponse.parse(clientMsg);
                    // After a passed check, a VR monitor app sends the monitor request, which
                    // skips the task login step; every other app type sends the task request.
                    if (response != null && response.response) {
                        if (CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_VR_MONITOR)) {
                            startVrMonitorRequest();
                        } else {
                            task();
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("Verson Check Error " + ((response == null) ? "parse failed" : response.response));
                        }
                    }
                    break;
                case kTaskResponse:
                    final ProtoWrap.TaskResponse taskResponse = ProtoWrap.TaskResponse.parse(clientMsg);
                    // On TASK_SUCCESS the uid is reported first. An SR app type then asks for a
                    // normal stream, and any other type asks for a VR stream.
                    if (taskResponse != null && taskResponse.type == ProtoWrap.TaskResponseResponseType.TASK_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onLoginSuccess(taskResponse.uid);
                        }

                        if (CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_SR)) {
                            startSRStream();
                        } else {
                            startVRStream();
                        }

                    } else {
                        if (mCallback != null) {
                            mCallback.onError("Start Task Error " + ((taskResponse == null) ? "parse failed" : taskResponse.type));
                        }
                    }
                    break;
                case kStartStreamResponse:
                    final ProtoWrap.StartStreamResponse startStreamResponse = ProtoWrap.StartStreamResponse.parse(clientMsg);
                    // Either START_SUCCESS leads to onAllowStreaming; any other type, or a parse
                    // failure, leads to onError.
                    if (startStreamResponse != null && startStreamResponse.type == ProtoWrap.StartStreamResponseType.START_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onAllowStreaming();
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("Start sr stream Error " + ((startStreamResponse == null) ? "parse failed" : startStreamResponse.type));
                        }
                    }
                    break;
                case kStartVrstreamResponse:
                    final ProtoWrap.StartVrStreamResponse startVrStreamResponse = ProtoWrap.StartVrStreamResponse.parse(clientMsg);
                    // VR streaming also reports the port taken from the response, for use by the
                    // caller.
                    if (startVrStreamResponse != null && startVrStreamResponse.type == ProtoWrap.StartVrStreamResponseType.START_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onAllowVrStreaming(startVrStreamResponse.port);
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("Start vr stream Error " + ((startVrStreamResponse == null) ? "parse failed" : startVrStreamResponse.type));
                        }
                    }
                    break;
                case kVrMonitorResponse:
                    final ProtoWrap.VrMonitorResponse vrMonitorResponse = ProtoWrap.VrMonitorResponse.parse(clientMsg);
                    // A monitor success uses the same onAllowStreaming event as a normal stream.
                    if (vrMonitorResponse != null && vrMonitorResponse.type == ProtoWrap.VrMonitorResponseType.MONITOR_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onAllowStreaming();
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("Start monitor stream Error " + ((vrMonitorResponse == null) ? "parse failed" : vrMonitorResponse.type));
                        }
                    }
                    break;
                case kWebrtcOfferAnswer:
                    final ProtoWrap.WebrtcOfferAnswer webrtcOfferAnswer = ProtoWrap.WebrtcOfferAnswer.parse(clientMsg);
                    if (webrtcOfferAnswer != null) {
                        if (mCallback != null) {
                            mCallback.onWebRtcOfferAnswer(webrtcOfferAnswer.type, webrtcOfferAnswer.sdp);
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("webrtc offer answer parse failed");
                        }
                    }
                    break;
                case kWebrtcIcecandidate:
                    final ProtoWrap.WebrtcIceCandidate webrtcIceCandidate = ProtoWrap.WebrtcIceCandidate.parse(clientMsg);
                    // Unlike an offer/answer, an ICE candidate that fails to parse is dropped
                    // without an error event.
                    if (webrtcIceCandidate != null) {
                        if (mCallback != null) {
                            mCallback.onWebRtcIcecandidate(webrtcIceCandidate.sdpmid, webrtcIceCandidate.sdpMlineindex, webrtcIceCandidate.candidate);
                        }
                    }
                    break;
                case kWebrtcError:
                    // A server-side WebRTC error is reported only through onError; the channel
                    // stays open.
                    if (mCallback != null) {
                        mCallback.onError("server webrtc error");
                    }
                    break;
                case kProcessNotifi:
                    // Reports that the remote application ended; the socket channel itself is not
                    // closed here.
                    if (mCallback != null) {
                        mCallback.onAppClose();
                    }
                    break;
            }
        }

        @Override
        public void onMessage(String msg) {
        }

    };

    /**
     * Sends fixed version numbers; the reply is handled in the kVersionCheckResponse case.
     */
    void versionCheck() {
        if (mConfig != null && mChannel != null) {
            ProtoWrap.VersionCheck versionCheck = new ProtoWrap.VersionCheck(3, 2, 7, 0);
            mChannel.send(versionCheck.toByteArray());
        }
    }

    void task() {
        if (mConfig != null && mChannel != null) {
            // A userType of 1 requests PLAYER; any other value, such as 0 or 2, requests OB.
            ProtoWrap.TaskRequest taskRequest = new ProtoWrap.TaskRequest(mConfig.taskId, mConfig.userType == 1 ? ProtoWrap.TaskRequestType.PLAYER : ProtoWrap.TaskRequestType.OB, mConfig.nickname);
            mChannel.send(taskRequest.toByteArray());
        }
    }
    void startSRStream() {
        if (mConfig != null && mChannel != null) {
            // fps and bitrate come from the config; the first two arguments are fixed.
            ProtoWrap.StartStreamRequest startStreamRequest = new ProtoWrap.StartStreamRequest(20000, 10000, mConfig.fps, mConfig.bitrateKbps);
            mChannel.send(startStreamRequest.toByteArray());
        }
    }

    void startVRStream() {
        if (mConfig != null && mChannel != null) {
            ProtoWrap.StartVrStreamRequest startVrStreamRequest = new ProtoWrap.StartVrStreamRequest();
            ProtoWrap.EyeFov eyeFovLeft = new ProtoWrap.EyeFov(45f, 45f, 45f, 45f);
            ProtoWrap.EyeFov eyeFovRight = new ProtoWrap.EyeFov(45f, 45f, 45f, 45f);
            // Both eyes use the same field of view of 45 in each of the four directions, and fps
            // and bitrate come from the config.
            startVrStreamRequest.setBitrate_kbps(mConfig.bitrateKbps).setFps(mConfig.fps).setHas_touchcontroller(false).
                    setIpd(0.064f).setRoom_set(1.7f).setUse_h265(false).setHas_touchcontroller(true).setUse_kcp(false).setFovLeft(eyeFovLeft).setFovRight(eyeFovRight);
            mChannel.send(startVrStreamRequest.toByteArray());
        }
    }

    void startVrMonitorRequest() {
        if (mConfig != null && mChannel != null) {
            // Uses fixed dimensions of 1280 by 720, with fps and bitrate from the config.
            ProtoWrap.VrMonitorRequest vrMonitorRequest = new ProtoWrap.VrMonitorRequest(mConfig.taskId, 1280, 720, mConfig.fps, mConfig.bitrateKbps);
            mChannel.send(vrMonitorRequest.toByteArray());
        }
    }
}
