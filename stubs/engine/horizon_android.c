/* Stand-in for the native game engine libhorizon_android.so: no game, only the natives the app
   declares. The calls from the app are recorded, one line each ("name", then each argument after
   a tab; a null string as "null"; in text, backslash and control characters as \\ and \uXXXX),
   appended to the file named by STARLING_ENGINE_RECORD, if set. makeReport does its job on the
   folders it is given. */
#define _GNU_SOURCE
#include <errno.h>
#include <ftw.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static FILE *begin(const char *call) {
    const char *path = getenv("STARLING_ENGINE_RECORD");
    FILE *out = fopen(path ? path : "/dev/null", "a");
    if (out) fputs(call, out);
    return out;
}

static void end(FILE *out) {
    if (out) { fputc('\n', out); fclose(out); }
}

static void text(FILE *out, JNIEnv *env, jstring value) {
    if (!out) return;
    fputc('\t', out);
    if (!value) { fputs("null", out); return; }
    jsize length = (*env)->GetStringLength(env, value);
    const jchar *units = (*env)->GetStringChars(env, value, NULL);
    for (jsize i = 0; i < length; i++) {
        unsigned long c = units[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && units[i + 1] >= 0xDC00 && units[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (units[++i] - 0xDC00);
        if (c == '\\') fputs("\\\\", out);
        else if (c < 0x20) fprintf(out, "\\u%04lx", c);
        else if (c < 0x80) fputc((int) c, out);
        else if (c < 0x800) fprintf(out, "%c%c", (int) (0xC0 | c >> 6), (int) (0x80 | (c & 0x3F)));
        else if (c < 0x10000) fprintf(out, "%c%c%c", (int) (0xE0 | c >> 12),
            (int) (0x80 | (c >> 6 & 0x3F)), (int) (0x80 | (c & 0x3F)));
        else fprintf(out, "%c%c%c%c", (int) (0xF0 | c >> 18), (int) (0x80 | (c >> 12 & 0x3F)),
            (int) (0x80 | (c >> 6 & 0x3F)), (int) (0x80 | (c & 0x3F)));
    }
    (*env)->ReleaseStringChars(env, value, units);
}

static void numbers(FILE *out, int count, const jint *values) {
    for (int i = 0; out && i < count; i++) fprintf(out, "\t%d", (int) values[i]);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_StarlingActivity_onStorage(
        JNIEnv *env, jclass type, jstring sharedPath) {
    FILE *out = begin("onStorage");
    text(out, env, sharedPath);
    end(out);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_StarlingActivity_onSafeInsets(
        JNIEnv *env, jclass type, jint left, jint top, jint right, jint bottom) {
    FILE *out = begin("onSafeInsets");
    numbers(out, 4, (jint[]) { left, top, right, bottom });
    end(out);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_StarlingActivity_onImeHeight(
        JNIEnv *env, jclass type, jint height) {
    FILE *out = begin("onImeHeight");
    numbers(out, 1, &height);
    end(out);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_StarlingActivity_onPointerCaptureLost(
        JNIEnv *env, jclass type) {
    end(begin("onPointerCaptureLost"));
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_TextMirror_onMirrorEdit(
        JNIEnv *env, jclass type, jstring value, jint cursor, jint anchor, jint generation) {
    FILE *out = begin("onMirrorEdit");
    text(out, env, value);
    numbers(out, 3, (jint[]) { cursor, anchor, generation });
    end(out);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_TextMirror_onMirrorKey(
        JNIEnv *env, jclass type, jint key) {
    FILE *out = begin("onMirrorKey");
    numbers(out, 1, &key);
    end(out);
}

JNIEXPORT void JNICALL Java_io_github_pelrovia_starling_TextMirror_onMirrorAction(
        JNIEnv *env, jclass type) {
    end(begin("onMirrorAction"));
}

/* The report being written and the length of the folder's path, for listed(). */
static FILE *report;
static size_t base;

static int listed(const char *path, const struct stat *info, int kind, struct FTW *at) {
    if (kind == FTW_F) fprintf(report, "%s %lld\n", path + base, (long long) info->st_size);
    return 0;
}

static jstring failed(JNIEnv *env, const char *what) {
    char message[512];
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

/* With export false: the files under sharedFolder with their sizes in bytes. With export true: an
   empty zip starling-diagnostics-<milliseconds>.zip in privateFolder/performance, and its name. */
JNIEXPORT jstring JNICALL Java_io_github_pelrovia_starling_DiagnosticsActivity_makeReport(
        JNIEnv *env, jobject activity, jstring privateFolder, jstring sharedFolder, jboolean export) {
    const char *folder = (*env)->GetStringUTFChars(env, export ? privateFolder : sharedFolder, NULL);
    char path[4096], name[64];
    jstring result = NULL;
    if (export) {
        struct timespec now;
        clock_gettime(CLOCK_REALTIME, &now);
        snprintf(name, sizeof name, "starling-diagnostics-%lld.zip",
            (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000);
        snprintf(path, sizeof path, "%s/performance", folder);
        mkdir(path, 0700);
        snprintf(path, sizeof path, "%s/performance/%s", folder, name);
        /* A zip's end-of-central-directory record, for no entries. */
        static const char empty[22] = { 'P', 'K', 5, 6 };
        FILE *zip = fopen(path, "wb");
        int written = zip && fwrite(empty, 1, sizeof empty, zip) == sizeof empty;
        if (zip && fclose(zip) != 0) written = 0;
        result = written ? (*env)->NewStringUTF(env, name) : failed(env, path);
    } else {
        char *text;
        size_t size;
        report = open_memstream(&text, &size);
        fprintf(report, "Files under %s:\n", folder);
        base = strlen(folder) + 1;
        int walked = nftw(folder, listed, 16, FTW_PHYS);
        fclose(report);
        result = walked == 0 ? (*env)->NewStringUTF(env, text) : failed(env, folder);
        free(text);
    }
    (*env)->ReleaseStringUTFChars(env, export ? privateFolder : sharedFolder, folder);
    return result;
}
