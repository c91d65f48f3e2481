/* Stand-in for the game engine's native library libnewhh: newhhActivity loads it before its
 * super.onCreate. The engine itself is not rebuilt; this library only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
