/*
 * Stand-in for the acceleration proxy library (libvpn.so), not the proxy itself: it implements every
 * native of com.dalvolin.vpn.VPNJni, takes the values it is given, answers plainly (the network and
 * the sockets are fine), and some 200 ms after an init with a node list reports the node detected
 * through VPNJni.onNodeDetect. Each call except the polled proxyLoop is recorded, one line a call
 * ("VPNJni.method(arg, arg)", byte arrays as the text they hold), in the file named by
 * STUB_CALL_LOG (default stub-calls.log).
 */
#include "calllog.h"
#include <unistd.h>

#define VPN(name) Java_com_dalvolin_vpn_VPNJni_##name

/* proxyLoop passes left before the node detected is reported; 0 when none is due. */
#define DETECT_LOOPS 4

static int detect_countdown = 0;
static int node_detected = 0;
static int front_game_uid = 0;

JNIEXPORT jboolean JNICALL VPN(init)(JNIEnv *env, jclass cls, jint proxyPort, jint httpPort, jbyteArray imsi,
		jbyteArray nodes, jint logLevel, jint startNetState, jbyteArray hookModule) {
	record(env, "VPNJni.init", "iibbiib", proxyPort, httpPort, imsi, nodes, logLevel, startNetState, hookModule);
	if (nodes != NULL && (*env)->GetArrayLength(env, nodes) > 0) {
		detect_countdown = DETECT_LOOPS;
	}
	return JNI_TRUE;
}

/* Called over and over by the vpn looper (a Java thread), so it can call back into VPNJni. */
JNIEXPORT jint JNICALL VPN(proxyLoop)(JNIEnv *env, jclass cls) {
	usleep(50000);
	if (detect_countdown > 0 && --detect_countdown == 0) {
		jmethodID on_node_detect = (*env)->GetStaticMethodID(env, cls, "onNodeDetect", "(IIZ)V");
		node_detected = 1;
		(*env)->CallStaticVoidMethod(env, cls, on_node_detect, 0, front_game_uid, JNI_TRUE);
	}
	return 0;
}

JNIEXPORT void JNICALL VPN(stopProxy)(JNIEnv *env, jclass cls) {
	record(env, "VPNJni.stopProxy", "");
}

JNIEXPORT jboolean JNICALL VPN(setNodelist)(JNIEnv *env, jclass cls, jbyteArray nodelist) {
	record(env, "VPNJni.setNodelist", "b", nodelist);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL VPN(setStrValue)(JNIEnv *env, jclass cls, jint key, jbyteArray value) {
	record(env, "VPNJni.setStrValue", "ib", key, value);
}

JNIEXPORT void JNICALL VPN(setIntValue)(JNIEnv *env, jclass cls, jint key, jint value) {
	record(env, "VPNJni.setIntValue", "ii", key, value);
	if (key == 4) { /* VPNJni.KEY_FRONT_GAME_UID */
		front_game_uid = value;
	}
}

JNIEXPORT void JNICALL VPN(setBoolValue)(JNIEnv *env, jclass cls, jint key, jboolean value) {
	record(env, "VPNJni.setBoolValue", "iz", key, value);
}

JNIEXPORT void JNICALL VPN(clearUDPCache)(JNIEnv *env, jclass cls) {
	record(env, "VPNJni.clearUDPCache", "");
}

JNIEXPORT jboolean JNICALL VPN(startProxy)(JNIEnv *env, jclass cls, jint vpnfd) {
	record(env, "VPNJni.startProxy", "i", vpnfd);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VPN(setSupportUid)(JNIEnv *env, jclass cls, jbyteArray uidlist) {
	record(env, "VPNJni.setSupportUid", "b", uidlist);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VPN(addSupportUid)(JNIEnv *env, jclass cls, jbyteArray uidline) {
	record(env, "VPNJni.addSupportUid", "b", uidline);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VPN(setMode)(JNIEnv *env, jclass cls, jint mode) {
	record(env, "VPNJni.setMode", "i", mode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VPN(isNodeAlreadyDetected)(JNIEnv *env, jclass cls, jint uid) {
	record(env, "VPNJni.isNodeAlreadyDetected", "i", uid);
	return node_detected ? JNI_TRUE : JNI_FALSE;
}

/* 0: the network is reachable. */
JNIEXPORT jint JNICALL VPN(networkCheck)(JNIEnv *env, jclass cls) {
	record(env, "VPNJni.networkCheck", "");
	return 0;
}

/* 0: VPNJni.SOCKET_STATE_OK. */
JNIEXPORT jint JNICALL VPN(checkSocketState)(JNIEnv *env, jclass cls) {
	record(env, "VPNJni.checkSocketState", "");
	return 0;
}

JNIEXPORT void JNICALL VPN(loadCacheDetectResult)(JNIEnv *env, jclass cls, jint uid) {
	record(env, "VPNJni.loadCacheDetectResult", "i", uid);
}
