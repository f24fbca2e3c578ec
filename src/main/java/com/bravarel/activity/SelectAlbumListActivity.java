/*
 * Shows a list of albums to pick from and returns the choice to the caller through setResult. Both
 * fragments receive the launching intent. Picking an album returns its title and albumId, while
 * onCreateClick returns only a title; either way the screen then finishes. Results for the
 * RESULT_NEW_ALBUM and RESULT_EDIT_ALBUM request codes pass the returned album to the content
 * fragment so its list shows the new or changed entry. Most listener callbacks here have empty
 * bodies.
 */
package com.bravarel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.AlbumsAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumsSelectListContentFragment;
import com.bravarel.fragment.albums.AlbumsSelectListHeaderFragment;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.User;
import com.bravarel.view.InfoDialog;

@SuppressLint("UseSparseArrays")
public class SelectAlbumListActivity extends SuperFragmentActivity implements
		OnActionAlbumsListener, AlbumsAdapter.OnActionAlbumAdapterListener,
		AlbumsSelectListContentFragment.onCreateClickListener {

    public static final int RESULT_CODE_ALBUM_SELECT = 101;
	
	@SuppressWarnings("unused")
	private final static String TAG = "AlbumListActivity";

	public static int ID_HEADER = R.id.incAlbumListHeader;
	public static int ID_CONTENT = R.id.incAlbumListContent;

	private FragmentManager mFragmentManager;

	private AlbumsSelectListHeaderFragment mHeader;

	private AlbumsSelectListContentFragment mContent;

	private InfoDialog mInfoDialog;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_list);

		mFragmentManager = getSupportFragmentManager();

		mHeader = AlbumsSelectListHeaderFragment.newInstance();
		mContent = AlbumsSelectListContentFragment.newInstance();

		// Both fragments get the launching intent before the transaction that adds them is
		// committed.
		mHeader.setData(getIntent());
		mContent.setData(getIntent());

		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes other than these two are ignored, as are results that are not RESULT_OK or
		// that carry no data.
		switch (requestCode) {
		// after album creation
		case BravaRelApplication.RESULT_NEW_ALBUM: {
			if (resultCode == RESULT_OK && data != null) {

				Album newAlbum = data.getParcelableExtra("album");

				if (newAlbum != null && mContent != null) {
					mContent.refreshAfterAdd(newAlbum);
				}
			}
			break;
		}
		// after album update
		case BravaRelApplication.RESULT_EDIT_ALBUM: {
			if (resultCode == RESULT_OK && data != null) {

				Album newAlbum = data.getParcelableExtra("album");

				// Routed through OnUpdateAlbumFinished, whose null checks skip a missing "album"
				// extra or a missing content fragment.
				OnUpdateAlbumFinished(newAlbum);
			}
			break;
		}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only mContent is checked, but both fragments are rebuilt and replaced together when it
		// is missing.
		if (mContent == null) {
			mHeader = AlbumsSelectListHeaderFragment.newInstance();
			mContent = AlbumsSelectListContentFragment.newInstance();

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
		finish();
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	private void updateFragments() {

		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).commit();
	}

	@Override
	public void OnAlbumEditClick(Album album) {
	}

	@Override
	public void OnAlbumItemClick(Album album, User user) {

		// For example, picking an album titled "Trip" finishes with RESULT_OK and an intent
		// carrying "title" set to "Trip" and that album's albumId.
		Intent returnData = new Intent();
		returnData.putExtra("title", album.title);
		returnData.putExtra("albumId", album.albumId);
		setResult(RESULT_OK, returnData);

		returnBackScreen();
	}

	@Override
	public void OnAlbumRemoveClick(Album album) {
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
		// A null album or a missing content fragment leaves the list unchanged.
		if (album != null && mContent != null) {
			mContent.refreshAfterUpdate(album);
		}
	}

	@Override
	public void OnAddImagesButtonClick(Album album) {
		
	}

	@Override
	public void OnRemoveImagesButtonClick() {
	}

	private void showErrorDialog(String message) {
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
				getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnCancelClick() {
					}

					@Override
					public void OnButtonPositiveClick(String result) {
					}

					@Override
					public void OnButtonNegativeClick() {
						// dismissAllowingStateLoss closes the dialog even if the activity has
						// already saved its state, instead of throwing.
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}
				});

		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}

	@Override
	public void OnRefreshAlbumImages(boolean isRemoveActivated, boolean isEditMode) {
	}

	@Override
	public void onCreateClick(String title) {
		// Only the title is returned, so the caller receives RESULT_OK with no "albumId" extra in
		// this case.
		Intent returnData = new Intent();
		returnData.putExtra("title", title);
		setResult(RESULT_OK, returnData);

		returnBackScreen();
	}
}
