/*
 * Shows who liked an image. A header fragment and a content fragment both receive the launching
 * intent and are placed into two containers in one transaction. Tapping a liker opens
 * ProfileActivity for that user name, with a back caption built from the likers count extra, and a
 * RESULT_OK from that screen refreshes the content list. Tapping the photo in the header, or
 * pressing Back, closes the screen with a sideways slide.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.LikesAdapter;
import com.bravarel.app.R;
import com.bravarel.fragment.likers.LikersContentFragment;
import com.bravarel.fragment.likers.LikersHeaderFragment;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;

public class LikersActivity extends SuperFragmentActivity implements 
	LikersHeaderFragment.OnActionLikersHeaderListener,
	LikesAdapter.OnActionLikesListener
{
	private static final String TAG = "LikersActivity";
	
	/**
	 * Request code used when opening a profile; onActivityResult matches it against the request
	 * code, not the result code.
	 */
	public static final int RESULT_PROFILE = 1;
	
	public static int ID_HEADER = R.id.incLikersHeader;
	public static int ID_CONTENT = R.id.incLikersContent;

	private FragmentManager mFragmentManager;
	
	private LikersHeaderFragment mHeader;
	private LikersContentFragment mContent;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_likers);

		mFragmentManager = getSupportFragmentManager();
		
		mHeader = LikersHeaderFragment.newInstance();
		mContent = LikersContentFragment.newInstance(this);

		//set data to header
		mHeader.setData(getIntent());
		//set data to content
		mContent.setData(getIntent());
		
		updateFragments();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Both fragments exist after onCreate, so this rebuild runs only if either reference is
		// null. It repeats the same setData calls so the new fragments get the same intent.
		if(mHeader == null || mContent == null)
		{
			mHeader = LikersHeaderFragment.newInstance();
			mContent = LikersContentFragment.newInstance(this);
			mHeader.setData(getIntent());
			mContent.setData(getIntent());

			updateFragments();
		}else
		{
			Log.d(TAG, "Refreshing not needed");
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch(requestCode)
		{
			case RESULT_PROFILE:
				// Any other result from the profile screen leaves the list as it is.
				if(resultCode == RESULT_OK)
					mContent.refresh();
				break;
		}
	}
	
	
	private void returnBackScreen()
	{
		finish();
		overridePendingTransition(R.animator.slide_out_right,R.animator.slide_in_left);
	}
	
	private void updateFragments()
	{
		mFragmentManager
		.beginTransaction()
		.replace(ID_HEADER, mHeader)
		.replace(ID_CONTENT, mContent)
		.commit();
	}

	@Override
	public void onBackPressed()
	{
		returnBackScreen();
	}

	/**
	 * Both getters read the launching intent on every call and return null if the extra was not
	 * supplied.
	 */
	public Image getImage()
	{
		return getIntent().getParcelableExtra("image");
	}
	
	public String getLikersCount()
	{
		return getIntent().getStringExtra("likers_count");
	}

	@Override
	public void OnLikersPhotoClick()
	{
		returnBackScreen();
	}

	@Override
	public void OnLikesProfileClick(User user, String userName)
	{
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("name", userName);

		// The caption is the likers_header string with the count filled in, and the profile screen
		// shows it as its back button text.
		String header = String.format(getString(R.string.likers_header), getLikersCount());
		intent.putExtra("btn_back_caption", header);
		
		startActivityForResult(intent, RESULT_PROFILE);
		overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
	}
	
}
