/*
 * Stand-in for the app's native libjbigtools: JbigTools.bmp2jbg(bmp, jbg) turns the monochrome
 * signature BMP (1 bit per pixel, as MonoBitmapEncoder writes it) into a JBIG (T.82) file with
 * Debian's jbigkit. Returns 0 on success, -1 when the BMP cannot be read, -2 when it is not a
 * 1-bit uncompressed BMP, -3 when the JBIG file cannot be written.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24; }
static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }

static void write_out(unsigned char *data, size_t len, void *file) {
    fwrite(data, 1, len, (FILE *) file);
}

static int convert(const char *bmp_path, const char *jbg_path) {
    FILE *in = fopen(bmp_path, "rb");
    if (!in) return -1;
    fseek(in, 0, SEEK_END);
    long size = ftell(in);
    fseek(in, 0, SEEK_SET);
    if (size < 62) { fclose(in); return -1; }
    unsigned char *bmp = malloc(size);
    if (!bmp || fread(bmp, 1, size, in) != (size_t) size) { fclose(in); free(bmp); return -1; }
    fclose(in);

    int rc = -2;
    unsigned offset = le32(bmp + 10), header = le32(bmp + 14);
    int width = (int) le32(bmp + 18), height = (int) le32(bmp + 22);
    if (bmp[0] == 'B' && bmp[1] == 'M' && le16(bmp + 28) == 1 && le32(bmp + 30) == 0 && width > 0 && height != 0) {
        int bottom_up = height > 0;
        if (!bottom_up) height = -height;
        unsigned stride = ((unsigned) width + 31) / 32 * 4;
        /* palette entry 0 right after the info header: which index is black */
        const unsigned char *pal = bmp + 14 + header;
        int zero_is_black = (pal[0] + pal[1] + pal[2]) < 384;
        if (offset + (size_t) stride * height <= (size_t) size) {
            unsigned jstride = ((unsigned) width + 7) / 8;
            unsigned char *plane = calloc(jstride, height);
            for (int y = 0; y < height; y++) {
                const unsigned char *row = bmp + offset + (size_t) stride * (bottom_up ? height - 1 - y : y);
                for (unsigned x = 0; x < jstride; x++) {
                    unsigned char b = zero_is_black ? (unsigned char) ~row[x] : row[x];
                    plane[(size_t) y * jstride + x] = b;
                }
                if (width % 8) plane[(size_t) y * jstride + jstride - 1] &= (unsigned char) (0xFF << (8 - width % 8));
            }
            FILE *out = fopen(jbg_path, "wb");
            if (!out) {
                rc = -3;
            } else {
                struct jbg_enc_state se;
                unsigned char *planes[1] = { plane };
                jbg_enc_init(&se, width, height, 1, planes, write_out, out);
                jbg_enc_out(&se);
                jbg_enc_free(&se);
                rc = fclose(out) == 0 ? 0 : -3;
            }
            free(plane);
        }
    }
    free(bmp);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_jalsafen_zyt_jni_JbigTools_bmp2jbg(JNIEnv *env, jclass cls, jstring bmp, jstring jbg) {
    if (bmp == NULL || jbg == NULL) return -1;
    const char *b = (*env)->GetStringUTFChars(env, bmp, NULL);
    const char *j = (*env)->GetStringUTFChars(env, jbg, NULL);
    int rc = convert(b, j);
    (*env)->ReleaseStringUTFChars(env, bmp, b);
    (*env)->ReleaseStringUTFChars(env, jbg, j);
    return rc;
}
