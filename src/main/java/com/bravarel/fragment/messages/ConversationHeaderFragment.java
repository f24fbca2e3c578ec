/*
 * Header bar for the conversation screen that shows a back caption and title taken from an Intent
 * and forwards back and refresh taps to the host activity. The host must implement
 * OnActionConversationHeaderListener. setData only stores the captions and onResume applies them,
 * so setData must run before a resume for them to show. refresh(boolean) switches the refresh
 * button between a disabled busy look and an enabled idle look, and the button starts in the busy
 * look.
 */
package com.bravarel.fragment.messages;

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

public class ConversationHeaderFragment extends Fragment {
	private Button btnBackButton = null;
	private Button btnRefreshButton = null;
	private String mBackButtonText;
	private String mHeaderText;
	private TextView mViewHeader = null;
	OnActionConversationHeaderListener mListener;

	public static final ConversationHeaderFragment newInstance() {
		ConversationHeaderFragment fragment = new ConversationHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host is cast here, and a host without the interface fails at attach with a
			// message naming the required interface.
			mListener = (OnActionConversationHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionConversationHeaderListener");
		}
	}

	public interface OnActionConversationHeaderListener {
		public void OnBackScreenClick();
		public void OnRefreshClick();
	}


	public void setData(Intent data) {
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mHeaderText = data.getStringExtra("header_caption");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_conversation,
				container, false);

		mViewHeader = (TextView) (view.findViewById(R.id.header_title));

		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackScreenClick();
			}
		});

		btnRefreshButton = (Button) view.findViewById(R.id.btnRefresh);
		// The refresh button may be absent from the layout, so each use of it is guarded by a null
		// check.
		if (btnRefreshButton != null) {
			btnRefreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.OnRefreshClick();
				}
			});
		}
		if (btnRefreshButton != null) {
			btnRefreshButton.setEnabled(false);
			btnRefreshButton.setBackgroundResource(R.drawable.refresh_on);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Captions are applied on every resume, so values passed to setData after the view exists
		// appear at the next resume.
		btnBackButton.setText(mBackButtonText);
		mViewHeader.setText(mHeaderText);
	}
	
	public void refresh(boolean isRefreshing) {
		if(btnRefreshButton != null) {
			if (isRefreshing) {
				btnRefreshButton.setEnabled(false);
				btnRefreshButton.setBackgroundResource(R.drawable.refresh_on);
			} else {
				btnRefreshButton.setEnabled(true);
				btnRefreshButton.setBackgroundResource(R.drawable.refresh_off);
			}
		}
	}
}
