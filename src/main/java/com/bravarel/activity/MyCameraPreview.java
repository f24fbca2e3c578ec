/*
 * A SurfaceView that opens the device camera when its surface is created, resizes itself to match
 * the preview's aspect ratio, and shows the live preview, then releases the camera when the
 * surface is destroyed. openCamera either searches for a front-facing camera on Gingerbread and
 * later or opens the default camera; surfaceCreated always asks for the default one. The open
 * camera is kept in sCamera, which both surface callbacks share, and cameraId holds the index of a
 * chosen front camera or -404 when none is recorded.
 */
package com.bravarel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

/** A basic Camera preview class */
public class MyCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
  private static final String TAG = MyCameraPreview.class.getSimpleName();
  /**
   * -404 is the value each path here sets or checks when no front camera index is recorded.
   */
  private int cameraId;
  private Context context;
  private SurfaceHolder holder;
  private Camera sCamera;


  public MyCameraPreview(Context context) {
    super(context);
    cameraId = -404; 
    this.context = context;
 
  }

  public MyCameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    cameraId = -404; 
    this.context = context;
  
  }

  public void init() {
  }

  public void release(){
  
  }
  
  public boolean isCameraInitialized() {
	 return false;
  }
  
  public int findFrontFacingCamera() {
	  return 0;
  }

  @SuppressLint("NewApi")
  private void openCamera(boolean frontCamera){
	  // Returns at once if a camera is already open, so surfaceDestroyed must release and null
	  // sCamera before another open can happen.
	  if(sCamera != null){
		  Log.e("frontCamera", "openCamera: sCamera = NULL->return");
		  return;
	  }
      if(frontCamera){
	  Log.i("frontCamera", "openCamera: frontCamera = "+frontCamera);
	  Log.i("frontCamera", "openCamera: android.os.Build.VERSION.SDK_INT = "+Build.VERSION.SDK_INT);
      // camera enumeration is only available since Gingerbread
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
		  
	  Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	  int countOfCameras = Camera.getNumberOfCameras();
	  Log.i("frontCamera", "openCamera: countOfCameras = "+countOfCameras);
	  // try to find front facing camera
	  for (int i = 0; i < countOfCameras; i++) {
		  Log.i("frontCamera", "openCamera: Start for = "+i);
		  // One CameraInfo object is reused for each index, and only its facing field is read.
		  Camera.getCameraInfo(i, cameraInfo);
		  Log.i("frontCamera", "openCamera: cameraInfo.facing = "+cameraInfo.facing);
		  Log.i("frontCamera", "openCamera: Camera.CameraInfo.CAMERA_FACING_FRONT = "+Camera.CameraInfo.CAMERA_FACING_FRONT);
		  Log.i("frontCamera", "openCamera: Camera.CameraInfo.CAMERA_FACING_BACK = "+Camera.CameraInfo.CAMERA_FACING_BACK);
		  if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			  // Only the first front-facing camera is tried: the finally block stores its index
			  // even when open throws, so any later match fails this check.
			  if(cameraId == -404){
			      try {
					  Log.i("frontCamera", "openCamera: Finded CAMERA_FACING_FRONT ID = "+i);
					  sCamera = Camera.open(i);
					  Log.i("frontCamera", "openCamera: OpenSucces ID = "+i);
				  } catch (RuntimeException e) {
					  Log.e("", "Camera failed to open: " + e.getLocalizedMessage());
				  }
			      finally{
				      Log.i("frontCamera", "openCamera: save camId = "+i);
				      cameraId = i;
			      }
			  }
		  }
	  }
	  // A value of -404 here means no front camera was found. With two or more cameras, index 1 is
	  // opened as a fallback; otherwise nothing is opened. Example: two back cameras and no front
	  // camera opens camera 1.
	  if(cameraId == -404){
		  if(countOfCameras > 1){
			  sCamera = Camera.open(1);
			  if(sCamera != null){
				  cameraId = 1;
			  }
			  Log.i("frontCamera", "openCamera: camera not found, open Id=1 ");
		  }else{
			  cameraId = -404; 
			  Log.i("frontCamera", "openCamera: old android: " + Build.VERSION.SDK_INT);
		  }
		  return;
	  }
  }else{
	  // Before Gingerbread, no camera is opened when a front camera is asked for.
	  cameraId = -404; 
	  Log.i("frontCamera", "openCamera: old android: " + Build.VERSION.SDK_INT);
  }
      }else{
	      try {
		      // Camera.open() with no index opens the first back-facing camera, or returns null if
		      // there is none; a failure is logged and sCamera stays null.
		      sCamera = Camera.open();
	      } catch (RuntimeException e) {
		      Log.e("", "Camera failed to open: " + e.getLocalizedMessage());
	      }
	      // The default camera is not tracked by index, so cameraId goes back to -404.
	      cameraId = -404; 
	      Log.i("frontCamera", "openCamera: OpenSucces default ");
      }
  }
  public void takePicture(CameraActivity camera) {
	  
  }

  public void switchCamera() {
	
  }
  
  public void setFlash(int mFlashMode){
	  
  }
  public void switchFlashMode(){
	  
  }
  public void setAutoFocus(boolean automatic) {

  }

  public boolean isAutoFocus() {

    return false;
  }
  
  public void setCameraFocus() {
	
  }
  
  public void surfaceCreated(SurfaceHolder holder) {
      openCamera(false);
	  
	  Log.e("frontCamera", "surfaceCreated");
	  try {
	      if (sCamera!=null) {
			  Log.e("frontCamera", "surfaceCreated: camera != null");
			  Camera.Parameters params = sCamera.getParameters();
			  params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			  sCamera.setParameters(params);
			  
	          // The preview size is read after the flash setting is applied, and its width over
	          // height gives the aspect ratio.
	          Camera.Size size = sCamera.getParameters().getPreviewSize();

	          float aspect = (float) size.width / size.height;

	          int previewSurfaceWidth = this.getWidth();
	          int previewSurfaceHeight = this.getHeight();

	          ViewGroup.LayoutParams lp = this.getLayoutParams();

	          // here we change the view sizes to fit the aspect ratio
	          if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
	              
	              // In portrait mode we can just set the display orientation
	              sCamera.setDisplayOrientation(90);
	              // We set the height equal to the surface's height, calculate the width
	              lp.height = previewSurfaceHeight;
	              // The display is turned 90 degrees, so width is height divided by aspect.
	              // Example: a 640x480 preview gives an aspect of about 1.33, so a surface height
	              // of 960 gives a width of 720.
	              lp.width = (int) (previewSurfaceHeight / aspect);
	          } else {
	              // In landscape mode the preview is scaled to the surface's height
	              sCamera.setDisplayOrientation(0);
	              // When the surface is narrower than the preview width, the layout params keep
	              // their current size.
	              if (previewSurfaceWidth < size.width) {
	                  
	              } else {
	                  lp.height = previewSurfaceHeight;
	                  // The width keeps the preview's aspect ratio. For a 640x480 preview, a
	                  // height of 960 gives a width of 1280, and 720 gives a width of 960.
	                  lp.width = size.width * previewSurfaceHeight / size.height;
	              }
	          }
	          this.setLayoutParams(lp);
			  // This holder is the callback's parameter, not the field, so the preview starts on
			  // the surface that was just created.
			  if (holder!=null) {
				  sCamera.setPreviewDisplay(holder);
				  sCamera.startPreview();
			  }
	
	      } else {
	    	  Log.e("frontCamera", "surfaceCreated: camera = null");
	          Toast.makeText(context, "Camera is not avialable!", Toast.LENGTH_LONG).show();
	      }
	  } catch (Exception e) {
		  // Any exception during setup is logged and the method returns; a camera already opened
		  // stays in sCamera until surfaceDestroyed.
		  Log.e(TAG, "init_camera: " + e);
		  return;
	  }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
	  // The preview is stopped before the camera is released, and sCamera is then cleared so the
	  // next surfaceCreated can open the camera again.
	  if (sCamera != null) {
		  sCamera.stopPreview();
		  sCamera.release();
		  sCamera = null;
	  }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    Log.e(TAG, "surfaceChanged");
  }

}
