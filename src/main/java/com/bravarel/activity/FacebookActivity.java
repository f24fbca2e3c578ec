/*
 * Drives a Facebook login through the Facebook SDK's active Session, then asks the app's server
 * about the resulting access token. onCreate restores any saved session and calls login, which
 * either opens the session for publishing or, if it is already open, goes straight to checkToken.
 * SessionStatusLoginCallback also calls checkToken once the session leaves the opening and closed
 * states. checkToken stores the token in AuthManager and runs CheckTokenTask, whose parsed server
 * code either goes back to AbstractLoginTask or starts the create-account screen. The outcome
 * reaches the caller as extras on this activity's own launch intent, always with RESULT_OK.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.GCMIntentService;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.base.AuthFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractLoginTask;
import com.bravarel.task.LoginHelperTask;

import java.util.Arrays;
import java.util.List;

import org.scribe.model.Token;

public class FacebookActivity extends AuthFragment{

	private static String TAG = FacebookActivity.class.getName();
	public static final int RESULT_FACEBOOK_ERROR = 0;
	
	/**
	 * A read permission and a publish permission, both sent in the single openForPublish request
	 * in login.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("basic_info", "publish_actions");

	/**
	 * Holds an inner-class instance, so it keeps a reference to the activity that created it. It
	 * is static and therefore shared by all instances; onCreate sets it and onDestroy clears it.
	 */
	private static Session.StatusCallback statusLoginCallback;
	/**
	 * The server check now running, if any: set in checkToken and cleared in onPause.
	 */
	private CheckTokenTask mCheckTokenTask;
	/** Set in onPause when it cut the check short, so that onResume runs the check again. */
	private boolean mCheckCancelled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before login() below, which registers it on the open request.
		statusLoginCallback = new SessionStatusLoginCallback();
		// Makes the Facebook SDK log its HTTP requests.
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
	
		// Restore failures are only printed, so login still runs with whatever session getSession
		// finds or builds.
		try {
			onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		login();
	}


	@Override
	public void onPause() {
		super.onPause();
	    
	    // Cancelling here stops the server check from delivering its result after the activity has
	    // paused. A check cut short here runs again in onResume.
	    if (mCheckTokenTask != null) {
			mCheckCancelled = mCheckTokenTask.getStatus() != AsyncTask.Status.FINISHED;
			mCheckTokenTask.cancel(true);
			mCheckTokenTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCheckCancelled) {
			mCheckCancelled = false;
			checkToken();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the static reference to the inner callback, which would otherwise keep this
		// destroyed activity reachable.
		statusLoginCallback = null;
		super.onDestroy();
	}
	

	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate calls this directly, so a first launch passes null and nothing is restored;
		// getSession in login builds the session instead.
		if (savedInstanceState != null) {
			
			super.onRestoreInstanceState(savedInstanceState);
			
			// An already active session wins over the saved one. Otherwise the bundle's session is
			// restored, and a new one is built only when none was saved.
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(this, null, null, savedInstanceState);
				}
				if (session == null) {
					session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
				}
				Session.setActiveSession(session);
			} else Session.setActiveSession(session);
			// A session holding a cached token that is not yet open is opened for read here with
			// that token.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))  session.openForRead(new Session.OpenRequest(this));
		} 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		if (session != null) {
			try {
				// Writes the session into outState, where restoreSession in onRestoreInstanceState
				// can rebuild it.
				Session.saveSession(session, outState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The session must see the result first so that an SSO or web login finishes. Request
			// code RESULT_SIGNUP is handled after that.
			Session session = getSession(this);
			if (session == null) return;
			session.onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Request code RESULT_SIGNUP is the create-account screen started by CheckTokenTask. The
		// activity finishes only on RESULT_OK with data. The "authenticated_success" extra means
		// success, and otherwise the "authenticated_error" extra, which may be null, is passed on.
		switch (requestCode) {
			case BravaRelApplication.RESULT_SIGNUP:
				// The check that opened the form has done its part, even when the form paused this
				// screen before the check ended, so onResume does not run it again.
				mCheckCancelled = false;
				if (resultCode == RESULT_OK && data != null) {
					// Read before the hasExtra test, so it is null when the extra is absent, but
					// it is used only when the extra is present.
					String sucessName = data.getStringExtra("authenticated_success");
					if (data.hasExtra("authenticated_success")) onAuthSuccess(sucessName);
					else {
						onAuthError(data.getStringExtra("authenticated_error"));
					}
					// Needed after onAuthError too, since onAuthError does not finish the activity
					// itself.
					finish();
				}
				break;
		}
	}
	
	
	
	/**
	 * An open session goes straight to the server check. Otherwise it asks for publish permissions
	 * with SSO and falls back to the web dialog. Nothing is opened while the session still holds a
	 * loaded but unopened token, because getSession has already tried to open it for read.
	 */
	public void login(){
		Session session = getSession(this);
		if (session.isOpened()) checkToken();
		else {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
		    openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
		    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		    openRequest.setPermissions(PERMISSIONS);
		    openRequest.setIsLegacy(true);
		    if (!session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
		    	openRequest.setCallback(statusLoginCallback);
		    	try {
		    		session.openForPublish(openRequest);
				} catch (Exception e) {
					e.printStackTrace();
					// Closes without calling setResult, so the caller gets the default
					// RESULT_CANCELED.
					finish();
				}
		    }
		}
	}
	
	
	
	
	
	/**
	 * Static so other screens can sign out. It closes the session and wipes its cached token, then
	 * clears the active session and calls getSession, which builds and sets a fresh one. Each step
	 * prints and swallows its own exceptions, so the second step runs even if the first fails.
	 */
	public static void logout(Activity context){
		try {
			Session session = getSession(context);
			if (session != null) session.closeAndClearTokenInformation();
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
	
	/**
	 * Does nothing until the session has an access token. The token is stored in AuthManager as a
	 * scribe Token with an empty secret before the server is asked about it.
	 */
	private void checkToken(){
		Session session = getSession(this);

		if (session != null && session.getAccessToken() != null) {
			Log.d(TAG, "Facebook access token received");
			Token fbToken = new Token(session.getAccessToken(), "");
			AuthManager.getInstance(this).setFacebookToken(fbToken);

			mCheckTokenTask = new CheckTokenTask(this);
			mCheckTokenTask.execute(session.getAccessToken());
		} 
	}
	
	/**
	 * Never returns null: when there is no active session, it builds one and makes it active. A
	 * session with a loaded cached token is also opened for read here, so callers see it opening
	 * or open.
	 */
	private static Session getSession(Activity context){
		Session session = null;
		try {
			session = Session.getActiveSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (session == null) {
			session = new Session.Builder(context).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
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
	
	
	private class SessionStatusLoginCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// On error the active session is dropped and the activity finishes, but the state test
			// below still runs.
			if (exception != null) {
				Session.setActiveSession(null);
				finish();
			}
			// Skips transitional and closed states and runs the server check on any other state,
			// such as OPENED or OPENED_TOKEN_UPDATED, so a token refresh also triggers a check.
			if (state.equals(SessionState.OPENING) || state.equals(SessionState.CLOSED_LOGIN_FAILED)
						|| state.equals(SessionState.CLOSED)) return;
			else checkToken();
		}	
		
	}
	
	

	
	private class CheckTokenTask extends AbstractLoginTask{

		
		public CheckTokenTask(FragmentActivity mActivity) {
			super(mActivity);
			// Passes false so the base task is not asked to close this screen, which still has to
			// receive the create-account result in onActivityResult.
			this.closeActivityWhenFinished(false);
		}

		@Override
		public Integer OnRequest(String... params) throws LoginException {
			RequestExecuter executer = new RequestExecuter(FacebookActivity.this);
			String json = executer.checkFacebookToken(params[0]);
			Intent createAccountIntent = new Intent(FacebookActivity.this, CreateAccountActivity.class);
			// parseCheckTokenResponse fills createAccountIntent. On RESULT_TASK_ERROR that intent
			// is started with request code RESULT_SIGNUP.
			Integer code = executer.parseCheckTokenResponse(json, createAccountIntent);
			
			if (code == LoginHelperTask.RESULT_TASK_ERROR) {
				startActivityForResult(createAccountIntent, BravaRelApplication.RESULT_SIGNUP);
			}
			
			return code;
		}
		
	}


	@Override
	public void onAuthSuccess(String result) {
		// Puts the result on this activity's own launch intent and sets it on the parent activity
		// when this one is nested. It then calls GCMIntentService.register before finishing.
		final Intent data = getIntent();
		data.putExtra("authenticated_success", result);
		if (getParent() == null) setResult(RESULT_OK, data);
		else getParent().setResult(RESULT_OK, data);
		GCMIntentService.register();
		finish();
		
	}

	@Override
	public void onAuthError(String result) {
		// Signs out of Facebook first, so a failed login leaves no open session. The result code
		// is still RESULT_OK, so callers can tell failure from success only by the
		// authenticated_error extra.
		logout(this);
		final Intent data = getIntent();
		data.putExtra("authenticated_error", result);
		
		if (getParent() == null) setResult(RESULT_OK, data);
		else getParent().setResult(RESULT_OK, data);
	}

	@Override
	public void onAuthException(String detailMessage) {
		// onAuthError does not finish, so this does.
		onAuthError(detailMessage);
		finish();
	}

}
