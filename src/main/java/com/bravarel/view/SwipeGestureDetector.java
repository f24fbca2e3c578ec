package com.bravarel.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Reads a ListView's touches (through the list's OnTouchListener) and reports a horizontal swipe,
 * a tap and a long press on a row. Positions are the list's own, header rows included. Every
 * event is left to the list as well, so it still scrolls.
 */
public abstract class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

	public abstract Context getContext();

	public abstract ListView getListView();

	public abstract void getSwipeItem(boolean isRight, int position);

	public abstract void onItemClickListener(ListAdapter adapter, int position);

	public abstract void onItemLongClickListener(ListAdapter adapter, int position);

	/**
	 * A swipe is a fling that goes further sideways than up or down, by more than the paging slop
	 * and faster than the minimum fling velocity.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null) {
			return false;
		}
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		float distanceX = e2.getX() - e1.getX();
		if (Math.abs(distanceX) > Math.abs(e2.getY() - e1.getY())
				&& Math.abs(distanceX) > configuration.getScaledPagingTouchSlop()
				&& Math.abs(velocityX) > configuration.getScaledMinimumFlingVelocity()) {
			int position = getPosition(e1);
			if (position != AdapterView.INVALID_POSITION) {
				getSwipeItem(distanceX > 0, position);
			}
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = getPosition(e);
		if (position != AdapterView.INVALID_POSITION) {
			onItemClickListener(getListView().getAdapter(), position);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		int position = getPosition(e);
		if (position != AdapterView.INVALID_POSITION) {
			onItemLongClickListener(getListView().getAdapter(), position);
		}
	}

	private int getPosition(MotionEvent e) {
		return getListView().pointToPosition((int) e.getX(), (int) e.getY());
	}
}
