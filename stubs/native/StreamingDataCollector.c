/*
 * Stand-in for StreamingDataCollector.dll, the camera side's collector library that ext04 loads with
 * System.loadLibrary("StreamingDataCollector") (natives of
 * com.zennolor.psn.ffss.ext04.jni.StreamingDataCollectorProcess).
 *
 * The real library reads the faces that the receiver (MVPF.exe) has analysed into shared memory. Here
 * the camera's analysed faces arrive as files that a user (or a test) drops into one folder per MVPF id:
 *
 *     <directory>/<mvpfID>/<name>.txt        directory = the folder of the camera INI (streamingWorkDir)
 *
 * The folder is created by start(). One face per line, 23 fields separated by commas, in the order of
 * the StreamingData constructor:
 *
 *     shot time (epoch seconds), its milliseconds, tracking start (epoch seconds), its milliseconds,
 *     quality of face, degree of trust, direction, yaw (0-359), pitch (0-359),
 *     area id, tracking count (x200 ms), human count id, thumbnail path (no comma in it),
 *     tracking completed (0/1), face box in the thumbnail x,y,w,h, thumbnail box in the frame x,y,w,h,
 *     wearing a mask (0/1)
 *
 * e.g. 1700000000,250,1699999998,0,80,95,0,10,350,3,12,3,/data/thumbs/c1_00001.jpg,1,10,20,60,60,300,100,200,200,0
 *
 * Empty lines and lines starting with '#' are skipped; a line that does not parse is reported on stderr
 * and skipped. Every interval (streamingDataCollectorProcessIntervalMills) the worker thread of the
 * MVPF id reads each *.txt file of its folder in name order, builds StreamingData objects, hands them to
 * register(List) at most ImageBufferNum at a time, and renames the file to <name>.txt.done. Write a file
 * under another name and rename it to *.txt when it is complete. If register throws, the exception goes
 * to setThrowable and the worker ends, so isAlive answers false from then on.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FIELDS 23
#define MAX_WORKERS 256

typedef struct worker {
    char id[64];
    char folder[PATH_MAX];
    long interval_ms;
    int max_faces;
    jobject self;           /* global reference to the StreamingDataCollectorProcess */
    pthread_t thread;
    volatile int stop;
    int running;            /* guarded by lock */
    int detached;           /* guarded by lock: killed, the thread frees itself */
} worker;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static worker *workers[MAX_WORKERS];
static JavaVM *jvm;
static jclass dataClass, listClass;
static jmethodID dataInit, listInit, listAdd, registerMethod, setThrowableMethod;

static void throwJNIException(JNIEnv *env, const char *message, const char *id) {
    char text[256];
    snprintf(text, sizeof text, "%s mvpfID:%s", message, id);
    jclass c = (*env)->FindClass(env, "com/zennolor/psn/common/ffss/util/JNIException");
    if (c != NULL) {
        (*env)->ThrowNew(env, c, text);
    }
}

/* the worker of an id, or -1 (call with lock held) */
static int find(const char *id) {
    for (int i = 0; i < MAX_WORKERS; i++) {
        if (workers[i] != NULL && strcmp(workers[i]->id, id) == 0) {
            return i;
        }
    }
    return -1;
}

static int parseLong(const char *s, long long *out) {
    char *end;
    errno = 0;
    long long v = strtoll(s, &end, 10);
    while (*end == ' ' || *end == '\t') {
        end++;
    }
    if (errno != 0 || end == s || *end != '\0') {
        return -1;
    }
    *out = v;
    return 0;
}

/* one line to a StreamingData (NULL for a skipped line) */
static jobject toStreamingData(JNIEnv *env, char *line, const char *path, int lineNo) {
    char *field[FIELDS];
    int n = 0;
    line[strcspn(line, "\r\n")] = '\0';
    while (*line == ' ' || *line == '\t') {
        line++;
    }
    if (*line == '\0' || *line == '#') {
        return NULL;
    }
    for (char *p = line; n < FIELDS; n++) {
        field[n] = p;
        p = strchr(p, ',');
        if (p == NULL) {
            n++;
            break;
        }
        *p++ = '\0';
    }
    if (n != FIELDS || strchr(field[FIELDS - 1], ',') != NULL) {
        fprintf(stderr, "StreamingDataCollector: %s:%d: %d fields, %d expected\n", path, lineNo, n, FIELDS);
        return NULL;
    }
    long long v[FIELDS];
    for (int i = 0; i < FIELDS; i++) {
        if (i == 12) {
            continue;
        }
        if (parseLong(field[i], &v[i]) != 0) {
            fprintf(stderr, "StreamingDataCollector: %s:%d: field %d is not a number: %s\n", path, lineNo, i + 1, field[i]);
            return NULL;
        }
    }
    jvalue a[FIELDS];
    a[0].j = v[0];
    a[1].i = (jint) v[1];
    a[2].j = v[2];
    a[3].i = (jint) v[3];
    for (int i = 4; i <= 8; i++) {
        a[i].i = (jint) v[i];
    }
    a[9].s = (jshort) v[9];
    a[10].i = (jint) v[10];
    a[11].s = (jshort) v[11];
    a[12].l = (*env)->NewStringUTF(env, field[12]);
    if (a[12].l == NULL) {
        return NULL;
    }
    a[13].z = v[13] != 0;
    for (int i = 14; i <= 21; i++) {
        a[i].i = (jint) v[i];
    }
    a[22].z = v[22] != 0;
    jobject data = (*env)->NewObjectA(env, dataClass, dataInit, a);
    (*env)->DeleteLocalRef(env, a[12].l);
    return data;
}

/* register(list); on an exception hands it to setThrowable and returns -1 */
static int deliver(JNIEnv *env, worker *w, jobject list) {
    (*env)->CallVoidMethod(env, w->self, registerMethod, list);
    jthrowable t = (*env)->ExceptionOccurred(env);
    if (t == NULL) {
        return 0;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, w->self, setThrowableMethod, t);
    (*env)->ExceptionClear(env);
    return -1;
}

static int isFaceFile(const struct dirent *e) {
    size_t len = strlen(e->d_name);
    return len > 4 && e->d_name[0] != '.' && strcmp(e->d_name + len - 4, ".txt") == 0;
}

/* reads the pending files once; -1 when register failed */
static int collect(JNIEnv *env, worker *w) {
    struct dirent **names;
    int count = scandir(w->folder, &names, isFaceFile, alphasort);
    int result = 0;
    for (int f = 0; f < count; f++) {
        char path[PATH_MAX + 256], done[PATH_MAX + 262];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", w->folder, names[f]->d_name);
        FILE *in = result == 0 && stat(path, &st) == 0 && S_ISREG(st.st_mode) ? fopen(path, "r") : NULL;
        free(names[f]);
        if (in == NULL) {
            continue;
        }
        (*env)->PushLocalFrame(env, 16);
        jobject list = (*env)->NewObject(env, listClass, listInit);
        int faces = 0, lineNo = 0;
        char *line = NULL;
        size_t size = 0;
        while (result == 0 && getline(&line, &size, in) >= 0) {
            jobject data = toStreamingData(env, line, path, ++lineNo);
            if (data == NULL) {
                (*env)->ExceptionClear(env);
                continue;
            }
            (*env)->CallBooleanMethod(env, list, listAdd, data);
            (*env)->DeleteLocalRef(env, data);
            if (++faces == w->max_faces) {
                result = deliver(env, w, list);
                (*env)->DeleteLocalRef(env, list);
                list = (*env)->NewObject(env, listClass, listInit);
                faces = 0;
            }
        }
        free(line);
        fclose(in);
        if (result == 0 && faces > 0) {
            result = deliver(env, w, list);
        }
        (*env)->PopLocalFrame(env, NULL);
        snprintf(done, sizeof done, "%s.done", path);
        if (rename(path, done) != 0) {
            fprintf(stderr, "StreamingDataCollector: cannot rename %s: %s\n", path, strerror(errno));
        }
    }
    if (count > 0) {
        free(names);
    }
    return result;
}

static void *run(void *arg) {
    worker *w = arg;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) == JNI_OK) {
        while (!w->stop) {
            for (long slept = 0; slept < w->interval_ms && !w->stop; slept += 50) {
                struct timespec step = {0, 50L * 1000 * 1000};
                nanosleep(&step, NULL);
            }
            if (w->stop || collect(env, w) != 0) {
                break;
            }
        }
        (*env)->DeleteGlobalRef(env, w->self);
        (*jvm)->DetachCurrentThread(jvm);
    }
    pthread_mutex_lock(&lock);
    int freeSelf = w->detached;
    w->running = 0;
    pthread_mutex_unlock(&lock);
    if (freeSelf) {
        free(w);
    }
    return NULL;
}

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    return local == NULL ? NULL : (*env)->NewGlobalRef(env, local);
}

JNIEXPORT void JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_initialize(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (jvm == NULL) {
        (*env)->GetJavaVM(env, &jvm);
        dataClass = globalClass(env, "com/zennolor/psn/ffss/ext04/jni/StreamingData");
        listClass = globalClass(env, "java/util/ArrayList");
        if (dataClass != NULL && listClass != NULL) {
            dataInit = (*env)->GetMethodID(env, dataClass, "<init>", "(JIJIIIIIISISLjava/lang/String;ZIIIIIIIIZ)V");
            listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
            listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
            registerMethod = (*env)->GetMethodID(env, cls, "register", "(Ljava/util/List;)V");
            setThrowableMethod = (*env)->GetMethodID(env, cls, "setThrowable", "(Ljava/lang/Throwable;)V");
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_shutdown(JNIEnv *env, jclass cls) {
    worker *left[MAX_WORKERS];
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_WORKERS; i++) {
        if (workers[i] != NULL) {
            left[n++] = workers[i];
            workers[i]->stop = 1;
            workers[i] = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
        pthread_join(left[i]->thread, NULL);
        free(left[i]);
    }
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_start(JNIEnv *env, jobject self,
        jstring jid, jstring jdirectory, jstring jfileName, jstring jmemIDMax, jstring jinterval) {
    const char *id = chars(env, jid), *directory = chars(env, jdirectory), *fileName = chars(env, jfileName),
            *memIDMax = chars(env, jmemIDMax), *interval = chars(env, jinterval);
    long long maxFaces = 0, intervalMs = 0;
    char ini[PATH_MAX];
    if (jvm == NULL || dataInit == NULL) {
        throwJNIException(env, "not initialized", id ? id : "");
    } else if (id == NULL || *id == '\0' || strlen(id) >= sizeof ((worker *) 0)->id || strchr(id, '/') != NULL) {
        throwJNIException(env, "bad mvpfID", id ? id : "");
    } else if (directory == NULL || fileName == NULL
            || snprintf(ini, sizeof ini, "%s/%s", directory, fileName) >= (int) sizeof ini || access(ini, R_OK) != 0) {
        throwJNIException(env, "INI file not readable", id);
    } else if (memIDMax == NULL || parseLong(memIDMax, &maxFaces) != 0 || maxFaces <= 0 || maxFaces > INT_MAX) {
        throwJNIException(env, "ImageBufferNum is not a positive number", id);
    } else if (interval == NULL || parseLong(interval, &intervalMs) != 0 || intervalMs <= 0) {
        throwJNIException(env, "interval is not a positive number", id);
    } else {
        worker *w = calloc(1, sizeof *w);
        snprintf(w->id, sizeof w->id, "%s", id);
        snprintf(w->folder, sizeof w->folder, "%s/%s", directory, id);
        w->interval_ms = (long) intervalMs;
        w->max_faces = (int) maxFaces;
        pthread_mutex_lock(&lock);
        int slot = -1;
        for (int i = 0; i < MAX_WORKERS && slot < 0; i++) {
            if (workers[i] == NULL) {
                slot = i;
            }
        }
        const char *error = NULL;
        if (find(id) >= 0) {
            error = "already started";
        } else if (slot < 0) {
            error = "too many collectors";
        } else if (mkdir(w->folder, 0777) != 0 && errno != EEXIST) {
            error = "cannot create the face folder";
        } else {
            w->self = (*env)->NewGlobalRef(env, self);
            w->running = 1;
            if (pthread_create(&w->thread, NULL, run, w) != 0) {
                (*env)->DeleteGlobalRef(env, w->self);
                error = "cannot start the thread";
            } else {
                workers[slot] = w;
            }
        }
        pthread_mutex_unlock(&lock);
        if (error != NULL) {
            free(w);
            throwJNIException(env, error, id);
        }
    }
    release(env, jid, id);
    release(env, jdirectory, directory);
    release(env, jfileName, fileName);
    release(env, jmemIDMax, memIDMax);
    release(env, jinterval, interval);
}

/* takes the worker of an id out of the table, or throws */
static worker *takeOut(JNIEnv *env, jstring jid) {
    const char *id = chars(env, jid);
    worker *w = NULL;
    pthread_mutex_lock(&lock);
    int i = id == NULL ? -1 : find(id);
    if (i >= 0) {
        w = workers[i];
        workers[i] = NULL;
        w->stop = 1;
    }
    pthread_mutex_unlock(&lock);
    if (w == NULL) {
        throwJNIException(env, "not started", id ? id : "");
    }
    release(env, jid, id);
    return w;
}

JNIEXPORT void JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_stop(JNIEnv *env, jobject self, jstring jid) {
    worker *w = takeOut(env, jid);
    if (w != NULL) {
        pthread_join(w->thread, NULL);
        free(w);
    }
}

JNIEXPORT void JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_kill(JNIEnv *env, jobject self, jstring jid) {
    worker *w = takeOut(env, jid);
    if (w != NULL) {
        pthread_detach(w->thread);
        pthread_mutex_lock(&lock);
        int ended = !w->running;
        w->detached = 1;
        pthread_mutex_unlock(&lock);
        if (ended) {
            free(w);
        }
    }
}

JNIEXPORT jboolean JNICALL Java_com_zennolor_psn_ffss_ext04_jni_StreamingDataCollectorProcess_isAlive(JNIEnv *env, jobject self, jstring jid) {
    const char *id = chars(env, jid);
    pthread_mutex_lock(&lock);
    int i = id == NULL ? -1 : find(id);
    jboolean alive = i >= 0 && workers[i]->running;
    pthread_mutex_unlock(&lock);
    release(env, jid, id);
    return alive;
}
