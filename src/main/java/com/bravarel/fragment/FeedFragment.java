/*
 * Shows a paged, pull-to-refresh list of feed images and keeps it in step with photo uploads. One
 * list, mList, is handed to both FeedAdapter and the FeedEndlessAdapter that wraps it.
 * LoadFeedImages fetches a page off the main thread and gives it to
 * FeedEndlessAdapter.onItemsReady, which appends it to mList. Pull-to-refresh and upload messages
 * clear mList, set mReloading and fetch again from offset 0. The refresh overloads remove, replace
 * or swap items, then notify and end the refresh spinner.
 */
package com.bravarel.fragment;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.FeedAdapter;
import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FeedFragment extends Content {

	// Constant TAG
	public final static String TAG = FeedFragment.class.getSimpleName();

	/**
	 * Created in onCreateView only if null, so it survives view recreation; onItemsReady,
	 * onResume, the refresh overloads and mHandler all change it on the main thread.
	 */
	private ArrayList<Image> mList;
	/**
	 * cacheInBackground asks for no further pages once the wrapped adapter holds 140 items; with
	 * MAX_REQUEST pages of 20, that is seven pages.
	 */
	public final static int MAX_LIMIT = 140;
	public final static int MAX_REQUEST = 20;
	private FeedAdapter mFeedAdapter;
	private FeedEndlessAdapter mAdapter;
	private PhotosAdapter.OnActionPhotoAdapterListener mListener;
	private PullToRefreshListView mListView;
	private InfoDialog mInfoDialog = null;

	/**
	 * The listener is set before the view exists, so onCreateView can pass it to FeedAdapter.
	 */
	public static final FeedFragment newInstance(final PhotosAdapter.OnActionPhotoAdapterListener iListener) {
		FeedFragment iFragment = new FeedFragment();
		iFragment.setListener(iListener);
		return iFragment;
	}

	public void setListener(final PhotosAdapter.OnActionPhotoAdapterListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
		super.onCreateView(pInflater, pContainer, savedInstanceState);

		View iView = pInflater.inflate(R.layout.fragment_feed, pContainer, false);

		mListView = (PullToRefreshListView) iView.findViewById(R.id.list);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("Last updated: " + label);

				// paging is turned back on and the list emptied, and mReloading stops the pending
				// row from starting its own fetch while this offset-0 reload runs.
				if (mAdapter != null)
					mAdapter.hasMoreData = true;
				mList.clear();
				if (mAdapter != null) {
					mAdapter.mReloading = true;
					mAdapter.notifyDataSetChanged();
				}
				new LoadFeedImages(mAdapter).execute(0, MAX_REQUEST);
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

		// init adapter
		if (mList == null)
			mList = new ArrayList<Image>();
		// FeedAdapter gets mHandler, so messages it sends are handled by mHandler below.
		mFeedAdapter = new FeedAdapter(getActivity(), null, mList, mHandler, mListener, (MainActivity) getActivity());
		mAdapter = new FeedEndlessAdapter(mFeedAdapter, mList);
		// With background running off, EndlessAdapter calls cacheInBackground on the main thread;
		// that method only starts a LoadFeedImages task, and onItemsReady must call onDataReady
		// itself.
		mAdapter.setRunInBackground(false);

		if (mListView != null)
			mListView.getRefreshableView().setAdapter(mAdapter);

		return iView;
	}

	private interface IItemsReadyListener {
		public void onItemsReady(ArrayList<Image> pList);
	};

	private LoadFeedImages mLoadFeedTask;

	public class LoadFeedImages extends AsyncTask<Integer, Void, ArrayList<Image>> {

		private IItemsReadyListener listener;

		public LoadFeedImages(IItemsReadyListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected ArrayList<Image> doInBackground(Integer... params) {
			Log.i(TAG, "Started to download user feed");
			// params are (offset, limit) in that order, as both callers pass them.
			int offset = params[0];
			int limit = params[1];

			ArrayList<Image> result = null;
			// Any exception is logged and null returned, which onItemsReady treats like an empty
			// page and ends paging.
			try {
				RequestExecuter mRequester = new RequestExecuter(getActivity());
				result = mRequester.getFeedImages(offset, limit);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> pList) {
			super.onPostExecute(pList);
			// Runs on the main thread, so the listener can change mList; the spinner is ended
			// whether or not a page arrived.
			listener.onItemsReady(pList);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An image put in the intent under "upload_image" goes to the top of the list; the extra
		// is removed so a later resume does not insert it again.
		if (getActivity().getIntent() != null) {
			if (getActivity().getIntent().getExtras() != null) {
				Image mImage = getActivity().getIntent().getExtras().getParcelable("upload_image");
				if (mImage != null) {
					mListView.getRefreshableView().smoothScrollToPosition(0);
					mList.add(0, mImage);
					getActivity().getIntent().removeExtra("upload_image");
					mFeedAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void refresh(long id_image) {
		// Long.MIN_VALUE means no removal, only a redraw; otherwise the first entry with that id
		// is dropped, and the break stops the loop before it reads past the shortened list.
		if (id_image != Long.MIN_VALUE) {
			int L = mList.size();
			for (int i = 0; i < L; i++) {
				Image mImage = mList.get(i);
				if (mImage != null) {
					if (mImage.id == id_image) {
						mList.remove(i);
						break;
					}
				}
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// Ending the refresh is posted so it runs after the redraw that the notify above queues.
		mListView.getRefreshableView().post(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();

			}
		});
	}

	public void refresh(Image image) {
		if (mList != null && image != null) {

			int L = mList.size();
			for (int i = 0; i < L; i++) {
				Image mImage = mList.get(i);
				if (mImage.id == image.id) {

					// The matching entry is replaced by the object Image.CREATOR builds from
					// image's parcel data; rewinding to position 0 lets it read what was just
					// written.
					Parcel mParcel = Parcel.obtain();
					image.writeToParcel(mParcel, 0);
					mParcel.setDataPosition(0);
					mList.set(i, Image.CREATOR.createFromParcel(mParcel));
					mParcel.recycle();
					break;
				}
			}
		}

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mListView.getRefreshableView().post(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLoadFeedTask != null) {
			mLoadFeedTask.cancel(true);
			mLoadFeedTask = null;
		}
	}

	@Override
	public void refresh() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mListView.getRefreshableView().post(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();
				mListView.getRefreshableView().requestLayout();
				mListView.getRefreshableView().invalidate();
				mListView.requestLayout();
				mListView.invalidate();
			}
		});
	}

	public void refresh(ArrayList<Image> listImages) {
		// Contents are swapped in place so both adapters keep holding the same list object.
		mList.clear();
		mList.addAll(listImages);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mListView.getRefreshableView().post(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Shows a pending row below the last item; when it appears, cacheInBackground decides whether
	 * to fetch the next page, starting at the current list size.
	 */
	class FeedEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {

		private View mProgress;
		/**
		 * Set false by an empty or failed page; pull-to-refresh and any non-empty page set it back
		 * to true.
		 */
		public boolean hasMoreData = true;
		// True while a reload from offset 0 runs, so the pending row starts no second one.
		private boolean mReloading = false;
		private ArrayList<Image> data;

		public FeedEndlessAdapter(FeedAdapter pAdapter, ArrayList<Image> pData) {
			super(pAdapter);
			this.data = pData;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// Kept so onItemsReady can hide the row once no more data arrives.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			return (mProgress);
		}

		@Override
		public void onItemsReady(ArrayList<Image> pList) {
			// Cleared first so the next pending row may fetch again after a reload.
			mReloading = false;
			if (pList == null || pList.size() == 0) {
				hasMoreData = false;
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
			} else {
				hasMoreData = true;
				if (mProgress == null) {
					mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);
				for (Image mImage : pList) {
					mList.add(mImage);
				}
				// Signals EndlessAdapter that loading ended, since it does not do so when
				// background running is off.
				mAdapter.onDataReady();
			}
		}

		@Override
		protected boolean cacheInBackground() {
			// Returning true keeps the pending row while a reload is running and starts no second
			// request.
			if (mReloading)
				return true;
			// Example: 40 items, more data, online, so offset 40 and limit 20 are requested and
			// true returned; at 140 items or offline it returns false, ending the pending row.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData && ConnectionDetector.isConnectingToInternet(getActivity())) {
				new LoadFeedImages(this).execute(data.size(), MAX_REQUEST);
				return hasMoreData;
			}
			return false;
		}

		@Override
		protected void appendCachedData() {
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				FeedAdapter myAdapter = (FeedAdapter) getWrappedAdapter();
				for (int i = 0; i < data.size(); i++) {
					myAdapter.add(data.get(i));
				}
			}
		}
	}

	/**
	 * A message with a data bundle either asks the user to confirm cancelling an upload or cleans
	 * up after one, then always reloads from offset 0; a message without a bundle and with what -1
	 * only redraws.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.peekData() != null) {
				Boolean requestCancelDialog = msg.getData().getBoolean("requestCancelDialog");
				if (requestCancelDialog) {
					final String removeImagePath = msg.getData().getString("removeImagePath");
					mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request, "Are you sure cancel upload photo?", "No", getActivity().getString(R.string.profile_yes), new InfoDialog.OnDialogClickListener() {

						@Override
						public void OnButtonPositiveClick(String strEdtext) {
							// Yes cancels the upload, drops the first entry whose authorAvatar
							// equals the local path, deletes that file and rescans the path so the
							// media index is updated.
							mFeedAdapter.cancelUpload();

							if (removeImagePath != null) {
								for (int i = 0; i < mList.size(); i++) {
									Image mImage = mList.get(i);
									if (mImage.authorAvatar.equals(removeImagePath)) {
										mList.remove(i);
										try {
											File fileAvatar = new File(removeImagePath);
											if (fileAvatar.exists())
												fileAvatar.delete();
											MediaScannerConnection.scanFile(getActivity(), new String[] { fileAvatar.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
												public void onScanCompleted(String path, Uri uri) {
													Log.i("ExternalStorage", "Scanned " + path + ":");
													Log.i("ExternalStorage", "-> uri=" + uri);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									}
								}
							}
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}

						@Override
						public void OnCancelClick() {
						}

						@Override
						public void OnButtonNegativeClick() {
							// No resumes the paused upload and closes the dialog.
							mFeedAdapter.resumeUpload();
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					});
					mInfoDialog.show(getActivity().getSupportFragmentManager(), "RequestCancelUpload");
				} else {
					// after upload, refresh data
					if (mFeedAdapter.isFinishedUpload()) {
						String imagePath = msg.getData().getString("imagePath");
						if (!TextUtils.isEmpty(imagePath)) {
							for (Iterator<Image> it = mList.iterator(); it.hasNext();) {
								Image image = it.next();
								if (image.authorAvatar.equals(imagePath)) {
									it.remove();
									break;
								}
							}

							if (BravaRelApplication.uploadingResultPhoto != null) {
								BravaRelApplication.uploadingResultPhoto.recycle();
								BravaRelApplication.uploadingResultPhoto = null;
							}
						}
						if (mInfoDialog != null) {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					}
				}

				// Runs after either branch, so the list is reloaded right away, even while the
				// cancel dialog is still waiting for an answer.
				mList.clear();
				mAdapter.mReloading = true;
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				new LoadFeedImages(mAdapter).execute(0, MAX_REQUEST);
			} else if (msg.what == -1) {
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		}
	};
}
