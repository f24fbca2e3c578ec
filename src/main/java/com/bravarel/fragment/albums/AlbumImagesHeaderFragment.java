/*
 * Shows the header bar above an album's image list: a title, a back button, a next/edit button and
 * a done button. The host passes captions, an edit-mode flag and the album's owner in an Intent
 * through setData. refresh writes these onto the views once they exist, and onResume calls it each
 * time the fragment resumes. Button clicks go to the host activity, which onAttach requires to
 * implement OnActionAlbumsListener. In edit mode the done button takes the next button's place,
 * and when the owner is not the signed-in user the next button is hidden.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.User;

public class AlbumImagesHeaderFragment extends Fragment {

	/**
	 * Assigned in onAttach from the host activity; every click handler calls into it.
	 */
	OnActionAlbumsListener mListener;
	
	private String mHeaderText;
	private String mBackButtonText;
	private String mNextButtonText;
	
	private Button btnBackButton = null;
	private Button btnNextButton = null;
	private Button btnDoneButton = null;
	private TextView mViewHeader = null;
	
	private boolean mIsEditMode = false;
	private User mUser = null;
	
	public static final AlbumImagesHeaderFragment newInstance() {
		AlbumImagesHeaderFragment fg = new AlbumImagesHeaderFragment();
		return fg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
            mListener = (OnActionAlbumsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionAlbumsHeaderListener");
        }
		
	}
	
	/**
	 * Stores a separate object rebuilt from a Parcel written from the given user, so later changes
	 * to the caller's instance do not reach mUser; a null argument keeps the previous value.
	 */
	public void setUser(User user) {
		if(user != null) {
			Parcel p = Parcel.obtain();
			user.writeToParcel(p, 0);
			p.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(p);
			p.recycle();
		}
	}
	
	/**
	 * Captions missing from the Intent become null, and refresh then leaves that view's text
	 * unchanged; a missing isEditMode counts as false.
	 */
	public void setData(Intent data){
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mNextButtonText = data.getStringExtra("btn_next_caption");
		mHeaderText = data.getStringExtra("header_caption");
		mIsEditMode = data.getBooleanExtra("isEditMode", false);
		
		setUser((User)data.getParcelableExtra("user"));
	}
	
	/**
	 * Each step checks its view for null, so this can be called before onCreateView without
	 * failing. Next and done share mNextButtonText, and only the button for the current mode gets
	 * it. Example: edit mode, owner id 5, current user 7 makes done VISIBLE, then next GONE, then
	 * next INVISIBLE.
	 */
	public void refresh() {

		
		if(btnBackButton != null && mBackButtonText != null) {
			btnBackButton.setText(mBackButtonText);
		}
		if(btnNextButton != null && mNextButtonText != null && !mIsEditMode) {
			btnNextButton.setText(mNextButtonText);
		}
		if(btnDoneButton != null && mNextButtonText != null && mIsEditMode) {
			btnDoneButton.setText(mNextButtonText);
		}
		if(mViewHeader != null && mHeaderText != null) {
			mViewHeader.setText(mHeaderText);
		}
		
		if(mIsEditMode) {
			if(btnDoneButton != null)
				btnDoneButton.setVisibility(View.VISIBLE);
			if(btnNextButton != null)
				btnNextButton.setVisibility(View.GONE);
		} else {
			if(btnDoneButton != null)
				btnDoneButton.setVisibility(View.GONE);
			if(btnNextButton != null)
				btnNextButton.setVisibility(View.VISIBLE);
		}
		
		// This runs after the edit-mode step. For another user's albums, next is hidden but keeps
		// its space.
		if(btnNextButton != null && mUser != null && BravaRelApplication.currentUser != null) {
    		if(mUser.userId != BravaRelApplication.currentUser.userId) {
    			btnNextButton.setVisibility(View.INVISIBLE);
    		} else if(!mIsEditMode) {
    			btnNextButton.setVisibility(View.VISIBLE);
    		}
    	}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.work_header_album_images,
				container, false);
		mViewHeader = (TextView)view.findViewById(R.id.header_title);
		btnBackButton = (Button)view.findViewById(R.id.btnBackButton);
		btnBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackButtonClick();
			}
		});
		btnNextButton = (Button)view.findViewById(R.id.btnNextButton);
		btnNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnEditButtonClick();
			}
		});
		btnDoneButton = (Button)view.findViewById(R.id.btnDoneButton);
		btnDoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnDoneButtonClick();
			}
		});
		
		// Applies the ownership rule when the views are inflated; for the owner this sets next
		// VISIBLE whatever the mode, and the refresh from onResume then applies the edit-mode
		// rule.
		if(mUser != null && BravaRelApplication.currentUser != null) {
    		if(mUser.userId != BravaRelApplication.currentUser.userId) {
    			btnNextButton.setVisibility(View.INVISIBLE);
    		} else {
    			btnNextButton.setVisibility(View.VISIBLE);
    		}
    	}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refresh();
	}
}
