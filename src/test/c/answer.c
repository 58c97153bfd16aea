/* The library that NativeTest links its native method to, exported under the undecorated name. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_melsaro_javashared_infra_NativeTest_answer(JNIEnv *env, jclass cls, jlong value)
{
    return (jint) (value + 42);
}
