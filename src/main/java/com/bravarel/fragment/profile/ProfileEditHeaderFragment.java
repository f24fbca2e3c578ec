/*
 * Draws the edit screen's header bar. Its back and save buttons forward taps to the host through
 * OnActionProfileEditHeaderListener, which is cast in onAttach. The back caption comes from the
 * "btn_back_caption" extra passed to setData. It is applied in onResume rather than onCreateView,
 * so setData can be called any time before the fragment resumes.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

public class ProfileEditHeaderFragment extends Fragment {
	OnActionProfileEditHeaderListener mListener;
	private Button btnBackButton = null;
	private Button btnSaveButton = null;
	/**
	 * Stays null if setData never runs or the extra is absent. setText(null) then shows an empty
	 * caption.
	 */
	private String mBackButtonText;
	
	public final static ProfileEditHeaderFragment newInstance() {
		ProfileEditHeaderFragment fragment = new ProfileEditHeaderFragment();
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionProfileEditHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionProfileEditHeaderListener");
		}
	}
	
	/**
	 * data must be non-null, since getStringExtra is called on it directly.
	 */
	public void setData(Intent data) {
		mBackButtonText = data.getStringExtra("btn_back_caption");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_profile_edit, container, false);
		
		btnBackButton = (Button) view.findViewById(R.id.btn_back);
	    btnBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.OnProfileEditBackClick();
			}
		});
	    
	    btnSaveButton = (Button) view.findViewById(R.id.btn_save);
	    btnSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.OnProfileEditSaveClick();
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Applied on every resume, so a caption set by a later setData shows the next time the
		// fragment resumes.
		btnBackButton.setText(mBackButtonText);
	}
	
	/** This interface must be implemented by activities that contain this fragment to
	 * allow an interaction in this fragment to be communicated to the activity
	 */
	public interface OnActionProfileEditHeaderListener {
		public void OnProfileEditBackClick();
		public void OnProfileEditSaveClick();
	}
}
