/*
 * Inflates the header of the photo-or-collage choice and forwards taps on its cancel button to the
 * host activity. The host is cast to the listener once in onAttach and kept in mListener for the
 * click handler.
 */
package com.bravarel.fragment.collage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar of the photo-or-collage choice with a cancel button. The click is forwarded to the
 * host activity, which must implement OnPhotoCollageHeaderListener.
 */
public class PhotoCollageHeaderFragment extends Fragment {

	OnPhotoCollageHeaderListener mListener;
	private Button btnCancelButton = null;

	public interface OnPhotoCollageHeaderListener {
		public void OnCancelClick();
	}

	public static final PhotoCollageHeaderFragment newInstance() {
		PhotoCollageHeaderFragment f = new PhotoCollageHeaderFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// For a host without the interface the cast fails at attach time, and the exception is
			// rethrown naming the required interface.
			mListener = (OnPhotoCollageHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPhotoCollageHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_photo_collage, container, false);

		// The field is overwritten each time the view is recreated.
		btnCancelButton = (Button) view.findViewById(R.id.btn_cancel);
		btnCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnCancelClick();
			}
		});

		return view;
	}
}
