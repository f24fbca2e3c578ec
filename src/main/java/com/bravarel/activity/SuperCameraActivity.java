/*
 * Runs one android.hardware.Camera as a base activity: it shows the preview in a SurfaceView and
 * captures JPEG photos. onResume opens the camera, using the id chosen by changeCamera or
 * Camera.open() when that id is -1, and registers the surface callback. surfaceCreated then
 * records flash and front-camera support, applies the flash mode, picks preview and picture sizes,
 * resizes the SurfaceView and starts the preview. onPause releases the camera, and the flash and
 * camera switches reuse that pause/resume pair. The static wasPause flag tells onResume to call
 * surfaceCreated itself. takePicture hands the JPEG bytes to SavePictureTask with the orientation
 * that getCameraRotation stored.
 */
package com.bravarel.activity;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.interfaces.OnImageTakenListener;
import com.bravarel.task.SavePictureTask;

import java.util.List;

public abstract class SuperCameraActivity extends FragmentActivity implements SurfaceHolder.Callback {
	protected static final String TAG = SuperCameraActivity.class.getSimpleName();
	
	/**
	 * Static, so shared by every instance of every subclass. onPause and switchFlashMode set it,
	 * and onResume and surfaceDestroyed clear it.
	 */
	private static boolean wasPause=false;
	
	/**
	 * switchFlashMode cycles these in the order AUTO, ON, OFF, AUTO, and setFlash maps each one to
	 * a Camera.Parameters flash string.
	 */
	public static final int FLASH_AUTO = 2;
	public static final int FLASH_ON = 0;
	public static final int FLASH_OFF = 1;
	protected int mCurrentFlashMode = FLASH_AUTO;

	private SurfaceView sSurfaceView;
	private SurfaceHolder sHolder;
	
	/**
	 * Static volatile so other classes can read them; onCreate resets both and surfaceCreated
	 * writes them.
	 */
	public static volatile boolean isFlashSupported = false;
	public static volatile boolean isFrontCameraSupported = false;
	
	/**
	 * Filled by openCamera; getCameraRotation reads its facing and orientation, so openCamera must
	 * have run first.
	 */
	private Camera.CameraInfo mCameraInfo;

    /**
     * Last result of getCameraRotation, passed to SavePictureTask when a photo is taken.
     */
    private int orientation;

    private synchronized Camera getCamera() {
        return mCamera;
    }

    private Camera mCamera;

	protected Handler mUpdateUIHandler;

	/**
	 * Restarting through onPause/onResume applies the new mode, because surfaceCreated calls
	 * setFlash. wasPause makes onResume call surfaceCreated directly, since the existing surface
	 * may not fire that callback again.
	 */
	public void switchFlashMode() {
		onPause();
		if (mCurrentFlashMode == FLASH_AUTO) {
			mCurrentFlashMode = FLASH_ON;
		} else if (mCurrentFlashMode == FLASH_ON) {
			mCurrentFlashMode = FLASH_OFF;
		} else if (mCurrentFlashMode == FLASH_OFF) {
			mCurrentFlashMode = FLASH_AUTO;
		}
		wasPause=true;
		onResume();
	}

	/**
	 * Does nothing without an open camera or when the camera reports a null or empty flash mode.
	 * Parameters are written only when the requested mode differs from the current one. If the
	 * target is not in the supported list, the unchanged parameters are written back. Example:
	 * mode FLASH_ON, current "auto", supported list containing "on" gives "on".
	 */
	public void setFlash(int mode) {
		if (getCamera() != null) {
			Camera.Parameters parameters = getCamera().getParameters();
			String currentFlashMode = parameters.getFlashMode();
			if (!TextUtils.isEmpty(currentFlashMode)) {
				List<String> flashModes = parameters.getSupportedFlashModes();
				if (mode == FLASH_AUTO && !currentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
					if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					}
					getCamera().setParameters(parameters);
				} else if (mode == FLASH_ON && !currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
					if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}
					getCamera().setParameters(parameters);
				} else if (mode == FLASH_OFF && !currentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					getCamera().setParameters(parameters);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "Surface onCreate" );
        mCurrentFlashMode = FLASH_AUTO;
		isFlashSupported = false;
		isFrontCameraSupported = false;
	}

	public void init(OnImageTakenListener imageTakenListener) {
		 initCamera();
	}


	/**
	 * Runs on every onResume. It registers this activity as the holder's callback and makes the
	 * optional border view a square that focuses the camera when tapped.
	 */
	public void initCamera() {
		Log.e(TAG, "Surface initCamera" );
		sSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		sHolder = sSurfaceView.getHolder();
		sHolder.addCallback(this);
		// Camera preview on older Android versions needs push buffers; newer versions ignore this
		// setting.
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		RelativeLayout mBorder = (RelativeLayout) findViewById(R.id.ivCameraBorder);
		if (mBorder != null) {
			// The square uses the screen width in pixels for both sides; a 1080 px wide screen
			// gives 1080 × 1080.
			int width = dm.widthPixels;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBorder.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = width;
			mBorder.setLayoutParams(layoutParams);
			mBorder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cameraFocus();
				}
			});
		}
	}

	/**
	 * The focus result is ignored. Without an open, previewing camera the tap is only logged.
	 */
	private void cameraFocus() {
		try {
			getCamera().autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "cameraFocus: " + e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "Surface onResume openCamera");
		// openCamera returns at once if a camera is already open, so a repeated resume keeps the
		// current one; cameraId starts at -1.
		openCamera(cameraId);
		initCamera();

		// Set when the camera was released by onPause; if surfaceDestroyed ran in between, it is
		// already false and the holder callback starts the preview instead.
		if(wasPause){
			surfaceCreated( sHolder );
			wasPause=false;
		}
	}
	
	/**
	 * Open failures are swallowed and leave mCamera null, which surfaceCreated reports with a
	 * toast.
	 */
	private void openCamera(int camId) {
		if (getCamera() != null) {
			Log.e(TAG, "Surface openCamera: sCamera = NULL->return");
			return;
		}
		if (mCameraInfo == null) {
			mCameraInfo = new Camera.CameraInfo();
		}
		// For -1 the info of camera 0 is read, and getCameraRotation later uses it for whatever
		// camera Camera.open() returns.
		if (camId != -1) {
			Camera.getCameraInfo(camId, mCameraInfo);
		} else {
			Camera.getCameraInfo(0, mCameraInfo);
		}

		Log.e(TAG, "Surface openCamera");
		try {
			if (camId != -1) {
				mCamera = Camera.open(camId);
			} else {
				mCamera = Camera.open();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "Surface onPause" );
		super.onPause();
		// Makes the next onResume restart the preview itself unless the surface is destroyed
		// first.
		wasPause=true;
		// The camera is released on every pause and opened again in onResume.
		cameraPause();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "Surface onDestroy" );
		// sHolder is assigned in initCamera, which every onResume runs.
		sHolder.removeCallback(this);
		super.onDestroy();
	}

	/**
	 * Order: clear the preview callback, stop the preview, release, then null the field so
	 * openCamera will open a fresh camera.
	 */
	private void cameraPause() {
		Log.e(TAG, "Surface cameraPause" );
		if (getCamera() != null) {
			getCamera().setPreviewCallback(null);
			getCamera().stopPreview();
			getCamera().release();
            mCamera = null;
		}
	}

	/**
	 * Scans every camera id and returns true at the first front-facing one; it uses the same
	 * search as findFrontFacingCamera.
	 */
	public boolean isFrontFacingCameraSupported() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        if (cameraId != -1) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * Converts the display rotation to degrees and combines it with the sensor orientation from
	 * mCameraInfo. Example: front camera at 270 with ROTATION_90 gives (270 + 90) % 360 = 0, then
	 * (360 - 0) % 360 = 0.
	 */
	public int getCameraRotation(int rotationDispaly, Camera camera) {
        int degrees = 0;

        switch (rotationDispaly) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Example: back camera at 90 with ROTATION_0 gives (90 - 0 + 360) % 360 = 90; adding
            // 360 keeps the value non-negative.
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        orientation = result;

        return result;
    }

	@Override
	public void surfaceChanged(SurfaceHolder previewHolder, int arg1, int w, int h) {
		Log.e(TAG, "Surface surfaceChanged" );
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e(TAG, "Surface surfaceCreated" );
		try {
			if(getCamera()==null){
				Toast.makeText(this, "Camera is not avialable!", Toast.LENGTH_LONG).show();
				return;
			}
			Camera.Parameters parameters = getCamera().getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			// With a null or empty list the flag keeps its earlier value. Flash counts as
			// supported only when both auto and on are offered.
			if (flashModes != null && flashModes.size() > 0) {
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					isFlashSupported = true;
				} else {
					isFlashSupported = false;
				}
			}
			if (isFrontFacingCameraSupported() ) {
				isFrontCameraSupported = true;

			}else{
				isFrontCameraSupported = false;
			}
			setFlash(mCurrentFlashMode);

			int previewSurfaceWidth = sSurfaceView.getWidth();
			int previewSurfaceHeight = sSurfaceView.getHeight();

			Log.d("CameraPreview","start Surface Preview Size:" + previewSurfaceWidth +", "+previewSurfaceHeight);

			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			Camera.Size previewSize = setCameraSizeParameters(getCamera(), previewSurfaceWidth, previewSurfaceHeight);
			ViewGroup.LayoutParams lp = sSurfaceView.getLayoutParams();
			// The formula treats the preview size as landscape, with width as the long side.
			// Example: a 1280×720 preview in a 720 px wide view gives 1280 × 720 / 720 = 1280 px
			// of height.
			lp.height = (previewSize.width * previewSurfaceWidth) / previewSize.height;
			lp.width = previewSurfaceWidth;
			sSurfaceView.setLayoutParams(lp);
			Log.d("CameraPreview","Surface View Size:" + lp.width +", "+lp.height);

			// Display orientation is set before the preview starts.
			getCamera().setDisplayOrientation(getCameraRotation(display.getRotation(), getCamera()));

			if (holder != null) {
				getCamera().setPreviewDisplay(holder);
				getCamera().startPreview();
			}

		} catch (Exception e) {
			Log.e(TAG, "init_camera: " + e);
			return;
		}
		if (mUpdateUIHandler != null) {
			// Sent only after setup succeeds; the meaning of 1001 belongs to whatever handler was
			// put in mUpdateUIHandler.
			mUpdateUIHandler.sendEmptyMessage(1001);
		}
	}

    /**
     * Picks the preview size with getOptimalPreviewSize. It then picks the picture size with that
     * aspect ratio whose height is the smallest at or above 1024. Both are applied in one
     * setParameters call. Returns the preview size, or null without touching the camera.
     */
    public Camera.Size setCameraSizeParameters(Camera camera, int previewWidth, int previewHeight) {
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size bestSize = getOptimalPreviewSize(sizes, previewWidth, previewHeight);

        if( bestSize != null) {
            Log.d("CameraPreview", "Optimal Size:" + bestSize.width + ", " + bestSize.height);

            int width = bestSize.width;
            int height = bestSize.height;

            parameters.setPreviewSize(width, height);

            // Get the best supported picture resolution
            Camera.Size optimalSize = null;
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

            final double ASPECT_TOLERANCE = 0.1;
            final double ASPECT_RATIO = (double) width / height;
            final int TARGET_HEIGH = 1024;
            double minDiff = Integer.MAX_VALUE;
            double ratio = -1;

            // Widen the ratio tolerance step by step until a picture size of at least the target height fits
            for (double TOLERANCE = ASPECT_TOLERANCE; (optimalSize == null && TOLERANCE < 1); TOLERANCE += ASPECT_TOLERANCE ) {
                for (Camera.Size size : pictureSizes) {
                    Log.d("CameraPreview", "Picture Size: " + size.width + ", " + size.height);
                    ratio = (double)size.width / size.height;
                    if (Math.abs(ratio - ASPECT_RATIO) > TOLERANCE) continue;
                    // Only heights of at least 1024 pass, so the absolute value is just height -
                    // 1024 and the smallest such height wins.
                    if (size.height >= TARGET_HEIGH && Math.abs(size.height - TARGET_HEIGH) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - TARGET_HEIGH);
                    }
                }
            }

            if (optimalSize != null) {
                Log.d("CameraPreview", "Optimal Picture Size: " + optimalSize.width + ", " + optimalSize.height);

                try {
                    parameters.setPictureSize(optimalSize.width, optimalSize.height);
                } catch (Exception e) {
                }
            }

            camera.setParameters(parameters);
        }
        return( bestSize );
    }

    /**
     * Because the view is portrait and camera sizes are landscape, targetRatio is h / w and
     * size.width is matched against the view height. Example: view 720×1280 gives 1.778; 1280×720
     * fits with a difference of 0, while 640×480 (1.333) is 0.44 away and skipped. A null or empty
     * list yields null.
     */
    private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.2;

        double ratio = -1;
        double targetRatio = (double) h / w;

        // A w of 0 makes targetRatio Infinity in double division, so every size fails the ratio
        // test and the fallback loop chooses.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Prefer a size whose ratio matches the surface
        for (Camera.Size size : sizes) {
            ratio = (double)size.width / size.height;

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.width - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - targetHeight);
            }
        }

        // Otherwise take the size with the closest height, ignoring the ratio
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG, "Surface surfaceDestroyed" );
		// Clearing the flag leaves surfaceCreated to the holder callback when a new surface is
		// made, instead of onResume calling it too.
		wasPause=false;
	}
	


    private boolean isCollageMode;
    /**
     * Uses the orientation, isFrontCamera and isCollageMode values current at capture time; the
     * preview is not restarted here.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "Camera onPictureTaken");

            getCamera().stopPreview();

            new SavePictureTask(SuperCameraActivity.this, 0, 0, orientation, isFrontCamera,null,isCollageMode, true).execute(new byte[][]{data});
        }
    };

    /**
     * The flag is stored first because jpegCallback reads it later. Errors, such as having no open
     * camera, are only printed.
     */
    public void takePicture(boolean isCollageMode){
        this.isCollageMode=isCollageMode;
        try{
            getCamera().takePicture(null, null, jpegCallback);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	//Stuff for swapping cameras

    private boolean isFrontCamera = false;
    /**
     * -1 means Camera.open() with no id; changeCamera sets it and openCamera reads it.
     */
    private int cameraId = -1;

    /**
     * Returns the first front-facing camera id, or -1 when there is none.
     */
    public int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }
	
	/**
	 * The id is set between onPause, which releases the old camera, and onResume, which opens the
	 * new one. With no front camera, findFrontFacingCamera returns -1, so Camera.open() is used
	 * again.
	 */
	public void changeCamera(){
		isFrontCamera = !isFrontCamera;

		onPause();

        if (isFrontCamera) {
            cameraId = findFrontFacingCamera();
        } else {
            cameraId = -1;
        }
		
		onResume();
	}

}
