/*
 * Runs the sign-in screen. It reads an email and a password, checks that both are filled in, and
 * starts a LoginTask that sends them through RequestExecuter. The auth callbacks then either
 * return the email to the caller as RESULT_OK and close the screen, or clear the stored token,
 * show an error dialog and empty the password field. A running task is cancelled whenever the
 * screen pauses. Back and the action bar back button close the screen, the done button calls
 * attemptLogin, and a link opens the password restore screen.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.GCMIntentService;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.ActionBarFragment;
import com.bravarel.fragment.base.AuthFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractLoginTask;
import com.bravarel.view.InfoDialog;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends AuthFragment implements ActionBarFragment.OnActionBarListener
{
	public static final String TAG = "LoginActivity";
	
	/**
	 * Keep track of the login task to ensure we can cancel it if requested.
	 */
	private AbstractLoginTask mAuthTask = null;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	private InfoDialog mInfoDialog;
	
	/**
	 * Intent extra key whose value, if present, fills in the email field.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	// Values for email and password at the time of the login attempt.
	private String mEmail;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		// Set up the login form.
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent)
					{
						// Reacts to the login IME action or to IME_NULL, which a hardware Enter
						// key reports; any other action returns false so default handling applies.
						if (id == R.id.login || id == EditorInfo.IME_NULL)
						{
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		TextView forgotPasswordView = (TextView) findViewById(R.id.forgot_password_view);
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RestorePasswordActivity.class);
				// Opens the restore screen under the RESULT_RESTORE request code, with a slide in
				// from the right.
				startActivityForResult(intent, BravaRelApplication.RESULT_RESTORE);
				overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The task is cancelled with interruption allowed and the reference dropped, so a later
		// attemptLogin starts a new task.
		if (mAuthTask != null)
		{
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
	}

	public void attemptLogin()
	{
		// Hide keyboard on login action
		hideSoftKeyboard();

		boolean cancel = false;
		String errorString = "Error";

		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			errorString = getString(R.string.password_is_required);
			cancel = true;
		}
		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			// The email check runs second and overwrites errorString, so when both fields are
			// empty the user sees the login-required message, not the password one.
			errorString = getString(R.string.login_is_required);
			cancel = true;
		}

		if (cancel) {
			// show first issue ...
			showError(errorString);
		} else {
			// All it's ok lets go!
			mAuthTask = new LoginTask(this);			
			// The task gets the email first and the password second, the order in which OnRequest
			// reads params.
			mAuthTask.execute(mEmailView.getText().toString(), mPasswordView.getText().toString());
		}
	}

	private void showError(String str)
	{
		Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0); 
		toast.show();
	}
	
	@Override
	public void onBackPressed()
	{
		hideSoftKeyboard();
		finish();
	}

	@Override
	public void OnBackClick()
	{
		// Hide keyboard on cancel click
		hideSoftKeyboard();
		
		finish();
	}

	@Override
	public void OnDoneClick()
	{
		attemptLogin();
	}
	
	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using each field's window token, whichever field has focus.
		imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
	}

	@Override
	public void onAuthSuccess(String userEmail) {	
		
		Intent intent = getIntent();
		// The signed-in email is put on the launching intent under authenticated_success and
		// returned with it.
		intent.putExtra("authenticated_success", userEmail);
		
		// When this activity runs inside a parent, the result is set on the parent so the caller
		// receives it.
		if (getParent() == null)
		{
			setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		
		// Registration for push notifications happens only after signing in
		GCMIntentService.register();			
		finish();
	}

	@Override
	public void onAuthError(String result) {
		// Drops any stored auth token before the failure is shown.
		AuthManager.getInstance(this).clearToken();
		showErrorDialog(result);

		if (mPasswordView != null)
		{
			mPasswordView.setText("");
		}
	}

	@Override
	public void onAuthException(String exMessage)
	{
		// Exceptions are shown in the same way as auth errors.
		onAuthError(exMessage);
	}
	
	private void showErrorDialog(String reason) {
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, reason, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
					
					@Override
					public void OnCancelClick() {
					}
					
					@Override
					public void OnButtonPositiveClick(String inputText) {
					}
					
					@Override
					public void OnButtonNegativeClick() {
						// Only the negative button closes the dialog; dismissing while allowing
						// state loss avoids an exception if the activity state has already been
						// saved.
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
						
					}
				});
		
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}

	public class LoginTask extends AbstractLoginTask
	{
		public LoginTask(FragmentActivity fragment)
		{
			super(fragment);
			// Passes false to closeActivityWhenFinished; on success the activity finishes itself
			// in onAuthSuccess.
			closeActivityWhenFinished(false);
		}

		@Override
		public Integer OnRequest(String... params) throws LoginException
		{
			// Shows a "Signing In" progress message before the request is sent.
			publishProgress("Signing In");
			
			RequestExecuter executer = new RequestExecuter(LoginActivity.this);
			// Returns the integer from loginWithXAuth; a LoginException from it passes to the
			// caller.
			return executer.loginWithXAuth(params[0], params[1]);
		}
	}
}
