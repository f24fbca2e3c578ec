/*
 * Shows an album's images in a paged grid and lets the host add or remove images. ImageGridAdapter
 * is wrapped in an EndlessAdapter whose cacheInBackground starts a LoadPhotosTask for the next
 * page of MAX_REQUEST images; the task appends results to mImageList through onItemsReady and
 * raises MAX_LIMIT so the next page can be requested. setData must supply the album before the
 * grid starts loading, because every task and tap reads mAlbum.albumId. onPause cancels running
 * tasks and, if a page load was cut short, sets mPageLoadPending; onResume and connectivity
 * broadcasts restart it from the current list size. Add and remove tasks report to the server,
 * then empty the list and reload it from offset 0.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.DetailActivity;
import com.bravarel.adapter.ImageGridAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IItemsReadyListener;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumImagesContentFragment extends Fragment implements
		ImageGridAdapter.OnActionImageGridAdapterListener {
	
	/**
	 * Page size for every request; a page shorter than this is treated as the last one.
	 */
	public static final int MAX_REQUEST = 36;
	public static final String TAG = AlbumImagesContentFragment.class.getName();

	private Album mAlbum;
	private ArrayList<Image> mImageList;
	private GridView mGridView;
	private LoadPhotosTask mLoadPhotosTask;
	private ImageGridAdapter mAdapter;
	private PhotosEndlessAdapter mPhotosEndlessAdapter;
	private RemoveImagesTask mRemoveImagesTask;
	private AddImagesTask mAddImagesTask;
	/**
	 * Cap on the wrapped adapter's count below which another page may be requested. It is static,
	 * so all instances share it. After each successful load it becomes list size + MAX_REQUEST +
	 * 1; for example, after the first 36 images it is 73.
	 */
	public static int MAX_LIMIT = MAX_REQUEST;
	private InfoDialog mResultDialog = null;
	private boolean mIsEditMode = false;
	/**
	 * Set when a page could not be requested because the device was offline, or when onPause
	 * interrupted an unfinished load. It is cleared when resumePendingPageLoad restarts the load
	 * or when a new view is created.
	 */
	private boolean mPageLoadPending = false;

	/**
	 * Any connectivity broadcast triggers a retry; resumePendingPageLoad itself checks that a
	 * connection exists and that a load is pending.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resumePendingPageLoad();
		}
	};
	
	OnActionAlbumsListener mListener;

	public static final AlbumImagesContentFragment newInstance() {
		AlbumImagesContentFragment fragment = new AlbumImagesContentFragment();
		return fragment;
	}

	/**
	 * Must run before the view starts paging; mAlbum is read by LoadPhotosTask, by the add and
	 * remove tasks, and by taps.
	 */
	public void setData(Intent intent) {
		mAlbum = intent.getParcelableExtra("album");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnActionAlbumsListener; otherwise the
			// ClassCastException is rethrown with a message.
			mListener = (OnActionAlbumsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionAlbumsHeaderListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// fragment is resumed.
		getActivity().registerReceiver(mConnectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		resumePendingPageLoad();
	}

	/**
	 * Restarts at offset mImageList.size(), so images already shown are not fetched again. It
	 * needs the endless adapter to exist, which means onCreateView must have run.
	 */
	private void resumePendingPageLoad() {
		if (mPageLoadPending && mPhotosEndlessAdapter != null
				&& ConnectionDetector.isConnectingToInternet(getActivity())) {
			mPageLoadPending = false;
			mLoadPhotosTask = new LoadPhotosTask(mAlbum.albumId,
					mImageList.size(), MAX_REQUEST, mPhotosEndlessAdapter);
			mLoadPhotosTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mConnectivityReceiver);

		if (mLoadPhotosTask != null) {
			// Only an unfinished task leaves a page owed. A cancelled AsyncTask never reaches
			// onPostExecute, so its page would otherwise never be appended.
			if (mLoadPhotosTask.getStatus() != AsyncTask.Status.FINISHED) {
				mPageLoadPending = true;
			}
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
		}

		if (mRemoveImagesTask != null) {
			mRemoveImagesTask.cancel(true);
			mRemoveImagesTask = null;
		}

		if (mAddImagesTask != null) {
			mAddImagesTask.cancel(true);
			mAddImagesTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_album_images,
				container, false);

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		// The same list object is reused and emptied, because both adapters hold a reference to
		// it. Any pending flag is dropped because the fresh endless adapter requests the first
		// page itself.
		if (mImageList == null) {
			mImageList = new ArrayList<Image>();
		} else {
			mImageList.clear();
		}
		mPageLoadPending = false;

		mAdapter = new ImageGridAdapter(getActivity(), mImageList, this);

		mPhotosEndlessAdapter = new PhotosEndlessAdapter(mAdapter, mImageList);
		// With this off, cacheInBackground is called on the main thread; it only starts
		// LoadPhotosTask, which does the network work.
		mPhotosEndlessAdapter.setRunInBackground(false);
		mGridView.setAdapter(mPhotosEndlessAdapter);

		return view;
	}

	/**
	 * Outside edit mode every selection is cleared, and then the grid is redrawn.
	 */
	public void refresh() {
		if (mImageList != null) {
			if (!mIsEditMode) {
				for (Image localImage : mImageList) {
					if (localImage.isSelectedState()) {
						localImage.setState(false);
					}
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Drives paging. cacheInBackground decides whether to start a request, and onItemsReady
	 * receives the page. appendCachedData is empty because pages are added straight into the
	 * shared mImageList.
	 */
	class PhotosEndlessAdapter extends EndlessAdapter implements
			IItemsReadyListener {

		/**
		 * Whether another page is expected; cacheInBackground returns it to keep or drop the
		 * loading row.
		 */
		public boolean hasMoreData = true;

		private View mProgress;
		private ArrayList<Image> data;

		public PhotosEndlessAdapter(ImageGridAdapter photosAdapter,
				ArrayList<Image> array) {
			super(photosAdapter);
			data = array;
		}

		public void hideProgress(){
			mProgress.setVisibility(View.GONE);
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.frame_grid_loading_view, null);
			return mProgress;
		}

		@Override
		public void onItemsReady(ArrayList<Image> data) {
			// A non-empty page is appended, and onDataReady tells the EndlessAdapter the page has
			// arrived. A short page, for example 20 of 36, ends paging. A null or empty page ends
			// paging and hides the loading row.
			if (data != null && data.size() != 0) {
				hasMoreData = true;
				if (mProgress == null) {
					mProgress = LayoutInflater.from(
							mGridView.getContext()).inflate(
							R.layout.frame_grid_loading_view, null);

				}
				mProgress.setVisibility(View.VISIBLE);
				mImageList.addAll(data);
				mPhotosEndlessAdapter.onDataReady();
				if (data != null && data.size() < MAX_REQUEST) {
					hasMoreData = false;
				}
			} else {
				hasMoreData = false;
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
			}
		}

		@Override
		protected void appendCachedData() {

		}

		@Override
		protected boolean cacheInBackground() {
			// A request is made only while the count is below MAX_LIMIT. For example, with 36
			// loaded and MAX_LIMIT at 73, the next page is requested from offset 36, which is
			// data.size().
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
				// When offline no task starts, and the page is loaded once the connection
				// returns.
				if (ConnectionDetector
						.isConnectingToInternet(getActivity())) {
					mLoadPhotosTask = new LoadPhotosTask(mAlbum.albumId,
							data.size(), MAX_REQUEST, this);
					mLoadPhotosTask.execute();
				} else {
					mPageLoadPending = true;
				}
			} else {
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}
			// True keeps the loading row and false removes it. When offline, hasMoreData stays
			// true, so the row remains while the load waits for a connection.
			return hasMoreData;
		}
	}

	/**
	 * Fetches one page. loadImagesAlbum fills mImages and returns the raw response, which is
	 * checked here only for its status.
	 */
	public class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<Image>> {

		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";

		private String mErrorMessage;
		private int mLimit;
		private int mOffset;
		private int mAlbumId;
		private ArrayList<Image> mImages;
		private IItemsReadyListener mListener = null;

		public LoadPhotosTask(int id, int offset, int limit,
				IItemsReadyListener listener) {
			mOffset = offset;
			mLimit = limit;
			mAlbumId = id;
			mImages = new ArrayList<Image>();
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Image> doInBackground(Void... params) {
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				String response = executer.loadImagesAlbum(mAlbumId,
						mOffset, mLimit, mImages);
				JSONObject json = new JSONObject(response);
				// For a non-success status, the first entry of "errors" becomes the message, and
				// onPostExecute then discards mImages. If "errors" is empty, no message is set and
				// mImages is passed on as usual.
				if (!json.getString("status").equals("success")) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
				}

			} catch (Exception e) {
				// Any failure, including unparsable JSON, returns null without appending, and its
				// message is shown like a server error.
				e.printStackTrace();
				mErrorMessage = e.getLocalizedMessage();
				return null;
			}
			return mImages;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> result) {
			super.onPostExecute(result);
			// On error the listener gets null, which ends paging; MAX_LIMIT stays unchanged.
			if (mErrorMessage != null) {
				showErrorDialog(mErrorMessage);
				mListener.onItemsReady(null);
			} else {
				if (result != null) {
					mListener.onItemsReady(result);
					mPhotosEndlessAdapter.notifyDataSetChanged();
				} else {
					mListener.onItemsReady(null);
				}
				// Raises the cap one page above the current count; for example, 72 images give
				// 109.
				MAX_LIMIT = mImageList.size() + MAX_REQUEST + 1;

				refresh();
			}

		}
	}

	private void showErrorDialog(String message) {
		// Only the close button, passed as the negative caption, dismisses the dialog; no positive
		// caption is given.
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
				getActivity().getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnCancelClick() {
					}

					@Override
					public void OnButtonPositiveClick(String result) {
					}

					@Override
					public void OnButtonNegativeClick() {
						mResultDialog.dismiss();
						mResultDialog = null;
					}
				});
		mResultDialog
				.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}

	public void setEditMode(boolean isActivated){
		mIsEditMode = isActivated;
	}
	
	/**
	 * Acts only in edit mode. After confirmation it collects the ids of every selected image and
	 * starts RemoveImagesTask.
	 */
	public void removeSelectedImages() {
		if (mIsEditMode) {
			mResultDialog = InfoDialog.newInstance(R.layout.dialog_request,
					"Are you sure you want to remove selected images?",
					getActivity().getString(R.string.report_cancel),
					getActivity().getString(R.string.profile_yes),
					new InfoDialog.OnDialogClickListener() {

						@Override
						public void OnCancelClick() {

						}

						@Override
						public void OnButtonPositiveClick(
								String result) {
							try {
								ArrayList<Long> imagesIds = new ArrayList<Long>();
								for (Image localImage : mImageList) {
									if (localImage.isSelectedState()) {
										imagesIds.add(Long.valueOf(localImage.id));
									}
								}
								mRemoveImagesTask = new RemoveImagesTask(getActivity(), mAlbum.albumId,
										imagesIds);
								mRemoveImagesTask.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}

							mResultDialog.dismiss();
							mResultDialog = null;
						}

						@Override
						public void OnButtonNegativeClick() {
							mResultDialog.dismiss();
							mResultDialog = null;
						}
					});
			mResultDialog.show(getActivity().getSupportFragmentManager(),
					"RemoveImages");
		}
	}

	public void addSelectedImages(ArrayList<Image> images) {
		// A null or empty selection sends no request.
		if (images == null || images.size() == 0) {
			return;
		}
		mAddImagesTask = new AddImagesTask(getActivity(), mAlbum.albumId, images);
		mAddImagesTask.execute();
	}

	/**
	 * Sends the chosen image ids to the album. On success it adopts the returned album if present,
	 * then rebuilds both adapters over an emptied list so paging restarts from offset 0.
	 */
	public class AddImagesTask extends AbstractRequestTask {

		private int mAlbumId = 0;
		private ArrayList<Long> mIds;

		public AddImagesTask(FragmentActivity activity, int albumId, ArrayList<Image> imageList) {
			super(activity);
			mAlbumId = albumId;
			mIds = new ArrayList<Long>();
			for (Image image : imageList) {
				mIds.add(Long.valueOf(image.id));
			}
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Adding...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.addImagesToAlbum(mAlbumId, mIds);
		}

		@Override
		public void OnRequestSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("album")) {
					// The parsed album is written to a Parcel and read back through Album.CREATOR;
					// the result replaces mAlbum.
					Album album = new Album(json.getJSONObject("album"));
					if (album != null) {
						Parcel in = Parcel.obtain();
						album.writeToParcel(in, 0);
						in.setDataPosition(0);
						mAlbum = Album.CREATOR.createFromParcel(in);
						in.recycle();
					}
				}

				if (mImageList == null) {
					mImageList = new ArrayList<Image>();
				} else {
					mImageList.clear();
				}
				// Fresh adapters, rather than the old ones, start with hasMoreData true, so the
				// grid pages again from an empty list. MAX_LIMIT keeps its last value here.
				mAdapter = new ImageGridAdapter(getActivity(), mImageList,
						AlbumImagesContentFragment.this);
				mPhotosEndlessAdapter = new PhotosEndlessAdapter(mAdapter,
						mImageList);
				mPhotosEndlessAdapter.setRunInBackground(false);
				mGridView.setAdapter(mPhotosEndlessAdapter);

				// Both flags are false; OnTapImageClick passes true as the first flag only when at
				// least one image is selected.
				mListener.OnRefreshAlbumImages(false, false);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestError(String errorMessage) {
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String e) {
			showErrorDialog(mErrorMessage);
		}
	}

	/**
	 * Removes the given ids from the album. On success it adopts the returned album, empties the
	 * list, and reloads the first page into the existing endless adapter.
	 */
	public class RemoveImagesTask extends AbstractRequestTask {

		private int mAlbumId = 0;
		private ArrayList<Long> mIds;

		public RemoveImagesTask(FragmentActivity activity, int albumId, ArrayList<Long> imageList) {
			super(activity);
			mAlbumId = albumId;
			mIds = new ArrayList<Long>();
			mIds.addAll(imageList);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Removing...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.removeImagesFromAlbum(mAlbumId, mIds);
		}

		@Override
		public void OnRequestSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("album")) {
					Album album = new Album(json.getJSONObject("album"));
					if (album != null) {
						Parcel in = Parcel.obtain();
						album.writeToParcel(in, 0);
						in.setDataPosition(0);
						mAlbum = Album.CREATOR.createFromParcel(in);
						in.recycle();
					}
				}
				if (mImageList != null) {
					mImageList.clear();
				}
				// Resets the cap to one page (MAX_REQUEST) and reloads from offset 0 into the
				// current endless adapter.
				MAX_LIMIT = MAX_REQUEST;
				mLoadPhotosTask = new LoadPhotosTask(mAlbum.albumId, 0, MAX_REQUEST,
						mPhotosEndlessAdapter);
				mLoadPhotosTask.execute();

				mListener.OnRefreshAlbumImages(false, false);

			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		@Override
		public void OnRequestError(String errorMessage) {
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String e) {
			showErrorDialog(mErrorMessage);
		}
	}
	
	@Override
	public void OnTapImageClick(Image image, int position) {
		if (mIsEditMode) {
			int count = 0;
			for (Image localImage : mImageList) {
				if (localImage.id == image.id) {
					if (localImage.isSelectedState()) {
						localImage.setState(false);
					} else {
						localImage.setState(true);
					}
				}
				if (localImage.isSelectedState()) {
					count++;
				}
			}
			if (count > 0) {
				mListener.OnRefreshAlbumImages(true, true);
			} else {
				mListener.OnRefreshAlbumImages(false, true);
			}
		} else {
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("image", image);
			intent.putExtra("list", mImageList);
			intent.putExtra("position", position);
			intent.putExtra("action", 211);
			intent.putExtra("userId", mAlbum.albumId);
			intent.putExtra("btn_back_caption", mAlbum.title);
			getActivity().startActivityForResult(intent, BravaRelApplication.RESULT_DETAILS);
			getActivity().overridePendingTransition(R.animator.slide_in_right,
					R.animator.slide_out_left);
		}
	}
}
