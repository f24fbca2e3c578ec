/*
 * Form for creating an album, with a title field and a cover image whose tap asks the listener to
 * choose a cover. setData can supply an album whose title and cover URL prefill the form.
 * saveAlbum sends the title in a CreateAlbumTask; on success it stores a copy of the returned
 * album and reports it through OnCreateAlbumFinished, and on failure it shows an info dialog. The
 * listener comes only from newInstance or setListener, not from onAttach, so it stays null unless
 * one of those has run.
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
import com.bravarel.view.InfoDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsNewContentFragment extends Fragment {

	private ImageView mCoverImage = null;
	private EditText mTextEdit = null;

	private OnActionAlbumsListener mListener;
	private Album mAlbum;
	//album creation task
	private CreateAlbumTask mCreateAlbumTask;
	private InfoDialog mResultDialog = null;

	private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public static final AlbumsNewContentFragment newInstance(OnActionAlbumsListener listenner)
    {
    	AlbumsNewContentFragment f = new AlbumsNewContentFragment();
    	f.setListener(listenner);
        return f;
    }

    public void setListener(OnActionAlbumsListener listener)
    {
    	mListener = listener;
    }

	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // The image view is cleared before each load, and cover images are cached in memory and on
        // disk.
        mOptions = new DisplayImageOptions.Builder()
								        .resetViewBeforeLoading(true)
								        .cacheInMemory(true)
								        .cacheOnDisc(true)
								        .build();
        
        mImageLoader = BravaRelApplication.imageLoader;
	}

    public void setData(Intent intent)
    {
    	// Without an "album" extra this is null, and onCreateView then leaves the form empty.
    	mAlbum = intent.getParcelableExtra("album");
    }   

    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) 
    {    	
    	View view = inflater.inflate(R.layout.work_content_albums_new, container, false); 
    	
    	mCoverImage = (ImageView) view.findViewById(R.id.iv_album_cover);
    	mCoverImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hands over the current album, which may be null when the form was opened without
				// one.
				mListener.OnChooseCoverAlbumClick(mAlbum);
			}
		});
    	
    	mTextEdit = (EditText) view.findViewById(R.id.edit_title);
    	
    	if (mAlbum != null) {
    		mTextEdit.setText(mAlbum.title);
		}
    	
    	//Setup cover image
    	if (mAlbum != null && mAlbum.coverImage != null && !TextUtils.isEmpty(mAlbum.coverImage.url)) 
    	{							
	    	// Set and load image to image view
            mImageLoader.displayImage(mAlbum.coverImage.url, mCoverImage, mOptions);			        			       
		}
    	    	
    	return view;  
    }
    
    public void saveAlbum() 
    {
    	// An empty title never reaches the server, but a title made only of spaces passes this
    	// check.
    	if (!mTextEdit.getText().toString().isEmpty()) 
    	{
    		mCreateAlbumTask = new CreateAlbumTask();
    		// The empty second argument becomes -1 in doInBackground.
    		mCreateAlbumTask.execute(new String[]{mTextEdit.getText().toString(),""});
		}
    	else
    	{
    		showErrorDialog("Title is required");
    	}
    }

    /**
     * Returns the album given by setData until a save succeeds, and after that the copy of the
     * created album.
     */
    public Album getNewAlbum()
    {
    	return mAlbum;
    }

	public void hideSoftKeybord() 
	{
		// Needs an attached activity and a created view, because it uses getActivity and
		// mTextEdit.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
	}

	public void showSoftKeybord() 
	{
		if (mTextEdit != null) 
		{
			mTextEdit.requestFocus();
		}
	}

	@Override
	public void onResume() 
	{		
		super.onResume();
		
		hideSoftKeybord();
	}

	public void onPause() 
	{
		super.onPause();
		if (mCreateAlbumTask != null)
		{
			// A cancelled task skips onPostExecute, so no dialog or callback arrives after the
			// fragment is paused.
			mCreateAlbumTask.cancel(true);
			mCreateAlbumTask = null;
		}
		hideSoftKeybord();
	}

	public class CreateAlbumTask extends AsyncTask<String, Void, String>
	{
		private String mErrorMessage = null;
		private Album album;

		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR   = "error";
				
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... args) 
		{
			String result = null;
			
			try
			{
				RequestExecuter requester = new RequestExecuter(getActivity());
				// An empty args[1] is sent as -1 and anything else is parsed as an int; text that
				// is not a number throws and ends in the exception path.
				String response = requester.createAlbum(args[0], TextUtils.isEmpty(args[1])? -1 : Integer.parseInt(args[1]));
				JSONObject json = new JSONObject(response);
				
				// If the status is not success and "errors" is empty, mErrorMessage and album both
				// stay null, so onPostExecute neither shows a dialog nor reports an album.
				if (!json.getString("status").equals(STATUS_SUCCESS)) {
					JSONArray errors = null;
					
					errors = json.getJSONArray("errors");
					if(errors != null && errors.length() > 0) {						
						mErrorMessage = errors.getString(0);
					}
				}
				else
				{
					// On success, the created album is built from the response's "album" object.
					album = new Album(json.getJSONObject("album"));
				}				
			}catch (Exception e) {
				// On exception mErrorMessage is set, so onPostExecute shows the error dialog.
				mErrorMessage = "Unable to save album";
				return result;
			}
			return mErrorMessage;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);					
			
			//errors occurrent
			if (mErrorMessage != null) {
				
				showErrorDialog(mErrorMessage);
				
			}
			else //success
			{
				//Create parcelable object to send to list view
				if (album != null)
				{							
					// The listener receives a Parcel copy of the album, which is also kept in
					// mAlbum for getNewAlbum.
					Parcel parcel = Parcel.obtain();
					album.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					mAlbum = Album.CREATOR.createFromParcel(parcel);			
					parcel.recycle();
					
					mListener.OnCreateAlbumFinished(mAlbum);
					
				}				
			}
		}		
	}

	/** Show error dialog */
	private void showErrorDialog(String message) 
	{	
		// The dialog's close button dismisses it and clears mResultDialog; the call needs an
		// attached activity for its string and fragment manager.
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
			
			@Override
			public void OnCancelClick() {
				
			}
			
			@Override
			public void OnButtonPositiveClick(String data) {
				
			}
			
			@Override
			public void OnButtonNegativeClick() {
				mResultDialog.dismiss();
				mResultDialog = null;
			}
		});
				
		mResultDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");					
	}
}// End class
