/* Stand-in for the native library FFmpeg-xs (FFmpegJni): addBgMusic hands the mixing to Debian's
 * ffmpeg program (the video stream copied, the music as the sound, cut to the shorter one) and
 * returns its exit status. */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_sdk_FFmpegJni_addBgMusic(JNIEnv *env, jclass c, jstring input, jstring audio, jstring output) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *au = (*env)->GetStringUTFChars(env, audio, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    char *argv[] = {"ffmpeg", "-y", "-loglevel", "error", "-i", (char *) in, "-i", (char *) au,
                    "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-shortest", (char *) out, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) == 0) {
        waitpid(pid, &status, 0);
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, audio, au);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return status;
}
JNIEXPORT jstring JNICALL Java_com_valdelix_macrochip_sdk_FFmpegJni_getVersion(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "FFmpeg-xs stand-in"); }
