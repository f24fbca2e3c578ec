/*
 * Inflates the password change header and wires its back and save buttons to the host activity's
 * listener, which onAttach casts and stores before any view exists. The fragment only forwards
 * taps; what save does is decided by the host.
 */
package com.bravarel.fragment.password;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar with back and save buttons. Both clicks are forwarded to the host activity, which
 * must implement OnActionPasswordChangeHeaderListener.
 */
public class PasswordChangeHeaderFragment extends Fragment {

	OnActionPasswordChangeHeaderListener mListener;
	private Button btnBackButton = null;
	private Button btnSaveButton = null;

	public interface OnActionPasswordChangeHeaderListener {
		public void OnBackClick();
		public void OnSaveClick();
	}

	public static final PasswordChangeHeaderFragment newInstance() {
		PasswordChangeHeaderFragment fragment = new PasswordChangeHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host lacking the interface fails here on attach, with a message naming the
			// interface, instead of at the first tap.
			mListener = (OnActionPasswordChangeHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionPasswordChangeHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_password_change, container, false);

		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		// Each listener reads mListener at click time, so it uses the host set by the latest
		// onAttach.
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		btnSaveButton = (Button) view.findViewById(R.id.btnSaveButton);
		btnSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnSaveClick();
			}
		});

		return view;
	}
}
