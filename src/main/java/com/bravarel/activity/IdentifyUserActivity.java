/*
 * Shows the identify-user screen for one image read from the launching intent, under an action bar
 * fragment whose back button closes the screen with a sideways slide. On the first resume the
 * content fragment is created with that image and placed in the content container.
 */
package com.bravarel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.ActionBarFragment;
import com.bravarel.fragment.IdentifyUsersFragment;
import com.bravarel.pojo.Image;

public class IdentifyUserActivity extends SuperFragmentActivity implements ActionBarFragment.OnActionBarListener
{
	private static final String TAG = "IdentifyUsersActivity";
	
	private FragmentManager mFragmentManager;
	
	private Image mImage;
	private IdentifyUsersFragment mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identify_users);
		
		mFragmentManager = getSupportFragmentManager();
		
		// The action bar is looked up from the layout, so it is set up only when the layout
		// declares that fragment.
		ActionBarFragment actionBar = (ActionBarFragment)mFragmentManager.findFragmentById(R.id.act_detail_action_bar);
		if(actionBar != null)
		{
			actionBar.showBackButton(getString(R.string.btnPhoto));
			actionBar.hideDoneButton();
			actionBar.setHeader("Identify User");
		}
		mImage = getIntent().getParcelableExtra("image");
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The fragment is created here rather than in onCreate, so it is built once, after mImage
		// has been read, and left alone on later resumes.
		if(mContent == null)
		{
			mContent = IdentifyUsersFragment.newInstance(null, mImage);

			updateFragments();
		}else
		{
			Log.d(TAG, "Refreshing not needed");
		}
	}
	
	private void updateFragments()
	{
		mFragmentManager
		.beginTransaction()
		.replace(R.id.incContent, mContent)
		.commit();
	}

	@Override
	public void OnBackClick()
	{
		this.returnBackScreen();
	}

	private void returnBackScreen()
	{
		finish();
		overridePendingTransition(R.animator.slide_out_right,R.animator.slide_in_left);
	}

	@Override
	public void OnDoneClick()
	{
	}
}
