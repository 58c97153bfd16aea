/*
 * Plain stand-in for jvmhook.dll, the native hook library of the host tool, which cannot be had
 * here. It holds only the five natives that JavaShared declares, so that the Java side can load
 * it, log, link Java 1 natives and inject classes into the bootstrap loader on this machine.
 * The Maven build compiles it with gcc into target/native/jvmhook.dll.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Native.getDebugFileName: the log file name prefix, or null when JVMHOOK_DEBUG_FILE is unset. */
JNIEXPORT jstring JNICALL Java_com_melsaro_javashared_infra_Native_getDebugFileName(JNIEnv *env, jclass cls)
{
    const char *prefix = getenv("JVMHOOK_DEBUG_FILE");
    return (prefix == NULL) ? NULL : (*env)->NewStringUTF(env, prefix);
}

/* Native.addToolBinFolderToPath: puts <folder>/bin at the front of the process's PATH. */
JNIEXPORT void JNICALL Java_com_melsaro_javashared_infra_Native_addToolBinFolderToPath(JNIEnv *env, jclass cls, jstring folder)
{
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    const char *path = getenv("PATH");
    size_t size = strlen(dir) + strlen("/bin:") + ((path == NULL) ? 0 : strlen(path)) + 1;
    char *newPath = malloc(size);

    if (path == NULL || *path == '\0')
    {
        snprintf(newPath, size, "%s/bin", dir);
    }
    else
    {
        snprintf(newPath, size, "%s/bin:%s", dir, path);
    }
    setenv("PATH", newPath, 1);
    free(newPath);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
}

/* Native.loadLibraryWin32: the library's handle, or 0 when it does not load. */
JNIEXPORT jlong JNICALL Java_com_melsaro_javashared_infra_Native_loadLibraryWin32(JNIEnv *env, jclass cls, jstring libName)
{
    const char *name = (*env)->GetStringUTFChars(env, libName, NULL);
    void *handle = dlopen(name, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, libName, name);
    return (jlong) (intptr_t) handle;
}

/*
 * Looks the function up under its decorated name, then, as this platform has no stdcall
 * decoration, under that name without its leading '_' and its "@<n>" suffix.
 */
static void *findFunction(void *handle, const char *mangledName)
{
    void *function = dlsym(handle, mangledName);
    if (function == NULL && mangledName[0] == '_')
    {
        char *plainName = strdup(mangledName + 1);
        char *at = strrchr(plainName, '@');
        if (at != NULL)
        {
            *at = '\0';
        }
        function = dlsym(handle, plainName);
        free(plainName);
    }
    return function;
}

/* Native.linkClassMethods: registers each named method of the class with its library function. */
JNIEXPORT void JNICALL Java_com_melsaro_javashared_infra_Native_linkClassMethods(JNIEnv *env, jclass cls,
    jlong libAddress, jclass clazz, jobjectArray methodNames, jobjectArray signatures, jobjectArray mangledNames)
{
    jsize count = (*env)->GetArrayLength(env, methodNames);
    jsize i;

    for (i = 0; i < count; i++)
    {
        jstring nameString = (jstring) (*env)->GetObjectArrayElement(env, methodNames, i);
        jstring signatureString = (jstring) (*env)->GetObjectArrayElement(env, signatures, i);
        jstring mangledString = (jstring) (*env)->GetObjectArrayElement(env, mangledNames, i);
        const char *mangled = (*env)->GetStringUTFChars(env, mangledString, NULL);
        JNINativeMethod method;
        int failed;

        method.name = (char *) (*env)->GetStringUTFChars(env, nameString, NULL);
        method.signature = (char *) (*env)->GetStringUTFChars(env, signatureString, NULL);
        method.fnPtr = findFunction((void *) (intptr_t) libAddress, mangled);

        if (method.fnPtr == NULL)
        {
            jclass errorClass = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
            (*env)->ThrowNew(env, errorClass, mangled);
            failed = 1;
        }
        else
        {
            failed = ((*env)->RegisterNatives(env, clazz, &method, 1) != 0);
        }

        (*env)->ReleaseStringUTFChars(env, nameString, method.name);
        (*env)->ReleaseStringUTFChars(env, signatureString, method.signature);
        (*env)->ReleaseStringUTFChars(env, mangledString, mangled);
        if (failed)
        {
            return;
        }
    }
}

/* Injector.injectClassIntoBootStrap: a null loader defines the class in the bootstrap loader. */
JNIEXPORT void JNICALL Java_com_melsaro_javashared_agentloader_Injector_injectClassIntoBootStrap(JNIEnv *env, jclass cls,
    jstring name, jbyteArray code)
{
    const char *className = (*env)->GetStringUTFChars(env, name, NULL);
    jsize length = (*env)->GetArrayLength(env, code);
    jbyte *bytes = (*env)->GetByteArrayElements(env, code, NULL);

    (*env)->DefineClass(env, className, NULL, bytes, length);
    (*env)->ReleaseByteArrayElements(env, code, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, name, className);
}
