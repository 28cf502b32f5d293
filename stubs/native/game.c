/*
 * Stand-in for the native game engine, not the engine itself: it implements every native method of
 * the com.minelor classes, answers each plainly (a text change is accepted unless it holds a
 * character past the Basic Multilingual Plane, such as an emoji, which its font lacks) and records
 * each call, one line a call ("Class.method(arg, arg)"), in the file named by STUB_CALL_LOG (default
 * stub-calls.log), where a test and a person can read it.
 */
#include "calllog.h"

#define GAME(name) Java_com_minelor_engine_GameActivity_##name
#define INPUT(name) Java_com_minelor_engine_utils_input_TextInput_##name
#define NOTIFY(name) Java_com_minelor_engine_utils_notification_NotificationUtils_##name
#define STORE(name) Java_com_minelor_store_billing_google_##name

JNIEXPORT void JNICALL GAME(nativeInit)(JNIEnv *env, jclass cls) {
	record(env, "GameActivity.nativeInit", "");
}

JNIEXPORT void JNICALL GAME(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) {
	record(env, "GameActivity.nativeResize", "ii", width, height);
}

JNIEXPORT void JNICALL GAME(nativeRender)(JNIEnv *env, jclass cls) {
	record(env, "GameActivity.nativeRender", "");
}

JNIEXPORT void JNICALL GAME(nativeNetworkAccelerationReady)(JNIEnv *env, jclass cls) {
	record(env, "GameActivity.nativeNetworkAccelerationReady", "");
}

JNIEXPORT void JNICALL INPUT(initJNI)(JNIEnv *env, jclass cls) {
	record(env, "TextInput.initJNI", "");
}

JNIEXPORT void JNICALL INPUT(releaseJNI)(JNIEnv *env, jclass cls) {
	record(env, "TextInput.releaseJNI", "");
}

JNIEXPORT void JNICALL INPUT(jniNotifyKeyboardShown)(JNIEnv *env, jobject self, jint x, jint y) {
	record(env, "TextInput.jniNotifyKeyboardShown", "ii", x, y);
}

JNIEXPORT void JNICALL INPUT(jniNotifyKeyboardHidden)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniNotifyKeyboardHidden", "");
}

JNIEXPORT void JNICALL INPUT(jniBeginEditing)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniBeginEditing", "");
}

JNIEXPORT void JNICALL INPUT(jniEndEditing)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniEndEditing", "");
}

JNIEXPORT void JNICALL INPUT(jniSendMessage)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniSendMessage", "");
}

JNIEXPORT jboolean JNICALL INPUT(jniTextActionUp)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniTextActionUp", "");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL INPUT(jniChangeCharacter)(JNIEnv *env, jobject self, jstring str, jint position, jint range) {
	record(env, "TextInput.jniChangeCharacter", "sii", str, position, range);
	jsize length = (*env)->GetStringLength(env, str);
	const jchar *chars = (*env)->GetStringChars(env, str, NULL);
	jboolean accepted = JNI_TRUE;
	for (jsize i = 0; i < length; i++) {
		if (chars[i] >= 0xD800 && chars[i] <= 0xDFFF) {
			accepted = JNI_FALSE;
		}
	}
	(*env)->ReleaseStringChars(env, str, chars);
	return accepted;
}

JNIEXPORT void JNICALL INPUT(jniDidChange)(JNIEnv *env, jobject self) {
	record(env, "TextInput.jniDidChange", "");
}

JNIEXPORT void JNICALL NOTIFY(initJNI)(JNIEnv *env, jclass cls) {
	record(env, "NotificationUtils.initJNI", "");
}

JNIEXPORT void JNICALL NOTIFY(releaseJNI)(JNIEnv *env, jclass cls) {
	record(env, "NotificationUtils.releaseJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_googleplay_GooglePlayInterface_handleGooglePlayResult(JNIEnv *env, jclass cls,
		jstring method, jint action, jobject result) {
	record(env, "GooglePlayInterface.handleGooglePlayResult", "sio", method, action, result);
}

JNIEXPORT void JNICALL STORE(GooglePlayPurchaseListener_nativePurchaseFinished)(JNIEnv *env, jclass cls,
		jint result, jstring sku, jstring purchase_json, jstring signature) {
	record(env, "GooglePlayPurchaseListener.nativePurchaseFinished", "isss", result, sku, purchase_json, signature);
}

JNIEXPORT void JNICALL STORE(GooglePlayFetchSkusDetailsListener_nativeFetchSkusDetailsFinished)(JNIEnv *env, jclass cls,
		jboolean succeeded, jobjectArray sku_details_json) {
	record(env, "GooglePlayFetchSkusDetailsListener.nativeFetchSkusDetailsFinished", "zo", succeeded, sku_details_json);
}

JNIEXPORT void JNICALL STORE(GooglePlayRestorePurchasesListener_nativeRestorePurchasesFinished)(JNIEnv *env, jclass cls,
		jboolean succeeded, jobjectArray purchase_jsons, jobjectArray signatures) {
	record(env, "GooglePlayRestorePurchasesListener.nativeRestorePurchasesFinished", "zoo", succeeded, purchase_jsons, signatures);
}
