/*
 * Shows the chosen photo in a content fragment above a footer fragment and handles the footer's
 * two actions. Choosing takes the content fragment's cached bitmap, sets the result to
 * RESULT_CLOSE_ALL and starts a SavePictureTask. Cancel and back only finish with a slide
 * animation. onPause cancels a pending save, and a cancel that succeeds changes the result to
 * RESULT_CANCELED, so the calling screen does not close.
 */
package com.bravarel.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.photo.PhotoEditContentFragment;
import com.bravarel.fragment.photo.PhotoEditFooterFragment;
import com.bravarel.task.SavePictureTask;

public class PhotoEditActivity extends SuperFragmentActivity implements PhotoEditFooterFragment.OnActionPhotoEditFooterListener
{	
	private FragmentManager mFragmentManager;
	
	public static int ID_FOOTER = R.id.incPhotoEditFooter;
	
	public static int ID_CONTENT = R.id.incPhotoEditContent;
	
	private PhotoEditFooterFragment mFooter;
	
	private PhotoEditContentFragment mContent;
	
	private SavePictureTask mSavePictureTask = null;
	
	private static final String TAG = "PhotoEditActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit);
				
		/* Init fragment manager */
		mFragmentManager = getSupportFragmentManager();
		mFooter = PhotoEditFooterFragment.newInstance();
		mContent = PhotoEditContentFragment.newInstance();
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent).replace(ID_FOOTER, mFooter).commit();	
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Clears the application-wide isShareReceive flag each time this screen resumes.
		if(BravaRelApplication.isShareReceive)
			BravaRelApplication.isShareReceive = false;
		if((null == mContent) || (null == mFooter))
		{
			/* Force UI update */
			mFooter = PhotoEditFooterFragment.newInstance();
			mContent = PhotoEditContentFragment.newInstance();
			updateFragments();
		}
		else
			Log.d(TAG, "Refreshing not needed");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if(null != mSavePictureTask)
		{
			// When cancel returns true, the result becomes RESULT_CANCELED and replaces the
			// RESULT_CLOSE_ALL from OnChooseClick, so PhotoActivity does not close its chain; when
			// it returns false, the earlier result stands.
			if(mSavePictureTask.cancel(true))
				setResult(RESULT_CANCELED);
			// The reference is dropped in both cases, so a later pause does not try to cancel
			// again.
			mSavePictureTask = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void returnBackScreen()
	{
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	@Override
	public void onBackPressed() 
	{
		returnBackScreen();
	}
	
	private void updateFragments()
	{
		/* Reinit data containers */
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent).replace(ID_FOOTER, mFooter).commit();	
	}

	/******************************************** OnActionPhotoEditFooterListener section ********************************************/

	@Override
	public void OnCancelClick() 
	{
		returnBackScreen();
	}

	@Override
	public void OnChooseClick() 
	{
		/* Start save task */
		Bitmap bmp = mContent.getCachedBitmap();
		// Without a cached bitmap nothing happens: no result is set and the screen stays open.
		if(null != bmp)
		{
			/* Setup result intent */
			setResult(BravaRelApplication.RESULT_CLOSE_ALL);
			
			boolean avatar_profile = getIntent().getBooleanExtra("isAvatarProfile", false);
			// The save size is the bitmap's own width and height, and isAvatarProfile (default
			// false) is passed through from the launching intent.
			mSavePictureTask = new SavePictureTask(PhotoEditActivity.this, bmp.getWidth(), bmp.getHeight(), 0, false, bmp, avatar_profile);
			mSavePictureTask.execute();
		}
	}
}
