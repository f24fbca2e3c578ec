package com.bravarel.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Folders of the shared storage: where the app saves its pictures and where the gallery looks
 * for photo folders.
 */
public class FileSystemHelper {

	/**
	 * Pictures/BravaRel. Callers create it when it is missing.
	 */
	public static File getPicturesDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BravaRel");
	}

	/**
	 * The shared Pictures folder; its sub-folders (the app's own among them) are photo folders.
	 */
	public static String getMediaDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static String getDCIMDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	}

	/**
	 * The visible sub-folders of path; empty, never null, when path is missing.
	 */
	public static ArrayList<File> getDirectories(String path) {
		ArrayList<File> dirs = new ArrayList<File>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) {
					dirs.add(file);
				}
			}
		}
		return dirs;
	}

	/**
	 * The .jpg and .jpeg files of dir, or null when dir can't be listed.
	 */
	public static File[] getJpegFiles(File dir) {
		return dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
			}
		});
	}
}
