/*
 * Fetches the current user on a background thread, then on the UI thread replaces the shared
 * application user with a parcel-built copy of it. The copy keeps the earlier local avatar path,
 * and the fetched user is then passed to the listener.
 */
package com.bravarel.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcel;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;

public class LoadCurrentUserTask extends AsyncTask<Void, Void, User>{

	private Activity activity;
	private IUserChanged mListener;
	
	public interface IUserChanged{
		void OnUserInfoLoaded(User user);
	}
		
	public LoadCurrentUserTask(Activity activity, IUserChanged listener){
		this.activity = activity;
		this.mListener = listener;
	}
	
	@Override
	protected User doInBackground(Void... params) {
		RequestExecuter requestExecuter = new RequestExecuter(activity);
		User user = requestExecuter.getCurrentUser();
		Log.i("", "");
		return user;
	}
	
	/**
	 * A null result does nothing, so a failed fetch leaves the shared user untouched and the
	 * listener is not called. The listener gets the fetched object, not the stored copy.
	 */
	protected void onPostExecute(User data) {
		super.onPostExecute(data);
		if(data != null){
			String tempAvatar = null;
			if (BravaRelApplication.currentUser != null) {
				tempAvatar = BravaRelApplication.currentUser.tempAvatarPath;
			}
			Parcel parcel = Parcel.obtain();
			data.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			BravaRelApplication.currentUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			// Re-applies the previous user's tempAvatarPath, or null if there was no previous
			// user, so a locally chosen avatar survives the reload.
			BravaRelApplication.currentUser.tempAvatarPath = tempAvatar;
			mListener.OnUserInfoLoaded(data);
		}
	}
}
