/*
 * Shows a collage editor built from header, content and footer fragments placed in three layout
 * containers, and tracks which collage is selected. Footer clicks and setActiveCollage change the
 * selection and push the matching collage to the content fragment. On Next, the content fragment's
 * bitmap is written to a timestamped file in the pictures directory, and the path is passed to
 * ApplyFilterActivity. Back clears the current user's temporary avatar path, and camera results
 * are routed to the content fragment.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.collage.ApplyCollageContentFragment;
import com.bravarel.fragment.collage.ApplyCollageFooterFragment;
import com.bravarel.fragment.collage.ApplyCollageHeaderFragment;
import com.bravarel.pojo.ImageCollage;
import com.bravarel.utils.FileSystemHelper;
import com.bravarel.view.InfoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApplyCollageActivity extends SuperFragmentActivity implements
		ApplyCollageHeaderFragment.OnActionCollageHeaderListener,
		ApplyCollageFooterFragment.OnActionCollageFooterListener {

	private static final String TAG = "ApplyCollageActivity";
	/**
	 * Index of the selected collage, read through getCurrentPosition; it starts at 0 and is
	 * changed only by setActiveCollage and OnItemCollageClick.
	 */
	private int mCurrentCollageId = 0;
	private InfoDialog mInfoDialog;

	public int getCurrentPosition() {
		return this.mCurrentCollageId;
	}

	public static int ID_HEADER = R.id.incCollageHeader;
	public static int ID_CONTENT = R.id.incCollageContent;
	public static int ID_FOOTER = R.id.incCollageFooter;

	private ApplyCollageHeaderFragment mHeader;
	private ApplyCollageContentFragment mContent;
	private ApplyCollageFooterFragment mFooter;
	private FragmentManager mFragmentManager;
	
	/**
	 * Request code matched in onActivityResult; results carrying it are forwarded to the content
	 * fragment.
	 */
	public static final int CODE_TAKE_PICTURE = 604;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_collage);

		mFragmentManager = getSupportFragmentManager();
		mHeader = ApplyCollageHeaderFragment.newInstance();
		mContent = ApplyCollageContentFragment.newInstance();
		mFooter = ApplyCollageFooterFragment.newInstance();

		// All three fragments are replaced in one transaction so they are attached together.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ID_HEADER, mHeader);
		ft.replace(ID_CONTENT, mContent);
		ft.replace(ID_FOOTER, mFooter);
		ft.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mContent is assigned in onCreate, so this rebuild runs only if the field has become
		// null; otherwise only the log line runs.
		if (mContent == null) {
			mHeader = ApplyCollageHeaderFragment.newInstance();
			mContent = ApplyCollageContentFragment.newInstance();
			mFooter = ApplyCollageFooterFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void returnBackScreen() {
		// The temporary avatar path on the shared user object is cleared before the screen closes;
		// with no current user, the screen just closes.
		if (BravaRelApplication.currentUser != null) {
			BravaRelApplication.currentUser.tempAvatarPath = null;
		}

		finish();
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	@Override
	public void OnBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnNextClick() {		
		// Any earlier shared bitmap is recycled before the field takes the content fragment's
		// cached bitmap, so the old one's memory is released.
		if(BravaRelApplication.uploadingResultPhoto != null) {
			BravaRelApplication.uploadingResultPhoto.recycle();
			BravaRelApplication.uploadingResultPhoto = null;
		}
		BravaRelApplication.uploadingResultPhoto = mContent.getCachedBitmap();

		String mFilePath = "";
		File directory = FileSystemHelper.getPicturesDirectory();

		// Saving goes ahead only if the directory exists or can be created; otherwise nothing is
		// written and the screen stays open.
		if (!directory.exists() && !directory.mkdirs()) {
			String mResultMessage = getString(R.string.error_creating_directory);
			Log.d("SaveTask", "save mResultMessage");
		} else {
			// The name is "Bravarel_" plus 14 timestamp digits plus ".jpg", so two saves within
			// the same second get the same name; the existing file is deleted first so the newer
			// save replaces it.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String date = dateFormat.format(new Date());
			String photoFile = "Bravarel_" + date
					+ ".jpg";
			mFilePath = directory.getPath() + File.separator
					+ photoFile;

			File pictureFile = new File(mFilePath);
			if (pictureFile.exists()) {
				pictureFile.delete();
			}

			FileOutputStream out = null;
			boolean saved = false;
			try {
				out = new FileOutputStream(pictureFile);
				// saved holds compress's own success flag; any exception while opening, writing or
				// flushing turns it false.
				saved = BravaRelApplication.uploadingResultPhoto.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();

			} catch (Exception e) {
				e.printStackTrace();
				saved = false;
			} finally {
				// The stream is closed in finally even after a failed write, and a failed close
				// also counts as a failed save.
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						saved = false;
					}
				}
			}

			// On failure the partial file is removed and the method returns, leaving this screen
			// open.
			if (!saved) {
				pictureFile.delete();
				return;
			}

			// Once the file is written the bitmap is recycled; the next screen gets only the file
			// path.
			if(BravaRelApplication.uploadingResultPhoto != null) {
				BravaRelApplication.uploadingResultPhoto.recycle();
				BravaRelApplication.uploadingResultPhoto = null;
			}		
		
			Intent intent = new Intent(this, ApplyFilterActivity.class);
			intent.putExtra(ApplyFilterActivity.IS_SINGLE_PHOTO_TAG, false);
			intent.putExtra("path", mFilePath);
			// finish comes before startActivity so this screen leaves the back stack and Back from
			// the filter screen does not return here.
			finish();
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_right,
					R.animator.slide_out_left);	
		}
	}

	/** Get new fragmets and show them */
	private void updateFragments() {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ID_HEADER, mHeader);
		ft.replace(ID_CONTENT, mContent);
		ft.replace(ID_FOOTER, mFooter);
		ft.commit();
	}

	/**
	 * Takes the collage at position from a fresh ImageCollage list, so position must be a valid
	 * index. Unlike OnItemCollageClick, it updates the footer and content even when the position
	 * is unchanged.
	 */
	public void setActiveCollage(int position) {
		if (mCurrentCollageId != position) {
			mCurrentCollageId = position;
		}

		ImageCollage imageCollage = new ImageCollage();
		mFooter.selectedItem(position);
		mContent.updateCollageView(imageCollage.collages().get(position));
	}

	@Override
	public void OnItemCollageClick(AdapterView<?> parent, View view,
			int position, long id, ImageCollage.CollageData collageData) {

		// Clicking the collage that is already selected changes nothing.
		if (mCurrentCollageId != position) {
			mCurrentCollageId = position;
			mFooter.selectedItem(position);

			mContent.updateCollageView(collageData);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case CODE_TAKE_PICTURE: {

			if (resultCode == RESULT_OK) {
				if (data != null) {
					mContent.updatePhoto(data);
				}
			} else {
				// On a non-OK camera result, a set and non-empty collageTmpFile is still handed to
				// the content fragment as "selected_photo_path". It is then cleared so the same
				// file is not applied twice.
				if (BravaRelApplication.collageTmpFile != null
						&& BravaRelApplication.collageTmpFile.length() > 0) {
					Intent newData = new Intent();
					newData.putExtra("selected_photo_path",
							BravaRelApplication.collageTmpFile);
					mContent.updatePhotoFromCamera(newData);
					BravaRelApplication.collageTmpFile = null;
				}
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up the MediaStore DATA column for uri and reads the first row. Any exception, such as
	 * a null cursor or an empty result, is printed and null is returned, and the cursor is closed
	 * in every case.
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

	/**
	 * Lets the fragments toggle the header's Next button through the activity.
	 */
	public void setNextButtonEnabled(boolean isEnable) {
		if (isEnable) {
			mHeader.enableNextButton();
		} else {
			mHeader.disableNextButton();
		}
	}
}
