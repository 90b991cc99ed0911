/*
 * Keeps bitmaps as JPEG files ending in .fc under AppPaths.CACHE_DIR and evicts the least recently
 * used ones. load refreshes a file's modified time on each hit, so that time tracks last use.
 * trimCache runs once when a non-test instance is built and deletes the oldest files when the
 * cache grows past 10 MB or external storage runs low. save writes nothing when less than 10 MB is
 * free.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.jalsafen.app.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {

	public ImageFileCache(boolean test) {
		// trimCache's boolean result is ignored here; test instances skip trimming entirely.
		if (!test) {
			// 清理缓存目录
			trimCache(AppPaths.CACHE_DIR);
		}
	}

	private int availableMegabytes() {
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Free blocks times block size, divided by 1048576 and truncated to whole megabytes.
		double sdAvailMegabytes = (double) stats.getAvailableBlocks()
				* (double) stats.getBlockSize() / 1048576d;
		return (int) sdAvailMegabytes;
	}

	private boolean trimCache(String dirPath) {
		boolean result = true;
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// A missing or unreadable directory counts as success, since there is nothing to trim.
		if (files == null) {
			return true;
		}

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}

		// Only .fc files count toward the size, summed in an int.
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().contains(".fc")) {
				dirSize += files[i].length();
			}
		}

		// 如果缓存大于10M或可用容量低于10M,删除最旧的40%文件
		if (dirSize > 10 * 1024 * 1024 || 10 > availableMegabytes()) {
			// The 40% is taken of every file in the directory, not just .fc files: with 25 files
			// the 10 oldest are candidates, and any non-.fc among them is kept, so fewer may be
			// deleted.
			int removeFactor = (int) ((0.4 * files.length));
			// Ascending modification time, oldest first.
			Arrays.sort(files, new FileAgeComparator());
			for (int i = 0; i < removeFactor; i++) {
				if (files[i].getName().contains(".fc")) {
					files[i].delete();
				}

			}
		}

		// Reports false when free space stays at or below 10 MB even after trimming.
		if (availableMegabytes() <= 10) {
			result = false;
		}
		return result;
	}

	public Bitmap load(String filename) {
		// CACHE_DIR is joined without a separator, so it must end with one.
		String filePath = AppPaths.CACHE_DIR + filename + ".fc";
		File file = new File(filePath);
		if (file.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			if (bmp == null) {
				// A file that no longer decodes is deleted so later loads miss cleanly.
				file.delete();
			} else {
				// 更新修改时间，标记为最新访问的图片
				touch(filePath);
				return bmp;
			}
		}
		return null;
	}

	public void save(Bitmap bmp, String filename) {
		if (bmp == null) {
			return;
		}
		// 外部存储可用空间不低于10M
		if (10 <= availableMegabytes()) {
			filename = filename + ".fc";
			File dir = new File(AppPaths.CACHE_DIR);

			// 如果目录不存在
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(AppPaths.CACHE_DIR + filename);
			try {
				file.createNewFile();
				OutputStream outStream = new FileOutputStream(file);
				// Always JPEG at quality 100, whatever the name; an existing entry is overwritten.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
				Log.w("ImageFileCache", "FileNotFoundException");
			} catch (IOException e) {
				Log.w("ImageFileCache", "IOException");
			}
		}
	}

	public void touch(String filename) {
		File file = new File(filename);
		file.setLastModified(System.currentTimeMillis());
	}

	private class FileAgeComparator implements Comparator<File> {

		@Override
		public int compare(File arg0, File arg1) {
			return arg0.lastModified() > arg1.lastModified() ? 1 : arg0
					.lastModified() == arg1.lastModified() ? 0 : -1;
		}

	}

}
