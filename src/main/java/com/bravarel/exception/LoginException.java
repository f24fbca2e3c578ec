package com.bravarel.exception;

/**
 * The server refused the credentials or the request. The message is shown to the user.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}
}
