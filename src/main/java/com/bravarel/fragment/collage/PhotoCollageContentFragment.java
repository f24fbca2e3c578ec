/*
 * Inflates the screen that chooses between a single photo and a collage, and routes taps on its
 * two areas to the host activity through one shared click handler. The listener is cast in
 * onAttach, which runs before the view exists, so every click can call it.
 */
package com.bravarel.fragment.collage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;

/**
 * Offers the choice between a single photo and a collage. The choice is forwarded to the host
 * activity, which must implement OnActionPhotoOrCollageContentListener.
 */
public class PhotoCollageContentFragment extends Fragment implements View.OnClickListener {

	OnActionPhotoOrCollageContentListener mListener;

	public interface OnActionPhotoOrCollageContentListener {
		public void onSinglePhotoClick();
		public void onCollageClick();
	}

	public static final PhotoCollageContentFragment newInstance() {
		PhotoCollageContentFragment fragment = new PhotoCollageContentFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes a host without the interface fail as soon as it attaches.
			mListener = (OnActionPhotoOrCollageContentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionPhotoOrCollageContentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_photo_collage, container, false);
		// The fragment itself is the listener for both areas, and onClick tells them apart by view
		// id.
		view.findViewById(R.id.rlBtnSinglePhoto).setOnClickListener(this);
		view.findViewById(R.id.rlBtnCreateCollage).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any other id falls through without a call.
		switch (v.getId()) {
		case R.id.rlBtnSinglePhoto:
			mListener.onSinglePhotoClick();
			break;
		case R.id.rlBtnCreateCollage:
			mListener.onCollageClick();
			break;
		}
	}
}
