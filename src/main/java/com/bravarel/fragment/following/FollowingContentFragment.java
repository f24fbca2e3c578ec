/*
 * Shows, in a pull-to-refresh list, the users that one user follows, loaded ten at a time as the
 * list is scrolled. FollowEndlessAdapter wraps FollowAdapter. When its pending row comes into
 * view, it starts a LoadFollowTask with the current list size as the offset. The task fetches the
 * next page into its own list and hands it back through onItemsReady, which appends the page to
 * the shared mUsersList and releases the pending row. mPagesLoaded is shared by the fragment and
 * its tasks and decides which page comes next; a pull-down clears the list and reloads from the
 * first page, and a pause cancels any load so that resume can pick it up again.
 */
package com.bravarel.fragment.following;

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

public class FollowingContentFragment extends Fragment {

    public static final String TAG = FollowingContentFragment.class
	    .getSimpleName();

    public static final int MAX_REQUEST = 10;
    /**
     * Loading stops once the wrapped adapter holds this many rows or more.
     */
    public static final int MAX_LIMIT = 140;

    private PullToRefreshListView mListView;
    private User mUser = null;
    private InfoDialog mResultDialog = null;

    private FollowEndlessAdapter mAdapter;
    private FollowAdapter.OnActionFollowAdapterListener mListener;
    private FollowAdapter mFollowAdapter;
    /**
     * Number of pages fetched so far; the next request asks for page mPagesLoaded + 1. It is reset
     * to 0 by a pull-down and recomputed in onResume.
     */
    private int mPagesLoaded;

    private LoadFollowTask mLoadFollowTask;
    /**
     * Set by onPause when it cancels a task that had not finished, so onResume knows the pending
     * row is still waiting.
     */
    private boolean mLoadInterrupted = false;
    private ArrayList<User> mUsersList = null;

    public static final FollowingContentFragment newInstance(
	    FollowAdapter.OnActionFollowAdapterListener listener) {
	FollowingContentFragment follow = new FollowingContentFragment();
	follow.setListener(listener);

	return follow;
    }

    public void setListener(
	    FollowAdapter.OnActionFollowAdapterListener listener) {
	mListener = listener;
    }

    public User getUser() {
	return mUser;
    }

    public void setData(Intent intent) {
	setUser((User) intent.getParcelableExtra("user"));
    }

    /**
     * Replaces the first list entry whose userId matches with a copy made by writing the user to a
     * Parcel and reading it back, so the list does not hold the caller's object. It then redraws
     * the list and ends any refresh indicator.
     */
    public void refresh(User user) {

	if ((mUsersList != null) && (user != null)) {

	    int count = mUsersList.size();

	    for (int i = 0; i < count; i++) {

		User localUser = mUsersList.get(i);
		if (localUser.userId == user.userId) {
		    Parcel parcel = Parcel.obtain();
		    user.writeToParcel(parcel, 0);
		    parcel.setDataPosition(0);
		    mUsersList.set(i,
			    User.CREATOR.createFromParcel(parcel));
		    parcel.recycle();
		    break;
		}
	    }
	}
	if (mAdapter != null) {
	    mAdapter.notifyDataSetChanged();
	}
	mListView.onRefreshComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The instance is kept across configuration changes, so mUsersList and mPagesLoaded survive
	// and onCreateView reuses the list.
	setRetainInstance(true);
    }

    @Override
    public void onStop() {

	super.onStop();
    }

    @Override
    public void onPause() {

	super.onPause();

	if (mLoadFollowTask != null) {
	    if (mLoadFollowTask.getStatus() != AsyncTask.Status.FINISHED) {
		mLoadInterrupted = true;
	    }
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
	    // Rounds the list size up to whole pages so the next request continues after the rows
	    // already shown: for 25 users, (25 + 9) / 10 gives 3, and page 4 is asked for next.
	    mPagesLoaded = (mUsersList.size() + MAX_REQUEST - 1) / MAX_REQUEST;
	    // Clears the reload guard and tells the endless adapter that the interrupted load is over,
	    // so the pending row can trigger cacheInBackground again.
	    mAdapter.mReloading = false;
	    mAdapter.onDataReady();
	}
    }

    /**
     * Stores a Parcel round-trip copy of the user whose follows are listed; a null user leaves the
     * current one in place.
     */
    public void setUser(User user) {

	if (user != null) {
	    Parcel parcel = Parcel.obtain();
	    user.writeToParcel(parcel, 0);
	    parcel.setDataPosition(0);
	    mUser = User.CREATOR.createFromParcel(parcel);
	    parcel.recycle();
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	super.onCreateView(inflater, container, savedInstanceState);
	View contentView = inflater.inflate(R.layout.work_content_likers,
		container, false);

	mListView = (PullToRefreshListView) contentView.findViewById(R.id.list);
	mListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {

		    @Override
		    public void onRefresh(
			    PullToRefreshBase<DoubleTapListView> refreshView) {

			String label = DateUtils.formatDateTime(getActivity()
				.getApplicationContext(),
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
				label);

			if (mAdapter != null)
			    mAdapter.hasMoreData = true;

			// The older load is cancelled first; a cancelled AsyncTask does not run onPostExecute,
			// so its page is not appended to the list that is cleared next.
			if (mLoadFollowTask != null) {
			    mLoadFollowTask.cancel(true);
			}
			mUsersList.clear();
			if (mAdapter != null) {
			    // Marks the reload so that the pending row, shown again by the redraw, does not
			    // start a second request while this one runs.
			    mAdapter.mReloading = true;
			    mAdapter.notifyDataSetChanged();
			}

			// With no pages loaded, the task started here at offset 0 passes its offset check and
			// fetches page 1.
			mPagesLoaded = 0;
			mLoadFollowTask = new LoadFollowTask(mAdapter);
			mLoadFollowTask.execute(0, MAX_REQUEST);
		    }

		});

	mListView
		.setOnItemDoubleClickListener(new DoubleTapListView.OnItemDoubleTapLister() {

		    @Override
		    public void OnDoubleTap(AdapterView<?> parent, View view,
			    int position, long id) {

		    }

		    @Override
		    public void OnSingleTap(AdapterView<?> parent, View view,
			    int position, long id) {

		    }
		});

	// The list is created only once, so a retained instance that rebuilds its view keeps the users
	// already loaded.
	if (mUsersList == null) {
	    mUsersList = new ArrayList<User>();
	}

	mFollowAdapter = new FollowAdapter(getActivity(), mListener, mUsersList);

	mAdapter = new FollowEndlessAdapter(mFollowAdapter, mUsersList);
	mAdapter.setRunInBackground(false);
	mListView.getRefreshableView().setAdapter(mAdapter);
	return contentView;
    }

    /**
     * Shows the message with a close button; the negative button dismisses the dialog and drops
     * the reference.
     */
    private void showErrorDialog(String errorMessage) {

	mResultDialog = InfoDialog.newInstance(R.layout.dialog_info,
		errorMessage,
		getActivity().getString(R.string.report_close), null,
		new InfoDialog.OnDialogClickListener() {

		    @Override
		    public void OnButtonPositiveClick(String text) {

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

	mResultDialog.show(getActivity().getSupportFragmentManager(),
		"errorDialog");
    }

    class FollowEndlessAdapter extends EndlessAdapter implements
	    IItemsReadyListener {

	/**
	 * Set to false when a task returns no users, which stops further loads until a pull-down sets
	 * it again.
	 */
	public boolean hasMoreData = true;
	// True while a reload from offset 0 runs, so the pending row starts no second one.
	private boolean mReloading = false;
	private ArrayList<User> data;
	private View mProgress;

	public FollowEndlessAdapter(FollowAdapter wrapped, ArrayList<User> l) {
	    super(wrapped);
	    data = l;
	}

	@Override
	public void onItemsReady(ArrayList<User> list) {
	    mReloading = false;
	    if (list != null && list.size() != 0) {
		hasMoreData = true;
		if (mProgress == null) {
		    mProgress = LayoutInflater.from(
			    mListView.getContext()).inflate(
			    R.layout.frame_loading_view, null);
		}
		mProgress.setVisibility(View.VISIBLE);

		mUsersList.addAll(list);
		mAdapter.onDataReady();
	    } else {
		hasMoreData = false;
		mProgress.setVisibility(View.GONE);
	    }
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
	    mProgress = LayoutInflater.from(parent.getContext()).inflate(
		    R.layout.frame_loading_view, null);
	    return mProgress;
	}

	@Override
	protected boolean cacheInBackground() {
	    if (mReloading)
		return true;
	    if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
		if (ConnectionDetector.isConnectingToInternet(getActivity())) {
		    mLoadFollowTask = new LoadFollowTask(this);
		    // The offset is the number of rows already held, so 20 rows start a request at offset
		    // 20.
		    mLoadFollowTask.execute(data.size(), MAX_REQUEST);
		} else {
		    mProgress.setVisibility(View.GONE);
		    return false;
		}
	    } else {
		mProgress.setVisibility(View.GONE);
		return false;
	    }
	    return hasMoreData;
	}

	@Override
	protected void appendCachedData() {
	    // Unused
	}
    }

    private interface IItemsReadyListener {
	void onItemsReady(ArrayList<User> list);
    }

    /**
     * Loads the next page of users followed by the current user.
     */
    public class LoadFollowTask extends AsyncTask<Integer, Void, String> {

	public final static String STATUS_SUCCESS = "success";
	public final static String STATUS_ERROR = "error";

	private IItemsReadyListener listener;
	private String mErrorMessage;
	private ArrayList<User> mList;

	public LoadFollowTask(IItemsReadyListener pListener) {
	    listener = pListener;
	    mErrorMessage = null;
	    mList = new ArrayList<User>();
	}

	@Override
	protected void onCancelled() {
	    super.onCancelled();
	}

	@Override
	protected String doInBackground(Integer... params) {

	    int offset = params[0];
	    int max = params[1];

	    // Fetches only when the offset reaches the end of the pages already loaded. With 2 pages
	    // and max 10, offset 20 passes and page 3 is requested, while offset 15 fetches nothing;
	    // that returns an empty list, which ends paging.
	    if (offset >= mPagesLoaded * max) {
		mPagesLoaded = mPagesLoaded + 1;

		try {
		    RequestExecuter executer = new RequestExecuter(getActivity());
		    // The executer puts the parsed users into mList and returns the raw response, whose
		    // status is checked next.
		    String responce = executer.loadFollowingForUser(
			    mUser.userId, mPagesLoaded, mList);

		    JSONObject jsonObj = new JSONObject(responce);
		    String status = jsonObj.getString("status");

		    // A non-success status keeps the first entry of the errors array, if there is one, as
		    // the message passed to onPostExecute.
		    if (!status.equals(STATUS_SUCCESS)) {
			JSONArray errorList = jsonObj.getJSONArray("errors");
			if ((errorList != null) && (errorList.length() > 0)) {
			    mErrorMessage = errorList.getString(0);
			}

		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    // A failure is reported to onPostExecute as an error, with mList passed on as it
		    // stands.
		    mErrorMessage = e.toString();
		    return mErrorMessage;
		}
	    }
	    return mErrorMessage;
	}

	@Override
	protected void onPostExecute(final String error) {

	    super.onPostExecute(error);

	    // Both branches hand mList to the listener and end the refresh indicator; an error also
	    // shows a dialog.
	    if (error != null) {
		showErrorDialog(error);
		listener.onItemsReady(mList);
		mListView.onRefreshComplete();
	    } else {
		listener.onItemsReady(mList);

		if (mAdapter != null) {
		    mAdapter.notifyDataSetChanged();
		}
		mListView.onRefreshComplete();
	    }
	}
    }

    /**
     * Redraws the list and ends the refresh indicator without changing the data.
     */
    public void refresh() {
	if (mAdapter != null) {
	    mAdapter.notifyDataSetChanged();
	}
	mListView.onRefreshComplete();
    }
}
