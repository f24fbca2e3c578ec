/*
 * Shows a live camera preview on this SurfaceView and lets the caller toggle flash, swap between
 * back and front cameras, trigger autofocus and take a picture that SavePictureTask saves. init()
 * must run first, because it registers the surface callback and picks a CameraPreviewProvider by
 * API level; that provider opens the camera and configures the preview. Each surfaceChanged
 * records the surface format and size, then reopens the camera through preparePreview and
 * startPreview, and resumePreview replays those recorded values. mCamera is null whenever no
 * camera is open, and the sync lock guards mAutoFocusDisabled so setCameraFocus cannot start
 * autofocus once stopPreview or takePicture has set it.
 */
package com.bravarel.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.bravarel.task.SavePictureTask;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Flash codes held in mCurrentFlashMode and mapped by setFlash; switchFlashMode cycles AUTO (2)
   * to ON (0) to OFF (1) and back to AUTO.
   */
  public static final int FLASH_AUTO = 2;
  public static final int FLASH_OFF = 1;
  public static final int FLASH_ON = 0;

  private static final String TAG = "CameraPreviewLog";

  private SurfaceHolder holder;
  private Camera mCamera;
	
	/**
	 * Set to true by mAutoFocusCallback when a focus pass ends, whether or not it succeeded.
	 */
	private boolean mAutoFocus = true;
	/**
	 * Written only inside sync: true from stopPreview or takePicture until the next startPreview
	 * finishes.
	 */
	private boolean mAutoFocusDisabled = false;
	
	private FragmentActivity mActivity;
  private Object sync = new Object();
  private boolean isBackCamera = true;
  /**
   * Chosen once in init and kept for the life of the view, so later init calls do not replace it.
   */
  private CameraPreviewProvider previewProvider;
  private int mCurrentFlashMode = FLASH_AUTO;

  // last surface values, reused when the preview is resumed
  private int lastReportedWidth;
  private int lastReportedHeight;
  private int lastReportedFormat;
	
	public boolean isAutoFocus() {
		return mAutoFocus;
	}
	
	public void setAutoFocus(boolean mAutoFocus) {
		this.mAutoFocus = mAutoFocus;
	}
	
  @SuppressWarnings("UnusedDeclaration")
  public CameraPreview(Context context) {
    super(context);
    Log.d(TAG, "Constructing CameraPreview");
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(TAG, "Constructing CameraPreview");
  }

  /**
   * Must run before the surface reports a size, since preparePreview needs both holder and
   * previewProvider.
   */
  public void init() {
    holder = getHolder();
    holder.addCallback(this);
    // Push-buffer surfaces are required for camera preview on old platform versions; newer
    // versions set the type themselves.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    if (previewProvider == null) {
      // API 9 and above get the Gingerbread provider, older levels the Froyo one.
      if(Build.VERSION.SDK_INT >= 9) {
        previewProvider = new CameraPreviewGingerbread();
      } else {
        previewProvider = new CameraPreviewFroyo();
      }
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean isCameraInitialized() {
    return mCamera != null;
  }

  /**
   * Frees the camera but leaves the surface callback registered, so resumePreview or the next
   * surfaceChanged can reopen it.
   */
  public void release() {
    stopPreview();
  }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "SurfaceCreated");
	}

  @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "SurfaceDestroyed");
	}

  /**
   * Opens a fresh camera on every call, closing any open one first because an Android camera can
   * be held by only one client.
   */
  private void preparePreview() {
    Log.d(TAG, "preparePreview");
    if (mCamera != null) {
      stopPreview();
    }
    try {
      mCamera = previewProvider.openCamera(isBackCamera);
      mCamera.setPreviewDisplay(holder);
    } 
    catch (Exception e) {
      if (mCamera != null) {
        mCamera.release();
      }
      mCamera = null;
    } //end try/catch

  }

	
  private void stopPreview() {
    Log.d(TAG, "stopPreview");
    // Lock accessing the camera for autofocus
    synchronized (sync) {
    	mAutoFocusDisabled = true;
      if (mCamera != null) {
      	mCamera.cancelAutoFocus();
      }
    }
    if (mCamera != null) {
    	mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }

  /**
   * Before the first surfaceChanged the recorded width, height and format are still 0.
   */
  public void resumePreview() {
    surfaceChanged(holder, lastReportedFormat, lastReportedWidth, lastReportedHeight);
  }

  /**
   * When this function returns, the camera has been prepared to start previewing.
   */
  @SuppressWarnings("SameParameterValue")
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.d(TAG, "SurfaceChanged");
    // Now that the size is known, set up the camera parameters and begin
    // the preview.
    lastReportedWidth = w;
    lastReportedHeight = h;
    lastReportedFormat = format;

    // The camera is reopened on every size change, so settings applied earlier, such as flash, do
    // not carry over unless reapplied.
    preparePreview();

    if (mCamera != null) {
      startPreview();
    }
  }

  private void startPreview() {
    Log.d(TAG, "startPreview");
    if (mCamera == null) {
      return;
    }
    Log.d(TAG, "Current FLASHMODE: " + mCurrentFlashMode);
    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The display lets the provider match preview orientation to the screen; autofocus is
    // re-enabled only after the preview is running.
    previewProvider.startPreview(mCamera, lastReportedWidth, lastReportedHeight, display);
    synchronized (sync) {
      mAutoFocusDisabled = false;
    }
  }
	
	public void setCameraFocus(){
		if(mCamera != null){
    	Camera.Parameters parameters = mCamera.getParameters();
    	// Only auto focus mode triggers a pass; checking the flag and calling autoFocus under one
    	// lock keeps the check and the call atomic against stopPreview.
    	if(parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)){
    		synchronized (sync) { 
    			if (!mAutoFocusDisabled) { 
    				mCamera.autoFocus(mAutoFocusCallback); 
    			}
    		}
    	}
    }
	}
	
	public void switchFlashMode(){
		if(mCurrentFlashMode == FLASH_AUTO){
			mCurrentFlashMode = FLASH_ON;
		} else if(mCurrentFlashMode == FLASH_ON){
			mCurrentFlashMode = FLASH_OFF;
		} else if(mCurrentFlashMode == FLASH_OFF){
			mCurrentFlashMode = FLASH_AUTO;
		}
		// Flash is applied after the reopen because setFlash changes only an already open camera.
		stopPreview();
		preparePreview();
		startPreview();
		setFlash(mCurrentFlashMode);
	}

  /**
   * Sets flash mode for an already initialized camera.
   * @param flashmode
   */
  public void setFlash(@SuppressWarnings("SameParameterValue") int flashmode) {
    if(mCamera != null){
      Camera.Parameters params = mCamera.getParameters();
      // An unrecognised code leaves the flash mode unchanged, though the parameters are still
      // written back.
      if(flashmode == FLASH_AUTO){
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
      }
      else if(flashmode == FLASH_ON){
        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
      }
      else if(flashmode == FLASH_OFF){
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      }
      mCamera.setParameters(params);
    }
  }
	
	@SuppressWarnings("UnusedDeclaration")
  public int findFrontFacingCamera() {
		int cameraId = -1;
    // Search for the front facing camera
    int numberOfCameras = Camera.getNumberOfCameras();
    for (int i = 0; i < numberOfCameras; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        cameraId = i;
        Log.d(TAG, "Camera found");
        break;
      }
      
    }
    return cameraId;
	}
	
	public void switchCamera() {
    // preparePreview passes this flag to the provider, so flipping it before the reopen selects
    // the other camera.
    isBackCamera = !isBackCamera;

    stopPreview();
    preparePreview();
    startPreview();
	}
	
	public void takePicture(FragmentActivity activity) {
		if(mCamera != null)	{
			// Lock accessing the camera for autofocus
			synchronized (sync) {
				// Autofocus stays disabled after capture until startPreview runs again.
				mAutoFocusDisabled = true;
				mCamera.cancelAutoFocus();
			}
			
			// Kept for photoCallback, which hands it to SavePictureTask.
			mActivity = activity;
			try { 
				// Only the final picture callback is given, so the shutter, raw and postview
				// stages are skipped.
				mCamera.takePicture(null, null, null, photoCallback);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 

  private Camera.PictureCallback photoCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    	Log.d(TAG, "Camera onPictureTaken");
      // Size and camera info are read before stopPreview releases mCamera; after this callback the
      // preview stays stopped until it is resumed.
      Camera.Parameters params = mCamera.getParameters();
      Camera.Size size = params.getPictureSize();
      Camera.CameraInfo info = new Camera.CameraInfo();

      Camera.getCameraInfo(previewProvider.getCurrentCameraId(), info);
      stopPreview();

      // The task gets the picture size, sensor orientation and whether the front camera took the
      // shot.
      new SavePictureTask(mActivity, size.width, size.height, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, null, false).execute(data);
    }
  };

	/**
	 * Callback which is used for Auto Focus.
	 * 
	 * It is called when the camera finished focussing.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			mAutoFocus = true;
		}
	};
}
