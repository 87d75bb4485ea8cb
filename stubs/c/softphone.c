/* Stand-in for the engine's native part: JNI that forwards CloudphoneApplication's natives to the Java stand-in
 * cz.dorvezo.libsoftphone.Instance. A Java exception thrown there stays pending and reaches the caller. */
#include <jni.h>

static jclass instance_class(JNIEnv *env)
{
	return (*env)->FindClass(env, "cz/dorvezo/libsoftphone/Instance");
}

static void call_static_void(JNIEnv *env, const char *name)
{
	jclass cls = instance_class(env);
	if (cls == NULL)
		return;
	jmethodID method = (*env)->GetStaticMethodID(env, cls, name, "()V");
	if (method != NULL)
		(*env)->CallStaticVoidMethod(env, cls, method);
}

JNIEXPORT void JNICALL
Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_createContext(JNIEnv *env, jobject thiz, jobject xml)
{
	jclass cls = instance_class(env);
	if (cls == NULL)
		return;
	jmethodID method = (*env)->GetStaticMethodID(env, cls, "createContext",
			"(Landroid/content/Context;Ljava/lang/Object;)V");
	if (method != NULL)
		(*env)->CallStaticVoidMethod(env, cls, method, thiz, xml);
}

JNIEXPORT void JNICALL
Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_reprovision(JNIEnv *env, jobject thiz)
{
	jclass app = (*env)->GetObjectClass(env, thiz);
	jmethodID getFile = (*env)->GetMethodID(env, app, "getProvisioningFile", "()Ljava/io/File;");
	if (getFile == NULL)
		return;
	jobject file = (*env)->CallObjectMethod(env, thiz, getFile);
	if ((*env)->ExceptionCheck(env))
		return;
	jclass cls = instance_class(env);
	if (cls == NULL)
		return;
	jmethodID reprovision = (*env)->GetStaticMethodID(env, cls, "reprovision", "(Ljava/io/File;)Z");
	if (reprovision == NULL)
		return;
	jboolean success = (*env)->CallStaticBooleanMethod(env, cls, reprovision, file);
	if ((*env)->ExceptionCheck(env))
		return;
	jmethodID onResult = (*env)->GetMethodID(env, app, "onReprovisioningResult", "(Z)V");
	if (onResult != NULL)
		(*env)->CallVoidMethod(env, thiz, onResult, success);
}

JNIEXPORT void JNICALL
Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_requestReset(JNIEnv *env, jclass clazz)
{
	call_static_void(env, "requestReset");
}

JNIEXPORT void JNICALL
Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_resetIfRequested(JNIEnv *env, jclass clazz)
{
	call_static_void(env, "resetIfRequested");
}
