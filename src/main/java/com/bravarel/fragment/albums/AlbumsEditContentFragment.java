/*
 * Edits an existing album's title and cover image. setData supplies the album, and onCreateView
 * copies its title and cover into the views. Tapping the cover asks the listener to pick a new
 * one, which comes back through changeCover. saveAlbum checks the title and starts
 * UpdateAlbumTask, which sends the title and cover id to the server on a background thread. On
 * success mAlbum becomes the server's version and the listener gets OnUpdateAlbumFinished; on
 * failure an error dialog is shown. onPause cancels a running task.
 */
package com.bravarel.fragment.albums;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.InfoDialog.OnDialogClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsEditContentFragment extends Fragment {

	/**
	 * Set through newInstance or setListener rather than taken from the host activity; used by the
	 * cover click and by the finished task.
	 */
	private OnActionAlbumsListener mListener;
	
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	
	private ImageView mCoverImage = null;
	private EditText mTextEdit = null;
	private InfoDialog mResultDialog = null;
	
	private Album mAlbum;
	private UpdateAlbumTask mUpdateAlbumTask;
	
	
	public static final AlbumsEditContentFragment newInstance(OnActionAlbumsListener listener) {
		
		final AlbumsEditContentFragment fg = new AlbumsEditContentFragment();
		fg.setListener(listener);
		return fg;
	}
	
	public void setListener(OnActionAlbumsListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the view before each load so the old cover does not stay visible while a new URL
		// loads; images are cached in memory and on disk.
		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true)
		.build();
		
		mImageLoader = BravaRelApplication.imageLoader;
		
		
	}
	
	/**
	 * Must run before onCreateView for the title and cover to appear; without an "album" extra
	 * mAlbum stays null, and saveAlbum and changeCover then do nothing.
	 */
	public void setData(Intent data){
		mAlbum = data.getParcelableExtra("album");
	}
	
	/**
	 * Sets both the id sent to the server, narrowed to int, and the image whose url is displayed.
	 */
	public void changeCover(Image image) {
		if(image == null || mAlbum == null)
			return;
		
		mAlbum.coverImageId = (int)image.id;
		mAlbum.coverImage = image;
		if(mAlbum != null && mAlbum.coverImage != null && !TextUtils.isEmpty(mAlbum.coverImage.url)) {
			mImageLoader.displayImage(mAlbum.coverImage.url, mCoverImage, mOptions);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.work_content_albums_new, container, false);
		mCoverImage = (ImageView)view.findViewById(R.id.iv_album_cover);
		mCoverImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnChooseCoverAlbumClick(mAlbum);
			}
		});
		
		mTextEdit = (EditText)view.findViewById(R.id.edit_title);
		if(mAlbum != null) {
			mTextEdit.setText(mAlbum.title);
		}
		
		if(mAlbum != null && mAlbum.coverImage != null && !TextUtils.isEmpty(mAlbum.coverImage.url)) {
			mImageLoader.displayImage(mAlbum.coverImage.url, mCoverImage, mOptions);
		}
		
		
		return view;
	}
	
	/**
	 * An empty title shows the error dialog; a non-empty title with no album does nothing.
	 * doInBackground never reads the execute arguments, since the title reaches the task through
	 * its constructor. Each call replaces mUpdateAlbumTask, so onPause cancels only the latest
	 * task.
	 */
	public void saveAlbum() {
		
		if(!mTextEdit.getText().toString().isEmpty()) {
			if(mAlbum != null) {
				mUpdateAlbumTask = new UpdateAlbumTask(mAlbum, mTextEdit.getText().toString());
				mUpdateAlbumTask.execute(mTextEdit.getText().toString(), "");
			}
			
		} else {
			showErrorDialog("Title is required");
		}
	}
	
	/**
	 * After a successful save this is the server's version of the album.
	 */
	public Album getNewAlbum() {
		return mAlbum;
	}
	
	/**
	 * Needs an attached activity and an inflated mTextEdit; called from both onResume and onPause.
	 */
	public void hideSoftKeybord(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
	}
	
	public void showSoftKeybord(){
		if(mTextEdit != null)
			mTextEdit.requestFocus();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		hideSoftKeybord();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no dialog or
		// listener call follows a pause.
		if(mUpdateAlbumTask != null) {
			mUpdateAlbumTask.cancel(true);
			mUpdateAlbumTask = null;
		}
		
		hideSoftKeybord();
	}
	
	/**
	 * Only the negative (close) button dismisses the dialog and clears the field; a later error
	 * builds a new dialog.
	 */
	private void showErrorDialog(String error) {
		
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info,
				error, getActivity().getString(R.string.report_close), null, 
				new OnDialogClickListener() {
					@Override
					public void OnCancelClick() {
						
					}
					@Override
					public void OnButtonNegativeClick() {
						mResultDialog.dismiss();
						mResultDialog = null;
					}
					@Override
					public void OnButtonPositiveClick(String alertText) {
					}
		});
		
		mResultDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
		
	}
	
	/**
	 * Returns the server's first error message or the exception's description, or null on success.
	 */
	public class UpdateAlbumTask extends AsyncTask<String, Void, String> {

		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";
		private String title;
		private Album album;
		private String mErrorMessage;
		
		/**
		 * The background thread reads and replaces only this Parcel copy, never mAlbum, which the
		 * UI thread uses.
		 */
		public UpdateAlbumTask(Album album, String title) {
			this.title = title;
			mErrorMessage = null;
			
			Parcel p = Parcel.obtain();
			album.writeToParcel(p, 0);
			p.setDataPosition(0);
			this.album = Album.CREATOR.createFromParcel(p);
			p.recycle();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				
				//Update album on server.
				RequestExecuter mExecuter = new RequestExecuter(getActivity());
				// A cover id of zero or below is sent as -1; for example 0 becomes -1 and 42 stays
				// 42.
				String jResult = mExecuter.updateAlbum(String.valueOf(album.albumId), title, 
						album.coverImageId > 0 ? album.coverImageId : -1);
				JSONObject jObj = new JSONObject(jResult);
				
				String mStatus = jObj.getString("status");
				
				// Any status other than "success" takes this path. If "errors" is empty,
				// mErrorMessage stays null and onPostExecute treats the result as success with the
				// unchanged copy; if "errors" is absent, getJSONArray throws and the catch records
				// the exception text.
				if(!mStatus.equals(STATUS_SUCCESS)) {
					//Get error message.
					JSONArray errors = jObj.getJSONArray("errors");
					if(errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
					return mErrorMessage;
					
				} else {
					//Get updated album information.
					album = new Album(jObj.getJSONObject("album"));
				}
				
			} catch(Exception ex) {
				// Network, JSON or missing-key failures, including a success reply without
				// "album", all end here.
				mErrorMessage = ex.toString();
				return mErrorMessage;
			}
			
			return mErrorMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Checks the field rather than the result argument; doInBackground returns that same
			// value.
			if(mErrorMessage != null) {
				//Error
				showErrorDialog(mErrorMessage);
				
			} else {
				if(album != null) {
					//Pass the album copy to the listener.
					Parcel p = Parcel.obtain();
					album.writeToParcel(p, 0);
					p.setDataPosition(0);
					mAlbum = Album.CREATOR.createFromParcel(p);
					p.recycle();
					
					mListener.OnUpdateAlbumFinished(mAlbum);
				}
			}
		}
	}
}
