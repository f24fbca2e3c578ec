package com.bravarel.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A one-row list that scrolls sideways. Every adapter row is a child, laid out left to right at
 * its measured width, and the row is scrolled with scrollTo, by dragging or flinging. A confirmed
 * single tap on a row is an item click; it also comes when a button inside the row took the tap,
 * after that button's own click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged = true;
	private int mMaxX;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateLayout();
		}

		@Override
		public void onInvalidated() {
			invalidateLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		invalidateLayout();
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the least distance that shows the whole row at position.
	 */
	@Override
	public void setSelection(int position) {
		View child = getChildAt(position);
		if (child != null) {
			mScroller.forceFinished(true);
			if (child.getLeft() < getScrollX()) {
				scrollToClamped(child.getLeft());
			} else if (child.getRight() > getScrollX() + getWidth()) {
				scrollToClamped(child.getRight() - getWidth());
			}
		}
	}

	/**
	 * Takes every row from the adapter again on the next layout pass.
	 */
	public void invalidateLayout() {
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}

		int height = bottom - top;
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightSpec, 0, params.height));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mMaxX = Math.max(0, x - (right - left));
		scrollToClamped(getScrollX());
	}

	private void scrollToClamped(int x) {
		scrollTo(Math.max(0, Math.min(x, mMaxX)), 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollToClamped(mScroller.getCurrX());
			postInvalidate();
		}
	}

	/**
	 * The rows get every touch first; the gesture detector sees them all the same.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev) || handled;
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrollToClamped(getScrollX() + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int x = (int) e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
