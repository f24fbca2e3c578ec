package com.bravarel.auth;

/**
 * Outcome of a sign-in task, delivered on the UI thread. Any message may be null.
 */
public interface IAuthCallback {

	public void onAuthSuccess(String message);

	public void onAuthError(String message);

	public void onAuthException(String message);
}
