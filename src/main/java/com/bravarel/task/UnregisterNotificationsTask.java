/*
 * Unregisters a notification id, given as the first execute argument, with the server off the UI
 * thread. Any exception is turned into a false result.
 */
package com.bravarel.task;

import android.os.AsyncTask;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.http.RequestExecuter;

public class UnregisterNotificationsTask extends AsyncTask<String, Void, Boolean> {
	@Override
	protected Boolean doInBackground(String... params) {
		String mNotificationId = params[0];
		Boolean result = false;
		
		try {
			RequestExecuter executer = new RequestExecuter(BravaRelApplication.getContext());
			result = executer.unregisterNotifications(mNotificationId);
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}
};
