/*
 * Inflates the upload header layout and forwards taps on its back and done buttons to the host
 * activity. onAttach casts the activity to OnActionUploadHeaderListener and keeps it in mListener,
 * throwing a ClassCastException that names the activity when the cast fails. The click handlers
 * set in onCreateView call mListener, so they rely on onAttach having run first, which the
 * fragment lifecycle ensures.
 */
package com.bravarel.fragment.upload;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar of the upload screen with back and done buttons. Both clicks are forwarded to the
 * host activity, which must implement OnActionUploadHeaderListener.
 */
public class UploadHeaderFragment extends Fragment {

	/**
	 * Set in onAttach; both button handlers call through it on every click.
	 */
	OnActionUploadHeaderListener mListener;
	private Button btnBackButton = null;
	private Button btnDoneButton = null;

	public interface OnActionUploadHeaderListener {
		public void OnBackClick();
		public void OnDoneClick();
	}

	public static final UploadHeaderFragment newInstance() {
		UploadHeaderFragment fragment = new UploadHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionUploadHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionUploadHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_upload, container, false);

		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		btnDoneButton = (Button) view.findViewById(R.id.btn_done);
		btnDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnDoneClick();
			}
		});

		return view;
	}
}
