/*
 * Abstract base for server-request tasks. It can show a cancelable loading HUD before the
 * background work, lets progress strings replace the HUD message, and dismisses the HUD on
 * completion or cancel. Subclasses implement doInBackground and return one of the integer result
 * codes; the status strings are declared for their use.
 */
package com.bravarel.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.bravarel.app.R;
import com.walnutlabs.android.ProgressHUD;

public abstract class ServerRequestHelperTask extends AsyncTask<String, String, Integer> implements DialogInterface.OnCancelListener {

	public static final Integer RESULT_TASK_SUCCESS = 1;
	public static final Integer RESULT_TASK_ERROR = 2;
	public static final Integer RESULT_TASK_EXCEPTION = 3;

	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_ERROR = "error";
	
	protected ProgressHUD mProgressHUD;
	protected OnRequestListener mOnRequestListener;
	/**
	 * Read only in onPreExecute, so it must be set to false before execute to run without a HUD.
	 * mProgressHUD then stays null and every dismiss is skipped.
	 */
	public boolean showProgress = true;
	
	protected FragmentActivity mActivity;

	public interface OnRequestListener {

		public Integer onRequest();
	}

	public ServerRequestHelperTask(FragmentActivity activity) {
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			mProgressHUD = ProgressHUD.show(getActivity().getSupportFragmentManager(),
					getActivity().getString(R.string.spinner_loading), true, true, this);
		}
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
	// Interrupts the worker. AsyncTask then calls onCancelled instead of onPostExecute, so the HUD
	// is dismissed here.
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
