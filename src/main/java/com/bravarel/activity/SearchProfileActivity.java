/*
 * Hosts a search header fragment and a search content fragment in two containers. The screen
 * closes with a slide animation, either from the system back key or from the header's back
 * callback.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.search.SearchProfileContentFragment;
import com.bravarel.fragment.search.SearchProfileHeaderFragment;

public class SearchProfileActivity extends SuperFragmentActivity implements
		SearchProfileHeaderFragment.OnListener {
	@SuppressWarnings("unused")
	private final static String TAG = "SearchProfileActivity";

	public static int ID_HEADER = R.id.incSearchHeader;
	public static int ID_CONTENT = R.id.incSearchContent;

	private FragmentManager mFragmentManager;

	private SearchProfileHeaderFragment mHeader;
	private SearchProfileContentFragment mContent;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_search);

		mFragmentManager = getSupportFragmentManager();

		mHeader = SearchProfileHeaderFragment.newInstance();
		mContent = SearchProfileContentFragment.newInstance();

		updateFragments();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both fragments are rebuilt and swapped in when either reference is missing; otherwise
		// the ones made in onCreate stay in place.
		if (mHeader == null || mContent == null) {
			mHeader = SearchProfileHeaderFragment.newInstance();
			mContent = SearchProfileContentFragment.newInstance();

			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void returnBackScreen() {
		finish();
		// Called right after finish, so this slide pair animates leaving the screen.
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	private void updateFragments() {
		// A single transaction replaces both containers, so header and content change together in
		// one commit.
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).commit();
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	@Override
	public void OnBackClick() {
		returnBackScreen();

	}

}
