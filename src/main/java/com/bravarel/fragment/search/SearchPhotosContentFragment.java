/*
 * Runs photo searches typed into a text field and shows the results in a grid that loads further
 * pages as the user scrolls. Pressing the search key stores the query, cancels any running load,
 * clears the shared image list and puts a fresh PhotosEndlessAdapter on the grid. That adapter
 * starts a LoadPhotosTask for a page, and the task hands the images back through onItemsReady,
 * which appends them to the list and asks for the next page. The static MAX_LIMIT caps how many
 * items the adapter will request and is raised after every successful page. onPause cancels an
 * unfinished task and onResume requests that page again.
 */
package com.bravarel.fragment.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.ImageGridAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IItemsReadyListener;
import com.bravarel.pojo.Image;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPhotosContentFragment extends Fragment implements ImageGridAdapter.OnActionImageGridAdapterListener
{
	public final static String TAG = SearchPhotosContentFragment.class.getName();
	private GridView mGridView;
	private EditText mSearchText;
	private String mQuery;

	private ArrayList<Image> mImageList;
	private ImageGridAdapter mAdapter;
	/**
	 * MAX_REQUEST is the page size sent with every request. MAX_LIMIT starts at one page and is
	 * shared by all instances of this class.
	 */
	public static final int MAX_REQUEST = 36;
	public static int MAX_LIMIT = MAX_REQUEST;

	private PhotosEndlessAdapter mPhotosEndlessAdapter;
	private LoadPhotosTask mLoadPhotosTask;
	/**
	 * Set by onPause only when the task had not yet finished, so that onResume knows a page
	 * request was dropped midway.
	 */
	private boolean mLoadCancelled;

	public static final SearchPhotosContentFragment newInstance()
	{
		SearchPhotosContentFragment f = new SearchPhotosContentFragment();
		return f;
	}

	public void setData(Intent data)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// On return, a stored query is put back into an empty field, and with no query any
		// leftover text is cleared.
		if (mQuery != null && !TextUtils.isEmpty(mQuery))
		{
			if (mSearchText != null && mSearchText.getText().toString().isEmpty())
			{
				mSearchText.setText(mQuery);
			}
		}
		else
		{
			if (mSearchText != null && !mSearchText.getText().toString().isEmpty() && mSearchText.length() > 0)
			{
				TextKeyListener.clear(mSearchText.getText());
			}
		}

		// A page load cut short by onPause is requested again.
		if (mLoadCancelled && mPhotosEndlessAdapter != null)
		{
			mLoadCancelled = false;
			mPhotosEndlessAdapter.onDataReady();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// hide keyboard
		hideSoftKeybord();

		// cancel(true) may interrupt the running request. Dropping the reference makes
		// cacheInBackground build a new task next time.
		if (mLoadPhotosTask != null)
		{
			if (mLoadPhotosTask.getStatus() != AsyncTask.Status.FINISHED)
				mLoadCancelled = true;
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.work_content_search_photos, container, false);

		mGridView = (GridView) v.findViewById(R.id.grid_view);
		mSearchText = (EditText) v.findViewById(R.id.tvSearch);
		mSearchText.setCursorVisible(true);
		mSearchText.setFocusable(true);
		mSearchText.setFocusableInTouchMode(true);
		mSearchText.requestFocus();
		// Focus and keyboard are requested through post so they run once the view is attached, not
		// during onCreateView.
		mSearchText.post(new Runnable()
		{

			@Override
			public void run()
			{
				mSearchText.requestFocusFromTouch();
				showSoftKeybord();
			}
		});
		if (mSearchText != null && !mSearchText.getText().toString().isEmpty() && mSearchText.length() > 0)
		{
			TextKeyListener.clear(mSearchText.getText());
		}
		// A fresh view starts with no query, so onResume clears the field instead of restoring old
		// text.
		mQuery = null;

		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// An empty field starts no search, but the keyboard is still hidden and the
					// action still counts as handled.
					if (!mSearchText.getText().toString().isEmpty())
					{
						mQuery = mSearchText.getText().toString();
						// A cancelled AsyncTask skips onPostExecute, so the old query's late reply
						// cannot append to the cleared list.
						if (mLoadPhotosTask != null)
						{
							mLoadPhotosTask.cancel(true);
							mLoadPhotosTask = null;
						}
						mLoadCancelled = false;
						// clear list
						if (mImageList == null)
						{
							mImageList = new ArrayList<Image>();
						}
						else
						{
							mImageList.clear();
						}
						// The grid adapter and the endless wrapper share mImageList, so appending
						// to that list is what adds cells.
						mAdapter = new ImageGridAdapter(getActivity(), mImageList, SearchPhotosContentFragment.this);
						mPhotosEndlessAdapter = new PhotosEndlessAdapter(mAdapter, mImageList);

						// cacheInBackground is run on the calling thread, where it only starts a
						// LoadPhotosTask, so it does not itself block.
						mPhotosEndlessAdapter.setRunInBackground(false);
						mGridView.setAdapter(mPhotosEndlessAdapter);

					}
					// hide keyboard
					hideSoftKeybord();

					handled = true;
				}
				return handled;
			}
		});

		mSearchText.clearFocus();

		// init
		if (mImageList == null)
		{
			mImageList = new ArrayList<Image>();
		}
		else
		{
			mImageList.clear();
		}

		// adapter for gridview
		mAdapter = new ImageGridAdapter(getActivity(), mImageList, this);

		return v;
	}

	public void hideSoftKeybord()
	{
		// Needs the fragment attached and onCreateView done, since it reads the window token of
		// mSearchText.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	public void showSoftKeybord()
	{
		if (mSearchText != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void refresh()
	{
	}

	private InfoDialog mResultDialog = null;

	/**
	 * Only the close button acts: it dismisses the dialog and clears the reference.
	 */
	private void showErrorDialog(String message)
	{
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
				getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener()
				{

					@Override
					public void OnButtonPositiveClick(String input)
					{
					}

					@Override
					public void OnButtonNegativeClick()
					{

						mResultDialog.dismiss();
						mResultDialog = null;
					}

					@Override
					public void OnCancelClick()
					{

					}
				});
		mResultDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}

	/**
	 * Wraps the grid adapter and adds a loading cell at the end. The library calls
	 * cacheInBackground when that cell is reached, and onDataReady tells it that a page has
	 * arrived. hasMoreData turns false once a page comes back empty or MAX_LIMIT is reached.
	 */
	class PhotosEndlessAdapter extends EndlessAdapter implements IItemsReadyListener
	{
		public boolean hasMoreData = true;
		private View mProgress;
		private ArrayList<Image> data;

		public PhotosEndlessAdapter(ImageGridAdapter wrapped, ArrayList<Image> array)
		{
			super(wrapped);
			data = array;
		}

		public void hideProgress()
		{
			mProgress.setVisibility(View.GONE);
		}

		@Override
		protected View getPendingView(ViewGroup parent)
		{
			// The pending view is kept so hideProgress and onItemsReady can hide it later.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_grid_loading_view, null);
			return mProgress;
		}

		@Override
		protected boolean cacheInBackground()
		{
			// Returning true keeps the loading row and waits for onItemsReady. When offline, no
			// request is started and the loading row is dropped.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData)
			{

				if (ConnectionDetector.isConnectingToInternet(getActivity()))
				{
					// The offset is the count already loaded, so pages follow on: after two full
					// pages the request starts at 72 with limit 36.
					mLoadPhotosTask = new LoadPhotosTask(mQuery, data.size(), MAX_REQUEST, this);
					mLoadPhotosTask.execute();
				}
				else
				{
					mProgress.setVisibility(View.GONE);
					return false;
				}
			}
			else
			{
				mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}

			return hasMoreData;
		}

		@Override
		protected void appendCachedData()
		{

		}

		@Override
		public void onItemsReady(ArrayList<Image> data)
		{
			// A null or empty page ends the list. Otherwise the images go into the shared list,
			// and onDataReady shows them and lets the adapter ask again.
			if (data == null || data.size() == 0)
			{
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			}
			else
			{
				hasMoreData = true;
				if (mProgress == null)
					mProgress = LayoutInflater.from(mGridView.getContext()).inflate(R.layout.frame_grid_loading_view, null);
				mProgress.setVisibility(View.VISIBLE);
				mImageList.addAll(data);
				mPhotosEndlessAdapter.onDataReady();
			}
		}
	}

	@Override
	public void OnTapImageClick(Image image, int index)
	{
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("image", image);
		// The whole result list, the tapped index and the query are sent along with the tapped
		// image.
		intent.putExtra("list", mImageList);
		intent.putExtra("position", index);
		intent.putExtra("querry", mQuery);
		intent.putExtra("action", 210);
		intent.putExtra("btn_back_caption", mQuery);
		getActivity().startActivityForResult(intent, BravaRelApplication.RESULT_DETAILS);
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	/**
	 * Fetches one page off the main thread. The request fills mImages, and the reply text is read
	 * only for its status and errors.
	 */
	public class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<Image>>
	{
		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";

		private String mQuery;
		private ArrayList<Image> mImages;
		private IItemsReadyListener mListener;
		private int mOffset;
		private String mErrorMessage;
		private int mLimit;

		public LoadPhotosTask(String query, int offset, int limit, IItemsReadyListener listener)
		{
			super();
			mOffset = offset;
			mLimit = limit;

			mQuery = query;
			mImages = new ArrayList<Image>();
			mListener = listener;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Image> doInBackground(Void... params)
		{
			try
			{
				RequestExecuter executer = new RequestExecuter(getActivity());
				// mImages is passed in to be filled and is returned as the result.
				String response = executer.searchImages(mQuery, mOffset, mLimit, mImages);

				if (response != null)
				{
					JSONObject json = new JSONObject(response);
					// A non-success status keeps the first error text. A reply without an "errors"
					// array makes getJSONArray throw, which lands in the catch with the generic
					// message.
					if (!json.getString("status").equals(STATUS_SUCCESS))
					{
						JSONArray errors = json.getJSONArray("errors");
						if (errors != null && errors.length() > 0)
						{
							mErrorMessage = errors.getString(0);
						}
					}

				}
				else
				{
					mErrorMessage = "Unable to search";
				}
			}
			catch (Exception e)
			{
				mErrorMessage = "Unable to search";
				e.printStackTrace();
				return null;
			}

			// mImages is returned even when an error was recorded. onPostExecute checks
			// mErrorMessage first, so those images are never appended.
			return mImages;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> result)
		{
			super.onPostExecute(result);

			// An error shows the dialog and skips both the MAX_LIMIT update and the activity
			// callback.
			if (mErrorMessage != null)
			{
				showErrorDialog(mErrorMessage);
			}
			else
			{
				if (result != null)
				{
					mListener.onItemsReady(result);
					mPhotosEndlessAdapter.notifyDataSetChanged();
				}
				// Keeps the limit one page plus one above what is loaded. With 36 images it
				// becomes 73, so the next cacheInBackground sees 36 < 73 and asks again.
				SearchPhotosContentFragment.MAX_LIMIT = mImageList.size() + SearchPhotosContentFragment.MAX_REQUEST + 1;

				((MainActivity) getActivity()).searchPhotos(mQuery);
			}
		}
	}
}
