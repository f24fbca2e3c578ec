package com.bravarel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravarel.auth.AuthManager;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class ShareToTwitterActivity extends SuperFragmentActivity {

	/* Result codes */
	public static final String RESULT_TWITTER_TOKEN = "twitter_token";
	public static final String RESULT_TWITTER_SECRET = "twitter_secret";
	
	private OAuthService mService;
	private WebView mWebView;
	/**
	 * Set by AutorizationTask and needed again by AuthenticationTask to exchange the verifier.
	 */
	private Token mRequestToken;
	private AutorizationTask mAutorizationTask;
	private AuthenticationTask mAuthenticationTask;
	/** Set in onPause when it cut a task short, so that onResume starts that task again. */
	private boolean mAutorizationCancelled;
	private boolean mAuthenticationCancelled;
	/** The callback URL AuthenticationTask exchanges, kept to exchange it again after a pause. */
	private String mCallbackUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mService = AuthManager.getTwitterAuthService();
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean override = false;
				// Catching the callback stops the WebView from loading the custom scheme; any
				// other URL gets the default handling.
				if (url.startsWith("oauth-bravarel://callback")) {
					override = true;
					view.setVisibility(View.GONE);
					mCallbackUrl = url;
					mAuthenticationTask = new AuthenticationTask();
					mAuthenticationTask.execute(url);
				} else {
					override = super.shouldOverrideUrlLoading(view, url);
				}
				return override;
			}

		});

		mAutorizationTask = new AutorizationTask();
		mAutorizationTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		// A task cut short here starts again in onResume.
		if (mAutorizationTask != null) {
			// Records whether the task was cut short before it finished.
			mAutorizationCancelled = mAutorizationTask.getStatus() != AsyncTask.Status.FINISHED;
			mAutorizationTask.cancel(true);
			mAutorizationTask = null;
		}
		
		if (mAuthenticationTask != null) {
			mAuthenticationCancelled = mAuthenticationTask.getStatus() != AsyncTask.Status.FINISHED;
			mAuthenticationTask.cancel(true);
			mAuthenticationTask = null;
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
	}

	private class AuthenticationTask extends AsyncTask<String, Integer, Token> {
		@Override
		protected Token doInBackground(String... urls) {
			Token accessToken = null;
			try {
				// Any failure here finishes the screen and returns null, which onPostExecute then
				// ignores.
				Uri uri = Uri.parse(urls[0]);
				String verif = uri.getQueryParameter("oauth_verifier");
				Verifier verifier = new Verifier(verif);
				accessToken = mService.getAccessToken(mRequestToken, verifier);
			} catch (Exception e) {
				ShareToTwitterActivity.this.finish();
			}
			return accessToken;
		}

		@Override
		protected void onPostExecute(Token result) {
			if (result != null) {
				
				
				Intent intent = ShareToTwitterActivity.this.getIntent();
				if (result == null || result.getToken() == null || result.getSecret() == null) {
					intent.putExtra(RESULT_TWITTER_TOKEN, (String) null);
					intent.putExtra(RESULT_TWITTER_SECRET, (String) null);
				} else {

					intent.putExtra(RESULT_TWITTER_TOKEN, result.getToken());
					intent.putExtra(RESULT_TWITTER_SECRET, result.getSecret());
				}
				
				// The result goes to the parent activity when this one is embedded, otherwise to
				// this activity.
				if (getParent() == null) {
					ShareToTwitterActivity.this.setResult(RESULT_OK, intent);
				} else {
					ShareToTwitterActivity.this.getParent().setResult(RESULT_OK, intent);
				}
				
				ShareToTwitterActivity.this.finish();
			}
		}
	}

	private class AutorizationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when requesting the token fails; the screen then finishes with no result.
			String authURL = "";
			try {
				// Network calls, which is why they run in doInBackground rather than on the UI
				// thread.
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
				finish();
			else
				mWebView.loadUrl(result);
		}
	}
	
}
