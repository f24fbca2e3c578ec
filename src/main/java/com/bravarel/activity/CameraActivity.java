/*
 * Runs a camera screen whose header, content and footer fragments send their clicks here. The
 * content fragment owns the CameraPreview. The activity initializes it on each resume, resumes its
 * preview after a pause, and releases it on pause, on back and before opening the gallery.
 * Capture, flash and camera-switch requests are passed to the preview only while it reports being
 * initialized. A gallery pick is turned into a file path and sent to PhotoEditActivity, and that
 * editor's RESULT_CLOSE_ALL is passed back to this screen's caller.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.camera.CameraContentFragment;
import com.bravarel.fragment.camera.CameraFooterFragment;
import com.bravarel.fragment.camera.CameraHeaderFragment;
import com.bravarel.view.CameraPreview;

public class CameraActivity extends SuperFragmentActivity implements
		CameraFooterFragment.OnActionCameraFooterListener,
		CameraHeaderFragment.OnActionCameraHeaderListener {

	private static final String TAG = "CameraActivity";

	public static int ID_HEADER = R.id.incCameraHeader;
	public static int ID_CONTENT = R.id.incCameraContent;
	public static int ID_FOOTER = R.id.incCameraFooter;

	private CameraHeaderFragment mHeader;
	private CameraContentFragment mContent;
	private CameraFooterFragment mFooter;
	private FragmentManager mFragmentManager;

	/**
	 * True from onPause until the next onResume, telling onResume to resume the preview and not
	 * only re-initialize it.
	 */
	private boolean wasPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// The overlay is sized to a square as wide as the screen and centred; a 1080-pixel-wide
		// display gives a 1080×1080 overlay.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;		
		RelativeLayout overlay = (RelativeLayout) findViewById(R.id.content_camera_overlay);
		RelativeLayout.LayoutParams organizeLayoutParams = (RelativeLayout.LayoutParams) overlay
				.getLayoutParams();
		organizeLayoutParams.width = width;
		organizeLayoutParams.height = width;
		organizeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		overlay.setLayoutParams(organizeLayoutParams);		
		
		
		mFragmentManager = getSupportFragmentManager();
		mContent = CameraContentFragment.newInstance();
		mHeader = CameraHeaderFragment.newInstance();
		mFooter = CameraFooterFragment.newInstance();
		updateFragments();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The preview may not exist yet on the first resume, hence the null check; init runs on
		// every resume, but resumePreview only follows a pause.
		if (mContent.getCameraInstance() != null) {

			mContent.getCameraInstance().init();

			if (wasPause) {
				mContent.getCameraInstance().resumePreview();
			}
		}
		wasPause = false;

		// The fragments are set in onCreate, so this rebuild runs only if one of the fields has
		// become null.
		if (mHeader == null || mFooter == null || mContent == null) {
			mContent = CameraContentFragment.newInstance();
			mHeader = CameraHeaderFragment.newInstance();
			mFooter = CameraFooterFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPause = true;

		// getCameraInstance returns null for an uninitialized camera, so only an initialized
		// camera is released.
		if (getCameraInstance() != null) {
			getCameraInstance().release();
		}
	}

	public void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the preview only when it exists and reports being initialized; otherwise null, so
	 * each caller skips its action.
	 */
	public CameraPreview getCameraInstance() {
		return mContent.getCameraInstance() != null
				&& mContent.getCameraInstance().isCameraInitialized() ? mContent
				.getCameraInstance() : null;
	}

	public boolean isCameraAvailable() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	public boolean isFrontCameraAvailable() {
		boolean status = false;
		if (mContent.getCameraInstance() != null) {
			int cameraId = mContent.getCameraInstance()
					.findFrontFacingCamera();

			// findFrontFacingCamera returns a negative id when no front camera is found.
			if (cameraId >= 0) {
				status = true;
			}

		}
		return status;
	}

	private void returnBackScreen() {

		if (getCameraInstance() != null) {
			getCameraInstance().release();
		}

		finish();

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	@Override
	public void OnCancelClick() {
		returnBackScreen();
	}

	@Override
	public void OnTakePictureClick() {
		if (getCameraInstance() != null) {
			getCameraInstance().takePicture(this);
		}
	}

	@Override
	public void OnGalleryClick() {

		// The camera is released before leaving for the gallery; onResume initializes it again on
		// return.
		if (getCameraInstance() != null) {
			getCameraInstance().release();
		}

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code RESULT_PICK_IMAGE is matched in onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				BravaRelApplication.RESULT_PICK_IMAGE);
	}

	@Override
	public void OnCameraFlashClick() {
		if (getCameraInstance() != null) {
			getCameraInstance().switchFlashMode();
		}
	}

	@Override
	public void OnCameraSwitchClick() {
		// Switching is attempted only when a front camera exists and the current camera is
		// initialized.
		if (isFrontCameraAvailable() && getCameraInstance() != null) {
			getCameraInstance().switchCamera();
		}
	}

	/** Get new fragments and show them */
	private void updateFragments() {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ID_HEADER, mHeader);
		ft.replace(ID_CONTENT, mContent);
		ft.replace(ID_FOOTER, mFooter);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case BravaRelApplication.RESULT_PICK_IMAGE: {

			if (resultCode == RESULT_OK) {
				if (data != null) {
					try {
						Uri streamUri = (Uri) data
								.getParcelableExtra(Intent.EXTRA_STREAM);
						Uri actualUri = data.getData();
						String actualFilename = getPath(actualUri);
						if (!TextUtils.isEmpty(actualFilename)
								|| actualUri == null) {
						} else {
							actualFilename = actualUri.getPath();
							if (actualFilename.startsWith("file://")) {
								actualFilename = actualFilename.substring(7);
							}
						}

						// The error toast appears only when there is neither a file path nor a
						// stream Uri.
						if (TextUtils.isEmpty(actualFilename)
								&& streamUri == null) {
							Toast.makeText(
									this,
									"Files are available to a choice: .jpg, .jpeg, .png",
									Toast.LENGTH_LONG).show();
						} else {

							// Both flags are copied from this screen's launching intent so the
							// editor receives the same options.
							boolean isAvatarProfile = getIntent()
									.getBooleanExtra("isAvatarProfile", false);
							boolean isVerticalHide = getIntent()
									.getBooleanExtra("is_vertical_hide", false);

							Intent intent = new Intent(
									getApplicationContext(),
									PhotoEditActivity.class);
							intent.putExtra("selected_photo_path", "file://"
									+ actualFilename);
							if (streamUri != null) {
								intent.putExtra("stream", streamUri);
							}
							intent.putExtra("is_vertical_hide", isVerticalHide);
							intent.putExtra("isAvatarProfile", isAvatarProfile);

							// The editor's request code is RESULT_CLOSE_ALL, handled by the case
							// below.
							startActivityForResult(intent,
									BravaRelApplication.RESULT_CLOSE_ALL);
							overridePendingTransition(
									R.animator.slide_in_right,
									R.animator.slide_out_left);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}

		// The editor's result is passed to this screen's caller as result code RESULT_CLOSE_ALL.
		case BravaRelApplication.RESULT_CLOSE_ALL: {
			setResult(BravaRelApplication.RESULT_CLOSE_ALL);
			finish();
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same lookup as in the collage screen: the first row's DATA column, null on any exception,
	 * and the cursor closed in every case.
	 */
	public String getPath(Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, projection, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

}
