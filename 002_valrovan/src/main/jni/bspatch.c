/*
 * ApkPatchLibrary: native half of com.valrovan.sdk.patch.PatchUtil.
 *
 * PatchUtil.patch(oldApkPath, newApkPath, patchPath) applies a BSDIFF40 patch (as written by
 * bsdiff) to the old file and writes the result to the new path. Returns 0 on success and a
 * non-zero code on any failure (the new file is then not left behind).
 *
 * BSDIFF40 layout: 32-byte header = "BSDIFF40", length of the bzip2'd control block, length of
 * the bzip2'd diff block, size of the new file (each an 8-byte little-endian sign-magnitude
 * integer); then the three bzip2 streams: control, diff, extra. The control block is a list of
 * triples (x, y, z): add x bytes of the diff block to x bytes of the old file, copy y bytes of
 * the extra block, then move the old-file position by z.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define HEADER_SIZE 32

enum {
    PATCH_OK = 0,
    ERR_ARGS = 1,
    ERR_OLD_FILE = 2,
    ERR_PATCH_FILE = 3,
    ERR_PATCH_CORRUPT = 4,
    ERR_MEMORY = 5,
    ERR_NEW_FILE = 6
};

/* 8-byte little-endian sign-magnitude integer */
static int64_t read_offset(const unsigned char *p) {
    int64_t v = p[7] & 0x7F;
    for (int i = 6; i >= 0; i--) {
        v = (v << 8) | p[i];
    }
    return (p[7] & 0x80) ? -v : v;
}

static int read_file(const char *path, unsigned char **data, int64_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    if (fseeko(f, 0, SEEK_END) != 0) {
        fclose(f);
        return -1;
    }
    off_t len = ftello(f);
    if (len < 0 || fseeko(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return -1;
    }
    unsigned char *buf = malloc(len + 1);
    if (buf == NULL || (len > 0 && fread(buf, 1, len, f) != (size_t) len)) {
        free(buf);
        fclose(f);
        return -1;
    }
    fclose(f);
    *data = buf;
    *size = len;
    return 0;
}

/* One bzip2 stream of the patch file, starting at a given offset. */
typedef struct {
    FILE *file;
    BZFILE *bz;
} Block;

static int block_open(Block *b, const char *path, off_t offset) {
    int err;
    b->bz = NULL;
    b->file = fopen(path, "rb");
    if (b->file == NULL || fseeko(b->file, offset, SEEK_SET) != 0) {
        return -1;
    }
    b->bz = BZ2_bzReadOpen(&err, b->file, 0, 0, NULL, 0);
    return err == BZ_OK ? 0 : -1;
}

/* Reads exactly len bytes, or fails. */
static int block_read(Block *b, unsigned char *buf, int64_t len) {
    while (len > 0) {
        int err;
        int chunk = len > 0x40000000 ? 0x40000000 : (int) len;
        int n = BZ2_bzRead(&err, b->bz, buf, chunk);
        if ((err != BZ_OK && err != BZ_STREAM_END) || n <= 0) {
            return -1;
        }
        if (err == BZ_STREAM_END && n < chunk) {
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

static void block_close(Block *b) {
    int err;
    if (b->bz != NULL) {
        BZ2_bzReadClose(&err, b->bz);
    }
    if (b->file != NULL) {
        fclose(b->file);
    }
}

static int apply_patch(const char *old_path, const char *new_path, const char *patch_path) {
    unsigned char header[HEADER_SIZE];
    unsigned char *old_data = NULL, *new_data = NULL;
    int64_t old_size = 0;
    Block ctrl = {NULL, NULL}, diff = {NULL, NULL}, extra = {NULL, NULL};
    int result = PATCH_OK;

    FILE *pf = fopen(patch_path, "rb");
    if (pf == NULL) {
        return ERR_PATCH_FILE;
    }
    size_t got = fread(header, 1, HEADER_SIZE, pf);
    int seek_ok = fseeko(pf, 0, SEEK_END) == 0;
    off_t patch_size = ftello(pf);
    fclose(pf);
    if (got != HEADER_SIZE || !seek_ok || memcmp(header, "BSDIFF40", 8) != 0) {
        return ERR_PATCH_CORRUPT;
    }
    int64_t ctrl_len = read_offset(header + 8);
    int64_t diff_len = read_offset(header + 16);
    int64_t new_size = read_offset(header + 24);
    if (ctrl_len < 0 || diff_len < 0 || new_size < 0 || ctrl_len > (int64_t) patch_size
            || diff_len > (int64_t) patch_size || HEADER_SIZE + ctrl_len + diff_len > (int64_t) patch_size) {
        return ERR_PATCH_CORRUPT;
    }

    if (read_file(old_path, &old_data, &old_size) != 0) {
        return ERR_OLD_FILE;
    }
    new_data = malloc(new_size + 1);
    if (new_data == NULL) {
        free(old_data);
        return ERR_MEMORY;
    }

    if (block_open(&ctrl, patch_path, HEADER_SIZE) != 0
            || block_open(&diff, patch_path, HEADER_SIZE + ctrl_len) != 0
            || block_open(&extra, patch_path, HEADER_SIZE + ctrl_len + diff_len) != 0) {
        result = ERR_PATCH_CORRUPT;
        goto done;
    }

    int64_t old_pos = 0, new_pos = 0;
    while (new_pos < new_size) {
        unsigned char triple[24];
        if (block_read(&ctrl, triple, 24) != 0) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        int64_t add_len = read_offset(triple);
        int64_t copy_len = read_offset(triple + 8);
        int64_t seek_by = read_offset(triple + 16);
        if (add_len < 0 || copy_len < 0 || add_len > new_size - new_pos) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        if (block_read(&diff, new_data + new_pos, add_len) != 0) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        for (int64_t i = 0; i < add_len; i++) {
            int64_t o = old_pos + i;
            if (o >= 0 && o < old_size) {
                new_data[new_pos + i] += old_data[o];
            }
        }
        new_pos += add_len;
        if (old_pos > INT64_MAX - add_len) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        old_pos += add_len;
        if (copy_len > new_size - new_pos) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        if (block_read(&extra, new_data + new_pos, copy_len) != 0) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        new_pos += copy_len;
        if ((seek_by > 0 && old_pos > INT64_MAX - seek_by) || (seek_by < 0 && old_pos < INT64_MIN - seek_by)) {
            result = ERR_PATCH_CORRUPT;
            goto done;
        }
        old_pos += seek_by;
    }

    FILE *nf = fopen(new_path, "wb");
    if (nf == NULL) {
        result = ERR_NEW_FILE;
        goto done;
    }
    if ((new_size > 0 && fwrite(new_data, 1, new_size, nf) != (size_t) new_size) | (fclose(nf) != 0)) {
        unlink(new_path);
        result = ERR_NEW_FILE;
    }

done:
    block_close(&ctrl);
    block_close(&diff);
    block_close(&extra);
    free(old_data);
    free(new_data);
    return result;
}

JNIEXPORT jint JNICALL Java_com_valrovan_sdk_patch_PatchUtil_patch(JNIEnv *env, jclass clazz,
        jstring old_apk_path, jstring new_apk_path, jstring patch_path) {
    (void) clazz;
    if (old_apk_path == NULL || new_apk_path == NULL || patch_path == NULL) {
        return ERR_ARGS;
    }
    const char *old_path = (*env)->GetStringUTFChars(env, old_apk_path, NULL);
    const char *new_path = (*env)->GetStringUTFChars(env, new_apk_path, NULL);
    const char *p_path = (*env)->GetStringUTFChars(env, patch_path, NULL);
    int result = (old_path && new_path && p_path) ? apply_patch(old_path, new_path, p_path) : ERR_MEMORY;
    if (old_path) (*env)->ReleaseStringUTFChars(env, old_apk_path, old_path);
    if (new_path) (*env)->ReleaseStringUTFChars(env, new_apk_path, new_path);
    if (p_path) (*env)->ReleaseStringUTFChars(env, patch_path, p_path);
    return result;
}
