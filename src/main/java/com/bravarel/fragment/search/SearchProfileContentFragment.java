/*
 * Profile search menu with two buttons, each opening a search screen through
 * MainActivity.openContent. The back and header captions go in an Intent, and the target screen
 * reads them from it.
 */
package com.bravarel.fragment.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.activity.MainActivity;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.fragment.home.HomeFooterFragment;

public class SearchProfileContentFragment extends Content implements View.OnClickListener
{
	private Button btnSearchUsers;
	private Button btnSearchPhotos;

	public static final SearchProfileContentFragment newInstance()
	{
		SearchProfileContentFragment f = new SearchProfileContentFragment();
		return f;
	}

	public void setData(Intent data)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class view is not used. This layout is returned in its place.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		v = inflater.inflate(R.layout.work_content_profile_search, container, false);

		btnSearchUsers = (Button) v.findViewById(R.id.btnSearchUsers);
		btnSearchPhotos = (Button) v.findViewById(R.id.btnSearchPhotos);

		btnSearchUsers.setOnClickListener(this);
		btnSearchPhotos.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Both cases pass the current footer button state and the same back caption, and
			// differ only in the target constant and header title.
			case R.id.btnSearchUsers:
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Profile");
				intentData.putExtra("header_caption", "Search Users");
				((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState,
						MainActivity.PROFILE_SEARCH_USERS, intentData);
				break;
			case R.id.btnSearchPhotos:
				intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Profile");
				intentData.putExtra("header_caption", "Search Photos");
				((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState,
						MainActivity.PROFILE_SEARCH_PHOTOS, intentData);
				break;
		}
	}

	@Override
	public void refresh()
	{
	}
}
