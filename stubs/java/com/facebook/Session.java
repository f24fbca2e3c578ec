package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Facebook SDK 3.x sign-in (Session): no Facebook server is reached. Opening a
 * session, for read or publish, opens it at once with this device's access token, made here on
 * first use and kept in preferences so the device always signs in as the same Facebook user. The
 * request's callback hears OPENING, then OPENED, and CLOSED when the session is closed.
 */
public class Session {

	private static final String PREFS_NAME = "com.facebook.Session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_STATE = "state";

	private static Session sActiveSession;

	private Context mContext;
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private StatusCallback mCallback;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	/**
	 * Only the callback matters to the stand-in: it asks no permissions and shows no login screen.
	 */
	public static class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setIsLegacy(boolean isLegacy) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	private Session(Context context) {
		mContext = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Returns the session saved in bundle by saveSession, or null.
	 */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.mAccessToken = bundle.getString(KEY_TOKEN);
		session.mCallback = callback;
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(KEY_STATE, session.mState.name());
		bundle.putString(KEY_TOKEN, session.mAccessToken);
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest);
	}

	/**
	 * No login screen is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	private void open(OpenRequest openRequest) {
		if (openRequest.mCallback != null) {
			mCallback = openRequest.mCallback;
		}
		setState(SessionState.OPENING);
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = "fb-" + UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		mAccessToken = token;
		setState(SessionState.OPENED);
	}

	private void setState(SessionState state) {
		mState = state;
		if (mCallback != null) {
			mCallback.call(this, state, null);
		}
	}
}
