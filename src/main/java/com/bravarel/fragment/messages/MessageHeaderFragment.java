/*
 * Shows the message screen header with a title and back and trash buttons, forwarding both clicks
 * to the host activity. The captions come from setData and are applied in onResume, so setData
 * must run before the fragment resumes for them to show.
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

/**
 * This fragment shows the message screen header.
 * 
 */
public class MessageHeaderFragment extends Fragment {

	OnActionMessageHeaderListener mListener;

	private Button btnBackButton = null;
	private Button btnTrash = null;
	private TextView mViewHeader = null;
	private String mBackButtonText;
	private String mHeaderText;

	/**
	 * This function creates the fragment instance
	 * 
	 * @return The fragment instance.
	 */
	public static final MessageHeaderFragment newInstance() {
		MessageHeaderFragment f = new MessageHeaderFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			mListener = (OnActionMessageHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement OnActionMessageHeaderListener");
		}
	}

	/**
	 * Implemented by the host activity: OnClearChatClick for the trash button, OnBackScreenClick
	 * for the back button.
	 */
	public interface OnActionMessageHeaderListener {
		public void OnClearChatClick();

		public void OnBackScreenClick();
	}

	public void setData(Intent intent) {
		mBackButtonText = intent.getStringExtra("btn_back_caption");
		mHeaderText = intent.getStringExtra("header_caption");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_message, container,
				false);

		mViewHeader = (TextView) view.findViewById(R.id.header_title);

		// Back button
		btnBackButton = (Button) view.findViewById(R.id.btn_back);

		btnBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.OnBackScreenClick();
			}
		});

		// Trash
		btnTrash = (Button) view.findViewById(R.id.btn_remove);

		btnTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.OnClearChatClick();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing extra leaves the caption null, which shows as empty text.
		btnBackButton.setText(mBackButtonText);
		mViewHeader.setText(mHeaderText);
	}
}
