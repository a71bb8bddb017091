/*
 * Wraps each protocol message exchanged with the server in a small Java holder class, and native
 * methods do the actual encoding and decoding. Outgoing requests expose toByteArray. It allocates
 * a scratch array, lets the native method fill it and return the byte count, then trims the array
 * to that count. Incoming bytes are handled in two steps: getNotificationTypeFromByteArrary reads
 * the message kind, then the caller hands the same bytes to the matching parse method. The enums
 * carry the integer codes that cross the native boundary, and their fromInt methods map codes back
 * to constants.
 */
package com.evvirex.larkcore;

import java.util.Arrays;

class ProtoWrap
{
    private final static int MESSAGE_MAGIC = 0x20161122;
    /**
     * Fixed scratch size in bytes for requests without string fields. Requests with strings add
     * the strings' char counts to it, so a TaskRequest with a 3-char taskid and a 3-char nickname
     * gets 256 + 3 + 3 = 262 bytes.
     */
    private final static int MAX_BUFFER_LEN = 256;

    /**
     * Outgoing version report. Its four numbers are package-private and are read only when they
     * are passed to the native encoder.
     */
    public static class VersionCheck {
        int marjor;
        int minor;
        int revise;
        int build;

        public VersionCheck(final int marjor, final int minor, final int revise, final int build)
        {
            this.marjor = marjor;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }

        /**
         * Allocates MAX_BUFFER_LEN bytes and lets the native encoder write into them and return a
         * count, then copies just that many leading bytes. A negative count makes Arrays.copyOf
         * throw NegativeArraySizeException, and a count above 256 pads the copy with zeros.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(tempData, marjor, minor, revise, build);
            return Arrays.copyOf(tempData, len);
        }

        /**
         * toByteArray keeps only the first returned-count bytes of the array, so the encoded
         * message is expected to start at index 0.
         */
        private native int nativeAssignByteArray(final byte [] bytes, final int marjor, final int minor, final int revise, final int build);    
    }

    /**
     * Plain four-part version number with public fields, used for both the server and the client
     * side of a VersionCheckResponse.
     */
    public static class Version {
        public int marjor;
        public int minor;
        public int revise;
        public int build;

        public Version(final int marjor,final int minor,final int revise,final int build)
        {
            this.marjor = marjor;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }
    }

    /**
     * Decoded reply to a version check, holding a boolean result plus the server and client
     * versions.
     */
    public static class VersionCheckResponse {
        boolean response;
        Version server_ver;
        Version client_ver;

        /**
         * Builds both Version objects from eight loose ints: the server parts first, then the
         * client parts, each in marjor, minor, revise, build order.
         */
        public VersionCheckResponse(final boolean response, int server_marjor,
            int server_minor, int server_revise, int server_build,
            int client_marjor,int client_minor,int client_revise,int client_build)
        {
            this.response = response;
            this.server_ver = new Version(server_marjor, server_minor, server_revise, server_build);
            this.client_ver = new Version(client_marjor, client_minor, client_revise, client_build);
        }

        /**
         * Stores the given Version references directly without copying, so later changes to those
         * objects show through here.
         */
        public VersionCheckResponse(final boolean response, Version server_ver, Version client_ver)
        {
            this.response = response;
            this.server_ver = server_ver;
            this.client_ver = client_ver;
        }

        /**
         * Decodes a whole message through the native parser. A null array throws
         * NullPointerException at bytes.length, and the catch turns it into a printed stack trace
         * and a null result. Any other Exception ends the same way, so callers must treat null as
         * a failed parse. An Error such as UnsatisfiedLinkError is not an Exception and still
         * propagates.
         */
        public static VersionCheckResponse parse(byte[] bytes)
        {
            try
            {
                return nativeParse(bytes, bytes.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            return null;
        }

        /**
         * Receives the full array length, so the parser is given the entire buffer rather than a
         * slice.
         */
        private native static VersionCheckResponse nativeParse(final byte [] bytes, final int len);
    }


    /**
     * Role requested for a task. getValue gives the int that TaskRequest passes to the native
     * encoder.
     */
    public static enum TaskRequestType {
        PLAYER(0),
        OB(1);

        /**
         * Integer code fixed per constant at declaration, independent of ordinal.
         */
        private final int value;
        private TaskRequestType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    /**
     * Outgoing task request. The field initializers are overwritten by the only constructor, so
     * null arguments stay null rather than falling back to the empty-string or PLAYER defaults.
     */
    public static class TaskRequest {
        String taskid = "";
        TaskRequestType type = TaskRequestType.PLAYER;
        String nickname = "";
        
        public TaskRequest(final String taskid, final TaskRequestType type, final String nickname)
        {
            this.taskid = taskid;
            this.type = type;
            this.nickname = nickname;
        }

        /**
         * Sizes the scratch array as 256 plus the char counts of taskid and nickname, so "abc" and
         * "bob" give 262. A null taskid, nickname or type throws NullPointerException here, before
         * the native call.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN + taskid.length() + nickname.length()];
            int len = nativeAssignByteArray(tempData, taskid, type.getValue(), nickname);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(final byte [] bytes, final String taskid, final int type, final String nickname);    
    }

    /**
     * Result codes of a task request, converted from the raw int that native decoding supplies.
     */
    public static enum TaskResponseResponseType{
        TASK_SUCCESS(0),
        TASK_NOTFOUND(1),
        TASK_SERVER_ERROR(2),
        TASK_APP_WRONGPARAM(3),
        TASK_NO_GPU_RESOURCE(4);
    
        private final int value;
        private TaskResponseResponseType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Maps 0 to 4 to the matching constant. Any other code, such as -1 or 7, breaks out of the
         * switch and also returns TASK_SUCCESS.
         */
        public static TaskResponseResponseType fromInt(int type)
        {
            switch (type) {

            case 0:
                return TASK_SUCCESS;
            case 1:
                return TASK_NOTFOUND;
            case 2:
                return TASK_SERVER_ERROR;
            case 3:
                return TASK_APP_WRONGPARAM;
            case 4:
                return TASK_NO_GPU_RESOURCE;
            default:
                break;
            }

            return TASK_SUCCESS;
        }
    }

    /**
     * Decoded task reply holding the result type and a uid.
     */
    public static class TaskResponse
    {
        TaskResponseResponseType type;
        int uid;

        /**
         * Converts the raw code through fromInt, so an out-of-range code is stored as
         * TASK_SUCCESS.
         */
        public TaskResponse(int type,int uid)
        {
            this.type = TaskResponseResponseType.fromInt(type);
            this.uid = uid;
        }

        public TaskResponse(TaskResponseResponseType type,int uid)
        {
            this.type = type;
            this.uid = uid;
        }

        /**
         * Same handling as VersionCheckResponse.parse: a null array or any Exception yields null
         * after the stack trace is printed.
         */
        public static TaskResponse parse(byte[] bytes)
        {
            try
            {
                return nativeParse(bytes, bytes.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            return null;
        }

        private native static TaskResponse nativeParse(final byte [] bytes, final int len);
    }

    /**
     * Outgoing request to start a plain stream with resolution, frame rate and bitrate in kbps.
     */
    public static class StartStreamRequest{
        int width;
        int height;
        int fps;
        int bitrate_kbps;

        public StartStreamRequest(int width,int height,int fps,int bitrate_kbps)
        {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate_kbps = bitrate_kbps;
        }

        /**
         * Uses the fixed 256-byte scratch array, since every field is an int and no string length
         * needs to be added.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(tempData, width, height, fps, bitrate_kbps);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(final byte [] tempData, final int width, final int height, final int fps, final int bitrate_kbps);
    }


    /**
     * Field-of-view extents for one eye in four directions, handed to the native encoder as an
     * object.
     */
    public static class EyeFov
    {
        public float left;
        public float right;
        public float up;
        public float down;

        public EyeFov(float left, float right, float up, float down) {
            this.left = left;
            this.right = right;
            this.up = up;
            this.down = down;
        }
    }

    /**
     * VR stream start request built with chained setters that each return this, for example new
     * StartVrStreamRequest().setWidth(1920).setHeight(1080). Fields never set keep Java defaults:
     * 0, 0.0f, false, and null for the two EyeFov fields.
     */
    public static class StartVrStreamRequest {
        // 图像大小
        int width;
        int height;

        // 帧率
        int fps;

        // 最高码率
        int bitrate_kbps;

        // IPD
        float ipd;

        float room_set;

        // 左右眼视野
        EyeFov fovLeft;
        EyeFov fovRight;

        boolean has_touchcontroller;

        //网络协议
        boolean use_kcp;
        boolean use_h265;

        public StartVrStreamRequest setWidth(int width) {
            this.width = width;
            return this;
        }

        public StartVrStreamRequest setHeight(int height) {
            this.height = height;
            return this;
        }

        public StartVrStreamRequest setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public StartVrStreamRequest setBitrate_kbps(int bitrate_kbps) {
            this.bitrate_kbps = bitrate_kbps;
            return this;
        }

        public StartVrStreamRequest setIpd(float ipd) {  
            this.ipd = ipd;
            return this;
        }

        public StartVrStreamRequest setRoom_set(float room_set) {
            this.room_set = room_set;
            return this;
        }

        /**
         * Stores the reference without copying, so a later change to the EyeFov object alters what
         * toByteArray encodes.
         */
        public StartVrStreamRequest setFovLeft(EyeFov fovLeft) {
            this.fovLeft = fovLeft;
            return this;
        }

        public StartVrStreamRequest setFovRight(EyeFov fovRight) {
            this.fovRight = fovRight;
            return this;
        }

        public StartVrStreamRequest setHas_touchcontroller(boolean has_touchcontroller) {
            this.has_touchcontroller = has_touchcontroller;
            return this;
        }

        public StartVrStreamRequest setUse_kcp(boolean use_kcp) {
            this.use_kcp = use_kcp;
            return this;
        }

        public StartVrStreamRequest setUse_h265(boolean use_h265) {
            this.use_h265 = use_h265;
            return this;
        }

        /**
         * Passes every field, including fovLeft and fovRight even when they are null, to the
         * native encoder, then trims the fixed 256-byte scratch array to the returned length.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(tempData, width, height, fps, bitrate_kbps, ipd, room_set, fovLeft, fovRight,
             has_touchcontroller, use_kcp, use_h265);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] data,
            final int width, final int height, final int fps, final int bitrate_kbps,
            final float ipd, final float room_set, 
            final EyeFov fovLeft, final EyeFov fovRight,
            boolean has_touchcontroller, boolean use_kcp, boolean use_h265);    
    }

    /**
     * Mutable settings with public defaults, carried inside VideoDesc when a
     * StartNewVrStreamRequest is encoded.
     */
    public static class FoveatedRendering {
        public boolean enableFoveateRendering   = true;
        public float   foveationStrength        = 2.0f;
        public float   foveationShape           = 1.5f;
        public float   foveationVerticalOffset  = 0.f;
    };

    /**
     * Colour adjustments whose defaults are 0 for every value except gamma at 1.0, with the enable
     * flag on.
     */
    public static class ColorCorrention {
        public boolean enableColorCorrection = true;
        public float brightness = 0.0f;
        public float contrast   = 0.0f;
        public float saturation = 0.0f;
        public float gamma      = 1.0f;
        public float sharpening = 0.0f;
    };

    /**
     * Transport kinds, each paired with a fixed integer code through getValue.
     */
    public enum StreamType {
        UDP(0),
        TCP(1),
        THROTTLED_UDP(2),
        KCP(3);

        private final int value;
        private StreamType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Video settings with defaults: 2048x1024 per eye at 72 fps, 40 for encode_bitrate_mbs, codec
     * 0, and KCP transport. Each new instance gets its own FoveatedRendering and ColorCorrention
     * objects, so instances never share them by default.
     */
    public static class VideoDesc {
        public int eye_resolution_width  = 2048;
        public int eye_resolution_height = 1024;
        public int fps                   = 72;
        public int encode_bitrate_mbs    = 40;
        public int codec                 = 0;
        public int target_eye_resolution_width     = 2048;
        public int target_eye_resolution_height    = 1024;
        public float seconds_from_vsync_to_photons      = 0.005f;
        public boolean use10bitEncoder = false;
        public FoveatedRendering foveatedRendering = new FoveatedRendering();
        public ColorCorrention colorCorrention = new ColorCorrention();
        public StreamType stream = StreamType.KCP;
    };

    /**
     * Headset models, each with a fixed integer code.
     */
    public enum HeadSetType {
        HTC(0),
        OCULUS(1),
        PICO2(2),
        PICO3(3),
        NOLO_Sonic_1(4);

        private final int value;
        private HeadSetType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    /**
     * Headset and controller settings, defaulting to HTC with forece3dof off.
     */
    public static class HeadSetControllerDesc {
        public HeadSetType type = HeadSetType.HTC;
        public boolean forece3dof = false;
        public float controllerposeTimeOffset = 0.01f;
        public float hapticsIntensity = 4.f;
    };

    /**
     * VR start request that hands whole VideoDesc and HeadSetControllerDesc objects to native code
     * instead of loose fields. The references are kept, so changes made after construction but
     * before toByteArray are encoded.
     */
    public static class StartNewVrStreamRequest {
        VideoDesc video_desc;
        HeadSetControllerDesc headset_controller;

        public StartNewVrStreamRequest(VideoDesc video_desc, HeadSetControllerDesc headset_controller) {
            this.video_desc = video_desc;
            this.headset_controller = headset_controller;
        }

        /**
         * The scratch size stays at 256 bytes whatever the nested objects contain, since no string
         * lengths are added.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(tempData, video_desc, headset_controller);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] data, final VideoDesc video_desc, final HeadSetControllerDesc headset_controller);    
    }

    /**
     * Result codes for a plain stream start.
     */
    public static enum StartStreamResponseType{
        START_SUCCESS(0),
        START_STREAM_PROCESS_START_FAILED(1),
        START_STREAM_PROCESS_START_TIMEOUT(2),
        START_STREAM_NOT_STREAMING(3),
        START_STREAM_ENCODER_ERROR(4);
    
        private final int value;
        private StartStreamResponseType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Codes 0 to 4 map to their constants, and every other code returns START_SUCCESS.
         * StartStreamResponse.parse filters -1 out before calling this.
         */
        public static StartStreamResponseType fromInt(int type)
        {
            switch (type) {

            case 0:
                return START_SUCCESS;
            case 1:
                return START_STREAM_PROCESS_START_FAILED;
            case 2:
                return START_STREAM_PROCESS_START_TIMEOUT;
            case 3:
                return START_STREAM_NOT_STREAMING;
            case 4:
                return START_STREAM_ENCODER_ERROR;
            default:
                break;
            }

            return START_SUCCESS;
        }
    };

    /**
     * Decoded start-stream reply holding only the result type.
     */
    public static class StartStreamResponse {
        StartStreamResponseType type;

        public StartStreamResponse(StartStreamResponseType type) 
        {
            this.type = type;           
        }

        /**
         * The native parser returns a bare result code rather than an object. A code of -1 gives
         * null, and any other code, known or not, is wrapped through fromInt. For example, 2
         * yields START_STREAM_PROCESS_START_TIMEOUT and 9 yields START_SUCCESS. A null array or
         * any Exception also gives null after printing the stack trace.
         */
        public static StartStreamResponse parse(byte[] bytes)
        {
            try
            {
                int val = nativeParse(bytes, bytes.length);
                if(val == -1)
                {
                    return null;                    
                }
                else
                {
                    StartStreamResponseType type = StartStreamResponseType.fromInt(val);
                    return new StartStreamResponse(type);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            

            return null;
        }

        private native static int nativeParse(final byte [] bytes, final int len);
    }

    /**
     * Result codes for a VR stream start.
     */
    public static enum StartVrStreamResponseType{
        START_SUCCESS(0),
        START_PROCESS_FAILED(1),
        START_DRIVER_RUNTIME_TIMEOUT(2),
        START_DRIVER_RUNTIME_UDPPORT_ERROR(3),
        START_DRIVER_RUNTIME_ENCODER_ERROR(4);
    
        private final int value;
        private StartVrStreamResponseType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Codes 0 to 4 map to their constants, and any other code returns START_SUCCESS.
         */
        public static StartVrStreamResponseType fromInt(int type)
        {
            switch (type) {

            case 0:
                return START_SUCCESS;
            case 1:
                return START_PROCESS_FAILED;
            case 2:
                return START_DRIVER_RUNTIME_TIMEOUT;
            case 3:
                return START_DRIVER_RUNTIME_UDPPORT_ERROR;
            case 4:
                return START_DRIVER_RUNTIME_ENCODER_ERROR;
            default:
                break;
            }

            return START_SUCCESS;
        }
    };

    /**
     * Decoded VR start reply holding the result type and a port number.
     */
    public static class StartVrStreamResponse {
        StartVrStreamResponseType type;
        int port;

        public StartVrStreamResponse(StartVrStreamResponseType type, int port) 
        {
            this.type = type;
            this.port = port;
        }

        /**
         * Converts the raw code through fromInt, so an unknown code becomes START_SUCCESS.
         */
        public StartVrStreamResponse(int type, int port) 
        {
            this.type = StartVrStreamResponseType.fromInt(type);
            this.port = port;
        }

        /**
         * A null array or any Exception yields null after the stack trace is printed.
         */
        public static StartVrStreamResponse parse(byte[] bytes)
        {
            try
            {
                return nativeParse(bytes, bytes.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            

            return null;
        }

        private native static StartVrStreamResponse nativeParse(final byte [] bytes, final int len);
    }

    /**
     * WebRTC offer or answer carrying type and sdp text. It can be encoded for sending and decoded
     * from received bytes.
     */
    public static class WebrtcOfferAnswer {
        String type;
        String sdp;

        public WebrtcOfferAnswer(String type, String sdp)
        {
            this.type = type;
            this.sdp = sdp;
        }

        /**
         * Sizes the scratch array as 256 plus the char counts of type and sdp, so a 5-char type
         * and a 1000-char sdp give 1261 bytes. A null type or sdp throws NullPointerException
         * here.
         */
        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN + type.length() + sdp.length()];
            int len = nativeAssignByteArray(tempData, type, sdp);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] tempData, final String type, final String sdp);

        /**
         * A null array or any Exception yields null after the stack trace is printed.
         */
        public static WebrtcOfferAnswer parse(byte[] bytes)
        {
            try
            {
                return nativeParse(bytes, bytes.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            

            return null;
        }

        private native static WebrtcOfferAnswer nativeParse(final byte [] bytes, final int len);
    }

    /**
     * ICE candidate holding sdpmid, the line index and the candidate text, in both encode and
     * decode directions.
     */
    public static class WebrtcIceCandidate {
        String sdpmid;
        int sdpMlineindex;
        String candidate;

        public WebrtcIceCandidate(String sdpmid, int sdpMlineindex, String candidate)
        {
            this.sdpmid = sdpmid;
            this.sdpMlineindex = sdpMlineindex;
            this.candidate = candidate;
        }

        public byte[] toByteArray()
        {
            // Size grows with sdpmid and candidate only, since the int sdpMlineindex adds nothing.
            // A 1-char sdpmid and a 60-char candidate give 317 bytes, and either string being null
            // throws NullPointerException.
            byte[] tempData = new byte[MAX_BUFFER_LEN + sdpmid.length() + candidate.length()];
            int len = nativeAssignByteArray(tempData, sdpmid, sdpMlineindex, candidate);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] tempData, final String sdpmid, final int sdpMlineindex, final String candidate);

        /**
         * A null array or any Exception yields null after the stack trace is printed.
         */
        public static WebrtcIceCandidate parse(byte[] bytes)
        {
            try
            {
                return nativeParse(bytes, bytes.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            

            return null;
        }

        private native static WebrtcIceCandidate nativeParse(final byte [] bytes, final int len);
    }

    public static class WebrtcError {
    }

    /**
     * Process control kinds, each with an integer code.
     */
    public static enum AppProcessControlType{
        ProcessRestart(0);

        private final int value;
        private AppProcessControlType(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    };

    /**
     * Process control request with no constructor arguments or setter. type starts at 0, the same
     * value as ProcessRestart, and only code in this package can change it.
     */
    public static class AppProcessControl {
        int type = 0;

        public byte[] toByteArray()
        {
            byte[] tempData = new byte[MAX_BUFFER_LEN];
            // Passes the raw int type, not an AppProcessControlType, to the native encoder.
            int len = nativeAssignByteArray(tempData, type);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] tempData, final int type);
    };

    /**
     * Holds only the reStartStream flag fixed at construction.
     */
    public static class AppQuit {
        boolean reStartStream;

        public AppQuit(final boolean reStartStream)
        {
            this.reStartStream = reStartStream;
        }
    };

    /**
     * Process notification kinds, each with an integer code.
     */
    public static enum AppProcessNotificationType{
        QUIT(0);

        private final int value;
        private AppProcessNotificationType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    /**
     * Logout kinds, each with an integer code.
     */
    public static enum NotifyClientLogoutType{
        PLAYER_LOGOUT(0);

        private final int value;
        private NotifyClientLogoutType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    /**
     * Request to monitor an existing task's stream at the given resolution, frame rate and
     * bitrate.
     */
    public static class VrMonitorRequest {
        String taskId;
        int width;
        int height;
        int fps;
        int bitrate_kbps;

        public VrMonitorRequest(String taskId, int width, int height, int fps, int bitrate_kbps)
        {
            this.taskId = taskId;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate_kbps = bitrate_kbps;
        }

        public byte[] toByteArray()
        {
            // Sizes the scratch array as 256 plus the char count of taskId, so a 36-char id gives
            // 292 bytes. A null taskId throws NullPointerException before the native call.
            byte[] tempData = new byte[MAX_BUFFER_LEN + taskId.length()];
            int len = nativeAssignByteArray(tempData, taskId, width, height, fps, bitrate_kbps);
            return Arrays.copyOf(tempData, len);
        }

        private native int nativeAssignByteArray(
            final byte [] tempData, final String taskId, final int width, final int height, final int fps, final int bitrate_kbps);
    }

    /**
     * Result codes for a monitor request.
     */
    public enum VrMonitorResponseType
    {
        MONITOR_SUCCESS(0),
        MONITOR_ERROR_TASKNOTFOUND(1),
        MONITOR_ERROR_TASKNOTSTREAMING(2);

        private final int value;
        private VrMonitorResponseType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Codes 0 to 2 map to their constants, and anything else returns MONITOR_SUCCESS.
         */
        public static VrMonitorResponseType fromInt(int type)
        {
            switch (type) {

            case 0:
                return MONITOR_SUCCESS;
            case 1:
                return MONITOR_ERROR_TASKNOTFOUND;
            case 2:
                return MONITOR_ERROR_TASKNOTSTREAMING;
            default:
                break;
            }

            return MONITOR_SUCCESS;
        }
    }

    public static class VrMonitorResponse {
        VrMonitorResponseType type;

        public VrMonitorResponse(VrMonitorResponseType type) 
        {
            this.type = type;
        }

        /**
         * Same flow as StartStreamResponse.parse: -1 from the native parser gives null, and any
         * other code goes through fromInt, so 1 yields MONITOR_ERROR_TASKNOTFOUND and 5 yields
         * MONITOR_SUCCESS.
         */
        public static VrMonitorResponse parse(byte[] bytes)
        {
            try
            {
                int val = nativeParse(bytes, bytes.length);
                if(val == -1)
                {
                    return null;                    
                }
                else
                {
                    VrMonitorResponseType type = VrMonitorResponseType.fromInt(val);
                    return new VrMonitorResponse(type);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            

            return null;
        }

        private native static int nativeParse(final byte [] bytes, final int len);
    }

    /**
     * Kinds of incoming message matched against the code returned by nativeToClientMessageType.
     * Known codes run from 2 to 11, and MSG_NOT_SET is returned for anything else.
     */
    public enum ToClientMessageType
    {
        kVersionCheckResponse(2),
        kTaskResponse(3),
        kStartStreamResponse(4),
        kWebrtcOfferAnswer(5),
        kWebrtcIcecandidate(6),
        kWebrtcError(7),
        kProcessNotifi(8),
        kLogout(9),
        kStartVrstreamResponse(10),
        kVrMonitorResponse(11),
        MSG_NOT_SET(0);

        private final int value;
        private ToClientMessageType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Asks native code for the kind code, then compares it with each constant's value in turn, so
     * 6 returns kWebrtcIcecandidate. Codes 0, 1 and anything outside 2 to 11 return MSG_NOT_SET.
     * Unlike the parse methods there is no try here, so a null array throws NullPointerException
     * to the caller.
     */
    public static ToClientMessageType getNotificationTypeFromByteArrary(final byte [] bytes)
    {
        int val = nativeToClientMessageType(bytes, bytes.length);
        
        if(val == ToClientMessageType.kVersionCheckResponse.getValue())
        {
            return ToClientMessageType.kVersionCheckResponse;
        }
        else if(val == ToClientMessageType.kTaskResponse.getValue())
        {
            return ToClientMessageType.kTaskResponse;
        }
        else if(val == ToClientMessageType.kStartStreamResponse.getValue())
        {
            return ToClientMessageType.kStartStreamResponse;
        }
        else if(val == ToClientMessageType.kWebrtcOfferAnswer.getValue())
        {
            return ToClientMessageType.kWebrtcOfferAnswer;
        }
        else if(val == ToClientMessageType.kWebrtcIcecandidate.getValue())
        {
            return ToClientMessageType.kWebrtcIcecandidate;
        }
        else if(val == ToClientMessageType.kWebrtcError.getValue())
        {
            return ToClientMessageType.kWebrtcError;
        }
        else if(val == ToClientMessageType.kProcessNotifi.getValue())
        {
            return ToClientMessageType.kProcessNotifi;
        }
        else if(val == ToClientMessageType.kLogout.getValue())
        {
            return ToClientMessageType.kLogout;
        }
        else if(val == ToClientMessageType.kStartVrstreamResponse.getValue())
        {
            return ToClientMessageType.kStartVrstreamResponse;
        }
        else if(val == ToClientMessageType.kVrMonitorResponse.getValue())
        {
            return ToClientMessageType.kVrMonitorResponse;
        }

        return ToClientMessageType.MSG_NOT_SET;
    }

    private native static int nativeToClientMessageType(final byte [] bytes, final int len);
};
