/*
 * Notification settings screen made of a header and a content fragment; the header's Done sends
 * the current user's settings to the server and its Back closes the screen. OnDoneClick starts a
 * PutSettingsTask that issues the request through RequestExecuter. On success the returned
 * "user_settings" object replaces the settings on BravaRelApplication.currentUser and the screen
 * closes, while failures show an InfoDialog. A running task is cancelled in onPause.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.notifications.NotificationsContentFragment;
import com.bravarel.fragment.notifications.NotificationsHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.UserSettings;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;
import com.testflightapp.lib.TestFlight;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends SuperFragmentActivity implements NotificationsHeaderFragment.OnActionNotificationsHeaderListener {
	private static final String TAG = "ProfileHelp";

    public static int ID_HEADER                         = R.id.incNotificationsHeader;
    public static int ID_CONTENT                        = R.id.incNotificationsContent;

	private FragmentManager mFragmentManager            = null;

    private NotificationsHeaderFragment mHeader         = null;
    private NotificationsContentFragment mContent       = null;

	private InfoDialog mInfoDialog                      = null;
	/**
	 * Task started by the last Done tap, or null; onPause cancels it and clears the field.
	 */
	private PutSettingsTask mPutSettingsTask             = null;

    @Override
    public void onPause() {
        super.onPause();

        // Stops the pending save when the screen leaves the foreground; a later Done tap starts a
        // new task.
        if(mPutSettingsTask != null) {
            mPutSettingsTask.cancel(true);
            mPutSettingsTask = null;
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the screen's class name as a run checkpoint in TestFlight.
        TestFlight.passCheckpoint("RUN: " + getClass().getName().toString());

        setContentView(R.layout.activity_profile_notifications);

        mFragmentManager = getSupportFragmentManager();
        mHeader = NotificationsHeaderFragment.newInstance();
        mContent = NotificationsContentFragment.newInstance();

        updateFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate sets both fragments, so an ordinary resume only logs; the fragments are rebuilt
        // only when either reference is null.
        if (mHeader != null && mContent != null) { Log.d(TAG, "Refreshing not needed"); } 
        else {
        	mHeader = NotificationsHeaderFragment.newInstance();
        	mContent = NotificationsContentFragment.newInstance();
            updateFragments();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    private void returnBackScreen()	{
		finish();
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}

    private void updateFragments()	{
        mFragmentManager.beginTransaction()
            .replace(ID_HEADER, mHeader)
            .replace(ID_CONTENT, mContent)
        .commit();
    }

	@Override
	public void onBackPressed()	{ returnBackScreen(); }

	@Override
	public void OnBackClick() { returnBackScreen(); }
	
	@Override
	public void OnDoneClick() {
        // currentUser is dereferenced directly, so it must be non-null here. Each tap creates a
        // new task and overwrites the field without cancelling a previous one.
        mPutSettingsTask = new PutSettingsTask(this, BravaRelApplication.currentUser.userSettings);
        mPutSettingsTask.execute();
	}
	
    /**
     * A null message shows nothing. Only the close button dismisses the dialog and clears
     * mInfoDialog.
     */
    public void showErrorDialog(String message) {
        if(message != null) {
        	mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
                @Override
                public void OnButtonPositiveClick(String message) {}

                @Override
                public void OnButtonNegativeClick() {
                	mInfoDialog.dismissAllowingStateLoss();
                	mInfoDialog = null;
                }

                @Override
                public void OnCancelClick() {
                }
            });

        	mInfoDialog.show(getSupportFragmentManager(), "ReportInfo");
        }
    }
    
    /**
     * Declared as an inner class so its callbacks can call showErrorDialog and returnBackScreen on
     * this activity.
     */
    public class PutSettingsTask extends AbstractRequestTask	{
    	private UserSettings mSettings				= null;
    	
		public PutSettingsTask(FragmentActivity activity, UserSettings settings)
		{
			super(activity);
			mSettings = settings;
		}

		@Override
		public void OnRequest(String params[]) {
            // Reports the "Saving..." label as progress before the request is sent.
            publishProgress("Saving...");
			RequestExecuter reqExecuter = new RequestExecuter(getActivity());
			// The response is stored in mResponse, a field of AbstractRequestTask, rather than
			// returned.
			mResponse = reqExecuter.putSettingsUser(mSettings);
		}

		@Override
		public void OnRequestSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// The response must be a JSON object containing a "user_settings" object;
				// otherwise the JSONException branch shows the generic error.
				UserSettings settings = new UserSettings(json.getJSONObject("user_settings"));

				// With no current user the parsed settings are discarded and the screen stays
				// open.
				if(BravaRelApplication.currentUser != null)	{
					// Copy the settings through a parcel so the current user gets its own instance
					Parcel parcel = Parcel.obtain();
					settings.writeToParcel(parcel, 0);
					// Rewinds to the start so createFromParcel reads what writeToParcel just
					// wrote; the parcel is recycled once the copy exists.
					parcel.setDataPosition(0);

					BravaRelApplication.currentUser.userSettings = UserSettings.CREATOR.createFromParcel(parcel);
			        
					parcel.recycle();

					returnBackScreen();
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
                showErrorDialog(getString(R.string.error_occurred));
			}
		}

		@Override
		public void OnRequestError(String result) {
            // The base class's mErrorMessage is preferred when set; the fallback text differs
            // between request errors and exceptions.
            if(mErrorMessage != null) { showErrorDialog(mErrorMessage); }
            else { showErrorDialog(getString(R.string.error_request_not_completed)); }
		}

		@Override
		public void OnRequestException(String result) {
            if(mErrorMessage != null) { showErrorDialog(mErrorMessage); } 
			else { showErrorDialog(getString(R.string.error_occurred)); }
		}
    }    
}
