/*
 * Shows a list of albums in a header fragment and a content fragment and routes their actions to
 * other screens. Tapping an album opens AlbumImagesActivity. Editing opens AlbumEditActivity and
 * adding opens NewAlbumActivity, both waiting for a result. Removing runs a DeleteAlbumTask that
 * sends a remove request. Results from the child screens and from the delete task update the
 * content fragment through refreshAfterAdd, refreshAfterUpdate and refreshAfterDelete. A running
 * delete task is cancelled in onPause, and delete failures are shown in an InfoDialog.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.AlbumsAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumsListContentFragment;
import com.bravarel.fragment.albums.AlbumsListHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

public class AlbumListActivity extends SuperFragmentActivity implements OnActionAlbumsListener, AlbumsAdapter.OnActionAlbumAdapterListener {
	private static final String TAG = "AlbumListActivity";

	/**
	 * Holds only the most recently started delete task; onPause cancels it and clears the field.
	 */
	private DeleteAlbumTask mDeleteAlbumTask;

	// fragments
	private FragmentManager mFragmentManager;
	private AlbumsListContentFragment mContent;
	private AlbumsListHeaderFragment mHeader;

	public static int ID_HEADER = R.id.incAlbumListHeader, ID_CONTENT = R.id.incAlbumListContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_list);

		mFragmentManager = getSupportFragmentManager();
		mHeader = AlbumsListHeaderFragment.newInstance();
		mContent = AlbumsListContentFragment.newInstance();

		mHeader.setData(getIntent());
		mContent.setData(getIntent());

		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// RESULT_NEW_ALBUM comes from OnAddAlbumButtonClick (NewAlbumActivity); a returned album is
		// added to the list, and a null album is ignored.
		case BravaRelApplication.RESULT_NEW_ALBUM:
			if (resultCode == RESULT_OK && data != null) {
				Album newAlbum = data.getParcelableExtra("album");
				if (newAlbum != null)
					if (mContent != null)
						mContent.refreshAfterAdd(newAlbum);
			}
			break;
		// RESULT_EDIT_ALBUM comes from OnAlbumEditClick (AlbumEditActivity). A null album is passed
		// on, and OnUpdateAlbumFinished ignores it.
		case BravaRelApplication.RESULT_EDIT_ALBUM:
			if (resultCode == RESULT_OK && data != null) {
				Album newAlbum = data.getParcelableExtra("album");
				OnUpdateAlbumFinished(newAlbum);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mContent == null) {
			mHeader = AlbumsListHeaderFragment.newInstance();
			mContent = AlbumsListContentFragment.newInstance();
			updateFragments();
		} else
			Log.d(TAG, "Refreshing not needed");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The running delete task is cancelled and dropped; nothing restarts it on resume.
		if (mDeleteAlbumTask != null) {
			mDeleteAlbumTask.cancel(true);
			mDeleteAlbumTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void returnBackScreen() {
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	private void updateFragments() {
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	}

	@Override
	public void OnAlbumEditClick(Album album) {
		Intent intent = new Intent(AlbumListActivity.this, AlbumEditActivity.class);
		// The captions are read by AlbumEditActivity's fragments; the album is sent under "album"
		// and the edited one comes back under the same key.
		intent.putExtra("header_caption", "Edit Album");
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Save");
		intent.putExtra("album", album);
		startActivityForResult(intent, BravaRelApplication.RESULT_EDIT_ALBUM);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnAlbumItemClick(Album album, User user) {
		Intent intent = new Intent(AlbumListActivity.this, AlbumImagesActivity.class);
		// The album's title becomes the header caption, so album must not be null here.
		intent.putExtra("header_caption", album.title);
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Edit");
		intent.putExtra("album", album);
		intent.putExtra("user", user);
		// Started without a result, so nothing from the images screen is reported back to this
		// list.
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnAlbumRemoveClick(Album album) {
		// The task copies the album in its constructor, so the request works on its own instance
		// rather than the adapter's.
		mDeleteAlbumTask = new DeleteAlbumTask(AlbumListActivity.this, album);
		mDeleteAlbumTask.execute();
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
		Intent intent = new Intent(AlbumListActivity.this, NewAlbumActivity.class);
		intent.putExtra("header_caption", "New Album");
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Save");
		startActivityForResult(intent, BravaRelApplication.RESULT_NEW_ALBUM);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnChooseCoverAlbumClick(Album album) {

	}

	@Override
	public void OnCreateAlbumFinished(Album album) {

	}

	@Override
	public void OnUpdateAlbumFinished(Album album) {
		if(album != null)
			if(mContent != null)
				mContent.refreshAfterUpdate(album);
	}

	@Override
	public void OnAddImagesButtonClick(Album album) {

	}

	@Override
	public void OnRemoveImagesButtonClick() {

	}

	private InfoDialog mInfoDialog;
	/**
	 * Shows a one-button error dialog. The one-element array lets the anonymous listener refer to
	 * the dialog it belongs to. mInfoDialog is cleared only if it still points to that same
	 * dialog, so a newer dialog's reference is kept.
	 */
	private void showErrorDialog(String message) {
		final InfoDialog[] dialog = new InfoDialog[1];
		mInfoDialog = dialog[0] = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

			@Override
			public void OnButtonPositiveClick(String result) {
			}

			@Override
			public void OnButtonNegativeClick() {
				// dismissAllowingStateLoss lets the dialog close even after the activity's state
				// has been saved.
				dialog[0].dismissAllowingStateLoss();
				if (mInfoDialog == dialog[0])
					mInfoDialog = null;
			}

			@Override
			public void OnCancelClick() {
			}

		});
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}
	
	@Override
	public void OnRefreshAlbumImages(boolean isRemoveActivated, boolean isEditMode) {
		
	}
	
	/**
	 * Deletes one album through RequestExecuter.removeAlbum and then updates the list or shows an
	 * error. OnRequest publishes a progress text and stores the response in the inherited
	 * mResponse field.
	 */
	public class DeleteAlbumTask extends AbstractRequestTask {
		private Album mAlbum;

		public DeleteAlbumTask(FragmentActivity activity, Album album) {
			super(activity);
			// work on a parcel copy of the album
			Parcel p = Parcel.obtain();
			album.writeToParcel(p, 0);
			// The read position must go back to 0 before createFromParcel; otherwise it would
			// start reading at the end of the written data.
			p.setDataPosition(0);
			mAlbum = Album.CREATOR.createFromParcel(p);
			// The copy is complete before recycle, so returning the parcel to the pool does not
			// affect mAlbum.
			p.recycle();
		}

		@Override
		public void OnRequest(String[] data) {
			publishProgress("Deleting...");
			RequestExecuter requestExeuter = new RequestExecuter(getActivity());
			// Only the album id is sent with the remove request.
			mResponse = requestExeuter.removeAlbum(mAlbum.albumId);
		}

		@Override
		public void OnRequestSuccess(String data) {
			// Any exception while updating the list is printed and swallowed, so it does not
			// propagate out of the success callback.
			try {
				if(AlbumListActivity.this.mContent != null)
					AlbumListActivity.this.mContent.refreshAfterDelete(mAlbum);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestError(String data) {
			// Both failure paths show the inherited mErrorMessage; the data argument is not used.
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String data) {
			showErrorDialog(mErrorMessage);
		}
		
	}

	

}
