package com.bravarel.view;

import android.hardware.Camera;
import android.view.Display;

/**
 * Camera access from API 9: the back or the front camera, and a preview turned to match the
 * camera's mounting and the display's rotation.
 */
class CameraPreviewGingerbread extends CameraPreviewFroyo {

	private int mCameraId = 0;

	/**
	 * Opens the first camera facing the asked way, or camera 0 when there is none.
	 */
	@Override
	public Camera openCamera(boolean isBackCamera) {
		int facing = isBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo info = new Camera.CameraInfo();
		mCameraId = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				mCameraId = i;
				break;
			}
		}
		return Camera.open(mCameraId);
	}

	@Override
	public int getCurrentCameraId() {
		return mCameraId;
	}

	/**
	 * The front camera's preview is mirrored, so its turn is counted the other way.
	 */
	@Override
	protected int getDisplayOrientation(Display display) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = display.getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
