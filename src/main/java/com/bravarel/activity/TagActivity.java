/*
 * Shows one tag as a header fragment and a content fragment, both set up from the launching intent
 * and placed in two containers. Results from detail screens opened with request code
 * RESULT_DETAILS report a deleted image id or an updated Image, which refresh the content
 * fragment. The back key and the header's back button both finish with a slide animation.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.tag.TagContentFragment;
import com.bravarel.fragment.tag.TagHeaderFragment;
import com.bravarel.pojo.Image;
import com.testflightapp.lib.TestFlight;

public class TagActivity extends SuperFragmentActivity implements TagHeaderFragment.OnActionTagHeaderListener {
	private static final String TAG = "TagActivity";
	public static int ID_HEADER = R.id.incTagHeader;
	public static int ID_CONTENT = R.id.incTagContent;

	/**
	 * Compared with requestCode in onActivityResult, so it serves as a request code.
	 */
	public static final int RESULT_DETAILS = 1;

	private FragmentManager mFragmentManager;

	private TagHeaderFragment mHeader;
	private TagContentFragment mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TestFlight.passCheckpoint("RUN: " + this.getClass().getName().toString());
		setContentView(R.layout.activity_tag);

		mFragmentManager = getSupportFragmentManager();
		mHeader = TagHeaderFragment.newInstance();
		mContent = TagContentFragment.newInstance();

		// Both fragments receive the intent before updateFragments adds them.
		mHeader.setData(getIntent());
		mContent.setData(getIntent());

		updateFragments();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate always sets both, so normally the existing fragments are kept.
		if(mHeader == null || mContent == null) {
			mHeader = TagHeaderFragment.newInstance();
			mContent = TagContentFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_DETAILS:
			if(resultCode == Activity.RESULT_OK && data != null) {

				// Long.MIN_VALUE marks an absent extra.
				long image_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
				if(image_id != Long.MIN_VALUE) {
					mContent.refresh(image_id);
				}
				
				// Checked separately from the deletion, so one result can refresh both ways.
				Image image = data.getParcelableExtra("image");
				if(image != null) {
					mContent.refresh(image);
				}
			}
			break;

		default:
			break;
		}
	}

	private void returnBackScreen() {
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}

	private void updateFragments() {
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	public String getTagName() {
		// Null when the launching intent has no "tag_name".
		return getIntent().getStringExtra("tag_name");
	}
	
	@Override
	public void OnBackClick() {
		returnBackScreen();
	}

}
