/*
 * Shows a grid of trending images, fetched off the main thread by LoadTrendingImages. The list is
 * cached in mImageList, and because the instance is retained the cache outlives view recreation.
 * onResume loads when nothing is cached and otherwise binds the cached list to the new grid.
 * onPause cancels a running fetch so the next resume decides again. Tapping an image opens the
 * detail screen with the whole list.
 */
package com.bravarel.fragment.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bravarel.activity.DetailActivity;
import com.bravarel.adapter.ImageGridAdapter;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.OnActionProfileListener;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

public class LoginContentFragment extends Content implements
		ImageGridAdapter.OnActionImageGridAdapterListener {
	public class LoadTrendingImages extends
			AsyncTask<Void, Void, ArrayList<Image>> {

		@Override
		protected void onPreExecute() {
			if (mProgressView != null) {
				mProgressView.setVisibility(View.VISIBLE);
			}

			super.onPreExecute();
		}

		@Override
		protected ArrayList<Image> doInBackground(Void... params) {
			ArrayList<Image> out = null;
			try {
				RequestExecuter requester = new RequestExecuter(getActivity());
				out = requester.getTrendingImages();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return out;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> result) {
			super.onPostExecute(result);

			// A failed fetch returns null and leaves the current grid unchanged; the progress view
			// is hidden either way.
			if (result != null) {
				mImageList = result;
				mAdapter = new ImageGridAdapter(getActivity(), result,
						LoginContentFragment.this);
				mGridView.setAdapter(mAdapter);
			}

			if (mProgressView != null) {
				mProgressView.setVisibility(View.GONE);
			}

		}

	}

	public static final String TAG = LoginContentFragment.class.getName();
	private ImageGridAdapter mAdapter;
	private GridView mGridView;
	private ArrayList<Image> mImageList;
	private OnActionProfileListener mListener;
	private View mProgressView;
	private LoadTrendingImages mTrendsTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public static final LoginContentFragment newInstance(
			OnActionProfileListener actionProfileListener) {
		LoginContentFragment fragment = new LoginContentFragment();
		fragment.setActionListener(actionProfileListener);
		return fragment;
	}

	public void setActionListener(OnActionProfileListener actionProfileListener) {
		this.mListener = actionProfileListener;
	}

	public void onPause() {
		super.onPause();
		// Clearing the reference lets onResume act again, since it does nothing while mTrendsTask
		// is set.
		if (mTrendsTask != null) {
			mTrendsTask.cancel(true);
			mTrendsTask = null;
		}
	}

	public void onResume() {
		super.onResume();
		// With no fetch running, either load when no images are cached or attach the cached list
		// to the newly created grid.
		if (mTrendsTask == null) {
			if (mImageList == null || mImageList.isEmpty()) {
				refresh();
			} else {
				mAdapter = new ImageGridAdapter(getActivity(), mImageList, this);
				mGridView.setAdapter(mAdapter);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.login_content, container, false);
		mGridView = (GridView) root.findViewById(R.id.grid_view);
		mProgressView = root.findViewById(R.id.progress_view);
		return root;
	}

	@Override
	public void refresh() {
		// Emptying the cache means that if this fetch fails, the next resume after a pause finds
		// the list empty and tries again.
		if (mImageList != null && mImageList.size() > 0) {
			mImageList.clear();
		}

		mTrendsTask = new LoadTrendingImages();
		mTrendsTask.execute();

		if (mListener != null) {
			// The listener is asked to hide its login options each time a load starts, whether
			// from onResume or an outside call.
			mListener.OnHideLoginOptions();
		}
	}

	@Override
	public void OnTapImageClick(Image item, int position) {
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("image", item);
		intent.putExtra("list", mImageList);
		intent.putExtra("position", position);
		intent.putExtra("action", 212);
		intent.putExtra("btn_back_caption", "Back");
		intent.putExtra("is_auth", false);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

}
