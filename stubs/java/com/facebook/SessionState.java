package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x sign-in (SessionState). The stand-in Session keeps no token
 * cache, so it never reports CREATED_TOKEN_LOADED or CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
