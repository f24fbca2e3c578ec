/*
 * Hosts the photo-picking screen as a header fragment and a content fragment, and listens to both.
 * A tapped item is turned into a file path by the content fragment and sent to PhotoEditActivity
 * for a result. When that screen answers RESULT_CLOSE_ALL, this activity passes the same result on
 * and finishes. Cancel and back share one exit path that reopens CameraActivity unless the
 * launching intent set isAvatarProfile, while the photos button replaces this screen with
 * GalleryActivity.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.photo.PhotoContentFragment;
import com.bravarel.fragment.photo.PhotoHeaderFragment;
import com.testflightapp.lib.TestFlight;

public class PhotoActivity extends SuperFragmentActivity implements PhotoHeaderFragment.OnActionPhotoHeaderListener, 
																	 PhotoContentFragment.OnActionPhotoContentListener
{
	
	public  static int ID_HEADER = R.id.incPhotoHeader;
	
	public static int ID_CONTENT = R.id.incPhotoContent;
	
	private FragmentManager mFragmentManager;
	
	private PhotoHeaderFragment mHeader; 
	
	private PhotoContentFragment mContent;
	
	private static final String TAG = "PhotoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		TestFlight.passCheckpoint("RUN: " + this.getClass().getName().toString());
		setContentView(R.layout.activity_photo);
				
		/* Init fragment manager */
		mFragmentManager = getSupportFragmentManager();
		// The fragments are kept in fields so later calls such as getPathToPhoto reach the same
		// content fragment that the transaction attaches.
		mHeader = PhotoHeaderFragment.newInstance();
		mContent = PhotoContentFragment.newInstance();
     	mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();	
	}

	@Override
	protected void onResume() 
	{
		super.onResume();		
		// The fragments are rebuilt and reattached only when mContent is null; onCreate always
		// assigns it, so a normal resume takes the logging branch.
		if(null == mContent)
		{
			/* Force UI update */
			mHeader = PhotoHeaderFragment.newInstance();
			mContent = PhotoContentFragment.newInstance();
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
		// A missing extra defaults to false, so a launch without it goes back to the camera.
		boolean avatar_profile = getIntent().getBooleanExtra("isAvatarProfile", false);
		finish();
		if(!avatar_profile)
		{
			
			// finish() does not end this method, so the camera is still started;
			// FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing
			// CameraActivity in the task.
			Intent intent = new Intent(getApplicationContext(),CameraActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Called after finish() and startActivity so the slide animation applies to this exit
		// transition.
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

	/******************************************** OnActionPhotoHeaderListener section ********************************************/
	
	@Override
	public void OnCancelClick()
	{
		returnBackScreen();
	}

	@Override
	public void OnItemPhotoClick(AdapterView<?> parent, View view, int pos, long rowid)
	{
		boolean avatar_profile = getIntent().getBooleanExtra("isAvatarProfile", false);
		// Both flags are copied onto the edit intent unchanged, so PhotoEditActivity sees the same
		// options this screen was launched with.
		boolean  is_vertical_hide = getIntent().getBooleanExtra("is_vertical_hide", false);
		Intent intent = new Intent(getApplicationContext(),PhotoEditActivity.class);
		// pos indexes the content fragment's photos to get the file path sent as
		// selected_photo_path.
		intent.putExtra("selected_photo_path", mContent.getPathToPhoto(pos));
		intent.putExtra("is_vertical_hide", is_vertical_hide);
		intent.putExtra("isAvatarProfile", avatar_profile);
		// PhotoEditActivity sets result code RESULT_CLOSE_ALL when a photo is chosen;
		// onActivityResult reacts to that.
		startActivityForResult(intent, 10001);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	@Override
	public void OnPhotosClick()
	{
		// The screen finishes before GalleryActivity opens, so it is not left in the back stack
		// beneath the gallery.
		finish();
		Intent intent = new Intent(getApplicationContext(),GalleryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// This switches on the result code, not the request code. RESULT_CLOSE_ALL is passed on as
		// this screen's own result, so the caller also closes its chain.
		switch(resultCode)
		{
			case BravaRelApplication.RESULT_CLOSE_ALL:
				setResult(BravaRelApplication.RESULT_CLOSE_ALL);
				finish();
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
