/*
 * Shows an album's images in a grid that loads more pages as the user scrolls, and tracks which
 * images are selected or which one is picked as a cover. PhotosEndlessAdapter wraps
 * ImageGridAdapter; when it asks for more rows, it starts a LoadPhotosTask that fetches the next
 * page over the network. The task's result goes back through onItemsReady, which appends the
 * images to the shared mImageList. setData must run before the grid loads, because the loader
 * reads mAlbum and the mode flag.
 */
package com.bravarel.fragment.albums;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.ChoosePhotoActivity;
import com.bravarel.adapter.ImageGridAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IItemsReadyListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoosePhotoContentFragment extends Fragment implements ImageGridAdapter.OnActionImageGridAdapterListener{

public static final String TAG = ChoosePhotoContentFragment.class.getName();
	
	
	private GridView mGridView;
	private InfoDialog mResultDialog = null;
	
	private ArrayList<Image> mImageList;
	private ImageGridAdapter mAdapter;
	private Album mAlbum;
	
	private PhotosEndlessAdapter mPhotosEndlessAdapter;
	private LoadPhotosTask mLoadPhotosTask;
	/**
	 * Page size for each request; a page with fewer images than this ends the scrolling.
	 */
	public static final  int MAX_REQUEST = 36;
	/**
	 * Count ceiling checked before each load. It starts at one page and is raised after each load:
	 * with 36 images loaded it becomes 36+36+1 = 73, so the next load is allowed.
	 */
	public static int MAX_LIMIT = MAX_REQUEST;
	
	private boolean isChooseCoverMode = false;
	private boolean mLoadCancelled = false;
	
	public static final ChoosePhotoContentFragment newInstance(){
		ChoosePhotoContentFragment f = new ChoosePhotoContentFragment();
		return f;
	}
	

	/**
	 * Reads the album and the mode; cover mode changes both the endpoint the loader calls and what
	 * a tap does.
	 */
	public void setData(Intent intent)
	{
		mAlbum= intent.getParcelableExtra("album");
		isChooseCoverMode = intent.getBooleanExtra("isChooseCoverMode", false);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// A load cut short by onPause is resumed here by telling the endless adapter its pending
		// load is done, so it can ask again.
		if(mLoadCancelled && mPhotosEndlessAdapter != null){
			mLoadCancelled = false;
			mPhotosEndlessAdapter.onDataReady();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the running task stops its result from touching a paused fragment; the flag
		// lets onResume restart loading.
		if(mLoadPhotosTask != null){
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
			mLoadCancelled = true;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.work_content_album_images, container, false);
			
		mGridView = (GridView)view.findViewById(R.id.grid_view);
		// The list is cleared rather than replaced, so that a recreated view starts again from
		// offset 0. The list's size is used as the request offset.
		if(mImageList == null){
			mImageList = new ArrayList<Image>();
		}else{
			mImageList.clear();
		}
			
        mAdapter = new ImageGridAdapter( getActivity(), mImageList, this);
        // Wrap the photo list with endless scrolling 
        mPhotosEndlessAdapter = new PhotosEndlessAdapter(mAdapter, mImageList);
        // With background caching off, cacheInBackground runs on the UI thread and does its own
        // asynchronous work through LoadPhotosTask.
        mPhotosEndlessAdapter.setRunInBackground(false);
        mGridView.setAdapter(mPhotosEndlessAdapter);
		return view;
	}
	
	public void refresh() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds a new list holding only the images currently marked selected, in grid order.
	 */
	public ArrayList<Image> getSelectedImages(){
		ArrayList<Image> result = new ArrayList<Image>();
		for(Image localImage : mImageList){
			if(localImage.isSelectedState())
				result.add(localImage);
		}
		return result;
	}
		
	// /////////////////////////////
	
	private void showErrorDialog(String message)
	{
		mResultDialog =  InfoDialog.newInstance( R.layout.dialog_info, 
										 message,
										 getActivity().getString(R.string.report_close), 
										 null,
										 new InfoDialog.OnDialogClickListener() {
											
											@Override
											public void OnButtonPositiveClick(String message) {
											}
											
											// The close button is wired as the negative button, so
											// only that one dismisses the dialog.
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
	
	@Override
	public void OnTapImageClick(Image image, int position) {
		// In cover mode a tap picks the cover; otherwise it toggles selection
		if(!isChooseCoverMode){
			int selectedCount = 0;
			for(Image localImage : mImageList){
				if(localImage.id == image.id){
					if(localImage.isSelectedState())
						localImage.setState(false);
					else
						localImage.setState(true);
				}
				if(localImage.isSelectedState())
					selectedCount++;
			}
			if(selectedCount > 0){
				((ChoosePhotoActivity)getActivity()).refreshChoosePhotos(true);
				return;
			}
			((ChoosePhotoActivity)getActivity()).refreshChoosePhotos(false);
			return;
		}
		((ChoosePhotoActivity)getActivity()).refreshAlbumCover(image);
	}
	
	public class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<Image>>{

		private ArrayList<Image> mImages;
		private IItemsReadyListener mListener;
		private int mAlbumId;
		private String mErrorMessage;
		private int mOffset;
		private int mLimit;
		
		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";
		

		public LoadPhotosTask(int albumId,int offset,int limit,IItemsReadyListener listener ){
			mOffset = offset;
			mLimit = limit;
			mAlbumId = albumId;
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
				String results;
				if(isChooseCoverMode)
					results = executer.loadImagesAlbum(mAlbumId, mOffset, mLimit, mImages);
				else
					results = executer.loadImagesNoInAlbum(mAlbumId, mOffset, mLimit, mImages);
				
				JSONObject jsonObj;
				
				jsonObj = new JSONObject(results);
				
				String status = jsonObj.getString("status");
				
				if(!status.equals(STATUS_SUCCESS)){
					JSONArray errors = jsonObj.getJSONArray("errors");
					if(errors != null && errors.length() > 0)
						mErrorMessage = errors.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return mImages;
				
		}
		
		@Override
		protected void onPostExecute(ArrayList<Image> result) {
			super.onPostExecute(result);
			// On an error or a null result, the adapter gets null, which ends paging, and
			// onDataReady clears the pending state.
			if(mErrorMessage != null){
				showErrorDialog(mErrorMessage);
				mListener.onItemsReady(null);
				mPhotosEndlessAdapter.onDataReady();
			}else{
				if(result != null){
					mListener.onItemsReady(result);
					mPhotosEndlessAdapter.notifyDataSetChanged();
				}else{
					mListener.onItemsReady(null);
					mPhotosEndlessAdapter.onDataReady();
				}
				// The limit is raised only when no error message was recorded.
				MAX_LIMIT = mImageList.size()+MAX_REQUEST+1;
				
			}
		}  
		
	}
	
	class PhotosEndlessAdapter extends EndlessAdapter implements IItemsReadyListener{
		private View mProgress;
		public  boolean hasMoreData = true;
		private ArrayList<Image> data;	
		
		
		public PhotosEndlessAdapter(ImageGridAdapter photosAdapter, ArrayList<Image> array) {
			super(photosAdapter);
			this.data = array;
		}
		
		public void hideProgress()
		{
			mProgress.setVisibility(View.GONE);
		}
		
	    @Override
	    protected View getPendingView(ViewGroup parent) {
	    	// The loading view is kept so that later load results can show or hide it.
	    	mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_grid_loading_view, null);
	    	return mProgress;
	    }
	    

		@Override
		public void onItemsReady(ArrayList<Image> items) {
			// A non-empty page is appended to the shared list and marked ready. A page shorter
			// than MAX_REQUEST (e.g. 20 of 36) means the album is exhausted.
			if(items!= null && items.size() != 0)
			{
				hasMoreData = true;
				if(mProgress == null){
					mProgress = LayoutInflater.from(mGridView.getContext()).inflate(R.layout.frame_grid_loading_view, null);
				}
				
				mProgress.setVisibility(View.VISIBLE);
				
				mImageList.addAll(items);
				
				mPhotosEndlessAdapter.onDataReady();
				
				if(items != null &&  items.size()< MAX_REQUEST)
					hasMoreData = false;			
			}else{
				hasMoreData = false;
				if(mProgress != null){
					mProgress.setVisibility(View.GONE);
				}
			}
				
		}
		



		@Override
		protected boolean cacheInBackground() {
		    // When offline, no task starts and the loading view goes.
		    if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
		    	if (ConnectionDetector.isConnectingToInternet(getActivity())) {
		    		mLoadPhotosTask = new LoadPhotosTask( mAlbum.albumId,
							data.size(), MAX_REQUEST, PhotosEndlessAdapter.this);
					mLoadPhotosTask.execute();
		    	} else {
		    		mProgress.setVisibility(View.GONE);
		    		return false;
		    	}
			}
		    else
		    {
		    	if(mProgress != null)
		    		mProgress.setVisibility(View.GONE);
		    	hasMoreData = false;
		    }
		
		    return(hasMoreData);
		}


		@Override
		protected void appendCachedData() {
		}
	}

 
}
