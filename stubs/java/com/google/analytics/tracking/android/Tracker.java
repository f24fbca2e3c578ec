package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for Google Analytics v3 (Tracker): records nothing.
 */
public class Tracker {

	public void send(Map<String, String> params) {
	}
}
