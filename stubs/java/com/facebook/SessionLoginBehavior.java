package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x sign-in (SessionLoginBehavior).
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
