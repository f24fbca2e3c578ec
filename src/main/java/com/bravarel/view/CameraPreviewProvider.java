/*
 * Opens a camera by facing, starts its preview and reports the camera id.
 */
package com.bravarel.view;

import android.hardware.Camera;
import android.view.Display;

interface CameraPreviewProvider {
  public Camera openCamera(boolean isBackCamera);
  public void startPreview(Camera camera, int width, int height, Display display);
  public int getCurrentCameraId();
}
