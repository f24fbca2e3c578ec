/*
 * Shows the final screen before an edited photo is uploaded: a header fragment and a content
 * fragment that report user actions back through listener callbacks. The photo path and all
 * editing settings (filter, frame, brightness, contrast, blur geometry, rotation) arrive as intent
 * extras and are held unchanged. Location, album and share choices collect in fields as the user
 * taps, and they are saved across recreation. OnDoneClick packs everything into an Image marked
 * for upload and hands it to MainActivity; no upload happens in this class. When there is no
 * connection, a dialog offers a retry that calls OnDoneClick again.
 */
package com.bravarel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.upload.UploadContentFragment;
import com.bravarel.fragment.upload.UploadHeaderFragment;
import com.bravarel.pojo.Image;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.utils.GPSTracker;
import com.testflightapp.lib.TestFlight;

public class UploadPhotoActivity extends SuperFragmentActivity implements
		UploadHeaderFragment.OnActionUploadHeaderListener, UploadContentFragment.OnActionUploadContentListener {

	private static final String TAG = "UploadPhotoActivity";

	/**
	 * Container ids used both when placing new fragments and when finding the fragments restored
	 * after recreation.
	 */
	public static int ID_HEADER 	= R.id.incUploadHeader;
	public static int ID_CONTENT 	= R.id.incUploadContent;
	
    private UploadHeaderFragment 	mHeader;
    private UploadContentFragment 	mContent;

    private FragmentManager 		mFragmentManager;

    public  String 					mPhotoPath;
    private String 					mFilterName;
    private String 					mFrameName;

    private boolean isBrightnessLast;
	public  boolean isCollageMode = false;

    private float mBrightness;
    private float mContrast;
	private boolean mCircularBlurIsEnabled;
	private boolean mHorizontalBlurIsEnabled;
    /**
     * These defaults do not survive onCreate: Bundle.getFloat returns 0.0f for a missing key, so
     * an absent extra sets the value to 0.
     */
    private float blurSize					= 1.5f;
    private float horizontalExcludeAreaCenterHeight  = 0.5f;
    private float horizontalExcludeAreaCenterWidth	= 0.5f;
    private float horizontalExcludeAreaHeight	= 0.3f;
    private float horizontalExcludeBlurSize		= 0.2f;
    private float horizontalAspectRatio			= 1.0f;
    private float horizontalExcludeAngle		= 0.0f;
    private float circularExcludeCircleRadius 	= 0.5f;
    private PointF circularExcludeCirclePoint 	= new PointF(0.5f, 0.5f);
    private float circularExcludeBlurSize	  	= 0.5f;
    private float circularAspectRatio 	      	= 1.0f;
	private int rotation = 0;
    
    private GPSTracker mGPS;
    /**
     * Double.MAX_VALUE means no location was taken. It stays that way until OnAddLocationClick
     * runs and is passed to the Image unchanged.
     */
    private double mLatitude  = Double.MAX_VALUE;
	private double mLongitude = Double.MAX_VALUE;

    private boolean mNeedShareFacebook = false;
    private boolean mNeedShareTwitter = false;
    
    /**
     * Null until an album is picked in SelectAlbumListActivity or restored from saved state.
     */
    private AlbumInfo albumInfo;
    
    /**
     * An id of -1 means the album has no id, and OnDoneClick then skips it.
     */
    public class AlbumInfo {
    	public String title;
    	public int    id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TestFlight.passCheckpoint("RUN: " + this.getClass().getName().toString());
        setContentView(R.layout.activity_upload_photo);

        // Every setting comes from the extras Bundle; a missing key reads as null, 0 or false.
        // Only "collage" is read through getBooleanExtra with an explicit false.
        mPhotoPath   = getIntent().getExtras().getString("imagePath");
        isCollageMode= getIntent().getBooleanExtra("collage", false);
        mFilterName  = getIntent().getExtras().getString("filterName");
        mFrameName   = getIntent().getExtras().getString("frameName");
        mBrightness  = getIntent().getExtras().getFloat("brightness");
    	mContrast   = getIntent().getExtras().getFloat("contrast");
        isBrightnessLast = getIntent().getExtras().getBoolean("last");
        mCircularBlurIsEnabled = getIntent().getExtras().getBoolean("is_circular_blur_enabled");
        mHorizontalBlurIsEnabled = getIntent().getExtras().getBoolean("is_horizontal_blur_enabled");
        blurSize  = getIntent().getExtras().getFloat("blur_size");
        horizontalExcludeAreaCenterHeight = getIntent().getExtras().getFloat("hor_ex_area_center_h");
        horizontalExcludeAreaCenterWidth  = getIntent().getExtras().getFloat("hor_ex_area_center_w");
        horizontalExcludeAreaHeight  = getIntent().getExtras().getFloat("hor_ex_area_h");
        horizontalExcludeBlurSize  = getIntent().getExtras().getFloat("hor_ex_blur_size");
        horizontalAspectRatio  = getIntent().getExtras().getFloat("hor_ratio");
        horizontalExcludeAngle  = getIntent().getExtras().getFloat("hor_ex_anle");
        circularExcludeCircleRadius = getIntent().getExtras().getFloat("circ_radius");
        circularExcludeBlurSize   = getIntent().getExtras().getFloat("circ_blur_size");
        circularAspectRatio       = getIntent().getExtras().getFloat("circ_ratio");
        // Replaces the centred default point, so missing "circ_x" and "circ_y" extras give (0, 0).
        circularExcludeCirclePoint = new PointF();
        circularExcludeCirclePoint.x = getIntent().getExtras().getFloat("circ_x");
        circularExcludeCirclePoint.y = getIntent().getExtras().getFloat("circ_y");
        rotation = getIntent().getExtras().getInt("rotation");
        
        // Location updates start in onResume and stop in onPause.
        mGPS 		 = new GPSTracker(this);
        
        mFragmentManager = getSupportFragmentManager();
                
        // After recreation the FragmentManager has already restored the fragments, so they are
        // looked up by id. The early return avoids a second transaction that would replace them
        // with blank ones.
        if (savedInstanceState != null) {
        	mHeader  = (UploadHeaderFragment) mFragmentManager.findFragmentById(ID_HEADER);
        	mContent = (UploadContentFragment) mFragmentManager.findFragmentById(ID_CONTENT);
        	mLatitude  = savedInstanceState.getDouble("latitude", Double.MAX_VALUE);
        	mLongitude = savedInstanceState.getDouble("longitude", Double.MAX_VALUE);
        	// The "albumId" key is the marker, because onSaveInstanceState writes title and id
        	// only when an album was chosen.
        	if (savedInstanceState.containsKey("albumId")) {
        		albumInfo = new AlbumInfo();
        		albumInfo.title = savedInstanceState.getString("albumTitle");
        		albumInfo.id = savedInstanceState.getInt("albumId", -1);
        	}
        	if (mFrameName != null && mContent != null)
        		mContent.frameEnabled(true);
        	return;
        }
        
        mHeader 	= UploadHeaderFragment.newInstance();
        mContent 	= UploadContentFragment.newInstance();
        
        // The frame option is turned on only when the caller passed a frame name.
        if (mFrameName != null)
        	mContent.frameEnabled(true);
        
        mFragmentManager.beginTransaction()
        		.replace(ID_HEADER, mHeader)
                .replace(ID_CONTENT, mContent)
                .commit();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Reply from SelectAlbumListActivity, launched in onAlbumsClick. A missing albumId reads
		// as -1, which OnDoneClick treats as no album id.
		case SelectAlbumListActivity.RESULT_CODE_ALBUM_SELECT:
			if (resultCode == RESULT_OK) {
				String title = data.getStringExtra("title");
				int id = data.getIntExtra("albumId", -1);
				albumInfo = new AlbumInfo();
				albumInfo.title = title;
				albumInfo.id = id;
				
				// If the fragment is missing, the album is still kept in albumInfo and used by
				// OnDoneClick.
				if (mContent != null)
					mContent.setAlbum(albumInfo);
			}
			break;
		}
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        
        // This refreshes the tracker on every resume, but coordinates are copied into the fields
        // only in OnAddLocationClick.
        mGPS.getLocation();

        // Both fragments normally exist from onCreate; if either is missing, both are recreated
        // and swapped in together.
        if (mHeader != null && mContent != null)
        	Log.d(TAG, "Refreshing not needed");
        else
        {
        	mHeader = UploadHeaderFragment.newInstance();
            mContent = UploadContentFragment.newInstance();
            updateFragments();
        }
    }
     
	@Override
	protected void onPause() {
		super.onPause();
		if (mGPS != null)
			mGPS.stopUsingGPS();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("latitude", mLatitude);
		outState.putDouble("longitude", mLongitude);
		if (albumInfo != null) {
			outState.putString("albumTitle", albumInfo.title);
			outState.putInt("albumId", albumInfo.id);
		}
		// Share flags are saved here and read back in onRestoreInstanceState.
		outState.putBoolean("shareFacebook", mNeedShareFacebook);
		outState.putBoolean("shareTwitter", mNeedShareTwitter);
	}

	/**
	 * Runs after the restored content fragment has reported its share buttons as pre-checked and
	 * shown them as the user left them, so the user's choices are put back here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mNeedShareFacebook = savedInstanceState.getBoolean("shareFacebook");
		mNeedShareTwitter = savedInstanceState.getBoolean("shareTwitter");
	}
	
    
    private void returnBackScreen()
    {
    	finish();
    	// Called after finish() so the closing screen slides out to the right.
    	overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
    }
    
    @Override
    public void onBackPressed() {
    	returnBackScreen();
    }
    
    public boolean isLocationEnabled() {
    	return 	mGPS.canGetLocation();
    }
    
    public void showError(String error) {
    	Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private void updateFragments()
    {
    	mFragmentManager.beginTransaction()
    		.replace(ID_HEADER, mHeader)
    		.replace(ID_CONTENT, mContent)
    		.commit();
    }

	@Override
	public void OnBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnDoneClick() {
		
		if (mContent != null) {
			mContent.hideSoftKeyboard();
		}
		
		Context context = this;
		// Nothing is built or sent without a connection; the user gets the retry dialog instead.
		if (ConnectionDetector.isConnectingToInternet (context))
		{
			Image upload =new Image();
		    upload.isUpload = true;
		    // The local photo is sent as a file URI in the avatar field of the Image.
		    upload.authorAvatar = "file://"+mPhotoPath;
		    upload.uploadFilter = mFilterName;
		    upload.uploadFrame = mFrameName;
		    upload.uploadCaption = mContent.getCaption();
			upload.currentStatus = Image.STATUS_UPLOAD;
			upload.uploadLatitude = mLatitude;
			upload.uploadLongitude = mLongitude;
			upload.isShareFacebook = mNeedShareFacebook;
			upload.isShareTwitter = mNeedShareTwitter;
			
			upload.brightness   = mBrightness;
			upload.contrast   = mContrast;
			upload.isBrightnessLastEdit = isBrightnessLast;
			upload.isCircularBlurEnabled = mCircularBlurIsEnabled;
			upload.isHorizontalBlurEnabled = mHorizontalBlurIsEnabled;
			upload.blurSize   = blurSize;
			upload.horizontalExcludeAreaCenterHeight  = horizontalExcludeAreaCenterHeight;
			upload.horizontalExcludeAreaCenterWidth   = horizontalExcludeAreaCenterWidth;
			upload.horizontalExcludeAreaHeight = horizontalExcludeAreaHeight;
			upload.horizontalExcludeBlurSize   = horizontalExcludeBlurSize;
			upload.horizontalAspectRatio       = horizontalAspectRatio;
			upload.horizontalExcludeAngle      = horizontalExcludeAngle;
			upload.circularExcludeCircleRadius   = circularExcludeCircleRadius;
			upload.circularExcludeCirclePoint    = circularExcludeCirclePoint;
			upload.circularExcludeBlurSize       = circularExcludeBlurSize;
			upload.circularAspectRatio           = circularAspectRatio;
			upload.rotation = rotation;
			
			// Title and id are copied separately; an id of -1 leaves upload.albumId at the Image's
			// own default.
			if (albumInfo != null) {
				if(albumInfo.title != null)
					upload.albumTitle = albumInfo.title;
				if(albumInfo.id != -1)
					upload.albumId = albumInfo.id;
			}
			
			// The feed selection is reset to the top. FLAG_ACTIVITY_CLEAR_TOP brings an existing
			// MainActivity to the front and clears the activities above it.
			finish();
			BravaRelApplication.mSelectedPositionOnFeed = 0;
			Intent intent =  new Intent(this.getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("upload_image", upload);
			startActivity(intent);		
		}
	   else
	       showAlertDialog (getString (R.string.connection_error));
		
	}

	/**
	 * Static and with a public no-argument constructor, so the framework can recreate it. The
	 * message lives in the arguments Bundle, so it survives that recreation.
	 */
	public static class AlertDialogFragment extends DialogFragment
	{
		private static final String EXTRA_MESSAGE = "message";

		public AlertDialogFragment () {
		}

		public AlertDialogFragment (String message) {
			
			  Bundle args = new Bundle(1);
			  args.putString(EXTRA_MESSAGE, message);
			  setArguments(args);
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	String message = getArguments().getString(EXTRA_MESSAGE);
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(message)
	               .setNegativeButton (R.string.close, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // User cancelled the dialog
	                	    AlertDialogFragment.this.dismiss();
	                   }
	               })
	               .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // User retries the upload
	                       ((UploadPhotoActivity) getActivity()).OnDoneClick();
	                       AlertDialogFragment.this.dismiss();
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}

	private void showAlertDialog (String message)
	{
	    FragmentManager fm = this.getSupportFragmentManager();
	    AlertDialogFragment alertDialog = new AlertDialogFragment(message);
	    alertDialog.show(fm, "uploadAlerDialog");		
	}

	@Override
	public void OnAddLocationClick() {
		
		// Reads the coordinates right after refreshing the tracker, overwriting any earlier
		// values, including the MAX_VALUE marker.
		mGPS.getLocation();
    	
        mLatitude  = mGPS.getLatitude();
		mLongitude = mGPS.getLongitude();
	}

	@Override
	public void OnShareFacebookClick(boolean isActivated) {
		// Mirrors the toggle in the content fragment; the flag is copied into the Image on done.
		mNeedShareFacebook = isActivated;
	}

	@Override
	public void OnShareTwitterClick(boolean isActivated) {
		mNeedShareTwitter = isActivated;
	}

	@Override
	public void onAlbumsClick() {
		Intent intentData = new Intent (this, SelectAlbumListActivity.class); 
		intentData.putExtra("btn_back_caption", "Info");
		intentData.putExtra("header_caption", "Select Album");
		// The album list is opened for the current application user.
		intentData.putExtra ("user", BravaRelApplication.currentUser);
		
	    // This request code matches the case handled in onActivityResult, which stores the chosen
	    // album.
	    startActivityForResult(intentData, SelectAlbumListActivity.RESULT_CODE_ALBUM_SELECT);
	    overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);		
	}
}
