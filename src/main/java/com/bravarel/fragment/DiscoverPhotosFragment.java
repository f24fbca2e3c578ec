/*
 * Shows popular images in a grid and opens the detail screen when one is tapped. refresh clears
 * the list and starts a LoadPopularImages task, whose result refills the same list the adapter was
 * built on. onPause cancels a running task. The list lives in a field that is kept when the view
 * is re-created. onResume calls MainActivity.refresh with true first only while the list is empty,
 * and each finished load calls it with false first.
 */
package com.bravarel.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.ImageGridAdapter;
import com.bravarel.adapter.ImageGridAdapter.OnActionImageGridAdapterListener;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

public class DiscoverPhotosFragment extends Fragment implements OnActionImageGridAdapterListener {

	public static final String TAG = DiscoverPhotosFragment.class.getName();

	private View mProgressView;
	private GridView mGridView;
	private ImageGridAdapter mAdapter;
	
	private LoadPopularImages mPopularTask;
	private ArrayList<Image> mImageList;
	
	public static final DiscoverPhotosFragment newInstance(){
		DiscoverPhotosFragment fragment = new DiscoverPhotosFragment();
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mImageList == null || mImageList.size() == 0)
			((MainActivity)getActivity()).refresh(true, true);
		else
			((MainActivity)getActivity()).refresh(false, true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mPopularTask != null){
			mPopularTask.cancel(true);
			mPopularTask = null;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.discover_photos_content, container, false);
    	
    	mGridView = (GridView) view.findViewById(R.id.grid_view);
    	mProgressView = view.findViewById(R.id.progress_view);
    	
    	// The list is reused when it exists, so images loaded before the view was destroyed come
    	// back without a new request.
    	if(mImageList == null)
    		mImageList = new ArrayList<Image>();
    	
    	mAdapter = new ImageGridAdapter(getActivity(), mImageList, this);
    	mGridView.setAdapter(mAdapter);
    	
    	return view;
    }

	public void refresh() {
    	
		// The adapter holds this same list, so clearing it empties the adapter's data before the
		// new load starts.
		if(mImageList != null)
			mImageList.clear();
		
		mPopularTask = new LoadPopularImages();
		mPopularTask.execute();
    }

	/**
	 * When images are present a fresh adapter is set; when there are none a new load starts.
	 */
	public void updateUI(){
		if(mImageList != null && mImageList.size() > 0){
			mAdapter = new ImageGridAdapter(getActivity(), mImageList, this);
			mGridView.setAdapter(mAdapter);
		} else{
			refresh();
		}
	}
	


	@Override
	public void OnTapImageClick(Image image, int position) {
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("image", image);
		// The whole list and the tapped position go along with the image, and the result comes
		// back to the activity under RESULT_DETAILS.
		intent.putExtra("list", mImageList);
		intent.putExtra("position", position);
		
		intent.putExtra("action", 206);
		intent.putExtra("btn_back_caption", "Discover");
		getActivity().startActivityForResult(intent, BravaRelApplication.RESULT_DETAILS);  
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	

	
	public class LoadPopularImages extends AsyncTask<Void, Void, ArrayList<Image>> {

		@Override
		protected void onPreExecute() {
			if(mProgressView != null)
				mProgressView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Image> doInBackground(Void... params) {
			
			ArrayList<Image> images = null;
			try {
				// Any failure is printed and the method returns null.
				RequestExecuter exec = new RequestExecuter(getActivity());
				images = exec.getPopularImages();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return images;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> imageList) {
			super.onPostExecute(imageList);
			
			// On null the list stays as refresh left it and the adapter is not notified, but the
			// main activity refresh and hiding the progress view still run. A cancelled task never
			// reaches this point, because AsyncTask calls onCancelled instead.
			if(imageList != null){
				mImageList.clear();
				mImageList.addAll(imageList);
				
				mAdapter.notifyDataSetChanged();
			}
			((MainActivity)getActivity()).refresh(false, true);
			if(mProgressView != null)
				mProgressView.setVisibility(View.GONE);
		}
	}

}
