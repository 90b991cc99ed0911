/*
 * Converts between bitmaps and 0/1 byte grids. toMatrix marks every pixel that is neither opaque
 * white nor fully transparent as 1. It then crops the grid to the bounding box of those pixels and
 * hands the crop to downscale, which resamples it to roughly 12800 cells whatever its aspect
 * ratio. saveAsBitmap goes the other way: it paints 0 cells black and all other cells white, then
 * passes the bitmap to BitmapUtils.saveAsBmp. Grids are indexed [row][column] throughout.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;

import com.jalsafen.utils.AppLog;

public class BitmapCompressor {
	// 排除空行空列,只取有效区域数据
	// 最后按比例缩放

	public static double scaleFactor(int height, int width, int area) {
		// Area grows with both sides, so scaling height and width each by sqrt(area/(h*w)) makes
		// their product about area; adding 0d forces floating-point division.
		return Math.sqrt((area + 0d) / (height * width));
	}

	// 数组图片显示
	public static void saveAsBitmap(byte[][] source, String bmpFile) {
		int w = source.length;
		int h = source[0].length;

		// The bitmap is source[0].length wide and source.length tall, so w holds the row count and
		// h the column count despite their names.
		Bitmap bitmap = Bitmap.createBitmap(source[0].length, source.length,
				Config.ARGB_8888);

		// 按数组值填充黑白像素
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				// Row-major index into pixels: row i, column j.
				double x = i * bitmap.getWidth() + j;
				if (source[i][j] == 0) {
					pixels[(int) x] = Color.BLACK;
				} else {
					// pixels starts all zero, so r0, g0 and b0 are 0 here and OR-ing each with
					// 0xFF gives 0xFFFFFFFF, making every nonzero cell opaque white.
					double r0 = (pixels[(int) x] >> 16 & 0xFF);
					double g0 = (pixels[(int) x] >> 8 & 0xFF);
					double b0 = (pixels[(int) x] & 0xFF);

					int alpha = 0xFF000000;
					int red = ((int) (r0) | 0xFF) << 16;
					int green = ((int) (g0) | 0xFF) << 8;
					int blue = (0xFF | (int) (b0));
					pixels[(int) x] = alpha | red | green | blue;
				}
			}
		}

		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());

		// A failed save is only logged; the caller gets no signal.
		try {

			com.jalsafen.zyt.util.BitmapUtils.saveAsBmp(bitmap, bmpFile);

		} catch (Exception ex) {
			AppLog.logError("Compressor-0", ex);
		}

	}

	/**
	 * 读取位图图片
	 */
	public static byte[][] toMatrix(Bitmap compressBitmap) {
		int datamatrix_width = compressBitmap.getWidth();
		int datamatrix_height = compressBitmap.getHeight();

		byte[][] dataTemplate = new byte[datamatrix_height][datamatrix_width];

		// 提取含有效像素的最小区域
		int min_x = datamatrix_width;
		int max_x = 0;
		int min_y = datamatrix_height;
		int max_y = 0;

		for (int i = 0; i < datamatrix_height; i++) {
			for (int j = 0; j < datamatrix_width; j++) {
				int blue1 = 0;
				blue1 = compressBitmap.getPixel(j, i);

				// getPixel returns packed ARGB, so -1 is 0xFFFFFFFF (opaque white) and 0 is fully
				// transparent black; any other colour, even near-white, counts as ink.
				if (blue1 == -1 || blue1 == 0) // white or transparent
				{
					dataTemplate[i][j] = 0;
				} else {
					dataTemplate[i][j] = 1;
					if (min_x > j)
						min_x = j;
					if (min_y > i)
						min_y = i;
					if (max_x < j)
						max_x = j;
					if (max_y < i)
						max_y = i;
				}
			}
		}

		// No ink pixel was found, so the bounds never moved; falling back to cell (0,0), which is
		// 0, keeps the crop at 1x1 and never empty.
		if (max_x < min_x || max_y < min_y) {
			// 无有效像素时取单个空白点
			min_x = max_x = 0;
			min_y = max_y = 0;
		}

		// Bounds are inclusive: ink spanning columns 3..7 gives a width of 5.
		byte[][] data = new byte[max_y - min_y + 1][max_x - min_x + 1];

		for (int i = 0; i < datamatrix_height; i++) {
			for (int j = 0; j < datamatrix_width; j++) {
				if (!(i < min_y || j < min_x || i > max_y || j > max_x)) {
					data[i - min_y][j - min_x] = dataTemplate[i][j];
				}
			}
		}

		// 对最小区域图形按比例缩放
		return downscale(data);
	}

	// 最后按比例缩放
	public static byte[][] downscale(byte[][] source) {
		// 目标面积，越大图形越清晰
		int area_target = 12800; // 12800:约113*113的正方形

		int h = source.length, w = source[0].length;

		double factor = scaleFactor(h, w, area_target);

		// Example: a 200x400 crop gives factor sqrt(12800/80000) = 0.4 and an 81x161 target, the
		// +1 covering truncation. A crop smaller than the target area gets a factor above 1 and is
		// enlarged, with ink cells spread about factor apart.
		byte[][] target = new byte[(int) (h * factor) + 1][(int) (w * factor) + 1];

		int h_new = target.length,w_new = target[0].length;

		// 按比例缩放
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Several source cells can land on one target cell; it becomes 1 if any of them is
				// 1, and target cells reached by no ink stay 0.
				if (source[i][j] == (byte) 1) {
					int iTarget = (int) (i * factor);
					int jTarget = (int) (j * factor);
					if (iTarget < h_new && jTarget < w_new) {
						target[iTarget][jTarget] = (byte) 1;
					}
				}
			}
		}

		return target;
	}

	/** The same as toMatrix. */
	public static byte[][] toPixelArray(Bitmap bitmap) {
		return toMatrix(bitmap);
	}
}
