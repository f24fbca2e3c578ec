/*
 * Shows one user's liked images as a paged, pull-to-refresh list, loaded in batches of 20 by a
 * background request, with no new batch started once 140 rows are held. The endless adapter wraps
 * the photo adapter. Its cacheInBackground starts a LoadPhotosImages task, whose batch comes back
 * through onItemsReady, is appended to the shared list, and is copied into the wrapped adapter by
 * appendCachedData. The fragment and the endless adapter hold the same ArrayList, and
 * mLoadPhotosTask being non-null marks a request in flight. setUser must run before the list asks
 * for data, since every request reads mUser.userId.
 */
package com.bravarel.fragment.photolike;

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
import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoLikeContentFragment extends Fragment {
	public static final String TAG = PhotoLikeContentFragment.class.getSimpleName();

	/**
	 * MAX_REQUEST is the batch size sent as the limit of each request. MAX_LIMIT is the wrapped
	 * adapter's row count at which paging stops.
	 */
	public static final int MAX_REQUEST = 20;
	public static final int MAX_LIMIT = 140;

	private PullToRefreshListView mListView;
	private PhotosAdapter mPhotosAdapter;

	private PhotosEndlessAdapter mAdapter;
	private ArrayList<Image> mList;

	/**
	 * Set while a request runs, and still set after a cancel. It is cleared by onPostExecute of an
	 * uncancelled task and by onResume.
	 */
	private LoadPhotosImages mLoadPhotosTask;

	private User mUser = null;

	private PhotosAdapter.OnActionPhotoAdapterListener mListener;
	private ClickableStringPartListener mClickableListener;
	private InfoDialog mInfoDialog = null;

	/**
	 * A missing "user" extra yields null, which setUser ignores, so the previous user stays.
	 */
	public void setData(Intent intent) {
		User user = intent.getParcelableExtra("user");
		setUser(user);
	}

	public static final PhotoLikeContentFragment newInstance(PhotosAdapter.OnActionPhotoAdapterListener listener, ClickableStringPartListener clickableListener) {
		PhotoLikeContentFragment fragment = new PhotoLikeContentFragment();
		fragment.setListener(listener);
		fragment.setClickableListener(clickableListener);
		return fragment;
	}

	public void setListener(PhotosAdapter.OnActionPhotoAdapterListener listener) {
		mListener = listener;
	}

	public void setClickableListener(ClickableStringPartListener clickableListener) {
		mClickableListener = clickableListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The kept instance holds mList, mUser and the task across configuration changes.
		// onCreateView then rebuilds both adapters around the kept list.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_feed, container, false);
		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				// Do work to refresh the list here.
				String label = "Last updated: "
						+ DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull restarts paging from scratch: it re-enables paging, cancels any running
				// request, empties the shared list and asks again from offset 0.
				if (mAdapter != null)
					mAdapter.hasMoreData = true;
				if (null != mLoadPhotosTask)
					mLoadPhotosTask.cancel(true);
				mList.clear();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				// The endless adapter is the listener, so the first page also arrives through
				// onItemsReady.
				mLoadPhotosTask = new LoadPhotosImages(mAdapter);
				mLoadPhotosTask.execute(mUser.userId, 0, MAX_REQUEST);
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

		// The list is created only once, so rows loaded before a view rebuild are handed to the
		// new adapters.
		if (mList == null)
			mList = new ArrayList<Image>();

		mPhotosAdapter = new PhotosAdapter(getActivity(), mUser, mList, mListener, mClickableListener);

		mAdapter = new PhotosEndlessAdapter(mPhotosAdapter, mList);
		// Without a background thread, the endless adapter calls cacheInBackground on the UI
		// thread and then waits for onDataReady. This lets cacheInBackground start its own
		// AsyncTask and return at once.
		mAdapter.setRunInBackground(false);
		mListView.getRefreshableView().setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A load cancelled in onPause is requested again through the endless adapter.
		if (null != mLoadPhotosTask && mLoadPhotosTask.isCancelled()) {
			mLoadPhotosTask = null;
			if (mAdapter != null)
				mAdapter.onDataReady();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here means onPostExecute does none of its work, so no dialog or list update
		// happens while paused.
		if (null != mLoadPhotosTask) {
			mLoadPhotosTask.cancel(true);
		}
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * The parcel round trip stores a new User built from the given one's parceled fields instead
	 * of the caller's object. A null user leaves mUser unchanged.
	 */
	public void setUser(User user) {
		if (null != user) {
			Parcel parcel = Parcel.obtain();
			user.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}

	/**
	 * Long.MIN_VALUE skips removal. Otherwise the first non-null image with a matching id is
	 * removed. onRefreshComplete is posted to the list view, so it runs on the UI thread after the
	 * current message.
	 */
	public void refresh(long image_id) {
		// first remove old element
		if (Long.MIN_VALUE != image_id) {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				Image img = mList.get(i);
				if (null != img) {
					if (img.id == image_id) {
						mList.remove(i);
						break;
					}
				}
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		if (mListView != null) {
			mListView.getRefreshableView().post(new Runnable() {
				@Override
				public void run() {
					mListView.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Only the first image with the same id is replaced, by a copy rebuilt from the parcel. No
	 * match leaves the list unchanged but still redraws it.
	 */
	public void refresh(Image image) {
		if (null != mList) {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				Image img = mList.get(i);
				if (img.id == image.id) {
					Parcel parcel = Parcel.obtain();
					image.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					mList.set(i, Image.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
		}
		if (null != mAdapter)
			mAdapter.notifyDataSetChanged();
		if (mListView != null)
			mListView.onRefreshComplete();
	}

	/**
	 * The user is replaced by a copy, or kept if null, and the rows are redrawn with the adapters
	 * already built.
	 */
	public void refresh(User user) {
		setUser(user);

		if (null != mAdapter)
			mAdapter.notifyDataSetChanged();

		if (mListView != null)
			mListView.onRefreshComplete();
	}

	public void refresh() {
		if (null != mAdapter)
			mAdapter.notifyDataSetChanged();

		if (mListView != null)
			mListView.onRefreshComplete();
	}

	/**
	 * Receives one finished batch from the load task.
	 */
	private interface IItemsReadyListener {
		public void onItemsReady(ArrayList<Image> list);
	}

	/**
	 * The params are userId, offset and limit, in that order. The result is null on success, or
	 * else an error message to show.
	 */
	public class LoadPhotosImages extends AsyncTask<Integer, Void, String> {

		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";

		private String mErrorMessage;

		private IItemsReadyListener mListener;
		private ArrayList<Image> mList;

		public LoadPhotosImages(IItemsReadyListener listener) {
			mListener = listener;
			mErrorMessage = null;
			mList = new ArrayList<Image>();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Integer... params) {
			final int userId = params[0];
			final int offset = params[1];
			final int limit = params[2];

			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				// A status other than "success" takes the first entry of "errors" as the message.
				// An empty "errors" array leaves the result null, so it is treated as success. Any
				// exception, including a missing key, returns the generic error string instead.
				String response = executer.loadLikedImagesForUserId(userId, offset, limit, mList);
				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.getString("status");
				if (!status.equals(STATUS_SUCCESS)) {
					JSONArray array = jsonObject.getJSONArray("errors");
					if (array != null && array.length() > 0) {
						mErrorMessage = array.getString(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return BravaRelApplication.getContext().getString(R.string.error_occurred);
			}
			return mErrorMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task leaves mLoadPhotosTask set, which is what onResume checks to ask
			// for the batch again.
			if (!isCancelled()) {
				mLoadPhotosTask = null;
				// On error the batch is still handed to the listener. An empty batch there ends
				// paging.
				if (null != result) {
					showErrorDialog(result);
					if (null != mListener)
						mListener.onItemsReady(mList);
					if (mListView != null)
						mListView.onRefreshComplete();
				} else {
					if (null != mListener)
						mListener.onItemsReady(mList);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					if (mListView != null)
						mListView.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Adapter that loads images in batches.
	 */
	class PhotosEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
		/**
		 * Becomes false after an empty batch, which stops further requests until a pull-to-refresh
		 * sets it back to true.
		 */
		public boolean hasMoreData = true;
		private View mProgress;

		private ArrayList<Image> data;

		public PhotosEndlessAdapter(PhotosAdapter wrapped, ArrayList<Image> array) {
			super(wrapped);
			data = array;
		}

		public void hideProgress() {
			mProgress.setVisibility(View.GONE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {

			// The pending row is kept so onItemsReady can hide or show it later.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			return (mProgress);
		}

		@Override
		public void onItemsReady(ArrayList<Image> list) {
			// A null or empty batch ends paging. Otherwise the rows are appended to the shared
			// list, and onDataReady makes the endless adapter call appendCachedData.
			if (list == null || list.size() == 0) {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			} else {
				hasMoreData = true;
				if (mProgress == null)
					mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				mProgress.setVisibility(View.VISIBLE);
				mList.addAll(list);
				mAdapter.onDataReady();
			}
		}

		@Override
		protected boolean cacheInBackground() {
			// Starts a request only below MAX_LIMIT, while more data is expected and a connection
			// is available. The offset is the number of items already loaded. While a request
			// runs, the pending row waits for it; without one, onDataReady never comes.
			if (null != mLoadPhotosTask)
				return true;
			// The cap checks the wrapped adapter's count, but the offset is the shared list's
			// size. For example, with 120 rows the request asks for offset 120 and limit 20; at
			// 140 no request is made.
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				if (hasMoreData) {
					if (ConnectionDetector.isConnectingToInternet(getActivity())) {
						mLoadPhotosTask = new LoadPhotosImages(this);
						mLoadPhotosTask.execute(mUser.userId, data.size(), MAX_REQUEST);
						return (hasMoreData);
					}
				}
			}
			return false;

		}

		@Override
		protected void appendCachedData() {
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				// For example, if the wrapped adapter holds 20 rows and data holds 40, indices 20
				// to 39 are added.
				PhotosAdapter wrappedAdapter = (PhotosAdapter) getWrappedAdapter();
				// Items already held by the wrapped adapter are not added again.
				for (int i = wrappedAdapter.getCount(), n = data.size(); i < n; i++) {
					wrappedAdapter.add(data.get(i));
				}
			}
		}
	}

	/**
	 * A null error shows nothing. The close button dismisses with state loss allowed and clears
	 * mInfoDialog. Because it uses getActivity, it needs an attached fragment.
	 */
	public void showErrorDialog(String error) {
		if (error != null) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, error, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnButtonPositiveClick(String text) {

				}

				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}

				@Override
				public void OnCancelClick() {

				}
			});
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
		}
	}
}
