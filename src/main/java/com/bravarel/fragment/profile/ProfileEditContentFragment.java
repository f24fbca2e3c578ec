/*
 * Shows a form of five text fields for name, title, location, web and bio, plus an avatar picture.
 * Tapping the picture or its edit icon forwards to the host through OnProfileEditAvatarClick.
 * onCreate stores the shared image loader and the remote avatar URL once. onCreateView inflates
 * the form, fills it, wires the listeners and then draws the avatar. refreshAvatar runs again on
 * every resume, so a local picture at tempAvatarPath, once set, is shown instead of the remote
 * URL. The getters read the live field text, so they need onCreateView to have run first.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.view.SquareImageView;

import java.io.File;

/**
 * Content pane of the profile edit screen. It prefills from BravaRelApplication.currentUser, and the
 * host activity must implement OnActionProfileEditContentListener.
 */
public class ProfileEditContentFragment extends Fragment {
	/**
	 * Set in onAttach from the host activity and read only when the avatar is tapped.
	 */
	OnActionProfileEditContentListener mListener;
	private SquareImageView mAvatarImage   = null;
	private ImageView mIconAvatarImage	   = null;
	
	public EditText mNameEdit  			   = null;
	public EditText mTitleEdit 			   = null;
	public EditText mLocationEdit 		   = null;
	public EditText mWebEdit 			   = null;
	public EditText mBioEdit 			   = null;
	/**
	 * Remote avatar URL read once in onCreate. It stays null when there is no current user or
	 * profile, and refreshAvatar then loads nothing in its no-temp-path branch.
	 */
	private String mUserProfileAvatar;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	
	public final static ProfileEditContentFragment newInstance() {
		ProfileEditContentFragment fragment = new ProfileEditContentFragment();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionProfileEditContentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionProfileEditContentListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshAvatar();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// resetViewBeforeLoading clears the old picture while a new one loads. The two cache flags
		// let later refreshes of the same URL come from memory or disc.
		mOptions = new DisplayImageOptions.Builder()
	    	.resetViewBeforeLoading(true)
	    	.cacheInMemory(true)
	    	.cacheOnDisc(true)
	    .build();
	    
		mImageLoader = BravaRelApplication.imageLoader;
		
		// Both checks are needed because profile is read through currentUser. Either one being
		// null leaves mUserProfileAvatar null.
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.profile != null) {
			mUserProfileAvatar = BravaRelApplication.currentUser.profile.avatarURL;
		}
	}
	
	/**
	 * Needs an attached activity, because getActivity() supplies the input method service. The
	 * field's window token picks the window whose keyboard is hidden.
	 */
	public void hideSoftKeybord(EditText edit) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);		
	}
	
	public void setData(Intent data) {
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.work_content_profile_edit, container, false);
		mAvatarImage       = (SquareImageView)view.findViewById(R.id.profile_thumb);
		mIconAvatarImage   = (ImageView)view.findViewById(R.id.icon_edit);
		
		// The thumbnail and the edit icon share one listener, so a tap on either raises the same
		// host callback.
		mAvatarImage.setOnClickListener(mAvatarClickListener);
		mIconAvatarImage.setOnClickListener(mAvatarClickListener);

		mNameEdit 		   = (EditText)view.findViewById(R.id.user_name);
		mTitleEdit 	 	   = (EditText)view.findViewById(R.id.user_title);
		mLocationEdit 	   = (EditText)view.findViewById(R.id.user_location);
		mWebEdit 	       = (EditText)view.findViewById(R.id.user_web);
		mBioEdit 	       = (EditText)view.findViewById(R.id.user_bio);
		
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.profile != null) {
			// Each field is filled only when its value is non-empty and is not the literal text
			// "null". For example, a location of "null" leaves the field empty. isEmpty is called
			// directly, so all five strings must be non-null whenever profile is.
			if (!BravaRelApplication.currentUser.profile.name.isEmpty() && !BravaRelApplication.currentUser.profile.name.equals("null"))
				mNameEdit.setText(BravaRelApplication.currentUser.profile.name);
			if (!BravaRelApplication.currentUser.profile.title.isEmpty() && !BravaRelApplication.currentUser.profile.title.equals("null"))
				mTitleEdit.setText(BravaRelApplication.currentUser.profile.title);
			if (!BravaRelApplication.currentUser.profile.location.isEmpty() && !BravaRelApplication.currentUser.profile.location.equals("null"))
				mLocationEdit.setText(BravaRelApplication.currentUser.profile.location);
			if (!BravaRelApplication.currentUser.profile.web.isEmpty() && !BravaRelApplication.currentUser.profile.web.equals("null"))
				mWebEdit.setText(BravaRelApplication.currentUser.profile.web);
			if (!BravaRelApplication.currentUser.profile.bio.isEmpty() && !BravaRelApplication.currentUser.profile.bio.equals("null"))
				mBioEdit.setText(BravaRelApplication.currentUser.profile.bio);
		}
		
		// Each of the five editor listeners reacts only to IME_ACTION_DONE. It hides the keyboard
		// and returns true, so the editor skips its default handling. Any other action returns
		// false and passes through.
		mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	hideSoftKeybord(mNameEdit);
					handled = true;
		        }
		    	return handled;
		    }
		});
		
		mTitleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	hideSoftKeybord(mTitleEdit);
					handled = true;
		        }
		    	return handled;
		    }
		});
		
		mLocationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	hideSoftKeybord(mLocationEdit);
					handled = true;
		        }
		    	return handled;
		    }
		});
		
		mWebEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	hideSoftKeybord(mWebEdit);
					handled = true;
		        }
		    	return handled;
		    }
		});
		
		mBioEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	hideSoftKeybord(mBioEdit);
					handled = true;
		        }
		    	return handled;
		    }
		});
		
		// Runs after mAvatarImage is assigned, because refreshAvatar draws into it. onResume calls
		// it again for later changes.
		refreshAvatar();
		
		return view;
	}
	
	/**
	 * Created with the fragment, before onAttach. This is fine because mListener is read only when
	 * a click happens.
	 */
	private View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.OnProfileEditAvatarClick();
		}
	};
	
	/**
	 * The five getters return the current text as typed, including empty strings. They depend on
	 * the views made in onCreateView.
	 */
	public String getName() {
		return mNameEdit.getText().toString();
	}
	
	public String getTitle() {
		return mTitleEdit.getText().toString();
	}
	
	public String getLocation() {
		return mLocationEdit.getText().toString();
	}
	
	public String getWeb() {
		return mWebEdit.getText().toString();
	}
	
	public String getBio() {
		return mBioEdit.getText().toString();
	}
	
	public void refreshAvatar() {
		// There are three cases. If a temp path is set and the file exists, the file is decoded
		// and shown. If a temp path is set but the file is missing, the remote URL is loaded
		// instead. If there is no temp path, the remote URL is loaded only when it is non-null.
		if (BravaRelApplication.currentUser != null && !TextUtils.isEmpty(BravaRelApplication.currentUser.tempAvatarPath)) {
				File imgFile = new  File(BravaRelApplication.currentUser.tempAvatarPath);
			
			    if(imgFile.exists()){
			    	// The whole file is decoded at full size. If it cannot be decoded,
			    	// BitmapFactory returns null and the image view is cleared.
			    	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    	mAvatarImage.setImageBitmap(bitmap);
			    } else {
					mImageLoader.displayImage(mUserProfileAvatar, mAvatarImage, mOptions);
			    }
		} else {
			if (mUserProfileAvatar != null) {
	        	mImageLoader.displayImage(mUserProfileAvatar, mAvatarImage, mOptions);
			}
		}	
	}
	
	/**
	 * Calls the single-field version for all five fields, so the keyboard closes whichever field
	 * holds focus.
	 */
	public void hideSoftKeybord() {
		hideSoftKeybord(mBioEdit);
		hideSoftKeybord(mLocationEdit);
		hideSoftKeybord(mNameEdit);
		hideSoftKeybord(mTitleEdit);
		hideSoftKeybord(mWebEdit);
	}
	
	/** This interface must be implemented by activities that contain this fragment to
	 * allow an interaction in this fragment to be communicated to the activity
	 */
	public interface OnActionProfileEditContentListener {
		/**
		 * Raised by taps on the avatar or its edit icon. The host decides how a new picture is
		 * chosen.
		 */
		public void OnProfileEditAvatarClick();
	}
}
