package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPUImage renderer (GPUImageGaussianBlurFilter): keeps its blur size.
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {

	private float mBlurSize;

	public GPUImageGaussianBlurFilter(float blurSize) {
		mBlurSize = blurSize;
	}
}
