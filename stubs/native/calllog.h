/*
 * The call record of the native stand-ins under stubs/native: each call is appended, one line a
 * call ("Class.method(arg, arg)"), to the file named by STUB_CALL_LOG (default stub-calls.log),
 * where a test and a person can read it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

static void put_bytes(JNIEnv *env, FILE *out, jbyteArray bytes) {
	jbyte *text;
	if (bytes == NULL) {
		fputs("null", out);
		return;
	}
	text = (*env)->GetByteArrayElements(env, bytes, NULL);
	fwrite(text, 1, (*env)->GetArrayLength(env, bytes), out);
	(*env)->ReleaseByteArrayElements(env, bytes, text, JNI_ABORT);
}

/* Appends the text of one argument: a String, or an object (arrays as Arrays.toString). */
static void put_object(JNIEnv *env, FILE *out, jobject obj, int is_string) {
	jstring text;
	jclass string;
	jmethodID get_bytes;
	if (obj == NULL) {
		fputs("null", out);
		return;
	}
	if (is_string) {
		text = (jstring) obj;
	} else {
		jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
		jclass object_array = (*env)->FindClass(env, "[Ljava/lang/Object;");
		if ((*env)->IsInstanceOf(env, obj, object_array)) {
			jmethodID to_string = (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
			text = (jstring) (*env)->CallStaticObjectMethod(env, arrays, to_string, obj);
		} else {
			jclass object = (*env)->FindClass(env, "java/lang/Object");
			jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
			text = (jstring) (*env)->CallObjectMethod(env, obj, to_string);
		}
	}
	/* As UTF-8, which JNI's own "modified UTF-8" is not for characters past U+FFFF. */
	string = (*env)->FindClass(env, "java/lang/String");
	get_bytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	put_bytes(env, out, (jbyteArray) (*env)->CallObjectMethod(env, text, get_bytes, (*env)->NewStringUTF(env, "UTF-8")));
}

/*
 * Records call with its arguments, typed by fmt: i int, z boolean, s String, o object, b byte array
 * (as the text it holds).
 */
static void record(JNIEnv *env, const char *call, const char *fmt, ...) {
	const char *path = getenv("STUB_CALL_LOG");
	FILE *out;
	va_list args;
	pthread_mutex_lock(&log_lock);
	out = fopen(path != NULL ? path : "stub-calls.log", "a");
	if (out != NULL) {
		fprintf(out, "%s(", call);
		va_start(args, fmt);
		for (const char *f = fmt; *f; f++) {
			if (f != fmt) {
				fputs(", ", out);
			}
			if (*f == 'i') {
				fprintf(out, "%d", va_arg(args, int));
			} else if (*f == 'z') {
				fputs(va_arg(args, int) ? "true" : "false", out);
			} else if (*f == 'b') {
				put_bytes(env, out, va_arg(args, jbyteArray));
			} else {
				put_object(env, out, va_arg(args, jobject), *f == 's');
			}
		}
		va_end(args);
		fputs(")\n", out);
		fclose(out);
	}
	pthread_mutex_unlock(&log_lock);
}
