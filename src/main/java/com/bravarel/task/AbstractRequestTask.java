package com.bravarel.task;

import android.support.v4.app.FragmentActivity;

import com.bravarel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server request behind the optional spinner. OnRequest runs in the background and stores the
 * raw reply in mResponse; its "status" then picks OnRequestSuccess, OnRequestError (with the first
 * of "errors" in mErrorMessage) or OnRequestException. OnRequest may decide itself by setting
 * mResult.
 */
public abstract class AbstractRequestTask extends ServerRequestHelperTask {

	protected String mResponse;
	protected String mErrorMessage;
	protected Integer mResult;

	public AbstractRequestTask(FragmentActivity activity) {
		super(activity);
	}

	public abstract void OnRequest(String[] params);

	public abstract void OnRequestSuccess(String response);

	public abstract void OnRequestError(String response);

	public abstract void OnRequestException(String response);

	@Override
	protected Integer doInBackground(String... params) {
		try {
			OnRequest(params);
			if (mResult != null)
				return mResult;
			// No reply: the request failed, or OnRequest had nothing to send.
			if (mResponse == null)
				return RESULT_TASK_EXCEPTION;

			JSONObject json = new JSONObject(mResponse);
			if (STATUS_SUCCESS.equals(json.getString("status")))
				return RESULT_TASK_SUCCESS;

			JSONArray errors = json.optJSONArray("errors");
			if (mErrorMessage == null && errors != null && errors.length() > 0)
				mErrorMessage = errors.getString(0);
			return RESULT_TASK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			if (mErrorMessage == null)
				mErrorMessage = getContext().getString(R.string.error_occurred);
			return RESULT_TASK_EXCEPTION;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (RESULT_TASK_SUCCESS.equals(result)) {
			OnRequestSuccess(mResponse);
		} else if (RESULT_TASK_ERROR.equals(result)) {
			OnRequestError(mResponse);
		} else {
			OnRequestException(mResponse);
		}
	}
}
