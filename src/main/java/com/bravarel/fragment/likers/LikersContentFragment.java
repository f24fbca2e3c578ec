/*
 * Shows the likes of one image in a pull-to-refresh list that loads more pages as the user
 * scrolls. An endless adapter wraps the likes adapter. When it wants more rows it starts a
 * LoadLikesTask, which fetches a page off the main thread and hands it back through
 * IItemsReadyListener. The page is appended to the list both adapters share. setData must supply
 * the image before any load starts, and pausing cancels a running fetch while resuming lets the
 * adapter ask again.
 */
package com.bravarel.fragment.likers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.adapter.LikesAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IFollowListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Like;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

public class LikersContentFragment extends Fragment implements IFollowListener {
	/**
	 * Callback a LoadLikesTask uses on the main thread to hand back its fetched page, or null when
	 * the request failed.
	 */
	private static interface IItemsReadyListener {
		public void onItemsReady(ArrayList<Like> arrayList);
	}

	/**
	 * Adds paging to LikesAdapter: EndlessAdapter shows a pending row and calls cacheInBackground
	 * when more rows are wanted, and the page later arrives through onItemsReady.
	 */
	class LikesEndlessAdapter extends EndlessAdapter implements
			IItemsReadyListener {
		/**
		 * Same list object as the fragment's mList, so its size is the number of likes fetched so
		 * far and serves as the skip for the next page.
		 */
		private ArrayList<Like> data;
		/**
		 * Set false once a page comes back empty or null, which stops further requests until a
		 * pull-to-refresh sets it back to true.
		 */
		public boolean hasMoreData = true;
		/**
		 * Loading row last handed to the list, kept so onItemsReady can show or hide it.
		 */
		private View mProgress;

		public LikesEndlessAdapter(LikesAdapter wrapped, ArrayList<Like> array) {
			super(wrapped);
			this.data = array;
		}

		/**
		 * Copies every entry of data into the wrapped adapter, but only while that adapter holds
		 * fewer than MAX_LIMIT rows.
		 */
		protected void appendCachedData() {
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				LikesAdapter likesAdapter = (LikesAdapter) getWrappedAdapter();
				for (int i = 0; i < data.size(); i++) {
					likesAdapter.add(data.get(i));
				}
			}
		}

		/**
		 * This runs on the main thread here. It only starts the request, and the pending row stays
		 * while a request was started and hasMoreData is true.
		 */
		protected boolean cacheInBackground() {
			// Each page asks for MAX_REQUEST likes starting at the count already fetched: with 40
			// held the request is skip 40, limit 20. No request starts once the wrapped adapter
			// reaches MAX_LIMIT rows, after an empty page, or without a connection.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && this.hasMoreData
					&& ConnectionDetector
							.isConnectingToInternet(getActivity())) {
				// Stored on the fragment so onPause and pull-to-refresh can cancel it.
				mLoadLikesTask = new LoadLikesTask(this);
				mLoadLikesTask.execute(new Integer[] {
						Integer.valueOf(this.data.size()),
						Integer.valueOf(MAX_REQUEST) });
				return this.hasMoreData;
			}
			// Without a started request onDataReady never comes, so the pending row goes.
			return false;
		}

		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.frame_loading_view, null);
			return mProgress;
		}

		/**
		 * A non-empty page is appended to the shared list, and onDataReady tells the endless
		 * adapter the pending load is done. An empty or null page, which includes a failed
		 * request, ends paging and hides the loading row.
		 */
		public void onItemsReady(ArrayList<Like> data) {
			if (data != null && data.size() != 0) {
				hasMoreData = true;
				// getPendingView may not have run yet, so a loading row is inflated here to give
				// the visibility call below a view to act on.
				if (mProgress == null) {
					mProgress = LayoutInflater.from(
							mListView.getContext()).inflate(
							R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);
				mList.addAll(data);
				mAdapter.onDataReady();
			} else {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches one page of likes for mImage; the two params are skip, then limit.
	 */
	public class LoadLikesTask extends AsyncTask<Integer, Void, ArrayList<Like>> {

		private IItemsReadyListener listener;

		public LoadLikesTask(IItemsReadyListener itemsReadyListener) {
			this.listener = itemsReadyListener;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected ArrayList<Like> doInBackground(Integer... params) {
			int skip = params[0].intValue();
			int limit = params[1].intValue();
			// Stays null when the request throws, which onItemsReady treats as the end of the
			// data.
			ArrayList<Like> out = null;

			try {
				RequestExecuter requester = new RequestExecuter(getActivity());
				out = requester.getImageLikes(mImage.shortName, skip, limit);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return out;
		}

		@Override
		protected void onPostExecute(ArrayList<Like> result) {
			super.onPostExecute(result);
			// Results of a cancelled task are dropped, so a page from a fetch stopped by onPause
			// or replaced by a newer pull never reaches the list.
			if (!isCancelled()) {
				if (listener != null) {
					listener.onItemsReady(result);
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				if (mListView != null) {
					// Ends the pull-to-refresh animation in case a pull started this fetch.
					mListView.onRefreshComplete();
				}
			}

		}

	}

	/**
	 * Cap on rows in the wrapped adapter; no page is requested once it holds this many.
	 */
	public static final int MAX_LIMIT = 140;
	/**
	 * Number of likes asked for in each request.
	 */
	public static final int MAX_REQUEST = 20;
	public static final String TAG = LikersContentFragment.class
			.getSimpleName();
	private LikesEndlessAdapter mAdapter;
	private LikesAdapter mLikesAdapter;
	private LikesAdapter.OnActionLikesListener mLikesListener;
	private ArrayList<Like> mList;
	private LoadLikesTask mLoadLikesTask;
	/**
	 * Set when onPause cancels a fetch, so onResume knows to restart paging.
	 */
	private boolean mLoadCancelled = false;
	private PullToRefreshListView mListView;
	private Image mImage = null;
	private InfoDialog mResultDialog = null;

	public static final LikersContentFragment newInstance(
			LikesAdapter.OnActionLikesListener actionLikesListener) {
		LikersContentFragment fragment = new LikersContentFragment();
		fragment.setListener(actionLikesListener);
		return fragment;
	}

	public void refresh() {
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
		mListView.onRefreshComplete();
	}

	/**
	 * Must be called before the first load, since LoadLikesTask reads mImage.shortName.
	 */
	public void setData(Intent data) {
		mImage = data.getParcelableExtra("image");
	}

	public void setListener(LikesAdapter.OnActionLikesListener listener) {
		this.mLikesListener = listener;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so mList and mImage are kept while
		// onCreateView builds new adapters around them.
		setRetainInstance(true);
	}

	public void onStop() {
		super.onStop();
	}

	public void onPause() {
		super.onPause();

		if (mLikesAdapter != null) {
			mLikesAdapter.pause();
		}

		// A cancelled task never calls onItemsReady, so without mLoadCancelled the endless adapter
		// would keep waiting for a page that never comes.
		if (mLoadLikesTask != null) {
			mLoadLikesTask.cancel(true);
			mLoadLikesTask = null;
			mLoadCancelled = true;
		}

	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		if (mLoadCancelled && mAdapter != null) {
			mLoadCancelled = false;
			// Tells the endless adapter the interrupted load is over so it can request the page
			// again.
			mAdapter.onDataReady();
		}
	}

	public View onCreateView(LayoutInflater inflate, ViewGroup parent,
			Bundle savedInstanceState) {
		super.onCreateView(inflate, parent, savedInstanceState);
		View view = inflate.inflate(R.layout.work_content_likers, parent,
				false);
		mListView = ((PullToRefreshListView) view.findViewById(R.id.list));
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
					public void onRefresh(
							PullToRefreshBase<DoubleTapListView> refreshView) {
						String label = DateUtils
								.formatDateTime(
										getActivity().getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// A pull re-enables paging even after an empty page ended it.
						if (mAdapter != null) {
							mAdapter.hasMoreData = true;
						}

						if (mLoadLikesTask != null) {
							mLoadLikesTask.cancel(true);
						}
						// Replaces any running fetch. The skip is mList.size(), so with 40 likes
						// shown a pull asks for likes 40 onward rather than reloading from the
						// start.
						mLoadLikesTask = new LoadLikesTask(
								mAdapter);
						mLoadLikesTask.execute(new Integer[] {
								Integer.valueOf(mList.size()), Integer.valueOf(MAX_REQUEST)});
					}
				});
		mListView
				.setOnItemDoubleClickListener(new DoubleTapListView.OnItemDoubleTapLister() {
					public void OnDoubleTap(AdapterView<?> parentView, View itemView,
							int position, long id) {
					}

					public void OnSingleTap(AdapterView<?> parentView, View itemView,
							int position, long id) {

					}
				});

		// Kept from a retained instance, so a recreated view shows the likes already loaded.
		if (mList == null) {
			mList = new ArrayList<Like>();
		}

		// The fragment is passed as the follow listener, so follow actions in the rows report back
		// through onRequestReady.
		mLikesAdapter = new LikesAdapter(getActivity(), null, this, this.mList,
				this.mLikesListener);
		mAdapter = new LikesEndlessAdapter(mLikesAdapter, mList);
		// With this off, cacheInBackground runs on the main thread and only starts the task, which
		// does the network work.
		mAdapter.setRunInBackground(false);
		mListView.getRefreshableView().setAdapter(this.mAdapter);
		return view;
	}

	@Override
	public void onRequestReady(int result) {
		if (result >= 0) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			
		} else {
			showErrorDialog(getActivity().getString(R.string.error_follow));
		}

	}

	/**
	 * Only the close button dismisses the dialog, and it also clears mResultDialog.
	 */
	private void showErrorDialog(String message) {
		mResultDialog = InfoDialog
				.newInstance(
						R.layout.dialog_info,
						message,
						getActivity().getString(R.string.report_close),
						null,
						new InfoDialog.OnDialogClickListener() {

							@Override
							public void OnButtonNegativeClick() {
								mResultDialog.dismiss();
								mResultDialog = null;
							}

							@Override
							public void OnButtonPositiveClick(String str) {
								// NOTHING TO DO HERE
							}

							@Override
							public void OnCancelClick() {
								// NOTHING TO DO HERE
							}
						});
		mResultDialog.show(getActivity().getSupportFragmentManager(),
				"errorDialog");
	}

}
