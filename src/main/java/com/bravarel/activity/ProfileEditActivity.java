/*
 * Edits the signed-in user's profile through a header fragment and a content fragment. Save reads
 * the fields from the content fragment and runs UpdateProfileTask with the current user's
 * temporary avatar path followed by name, title, location, web site and bio. On success the
 * returned profile replaces BravaRelApplication.currentUser.profile and the screen closes; on
 * failure an info dialog is shown. mIsAvatarSaved links these steps: returnBackScreen deletes the
 * temporary avatar file unless the flag is set, then always clears both the flag and the path.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.profile.ProfileEditContentFragment;
import com.bravarel.fragment.profile.ProfileEditHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Profile;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends SuperFragmentActivity implements ProfileEditHeaderFragment.OnActionProfileEditHeaderListener, ProfileEditContentFragment.OnActionProfileEditContentListener {
    private static final String TAG = "ProfileEditActivity";
    private FragmentManager mFragmentManager;
    private ProfileEditHeaderFragment mHeader;
    private ProfileEditContentFragment mContent;
    /**
     * Pending update task, cancelled in onPause; not cleared after it completes.
     */
    private UpdateProfileTask mUpdateProfileTask;
    
    public static int ID_HEADER = R.id.incProfileEditHeader;
    public static int ID_CONTENT = R.id.incProfileEditContent;
    
    private InfoDialog mInfoDialog = null;
    
    /**
     * Request code for the avatar menu; onActivityResult only passes the result on to super.
     */
    public static final int RESULT_PROFILE = 1;
    /**
     * True from a save click until the task reports an error, a pause cancels the task, or
     * returnBackScreen resets it; while true, leaving keeps the temporary avatar file.
     */
    private boolean mIsAvatarSaved = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        mIsAvatarSaved = false;
        mFragmentManager = getSupportFragmentManager();
        mHeader = ProfileEditHeaderFragment.newInstance();
        mContent = ProfileEditContentFragment.newInstance();
        // Only the header gets the launching Intent; the content fragment is created without data
        // here.
        mHeader.setData(getIntent());
        updateFragments();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mHeader == null || mContent == null) {
            mHeader = ProfileEditHeaderFragment.newInstance();
            mContent = ProfileEditContentFragment.newInstance();
            updateFragments();
        } else {
            Log.d(TAG, "Refreshing not needed");
        }
    }
    @Override
	protected void onPause() {
		super.onPause();
    	// Cancelling a pending update also clears the flag, so a later back press deletes the
    	// temporary avatar file.
    	if (mUpdateProfileTask != null) {
    		mUpdateProfileTask.cancel(true);
    		mUpdateProfileTask = null;
    		mIsAvatarSaved = false;
    	}
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	private void setResult() {
        Intent resultIntent = getIntent();
        if (getParent() == null) {
            setResult(RESULT_OK, resultIntent);
        } else {
            getParent().setResult(RESULT_OK, resultIntent);
        }
    }
	private void returnBackScreen() {
	    try {
        	// If currentUser is null, reading tempAvatarPath throws; the catch prints it and the
        	// finally block still runs.
        	if (!mIsAvatarSaved && !TextUtils.isEmpty(BravaRelApplication.currentUser.tempAvatarPath)){
        		File fileAvatar = new File(BravaRelApplication.currentUser.tempAvatarPath);
        		if (fileAvatar.exists()) {
        			fileAvatar.delete();
        		}
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// The finally block runs whether deletion succeeded or threw, so the temporary path
        	// never outlives this screen.
        	mIsAvatarSaved = false;
        	
        	if (BravaRelApplication.currentUser != null) {
        		BravaRelApplication.currentUser.tempAvatarPath = null;
        	}
        }
		setResult();
        finish();
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
    }
	
	private void updateFragments() {
        mFragmentManager.beginTransaction()
        .replace(ID_HEADER, mHeader)
        .replace(ID_CONTENT, mContent)
        .commit();
    }

	@Override
	public void OnProfileEditBackClick() {
		hideSoftKeyboard();
		returnBackScreen();
	}

	@Override
	public void OnProfileEditSaveClick() {
		hideSoftKeyboard();
		
		String name = mContent.getName();
		String title = mContent.getTitle();
		String location = mContent.getLocation();
		String webSite = mContent.getWeb();
		String about = mContent.getBio();
		
		// Setting the flag before the request lets the success path's returnBackScreen keep the
		// uploaded file; error callbacks reset it so a later exit deletes the file.
		mIsAvatarSaved = true;
		
		mUpdateProfileTask = new UpdateProfileTask(this);
		// The argument order must match the indexes read in OnRequest: 0 avatar path (may be
		// null), 1 name, 2 title, 3 location, 4 web site, 5 bio.
		mUpdateProfileTask.execute(BravaRelApplication.currentUser.tempAvatarPath, name, title, location, webSite, about);
	}

	@Override
	public void OnProfileEditAvatarClick() {
		Intent intentProfileMenu = new Intent(this,ProfileMenuEditActivity.class);
		intentProfileMenu.putExtra("user", BravaRelApplication.currentUser);
	    intentProfileMenu.putExtra("is_vertical_hide", true); 
	    intentProfileMenu.putExtra("isAvatarProfile", true);
	    startActivityForResult(intentProfileMenu, RESULT_PROFILE);
	    overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}
	private void hideSoftKeyboard() {
		if(mContent != null) {
			mContent.hideSoftKeybord();
		}
	}
	
	@Override
	public void onBackPressed() {
		hideSoftKeyboard();
		returnBackScreen();
	}
	
	public class UpdateProfileTask extends AbstractRequestTask {
        public UpdateProfileTask(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public void OnRequest(String[] params) {
            publishProgress(new String[] {
                "Updating..."
            });
            String avatarPath = params[0];
            String name = params[1];
            String title = params[2];
            String location = params[3];
            String webSite = params[4];
            String about = params[5];
            
            File fileAvatar = null;
            // A null path or a path to a file that no longer exists sends the update without an
            // avatar file.
            if (avatarPath != null) {
            	fileAvatar = new File(avatarPath);
            	if (!fileAvatar.exists()) {
            		fileAvatar = null;
            	}
            }
            
            RequestExecuter reqExe = new RequestExecuter(getActivity());
            // Login, I/O and JSON failures are only printed; this call then leaves mResponse
            // unassigned.
            try {
                mResponse = reqExe.sendProfileUpdate(fileAvatar, name, title, location, webSite, about);
            } catch (LoginException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void OnRequestSuccess(String response) {
        	try {
        		JSONObject jObj = new JSONObject(response);
        		if (jObj.has("profile")) {
        			Profile profile = new Profile(jObj.getJSONObject("profile"));
        			if (profile != null) {
        				// The profile is copied by writing it to a Parcel, rewinding to position 0
        				// and reading it back through CREATOR; the copy is stored and the parcel
        				// recycled.
        				Parcel parcelProfile = Parcel.obtain();
        				profile.writeToParcel(parcelProfile, 0);
        				parcelProfile.setDataPosition(0);
        				BravaRelApplication.currentUser.profile = Profile.CREATOR.createFromParcel(parcelProfile);
        				parcelProfile.recycle();
        			}
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
            // Runs even when the response has no "profile" key or fails to parse, so any response
            // that reaches this callback closes the screen.
            ProfileEditActivity.this.returnBackScreen();
        }

        @Override
        public void OnRequestError(String response) {
            ProfileEditActivity.this.mIsAvatarSaved = false;
            ProfileEditActivity.this.showErrorDialog(ProfileEditActivity.this.getString(R.string.error_request_not_completed));
        }

        @Override
        public void OnRequestException(String exception) {
            ProfileEditActivity.this.mIsAvatarSaved = false;
            ProfileEditActivity.this.showErrorDialog(ProfileEditActivity.this.getString(R.string.error_occurred));
        }
    }
    
    private void showErrorDialog(String message) {
        mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
                message,
                getString(R.string.report_close),
                null,
                new InfoDialog.OnDialogClickListener() {
                    @Override
                    public void OnButtonPositiveClick(String message) {}
                    
                    @Override
                    public void OnButtonNegativeClick() {
                        // The close button dismisses whatever mInfoDialog refers to when it is
                        // pressed, then clears the field.
                        mInfoDialog.dismissAllowingStateLoss();
                        mInfoDialog = null;
                    }

                    @Override
                    public void OnCancelClick() {}

                });
        mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
    }
}
