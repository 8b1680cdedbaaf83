/*
 * Stand-in for the directory server host's native methods: the JNI functions of the native
 * methods the engine declares (ConfigAbstraction, event.DSEUtil, cache.CacheInputStream,
 * cache.DriverCache, PersistentLog). Each hands the call to the static method of the same name
 * in the Java class novell.jclient.stub.HostNatives (stubs/java), which does the work; a Java
 * exception thrown there reaches the caller unchanged. The native methods of the C driver shims
 * (NativeDriverShim, NativePublicationShim, NativeSubscriptionShim, NativeQuery, JavaToNativeSAX,
 * NativeToJavaSAX) are not served: there is no driver written in C.
 *
 * Built by the Maven build with gcc into ${project.build.directory}/native/libndshost.so.
 */
#include <jni.h>

#define HOST "novell/jclient/stub/HostNatives"

/* The static method of HostNatives, or NULL with a Java exception pending. */
static jmethodID host(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, HOST);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* ---------------------------------------------------------------- ConfigAbstraction */

JNIEXPORT void JNICALL
Java_com_novell_nds_dirxml_engine_ConfigAbstraction_setDriverThreadID(JNIEnv *env, jobject self,
        jlong driverID, jboolean clear)
{
    jclass c;
    jmethodID m = host(env, &c, "setDriverThreadID", "(JZ)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, driverID, clear);
}

JNIEXPORT void JNICALL
Java_com_novell_nds_dirxml_engine_ConfigAbstraction_setThreadEventID(JNIEnv *env, jclass self,
        jstring eventID)
{
    jclass c;
    jmethodID m = host(env, &c, "setThreadEventID", "(Ljava/lang/String;)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, eventID);
}

JNIEXPORT jstring JNICALL
Java_com_novell_nds_dirxml_engine_ConfigAbstraction_getDriverPassword(JNIEnv *env, jobject self,
        jlong driverID)
{
    jclass c;
    jmethodID m = host(env, &c, "getDriverPassword", "(J)Ljava/lang/String;");
    if (m == NULL)
        return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, driverID);
}

JNIEXPORT jstring JNICALL
Java_com_novell_nds_dirxml_engine_ConfigAbstraction_c23(JNIEnv *env, jobject self,
        jbyteArray encrypted)
{
    jclass c;
    jmethodID m = host(env, &c, "c23", "([B)Ljava/lang/String;");
    if (m == NULL)
        return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, encrypted);
}

/* ---------------------------------------------------------------- event.DSEUtil */

JNIEXPORT jbyteArray JNICALL
Java_com_novell_nds_dirxml_engine_event_DSEUtil_s1(JNIEnv *env, jclass self,
        jbyteArray value, jbyteArray key)
{
    jclass c;
    jmethodID m = host(env, &c, "s1", "([B[B)[B");
    if (m == NULL)
        return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, value, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_novell_nds_dirxml_engine_event_DSEUtil_s2(JNIEnv *env, jclass self,
        jbyteArray value, jbyteArray key)
{
    jclass c;
    jmethodID m = host(env, &c, "s2", "([B[B)[B");
    if (m == NULL)
        return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, value, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_novell_nds_dirxml_engine_event_DSEUtil_s3(JNIEnv *env, jclass self, jbyteArray value)
{
    jclass c;
    jmethodID m = host(env, &c, "s3", "([B)[B");
    if (m == NULL)
        return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, value);
}

/* ---------------------------------------------------------------- cache */

JNIEXPORT jbyteArray JNICALL
Java_com_novell_nds_dirxml_engine_cache_CacheInputStream_readCacheBlock(JNIEnv *env, jclass self,
        jlong entryID, jlong position)
{
    jclass c;
    jmethodID m = host(env, &c, "readCacheBlock", "(JJ)[B");
    if (m == NULL)
        return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, entryID, position);
}

JNIEXPORT void JNICALL
Java_com_novell_nds_dirxml_engine_cache_CacheInputStream_purgeCacheBlock(JNIEnv *env, jclass self,
        jlong entryID, jlong count)
{
    jclass c;
    jmethodID m = host(env, &c, "purgeCacheBlock", "(JJ)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, entryID, count);
}

JNIEXPORT void JNICALL
Java_com_novell_nds_dirxml_engine_cache_DriverCache_writeCacheBlock(JNIEnv *env, jclass self,
        jlong cacheID, jbyteArray b, jlong end)
{
    jclass c;
    jmethodID m = host(env, &c, "writeCacheBlock", "(J[BJ)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, cacheID, b, end);
}

/* ---------------------------------------------------------------- PersistentLog */

JNIEXPORT jboolean JNICALL
Java_com_novell_nds_dirxml_engine_PersistentLog_isOntarioAvailable(JNIEnv *env, jclass self)
{
    jclass c;
    jmethodID m = host(env, &c, "isOntarioAvailable", "()Z");
    if (m == NULL)
        return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT void JNICALL
Java_com_novell_nds_dirxml_engine_PersistentLog_writeToLogService(JNIEnv *env, jclass self,
        jstring clientID, jlong eventID, jlong severity, jstring entryDN, jlong entryType,
        jstring target, jlong targetType, jstring subTarget, jstring text1, jstring text2,
        jstring text3, jlong category, jlong tickCount, jlong done, jlong eventTime,
        jlong dataType, jbyteArray eventData)
{
    jclass c;
    jmethodID m = host(env, &c, "writeToLogService",
            "(Ljava/lang/String;JJLjava/lang/String;JLjava/lang/String;JLjava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJJJJ[B)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, clientID, eventID, severity, entryDN, entryType,
                target, targetType, subTarget, text1, text2, text3, category, tickCount, done,
                eventTime, dataType, eventData);
}
