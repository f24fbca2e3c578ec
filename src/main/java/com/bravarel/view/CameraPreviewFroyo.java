package com.bravarel.view;

import android.hardware.Camera;
import android.view.Display;

import java.util.List;

/**
 * Camera access before API 9: only the default (back) camera, and a portrait preview.
 */
class CameraPreviewFroyo implements CameraPreviewProvider {

	@Override
	public Camera openCamera(boolean isBackCamera) {
		return Camera.open();
	}

	/**
	 * Picks the preview size closest in shape to the surface, then the one closest to it in size.
	 * Camera sizes are landscape, so a portrait surface is compared turned on its side.
	 */
	@Override
	public void startPreview(Camera camera, int width, int height, Display display) {
		camera.setDisplayOrientation(getDisplayOrientation(display));
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		double targetRatio = shortSide > 0 ? (double) longSide / shortSide : 0;
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (best == null || score(size, targetRatio, shortSide) < score(best, targetRatio, shortSide)) {
					best = size;
				}
			}
		}
		if (best != null) {
			parameters.setPreviewSize(best.width, best.height);
			camera.setParameters(parameters);
		}
		camera.startPreview();
	}

	@Override
	public int getCurrentCameraId() {
		return 0;
	}

	/**
	 * Smaller is better: the ratio difference counts first, the height difference breaks ties.
	 */
	private static double score(Camera.Size size, double targetRatio, int targetHeight) {
		return Math.abs((double) size.width / size.height - targetRatio) * 100000 + Math.abs(size.height - targetHeight);
	}

	/**
	 * The app is held in portrait, so the back camera's landscape picture is turned by 90 degrees.
	 */
	protected int getDisplayOrientation(Display display) {
		return 90;
	}
}
