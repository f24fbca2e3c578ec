package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPUImage renderer (GPUImageTwoInputFilter): a filter with a second input
 * bitmap, which it keeps. The fragment shader is not compiled, as nothing is rendered.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {

	private Bitmap mBitmap;

	public GPUImageTwoInputFilter(String fragmentShader) {
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
