/*
 * Offers a choice between a single photo and a collage through a header fragment and a content
 * fragment, and listens to both. The single-photo path opens NewCameraActivity with choose set to
 * true, and the collage path opens ApplyCollageActivity. Neither path finishes this screen, so it
 * stays in the back stack beneath them. Cancel and back finish this screen and bring MainActivity
 * forward with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.collage.PhotoCollageContentFragment;
import com.bravarel.fragment.collage.PhotoCollageHeaderFragment;
import com.bravarel.view.InfoDialog;

public class PhotoOrCollageActivity extends 
	SuperFragmentActivity implements PhotoCollageHeaderFragment.OnPhotoCollageHeaderListener, 
	PhotoCollageContentFragment.OnActionPhotoOrCollageContentListener
{
	private FragmentManager mFragmentManager;
	
	public  static int ID_HEADER = R.id.incPhotoCollageHeader;
	
	public static int ID_CONTENT = R.id.incPhotoCollageContent;
	
	private PhotoCollageHeaderFragment mHeader; 
	
	private PhotoCollageContentFragment mContent;
	
	InfoDialog mInfoDialog;
	
	private static final String TAG = "PhotoOrCollageActivity";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_collage);
        
        /* Init fragment manager */
		mFragmentManager = getSupportFragmentManager();
		mHeader = PhotoCollageHeaderFragment.newInstance();
		mContent = PhotoCollageContentFragment.newInstance();
     	mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();   
    }
    
    /** {@inheritDoc} */
	@Override
	public void onStart() 
	{
	    super.onStart();	    
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();		
		// As in onCreate, both fragments are recreated only if mContent is null, and onCreate
		// never leaves it null.
		if(null == mContent)
		{
			/* Force UI update */
			mHeader = PhotoCollageHeaderFragment.newInstance();
			mContent = PhotoCollageContentFragment.newInstance();
			updateFragments();
		}
		else
			Log.d(TAG, "Refreshing not needed");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void returnBackScreen()
	{
		// finish() does not stop this method, so MainActivity is still started; the clear-top flag
		// removes activities stacked above an existing MainActivity in the task.
		finish();
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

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
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();	
	}
	
	/******************************************** OnPhotoCollageHeaderListener section ********************************************/

	@Override
	public void OnCancelClick() 
	{
    	returnBackScreen();	
	}

	@Override
	public void onSinglePhotoClick() 
	{
		Intent intent = new Intent(this, NewCameraActivity.class);
		// Started without a request code, so nothing chosen there comes back through
		// onActivityResult here.
		intent.putExtra("choose",true);
		startActivity(intent);
	}

	@Override
	public void onCollageClick() 
	{
		Intent intent = new Intent(this, ApplyCollageActivity.class);
		startActivity(intent);
	}
}
