package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Stand-in for the app's GPUImageCircularBlurFilter (renderer not available): keeps the blurred
 * second input and the sharp circle, whose centre is in 0..1 and whose radius and blur size are
 * fractions of the width.
 */
public class GPUImageCircularBlurFilter extends GPUImageTwoInputFilter {

	private float mExcludeBlurSize;
	private float mExcludeCircleRadius;
	private PointF mExcludeCirclePoint;

	public GPUImageCircularBlurFilter(Bitmap bluredBitmap) {
		super(null);
		setBitmap(bluredBitmap);
	}

	public void setExcludeBlurSize(float blurSize) {
		mExcludeBlurSize = blurSize;
	}

	public void setExcludeCircleRadius(float radius) {
		mExcludeCircleRadius = radius;
	}

	public void setExcludeCirclePoint(PointF point) {
		mExcludeCirclePoint = point;
	}
}
