/*
 * Hosts the photo-editing screen. It loads the image named by the "path" extra, and its header,
 * content and footer fragments drive filter, blur, brightness, contrast, rotation and frame
 * choices held in one shared ImageEffects object. Each change is rendered on a background
 * ApplyEffectTask, whose result goes to the content fragment. The task reads and replaces the
 * activity's GPUImage and sourcePhoto fields, so user input is ignored until the running task
 * reports finished, and the lifecycle callbacks pause, resume or cancel it. Paid filters are
 * bought through IABManager; a changed purchase state is posted to the server by SendPurchaseTask,
 * which then unlocks the filter and the Next button.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.filter.ApplyFilterContentFragment;
import com.bravarel.fragment.filter.ApplyFilterFooterFragment;
import com.bravarel.fragment.filter.ApplyFilterHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.iab.IABConfiguration;
import com.bravarel.iab.IABManager;
import com.bravarel.iab.IIABObserver;
import com.bravarel.iab.model.Transaction;
import com.bravarel.iab.utils.IConfiguration;
import com.bravarel.pojo.FilterMask;
import com.bravarel.pojo.ImageEffects;
import com.bravarel.pojo.ImageFilter;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.BlurPreview;
import com.bravarel.view.InfoDialog;
import com.walnutlabs.android.ProgressHUD;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;

public class ApplyFilterActivity extends SuperFragmentActivity implements
		ApplyFilterHeaderFragment.OnActionFilterHeaderListener,
		ApplyFilterFooterFragment.OnActionFilterFooterListener,
		ApplyFilterFooterFragment.OnActionTabButtonsListener, IIABObserver,
		BlurPreview.OnBlurChangedListener {
	/**
	 * Appended to the "path" extra to name a rotated copy, which loadPhotoRotated prefers when
	 * such a file exists.
	 */
	private static final String ROTATED_FILE_SUFFIX = "_rotated";
	private static final String TAG = "ApplyFilterActivity";
	/**
	 * Upper bound in pixels for the working bitmap. onCreate overwrites it with the screen width,
	 * and a decoded photo wider than this is scaled to a square of this side.
	 */
	private static int PREVIEW_SIZE = 600;

	/**
	 * Intent extra key. When it is absent the screen runs in single-photo mode, which returns the
	 * user to NewCameraActivity on leaving.
	 */
	public static String IS_SINGLE_PHOTO_TAG = "is_single_photo";

	/**
	 * Container views that the header, content and footer fragments replace; updateFragments
	 * reuses the same three.
	 */
	public static int ID_HEADER = R.id.incFilterHeader;
	public static int ID_CONTENT = R.id.incFilterContent;
	public static int ID_FOOTER = R.id.incFilterFooter;

	private ApplyFilterHeaderFragment mHeader;
	private ApplyFilterContentFragment mContent;
	private ApplyFilterFooterFragment mFooter;

	/**
	 * Holds the bitmap that ApplyEffectTask filters. Its image is deleted after each render and on
	 * exit, so code that uses it first checks isNull and reloads through loadPhoto.
	 */
	private GPUImage mImage;
	/**
	 * Single state object shared by reference with the content fragment and each ApplyEffectTask;
	 * handlers change it and then start a render that reads it.
	 */
	private ImageEffects mImageEffects;
	/**
	 * Only the latest task is kept, and input handlers check isFilterTaskFinished so a new render
	 * starts only after the previous one has finished.
	 */
	private ApplyEffectTask mApplyEffectTask;

	private String mFilePath;
	private String mFilePathRotated;
	private boolean isSinglePhoto;

	/**
	 * Decoded, possibly scaled photo kept across renders. loadPhoto reuses it instead of decoding
	 * the file again, and a rotation replaces it with the rotated bitmap so later renders start
	 * from the turned image.
	 */
	private Bitmap sourcePhoto;
	private FragmentManager mFragmentManager;
	private InfoDialog mInfoDialog;

	private SendPurchaseTask mSendPurchaseTask;

	/**
	 * Index into the application's filter name list; OnItemFilterClick sets it from the clicked
	 * position.
	 */
	public int getCurrentPosition() {
		return mImageEffects.currentFilterId;
	}

	public boolean isFrameEnabled() {
		return mImageEffects.frameEnabled;
	}
	
	/**
	 * Changing the flag here only updates the watermark; the image is not re-rendered, unlike in
	 * OnFrameClick.
	 */
	public void setFrameEnabled(boolean enabled) {
		mImageEffects.frameEnabled = enabled;
		updateWatermark();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_filter);
		mFragmentManager = getSupportFragmentManager();

		mImageEffects = new ImageEffects();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// Screen width becomes the preview limit, e.g. 1080 on a 1080-pixel-wide display. It is
		// set before loadPhoto so the decode there scales against it.
		PREVIEW_SIZE = width;

		loadPhoto();

		Intent data = getIntent();
		// Defaults to true when the caller did not set the extra.
		isSinglePhoto = data
				.getBooleanExtra(IS_SINGLE_PHOTO_TAG, true);

		mHeader = ApplyFilterHeaderFragment.newInstance();
		// The content fragment gets the same ImageEffects instance, so its blur controls and this
		// activity read and write one object.
		mContent = ApplyFilterContentFragment.newInstance(mImageEffects, this);
		mFooter = ApplyFilterFooterFragment.newInstance();

		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).replace(ID_FOOTER, mFooter)
				.commit();
		IConfiguration configuration = new IABConfiguration();

		// Billing is set up with this activity as observer, which routes purchase callbacks to
		// onPurchaseStateChanged and onPurchaseFailed.
		IABManager.init(this, configuration, this);

	}

	/**
	 * Called from onResume. If onPause left a render paused, this only makes sure an image is
	 * loaded and lets that render continue. Otherwise it loads the photo, reusing sourcePhoto when
	 * set, and starts a full render of the current effects.
	 */
	private void getPhoto() {
		if (mApplyEffectTask != null && mApplyEffectTask.isPaused()) {
			if (mImage == null) {
				mImage = new GPUImage(this);
			}
			if (mImage.isNull()) {
				loadPhoto();
			}
			mApplyEffectTask.resume();
			return;
		}
		Bundle extras = getIntent().getExtras();
		mFilePath = extras.getString("path");
		mFilePathRotated = mFilePath + ROTATED_FILE_SUFFIX;
		if (mImage == null) {
			mImage = new GPUImage(this);
		}
		File imgFile = new File(mFilePath);
		if (imgFile.exists()) {
			if (!mImage.isNull()) {
				mImage.deleteImage();
			}
			if (sourcePhoto != null) {
				mImage.setImage(sourcePhoto);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap loadedImage = BitmapFactory.decodeFile(
						imgFile.getAbsolutePath(), opts);
				// A photo wider than PREVIEW_SIZE becomes PREVIEW_SIZE by PREVIEW_SIZE, e.g.
				// 4000x3000 with a limit of 1080 gives 1080x1080. The full-size bitmap is recycled
				// at once to free its memory.
				if (loadedImage.getWidth() > PREVIEW_SIZE) {
					Bitmap scaledPhoto = Bitmap.createScaledBitmap(
							loadedImage, PREVIEW_SIZE, PREVIEW_SIZE, true);
					loadedImage.recycle();
					loadedImage = scaledPhoto;
				}
				mImage.setImage(loadedImage);
				sourcePhoto = loadedImage;
			}
			// Runs only when the file exists; if it is missing, nothing is rendered and the
			// content view keeps what it showed.
			applyAllEffects();
		}
	}

	/**
	 * Reads the path from the launching intent each time and loads that file into mImage.
	 */
	private void loadPhoto() {
		Bundle extras = getIntent().getExtras();
		mFilePath = extras.getString("path");
		mFilePathRotated = mFilePath + ROTATED_FILE_SUFFIX;
		loadPhoto(mFilePath);
	}

	/**
	 * Prefers the file named by the path plus the rotated suffix when it exists, and falls back to
	 * the original path.
	 */
	private void loadPhotoRotated() {
		Bundle extras = getIntent().getExtras();
		mFilePath = extras.getString("path");
		mFilePathRotated = mFilePath + ROTATED_FILE_SUFFIX;

		File imgFile = new File(mFilePathRotated);
		if (imgFile.exists()) {
			loadPhoto(mFilePathRotated);
		} else {
			loadPhoto(mFilePath);
		}
	}

	/**
	 * Does nothing if the file does not exist. Once sourcePhoto is set the file is not read again,
	 * so the path matters only for the first load. Decoding uses ARGB_8888, four bytes per pixel.
	 */
	private void loadPhoto(String path) {
		if (mImage == null) {
			mImage = new GPUImage(this);
		}

		File imgFile = new File(path);
		if (imgFile.exists()) {
			if (!mImage.isNull()) {
				mImage.deleteImage();
			}
			if (sourcePhoto != null) {
				mImage.setImage(sourcePhoto);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap loadedImage = BitmapFactory.decodeFile(
						imgFile.getAbsolutePath(), opts);
				if (loadedImage.getWidth() > PREVIEW_SIZE) {
					Bitmap scaledPhoto = Bitmap.createScaledBitmap(
							loadedImage, PREVIEW_SIZE, PREVIEW_SIZE, true);
					loadedImage.recycle();
					loadedImage = scaledPhoto;
				}
				mImage.setImage(loadedImage);
				sourcePhoto = loadedImage;
			}
		}
	}

	/**
	 * Only a non-null bitmap is handed to the content fragment.
	 */
	public void updatePhoto(Bitmap photo, boolean enableButton) {
		if (photo != null) {
			mContent.updateView(photo);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Billing lifecycle calls are wrapped so an exception from IABManager is logged and does
		// not stop the activity lifecycle.
		try {
			IABManager.onStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// Fragments are rebuilt only when mContent is null; otherwise the ones from onCreate stay
		// in place.
		if (mContent == null) {
			mHeader = ApplyFilterHeaderFragment.newInstance();
			mContent = ApplyFilterContentFragment.newInstance(mImageEffects,
					this);
			mFooter = ApplyFilterFooterFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
		try {
			IABManager.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the billing resume, so the photo is loaded, or a paused render resumed, each
		// time the screen comes to the front.
		getPhoto();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
		try {
			// A running render is paused, not cancelled. Its worker blocks at the next checkpoint
			// until onResume resumes it through getPhoto.
			if (mApplyEffectTask != null && !mApplyEffectTask.isFinished()) {
				mApplyEffectTask.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");

		// The render is cancelled first so its worker stops at a checkpoint before mImage is
		// released and set to null.
		if (mApplyEffectTask != null) {
			mApplyEffectTask.cancel();
			mApplyEffectTask = null;
		}

		if (mImage != null) {
			mImage.deleteImage();
			mImage = null;
		}

		try {
			IABManager.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// When the controller's call returns true, the result goes on to the default handling;
			// a false return is logged as handled by the billing helper.
			if (IABManager.getInstance().getController()
					.onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shared by Back and Retake. It deletes the photo file at mFilePath and asks the media scanner
	 * to rescan that path. It then closes this screen and, in single-photo mode, opens
	 * NewCameraActivity again.
	 */
	private void returnBackScreen() {
		try {
			File file = new File(mFilePath);
			if (file.exists()) {
				file.delete();
			}

			// The scan runs even if the file was already missing; the callback only logs the path
			// and the resulting URI.
			MediaScannerConnection.scanFile(this,
					new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();

		if (isSinglePhoto) {
			Intent intent = new Intent(getApplicationContext(),
					NewCameraActivity.class);
			startActivity(intent);
			overridePendingTransition(R.animator.slide_out_right,
					R.animator.slide_in_left);
		}
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	@Override
	public void OnRetakeClick() {
		returnBackScreen();
	}

	@Override
	public void OnNextClick() {
		// Hands each edit setting to UploadPhotoActivity as an extra so it can rebuild the result.
		// The rendered preview travels through a static field on the application.
		Intent intent = new Intent(this, UploadPhotoActivity.class);
		intent.putExtra("imagePath", mFilePath);
		intent.putExtra("filterName",
				BravaRelApplication.getImageFilter().Filters[mImageEffects.currentFilterId]);

        intent.putExtra("brightness", mImageEffects.brightness);
        intent.putExtra("contrast", mImageEffects.contrast);
        intent.putExtra("last", mImageEffects.isBrightnessLastEdit);
        intent.putExtra("is_circular_blur_enabled", mImageEffects.isCircularBlurEnabled);
        intent.putExtra("is_horizontal_blur_enabled", mImageEffects.isHorizontalBlurEnabled);
        intent.putExtra("blur_size", mImageEffects.blurSize);

        intent.putExtra("hor_ex_area_center_h", mImageEffects.horizontalExcludeAreaCenterHeight);
        intent.putExtra("hor_ex_area_center_w", mImageEffects.horizontalExcludeAreaCenterWidth);
        intent.putExtra("hor_ex_area_h", mImageEffects.horizontalExcludeAreaHeight);
        intent.putExtra("hor_ex_blur_size", mImageEffects.horizontalExcludeBlurSize);
        intent.putExtra("hor_ratio", mImageEffects.horizontalAspectRatio);
        intent.putExtra("hor_ex_anle", mImageEffects.horizontalExcludeAngle);

        intent.putExtra("circ_radius", mImageEffects.circularExcludeCircleRadius);
        intent.putExtra("circ_blur_size", mImageEffects.circularExcludeBlurSize);
        intent.putExtra("circ_ratio", mImageEffects.circularAspectRatio);
        intent.putExtra("circ_x", mImageEffects.circularExcludeCirclePoint.x);
        intent.putExtra("circ_y", mImageEffects.circularExcludeCirclePoint.y);

        intent.putExtra("rotation", mImageEffects.rotation);

        // frameName stays null for the filter named "original" and is added as an extra only when
        // the frame is on, so in either case the receiver may get no frame name.
        String frameName = null;
        if (!BravaRelApplication.getImageFilter().Filters[mImageEffects.currentFilterId]
				.equals("original")) {
			frameName = BravaRelApplication.getImageFilter().Filters[mImageEffects.currentFilterId];
		}

		if (mImageEffects.frameEnabled) {
			intent.putExtra("frameName", frameName);
		}

		// Only one uploading bitmap is kept: the previous one is recycled before the content
		// fragment's cached bitmap takes its place.
		if (BravaRelApplication.uploadingResultPhoto != null) {
			BravaRelApplication.uploadingResultPhoto.recycle();
			BravaRelApplication.uploadingResultPhoto = null;
		}
		BravaRelApplication.uploadingResultPhoto = mContent.getCachedBitmap();

		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right,
				R.animator.slide_out_left);
		// The GPU image is released after leaving; a render reloads it from sourcePhoto if this
		// screen is shown again.
		if (mImage != null) {
			mImage.deleteImage();
			mImage = null;
		}
	}

	@Override
	public void OnItemFilterClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Clicks during a render are ignored, so the selection never changes under a running task.
		if (isFilterTaskFinished()) {
			mImageEffects.currentFilterId = position;
			// The render starts before the paid check, so a filter that is not bought is still
			// previewed; only Next is disabled and the item is marked for purchase.
			applyImageFilter();
			ImageFilter imageFilter = BravaRelApplication.getImageFilter();
			String name = imageFilter.Filters[position];
			// Without a loaded user, a paid filter counts as not bought.
			if (imageFilter.isFilterPaid(name) && (BravaRelApplication.currentUser == null
					|| !imageFilter.isAvailableForUser(name, BravaRelApplication.currentUser))) {
				mHeader.disableNextButton();
				mFooter.setPendingPurchaseItem(position);
			} else {
				mHeader.enableNextButton();
			}
			mFooter.selectedItem(position);
			mFooter.update();
			updateWatermark();
		}
	}

	/**
	 * Commits one transaction that puts the three current fragment instances into their
	 * containers.
	 */
	private void updateFragments() {
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).replace(ID_FOOTER, mFooter)
				.commit();
	}

	/**
	 * Turns the content fragment's blur overlay by 90 degrees, then renders with the rotate flag,
	 * which turns the base image by the same amount.
	 */
	private void applyImageRotate() {
		mContent.rotateBlur90();
		applyImageEffects(true, mImageEffects, mImage);
	}

	private void applyImageFilter() {
		applyImageEffects(false, mImageEffects, mImage);
	}

	private void applyAllEffects() {
		applyImageEffects(false, mImageEffects, mImage);
	}

	/**
	 * If the last task is paused, it is resumed and no new task starts. Otherwise the method waits
	 * in 100 ms steps until the previous task has finished, then starts a task on the shared
	 * effects and image with the given flag.
	 */
	private void applyImageEffects(boolean isRotate, ImageEffects imageEffect,
			GPUImage image) {
		try {
			if (mApplyEffectTask != null && !mApplyEffectTask.isFinished()) {
				if (mApplyEffectTask.isPaused()) {
					mApplyEffectTask.resume();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			while (mApplyEffectTask != null && !mApplyEffectTask.isFinished()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mApplyEffectTask = new ApplyEffectTask(isRotate, imageEffect, image);
			mApplyEffectTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnItemPurchaseClick(String itemName, int position) {
		// The store SKU is the item name with a fixed prefix, e.g. "sepia" becomes
		// "photo_filter_sepia". SendPurchaseTask strips the same prefix, so the two must stay in
		// step.
		String itemPurchaseName = "photo_filter_" + itemName;
		try {
			IABManager.getInstance().getController()
					.requestPurchase(itemPurchaseName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnItemCancelClick() {
		// Only asks the footer to invalidate its items; the effects and the pending purchase are
		// left as they are.
		if (mFooter != null) {
			mFooter.invalidateItems();
		}
	}

	@Override
	public void onBillingChecked(boolean supported) {
	}

	@Override
	public void onSubscriptionChecked(boolean supported) {
	}

	@Override
	public void onPurchaseStateChanged(Transaction transaction) {
		// Each state change starts a new task that reports the transaction to the server; the
		// field holds only the latest one.
		mSendPurchaseTask = new SendPurchaseTask(this, transaction);
		mSendPurchaseTask.execute();
	}

	@Override
	public void onPurchaseFailed() {
		// One-button dialog whose close button dismisses it and clears the field.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
				getString(R.string.error_buy_market),
				getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnCancelClick() {
					}

					@Override
					public void OnButtonPositiveClick(String password) {
					}

					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}
				});
		mInfoDialog.show(mFragmentManager, "ReportInfo");
	}

	@Override
	public void onSubscriptionExpired() {
	}

	@Override
	public void OnRotateClick() {
		if (isFilterTaskFinished()) {
			applyImageRotate();
		}
	}

	@Override
	public void OnFrameClick() {
		if (isFilterTaskFinished()) {
			// Toggling the frame re-renders, because the frame is drawn into the bitmap at the end
			// of a render, and then updates the watermark.
			mImageEffects.frameEnabled = !mImageEffects.frameEnabled;
			applyImageFilter();
			updateWatermark();
		}
	}

	@Override
	public void OnBrightChanged(int value) {
		if (isFilterTaskFinished()) {
			// Slider values are divided by 100, e.g. 50 gives 0.5. Zero becomes Float.MIN_VALUE,
			// which the render reads as no brightness adjustment and skips.
			float newValue = (float) value / 100.0f;
			if (newValue == 0.0f) {
				newValue = Float.MIN_VALUE;
			}

			mImageEffects.brightness = newValue;
			mImageEffects.isBrightnessEnabled = true;
			// Marks brightness as the latest edit, which makes the render apply it after contrast.
			mImageEffects.isBrightnessLastEdit = true;

			applyImageFilter();
		}
	}

	@Override
	public void OnContrastChanged(int value) {
		if (isFilterTaskFinished()) {
			float newValue = 0.0f;
			// Values 0 to 100 map onto 0.5 to 1.0, e.g. 40 gives 40/200 + 0.5 = 0.7. Values
			// outside that range are divided by 100, e.g. 150 gives 1.5.
			if (value >= 0 && value <= 100) {
				newValue = (float) value / 200.0f + 0.5f;
			} else {
				newValue = (float) value / 100.0f;
			}
			if (newValue == 0.0f) {
				newValue = Float.MIN_VALUE;
			}

			mImageEffects.contrast = newValue;
			mImageEffects.isContrastEnabled = true;
			mImageEffects.isBrightnessLastEdit = false;

			applyImageFilter();
		}
	}

	@Override
	public void OnCircularBlurClicked(boolean isClicked) {
		if (isFilterTaskFinished()) {
			mImageEffects.isCircularBlurEnabled = isClicked;
			// Circular and horizontal blur exclude each other: turning one on clears the other.
			if (isClicked && mImageEffects.isHorizontalBlurEnabled) {
				mImageEffects.isHorizontalBlurEnabled = false;
			}
			if (isClicked) {
				// The fade runs only when a blur is being switched on.
				fadeBlur();
			}
			applyImageFilter();
		}
	}

	@Override
	public void OnHorizontalBlurClicked(boolean isClicked) {
		if (isFilterTaskFinished()) {
			mImageEffects.isHorizontalBlurEnabled = isClicked;
			if (isClicked && mImageEffects.isCircularBlurEnabled) {
				mImageEffects.isCircularBlurEnabled = false;
			}
			if (isClicked) {
				fadeBlur();
			}
			applyImageFilter();
		}
	}

	@Override
	public void onBlurChanged() {
		if (isFilterTaskFinished()) {
			applyImageFilter();
		}
	}

	private void fadeBlur() {
		mContent.fadeBlur();
	}

	private void updateWatermark() {
		// The watermark shows only when the frame is on and the filter is not the one at index 0.
		boolean show = mImageEffects.frameEnabled
				&& mImageEffects.currentFilterId != 0;
		mContent.frameEnabled(show);
	}

	/**
	 * Renders the current effects off the UI thread in stages: an optional 90-degree turn of the
	 * base image, the named filter, blur, brightness and contrast, then the frame overlay. Between
	 * stages the worker blocks while paused and returns null if cancelled, recycling the bitmaps
	 * it holds. It reads and changes the activity's mImage and sourcePhoto directly.
	 */
	public class ApplyEffectTask extends AsyncTask<Bitmap, String, Bitmap> {
		public ImageEffects imageEffects;
		public boolean isRotate;

		protected ProgressHUD mProgressHUD;

		/**
		 * The flags are volatile because pause, resume and cancel are called from the UI thread
		 * while the worker reads them.
		 */
		private volatile boolean paused;

		private volatile boolean cancelled;

		private volatile boolean finished;

		/**
		 * Monitor the worker waits on while paused; resume notifies it.
		 */
		private Object signal = new Object();

		private String mFilterName;

		public ApplyEffectTask(boolean isRotate, ImageEffects imageEffects,
				GPUImage image) {
			// mFilterName stays null when the filter index is outside the list.
			if (imageEffects.currentFilterId >= 0
					&& imageEffects.currentFilterId < BravaRelApplication.getImageFilter().Filters.length) {
				mFilterName = BravaRelApplication.getImageFilter().Filters[imageEffects.currentFilterId];
			}
			this.imageEffects = imageEffects;
			this.isRotate = isRotate;
			this.paused = false;
			this.cancelled = false;
			this.finished = false;
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isPaused() {
			return paused;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any HUD left from an earlier show on this instance is dismissed before a new one
			// appears.
			if (mProgressHUD != null) {
				mProgressHUD.dismissAllowingStateLoss();
			}
			mProgressHUD = ProgressHUD
					.show(mFragmentManager,
							getString(R.string.spinner_applying), true, true,
							null);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (mProgressHUD != null) {
				mProgressHUD.setMessage(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Set first, so input handlers accept changes again whatever the outcome below.
			finished = true;
			if (cancelled) {
				if (mProgressHUD != null) {
					mProgressHUD.dismissAllowingStateLoss();
					mProgressHUD = null;
				}
			} else {
				// The GPU image is released after each render; the next render reloads it from
				// sourcePhoto.
				if (mImage != null && !mImage.isNull()) {
					mImage.deleteImage();
				}
				if (result != null) {
					updatePhoto(result, true);

					if (mProgressHUD != null) {
						mProgressHUD.dismissAllowingStateLoss();
						mProgressHUD = null;
					}
					return;
				} else {
					if (mProgressHUD != null) {
						mProgressHUD.dismissAllowingStateLoss();
						mProgressHUD = null;
					}

					// A null result, including one caused by an exception in doInBackground, ends
					// with an error dialog.
					showErrorDialog(getString(R.string.error_applying_filter));

					return;
				}
			}
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap bitmap = null;
			try {
				if (cancelled) {
					return bitmap;
				}
				if (!checkTaskStatus()) {
					return bitmap;
				}
				Bitmap result = null;
				// The image may have been deleted by a previous render or by onPostExecute, so it
				// is reloaded here, from sourcePhoto when available.
				if (mImage == null || mImage.isNull()) {
					loadPhoto();
				}
				if (!checkTaskStatus()) {
					return bitmap;
				}
				if (isRotate) {
					Matrix matrix = new Matrix();
					matrix.setRotate(90);
					// Rotation is kept in quarter turns and wraps: 270 plus 90 gives 360, stored
					// as 0.
					imageEffects.rotation += 90;
					if (imageEffects.rotation == 360) {
						imageEffects.rotation = 0;
					}
					int mPictureWidth = mImage.getCurrent().getWidth();
					int mPictureHeight = mImage.getCurrent().getHeight();
					// The rotated bitmap replaces both the GPU image and sourcePhoto, and the old
					// sourcePhoto is recycled, so the turn carries into later renders.
					Bitmap resultBitmapWithEffects = Bitmap.createBitmap(mImage.getCurrent(), 0, 0,
							mPictureWidth, mPictureHeight, matrix, false);
					mImage.deleteImage();
					mImage.setImage(resultBitmapWithEffects);
					if (sourcePhoto != null) {
						sourcePhoto.recycle();
					}
					sourcePhoto = resultBitmapWithEffects;
				}
				if (!checkTaskStatus()) {
					return bitmap;
				}

				// The sketch filter goes through GPUImage itself, and every other name is applied
				// by the application's ImageFilter. A negative index skips filtering and copies
				// the current bitmap.
				if (imageEffects.currentFilterId >= 0) {
					if (mFilterName.equals("sketch")) {
						mImage.setFilter(new GPUImageSketchFilter());
						result = mImage.getBitmapWithFilterApplied(mImage
								.getCurrent());
					} else {
						result = BravaRelApplication.getImageFilter().applyFilter(mFilterName,
								mImage.getCurrent());
					}
				} else {
					if (!mImage.isNull()) {
						result = mImage.getCurrent().copy(
								mImage.getCurrent().getConfig(), false);
					}
				}

				while (paused) {
					if (cancelled) {
						if (result != null)
							result.recycle();
						mImage.deleteImage();
						return null;
					}
					// paused is tested again under the lock before waiting. A resume that cleared
					// the flag after the loop test then skips the wait, and one that clears it
					// later must take the lock, so its notify comes after the wait starts.
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}
				Bitmap applied = ImageFilter.applyBlur(imageEffects, mImage,
						result, false);

				while (paused) {
					if (cancelled) {
						if (result != null)
							result.recycle();
						mImage.deleteImage();
						return null;
					}
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}
				// applyBlur may return null, in which case an unblurred copy of the filter result
				// is used.
				if (applied == null) {
					applied = result.copy(result.getConfig(), false);
				}
				if (result != null) {
					result.recycle();
					result = null;
				}

				while (paused) {
					if (cancelled) {
						if (applied != null)
							applied.recycle();
						mImage.deleteImage();
						return null;
					}
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}

				// Both adjustments read the same blurred bitmap and each assigns result, so when
				// both are set the output carries only the one run second, which is the last
				// edited. Float.MIN_VALUE means not set and skips that filter.
				if (imageEffects.isBrightnessLastEdit) {
					if (imageEffects.contrast != Float.MIN_VALUE && applied != null) {
						mImage.setFilter(new GPUImageContrastFilter(
								imageEffects.contrast));
						result = mImage.getBitmapWithFilterApplied(applied);
					}
					if (imageEffects.brightness != Float.MIN_VALUE
							&& applied != null) {
						mImage.setFilter(new GPUImageBrightnessFilter(
								imageEffects.brightness));
						result = mImage.getBitmapWithFilterApplied(applied);
					}
				} else {
					if (imageEffects.brightness != Float.MIN_VALUE && applied != null) {
						mImage.setFilter(new GPUImageBrightnessFilter(
								imageEffects.brightness));
						result = mImage.getBitmapWithFilterApplied(applied);
					}
					if (imageEffects.contrast != Float.MIN_VALUE && applied != null) {
						mImage.setFilter(new GPUImageContrastFilter(
								imageEffects.contrast));
						result = mImage.getBitmapWithFilterApplied(applied);
					}
				}

				while (paused) {
					if (cancelled) {
						if (applied != null)
							applied.recycle();
						if (result != null)
							result.recycle();
						mImage.deleteImage();
						return null;
					}
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}
				// If neither adjustment ran, result becomes a copy of the blurred bitmap.
				if (result == null) {
					result = applied.copy(applied.getConfig(), false);
				}
				if (applied != null) {
					applied.recycle();
				}

				while (paused) {
					if (cancelled) {
						if (result != null)
							result.recycle();
						mImage.deleteImage();
						return null;
					}
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}

				// The frame for the current filter name, sized like the result, is drawn at the
				// top-left of a mutable copy. Without a frame the result is copied as it is.
				if (imageEffects.frameEnabled && result != null) {
					int width = result.getWidth();
					int height = result.getHeight();
					Bitmap frame = FilterMask.getFrame(mFilterName, width,
							height);
					bitmap = result.copy(result.getConfig(), true);
					result.recycle();
					if (frame != null) {
						Canvas canvas = new Canvas(bitmap);
						canvas.drawBitmap(frame, 0, 0, null);
						frame.recycle();
					}
				} else if (result == null) {
					// With no result, the current GPU image is copied instead.
					bitmap = mImage.getCurrent().copy(
							mImage.getCurrent().getConfig(), false);
				} else {
					bitmap = result.copy(result.getConfig(), false);
					result.recycle();
				}

				// The GPU image is released here; the next render reloads it from sourcePhoto.
				mImage.deleteImage();

				while (paused) {
					if (cancelled) {
						if (bitmap != null)
							bitmap.recycle();
						return null;
					}
					synchronized (signal) {
						if (paused) signal.wait();
					}
				}
			} catch (Exception e) {
				// Any failure yields null, which onPostExecute reports with the error dialog.
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		// Blocks while paused; returns false if the task was cancelled meanwhile.
		private boolean checkTaskStatus() throws InterruptedException {
			while (paused) {
				if (cancelled) {
					mImage.deleteImage();
					return false;
				}
				synchronized (signal) {
					if (paused) signal.wait();
				}
			}
			return true;
		}

		/**
		 * Takes effect at the worker's next checkpoint; a stage already running finishes first.
		 */
		public void pause() {
			paused = true;
		}

		public void resume() {
			paused = false;
			synchronized (signal) {
				signal.notify();
			}
		}

		/**
		 * Marks the task cancelled for the checkpoints and also cancels the AsyncTask with
		 * interruption. That can wake a worker waiting on signal with an InterruptedException,
		 * which the catch turns into a null result.
		 */
		public void cancel() {
			cancelled = true;
			cancel(true);
		}
	}

	private void showErrorDialog(String message) {
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
				getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnCancelClick() {
					}

					@Override
					public void OnButtonPositiveClick(String password) {
					}

					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}
				});
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}

	/**
	 * True when no render was started or the last one has reached onPostExecute.
	 */
	private boolean isFilterTaskFinished() {
		return (mApplyEffectTask == null || mApplyEffectTask.isFinished());
	}

	/**
	 * Reports a purchase transaction to the server through RequestExecuter, then updates the user
	 * and the footer from the reply.
	 */
	public class SendPurchaseTask extends AbstractRequestTask {

		private Transaction mTransaction;

		public SendPurchaseTask(FragmentActivity mActivity,
				Transaction transaction) {
			super(mActivity);
			this.mTransaction = transaction;
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Please wait...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			// The reply is stored in mResponse for the base task.
			mResponse = executer.sendPurchase(mTransaction, null);
		}

		@Override
		public void OnRequestSuccess(String response) {
			try {
				// The SKU prefix added in OnItemPurchaseClick is removed to get the filter name
				// back, which is added to the current user's available filters when a user is
				// loaded.
				String filterName = mTransaction.mSku.substring("photo_filter_".length());
				if (filterName != null && BravaRelApplication.currentUser != null) {
					BravaRelApplication.currentUser.availableFilters.add(filterName);
				}
				
				mHeader.enableNextButton();
				// Integer.MIN_VALUE is passed as the pending position, one no list entry has, and
				// then the footer items are invalidated.
				mFooter.setPendingPurchaseItem(Integer.MIN_VALUE);
				mFooter.invalidateItems();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestError(String response) {
			// Shows the task's error message in the same one-button dialog used for purchase
			// failures.
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
					mErrorMessage, ApplyFilterActivity.this.getString(R.string.report_close), null,
					new InfoDialog.OnDialogClickListener() {

						@Override
						public void OnCancelClick() {
						}

						@Override
						public void OnButtonPositiveClick(String password) {
						}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					});
			mInfoDialog.show(mFragmentManager, "ReportInfo");
		}

		@Override
		public void OnRequestException(String response) {
			// An exception during the request gets the same dialog with the task's error message.
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
					mErrorMessage, ApplyFilterActivity.this.getString(R.string.report_close), null,
					new InfoDialog.OnDialogClickListener() {

						@Override
						public void OnCancelClick() {
						}

						@Override
						public void OnButtonPositiveClick(String password) {
						}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					});
			mInfoDialog.show(mFragmentManager, "ReportInfo");
		}

	}
}
