package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPUImage renderer (GPUImageFilter): the base of the filters, with the hooks
 * the app's blur filters override. No program is built and no uniform is sent,
 * since the stand-in GPUImage renders nothing.
 */
public class GPUImageFilter {

	public GPUImageFilter() {
	}

	public void onInit() {
	}

	public void onInitialized() {
	}

	public void onOutputSizeChanged(int width, int height) {
	}

	/**
	 * 0: there is no GL program.
	 */
	public int getProgram() {
		return 0;
	}

	protected void setFloat(int location, float floatValue) {
	}
}
