/*
 * Serialises a 1-bit-per-pixel BMP. write first fills the size fields from the image, then emits
 * the 14-byte file header, the 40-byte info header with a two-entry colour table, and the packed
 * pixel rows. The fields hold header values and are overwritten on each write, so an instance
 * keeps the last image's state. Every stage logs and swallows its own exceptions, and nothing here
 * flushes or closes the stream.
 */
package com.jalsafen.zyt.util;

import com.jalsafen.utils.AppLog;

import java.io.FileOutputStream;

public class BmpFileWriter {
	private byte[] signature = { 66, 77 };/* BM */
	private int fileSize = 0;/* 位图文件大小 */
	private int reserved1 = 0;
	private int reserved2 = 0;
	/**
	 * 62 bytes: file header, info header and the 8-byte colour table, so pixel rows start right
	 * after the palette.
	 */
	private int dataOffset = 14 + 40 + 8;
	private int infoHeaderSize = 40;/* 位图头文件大小 */
	private int width = 0;/* 图像宽度 */
	private int height = 0;/* 图像高度 */
	private int planes = 1;
	private int bitsPerPixel = 1;/* 显示一个像素，需要位长度 */
	private int compression = 0;
	private int imageSize = 0;/* 图像尺寸 */
	private int xPixelsPerMeter = 0;
	private int yPixelsPerMeter = 0;
	private int colorsUsed = 2;
	private int colorsImportant = 2;

	/**
	 * Two 4-byte entries in blue, green, red, reserved order: index 0 is black and index 1 is
	 * white, so a 0 bit draws black.
	 */
	private byte[] colorTable = { 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff };/* 单色位图只有两种颜色 */

	private byte[] pixelData;
	/**
	 * Bytes per row, padded to a 4-byte boundary as BMP rows require.
	 */
	int rowStride = 0;
	private void writeFileHeader(FileOutputStream fos)
			 {
		try {
			fos.write(signature);
			fos.write(intToBytes(fileSize));
			fos.write(shortToBytes(reserved1));
			fos.write(shortToBytes(reserved2));
			fos.write(intToBytes(dataOffset));
		} catch (Exception ex) {
			AppLog.logError("BMPFile-2",ex);
		}
	}

	private boolean setImageData(byte[] byteRGBData, int Width, int Height) {
		this.pixelData=byteRGBData;
		// Example: width 100 gives ((100+31)/32)*4 = 16 bytes per row; 30 rows give 480 + 62 = 542
		// bytes.
		this.fileSize = ((Width+31)/32)*4*Height + 14 + 40 + 8;
		this.width = Width;
		this.height = Height;
		this.rowStride = ((Width * 1 + 31) / 32) * 4;
		return true;
	}

	private byte[] shortToBytes(int number) {
		byte[] b = new byte[2];
		b[0] = (byte) (number & 0xff);
		b[1] = (byte) ((number >> 8) & 0xff);
		return b;
	}

	private void writeInfoHeader(FileOutputStream fos) {
		try {
			fos.write(intToBytes(infoHeaderSize));
			fos.write(intToBytes(width));
			fos.write(intToBytes(height));
			fos.write(shortToBytes(planes));
			fos.write(shortToBytes(bitsPerPixel));
			fos.write(intToBytes(compression));
			fos.write(intToBytes(imageSize));
			fos.write(intToBytes(xPixelsPerMeter));
			fos.write(intToBytes(yPixelsPerMeter));
			fos.write(intToBytes(colorsUsed));
			fos.write(intToBytes(colorsImportant));
			fos.write(colorTable);
		} catch (Exception ex) {
			AppLog.logError("BMPFile-3",ex);
		}
	}

	private void writeBmp(FileOutputStream fos, byte[] byteRgbData,
			int imageWidth, int imageHeight) {
		try {
			// Must run before the headers, which read fileSize, width and height from the fields
			// it sets.
			setImageData(byteRgbData, imageWidth, imageHeight);
			writeFileHeader(fos);
			writeInfoHeader(fos);
			writePixels(fos);
		} catch (Exception ex) {
			AppLog.logError("BMPFile-1",ex);
		}
	}

	/**
	 * Little-endian, as BMP stores multi-byte fields; shortToBytes does the same for two bytes.
	 */
	private byte[] intToBytes(int number) {
		byte[] b = new byte[4];
		b[0] = (byte) (number & 0xFF);
		b[1] = (byte) ((number >> 8) & 0xFF);
		b[2] = (byte) ((number >> 16) & 0xFF);
		b[3] = (byte) ((number >> 24) & 0xFF);
		return b;
	}

	// BMP 行数据自下而上存储
	private void writePixels(FileOutputStream fos) {
		try {
			// pixelData is top row first but BMP expects bottom row first, so rows are read from
			// height-1 down to 0; pixelData must hold at least rowStride*height bytes.
			for (int line = this.height; line > 0; line--) {
				int start = (line - 1) * rowStride;

				for (int b = start; b < start + rowStride; b++) {
					// One byte per call; the mask hands write(int) the unsigned value of the byte.
					fos.write(pixelData[b] & 0xFF);
				}
			}
		} catch (Exception ex) {
			AppLog.logError("BMPFile",ex);
		}
	}
	
	public void write(FileOutputStream fos, byte[] byteRgbData,int imageWidth, int imageHeight){
		try {
			writeBmp(fos,byteRgbData,imageWidth, imageHeight);
		} catch (Exception ex) {
			AppLog.logError("BMPFile-0",ex);
		}
	}
}
