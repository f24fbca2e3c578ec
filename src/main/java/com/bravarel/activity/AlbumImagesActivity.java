/*
 * Shows an album's images with a header, a content fragment and a footer that is attached only in
 * edit mode. The header's Edit and Done buttons call refreshAlbumImagesMode. That method adds or
 * removes the tagged footer fragment and shows or hides its container. It then pushes the edit
 * state into the content, footer and header as extras on the shared launching intent, followed by
 * refresh(). Adding images launches ChoosePhotoActivity and hands the returned list to the content
 * fragment. Removing asks the content fragment to drop its selected images.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumImagesContentFragment;
import com.bravarel.fragment.albums.AlbumImagesFooterFragment;
import com.bravarel.fragment.albums.AlbumImagesHeaderFragment;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

public class AlbumImagesActivity extends SuperFragmentActivity implements OnActionAlbumsListener {
	private static final String TAG = "AlbumImagesActivity";
	
	private FragmentManager mFragmentManager;
	private AlbumImagesContentFragment mContent;
	private AlbumImagesHeaderFragment mHeader;
	private AlbumImagesFooterFragment mFooter;	
	/**
	 * Container of the footer; it starts GONE and is made visible only when edit mode attaches a
	 * footer fragment.
	 */
	private RelativeLayout mFooterRelativeLayout;
		
	public static int ID_HEADER = R.id.incAlbumHeader, ID_CONTENT = R.id.incAlbumContent, ID_FOOTER = R.id.incAlbumFooter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_images);
		mFooterRelativeLayout = (RelativeLayout)findViewById(R.id.incAlbumFooter);
		// Hiding the container first means the screen opens in view mode with no footer space.
		mFooterRelativeLayout.setVisibility(View.GONE);
		
		mFragmentManager = getSupportFragmentManager();
		mHeader = AlbumImagesHeaderFragment.newInstance();
		mContent = AlbumImagesContentFragment.newInstance();
		mFooter = AlbumImagesFooterFragment.newInstance();
		
		mHeader.setData(getIntent());
		mContent.setData(getIntent());
		mFooter.setData(getIntent());
		
		// Only header and content are placed into containers here; a footer is attached later by
		// refreshAlbumImagesMode.
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).hide(mFooter).commit();
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// RESULT_ADD_IMAGES is the request code sent by OnAddImagesButtonClick; the picked images
		// come back in the "images" list extra.
		case BravaRelApplication.RESULT_ADD_IMAGES:
			if(resultCode == RESULT_OK && data != null){
				ArrayList<Image> images = data.getParcelableArrayListExtra("images");
				if(images != null){
					if(mContent != null)
						mContent.addSelectedImages(images);
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always sets mContent, so this rebuild runs only if the field was cleared, and
		// the new fragments get no intent data.
		if(mContent == null){
			mHeader = AlbumImagesHeaderFragment.newInstance();
			mContent = AlbumImagesContentFragment.newInstance();
			mFooter = AlbumImagesFooterFragment.newInstance();
			updateFragments();
		}else
			Log.d(TAG,"Refreshing not needed");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void returnBackScreen(){
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	@Override
	public void onBackPressed() {
		returnBackScreen();
	}
	
	private void updateFragments(){
		// Like onCreate, this places only header and content; the footer container is left alone.
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	}

	@Override
	public void OnBackButtonClick() {
		returnBackScreen();
	}

	@Override
	public void OnEditButtonClick() {
		// Enters edit mode with isRemoveActivated false, which writes disableRemoveButton true for
		// the footer.
		refreshAlbumImagesMode(false, true);
	}

	@Override
	public void OnDoneButtonClick() {
		// Leaves edit mode; isRemoveActivated has no effect here because the footer extra is
		// written only when isEditMode is true.
		refreshAlbumImagesMode(false, false);
	}

	@Override
	public void OnSaveAlbumButtonClick() {
		
	}

	@Override
	public void OnAddAlbumButtonClick() {
		
	}

	@Override
	public void OnChooseCoverAlbumClick(Album album) {
		
	}

	@Override
	public void OnCreateAlbumFinished(Album album) {
		
	}

	@Override
	public void OnUpdateAlbumFinished(Album album) {
		
	}

	@Override
	public void OnAddImagesButtonClick(Album album) {
		Intent intent = new Intent(AlbumImagesActivity.this, ChoosePhotoActivity.class);
		intent.putExtra("header_caption", "Choose Photos");
		intent.putExtra("btn_back_caption", "Cancel");
		intent.putExtra("btn_next_caption", "Select");
		// Unlike the cover picker, isChooseCoverMode is not set; picked images return as an
		// "images" list under RESULT_ADD_IMAGES.
		intent.putExtra("album", album);
		startActivityForResult(intent, BravaRelApplication.RESULT_ADD_IMAGES);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);	
	}

	@Override
	public void OnRemoveImagesButtonClick() {
		if(mContent != null){
			// Removal is followed by refresh so the content fragment redraws without the removed
			// images.
			mContent.removeSelectedImages();
			mContent.refresh();
		}
	}
	
	/**
	 * Switches between view and edit mode. In edit mode a new footer fragment is attached under
	 * the tag "AlbumImagesFooterFragment" unless one with that tag already exists. Otherwise the
	 * footer container is hidden and mFooter removed. Content, footer and header then receive the
	 * new state.
	 */
	public void refreshAlbumImagesMode(boolean isRemoveActivated, boolean isEditMode){
		if(isEditMode){
			if(!checkFragment("AlbumImagesFooterFragment")){
				mFooterRelativeLayout.setVisibility(View.VISIBLE);
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				// A fresh instance on each entry into edit mode; its tag lets checkFragment find
				// it on the next call.
				mFooter = new AlbumImagesFooterFragment();
				ft.replace(ID_FOOTER, mFooter, "AlbumImagesFooterFragment");
				ft.commit();
			}
		}else{
			if(!checkFragment("HomeFooterFragment")){
				mFooterRelativeLayout.setVisibility(View.GONE);
				FragmentTransaction ft = mFragmentManager.beginTransaction(); 
				ft.remove(mFooter);
				ft.commit();
			}
		}
		// The launching intent is changed in place and reused as the data carrier, so extras
		// written here stay for later setData calls; for example isEditMode stays true until a
		// later call overwrites it.
		Intent intent = getIntent();
		if(mContent != null){
			mContent.setEditMode(isEditMode);
			mContent.refresh();
		}
		if(mFooter != null && isEditMode){
			// Example: isRemoveActivated true writes disableRemoveButton false, so the footer is
			// told not to disable its remove button.
			intent.putExtra("disableRemoveButton", (isRemoveActivated ? false : true));
			mFooter.setData(intent);
			mFooter.refresh();
		}
		if(mHeader != null){
			intent.putExtra("isEditMode", isEditMode);
			// The header's next button reads Done while editing and Edit otherwise; Edit is also
			// the caption AlbumListActivity sets at launch.
			if(isEditMode)
				intent.putExtra("btn_next_caption","Done");
			else
				intent.putExtra("btn_next_caption","Edit");
			mHeader.setData(intent);
			mHeader.refresh();
		}
	}
	
	/**
	 * Returns true only when the manager exists, the tag is non-null and a fragment with that tag
	 * is found; a null tag gives false.
	 */
	public boolean checkFragment(String fragmentTag){
		if(mFragmentManager != null && fragmentTag != null){
			if(mFragmentManager.findFragmentByTag(fragmentTag) != null)
				return true;
			else
				return false;
		}
		return false;
	}

	
	@Override
	public void OnRefreshAlbumImages(boolean isRemoveActivated, boolean isEditMode) {
		// Lets fragments request the same mode refresh with their own remove and edit state.
		refreshAlbumImagesMode(isRemoveActivated, isEditMode);
	}
	
	

}
