/* Stand-in for the plugin framework's native library libndkfoo, loaded by FrameworkFactory.
 * FromJNI stands for the framework's hidden strings: it returns no plain text, only "". */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_zenlavia_app_FrameworkFactory_FromJNI(JNIEnv *env, jclass cls, jint i) {
    return (*env)->NewStringUTF(env, "");
}
