/*
 * Gesture listener base that returns true from onDown so the touch handler claims the gesture and
 * keeps receiving its later events; subclasses must implement the confirmed single tap and the
 * double tap.
 */
package com.bravarel.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public abstract boolean onSingleTapConfirmed(MotionEvent e);

	@Override
	public abstract boolean onDoubleTap(MotionEvent e);
}
