/* Stand-in for the native hand detector detector-lib (JNIManage): it keeps the hand-file folder
 * and finds no hand (-1) in any frame. */
#include <jni.h>
#include <string.h>

static char hand_path[4096];

JNIEXPORT void JNICALL Java_com_valdelix_macrochip_sdk_JNIManage_initHandFilePath(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(hand_path, p, sizeof(hand_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_sdk_JNIManage_detectorHand(JNIEnv *env, jclass c, jint w, jint h, jbyteArray data, jboolean front) { return -1; }
JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_sdk_JNIManage_detectorHandByJpeg(JNIEnv *env, jclass c, jbyteArray data, jboolean front) { return -1; }
