package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPUImage renderer (GPUImageSketchFilter): a filter without settings.
 */
public class GPUImageSketchFilter extends GPUImageFilter {
}
