/*
 * lib_larkcore: the native side of ProtoWrap. Each nativeAssignByteArray fills one
 * ToServerMessage (larkcore.proto), stamps MESSAGE_MAGIC on it, writes the encoded bytes into the
 * given array and returns their count, or -1 when they do not fit. Each nativeParse reads a
 * ToClientMessage and builds the Java holder through the constructor ProtoWrap declares (or
 * returns the result code), giving null (-1) for bytes that are not such a message.
 * nativeToClientMessageType returns the oneof case, 0 when unset or unreadable.
 */
#include <jni.h>

#include <cstdarg>

#include <string>

#include "larkcore.pb.h"

namespace {

const uint32_t kMessageMagic = 0x20161122;

std::string ToStdString(JNIEnv* env, jstring str) {
    if (str == nullptr) {
        return std::string();
    }
    jclass cls = env->GetObjectClass(str);
    jmethodID getBytes = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = env->NewStringUTF("UTF-8");
    jbyteArray bytes = static_cast<jbyteArray>(env->CallObjectMethod(str, getBytes, charset));
    jsize len = env->GetArrayLength(bytes);
    std::string out(len, '\0');
    env->GetByteArrayRegion(bytes, 0, len, reinterpret_cast<jbyte*>(&out[0]));
    return out;
}

jstring ToJavaString(JNIEnv* env, const std::string& str) {
    jbyteArray bytes = env->NewByteArray(str.size());
    env->SetByteArrayRegion(bytes, 0, str.size(), reinterpret_cast<const jbyte*>(str.data()));
    jclass cls = env->FindClass("java/lang/String");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V");
    return static_cast<jstring>(env->NewObject(cls, ctor, bytes, env->NewStringUTF("UTF-8")));
}

jint WriteMessage(JNIEnv* env, jbyteArray out, larkcore::ToServerMessage& msg) {
    msg.set_magic(kMessageMagic);
    std::string data = msg.SerializeAsString();
    if (static_cast<jsize>(data.size()) > env->GetArrayLength(out)) {
        return -1;
    }
    env->SetByteArrayRegion(out, 0, data.size(), reinterpret_cast<const jbyte*>(data.data()));
    return data.size();
}

// Reads a ToClientMessage that carries the magic and the wanted case; false otherwise.
bool ReadMessage(JNIEnv* env, jbyteArray bytes, jint len, larkcore::ToClientMessage::MsgCase wanted,
                 larkcore::ToClientMessage* msg) {
    if (bytes == nullptr || len < 0 || len > env->GetArrayLength(bytes)) {
        return false;
    }
    std::string data(len, '\0');
    env->GetByteArrayRegion(bytes, 0, len, reinterpret_cast<jbyte*>(&data[0]));
    if (!msg->ParseFromString(data) || msg->magic() != kMessageMagic) {
        return false;
    }
    return wanted == larkcore::ToClientMessage::MSG_NOT_SET || msg->msg_case() == wanted;
}

jobject NewHolder(JNIEnv* env, const char* cls_name, const char* sig, ...) {
    jclass cls = env->FindClass(cls_name);
    jmethodID ctor = env->GetMethodID(cls, "<init>", sig);
    va_list args;
    va_start(args, sig);
    jobject obj = env->NewObjectV(cls, ctor, args);
    va_end(args);
    return obj;
}

void ReadFov(JNIEnv* env, jobject fov, larkcore::EyeFov* out) {
    jclass cls = env->GetObjectClass(fov);
    out->set_left(env->GetFloatField(fov, env->GetFieldID(cls, "left", "F")));
    out->set_right(env->GetFloatField(fov, env->GetFieldID(cls, "right", "F")));
    out->set_up(env->GetFloatField(fov, env->GetFieldID(cls, "up", "F")));
    out->set_down(env->GetFloatField(fov, env->GetFieldID(cls, "down", "F")));
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VersionCheck_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jint major, jint minor, jint revise, jint build) {
    larkcore::ToServerMessage msg;
    larkcore::Version* ver = msg.mutable_version_check()->mutable_client_ver();
    ver->set_major(major);
    ver->set_minor(minor);
    ver->set_revise(revise);
    ver->set_build(build);
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024TaskRequest_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jstring taskid, jint type, jstring nickname) {
    larkcore::ToServerMessage msg;
    larkcore::TaskRequest* task = msg.mutable_task();
    task->set_taskid(ToStdString(env, taskid));
    task->set_type(static_cast<larkcore::TaskRequestType>(type));
    task->set_nickname(ToStdString(env, nickname));
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartStreamRequest_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jint width, jint height, jint fps, jint bitrate_kbps) {
    larkcore::ToServerMessage msg;
    larkcore::StartStreamRequest* req = msg.mutable_start_stream();
    req->set_width(width);
    req->set_height(height);
    req->set_fps(fps);
    req->set_bitrate_kbps(bitrate_kbps);
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartVrStreamRequest_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jint width, jint height, jint fps, jint bitrate_kbps,
        jfloat ipd, jfloat room_set, jobject fov_left, jobject fov_right,
        jboolean has_touchcontroller, jboolean use_kcp, jboolean use_h265) {
    larkcore::ToServerMessage msg;
    larkcore::StartVrStreamRequest* req = msg.mutable_start_vrstream();
    req->set_width(width);
    req->set_height(height);
    req->set_fps(fps);
    req->set_bitrate_kbps(bitrate_kbps);
    req->set_ipd(ipd);
    req->set_room_set(room_set);
    if (fov_left != nullptr) {
        ReadFov(env, fov_left, req->mutable_fov_left());
    }
    if (fov_right != nullptr) {
        ReadFov(env, fov_right, req->mutable_fov_right());
    }
    req->set_has_touchcontroller(has_touchcontroller);
    req->set_use_kcp(use_kcp);
    req->set_use_h265(use_h265);
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VrMonitorRequest_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jstring task_id, jint width, jint height, jint fps,
        jint bitrate_kbps) {
    larkcore::ToServerMessage msg;
    larkcore::VrMonitorRequest* req = msg.mutable_vr_monitor_request();
    req->set_task_id(ToStdString(env, task_id));
    req->set_width(width);
    req->set_height(height);
    req->set_fps(fps);
    req->set_bitrate_kbps(bitrate_kbps);
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcOfferAnswer_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jstring type, jstring sdp) {
    larkcore::ToServerMessage msg;
    larkcore::WebrtcOfferAnswer* oa = msg.mutable_webrtc_offer_answer();
    oa->set_type(ToStdString(env, type));
    oa->set_sdp(ToStdString(env, sdp));
    return WriteMessage(env, out, msg);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcIceCandidate_nativeAssignByteArray(
        JNIEnv* env, jobject, jbyteArray out, jstring sdpmid, jint sdp_mlineindex, jstring candidate) {
    larkcore::ToServerMessage msg;
    larkcore::WebrtcIceCandidate* ice = msg.mutable_webrtc_icecandidate();
    ice->set_sdpmid(ToStdString(env, sdpmid));
    ice->set_sdpmlineindex(sdp_mlineindex);
    ice->set_candidate(ToStdString(env, candidate));
    return WriteMessage(env, out, msg);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VersionCheckResponse_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kVersionCheckResponse, &msg)) {
        return nullptr;
    }
    const larkcore::VersionCheckResponse& res = msg.version_check_response();
    const larkcore::Version& s = res.server_ver();
    const larkcore::Version& c = res.client_ver();
    return NewHolder(env, "com/evvirex/larkcore/ProtoWrap$VersionCheckResponse", "(ZIIIIIIII)V",
                     static_cast<jboolean>(res.response()), s.major(), s.minor(), s.revise(), s.build(),
                     c.major(), c.minor(), c.revise(), c.build());
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024TaskResponse_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kTaskResponse, &msg)) {
        return nullptr;
    }
    return NewHolder(env, "com/evvirex/larkcore/ProtoWrap$TaskResponse", "(II)V",
                     static_cast<jint>(msg.task_response().type()), msg.task_response().uid());
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartStreamResponse_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kStartStreamResponse, &msg)) {
        return -1;
    }
    return msg.start_stream_response().type();
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartVrStreamResponse_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kStartVrstreamResponse, &msg)) {
        return nullptr;
    }
    return NewHolder(env, "com/evvirex/larkcore/ProtoWrap$StartVrStreamResponse", "(II)V",
                     static_cast<jint>(msg.start_vrstream_response().type()),
                     msg.start_vrstream_response().port());
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VrMonitorResponse_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kVrMonitorResponse, &msg)) {
        return -1;
    }
    return msg.vr_monitor_response().type();
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcOfferAnswer_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kWebrtcOfferAnswer, &msg)) {
        return nullptr;
    }
    return NewHolder(env, "com/evvirex/larkcore/ProtoWrap$WebrtcOfferAnswer",
                     "(Ljava/lang/String;Ljava/lang/String;)V",
                     ToJavaString(env, msg.webrtc_offer_answer().type()),
                     ToJavaString(env, msg.webrtc_offer_answer().sdp()));
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcIceCandidate_nativeParse(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::kWebrtcIcecandidate, &msg)) {
        return nullptr;
    }
    const larkcore::WebrtcIceCandidate& ice = msg.webrtc_icecandidate();
    return NewHolder(env, "com/evvirex/larkcore/ProtoWrap$WebrtcIceCandidate",
                     "(Ljava/lang/String;ILjava/lang/String;)V",
                     ToJavaString(env, ice.sdpmid()), ice.sdpmlineindex(),
                     ToJavaString(env, ice.candidate()));
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_nativeToClientMessageType(
        JNIEnv* env, jclass, jbyteArray bytes, jint len) {
    larkcore::ToClientMessage msg;
    if (!ReadMessage(env, bytes, len, larkcore::ToClientMessage::MSG_NOT_SET, &msg)) {
        return 0;
    }
    return msg.msg_case();
}

}  // extern "C"
