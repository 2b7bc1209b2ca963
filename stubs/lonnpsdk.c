/*
 * Stand-in for the lonnpsdk natives: the LonWorks driver and its device, which these machines
 * lack. Each open device is a loopback interface that keeps the last packet written as its reply,
 * so the device echoes each packet, as a plain device file does in file mode.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 8

typedef struct
{
  int open;
  jbyte *reply;
  jsize replyLength;
} LonInterface;

static LonInterface interfaces[MAX_HANDLES];

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
  jclass cls = (*env)->FindClass(env, className);
  if (cls != NULL)
  {
    (*env)->ThrowNew(env, cls, message);
  }
}

/* Returns the open interface for handle, or throws and returns NULL. */
static LonInterface *openInterface(JNIEnv *env, jint handle)
{
  if (handle < 0 || handle >= MAX_HANDLES || !interfaces[handle].open)
  {
    throwNew(env, "java/lang/IllegalArgumentException", "handle is not open");
    return NULL;
  }
  return &interfaces[handle];
}

static void forgetReply(LonInterface *lon)
{
  free(lon->reply);
  lon->reply = NULL;
  lon->replyLength = 0;
}

/* The directory holding the device files, or NULL where the device is reached through this library. */
JNIEXPORT jstring JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_getDeviceFilePath0
  (JNIEnv *env, jobject self)
{
  const char *path = getenv("LON_DEVICE_FILE_PATH");
  return path == NULL ? NULL : (*env)->NewStringUTF(env, path);
}

JNIEXPORT jint JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvOpen0
  (JNIEnv *env, jobject self, jstring name)
{
  if (name == NULL)
  {
    throwNew(env, "java/lang/NullPointerException", "device name is null");
    return -1;
  }
  if ((*env)->GetStringLength(env, name) == 0)
  {
    return -1;
  }
  for (int handle = 0; handle < MAX_HANDLES; handle++)
  {
    if (!interfaces[handle].open)
    {
      interfaces[handle].open = 1;
      return handle;
    }
  }
  return -1;
}

JNIEXPORT jint JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvRead0
  (JNIEnv *env, jobject self, jint handle, jbyteArray buffer)
{
  LonInterface *lon = openInterface(env, handle);
  if (lon == NULL)
  {
    return 0;
  }
  if (buffer == NULL)
  {
    throwNew(env, "java/lang/NullPointerException", "buffer is null");
    return 0;
  }
  jsize length = lon->replyLength;
  jsize bufferLength = (*env)->GetArrayLength(env, buffer);
  if (length > bufferLength)
  {
    length = bufferLength;
  }
  (*env)->SetByteArrayRegion(env, buffer, 0, length, lon->reply);
  forgetReply(lon);
  return length;
}

JNIEXPORT void JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvWrite0
  (JNIEnv *env, jobject self, jint handle, jbyteArray buffer, jint length)
{
  LonInterface *lon = openInterface(env, handle);
  if (lon == NULL)
  {
    return;
  }
  if (buffer == NULL)
  {
    throwNew(env, "java/lang/NullPointerException", "buffer is null");
    return;
  }
  if (length < 0 || length > (*env)->GetArrayLength(env, buffer))
  {
    throwNew(env, "java/lang/IndexOutOfBoundsException", "bad message length");
    return;
  }
  forgetReply(lon);
  lon->reply = malloc(length > 0 ? length : 1);
  if (lon->reply == NULL)
  {
    throwNew(env, "java/lang/OutOfMemoryError", "no memory for reply");
    return;
  }
  (*env)->GetByteArrayRegion(env, buffer, 0, length, lon->reply);
  lon->replyLength = length;
}

JNIEXPORT void JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvClose0
  (JNIEnv *env, jobject self, jint handle)
{
  LonInterface *lon = openInterface(env, handle);
  if (lon != NULL)
  {
    forgetReply(lon);
    lon->open = 0;
  }
}
