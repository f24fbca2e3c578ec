package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPUImage renderer (GPUImageBrightnessFilter): keeps its brightness, -1 to 1.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

	private float mBrightness;

	public GPUImageBrightnessFilter(float brightness) {
		mBrightness = brightness;
	}
}
