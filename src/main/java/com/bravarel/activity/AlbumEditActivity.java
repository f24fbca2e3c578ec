/*
 * Hosts an album-editing screen made of a header fragment and a content fragment, both given the
 * launching intent. The activity acts as their OnActionAlbumsListener. Save requests go to the
 * content fragment. The cover picker is opened as ChoosePhotoActivity, and the image it returns is
 * handed back to the content fragment. When an update finishes, the album is attached to the
 * result intent and the screen closes with a slide animation. Callbacks this screen does not use
 * are left empty.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumsEditContentFragment;
import com.bravarel.fragment.albums.AlbumsEditHeaderFragment;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;

public class AlbumEditActivity extends SuperFragmentActivity implements OnActionAlbumsListener {
	private static final String TAG = "AlbumEditActivity";
	
	private FragmentManager mFragmentManager;
	/**
	 * Target of both onActivityResult and OnSaveAlbumButtonClick; each call checks it for null
	 * except the save path.
	 */
	private AlbumsEditContentFragment mContent;
	private AlbumsEditHeaderFragment mHeader;	
		
	/**
	 * Container view ids in activity_album_edit that the header and content fragments are placed
	 * into.
	 */
	public static int ID_HEADER = R.id.incAlbumHeader, ID_CONTENT = R.id.incAlbumContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_edit);
		
		mFragmentManager = getSupportFragmentManager();
		mHeader = AlbumsEditHeaderFragment.newInstance();
		mContent = AlbumsEditContentFragment.newInstance(this);
		
		// Both fragments read the same launching intent, which carries the captions and the
		// "album" extra put there by AlbumListActivity.OnAlbumEditClick.
		mHeader.setData(getIntent());
		mContent.setData(getIntent());
		
		// replace puts each fragment into its container in a single commit, so both appear
		// together.
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// RESULT_CHOOSE_COVER is the request code sent by OnChooseCoverAlbumClick; the chosen photo
		// comes back in the "image" extra.
		case BravaRelApplication.RESULT_CHOOSE_COVER:
			if(resultCode == RESULT_OK && data != null){
				Image image = data.getParcelableExtra("image");
				if(image != null){
					if(mContent != null)
						mContent.changeCover(image);
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always sets mContent, so this branch runs only if the field was cleared. The
		// rebuilt fragments here are not given intent data.
		if(mContent == null){
			mHeader = AlbumsEditHeaderFragment.newInstance();
			mContent = AlbumsEditContentFragment.newInstance(this);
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
	
	/**
	 * Shared exit for the system back key and the header's back button; overriding the transition
	 * right after finish makes the screen slide out to the right.
	 */
	private void returnBackScreen(){
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	@Override
	public void onBackPressed() {
		returnBackScreen();
	}
	
	private void updateFragments(){
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	}
	
	/**
	 * Reuses the launching intent as the result and adds the updated album under "album", which
	 * AlbumListActivity reads for RESULT_EDIT_ALBUM. When this activity has a parent, the result
	 * is set on the parent instead.
	 */
	private void setResult(Album album){
		Intent intent = AlbumEditActivity.this.getIntent();
		intent.putExtra("album", album);
		if(getParent() == null)
			setResult(RESULT_OK, intent);
		else
			getParent().setResult(RESULT_OK, intent);
	}

	@Override
	public void OnBackButtonClick() {
		returnBackScreen();
	}

	@Override
	public void OnEditButtonClick() {
		
	}

	@Override
	public void OnDoneButtonClick() {
		
	}

	@Override
	public void OnSaveAlbumButtonClick() {
		mContent.saveAlbum();
	}

	@Override
	public void OnAddAlbumButtonClick() {
		
	}

	@Override
	public void OnChooseCoverAlbumClick(Album album) {
		Intent intent = new Intent(AlbumEditActivity.this, ChoosePhotoActivity.class);
		intent.putExtra("header_caption", "Choose Photo");
		intent.putExtra("btn_back_caption", "Cancel");
		intent.putExtra("btn_next_caption", "Select");
		// The picker is flagged as cover mode and given the album; the chosen image returns to
		// onActivityResult under RESULT_CHOOSE_COVER.
		intent.putExtra("isChooseCoverMode", true);
		intent.putExtra("album", album);
		startActivityForResult(intent, BravaRelApplication.RESULT_CHOOSE_COVER);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnCreateAlbumFinished(Album album) {
		
	}

	@Override
	public void OnUpdateAlbumFinished(Album album) {
		// The result is set before returnBackScreen calls finish, so the album reaches the caller.
		setResult(album);
		returnBackScreen();
	}

	@Override
	public void OnAddImagesButtonClick(Album album) {
		
	}

	@Override
	public void OnRemoveImagesButtonClick() {
		
	}

	@Override
	public void OnRefreshAlbumImages(boolean isRemoveActivated, boolean isEditMode) {
		
	}

}
