package com.bravarel.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Keeps the backend's OAuth token and the Facebook and Twitter tokens in the app's shared
 * preferences. A token is stored as two keys, its value and its secret.
 */
public class AuthManager {

	private static final String PREFS_NAME = "BravaRelSharedPrefs";
	private static final String KEY_TOKEN = "oauth_token";
	private static final String KEY_FACEBOOK = "facebook_token";
	private static final String KEY_TWITTER = "twitter_token";

	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TWITTER_CALLBACK = "oauth-bravarel://callback";

	private SharedPreferences mPrefs;

	private AuthManager(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The preferences are the only state, so every instance sees the same tokens.
	 */
	public static AuthManager getInstance(Context context) {
		return new AuthManager(context);
	}

	public static OAuthService getTwitterAuthService() {
		String serverUrl = BravaRelApplication.getContext().getString(R.string.server_url);
		return new ServiceBuilder().provider(new TwitterAuthApi(serverUrl)).apiKey(TWITTER_CONSUMER_KEY)
				.apiSecret(TWITTER_CONSUMER_SECRET).callback(TWITTER_CALLBACK).build();
	}

	/**
	 * The backend token, or null when nobody is signed in.
	 */
	public Token getToken() {
		return load(KEY_TOKEN);
	}

	public void setToken(Token token) {
		save(KEY_TOKEN, token);
	}

	public boolean isLoggedIn() {
		return getToken() != null;
	}

	public void clearToken() {
		save(KEY_TOKEN, null);
	}

	public void setFacebookToken(Token token) {
		save(KEY_FACEBOOK, token);
	}

	public void setTwitterToken(Token token) {
		save(KEY_TWITTER, token);
	}

	/**
	 * Forgets every token and the loaded user.
	 */
	public void logout() {
		save(KEY_TOKEN, null);
		save(KEY_FACEBOOK, null);
		save(KEY_TWITTER, null);
		BravaRelApplication.currentUser = null;
	}

	private Token load(String key) {
		String token = mPrefs.getString(key, null);
		return token == null ? null : new Token(token, mPrefs.getString(key + "_secret", ""));
	}

	private void save(String key, Token token) {
		SharedPreferences.Editor editor = mPrefs.edit();
		if (token == null) {
			editor.remove(key).remove(key + "_secret");
		} else {
			editor.putString(key, token.getToken()).putString(key + "_secret", token.getSecret());
		}
		editor.commit();
	}
}
