/*
 * Runs a Twitter OAuth sign-in inside a WebView and then checks the resulting token with the app's
 * server. A background task gets a request token and authorization URL, and the WebView loads that
 * URL. When the page redirects to the app's callback URL, a second task exchanges the verifier for
 * an access token, and CheckTokenTask sends that token to the server. The request token, callback
 * URL and access token are shared fields, so later steps and the restarts in onResume can reuse
 * them. The outcome goes back to the caller as an "authenticated_success" or "authenticated_error"
 * extra, possibly after a detour through CreateAccountActivity.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.GCMIntentService;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.base.AuthFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractLoginTask;
import com.bravarel.task.LoginHelperTask;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterActivity extends AuthFragment {
	private static String TAG = TwitterActivity.class.getName();
	private WebView mWebView;
	private OAuthService mService;
	/**
	 * Written on a background thread by AutorizationTask and read by AuthenticationTask, so the
	 * exchange only works once authorization has completed.
	 */
	private  Token mRequestToken;
	private AuthenticationTask mAuthenticationTask;
	private AutorizationTask mAutorizationTask;
	private CheckTokenTask mCheckTokenTask;
	/** Set in onPause when it cut a task short, so that onResume starts that task again. */
	private boolean mAutorizationCancelled;
	private boolean mAuthenticationCancelled;
	private boolean mCheckCancelled;
	/** The inputs of the exchange and of the check, kept to run them again after a pause. */
	private String mCallbackUrl;
	private Token mAccessToken;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		setContentView(mWebView);
		mService = AuthManager.getTwitterAuthService();
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isOverriding = true;
				// Only the redirect to the app's own callback is intercepted; returning true keeps
				// the WebView from loading that URL itself.
				if (url.startsWith("oauth-bravarel://callback")) {
					view.setVisibility(View.GONE);
					
					mCallbackUrl = url;
					mAuthenticationTask = new AuthenticationTask();
					mAuthenticationTask.execute(url);
				} else {
					// use automatic for other cases.
					isOverriding = super.shouldOverrideUrlLoading(view, url);
				}
				return isOverriding;
			}
		});
		
		mAutorizationTask = new AutorizationTask();
		mAutorizationTask.execute();		
		
	}

	/**
	 * Fetches the request token and the authorization URL in the background,
	 * then loads that URL into the WebView. Without a request token the caller gets an error instead.
	 */
	private class AutorizationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// An empty string is the failure marker that onPostExecute tests by length.
			String authURL = "";
			try {
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
			} catch (OAuthException e) {
				e.printStackTrace();
			}
			return authURL;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.length() == 0)
				onAuthException(getString(R.string.error_occurred));
			else
				mWebView.loadUrl(result);
		}
	}

	private class AuthenticationTask extends AsyncTask<String, Integer, Token> {

		@Override
		protected Token doInBackground(String... params) {
			Token accessToken = null;
			try {
				// Any failure here, such as a missing oauth_verifier or a network error, calls
				// finish() and returns null, so onPostExecute starts no check.
				Uri uri = Uri.parse(params[0]);
				String verif = uri.getQueryParameter("oauth_verifier");
				Verifier verifier = new Verifier(verif);
				accessToken = mService.getAccessToken(mRequestToken, verifier);
			} catch (Exception e) {
				finish();
			}
			return accessToken;
		}
		
		@Override
		protected void onPostExecute(Token result) {
			if (result != null) {
				Log.d(TAG, "Twitter access token received");
				
				// The token is saved before the server check; onAuthError clears it again if the
				// check fails.
				AuthManager.getInstance(TwitterActivity.this).setTwitterToken(result);
				mAccessToken = result;
				mCheckTokenTask = new CheckTokenTask(TwitterActivity.this);
				// Token and secret travel as a two-element array that OnRequest reads as params[0]
				// and params[1].
				mCheckTokenTask.execute(new String[] {result.getToken(), result.getSecret()});
			}
		}
	}
	

	/**
	 * Cancels every pending task so none posts results to a paused screen. Nulling the fields lets
	 * a later callback create fresh tasks. A task cut short here starts again in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mAuthenticationTask != null) {
			// A task that had already finished is not marked, so onResume does not repeat work
			// that was done.
			mAuthenticationCancelled = mAuthenticationTask.getStatus() != AsyncTask.Status.FINISHED;
			mAuthenticationTask.cancel(true);
			mAuthenticationTask = null;
		}
		if (mAutorizationTask != null) {
			mAutorizationCancelled = mAutorizationTask.getStatus() != AsyncTask.Status.FINISHED;
			mAutorizationTask.cancel(true);
			mAutorizationTask = null;
		}
		if (mCheckTokenTask != null) {
			mCheckCancelled = mCheckTokenTask.getStatus() != AsyncTask.Status.FINISHED;
			mCheckTokenTask.cancel(true);
			mCheckTokenTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAutorizationCancelled) {
			mAutorizationCancelled = false;
			mAutorizationTask = new AutorizationTask();
			mAutorizationTask.execute();
		}
		if (mAuthenticationCancelled) {
			mAuthenticationCancelled = false;
			mAuthenticationTask = new AuthenticationTask();
			mAuthenticationTask.execute(mCallbackUrl);
		}
		if (mCheckCancelled) {
			mCheckCancelled = false;
			mCheckTokenTask = new CheckTokenTask(this);
			// mAccessToken is always set here, because a check task only exists after
			// AuthenticationTask stored the token.
			mCheckTokenTask.execute(new String[] {mAccessToken.getToken(), mAccessToken.getSecret()});
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code RESULT_SIGNUP is the CreateAccountActivity launch in CheckTokenTask.
		switch (requestCode) {
		case BravaRelApplication.RESULT_SIGNUP:
			// The check that opened the form has done its part, even when the form paused this
			// screen before the check ended, so onResume does not run it again.
			mCheckCancelled = false;
			// On cancel or missing data the screen stays open without a result.
			if (resultCode != RESULT_OK || data == null)
				return;

			String authenticated_success = data.getStringExtra("authenticated_success");
			// The presence of the extra decides success, even if its value is null.
			if (data.hasExtra("authenticated_success")) {
				onAuthSuccess(authenticated_success);
			} else {
				onAuthError(data.getStringExtra("authenticated_error"));
			}
			finish();
			break;
		}
	}

	@Override
	public void onAuthSuccess(String login) {
		Intent intent = getIntent();
		intent.putExtra("authenticated_success", login);
		// When this activity is embedded in a parent, the parent receives the result instead.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		GCMIntentService.register();
		finish();
	}

	@Override
	public void onAuthError(String errorDescription) {
		// onAuthError does not finish the screen itself; onAuthException and onActivityResult do
		// that after calling it.
		AuthManager.getInstance(this).setTwitterToken(null);
		Intent intent = getIntent();
		intent.putExtra("authenticated_error", errorDescription);
		if (getParent() == null) {
			// Errors are also reported with RESULT_OK, so callers must tell the outcomes apart by
			// which extra is present.
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
	}
	
	@Override
    public void onAuthException(String error){
		onAuthError(error);
		finish();
	}
	
	
	private class CheckTokenTask extends AbstractLoginTask {
		
		public CheckTokenTask(FragmentActivity mActivity) {
			super(mActivity);
			closeActivityWhenFinished(false);
		}

		@Override
		public Integer OnRequest(String[] params) throws LoginException {
			Token token = new Token(params[0], params[1]);
			RequestExecuter executer= new RequestExecuter(TwitterActivity.this);
			String responce = executer.checkTwitterToken(token);
			
			Intent intent = new Intent(TwitterActivity.this, CreateAccountActivity.class);
			// parseCheckTokenResponse fills the intent. A RESULT_TASK_ERROR result opens the
			// sign-up form with that intent, and its reply returns through onActivityResult under
			// RESULT_SIGNUP.
			Integer result = executer.parseCheckTokenResponse(responce, intent);
			if (result == LoginHelperTask.RESULT_TASK_ERROR)
				TwitterActivity.this.startActivityForResult(intent, BravaRelApplication.RESULT_SIGNUP);
			return result;
		}
	}
	

}
