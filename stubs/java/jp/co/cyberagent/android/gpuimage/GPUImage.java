package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the GPUImage renderer (GPUImage, with the app's isNull/getCurrent): it keeps the
 * current image and filter, and getBitmapWithFilterApplied hands back a copy of its input; no
 * OpenGL is used, so nothing is rendered.
 */
public class GPUImage {

	private Bitmap mCurrent;
	private GPUImageFilter mFilter;

	public GPUImage(Context context) {
	}

	/**
	 * Keeps this very bitmap; getCurrent() returns it.
	 */
	public void setImage(Bitmap bitmap) {
		mCurrent = bitmap;
	}

	public Bitmap getCurrent() {
		return mCurrent;
	}

	public boolean isNull() {
		return mCurrent == null;
	}

	/**
	 * Forgets the current image without recycling it; the caller owns the bitmap.
	 */
	public void deleteImage() {
		mCurrent = null;
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
	}

	/**
	 * Returns a new mutable bitmap the size of bitmap, which is left untouched.
	 */
	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
}
