/*
 * Stand-in for the native core library, the video server and renderer that the app drives.
 * The real core is not part of this repository; this plain stand-in only lets the Java code
 * run. It takes every native call that the Java classes make and writes it, with its arguments,
 * as one line to Android's log under the tag "NativeCore", so that a run or a test can read what
 * the core received. Polling calls that come every few milliseconds are written only when what
 * they get or give changes.
 *
 * It keeps only the state that the Java code reads back:
 * - nativeIsServerStarted: true when the last nativeOnCreate had a start code that runs the core
 *   (0, 1 or 4);
 * - nativeIsRenderingRequested: true once after anything that changes the picture (create, size
 *   change, input, insets);
 * - nativeGetMicUsers: the Java system property core.micUsers, 0 when unset.
 *
 * libffmpeg.so and libc++_shared.so, which the Java classes load first, are built empty.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "NativeCore"

enum { LOUD, Q_RENDER, Q_IDLE, Q_KEYBOARD, Q_CAMERA, Q_UPDATE, Q_MIC, Q_AUDIO, QUIET_SLOTS };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char lastLine[QUIET_SLOTS][1024];
static int serverStarted;
static int renderingRequested;

static void put(char *line, size_t *n, size_t size, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    if (*n < size) {
        int w = vsnprintf(line + *n, size - *n, fmt, ap);
        *n = (w < 0) ? size : *n + (size_t) w;
    }
    va_end(ap);
}

static void putString(JNIEnv *env, char *line, size_t *n, size_t size, jstring s)
{
    if (s == NULL) {
        put(line, n, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    put(line, n, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Byte arrays are written as their length and up to their first 32 bytes in hex. */
static void putBytes(JNIEnv *env, char *line, size_t *n, size_t size, jbyteArray a, jint count)
{
    if (a == NULL) {
        put(line, n, size, "null");
        return;
    }
    jint length = count >= 0 ? count : (*env)->GetArrayLength(env, a);
    jbyte head[32];
    jint shown = length < 32 ? length : 32;
    (*env)->GetByteArrayRegion(env, a, 0, shown, head);
    put(line, n, size, "[%d bytes:", (int) length);
    for (jint i = 0; i < shown; i++) {
        put(line, n, size, " %02x", (unsigned char) head[i]);
    }
    put(line, n, size, shown < length ? " ...]" : "]");
}

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/*
 * Writes "name(arg, ...)" and, with a result, " = result". Argument types: i int, z boolean,
 * d double, s String, b byte[] (its length taken from the next int argument when the type is B),
 * c Class. A quiet call is written only when its line differs from the last one of its slot.
 */
static void say(JNIEnv *env, int quiet, const char *result, const char *name, const char *types, ...)
{
    char line[1024];
    size_t n = 0, size = sizeof line;
    va_list ap;

    put(line, &n, size, "%s(", name);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) {
            put(line, &n, size, ", ");
        }
        switch (*t) {
        case 'i': put(line, &n, size, "%d", va_arg(ap, int)); break;
        case 'z': put(line, &n, size, va_arg(ap, int) ? "true" : "false"); break;
        case 'd': put(line, &n, size, "%g", va_arg(ap, double)); break;
        case 's': putString(env, line, &n, size, va_arg(ap, jstring)); break;
        case 'b': putBytes(env, line, &n, size, va_arg(ap, jbyteArray), -1); break;
        case 'B': {
            jbyteArray a = va_arg(ap, jbyteArray);
            putBytes(env, line, &n, size, a, va_arg(ap, int));
            break;
        }
        case 'c': {
            jclass c = va_arg(ap, jclass);
            jclass classClass = (*env)->GetObjectClass(env, c);
            jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
            putString(env, line, &n, size, (jstring) (*env)->CallObjectMethod(env, c, getName));
            break;
        }
        }
    }
    va_end(ap);
    put(line, &n, size, ")");
    if (result != NULL) {
        put(line, &n, size, " = %s", result);
    }

    if (quiet != LOUD) {
        pthread_mutex_lock(&lock);
        int same = strcmp(lastLine[quiet], line) == 0;
        strcpy(lastLine[quiet], line);
        pthread_mutex_unlock(&lock);
        if (same) {
            return;
        }
    }
    logLine(env, line);
}

static void requestRendering(void)
{
    pthread_mutex_lock(&lock);
    renderingRequested = 1;
    pthread_mutex_unlock(&lock);
}

#define MAIN(ret, name) JNIEXPORT ret JNICALL Java_com_zenlalin_xeoma_XeomaMain_##name
#define VIEW(name) JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_CustomGLSurfaceView_##name
#define PATHS(name) JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_PathsManager_##name
#define AUDIO(ret, name) JNIEXPORT ret JNICALL Java_com_zenlalin_xeoma_AudioRecordProcessor_##name

/* XeomaMain */

/* The app binds the core anew at each start, so polling calls are written again after it. */
MAIN(void, nativeInitJava)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    memset(lastLine, 0, sizeof lastLine);
    pthread_mutex_unlock(&lock);
    say(env, LOUD, NULL, "nativeInitJava", "");
}

MAIN(void, nativeInitStorageAccess)(JNIEnv *env, jobject thiz, jclass storageClass, jstring fsIdentifier)
{
    say(env, LOUD, NULL, "nativeInitStorageAccess", "cs", storageClass, fsIdentifier);
}

MAIN(void, nativeOnCreate)(JNIEnv *env, jobject thiz, jint startParameter, jdouble scale, jstring deviceInfo)
{
    pthread_mutex_lock(&lock);
    serverStarted = startParameter == 0 || startParameter == 1 || startParameter == 4;
    renderingRequested = 1;
    pthread_mutex_unlock(&lock);
    say(env, LOUD, NULL, "nativeOnCreate", "ids", startParameter, scale, deviceInfo);
}

MAIN(void, nativeOnStart)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeOnStart", ""); }
MAIN(void, nativeOnStop)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeOnStop", ""); }
MAIN(void, nativeOnReStart)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeOnReStart", ""); }

MAIN(jboolean, nativeIsRenderingRequested)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int requested = renderingRequested;
    renderingRequested = 0;
    pthread_mutex_unlock(&lock);
    say(env, Q_RENDER, requested ? "true" : "false", "nativeIsRenderingRequested", "");
    return requested ? JNI_TRUE : JNI_FALSE;
}

MAIN(jboolean, nativeIsServerStarted)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int started = serverStarted;
    pthread_mutex_unlock(&lock);
    say(env, LOUD, started ? "true" : "false", "nativeIsServerStarted", "");
    return started ? JNI_TRUE : JNI_FALSE;
}

MAIN(void, nativeInitOEMResources)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    say(env, LOUD, NULL, "nativeInitOEMResources", "b", data);
}

MAIN(void, nativeInitLogger)(JNIEnv *env, jobject thiz, jstring path) { say(env, LOUD, NULL, "nativeInitLogger", "s", path); }
MAIN(void, nativeOnIdle)(JNIEnv *env, jobject thiz) { say(env, Q_IDLE, NULL, "nativeOnIdle", ""); }

MAIN(void, nativeOnChangeKeyboardState)(JNIEnv *env, jobject thiz, jint height, jboolean isShow)
{
    say(env, LOUD, NULL, "nativeOnChangeKeyboardState", "iz", height, isShow);
}

MAIN(void, nativeCheckKeyboardVisibility)(JNIEnv *env, jobject thiz) { say(env, Q_KEYBOARD, NULL, "nativeCheckKeyboardVisibility", ""); }
MAIN(void, nativeSendLanguage)(JNIEnv *env, jobject thiz, jstring lang) { say(env, LOUD, NULL, "nativeSendLanguage", "s", lang); }
MAIN(void, nativeSetNewCloudMessagingNotification)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeSetNewCloudMessagingNotification", ""); }

MAIN(void, nativeAddCloudMessagingNotificationData)(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
    say(env, LOUD, NULL, "nativeAddCloudMessagingNotificationData", "ss", key, value);
}

MAIN(void, nativeClearCloudMessagingNotificationData)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeClearCloudMessagingNotificationData", ""); }

MAIN(void, nativeSetCloudMessagingNotificationToken)(JNIEnv *env, jobject thiz, jstring token, jint system)
{
    say(env, LOUD, NULL, "nativeSetCloudMessagingNotificationToken", "si", token, system);
}

MAIN(void, nativeSetCurrentTimeZoneID)(JNIEnv *env, jobject thiz, jstring id) { say(env, LOUD, NULL, "nativeSetCurrentTimeZoneID", "s", id); }

MAIN(void, nativeSetNotificationPermissionsRequestMethod)(JNIEnv *env, jobject thiz, jstring methodName)
{
    say(env, LOUD, NULL, "nativeSetNotificationPermissionsRequestMethod", "s", methodName);
}

MAIN(void, nativeProcessSMS)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeProcessSMS", ""); }
MAIN(void, nativeProcessCameraRequests)(JNIEnv *env, jobject thiz) { say(env, Q_CAMERA, NULL, "nativeProcessCameraRequests", ""); }

MAIN(void, nativeProcessPreviewFrame)(JNIEnv *env, jobject thiz, jbyteArray frame, jint width, jint height, jint rotation)
{
    say(env, LOUD, NULL, "nativeProcessPreviewFrame", "biii", frame, width, height, rotation);
}

MAIN(void, nativeProcessUpdateRequest)(JNIEnv *env, jobject thiz) { say(env, Q_UPDATE, NULL, "nativeProcessUpdateRequest", ""); }
MAIN(void, nativeSetCameraParameter)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeSetCameraParameter", ""); }
MAIN(void, nativeSetLowMemory)(JNIEnv *env, jobject thiz, jboolean isLow) { say(env, LOUD, NULL, "nativeSetLowMemory", "z", isLow); }

/* CustomGLSurfaceView */

VIEW(nativeOnMouseEvent)(JNIEnv *env, jobject thiz, jint action, jint event, jint x, jint y, jint pointerId)
{
    requestRendering();
    say(env, LOUD, NULL, "nativeOnMouseEvent", "iiiii", action, event, x, y, pointerId);
}

VIEW(nativeOnApplyWindowInsets)(JNIEnv *env, jobject thiz, jint left, jint top, jint right, jint bottom)
{
    requestRendering();
    say(env, LOUD, NULL, "nativeOnApplyWindowInsets", "iiii", left, top, right, bottom);
}

VIEW(nativeOnSurfaceCreated)(JNIEnv *env, jobject thiz)
{
    requestRendering();
    say(env, LOUD, NULL, "nativeOnSurfaceCreated", "");
}

VIEW(nativeOnSurfaceChanged)(JNIEnv *env, jobject thiz, jint width, jint height)
{
    requestRendering();
    say(env, LOUD, NULL, "nativeOnSurfaceChanged", "ii", width, height);
}

VIEW(nativeOnDrawFrame)(JNIEnv *env, jobject thiz) { say(env, LOUD, NULL, "nativeOnDrawFrame", ""); }

/* KeyEventListener */

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_KeyEventListener_nativeOnKey(JNIEnv *env, jobject thiz, jint keyCode, jboolean isSpecial)
{
    requestRendering();
    say(env, LOUD, NULL, "nativeOnKey", "iz", keyCode, isSpecial);
}

/* PathsManager */

PATHS(nativeSetInternalStorageDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetInternalStorageDirPath", "s", p); }
PATHS(nativeSetExternalStorageDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetExternalStorageDirPath", "s", p); }
PATHS(nativeSetCacheDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetCacheDirPath", "s", p); }
PATHS(nativeSetPictureDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetPictureDirPath", "s", p); }
PATHS(nativeSetVideoDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetVideoDirPath", "s", p); }
PATHS(nativeSetDocumentDirPath)(JNIEnv *env, jobject thiz, jstring p) { say(env, LOUD, NULL, "nativeSetDocumentDirPath", "s", p); }

/* AudioRecordProcessor */

AUDIO(void, nativeSendAudioBuffer)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size)
{
    say(env, Q_AUDIO, NULL, "nativeSendAudioBuffer", "Bi", buffer, size, size);
}

AUDIO(jint, nativeGetMicUsers)(JNIEnv *env, jobject thiz)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "core.micUsers");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    int users = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        users = atoi(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    char result[16];
    snprintf(result, sizeof result, "%d", users);
    say(env, Q_MIC, result, "nativeGetMicUsers", "");
    return users;
}

AUDIO(void, nativeSendSoundInfoParameters)(JNIEnv *env, jobject thiz, jint sampleRate, jint channels, jint bytesPerSample)
{
    say(env, LOUD, NULL, "nativeSendSoundInfoParameters", "iii", sampleRate, channels, bytesPerSample);
}

/* XeomaFirebaseMessagingService */

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_XeomaFirebaseMessagingService_nativeSetCloudMessagingNotificationToken(
        JNIEnv *env, jobject thiz, jstring token, jint type)
{
    say(env, LOUD, NULL, "nativeSetCloudMessagingNotificationToken", "si", token, type);
}
