package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x sign-in (SessionDefaultAudience).
 */
public enum SessionDefaultAudience {
	EVERYONE
}
