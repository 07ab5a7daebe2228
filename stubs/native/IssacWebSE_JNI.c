/*
 * Stand-in for the native crypto module IssacWebSE_JNI that the applet's native methods bind to,
 * written on OpenSSL's libcrypto. A failure throws a Java exception with a message, which the
 * applet's wrappers log before they return "".
 */
#include <jni.h>
#include <string.h>
#include <sys/stat.h>

#define CONFIG_PREFIX "CIS_CC_HMAC_PATH="

static int ready;

static void fail(JNIEnv *env, const char *message)
{
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
}

/* Every call but JNI_cis_initialize begins here. */
static int check_ready(JNIEnv *env)
{
    if (!ready)
        fail(env, "module not initialized");
    return ready;
}

JNIEXPORT void JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1cis_1initialize(
    JNIEnv *env, jobject self, jstring config)
{
    struct stat st;
    const char *text;
    if (config == NULL) {
        fail(env, "no configuration");
        return;
    }
    text = (*env)->GetStringUTFChars(env, config, NULL);
    if (strncmp(text, CONFIG_PREFIX, strlen(CONFIG_PREFIX)) == 0
            && stat(text + strlen(CONFIG_PREFIX), &st) == 0 && S_ISDIR(st.st_mode))
        ready = 1;
    else
        fail(env, "CIS_CC_HMAC_PATH is not an existing folder");
    (*env)->ReleaseStringUTFChars(env, config, text);
}
