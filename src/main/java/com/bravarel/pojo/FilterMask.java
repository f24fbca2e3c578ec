/*
 * Loads mask and frame bitmaps from the app's assets at a requested size. getMask and getFrame
 * each pick an asset path and fall back to a second name when assetExists cannot find the first.
 * They decode the asset subsampled through decodeSampledBitmapFromInputStream, then scale the
 * result to the exact width and height. Any failure inside getMask or getFrame is printed and
 * gives a null return.
 */
package com.bravarel.pojo;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravarel.app.BravaRelApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FilterMask {
	/**
	 * Bases the factor on the shorter side. For a 2048x1024 source with 300x200 requested, width
	 * exceeds height, so it returns round(1024/200) = 5. The result can round to 0, which
	 * BitmapFactory treats as 1.
	 */
	public static int calculateInSampleSize(
		BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromInputStream(InputStream inputStream,
															int reqWidth, int reqHeight) throws IOException {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null ,options);
		if(bitmap != null)
			bitmap.recycle();

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		inputStream.reset(); // the bounds pass has read the stream
		return BitmapFactory.decodeStream(inputStream, null, options);
	}

	/**
	 * Splits the path into a folder and a file name, lists that asset folder and looks for an
	 * exact name match. A path with no folder lists the assets root, and any exception counts as
	 * not found.
	 */
	private static boolean assetExists(AssetManager assetManager, String filename) {
		try {
			File f = new File(filename);
			String parentDir = f.getParent();
			if (parentDir == null) {
				parentDir = "";
			}
			String fname = f.getName();
			String[] flist = assetManager.list(parentDir);
			if (flist == null || flist.length <= 0) {
				return false;
			}
			for (String item : flist) {
				if (fname.equals(item)) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Bitmap getMask(String mask_name, int width, int height) {
		Bitmap mask = null;

		try {
			// For name n at 640x480 this tries masks/n-640x480.png first, then
			// masks/n-1024x1024.png.
			String asset = String.format("masks/%s-%dx%d.png", mask_name, width, height);
			if (!assetExists(BravaRelApplication.getContext().getAssets(), asset)) {
				asset = String.format("masks/%s-1024x1024.png", mask_name);
			}

			InputStream isMaskImage = BravaRelApplication.getContext().getAssets().open( asset );
			Bitmap bm = decodeSampledBitmapFromInputStream(isMaskImage, width, height);
			// Scaling without filtering turns the subsampled bitmap into the exact requested size.
			mask = Bitmap.createScaledBitmap(bm, width, height, false);
			if (mask != bm) // at the asset's own size bm itself comes back
				bm.recycle();
			isMaskImage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mask;
	}

	public static Bitmap getFrame(String frame_name, int width, int height) {
		Bitmap frame = null;

		try {
			// An empty name or original means no frame, so null is returned before any asset is
			// opened.
			if(TextUtils.isEmpty(frame_name) || frame_name.equals("original"))
				return null;

			// The @2x asset is preferred, and the plain one is used only when the @2x file is
			// absent.
			String asset = String.format("frames/frame_%s_small@2x.png", frame_name);
			if (!assetExists(BravaRelApplication.getContext().getAssets(), asset)) {
				asset = String.format("frames/frame_%s_small.png", frame_name);
			}

			InputStream isMaskImage = BravaRelApplication.getContext().getAssets().open(
				asset);
			Bitmap bm = decodeSampledBitmapFromInputStream(isMaskImage, width, height);
			frame = Bitmap.createScaledBitmap(bm, width, height, false);
			if (frame != bm) // at the asset's own size bm itself comes back
				bm.recycle();
			isMaskImage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return frame;
	}
}
