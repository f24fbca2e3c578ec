/*
 * Inflates the friend requests header and sends taps on its back button to the host activity, cast
 * to OnListener when the fragment attaches. Unlike the other header bars it extends the app's
 * Header base.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

/**
 * Header of the friend requests screen with a back button and a fixed title.
 */
public class ProfileFriendRequestsHeaderFragment extends Header {

	public interface OnListener {
		public void OnBackClick();
	}

	public static final ProfileFriendRequestsHeaderFragment newInstance() {
		ProfileFriendRequestsHeaderFragment fr = new ProfileFriendRequestsHeaderFragment();
		return fr;
	}

	OnListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails on attach for a host that does not implement OnListener.
			mListener = (OnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_profile_friend_requests, container, false);

		// The button lives only in this local, so nothing outside onCreateView can reach it after
		// the view is built.
		Button btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		return view;
	}
}
