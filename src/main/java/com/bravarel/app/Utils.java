package com.bravarel.app;

public class Utils {

	/**
	 * Compile-time constant, so code guarded by it can be compiled out while it is false.
	 */
	public static final boolean DEBUG = false;

}
