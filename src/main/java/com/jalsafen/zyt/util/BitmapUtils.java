/*
 * Turns image files and bitmaps into the forms the signature and photo screens store.
 * decodeSampledFile reads a large photo at a reduced size, and compressToSizeRange re-encodes a
 * bitmap as JPEG until it fits a size cap, then writes it. toGrayscale, also reached as
 * prepareBitmap and toBitmap, reduces a signature to pure black and white before saveAsBmp hands
 * it to MonoBitmapEncoder. All methods are static and keep no state between calls.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.jalsafen.utils.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bitmap work of the signature and photo screens: decoding, black-and-white, BMP and JPEG files. */
public class BitmapUtils {

	/**
	 * Decodes the whole stream at full size; the stream stays open for the caller to close.
	 */
	public static Bitmap decodeStream(FileInputStream in) {
		return BitmapFactory.decodeStream(in);
	}

	/** Decodes the file scaled down by a power of two so that it is not much larger than width x height. */
	public static Bitmap decodeSampledFile(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample while one more halving still leaves both sides at least the target,
		// so the result is never smaller than asked. For example, a 4000x3000 file for 1000x750
		// gives 2, then 4 (1000x750), and stops before 8 (500x375).
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		// A fresh Options object turns inJustDecodeBounds off again, so this second call returns
		// pixels rather than only the size.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Saves the bitmap as a JPEG at path, lowering the quality until the file is at most maxKb
	 * kilobytes (never below quality 10); minKb is the size under which it keeps full quality.
	 */
	public static void compressToSizeRange(Bitmap bitmap, int minKb, int maxKb, String path) {
		int quality = 100;
		byte[] data = jpeg(bitmap, quality);
		// Integer KB, so 1500 bytes counts as 1. The loop continues only while the size is above
		// both limits, so the effective cap is the larger of minKb and maxKb. Quality steps 100,
		// 90, ..., 10, at most nine re-encodings, and the last JPEG is written even if still too
		// big.
		while (data.length / 1024 > maxKb && data.length / 1024 > minKb && quality > 10) {
			quality -= 10;
			data = jpeg(bitmap, quality);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write is only logged; the caller gets no error.
			AppLog.error("compress: cannot write " + path, e);
		}
	}

	private static byte[] jpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/**
	 * A black-and-white copy: every visible pixel darker than mid grey becomes black, the rest
	 * white (the form BitmapCompressor.toMatrix reads a signature in).
	 */
	public static Bitmap toGrayscale(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// The weights sum to 1000, so grey stays within 0..255. Pure red (255,0,0) gives 76
			// and turns black.
			int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			// Fully transparent pixels become white whatever their colour.
			pixels[i] = Color.alpha(p) > 0 && grey < 128 ? Color.BLACK : Color.WHITE;
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/** The same as toGrayscale. */
	public static Bitmap prepareBitmap(Bitmap source) {
		return toGrayscale(source);
	}

	/** The same as toGrayscale. */
	public static Bitmap toBitmap(Bitmap source) {
		return toGrayscale(source);
	}

	/** Writes the bitmap as a monochrome BMP file (MonoBitmapEncoder); IOException when it cannot. */
	public static void saveAsBmp(Bitmap bitmap, String path) throws IOException {
		// Turns the encoder's false result into an IOException.
		if (!new MonoBitmapEncoder().encodeBitmap(bitmap, path)) {
			throw new IOException("cannot write " + path);
		}
	}
}
