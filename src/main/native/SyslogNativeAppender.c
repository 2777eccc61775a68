/*
 * JNI side of com.seltavio.common.log4j.SyslogNativeAppender: one message to syslog(3).
 * Built by the Maven build (pom.xml, profile "syslog-native") into
 * target/native/libSyslogNativeAppender-linux-x86-64.so.
 */
#include <jni.h>
#include <string.h>
#include <syslog.h>

JNIEXPORT void JNICALL Java_com_seltavio_common_log4j_SyslogNativeAppender_javaSyslog(JNIEnv *env, jclass cls,
        jstring ident, jint logOpt, jint facility, jint priority, jstring message)
{
    /* openlog keeps the ident pointer, so it is copied and kept until closelog. */
    char identCopy[256] = "java";
    const char *chars;

    (void) cls;
    if (ident != NULL && (chars = (*env)->GetStringUTFChars(env, ident, NULL)) != NULL) {
        strncpy(identCopy, chars, sizeof(identCopy) - 1);
        (*env)->ReleaseStringUTFChars(env, ident, chars);
    }
    if (message == NULL || (chars = (*env)->GetStringUTFChars(env, message, NULL)) == NULL) {
        return;
    }
    openlog(identCopy, logOpt, facility);
    syslog(priority, "%s", chars);
    closelog();
    (*env)->ReleaseStringUTFChars(env, message, chars);
}
