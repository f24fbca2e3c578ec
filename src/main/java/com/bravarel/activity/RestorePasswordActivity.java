/*
 * Asks for a username and requests a password reset for it. OnDoneClick hides the keyboard, then
 * either shows a centred toast when the field is empty or runs RestorePasswordTask with the text.
 * The task publishes progress, calls restorePassword and sets a message when it gets the success
 * status. The auth callbacks show any non-null status text in an info dialog whose only button
 * dismisses it, so the screen stays open for another attempt.
 */
package com.bravarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.ActionBarFragment;
import com.bravarel.fragment.base.AuthFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractLoginTask;
import com.bravarel.task.LoginHelperTask;
import com.bravarel.view.InfoDialog;

public class RestorePasswordActivity extends AuthFragment implements
		ActionBarFragment.OnActionBarListener {

	// UI references.
	private EditText mUsernameView;
	/**
	 * Holds the open info dialog so its close button can dismiss it and clear the reference.
	 */
	private InfoDialog mResultDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_password);

		mUsernameView = (EditText) findViewById(R.id.username);
	}

	@Override
	public void OnBackClick() {
		finish();
	}

	@Override
	public void OnDoneClick() {
		hideSoftKeybord();

		// Only emptiness is checked (null or zero length), so whitespace-only input is sent as is.
		String mUsername = mUsernameView.getText().toString();

		String errorMessage = null;
		Boolean cancel = false;

		if (TextUtils.isEmpty(mUsername)) {
			errorMessage = getString(R.string.username_is_required);
			cancel = true;
		}

		if (cancel) {
			showError(errorMessage);
		} else {
			RestorePasswordTask restorePasswordTask = new RestorePasswordTask(
					this);
			// The task constructor already sets this same value, so it is applied twice.
			restorePasswordTask.closeActivityWhenFinished(false);
			restorePasswordTask.execute(mUsername);
		}
	}

	/**
	 * Shows error
	 * 
	 * @param errorMessage
	 *            message to be shown in Toast
	 */
	private void showError(String errorMessage) {
		Toast errorToast = Toast.makeText(getApplicationContext(),
				errorMessage, Toast.LENGTH_SHORT);
		errorToast.setGravity(Gravity.CENTER, 0, 0);
		errorToast.show();
	}

	/**
	 * Hides soft keybord
	 */
	private void hideSoftKeybord() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the username field's window token, with 0 as the flags argument.
		inputManager.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
	}

	/**
	 * Restore Password Task
	 */
	public class RestorePasswordTask extends AbstractLoginTask {

		public RestorePasswordTask(FragmentActivity activity) {
			super(activity);

			closeActivityWhenFinished(false);
		}

		@Override
		public Integer OnRequest(String[] args) throws LoginException {
			// Progress text is read through the task's activity, which is this screen.
			publishProgress(getActivity().getString(R.string.spinner_loading));

			RequestExecuter executer = new RequestExecuter(
					RestorePasswordActivity.this);
			// Only the username, the first argument given to execute, goes to restorePassword.
			Integer status = executer.restorePassword(args[0]);

			// A success message is set only for the success status; any other status is returned
			// unchanged.
			if (status == LoginHelperTask.RESULT_TASK_SUCCESS) {
				setSuccessStatus(getActivity().getString(
						R.string.reset_password_instructions_sent));
			}

			return status;
		}
	}

	@Override
	public void onAuthSuccess(String status) {

		// Success and error both show the given text in the same dialog; a null status shows
		// nothing.
		if (status != null) {
			showErrorDialog(status);
		}
	}

	@Override
	public void onAuthError(String status) {

		if (status != null) {
			showErrorDialog(status);
		}
	}

	@Override
	public void onAuthException(String reason) {
		// An exception takes the error path, with the reason as the text to show.
		onAuthError(reason);
	}
	
    private void showErrorDialog(String message) {
        mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
                getString(R.string.report_close), null,
                new InfoDialog.OnDialogClickListener() {

                    @Override
                    public void OnCancelClick() {
                    }

                    @Override
                    public void OnButtonPositiveClick(String result) {
                    }

                    @Override
                    public void OnButtonNegativeClick() {
                        // Closing only dismisses the dialog; unlike the report screen, this screen
                        // does not finish.
                        mResultDialog.dismiss();
                        mResultDialog = null;
                    }
                });

        mResultDialog.show(getSupportFragmentManager(), "errorDialog");
    }    
}
