package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for the TestFlight SDK (TestFlight): records nothing.
 */
public class TestFlight {

	public static void takeOff(Application application, String applicationToken) {
	}

	public static void startSession() {
	}

	public static void log(String message) {
	}

	public static void passCheckpoint(String checkpointName) {
	}
}
