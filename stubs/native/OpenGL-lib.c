/* Stand-in for the native renderer library OpenGL-lib (OpenglJni): a plain renderer that accepts
 * the surface and the frames and draws nothing. */
#include <jni.h>

static int frames;

JNIEXPORT void JNICALL Java_com_valdelix_macrochip_OpenglJni_init(JNIEnv *env, jclass c, jobject surface, jint w, jint h) { frames = 0; }
JNIEXPORT void JNICALL Java_com_valdelix_macrochip_OpenglJni_destroyed(JNIEnv *env, jclass c) { frames = 0; }
JNIEXPORT void JNICALL Java_com_valdelix_macrochip_OpenglJni_play(JNIEnv *env, jclass c, jbyteArray nv21, jint angle, jint isVr) { frames++; }
JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_OpenglJni_addCameraParam(JNIEnv *env, jclass c, jstring json, jstring brand, jstring model, jstring serial, jstring wm) { return 0; }
JNIEXPORT void JNICALL Java_com_valdelix_macrochip_OpenglJni_playAngleInit(JNIEnv *env, jclass c, jbyteArray nv21, jint angle, jfloat eye, jfloat scale, jfloat sx, jfloat sy) { frames++; }
JNIEXPORT void JNICALL Java_com_valdelix_macrochip_OpenglJni_VrPlay(JNIEnv *env, jclass c, jbyteArray nv21, jint isVr, jint angle) { frames++; }
JNIEXPORT jstring JNICALL Java_com_valdelix_macrochip_OpenglJni_getVersion(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "OpenGL-lib stand-in"); }
