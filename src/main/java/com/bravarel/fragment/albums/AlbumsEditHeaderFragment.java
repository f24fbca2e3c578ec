/*
 * Shows the header bar of the album edit screen: a title, a back button and a save button. The
 * host passes captions in an Intent through setData; refresh applies them only to views that
 * already exist, and onResume writes them as well. Clicks go to the host activity, which onAttach
 * requires to implement OnActionAlbumsListener.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;
import com.bravarel.listener.OnActionAlbumsListener;

public class AlbumsEditHeaderFragment extends Fragment {

	OnActionAlbumsListener mListener;
	
	private String mHeaderText;
	private String mBackButtonText;
	private String mSaveButtonText;
	
	private Button btnBackButton = null;
	private Button btnSaveAlbumButton = null;
	private TextView mViewHeader = null;
	
	public static final AlbumsEditHeaderFragment newInstance() {
		final AlbumsEditHeaderFragment fg = new AlbumsEditHeaderFragment();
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
	 * The save caption is read from the "btn_next_caption" key; a missing extra becomes null.
	 */
	public void setData(Intent data) {
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mSaveButtonText = data.getStringExtra("btn_next_caption");
		mHeaderText = data.getStringExtra("header_caption");
	}
	
	/**
	 * The null checks make this safe to call before onCreateView and leave a view's text as it was
	 * when its caption is missing.
	 */
	public void refresh() {
		
		if(btnBackButton != null && mBackButtonText != null) {
			btnBackButton.setText(mBackButtonText);
		}
		if(btnSaveAlbumButton != null && mSaveButtonText != null) {
			btnSaveAlbumButton.setText(mSaveButtonText);
		}
		if(mViewHeader != null && mHeaderText != null) {
			mViewHeader.setText(mHeaderText);
		}
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
			final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.work_header_albums_edit, container, false);
		mViewHeader = (TextView)view.findViewById(R.id.header_title);
		btnBackButton = (Button)view.findViewById(R.id.btnBackButton);
		btnBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackButtonClick();
			}
		});
		
		// In this layout the save button has the btnNextButton id.
		btnSaveAlbumButton = (Button)view.findViewById(R.id.btnNextButton);
		btnSaveAlbumButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnSaveAlbumButtonClick();
			}
		});
		
		return view;
	}
	
	/**
	 * Unlike refresh, this sets the text without null checks, so a caption missing from the Intent
	 * shows as empty text; the views exist because onCreateView runs before onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//Refresh header
		btnBackButton.setText(mBackButtonText);
		btnSaveAlbumButton.setText(mSaveButtonText);
		mViewHeader.setText(mHeaderText);
	}
}
