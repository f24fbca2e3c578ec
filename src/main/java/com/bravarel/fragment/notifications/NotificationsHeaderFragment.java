/*
 * A header bar whose back and done buttons forward their clicks to the host activity, which must
 * implement the nested listener interface. onAttach enforces this by casting the activity and
 * rethrowing any ClassCastException with a readable message. onResume then sets the back button's
 * caption from the host intent each time the fragment returns to the foreground.
 */
package com.bravarel.fragment.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

public class NotificationsHeaderFragment extends Fragment {
	
	OnActionNotificationsHeaderListener mListener;
	private Button btnBackButton = null;
	private Button btnDoneButton = null;
	

	/**
	 * The host activity must implement this contract; both buttons call through to it.
	 */
	public interface OnActionNotificationsHeaderListener {
		public void OnBackClick();
		public void OnDoneClick();
	}

	public static final NotificationsHeaderFragment newInstance() {
		NotificationsHeaderFragment fragment = new NotificationsHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mListener = (OnActionNotificationsHeaderListener) activity;
		} catch (ClassCastException e) {
			// Failing here, at attach time, surfaces a wrong host right away instead of at the
			// first button tap.
			throw new ClassCastException(activity.toString() + " must implement OnActionNotificationsHeaderListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.work_header_profile_notifications, container, false);
		
		btnBackButton = (Button)view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();				
			}
		});
		
		btnDoneButton = (Button)view.findViewById(R.id.btn_done);
		btnDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnDoneClick();				
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If the intent lacks this extra, the caption is set to null, which TextView shows as
		// empty text, replacing any caption from the layout.
		String backButtonCaption = getActivity().getIntent().getStringExtra("btn_back_caption");
		btnBackButton.setText(backButtonCaption);
	}

}
