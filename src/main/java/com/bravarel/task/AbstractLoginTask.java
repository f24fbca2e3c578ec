package com.bravarel.task;

import android.support.v4.app.FragmentActivity;

import com.bravarel.app.R;
import com.bravarel.auth.IAuthCallback;
import com.bravarel.exception.LoginException;

/**
 * A sign-in request behind the spinner. The activity, an IAuthCallback, gets the outcome of
 * OnRequest: onAuthSuccess with the success status (null unless set), onAuthError with the text of
 * a LoginException, onAuthException otherwise. After a success the activity is finished unless the
 * task was told not to.
 */
public abstract class AbstractLoginTask extends LoginHelperTask {

	private boolean mCloseActivity = true;
	private String mSuccessStatus;
	private String mErrorMessage;

	public AbstractLoginTask(FragmentActivity activity) {
		super(activity);
	}

	public abstract Integer OnRequest(String... params) throws LoginException;

	public void closeActivityWhenFinished(boolean close) {
		mCloseActivity = close;
	}

	public void setSuccessStatus(String message) {
		mSuccessStatus = message;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			return OnRequest(params);
		} catch (LoginException e) {
			mErrorMessage = e.getMessage();
			return RESULT_TASK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return RESULT_TASK_EXCEPTION;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		IAuthCallback callback = (IAuthCallback) getActivity();
		if (RESULT_TASK_SUCCESS.equals(result)) {
			callback.onAuthSuccess(mSuccessStatus);
			if (mCloseActivity)
				getActivity().finish();
		} else if (RESULT_TASK_ERROR.equals(result)) {
			callback.onAuthError(mErrorMessage);
		} else {
			callback.onAuthException(getActivity().getString(R.string.error_occurred));
		}
	}
}
