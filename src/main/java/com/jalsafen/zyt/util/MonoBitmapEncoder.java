/*
 * Turns a bitmap into a monochrome BMP. encodeBitmap thresholds each pixel to one byte holding 0
 * or 1, packs eight such bytes into each output byte, and passes the packed rows to BmpFileWriter.
 * The arrays are sized on each call, with each row rounded up to a multiple of 32 bits, so an
 * instance keeps only the last image.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * 文件功能：将位图二值化并写成单色BMP文件
 * 
 */
public class MonoBitmapEncoder {
	private int rowBits;
	private int width, height;
	private String filePath;
	private byte[] bits;
	private byte[] packedBytes;

	private void packBits() {
		int pixelOffset = 0;
		// bits.length is rowBits*height, a multiple of 32, so i+7 stays in range; the first pixel
		// of each group ends in the high bit, as 1-bit BMP rows expect.
		for (int i = 0; i < bits.length; i += 8) {
			byte b = bits[i];
			for (int shift = 0; shift < 7; shift++) {
				b <<= 1;
				b |= bits[i + shift + 1];
			}
			packedBytes[pixelOffset++] = b;
		}
	}

	private void thresholdPixels(Bitmap in, int width, int height) {
		int k = 0;

		try {
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int pixel = in.getPixel(i, j);
					int red = Color.red(pixel);
					int green = Color.green(pixel);
					int blue = Color.blue(pixel);
					// Luma weights; gray below 128 becomes 0, which the writer's palette draws
					// black, and the rest becomes 1, white.
					int gray = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
					if (gray < 128)
						bits[k] = 0;
					else
						bits[k] = 1;
					k++;
				}
				// Padding bits up to rowBits are set to 1, white.
				if (rowBits > width) {
					for (int i = width; i < rowBits; i++) {
						bits[k++] = 1;
					}
				}
			}
			// The input bitmap is recycled here, so the caller cannot draw it afterwards; if an
			// exception stops the loop, the remaining bits stay 0.
			in.recycle();
		} catch (Exception ex) {

		}
	}

	private boolean writeBmpFile(String bmpPath, int width, int height) {
		boolean writeSuccess = true;

		BmpFileWriter writer = new BmpFileWriter();
		File file = new File(bmpPath);

		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
		} catch (IOException io) {
			// False only when the file cannot be created or opened; errors while writing are
			// logged inside BmpFileWriter and the result stays true.
			return false;
		}

		writer.write(fos, packedBytes, width, height);
		return writeSuccess;
	}

	public boolean encodeBitmap(Bitmap sourceImg, String newFileName) {
		width = sourceImg.getWidth();
		height = sourceImg.getHeight();
		filePath = newFileName;
		// Example: width 100 gives 16 bytes, so 128 bits per row including 28 padding bits.
		rowBits = ((width + 31) / 32) * 4 * 8;
		bits = new byte[rowBits * height];
		packedBytes = new byte[rowBits * height / 8];

		thresholdPixels(sourceImg, width, height);
		packBits();

		return writeBmpFile(filePath, width, height);
	}

	/** The same as encodeBitmap. */
	public boolean encode(Bitmap sourceImg, String newFileName) {
		return encodeBitmap(sourceImg, newFileName);
	}
}
