/*
 * Checks JbigTools.bmp2jbg, the native BMP-to-JBIG conversion. It writes a one-bit BMP built by
 * bmpBytes, then reads the JBIG header of the result, and also checks the error codes returned for
 * a malformed input and a missing one. bmpBytes is public so other tests can produce a signature
 * image.
 */
package com.jalsafen.zyt.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
/** The signature compression: a 1-bit BMP becomes a JBIG file of the same size (libjbigtools on jbigkit). */
public class JbigToolsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 1-bit BMP, palette black then white, as MonoBitmapEncoder writes: a black diagonal on white. */
    private File bmp(int w, int h) throws Exception {
        File f = dir.newFile("sign.bmp");
        Files.write(f.toPath(), bmpBytes(w, h));
        return f;
    }

    /**
     * Rows are padded to a multiple of 4 bytes. For w = 300, stride = (300 + 31) / 32 * 4 = 40
     * bytes, and the file is 62 + 40 * h bytes long. The 62 bytes are the 14-byte file header, the
     * 40-byte info header and two 4-byte palette entries.
     */
    public static byte[] bmpBytes(int w, int h) {
        int stride = (w + 31) / 32 * 4;
        ByteBuffer b = ByteBuffer.allocate(62 + stride * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(62 + stride * h).putInt(0).putInt(62);
        // The info header: a positive height makes the rows bottom-up, with 1 plane, 1 bit per
        // pixel, no compression, and 2 palette colours used and important.
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 1).putInt(0).putInt(0)
                .putInt(0).putInt(0).putInt(2).putInt(2);
        // Palette index 0 is black, so a cleared bit is a black pixel on the white rows filled
        // with 0xFF.
        b.putInt(0x000000).putInt(0xFFFFFF);
        for (int y = 0; y < h; y++) {
            byte[] row = new byte[stride];
            java.util.Arrays.fill(row, (byte) 0xFF);
            // Row y blackens column y % w, with the most significant bit first. For example, x = 9
            // clears bit 0x80 >> 1 of byte 1.
            int x = y % w;
            row[x / 8] &= (byte) ~(0x80 >> (x % 8));
            b.put(row);
        }
        return b.array();
    }

    @Test
    public void signatureBmpBecomesJbigOfItsSize() throws Exception {
        File jbg = new File(dir.getRoot(), "sign.jbg");
        assertEquals(0, JbigTools.bmp2jbg(bmp(300, 120).getPath(), jbg.getPath()));
        // The JBIG header is big-endian. Byte 2 holds the plane count, and the width and height
        // are 32-bit values at offsets 4 and 8.
        ByteBuffer bih = ByteBuffer.wrap(Files.readAllBytes(jbg.toPath())).order(ByteOrder.BIG_ENDIAN);
        assertEquals(1, bih.get(2)); // one bit plane
        assertEquals(300, bih.getInt(4));
        assertEquals(120, bih.getInt(8));
    }

    @Test
    public void notABmpIsRefused() throws Exception {
        File bad = dir.newFile("x.bmp");
        Files.write(bad.toPath(), new byte[100]);
        // 100 zero bytes give -2 because they are not a BMP, and a path that does not exist gives
        // -1.
        assertEquals(-2, JbigTools.bmp2jbg(bad.getPath(), new File(dir.getRoot(), "x.jbg").getPath()));
        assertEquals(-1, JbigTools.bmp2jbg(new File(dir.getRoot(), "none.bmp").getPath(), "x.jbg"));
    }
}
