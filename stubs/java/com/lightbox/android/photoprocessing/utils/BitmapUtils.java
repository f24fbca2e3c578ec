package com.lightbox.android.photoprocessing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Replacement for library lightbox photoprocessing (BitmapUtils): decodes an image file sampled
 * down by a power of two to about the requested size.
 */
public class BitmapUtils {

	/**
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap getSampledBitmap(String filePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// The largest power of two that keeps both sides at least the requested size.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
