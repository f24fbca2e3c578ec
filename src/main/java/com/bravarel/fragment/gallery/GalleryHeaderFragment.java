/*
 * Header with a single cancel button whose taps go to the host activity through
 * OnActionGalleryHeaderListener.
 */
package com.bravarel.fragment.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

public class GalleryHeaderFragment extends Fragment 
{
	// Our interface
	OnActionGalleryHeaderListener	mListener;

	private Button btnCancelButton  = null;

	public interface OnActionGalleryHeaderListener
	{
		public void OnCancelClick();
	}

	public static final GalleryHeaderFragment newInstance()
	{
		GalleryHeaderFragment f = new GalleryHeaderFragment();

		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (OnActionGalleryHeaderListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnActionFilterHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.work_header_gallery, container, false);
		btnCancelButton  = (Button)v.findViewById(R.id.btn_cancel);
		btnCancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The fragment itself does nothing else on cancel, and the response is left to the
				// activity.
				mListener.OnCancelClick();

			}
		});

		return v;
	}

}
