/*
 * Inflates the help screen header and forwards back taps to the host activity's listener, cast in
 * onAttach. The back button is kept in a field because onResume sets its caption, and onResume can
 * run again while the same view exists. onCreateView therefore has to set the field before the
 * first resume.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar of the help screen with a back button. The click is forwarded to the host activity,
 * which must implement OnActionProfileHelpHeaderListener.
 */
public class ProfileHelpHeaderFragment extends Fragment {

	OnActionProfileHelpHeaderListener mListener;
	private Button btnBackButton = null;

	public interface OnActionProfileHelpHeaderListener {
		public void OnBackClick();
	}

	public static final ProfileHelpHeaderFragment newInstance() {
		ProfileHelpHeaderFragment fragment = new ProfileHelpHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionProfileHelpHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionProfileHelpHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_profile_help, container, false);

		// Must be assigned before onResume, which dereferences this field without a null check.
		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		// The caption is reapplied on every resume, and an absent extra passes null to setText,
		// which leaves the button blank.
		super.onResume();
		// The caption comes from the host intent extra "btn_back_caption".
		btnBackButton.setText(getActivity().getIntent().getStringExtra("btn_back_caption"));
	}
}
