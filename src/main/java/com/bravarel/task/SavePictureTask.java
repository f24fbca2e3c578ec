/*
 * Saves a camera picture as a centered square image file off the UI thread, then hands the file
 * on. The picture comes either as a Bitmap given to the constructor or, when that is null, as
 * encoded bytes passed to execute. doInBackground decodes, mirrors, rotates, crops and writes the
 * image, and returns null or an error message. onPostExecute then shows that message or, on
 * success, triggers a media scan, finishes the activity and either opens the filter screen or
 * records the file as the pending avatar.
 */
package com.bravarel.task;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bravarel.activity.ApplyFilterActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.FilterMask;
import com.bravarel.utils.FileSystemHelper;
import com.bravarel.view.InfoDialog;
import com.walnutlabs.android.ProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavePictureTask extends AsyncTask<byte[], String, String> implements DialogInterface.OnCancelListener {
	
	protected ProgressHUD mProgressHUD;
	
	protected FragmentActivity mActivity;
	private int mPictureWidth;
	private int mPictureHeight;
	private int mOrientation;
	/**
	 * Stays null unless saving fails. doInBackground returns it, and a non-null value selects the
	 * error dialog in onPostExecute.
	 */
	private String mResultMessage = null;
	private boolean isMirrored;
	private Bitmap mData;
	/**
	 * Set in doInBackground once the directory exists, and read back on the UI thread in
	 * onPostExecute.
	 */
	private String mFilePath;
	private boolean mIsAvatarProfile;
	private InfoDialog mInfoDialog;
	/**
	 * Only the eight-argument constructor sets this. Otherwise it stays false and the image is
	 * written as PNG.
	 */
	private boolean saveJPG;
	
	public SavePictureTask(FragmentActivity activity, int width, int height, int orientation, boolean isMirrored, Bitmap data ,boolean isAvatarProfile) {
		mActivity = activity;
		mPictureWidth = width;
		mPictureHeight = height;
		mOrientation = orientation;
		mData = data;
		mIsAvatarProfile = isAvatarProfile;
		this.isMirrored = isMirrored;
	}
	
	public SavePictureTask(FragmentActivity activity, int width, int height, int orientation, boolean isMirrored, Bitmap data ,boolean isAvatarProfile, boolean isSaveJPG) {
		this(activity, width, height, orientation, isMirrored,data, isAvatarProfile);
		saveJPG = isSaveJPG;
	}	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressHUD = ProgressHUD.show(mActivity.getSupportFragmentManager(), mActivity.getString(R.string.spinner_saving),
				true, true, this);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		if (mProgressHUD != null) {
			mProgressHUD.setMessage(values[0]);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressHUD != null) {
			mProgressHUD.dismissAllowingStateLoss();
		}
		
		super.onPostExecute(result);
		// A non-null result is an error message from doInBackground; null means the file was
		// written.
		if (result != null) {
			showErrorDialog(result);
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					File pictureFile = new File(mFilePath);
					Uri contentUri = Uri.fromFile(pictureFile);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(contentUri);
					mActivity.sendBroadcast(mediaScanIntent);
					mActivity.finish();
					
					if (!mIsAvatarProfile) {
						Intent intent = new Intent(mActivity, ApplyFilterActivity.class);
						intent.putExtra("path", mFilePath);
						
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);						
					} else {
						// Stores the file as the temporary avatar path, which LoadCurrentUserTask
						// carries over when it refreshes the shared user.
						if (pictureFile !=null && pictureFile.exists() && BravaRelApplication.currentUser != null) {
							BravaRelApplication.currentUser.tempAvatarPath = pictureFile.getAbsolutePath();
							BravaRelApplication.collageTmpFile = mFilePath;
							mActivity.overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
						}
					}
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected String doInBackground(byte[]... params) {
		Log.d("SaveTask","start saved");
		File pictureFileDir = FileSystemHelper.getPicturesDirectory();
		byte[] data = null;
		// The encoded bytes are used only when no bitmap was given to the constructor.
		if (mData == null) {
			data = params[0];
		}
		
		// mkdirs runs only when the directory is missing. If it fails, mFilePath stays null and
		// the directory error is returned.
		if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
			mResultMessage = mActivity.getString(R.string.error_creating_directory);
			Log.d("SaveTask", "save mResultMessage");
		} else {
			// The name has one-second resolution, so two saves in the same second get the same
			// path and the later one overwrites the earlier.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = dateFormat.format(new Date());
			String photoFile = "Bravarel_" + date + ".jpg";
			mFilePath = pictureFileDir.getPath() + File.separator + photoFile;
			File pictureFile = new File(mFilePath);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(pictureFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image bounds, which feed the sample-size
				// calculation, so the second decode loads a reduced bitmap.
				options.inJustDecodeBounds = true;
				Bitmap originalBitmap;
				if (mData == null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if (bitmap!=null){
						bitmap.recycle();
					}
					options.inSampleSize = FilterMask.calculateInSampleSize(options,
							options.outWidth, options.outHeight);
					options.inJustDecodeBounds = false;
					originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} else {
					originalBitmap = mData;
				}
				
				Bitmap estanBitmap = null;
				Matrix matrix = new Matrix();
				// Calling postScale and then postRotate mirrors each pixel first, then rotates it
				// by mOrientation degrees.
				if (isMirrored)
					matrix.postScale(-1, 1);
				matrix.postRotate(mOrientation);
				// the decoded bitmap's size replaces the size passed in
				mPictureWidth = originalBitmap.getWidth();
				mPictureHeight = originalBitmap.getHeight();
				Log.e("SavePictureTask", "Image size: " + mPictureWidth + ", " + mPictureHeight);
				// Takes the centered square whose side is the shorter edge, then applies the
				// matrix to it. For 480 wide by 640 high, the square is 480 by 480 starting at y =
				// round(160 / 2) = 80.
				if (mPictureWidth < mPictureHeight) {
					if (originalBitmap != null) {
						estanBitmap = Bitmap.createBitmap(originalBitmap,
								0, Math.round((mPictureHeight - mPictureWidth) / 2f), 
								mPictureWidth, mPictureWidth,
								matrix, true);
					}
				} else if (mPictureWidth > mPictureHeight) {
					if (originalBitmap != null) {
						estanBitmap = Bitmap.createBitmap(originalBitmap,
								Math.round((mPictureWidth - mPictureHeight) / 2f), 0, 
								mPictureHeight, mPictureHeight,
								matrix, true);
					}
				} else if (mPictureHeight == mPictureWidth) {
					if (originalBitmap != null) {
						estanBitmap = Bitmap.createBitmap(originalBitmap,
								0, 0, 
								mPictureHeight, mPictureHeight,
								matrix, true);
					}
				}
				
				// This bitmap is recycled even when it came from the constructor, so the caller's
				// bitmap cannot be used after the task runs.
				if (originalBitmap != null)
					originalBitmap.recycle();
				
				Log.d("SaveTask","finalBitmap is created: " + (estanBitmap !=null ? "TRUE" : "FALSE"));
				
				if (estanBitmap != null) {
					// Quality 100 matters only for JPEG; PNG is lossless and ignores it.
					if (saveJPG){
						estanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					}
					else{
						estanBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
				} else {
					fos.write(data);
				}
				fos.close();		
				if (estanBitmap != null)
					estanBitmap.recycle();
			} catch (Exception error) {
				// Any decode or write error closes the stream and returns the saving error text. A
				// partly written file may remain at mFilePath.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignored) {
					}
				}
				mResultMessage = mActivity.getString(R.string.error_photo_saving);
				error.printStackTrace();
			}
			
			Log.d("SaveTask","end saved");
		}
		return mResultMessage;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Interrupts the worker. AsyncTask then skips onPostExecute, so no media scan, navigation
		// or error dialog follows a cancel.
		cancel(true);
		if (mProgressHUD != null) {
			mProgressHUD.dismissAllowingStateLoss();
		}
	}
	
	
	/**
	 * Shows a one-button info dialog. Its negative button closes it and clears mInfoDialog, while
	 * the positive and cancel callbacks do nothing.
	 */
	private void showErrorDialog(String message) {
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, mActivity.getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {
					@Override
					public void OnButtonPositiveClick(String result) {

					}

					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}

					@Override
					public void OnCancelClick() {
						
					}
				});
		mInfoDialog.show(mActivity.getSupportFragmentManager(), "errorDialog");
	}
}
