/*
 * Stand-in for the app's native library (libdummysprite.so), which is not in the tree.
 * It implements the two native methods that the Java code declares:
 * jnilog.Log prints "title: line", and jnivinativedispatcher.DispatchEvent, whose receiver
 * is the device's script runtime, prints the event it would hand to the script.
 */
#include <jni.h>
#include <stdio.h>

static void print_strings(JNIEnv *env, const char *format, jstring a, jstring b, jstring c, jstring d)
{
	jstring in[4] = { a, b, c, d };
	const char *s[4] = { "", "", "", "" };
	for (int i = 0; i < 4; ++i)
		if (in[i] != NULL)
			s[i] = (*env)->GetStringUTFChars(env, in[i], 0);
	fprintf(stderr, format, s[0], s[1], s[2], s[3]);
	fflush(stderr);
	for (int i = 0; i < 4; ++i)
		if (in[i] != NULL)
			(*env)->ReleaseStringUTFChars(env, in[i], s[i]);
}

JNIEXPORT void JNICALL Java_gardatec_util_jnilog_Log(JNIEnv *env, jclass cls, jstring line, jstring title)
{
	print_strings(env, "%2$s: %1$s\n", line, title, NULL, NULL);
}

JNIEXPORT void JNICALL Java_gardatec_util_jnivinativedispatcher_DispatchEvent(JNIEnv *env, jclass cls,
	jstring name, jstring id, jstring type, jstring value)
{
	print_strings(env, "event: window=%s id=%s type=%s value=%s\n", name, id, type, value);
	jclass device = (*env)->FindClass(env, "device/Device");
	if (device == NULL)
	{
		(*env)->ExceptionClear(env);
		return;
	}
	jmethodID on_event = (*env)->GetStaticMethodID(env, device, "OnEvent",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	if (on_event != NULL)
		(*env)->CallStaticVoidMethod(env, device, on_event, name, id, type, value);
}
