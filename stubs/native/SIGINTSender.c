/*
 * Stand-in for SIGINTSender.dll, the library that ext04 loads with System.loadLibrary("SIGINTSender")
 * to stop a receiver (MVPF.exe) the way Ctrl-C would (native of
 * com.zennolor.psn.ffss.ext04.jni.StreamingDataReceiverProcess.sendSIGINT).
 *
 * sendSIGINT(pid) sends SIGINT to the process with that decimal id and does not wait for it to end.
 * It returns 0 when the signal was sent, otherwise the errno of the failure (EINVAL for an id that is
 * not a positive number, ESRCH for no such process, EPERM when not allowed).
 */
#include <jni.h>

#include <errno.h>
#include <signal.h>
#include <stdlib.h>
#include <sys/types.h>

JNIEXPORT jint JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataReceiverProcess_sendSIGINT(JNIEnv *env, jobject self, jstring processId) {
    if (processId == NULL) {
        return EINVAL;
    }
    const char *text = (*env)->GetStringUTFChars(env, processId, NULL);
    if (text == NULL) {
        return ENOMEM;
    }
    char *end;
    errno = 0;
    long pid = strtol(text, &end, 10);
    int bad = errno != 0 || end == text || *end != '\0' || pid <= 0 || (pid_t) pid != pid;
    (*env)->ReleaseStringUTFChars(env, processId, text);
    if (bad) {
        return EINVAL;
    }
    return kill((pid_t) pid, SIGINT) == 0 ? 0 : errno;
}
