/*
 * Camera screen that wires its buttons onto capture, camera switching and flash control inherited
 * from SuperCameraActivity, and also offers picking an image from the gallery. onCreate installs a
 * handler that refreshes button visibility on message 1001, then finds the buttons and reads the
 * "collage" and "choose" flags from the launching intent. A picked image is resolved to a file
 * path and handed to PhotoEditActivity, which is either started for a result or, in collage mode,
 * returned to this screen's caller as result data. Leaving the screen goes back to MainActivity
 * unless one of the two flags is set.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.interfaces.OnImageTakenListener;

public class NewCameraActivity extends SuperCameraActivity implements OnImageTakenListener {
	private Button btnTakePicture 						= null;
	private Button btnCancel 							= null;
	private Button btnGallery 							= null;
	private Button btnCameraChange 						= null;
	private Button btnFlash 							= null;

	/**
	 * Read from the launching intent; in collage mode a picked image is returned to the caller
	 * instead of opening the editor, and the flag is also passed to takePicture.
	 */
	protected boolean isCollageMode 					= false;
	/**
	 * Like isCollageMode, this suppresses the jump back to MainActivity when the screen closes.
	 */
	protected boolean isChooseMode 						= false;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        setContentView(R.layout.activity_new_cam);
    	// Only what == 1001 triggers a refresh, which is posted through runOnUiThread before
    	// touching the buttons; any other message code is ignored.
    	mUpdateUIHandler = new Handler()	{
			@Override
			public void handleMessage(Message msg)	{
				if(msg.what == 1001)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() { updateScreen(); }
					});
				}
			}
		};

		// initUI must run first: initModel attaches listeners to the buttons that initUI looks up
		// and would hit null buttons otherwise.
		initUI();
		initModel();
    }

    @Override
    public void onResume() { 
    	super.onResume();
    	// Button visibility is recomputed on every resume from the camera support flags.
    	updateScreen();
    }

    private void initModel()	{
        isCollageMode = getIntent().getBooleanExtra("collage", false);
        isChooseMode = getIntent().getBooleanExtra("choose", false);

        btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture(isCollageMode);
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCancelClick();
			}
		});
        
        btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnGalleryClick();
			}
		});
        
        btnCameraChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCamera();
			}
		});
        
        btnFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The label comes from the mode read before switchFlashMode runs: FLASH_AUTO shows
		        // "ON", FLASH_ON shows "OFF" and FLASH_OFF shows "AUTO". Any other value leaves the
		        // text unchanged.
		        if (mCurrentFlashMode == FLASH_AUTO)	{ btnFlash.setText("ON"); }
		        else if (mCurrentFlashMode == FLASH_ON) { btnFlash.setText("OFF"); }
		        else if (mCurrentFlashMode == FLASH_OFF) { btnFlash.setText("AUTO"); }
		        
		        switchFlashMode();
			}
		});
    }

    private void initUI() {
        btnTakePicture = (Button)findViewById(R.id.btnTakePicture);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnGallery = (Button)findViewById(R.id.btnGallery);
        btnCameraChange = (Button)findViewById(R.id.btnSwitch);
        btnFlash = (Button)findViewById(R.id.btnFlash);
    }

    protected void updateScreen() {
        // INVISIBLE hides the switch button but keeps its layout space, so the other buttons do
        // not move; the null checks let this run before initUI has found the buttons.
        if(this.btnCameraChange != null && !isFrontCameraSupported) { this.btnCameraChange.setVisibility(Button.INVISIBLE); }
        else if (this.btnCameraChange != null) { this.btnCameraChange.setVisibility(Button.VISIBLE); }

        // Same rule for the flash button, driven by isFlashSupported.
        if(this.btnFlash != null && !isFlashSupported) { this.btnFlash.setVisibility(Button.INVISIBLE); }
        else if (this.btnFlash != null) { this.btnFlash.setVisibility(Button.VISIBLE); }
    }

    @Override
    public void onImageTaken(String filename) {
        
    }

    /**
     * Any image type is accepted, and the chooser lets the user pick which app supplies it.
     */
    public void OnGalleryClick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code RESULT_PICK_IMAGE is handled in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), BravaRelApplication.RESULT_PICK_IMAGE);
    }

    /**
     * finish comes first; MainActivity is launched only when neither collage nor choose mode is
     * set. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
     * task instead of stacking another copy on top.
     */
    private void returnBackScreen()	{
        finish();
        if(!isCollageMode && !isChooseMode) {
    	    Intent iMain = new Intent(getApplicationContext(), MainActivity.class);
    	    iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(iMain);            

            overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
        }
	}
	
    @Override
    public void onBackPressed()	{ returnBackScreen(); }

    /**
     * The cancel button behaves exactly like the device back key.
     */
    public void OnCancelClick() { returnBackScreen(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)    {
        	case (BravaRelApplication.RESULT_PICK_IMAGE): {
        		// Cancelled picks or missing data fall through to the super call at the end with
        		// nothing else done.
        		if (resultCode == RESULT_OK && data != null) {
		        	try {
				        // Two sources are read: a stream URI that some pickers attach as an extra,
				        // and the data URI, which getPath resolves to a file path.
				        Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
				        Uri uriImage = data.getData();
				        
				        String filename = getPath(uriImage);
				        if (TextUtils.isEmpty(filename)) {
				        	if (uriImage != null) {
				        		filename = uriImage.getPath();
				        		
				        		if (filename.startsWith("file://")) {
				        			filename = filename.substring(7);
				        		}
				        	}
				        }
				        
				        // With neither a path nor a stream URI there is nothing to edit, so the
				        // user is told the allowed formats; super is called here because the early
				        // return skips the call at the end.
				        if(TextUtils.isEmpty(filename) && uri == null)	{
				        	Toast.makeText(this, "Files are available to a choice: .jpg, .jpeg, .png", Toast.LENGTH_LONG).show();
				        	super.onActivityResult(requestCode, resultCode, data);
				        	return;
				        }
				        
				        // Both flags are copied unchanged from this screen's launching intent to
				        // the editor, defaulting to false.
				        boolean isAvatarProfile = getIntent().getBooleanExtra("isAvatarProfile", false);
				        boolean isVerticalHide = getIntent().getBooleanExtra("is_vertical_hide", false);
	
			        	Intent i = new Intent(getApplicationContext(), PhotoEditActivity.class);
			        	i.putExtra("selected_photo_path", "file://" + filename);
			        	if(uri != null) {
			                i.putExtra("stream", uri);			        		
			        	}
			            i.putExtra("is_vertical_hide", isVerticalHide);
		                i.putExtra("isAvatarProfile", isAvatarProfile);

		            	// Normal mode keeps this screen open under the editor and waits for its
		            	// RESULT_CLOSE_ALL answer; collage mode instead returns the editor intent
		            	// itself as RESULT_OK data to this screen's caller and closes.
		            	if(!isCollageMode)	{
			                
			        		startActivityForResult(i, BravaRelApplication.RESULT_CLOSE_ALL);
		            	}
		            	else {
			        		setResult(RESULT_OK, i);
			                finish();
		            	}
		        		// The slide transition is applied in both branches. Any exception in this
		        		// block is printed and the pick is dropped.
		        		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			        } catch (Exception e) { e.printStackTrace(); }
        		} 

        		break;
	        }

        	case(BravaRelApplication.RESULT_CLOSE_ALL): {
        		// The editor's result is passed up to this activity's caller as result code
        		// RESULT_CLOSE_ALL, whatever the editor returned.
        		setResult(BravaRelApplication.RESULT_CLOSE_ALL);
        		finish();

        		break;
        	}
        }

        // Reached for every request code, including ones this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns null when the query fails,
     * yields no row or lacks the column, since every exception is caught; the cursor is closed in
     * all cases.
     */
    public String getPath(Uri uri) {
    	String selectedImagePath = null;
    	Cursor cursor = null;
        
        try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			selectedImagePath = cursor.getString(column_index);
        } catch (Exception e) { 
        	e.printStackTrace(); 
        } finally {
        	if (cursor != null) { cursor.close(); }
        }
        
        return selectedImagePath;
    }    
}
