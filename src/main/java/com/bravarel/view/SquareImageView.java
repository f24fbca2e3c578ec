package com.bravarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bravarel.listener.DoubleTapListener;

/**
 * An ImageView as high as it is wide. With a DoubleTapListener set, its touches go to that
 * listener (single tap confirmed, double tap) instead of the usual click handling.
 */
public class SquareImageView extends ImageView {

	private GestureDetector mGestureDetector;

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDoubleTapListener(DoubleTapListener listener) {
		mGestureDetector = new GestureDetector(getContext(), listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			return mGestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
