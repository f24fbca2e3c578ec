/*
 * Header bar for social search screens, with a back button that calls the host's OnBackClick and a
 * title. setData stores the captions in fields, which may happen before the view is built.
 * onResume and both refresh methods copy them to the views.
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

public class SearchSocialHeaderFragment extends Header
{
	public static final SearchSocialHeaderFragment newInstance()
	{
		SearchSocialHeaderFragment f = new SearchSocialHeaderFragment();
		return f;
	}

	/**
	 * Extras missing from the Intent leave the fields null, which shows as empty text.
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
			// A host that does not implement OnListener fails at attach time instead of on the
			// first back tap.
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
		View v = inflater.inflate(R.layout.work_header_profile_search_social, container, false);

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
	 * The title changes only for a non-empty argument, and it is applied only after onCreateView
	 * has created tvHeader.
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
	 * Copies both stored captions to the views and skips any view not yet created.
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
	 * Sets both captions without null checks, relying on onCreateView having run before resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		btnBackButton.setText(mBackButtonText);
		tvHeader.setText(mHeaderText);
	}

}
