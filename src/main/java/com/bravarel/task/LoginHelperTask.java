/*
 * Abstract base for login-related background tasks that shows a cancelable loading HUD while
 * running and closes it on completion or cancel. Subclasses supply doInBackground and may publish
 * a progress string to replace the HUD message. They return one of the integer result codes
 * declared here.
 */
package com.bravarel.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.bravarel.app.R;
import com.walnutlabs.android.ProgressHUD;

public abstract class LoginHelperTask extends  AsyncTask<String, String, Integer> implements DialogInterface.OnCancelListener {
	
	public static final Integer RESULT_TASK_SUCCESS = 1;
	public static final Integer RESULT_TASK_ERROR = 2;
	public static final Integer RESULT_TASK_EXCEPTION = 3;
	
	protected ProgressHUD mProgressHUD;
	protected OnRequestListener mOnRequestListener;
	
	protected FragmentActivity mActivity;
	
	public interface OnRequestListener {
		public Integer onRequest();
	}

	public LoginHelperTask(FragmentActivity activity) {
		mActivity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// This task is passed as the HUD's cancel listener, so a cancel on the HUD reaches
		// onCancel.
		mProgressHUD = ProgressHUD.show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.spinner_loading),
				true, true, this);
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		if (mProgressHUD != null) {
			mProgressHUD.setMessage(values[0]);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgressHUD != null) {
			mProgressHUD.dismissAllowingStateLoss();
		}
		super.onPostExecute(result);
	}

	public void onCancel(DialogInterface dialog) {
		// Interrupts the worker and closes the HUD. After a cancel AsyncTask calls onCancelled
		// instead of onPostExecute, so the HUD is dismissed here rather than there.
		cancel(true);
		if (mProgressHUD != null) {
			mProgressHUD.dismissAllowingStateLoss();
		}
	}
	
	public FragmentActivity getActivity() {
		return mActivity;
	}
	
	public Context getContext() {
		return mActivity.getApplicationContext();
	}
}
