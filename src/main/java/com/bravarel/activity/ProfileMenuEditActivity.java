package com.bravarel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.profile.ProfileMenuEditContentFragment;
import com.bravarel.pojo.User;
import com.bravarel.utils.FileSystemHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Profile photo editing. Takes a picture with the camera or from the library and hands its file
 * path to PhotoEditActivity for upload as the avatar.
 */
public class ProfileMenuEditActivity extends SuperFragmentActivity
    implements ProfileMenuEditContentFragment.OnActionProfileMenuEditContentListener 
{	
	private static final String TAG = "ProfileMenuEditActivity";	
	public static final String RESULT_PROFILE_MENU_MESSAGE = "result_profile_menu_message";
	// when image have been taken from Camera:
	public static final int CAMERA_CAPTURE = 1;
	// container for the content fragment
	public static int ID_CONTENT = R.id.incProfileMenuEditContent;
	
	// fragments declare
	private ProfileMenuEditContentFragment mContent;
	private FragmentManager mFragmentManager;
	
	// data
	private User mUser;

	// other data
	private Uri mUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mUri = savedInstanceState.getParcelable("camera_uri");
		// set the screen layout
		setContentView(R.layout.activity_profile_menu_edit);		
				
		// create new fragment manager for the activity
		mFragmentManager = getSupportFragmentManager();
		
		// instantiate all fragments needed later on this activity (only once!):
		mContent = ProfileMenuEditContentFragment.newInstance();

		// update the fragments with the initial data (based on the initial 
		// struct data of this activity:
		updateFragments();
		
		// get user from intent
		setUser((User)getIntent().getParcelableExtra("user"));
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// is the content fragment not created yet?
		if (mContent == null) 
		{
			// yes, so create the fragments for the first time
			mContent = ProfileMenuEditContentFragment.newInstance();	

			// update the fragment instances with the (already downloaded) data
			updateFragments();
		}
		else
		{
			// no, the fragments refresh not needed, data  
			// are already in cache:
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mUri);
	}
	
	private void returnBackScreen()
	{
		finish();
		overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
	}
	
	private void updateFragments()
	{		
		// add a commit to the fragment manager
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent).commit();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		case CAMERA_CAPTURE:
			if(resultCode == RESULT_OK)
			{
				// finish that activity
				this.finish();
				// capture image
				Intent intent = new Intent(getApplicationContext(), PhotoEditActivity.class);
				// mUri is the file set as EXTRA_OUTPUT when the camera was launched. The camera
				// wrote the photo there, so its path is what gets passed on.
				String uriPathSrc = "file://" + mUri.getPath();
				intent.putExtra("selected_photo_path", uriPathSrc);	
				// gallery or music option will be hidden
				intent.putExtra("is_vertical_hide", true);
				// will upload as profile photo on server 
				intent.putExtra("isAvatarProfile", true);	
				startActivity(intent);
				// effects for fade and transition overridden effects
				overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}		
			else
			{
				// Capture was cancelled or failed, so the file reserved for it is removed if it
				// exists. Any error during deletion is ignored.
				try
				{
					// user is returning from capturing an image using the camera
					// delete image
					File delFile = new File(mUri.getPath()); 
					if(delFile.exists())
						delFile.delete();
				}
				catch(Exception ex)
				{
					
				}
			}
			break;
		// Request code of the library picker launched in OnChooseFromLibraryClick; the two values
		// must match.
		case BravaRelApplication.RESULT_PICK_IMAGE:
			if (resultCode == RESULT_OK && null != data) 
			{
				try
				{
					Uri selectedImageUri = data.getData();
					// Tries the MediaStore data column first. getPath returns null on any failure,
					// and the URI's own path is used instead.
					String selectedImagePath = getPath(selectedImageUri);
					if(TextUtils.isEmpty(selectedImagePath))
					{
						if(selectedImageUri != null)
						{
							// URI-->path
							selectedImagePath = selectedImageUri.getPath();
							if(selectedImagePath.startsWith("file://"))
								selectedImagePath = selectedImagePath.substring(7);
						}
					}

					// show error message if not result
					if(!TextUtils.isEmpty(selectedImagePath) && (selectedImagePath.endsWith(".jpg") || 
						selectedImagePath.endsWith(".jpeg") || selectedImagePath.endsWith(".png")))
					{		
						// will upload as profile photo on server 
						boolean isAvatarProfile = getIntent().getBooleanExtra("isAvatarProfile", false);
						
						// gallery or music option will be hidden
						boolean is_vertical_hide = getIntent().getBooleanExtra("is_vertical_hide", false);
						
						// Finishing first keeps this screen off the back stack behind
						// PhotoEditActivity.
						finish();
						Intent intent = new Intent(getApplicationContext(), PhotoEditActivity.class);
						String uriPathSrc = "file://" + selectedImagePath;
						intent.putExtra("selected_photo_path", uriPathSrc);
						// gallery or music option will be hidden
						intent.putExtra("is_vertical_hide", is_vertical_hide);
						// will upload as profile photo on server 
						intent.putExtra("isAvatarProfile", isAvatarProfile);	
						startActivity(intent);
						// effects for fade and transition overridden effects
						overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
					}
					else
					{
						Toast toast = Toast.makeText(this, "Files are available to a choice: .jpg, .jpeg, .png", Toast.LENGTH_LONG);
						toast.show();
						
						super.onActivityResult(requestCode, resultCode, data);
					}
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	/**
	 * Returns the file path from the first row of the MediaStore query, or null when the query,
	 * cursor or column fails.
	 */
	public String getPath(Uri uri) 
	{ 
		String result = null;
		Cursor cursor = null;
		
		try
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = this.getContentResolver().query(uri, projection, null, null, null); 
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
			cursor.moveToFirst(); 
			result = cursor.getString(column_index);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		return result; 
	}
	
	@Override
    public void onBackPressed() 
	{
		returnBackScreen();
    }
		
	public User getShownUser()
	{
		return mUser;
	}
	
	/**
	 * Same parcel round trip as the other profile activity: mUser becomes a copy, and null is
	 * ignored.
	 */
	public void setUser(User value)
	{
		if(value != null)
		{
			Parcel parcel = Parcel.obtain();
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}
	
	@Override
	public void OnCaptureFromCameraClick()
	{
		// capture image
		try 
		{		
			// If no camera app handles this intent, startActivityForResult throws. The catch turns
			// that into a toast.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // here we have to create file name
	        // image format is: Bravarel_<date>.jpg and writes to the folder where pictures save
	        SimpleDateFormat mDtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        // The pattern gives 14 digits down to the second. Two captures within the same second
	        // get the same file name.
	        String defaultDate = mDtFormat.format(new Date());
	        String defaultFileName = "Bravarel" + "_" + defaultDate + ".jpg";

	        File f = new File(FileSystemHelper.getPicturesDirectory(), defaultFileName);
	        // Saved in a field because onActivityResult needs this path to find or delete the
	        // photo.
	        mUri = Uri.fromFile(f);
	        // here you have to attach the file name passed by the "uri" object to "intent" 
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
	        // we have to wait until the user takes the appropriate action when the camera opens,
	        // the activityResult method is called. That's why we call "startActivityForResult()"
	        startActivityForResult(intent, CAMERA_CAPTURE);
	    }
	    catch(Exception ex)
	    {
	    	// display an error message
	    	String errorMessage = "Whoops - your device doesn't support capturing images!";
	    	Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
	    	toast.show();
	    }	    
	}
	
	@Override
	public void OnChooseFromLibraryClick()
	{
		//use standard intent to select photo from gallery picture
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		// gallery or music option will be hidden
		photoPickerIntent.putExtra("is_vertical_hide", true);
		// will upload as profile photo on server 
		photoPickerIntent.putExtra("isAvatarProfile", true);	
		// The chooser lets the user pick any app that returns an image. The result arrives with
		// request code RESULT_PICK_IMAGE.
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), BravaRelApplication.RESULT_PICK_IMAGE); 
		
		// effects for fade and transition overridden effects
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}
	
	@Override
	public void OnProfileCancelClick()
	{
		returnBackScreen();
	}

}
