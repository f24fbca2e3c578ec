/*
 * Shows a header with a back button and a caption, both filled from Intent extras, and passes
 * back-button taps to the host activity. setData only stores the strings. They reach the views
 * when refresh or onResume runs after onCreateView has bound them.
 */
package com.bravarel.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

public class FriendListHeaderFragment extends Header
{
	// Our interface
	OnListener		mListener;

	private String	mBackButtonText;
	private String	mHeaderText;

	private Button		btnBackButton	= null;
	private TextView	tvHeader		= null;

	public interface OnListener
	{
		public void OnBackClick();
	}

	/**
	 * Reads the extras named btn_back_caption and header_caption. Nothing is drawn until refresh
	 * or onResume runs.
	 */
	public void setData(Intent data)
	{
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mHeaderText = data.getStringExtra("header_caption");
	}

	public static final FriendListHeaderFragment newInstance()
	{
		FriendListHeaderFragment f = new FriendListHeaderFragment();

		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (OnListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.work_header_friends_search, container, false);

		tvHeader = (TextView) v.findViewById(R.id.tv_info);
		btnBackButton = (Button) v.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				mListener.OnBackClick();
			}
		});

		return v;
	}

	public void refresh()
	{
		// Both views are null before onCreateView, so an early refresh changes nothing, and the
		// stored text waits for onResume.
		if (btnBackButton != null)
		{
			btnBackButton.setText(mBackButtonText);
		}

		if (tvHeader != null)
		{
			tvHeader.setText(mHeaderText);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (btnBackButton != null)
		{
			btnBackButton.setText(mBackButtonText);
		}

		if (tvHeader != null)
		{
			tvHeader.setText(mHeaderText);
		}
	}
}
