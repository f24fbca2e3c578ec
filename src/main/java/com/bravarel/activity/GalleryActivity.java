/*
 * Shows a gallery screen made of a header fragment and a content fragment, placed in two layout
 * containers, and handles their callbacks. Choosing a catalog item opens PhotoActivity for the
 * directory at that position and passes on the two launch flags this screen received. Cancel and
 * Back both go through returnBackScreen, which uses the same flags to decide whether to reopen
 * CameraActivity or just close. A RESULT_CLOSE_ALL from PhotoActivity is passed back up, so the
 * chain of screens closes together.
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
import com.bravarel.fragment.gallery.GalleryContentFragment;
import com.bravarel.fragment.gallery.GalleryHeaderFragment;
import com.testflightapp.lib.TestFlight;

public class GalleryActivity extends SuperFragmentActivity implements 
	GalleryHeaderFragment.OnActionGalleryHeaderListener,
	GalleryContentFragment.OnActionGalleryContentListener
{
	private static final String TAG = GalleryActivity.class.getSimpleName();
	
	/**
	 * Container ids for the header and content fragments; onCreate and updateFragments place
	 * fragments only into these two.
	 */
	public static int ID_HEADER = R.id.incGalleryHeader;
	public static int ID_CONTENT = R.id.incGalleryContent;

	private FragmentManager mFragmentManager;
	
	private GalleryHeaderFragment mHeader;
	private GalleryContentFragment mContent;

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Records a TestFlight checkpoint named after this class each time the screen is created.
		TestFlight.passCheckpoint("RUN: " + this.getClass().getName().toString());
		setContentView(R.layout.activity_gallery);

		mFragmentManager = getSupportFragmentManager();
		
		mHeader = GalleryHeaderFragment.newInstance();
		mContent = GalleryContentFragment.newInstance();
		
		// Both fragments are swapped in within one transaction, so the header and content appear
		// together.
		mFragmentManager
				.beginTransaction()
				.replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent)
				.commit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// mContent is already set in onCreate, so new fragments are built here only if it is null
		// when the screen resumes; otherwise the existing ones stay.
		if(mContent == null)
		{
			mHeader = GalleryHeaderFragment.newInstance();
			mContent = GalleryContentFragment.newInstance();
			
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
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void returnBackScreen()
	{
		
		// Both flags are false when the launching intent does not carry them.
		boolean isVertical = getIntent().getBooleanExtra("is_vertical_hide", false);

		boolean isAvatarProfile = getIntent().getBooleanExtra("isAvatarProfile", false); 
			
		finish();
		
		// Only when both flags are false does the screen go back to CameraActivity with a sideways
		// slide; if either is true it just closes with a vertical slide. Example: both false opens
		// the camera, while isAvatarProfile true alone closes without it.
		if(!isVertical && isAvatarProfile==false)
		{	
			Intent intent = new Intent(getApplicationContext(), CameraActivity.class);

			startActivity(intent);
			overridePendingTransition(R.animator.slide_out_right,R.animator.slide_in_left);
		}else
			overridePendingTransition(R.animator.slide_out_bottom,R.animator.slide_in_top);
	}
	
	@Override
	public void onBackPressed()
	{
		returnBackScreen();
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
	public void OnCancelClick()
	{
		returnBackScreen();
	}

	@Override
	public void OnItemCatalogClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean isAvatarProfile = getIntent().getBooleanExtra("isAvatarProfile", false);
		boolean isVerticalHide = getIntent().getBooleanExtra("is_vertical_hide", false);

		// The content fragment supplies the directory path and name at the tapped index, and both
		// launch flags are copied so PhotoActivity receives the same flags this screen got.
		Intent mIntent = new Intent(this.getApplicationContext(), PhotoActivity.class);

		mIntent.putExtra("directory_path", mContent.getDirectoryPath(position));
		mIntent.putExtra("directory_name", mContent.getDirectoryName(position));
		mIntent.putExtra("is_vertical_hide", isVerticalHide);
		mIntent.putExtra("isAvatarProfile", isAvatarProfile);
		
		// onActivityResult switches on the result code only, so this request code is never checked
		// there.
		startActivityForResult(mIntent, 10001);
		overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
	}
	
	//getting the result from PhotoActivity RESULT_CLOSE_ALL
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// This is keyed on the result code, not the request code. When PhotoActivity returns
		// RESULT_CLOSE_ALL, this screen passes RESULT_CLOSE_ALL back and closes too, so the whole
		// chain unwinds.
		switch(resultCode) {
			case BravaRelApplication.RESULT_CLOSE_ALL: 
				
				setResult(BravaRelApplication.RESULT_CLOSE_ALL);
				finish();
				break;

			default:
				break;
		}
		
		// Runs after the switch, so the superclass still sees every result, including
		// RESULT_CLOSE_ALL.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
