/*
 * Runs a Facebook login through the Session API and returns the access token to its caller.
 * onCreate installs the login callback, restores any saved session and calls login(). An already
 * open session reports its token at once; otherwise the session is opened for publish with the
 * basic_info and publish_actions permissions, and SessionStatusLoginCallback reports once the
 * state settles. checkToken puts the token, or null, in the "facebook_token" extra and finishes
 * with RESULT_OK. ShareActivity also calls the static logout to discard the session after a failed
 * share.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.Arrays;
import java.util.List;

public class ShareToFacebookActivity extends SuperFragmentActivity {

	/**
	 * Static, but replaced in each onCreate and cleared in onDestroy; login() attaches it to the
	 * open request.
	 */
	private static Session.StatusCallback statusLoginCallback;

	/* Result codes */
	public static final String RESULT_FACEBOOK_TOKEN = "facebook_token";
	public static final int RESULT_FACEBOOK_ERROR = 0;

	/* Session permissions list. */
	private static final List<String> PERMISSIONS = Arrays.asList("basic_info",
			"publish_actions");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		statusLoginCallback = new SessionStatusLoginCallback();
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		if (savedInstanceState != null) {
			try {
				// Called here as well as by the framework so the saved session is active before
				// login() runs; a failure to restore is only logged.
				onRestoreInstanceState(savedInstanceState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		login();
	}

	@Override
	protected void onDestroy() {
		statusLoginCallback = null;
		super.onDestroy();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// An active session is reused; otherwise one is restored from the bundle, or else a new
		// one is built, and it is made active.
		Session session = Session.getActiveSession();

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, null,
						savedInstanceState);
			}

			if (session == null) {
				session = new Session.Builder(this).setApplicationId(
						"YOUR_FACEBOOK_APP_ID").build();
			}

			Session.setActiveSession(session);
		} else {
			Session.setActiveSession(session);
		}

		// A session holding a cached token is opened for reading so it can be used without a new
		// login.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(this));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Session session = Session.getActiveSession();

		if (session != null) {
			try {
				Session.saveSession(session, outState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		try {
			Session session = getSession(this);
			if (session != null) {
				// Passes the login screen's result to the session, which then drives the status
				// callback.
				session.onActivityResult(this, requestCode, resultCode, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void login() {
		
		Session session = getSession(this);

		// If the session is open, then there is no need to login again
		if (session.isOpened()) {
			checkToken();
		} else {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
			openRequest
					.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			openRequest.setPermissions(PERMISSIONS);
			openRequest.setIsLegacy(true);

			
			// A session with a cached token is already being opened for reading by getSession, so
			// openForPublish is called only otherwise. If opening fails, the screen finishes with
			// no result.
			if (!session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				openRequest.setCallback(statusLoginCallback);
				try {
					session.openForPublish(openRequest);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		}
	}

	/**
	 * Closes the session and clears its stored token, then drops the active session; the
	 * getSession call afterwards installs a fresh one as active.
	 */
	public static void logout(Activity context) {
		try {
			Session session = getSession(context);
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Session.setActiveSession(null);
			getSession(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkToken() {

		Session session = getSession(this);

		Intent intent = getIntent();

		// A missing token still returns RESULT_OK, and ShareActivity treats the null extra as an
		// incomplete login.
		if (session != null && session.getAccessToken() != null) {
			intent.putExtra(RESULT_FACEBOOK_TOKEN, session.getAccessToken());
		} else {
			ShareToFacebookActivity.logout(this);
			intent.putExtra(RESULT_FACEBOOK_TOKEN, (String) null);
		}

		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}

		finish();
	}

	/**
	 * Does not return null: it builds and activates a new session when none is active, and opens
	 * one that holds a cached token for reading.
	 */
	private static Session getSession(Activity context) {
		Session session = null;

		try {
			session = Session.getActiveSession();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (session == null) {
			session = new Session.Builder(context).setApplicationId(
					"YOUR_FACEBOOK_APP_ID").build();
			Session.setActiveSession(session);
		}

		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			try {
				session.openForRead(new Session.OpenRequest(context));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return session;
	}

	private class SessionStatusLoginCallback implements
			Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// An error drops the active session and closes the screen without setting a result.
			if (exception != null) {
				Session.setActiveSession(null);
				ShareToFacebookActivity.this.finish();
			}

			// Only settled, non-failed states report the token; OPENING is still in progress and
			// the two closed states carry no token.
			if (!state.equals(SessionState.OPENING)
					&& !state.equals(SessionState.CLOSED_LOGIN_FAILED)
					&& !state.equals(SessionState.CLOSED)) {
				checkToken();
			}
		}

	}
	
}
