package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Replacement for library cwac-endless (EndlessAdapter): wraps an adapter and shows one pending
 * row after its items. When the pending row is first shown, cacheInBackground() runs on the main
 * thread (every caller uses setRunInBackground(false)); the subclass starts its own load there and
 * calls onDataReady() when the page has been added, and the pending row then asks again. A false
 * from cacheInBackground() drops the pending row until onDataReady() reports more data.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private ListAdapter mWrapped;
	private View mPendingView;
	private boolean mKeepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		mWrapped = wrapped;
		// Changes announced by the wrapped adapter reach the list through this one.
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Called on the main thread when the pending row is shown. Returns whether more data may come.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Part of the library's background mode. This replacement runs in the foreground only, where
	 * the subclass adds its data itself, so it is never called.
	 */
	protected abstract void appendCachedData();

	protected abstract View getPendingView(ViewGroup parent);

	protected ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	/**
	 * Every caller passes false; this replacement always runs cacheInBackground() on the main thread.
	 */
	public void setRunInBackground(boolean runInBackground) {
	}

	/**
	 * The page asked for by cacheInBackground() has been added: the pending row shows again and
	 * asks for the next one.
	 */
	public void onDataReady() {
		mPendingView = null;
		mKeepOnAppending = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mWrapped.getCount() ? mWrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < mWrapped.getCount() && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < mWrapped.getCount()) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			mPendingView = getPendingView(parent);
			boolean keep;
			try {
				keep = cacheInBackground();
			} catch (Exception e) {
				e.printStackTrace();
				keep = false;
			}
			if (!keep) {
				// The pending row goes once this layout pass is over, and the list is told.
				parent.post(new Runnable() {
					@Override
					public void run() {
						mKeepOnAppending = false;
						notifyDataSetChanged();
					}
				});
			}
		}
		return mPendingView;
	}
}
