/*
 * Builds the upload-details screen: a preview of the photo, a caption field, location and album
 * buttons, and Facebook and Twitter share toggles. Taps are passed to the host activity through
 * OnActionUploadContentListener, which onAttach requires the host to implement, and the host is
 * also cast to UploadPhotoActivity to read the collage mode, photo path and location setting. The
 * view fields are only set in onCreateView, so getCaption, setAlbum and hideSoftKeyboard only work
 * after the view has been built. onResume keeps the location button's enabled state in line with
 * the activity.
 */
package com.bravarel.fragment.upload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravarel.activity.UploadPhotoActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.SuperWatermarkFragment;
import com.bravarel.view.ButtonAutoBg;
import com.bravarel.view.LimitedEditText;

import java.io.File;

public class UploadContentFragment extends SuperWatermarkFragment {
	
	/**
	 * Set in onAttach, which runs before onCreateView. The click handlers and the initial share
	 * setup in onCreateView call it, so it must already be set when the view is built.
	 */
	OnActionUploadContentListener mListener;
	
	/**
	 * Starts false, so the first tap on the location button shows the check mark. Each later tap
	 * flips it.
	 */
	private boolean mIsLocationSelected = false;
	
	private ImageView mImageView;
	private TextView mTvAlbumName;
	private ButtonAutoBg mButtonAlbums;
	private ButtonAutoBg mButtonLocation;
	private ToggleButton mButtonShareFacebook;
	private ToggleButton mButtonShareTwitter;
	private LimitedEditText mEditCaption;
	
	public static final UploadContentFragment newInstance() {
		UploadContentFragment fragment = new UploadContentFragment();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the listener, this fails at attach time with the
			// activity's name in the message, rather than on the first click.
			mListener = (OnActionUploadContentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionUploadContentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Uses the caption field's window token, so it needs onCreateView to have set mEditCaption and
	 * the fragment to still be attached to its activity.
	 */
	public void hideSoftKeyboard() {    
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
	    Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mEditCaption.getWindowToken(), 0);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_upload, container, false);
		
		initWatermark(view);
		
		mEditCaption = (LimitedEditText)view.findViewById(R.id.edit_caption_photo);
		mEditCaption.setMaxTextSize(110);
		
		final ImageView ivCheck = (ImageView) view.findViewById(R.id.ivChecked);
		mButtonLocation = (ButtonAutoBg) view.findViewById(R.id.btn_location);
		mButtonLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The mark and the flag change first, then the listener is called. It is called on
				// every tap, whether the mark was just set or cleared.
				if(mIsLocationSelected){
					ivCheck.setImageDrawable(null);
					mIsLocationSelected = false;
				}
				else{
					ivCheck.setImageResource(R.drawable.btn_album_checked);
					mIsLocationSelected = true;
				}
				
				mListener.OnAddLocationClick();
			}
		});
		
		mButtonAlbums = (ButtonAutoBg) view.findViewById(R.id.btn_album);
		mButtonAlbums.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onAlbumsClick();
			}
		});
		
		mImageView = (ImageView) view.findViewById(R.id.image_view);
		
		// Collage mode decodes the file at the activity's mPhotoPath at full ARGB_8888. Other
		// modes show the bitmap already held by BravaRelApplication. If the file is missing, the
		// image view stays empty.
		if(((UploadPhotoActivity)getActivity()).isCollageMode)
		{
			File imgFile = new  File(((UploadPhotoActivity)getActivity()).mPhotoPath);

			if(imgFile.exists()){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap mPhoto = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),opts);
				
				mImageView.setImageBitmap(mPhoto);
			}
			
			
		}
		else
			mImageView.setImageBitmap(BravaRelApplication.uploadingResultPhoto);
		
		mButtonShareFacebook = (ToggleButton) view.findViewById(R.id.btn_share_facebook);
		mButtonShareTwitter = (ToggleButton) view.findViewById(R.id.btn_share_twitter);
		
		mButtonShareFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mButtonShareFacebook.isChecked())
					mButtonShareFacebook.setChecked(true);
				else
					mButtonShareFacebook.setChecked(false);
				// A ToggleButton flips its checked state before its click listener runs, so the
				// value passed here is the state after this tap.
				mListener.OnShareFacebookClick(mButtonShareFacebook.isChecked());
			}
		});
		
		mButtonShareTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mButtonShareTwitter.isChecked())
					mButtonShareTwitter.setChecked(true);
				else
					mButtonShareTwitter.setChecked(false);
				mListener.OnShareTwitterClick(mButtonShareTwitter.isChecked());
			}
		});
		
		mTvAlbumName = (TextView) view.findViewById(R.id.tvAlbumName);
		
		// A share toggle is shown and pre-checked only when the current user has that account, and
		// the host is told at once so its share flags match the screen. A hidden toggle sends no
		// call. INVISIBLE, unlike GONE, keeps the toggle's space in the layout.
		if(BravaRelApplication.currentUser != null){
			if(BravaRelApplication.currentUser.hasFacebookAccount){
				mButtonShareFacebook.setVisibility(View.VISIBLE);
				mButtonShareFacebook.setChecked(true);
				mListener.OnShareFacebookClick(mButtonShareFacebook.isChecked());
			}
			else
				mButtonShareFacebook.setVisibility(View.INVISIBLE);
			
			if(BravaRelApplication.currentUser.hasTwitterAccount){
				mButtonShareTwitter.setVisibility(View.VISIBLE);
				mButtonShareTwitter.setChecked(true);
				mListener.OnShareTwitterClick(mButtonShareTwitter.isChecked());
			}
			else
				mButtonShareTwitter.setVisibility(View.INVISIBLE);
		}
		else{
			mButtonShareFacebook.setVisibility(View.INVISIBLE);
			mButtonShareTwitter.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Reads the live text of the caption field. Calling it before onCreateView would hit a null
	 * field.
	 */
	public String getCaption(){
		return mEditCaption.getText().toString();
	}
	
	public interface OnActionUploadContentListener{
		public void onAlbumsClick();
		public void OnAddLocationClick();
		public void OnShareFacebookClick(boolean isCheck);
		public void OnShareTwitterClick(boolean isCheck);
	}
	
	/**
	 * Runs on every resume, so a change to the activity's location setting made while the fragment
	 * was away is shown. The null check covers a resume with no view built.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mButtonLocation != null) {
			mButtonLocation.setEnabled(((UploadPhotoActivity)getActivity()).isLocationEnabled());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Needs the view to be built, because mTvAlbumName is only set in onCreateView. Only the album
	 * title is shown.
	 */
	public void setAlbum(UploadPhotoActivity.AlbumInfo albumInfo) {
		mTvAlbumName.setText(albumInfo.title);
	}
}
