/*
 * Shows a paged, pull-to-refresh list of the users who follow mUser, capped at MAX_LIMIT entries.
 * FollowEndlessAdapter wraps a FollowAdapter built on the shared mUsersList; when the list end is
 * reached, cacheInBackground starts a LoadFollowTask. The task fetches the next page into its own
 * list and hands it back through IItemsReadyListener, which appends it to mUsersList and calls
 * onDataReady. mPagesLoaded is the shared page cursor, advanced by the task and rebuilt in
 * onResume. setUser or setData must run before any load, because the task reads mUser.userId.
 */
package com.bravarel.fragment.followers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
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
import com.bravarel.adapter.FollowAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersContentFragment extends Fragment {
	public static final String TAG = FollowersContentFragment.class.getSimpleName();
	/**
	 * Page size passed to each LoadFollowTask and used to turn an offset into a page count.
	 */
	public static final int	MAX_REQUEST 	= 10;	
	/**
	 * Once the wrapped adapter holds this many rows, no further pages are requested.
	 */
	public static final int	MAX_LIMIT 	= 140;	

	private User mUser = null;
	
	private InfoDialog mResultDialog = null;
	private PullToRefreshListView mListView;

	private ArrayList<User> mUsersList;
	private FollowAdapter mFollowAdapter;
	private FollowEndlessAdapter mAdapter;

	private LoadFollowTask mLoadFollowTask;
	/**
	 * Set by onPause when a load was cut off, so onResume can rebuild the page cursor and restart
	 * loading.
	 */
	private boolean mLoadInterrupted = false;
	private FollowAdapter.OnActionFollowAdapterListener mListener;
	
	public static final FollowersContentFragment newInstance(FollowAdapter.OnActionFollowAdapterListener listener) {
		FollowersContentFragment f = new FollowersContentFragment();
		f.setListener(listener);
		return f;
	}
	
	public void setListener(FollowAdapter.OnActionFollowAdapterListener mListener) {
		this.mListener = mListener;
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * Expects a parcelable "user" extra; a missing extra yields null, which setUser ignores, so
	 * the previous user stays.
	 */
	public void setData(Intent data) {
		setUser((User) data.getParcelableExtra("user"));
	}	
	
	/**
	 * Matches on userId and swaps in a parcel copy of the given user, so later changes to the
	 * caller's object don't reach the list; only the first match is replaced.
	 */
	public void refresh(User user) {
		if (mUsersList != null) {
			int count = mUsersList.size();
			for (int i=0; i<count; i++) {
				User _user = mUsersList.get(i);
				if (_user.userId == user.userId) {
					// Update the adapter's Follower Users List - mUsersList
					Parcel parcel = Parcel.obtain();
					user.writeToParcel(parcel, 0);
					parcel.setDataPosition(0); // needed to reset data position
					mUsersList.set(i, User.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					
					break;
				}
			}
		}
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		// Called even when nothing matched, so any pull-to-refresh spinner always stops.
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and with it mUsersList and mPagesLoaded, survives activity recreation;
		// onCreateView rebuilds only the views and adapters.
		setRetainInstance(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Only an unfinished task marks the load as interrupted; a finished one is simply dropped.
		if (mLoadFollowTask != null) { 
			if (mLoadFollowTask.getStatus() != AsyncTask.Status.FINISHED)
				mLoadInterrupted = true;
			mLoadFollowTask.cancel(true);
			mLoadFollowTask = null;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mLoadInterrupted) {
			mLoadInterrupted = false;
			// Rounds up to whole pages: 25 users with MAX_REQUEST 10 gives (25+9)/10 = 3, so the
			// next load asks for page 4.
			mPagesLoaded = (mUsersList.size() + MAX_REQUEST - 1) / MAX_REQUEST;
			mAdapter.onDataReady();
		}
	}
	
	public void setUser(User user) {
		if (user != null) {
			// Make Copy of User
			Parcel parcel = Parcel.obtain();
			user.writeToParcel(parcel, 0);
			parcel.setDataPosition(0); // needed to reset data position
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}
	
	/**
	 * The Views
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.work_content_likers, container, false);
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
	        	// Reload the followers from the first page
				if (mAdapter != null) mAdapter.hasMoreData = true;
				// The old task is cancelled before the list is cleared, so a late reply doesn't
				// append to the fresh list.
				if (mLoadFollowTask != null) mLoadFollowTask.cancel(true);
				mUsersList.clear();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				mPagesLoaded = 0;
				mLoadFollowTask = new LoadFollowTask(mAdapter);
				mLoadFollowTask.execute(0,MAX_REQUEST);
			}
		});		

		mListView.setOnItemDoubleClickListener(new DoubleTapListView.OnItemDoubleTapLister() {
			@Override
			public void OnSingleTap(AdapterView<?> parent, View view, int position, long id) {
				
			}
			@Override
			public void OnDoubleTap(AdapterView<?> parent, View view, int position, long id) {		
			}
		});
		
		// Kept across view recreation, so rows already loaded are shown again without refetching.
		if (mUsersList == null) mUsersList = new ArrayList<User>();
		mFollowAdapter = new FollowAdapter(getActivity(), mListener, mUsersList);
		mAdapter = new FollowEndlessAdapter(mFollowAdapter, mUsersList);
		// cacheInBackground() is called on the main thread; it starts its own LoadFollowTask
		mAdapter.setRunInBackground(false);
		mListView.getRefreshableView().setAdapter(mAdapter);
		return rootView;
	}

	class FollowEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
		private View mProgress;
		private ArrayList<User> data;
		public boolean hasMoreData = true;
		
		public FollowEndlessAdapter(FollowAdapter adapter, ArrayList<User> _data) {
			super(adapter);
			data = _data;
		}

		@Override
		public void onItemsReady(ArrayList<User> items) {
			if (items != null && items.size() != 0) {
				hasMoreData = true;
				if (mProgress == null) mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				mProgress.setVisibility(View.VISIBLE);
				
				mUsersList.addAll(items);

				mAdapter.onDataReady();
			} else {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			}
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			return mProgress;
		}
		
		@Override
		protected boolean cacheInBackground() {
			// Load more only below MAX_LIMIT items
			if ((getWrappedAdapter().getCount() < MAX_LIMIT) && hasMoreData) {
				if (ConnectionDetector.isConnectingToInternet(getActivity())) {
					mLoadFollowTask = new LoadFollowTask(this);
					mLoadFollowTask.execute(data.size(), MAX_REQUEST);
				} else {
					mProgress.setVisibility(View.GONE);
					// Offline, paging stops for now and the pending row is hidden.
					return false;
				}
			} else {
				mProgress.setVisibility(View.GONE);
			}

			return hasMoreData;
		}

		@Override
		protected void appendCachedData() {
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				@SuppressWarnings("unchecked")
				FollowAdapter followAdapter = (FollowAdapter) getWrappedAdapter();
	
				for (int i = 0; i < data.size(); i++) {
					followAdapter.add(data.get(i));
				}
			} else {
				mProgress.setVisibility(View.GONE);
			}
		}		
	}
	
	private interface IItemsReadyListener {
		void onItemsReady(ArrayList<User> items);
	}	
	
	/**
	 * Number of pages fetched so far; doInBackground uses it both as the gate and as the page
	 * number sent to the server.
	 */
	private int mPagesLoaded;
	
	public class LoadFollowTask extends AsyncTask<Integer, Void, String> {
		private ArrayList<User> mList;

		public final static String STATUS_SUCCESS = "success";
		public final static String STATUS_ERROR = "error";

		private String mErrorMessage;
		
		private IItemsReadyListener listener;
		public LoadFollowTask(IItemsReadyListener _listener) {
			listener = _listener;
			
			mErrorMessage = null;

			mList = new ArrayList<User>();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/**
		 * doInBackground(Params... params)
		 * 		Override this method to perform a computation on a background thread. 
		 */
		@Override
		protected String doInBackground(Integer... args) {

			int offset = args[0];
			int pageSize = args[1];		
			
			// An offset below the pages already loaded is skipped: with 2 pages of 10 loaded,
			// offset 15 returns without a request, and onPostExecute then delivers an empty list.
			if (offset >= mPagesLoaded * pageSize) {
				mPagesLoaded++;
			} else {
				return mErrorMessage;
			}
			
			try {
				RequestExecuter requestExecuter = new RequestExecuter(getActivity());
				// Asks for page mPagesLoaded, already advanced, so the first call requests page 1;
				// the executer fills mList with the users it parses.
				String result = requestExecuter.loadFollowersForUser(mUser.userId, mPagesLoaded, mList);
				
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				// A non-success status takes the first entry of "errors" as the message; the null
				// message on success is what onPostExecute treats as no error.
				if (!status.equals("success")) {
					JSONArray errorsObject = json.getJSONArray("errors");
					if (errorsObject != null && errorsObject.length() > 0) {			
						mErrorMessage = errorsObject.getString(0);
					}
				}
							
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request or unparsable reply is reported to onPostExecute as an error,
				// with whatever mList holds.
				mErrorMessage = e.toString();
				return mErrorMessage;
			} 
			
			return mErrorMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On error the dialog is shown, yet the partial list is still delivered, so an empty
			// mList ends paging.
			if (result != null) {
				showErrorDialog(result);
				listener.onItemsReady(mList);
				mListView.onRefreshComplete();
			} else {		
				listener.onItemsReady(mList);
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * showErrorDialog(String errorMessage)
	 * 		This method shows our custom error dialog
	 * @param errorMessage
	 */
	private void showErrorDialog(String errorMessage) {
		
		// The close label is the only button text given; its negative callback dismisses the
		// dialog and clears mResultDialog.
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, 
												errorMessage,
												getActivity().getString(R.string.report_close),
												null, 
												new InfoDialog.OnDialogClickListener() {
							@Override
							public void OnButtonPositiveClick(String btn) {
							}

							@Override
							public void OnButtonNegativeClick() {
								mResultDialog.dismiss();
								mResultDialog = null;
							}

							@Override
							public void OnCancelClick() {
							}			
		});
		mResultDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}	
		
	/**
	 * Refresh the FollowEndlessAdapter
	 */
	public void refresh() {
		// Redraws rows from the current list without fetching, and stops the pull-to-refresh
		// animation.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
}
