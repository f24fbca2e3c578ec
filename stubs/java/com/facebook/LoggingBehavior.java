package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x (LoggingBehavior).
 */
public enum LoggingBehavior {
	REQUESTS
}
