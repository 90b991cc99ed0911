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

/*
 * For the stand-in back end (com.jalsafen.stub.JbigPicture.toBmp): a JBIG file back to a 1-bit BMP
 * (black on white), so that a stored signature can be shown; null when the data is no JBIG image.
 */
JNIEXPORT jbyteArray JNICALL Java_com_jalsafen_stub_JbigPicture_toBmp(JNIEnv *env, jclass cls, jbyteArray jbg) {
    if (jbg == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, jbg);
    unsigned char *in = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, jbg, 0, n, (jbyte *) in);
    struct jbg_dec_state sd;
    jbg_dec_init(&sd);
    size_t used = 0;
    int r = jbg_dec_in(&sd, in, n, &used);
    free(in);
    jbyteArray out = NULL;
    if (r == JBG_EOK && jbg_dec_getplanes(&sd) == 1) {
        unsigned long w = jbg_dec_getwidth(&sd), h = jbg_dec_getheight(&sd);
        unsigned char *plane = jbg_dec_getimage(&sd, 0);
        unsigned long jstride = (w + 7) / 8, stride = (w + 31) / 32 * 4;
        size_t size = 62 + stride * h;
        unsigned char *bmp = calloc(size, 1);
        unsigned char hdr[62] = { 'B', 'M' };
        #define PUT32(p, v) do { (p)[0] = (v) & 0xFF; (p)[1] = ((v) >> 8) & 0xFF; (p)[2] = ((v) >> 16) & 0xFF; (p)[3] = ((v) >> 24) & 0xFF; } while (0)
        PUT32(hdr + 2, (unsigned) size); PUT32(hdr + 10, 62u); PUT32(hdr + 14, 40u);
        PUT32(hdr + 18, (unsigned) w); PUT32(hdr + 22, (unsigned) h);
        hdr[26] = 1; hdr[28] = 1; PUT32(hdr + 46, 2u); PUT32(hdr + 50, 2u);
        hdr[58] = hdr[59] = hdr[60] = 0xFF; /* palette: 0 black, 1 white */
        memcpy(bmp, hdr, 62);
        for (unsigned long y = 0; y < h; y++) {
            unsigned char *row = bmp + 62 + stride * (h - 1 - y);
            for (unsigned long x = 0; x < jstride; x++) row[x] = (unsigned char) ~plane[y * jstride + x];
        }
        out = (*env)->NewByteArray(env, (jsize) size);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (jbyte *) bmp);
        free(bmp);
    }
    jbg_dec_free(&sd);
    return out;
}
