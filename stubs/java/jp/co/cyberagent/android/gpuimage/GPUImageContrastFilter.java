package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPUImage renderer (GPUImageContrastFilter): keeps its contrast, 1 unchanged.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

	private float mContrast;

	public GPUImageContrastFilter(float contrast) {
		mContrast = contrast;
	}
}
