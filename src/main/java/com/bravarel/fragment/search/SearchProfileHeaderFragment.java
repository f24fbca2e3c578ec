/*
 * Header bar for profile search screens: a back button that calls the host activity's OnBackClick,
 * and a title. Captions come from setData and may arrive before the view exists. They are kept in
 * fields and written to the views in onResume and refresh.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

public class SearchProfileHeaderFragment extends Header
{
	public static final SearchProfileHeaderFragment newInstance()
	{
		SearchProfileHeaderFragment f = new SearchProfileHeaderFragment();
		return f;
	}

	/**
	 * Either caption becomes null if its extra is missing, and the view then shows empty text.
	 */
	public void setData(Intent data)
	{
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mHeaderText = data.getStringExtra("header_caption");
	}

	OnListener mListener;
	private Button btnBackButton = null;
	private TextView tvHeader = null;
	private String mBackButtonText;
	private String mHeaderText;

	public interface OnListener
	{
		public void OnBackClick();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host activity must implement OnListener
		try
		{
			// Throwing here makes a host without OnListener fail when the fragment attaches rather
			// than on the first back tap.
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
		View v = inflater.inflate(R.layout.work_header_profile_search, container, false);

		tvHeader = (TextView) v.findViewById(R.id.tv_info);
		btnBackButton = (Button) v.findViewById(R.id.btn_back);

		// Set a listener to the back button
		btnBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.OnBackClick();
			}
		});
		return v;
	}

	/**
	 * A null or empty header keeps the current title. Text is written only once the view exists.
	 */
	public void refresh(String header)
	{
		if (!TextUtils.isEmpty(header))
		{
			mHeaderText = header;
		}

		if (tvHeader != null)
		{
			tvHeader.setText(mHeaderText);
		}
	}

	/**
	 * Unlike refresh(String), this rewrites both captions from the stored fields.
	 */
	public void refresh()
	{
		if (btnBackButton != null)
		{
			btnBackButton.setText(mBackButtonText);
		}

		if (tvHeader != null)
		{
			tvHeader.setText(mHeaderText);
		}
	}

	/**
	 * Uses the views without null checks, so it relies on onCreateView having run first.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		btnBackButton.setText(mBackButtonText);
		tvHeader.setText(mHeaderText);
	}

}
