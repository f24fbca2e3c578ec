/*
 * Hosts a photo picker made of header and content fragments, both fed the launching intent. The
 * activity ends in one of three ways: with no selection, with a list under "images", or with a
 * single image under "image". Each way puts its data onto the launching intent itself and reports
 * RESULT_OK, to the parent activity when there is one. Header clicks and content refreshes reach
 * the activity through the listener and the public refresh methods.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.albums.ChoosePhotoContentFragment;
import com.bravarel.fragment.albums.ChoosePhotoHeaderFragment;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

public class ChoosePhotoActivity extends SuperFragmentActivity implements
		ChoosePhotoHeaderFragment.OnActionChoosePhotoListener {

	private static final String TAG = "ChoosePhotoActivity";

	public static int ID_HEADER = R.id.incTagHeader;
	public static int ID_CONTENT = R.id.incTagContent;

	private ChoosePhotoHeaderFragment mHeader;
	private ChoosePhotoContentFragment mContent;
	private FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);

		mFragmentManager = getSupportFragmentManager();
		mHeader = ChoosePhotoHeaderFragment.newInstance();
		mContent = ChoosePhotoContentFragment.newInstance();
		// Both fragments receive the launching intent before they are attached.
		mHeader.setData(getIntent());
		mContent.setData(getIntent());
		updateFragments();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The fields are set in onCreate, so this rebuild runs only if one has become null.
		if (mHeader == null || mContent == null) {
			mHeader = ChoosePhotoHeaderFragment.newInstance();
			mContent = ChoosePhotoContentFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * The launching intent is reused as the result, so the caller gets its original extras plus
	 * "images"; when this activity is embedded in a parent, the parent carries the result.
	 */
	private void setResult(ArrayList<Image> selectedImages) {
		Intent data = getIntent();
		data.putExtra("images", selectedImages);
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, data);
		} else {
			getParent().setResult(Activity.RESULT_OK, data);
		}
	}
	
	private void setResult(Image selectedImage) {
		Intent data = getIntent();
		data.putExtra("image", selectedImage);
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, data);
		} else {
			getParent().setResult(Activity.RESULT_OK, data);
		}
	}
	
	/**
	 * Cancel and Back also report RESULT_OK with the unchanged intent; the caller tells them apart
	 * from a selection only by the missing "images" or "image" extra.
	 */
	private void setResult() {
		Intent data = getIntent();
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, data);
		} else {
			getParent().setResult(Activity.RESULT_OK, data);
		}
	}

	private void returnBackScreen() {
		setResult();
		finish();
		overridePendingTransition(R.animator.slide_out_bottom,
				R.animator.slide_in_top);
	}
	
	private void returnBackScreen(ArrayList<Image> selectedImages) {
		setResult(selectedImages);
		finish();
		overridePendingTransition(R.animator.slide_out_bottom,
				R.animator.slide_in_top);
	}
	
	private void returnBackScreen(Image selectedImage) {
		setResult(selectedImage);
		finish();
		overridePendingTransition(R.animator.slide_out_bottom,
				R.animator.slide_in_top);
	}

	/** Get new fragmets and show them */
	private void updateFragments() {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ID_HEADER, mHeader);
		ft.replace(ID_CONTENT, mContent);
		ft.commit();
	}

	/**
	 * Picking a single image, for example an album cover, ends the screen with that image as the
	 * result.
	 */
	public void refreshAlbumCover(Image selectedImage){		
		returnBackScreen(selectedImage);
	}

	/**
	 * The header's select button is enabled according to the flag, then each fragment that exists
	 * is refreshed.
	 */
	public void refreshChoosePhotos(boolean activateSelectedCount) {

		if (mHeader != null) {
			mHeader.activateSelectButton(activateSelectedCount);
			mHeader.refresh();
		}

		if (mContent != null) {
			mContent.refresh();
		}

	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	@Override
	public void OnCancelChooseClick() {
		returnBackScreen();
	}

	@Override
	public void OnSelectChooseClick() {
		// Whatever list the content fragment reports is returned, including an empty one.
		ArrayList<Image> selectedImages = mContent.getSelectedImages();
		returnBackScreen(selectedImages);		
	}

}
