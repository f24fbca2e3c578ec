package com.bravarel.app;

/**
 * Forwards every uncaught exception to the handler that was the default when this instance was
 * built.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public ExceptionHandler() {
		// Read once at construction, so create this before installing it as the default, or it
		// would forward to itself.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		defaultUEH.uncaughtException(t, e);
	}

}
