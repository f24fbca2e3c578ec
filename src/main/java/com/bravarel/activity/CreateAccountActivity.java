/*
 * Runs a form that either creates an account or, when the clarify extra is set, clarifies an
 * existing user. onCreate pre-fills email and username from the intent. attemptLogin checks the
 * four fields and starts one of two login tasks with username, email and password. Later checks
 * overwrite the message of earlier ones, so only the last failing check is reported. On success
 * the launching intent goes back to the caller as RESULT_OK. On error the stored token and both
 * password fields are cleared and a dialog is shown.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.ActionBarFragment;
import com.bravarel.fragment.base.AuthFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractLoginTask;
import com.bravarel.view.InfoDialog;

public class CreateAccountActivity extends AuthFragment implements ActionBarFragment.OnActionBarListener {

	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String EXTRA_EMAIL = "extra_email";
	public static final String EXTRA_USERNAME = "extra_username";
	public static final String EXTRA_CLARIFY = "extra_clarify";
	
	private String mUsername;
	private String mEmail;
	private String mPassword;
	private String mConfirmPassword;
	private InfoDialog mInfoDialog;
	private EditText mUsernameView;
	private EditText mEmailView;
	private EditText mConfirmPasswordView;
	private EditText mPasswordView;
	/**
	 * Taken from EXTRA_CLARIFY; it decides which checks run and which task is started.
	 */
	private boolean mNeedClarify = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        mNeedClarify = getIntent().getBooleanExtra(EXTRA_CLARIFY, false);
        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mEmail);
        mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        mUsernameView = (EditText) findViewById(R.id.username);
        mUsernameView.setText(mUsername);
        mPasswordView = (EditText) findViewById(R.id.password);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
    }
    
    /**
     * Called from OnDoneClick; it reads all four fields fresh each time.
     */
    public void attemptLogin() {
    	hideSoftKeyboard();
        mEmail = mEmailView.getText().toString();
        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mConfirmPassword = mConfirmPasswordView.getText().toString();
        boolean cancel = false;
        // Check for a valid password
        String errorString = "Error occured";
        // In clarify mode both password checks are skipped, so an empty password can still be
        // sent.
        if (!mNeedClarify) {
	        // The mismatch check runs before the empty check. Both empty: they match, so "password
	        // required" is set. "a" and "b": the mismatch message is set, but a blank username
	        // would then replace it.
	        if (!mConfirmPassword.equals(mPassword)) {
	        	errorString = getString(R.string.password_and_confirm_same);
	            cancel = true; 
	        }
	        
	        if (TextUtils.isEmpty(mPassword)) {
	        	errorString = getString(R.string.password_is_required);
	            cancel = true;
	        }
        }
        // Check for a valid username
        if (TextUtils.isEmpty(mUsername)) {
        	errorString = getString(R.string.username_is_required);
            cancel = true;
        }
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
        	errorString = getString(R.string.email_is_required);
            cancel = true;
        }
        
        if (cancel) {
        	showError(errorString);
        } else {
        	if (!mNeedClarify) {
        		// The order username, email, password matches the params indices 0 to 2 read in
        		// OnRequest.
        		CreateAccountTask mLoginTask = new CreateAccountTask(this);
                mLoginTask.execute(mUsername, mEmail, mPassword);
        	} else {
        		ClarifyUserTask task = new ClarifyUserTask(this);
        		task.execute(mUsername, mEmail, mPassword);
        	}
        }
    }
    
    private void hideSoftKeyboard() {
    	// Hides the keyboard once for each field's window token, before validating or leaving.
    	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
        in.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
        in.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        in.hideSoftInputFromWindow(mConfirmPasswordView.getWindowToken(), 0);
    }
    
    private void showError(String errorString) {
    	// Local check errors use a centered short toast; server errors use the dialog instead.
    	Toast toast = Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    @Override
    public void onBackPressed() {
    	hideSoftKeyboard();
    	finish();
    }

	@Override
	public void OnBackClick() {
		hideSoftKeyboard();
    	finish();
	}

	@Override
	public void OnDoneClick() {
		attemptLogin();
	}
	
	private class CreateAccountTask extends AbstractLoginTask {
		
		public CreateAccountTask(FragmentActivity mActivity) {
			super(mActivity);
		}
		
		@Override
		public Integer OnRequest(String[] params) throws LoginException {
			String username = params[0];
			String email = params[1];
			String password = params[2];
			RequestExecuter executer = new RequestExecuter(CreateAccountActivity.this);
			// The Integer from createNewAccount is handed back to AbstractLoginTask.
			return executer.createNewAccount(username, email, password);
		}
		
	}
	
	private class ClarifyUserTask extends AbstractLoginTask {
		
		public ClarifyUserTask(FragmentActivity mActivity) {
			super(mActivity);
			// Unlike CreateAccountTask, this task calls closeActivityWhenFinished(false).
			closeActivityWhenFinished(false);
		}
		
		@Override
		public Integer OnRequest(String[] params) throws LoginException {
			String username = params[0];
			String email = params[1];
			String password = params[2];
			RequestExecuter executer = new RequestExecuter(CreateAccountActivity.this);
			return executer.clarifyUser(username, email, password);
		}
		
	}
   
   @Override
   public void onAuthSuccess(String message) {
	   	// Reuses the launching intent, adds the message, and sets the result on the parent when
	   	// this screen is embedded, then finishes.
	   	Intent intent = getIntent();
		intent.putExtra("authenticated_success", message);
   		if (getParent() == null) {
   			setResult(Activity.RESULT_OK, intent);
   		} else {
   			getParent().setResult(Activity.RESULT_OK, intent);
   		}
   		finish();
   }
   
   @Override
   public void onAuthError(String error) {
	   	// Clears the stored token and both password fields; username and email stay for another
	   	// try.
	   	AuthManager.getInstance(CreateAccountActivity.this).clearToken();
		showErrorDialog(error);
		if (mPasswordView != null)
			mPasswordView.setText("");
		if (mConfirmPasswordView != null)
			mConfirmPasswordView.setText("");
   }
   
   @Override
   public void onAuthException(String error) {
	   // Exceptions take the same path as errors.
	   onAuthError(error);
   }


   private void showErrorDialog(String message) {
       mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
			@Override
			public void OnButtonPositiveClick(String result) {}
			@Override
			public void OnCancelClick() {}
			@Override
			public void OnButtonNegativeClick() {
				// dismissAllowingStateLoss lets the dialog close even after the activity's state
				// has been saved.
				mInfoDialog.dismissAllowingStateLoss();
				mInfoDialog = null;
			}
        });
       mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
   }
}
