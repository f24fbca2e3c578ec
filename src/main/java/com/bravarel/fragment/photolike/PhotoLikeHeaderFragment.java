/*
 * Shows the header of the liked-photos screen: a title and a back button whose captions come from
 * an Intent, with taps on the button passed to the host activity. setData only stores the
 * captions, and onResume puts them on the views. onAttach requires the activity to implement
 * OnActionPhotoLikeHeaderListener.
 */
package com.bravarel.fragment.photolike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

public class PhotoLikeHeaderFragment extends Fragment {
	private String mBackButtonText;
	private String mHeaderText;

	private Button btnBackButton = null;

	OnActionPhotoLikeHeaderListener mListener;
	private TextView tvHeaderTitle;

	public static final PhotoLikeHeaderFragment newInstance() {
		PhotoLikeHeaderFragment fragment = new PhotoLikeHeaderFragment();
		return fragment;
	}

	public interface OnActionPhotoLikeHeaderListener {
		public void OnPhotoLikeBackClick();
	}

	// Override the Fragment.onAttach() method to instantiate the
	// OnActionPhotoLikeHeaderListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionPhotoLikeHeaderListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnActionPhotoLikeHeaderListener");
		}
	}

	public void setData(Intent intent) {
		// A missing extra leaves the caption null.
		mBackButtonText = intent.getStringExtra("btn_back_caption");
		mHeaderText = intent.getStringExtra("header_caption");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_photo_like, container, false);
		tvHeaderTitle = (TextView) view.findViewById(R.id.header_title);
		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This forwards to the activity cast in onAttach.
				mListener.OnPhotoLikeBackClick();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The captions are applied on every resume, so a setData call made before the fragment
		// resumes shows up then.
		tvHeaderTitle.setText(mHeaderText);
		btnBackButton.setText(mBackButtonText);
	}
}
