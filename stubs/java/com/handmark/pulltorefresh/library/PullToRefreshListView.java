package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.internal.DoubleTapListView;

/**
 * Replacement for library Android-PullToRefresh (PullToRefreshListView), built on the app's
 * DoubleTapListView. The pull row sits in the list's one header row, so list positions count one
 * row before the first item.
 */
public class PullToRefreshListView extends PullToRefreshBase<DoubleTapListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout frame = new FrameLayout(context);
		removeView(mHeaderLayout);
		frame.addView(mHeaderLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		getRefreshableView().addHeaderView(frame, null, false);
	}

	@Override
	protected DoubleTapListView createRefreshableView(Context context, AttributeSet attrs) {
		return new DoubleTapListView(context, attrs);
	}

	public void setOnItemDoubleClickListener(DoubleTapListView.OnItemDoubleTapLister listener) {
		getRefreshableView().setOnItemDoubleClickListener(listener);
	}
}
