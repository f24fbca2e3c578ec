/*
 * Static wrappers over android.util.Log that write every message under one tag, prefixed by a
 * caller-given location: d("Store", "ready") logs "[Store]: ready".
 */
package com.bravarel.iab.utils;

import android.util.Log;

/**
 * Simple logger.
 * 
 */
public class Logger {
	private static final String TAG = "BillingLibrary";
	private static final String LOG_FORMAT = "[%s]: %s";

	public static final void d(String where, String msg) {
		Log.d(TAG, String.format(LOG_FORMAT, where, msg));
	}

	public static final void v(String where, String msg) {
		Log.v(TAG, String.format(LOG_FORMAT, where, msg));
	}

	public static final void i(String where, String msg) {
		Log.i(TAG, String.format(LOG_FORMAT, where, msg));
	}

	public static final void w(String where, String msg) {
		Log.w(TAG, String.format(LOG_FORMAT, where, msg));
	}

	public static final void e(String where, String msg) {
		Log.e(TAG, String.format(LOG_FORMAT, where, msg));
	}

	/**
	 * Passes the exception to Log.e so its stack trace is logged after the message.
	 */
	public static void e(String where, String msg, Exception e) {
		Log.e(TAG, String.format(LOG_FORMAT, where, msg), e);
		
	}
}
