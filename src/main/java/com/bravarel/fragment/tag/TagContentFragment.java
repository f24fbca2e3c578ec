/*
 * Shows a pull-to-refresh grid of images carrying one tag, under a header with the tag name and
 * photo count. setData must supply the tag name before onCreate, which starts LoadTagInfoTask to
 * fill mTag; when that succeeds, the header is filled, MAX_LIMIT is set to the tag's count and the
 * first page request starts. Each page comes from LoadPhotosImages and goes through
 * TagsEndlessAdapter.onItemsReady into mList, the list that both the endless adapter and the
 * wrapped TagAdapter display. onPause cancels running tasks and onResume restarts or resumes them,
 * while the refresh overloads let the host remove or replace an image and redraw.
 */
package com.bravarel.fragment.tag;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.bravarel.activity.DetailActivity;
import com.bravarel.adapter.TagAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IItemsReadyListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Tag;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagContentFragment extends Fragment implements TagAdapter.OnActionTagPhotoAdapterListener {
	
	public static final String TAG = TagContentFragment.class.getSimpleName();
	/**
	 * Page size for every image request, and also the starting paging cap until the tag's real
	 * count is known.
	 */
	public static final int MAX_REQUEST = 20;
	/**
	 * Max limit which can be loaded from server  
	 */ 
	public static int MAX_LIMIT = MAX_REQUEST;
	
	/**
	 * Runs the tag lookup; onPause nulls it only if it was still running, which makes onResume
	 * start a new one.
	 */
	private AbstractRequestTask mLoadTagInfoTask;
	
	/**
	 * Header components
	 */
	public TextView mTagNameView;
	public TextView mTagCountView;
	private PullToRefreshGridView mGridView;

	private String mTagName;

	/**
	 * Read by TagAdapter and TagsEndlessAdapter and passed to the detail screen; it survives
	 * configuration changes because the instance is retained.
	 */
	private ArrayList<Image> mList;
	private TagsEndlessAdapter mAdapter;
	
	private TagAdapter mPhotosAdapter;
	
	/**
	 * Current page request; OnRequestSuccess also checks it to learn whether a first page is
	 * already underway.
	 */
	private LoadPhotosImages mLoadIamgeTagsTask;
	/**
	 * Set by onPause when it cut short an unfinished page task, so that onResume asks for that
	 * page again.
	 */
	private boolean mLoadCancelled;
	private Tag mTag = null;

	private InfoDialog mInfoDialog = null;
	
	
	public static final TagContentFragment newInstance()
	  {
		TagContentFragment f = new TagContentFragment();
      return f;
	  }
	
	 
	 
	
	/**
	 * A null tag leaves both header views unchanged; a tag named cats with count 12 shows #cats
	 * and 12 photos.
	 */
	private void fillHeader(Tag tag) {
		if (tag != null) {
			mTagNameView.setText(String.format("#%s", tag.name));
			mTagCountView.setText(String.format("%d photos", tag.count));
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mList, mTag and the running tasks across configuration
        // changes, so this onCreate and its tag lookup run once per fragment, not on every
        // rotation.
        setRetainInstance(true);
        
        mTag = new Tag();
        
        //load Tag info
        mLoadTagInfoTask = new LoadTagInfoTask(this.getActivity());
        // mTagName must already be set by setData, and its first character is dropped, so #cats
        // sends cats; a null name throws here.
        mLoadTagInfoTask.execute(new String[] { mTagName.substring(1) }); //omit hash '#'
        
    }
	
	public void setData(Intent intent)
	{
		mTagName = intent.getStringExtra("tag_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.work_content_tag, container, false);
		
		mTagNameView = (TextView)rootView.findViewById(R.id.tag_name);
		mTagCountView = (TextView)rootView.findViewById(R.id.tag_count);
		mGridView = (PullToRefreshGridView)rootView.findViewById(R.id.list);
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				Log.e(TAG, "TagContent GridView onRefresh");
				// Pulls made before the tag info has loaded do nothing.
				if (mTag == null || !mTag.isLoaded())
					return;
				String label = "Last updated: " + DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
	                            | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A refresh restarts paging from offset 0: paging is turned back on, any page in
				// flight is cancelled and the shown items are dropped before the first page is
				// requested again.
				if (mAdapter != null)
					mAdapter.hasMoreData = true;
				if (mLoadIamgeTagsTask != null)
					mLoadIamgeTagsTask.cancel(true);
				mList.clear();
				mLoadIamgeTagsTask = new LoadPhotosImages(mAdapter, mTag.name);
				mLoadIamgeTagsTask.execute(new Integer[] { 0, MAX_REQUEST });
			}
		});
		
		// The retained instance keeps its list when the view is recreated, so only the first view
		// creation makes a new one.
		if (mList == null)
			mList = new ArrayList<Image>();
		
		mPhotosAdapter = new TagAdapter(this.getActivity(), mList, this);
		// Both adapters share mList, so an image appears in the grid once it is added to that
		// list.
		mAdapter = new TagsEndlessAdapter(mPhotosAdapter, mList);	
		// With background running off, the cwac EndlessAdapter calls cacheInBackground on the UI
		// thread and keeps its pending row until onDataReady is called, which onItemsReady does
		// once a page arrives.
		mAdapter.setRunInBackground(false);
		fillHeader(null);
		// BOTH allows pulling from the top and from the bottom, and both directions reach the same
		// onRefresh, which reloads from offset 0.
		mGridView.setMode(PullToRefreshBase.Mode.BOTH);
		mGridView.getRefreshableView().setAdapter(mAdapter);
		return rootView;
	}
	
	/**
	 * Adds endless paging on top of TagAdapter: its pending row is a loading view, and hasMoreData
	 * tells the base adapter whether to keep asking for pages.
	 */
	class TagsEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
		private View mProgress;
		/**
		 * The same list object as the fragment's mList, so its size is the offset of the next
		 * page.
		 */
		private ArrayList<Image> data;
		public boolean hasMoreData = true;
		public TagsEndlessAdapter(TagAdapter photosAdapter, ArrayList<Image> array) {
			super(photosAdapter);
			this.data = array;
		}
		
		public void hideProgress()
		{
			mProgress.setVisibility(View.GONE);
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			// The last loading row is kept so that later calls can hide it.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.frame_grid_loading_view, null);
			return mProgress;
		}
		
		@Override
		public void onItemsReady(ArrayList<Image> data) {
			// A null or empty page ends paging even below MAX_LIMIT and hides the loading row.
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

				
	            // The page is appended to the fragment's list, and onDataReady then lets the base
	            // adapter drop its pending row and redraw.
	            mList.addAll(data);
         		mAdapter.onDataReady();
			}
		}
		
		@Override
		protected boolean cacheInBackground() {
			
			
			// Paging continues while fewer than MAX_LIMIT items are shown and the last page was
			// not empty. For example, after 20 items the next request is offset 20, limit 20.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData)
        	{
				// Before the tag info loads, nothing is requested, but paging still reports true.
				// With no connection, the loading row is dropped.
				if (ConnectionDetector.isConnectingToInternet(getActivity())  && mTag != null && mTag.isLoaded())
				{
	            	mLoadIamgeTagsTask = new LoadPhotosImages(this, mTag.name);
					mLoadIamgeTagsTask.execute(new Integer[] { data.size(), MAX_REQUEST });
				}
				else if (!ConnectionDetector.isConnectingToInternet(getActivity()))
				{
					mProgress.setVisibility(View.GONE);
					return false;
				}
        	}
			else
			{
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}
			return hasMoreData;
		}
		
		
		@Override
		protected void appendCachedData() {
			// Once the wrapped adapter holds MAX_LIMIT items, for example 40 for a tag whose count
			// is 40, the loading row is hidden and paging ends.
			if (getWrappedAdapter().getCount() < MAX_LIMIT)
        	{
	        	TagAdapter a = (TagAdapter) getWrappedAdapter();
	            for (int i=0;i< data.size();i++) {
					a.add(data.get(i));
				}
        	}
			else
			{
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}
		}
	}
	@Override
    public void onResume() {
        super.onResume();
        // A null task means onPause cancelled an unfinished lookup, so the tag info is fetched
        // again.
        if (mLoadTagInfoTask == null) {
        	mLoadTagInfoTask = new LoadTagInfoTask(this.getActivity());
        	mLoadTagInfoTask.execute(new String[] { mTagName.substring(1) }); //omit hash '#'
        } else if (mLoadCancelled && mAdapter != null) {
        	// A page load cut short by onPause is requested again; above, the tag info starts it.
        	mAdapter.onDataReady();
        }
        // Cleared in every case, so a later resume does not repeat the request.
        mLoadCancelled = false;
        
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// The page task is always cancelled and dropped here, but only an unfinished one marks the
		// load as cut short.
		if (mLoadIamgeTagsTask!=null) {
			if (mLoadIamgeTagsTask.getStatus() != AsyncTask.Status.FINISHED)
				mLoadCancelled = true;
			mLoadIamgeTagsTask.cancel(true);
			mLoadIamgeTagsTask = null;
		}
		// A finished lookup is kept, which stops onResume from fetching the tag info again.
		if (mLoadTagInfoTask!=null && mLoadTagInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadTagInfoTask.cancel(true);
			mLoadTagInfoTask = null;
		}
	}
	
	/**
	 * Long.MIN_VALUE means there is nothing to remove and only redraws; any other value removes
	 * the first image with that id. onRefreshComplete is posted to the grid's queue, so it runs
	 * after the current UI work.
	 */
	public void refresh(long image_id) {	
		
		if (image_id != Long.MIN_VALUE)
		{
			int count = mList.size();
			for (int i = 0; i < count; ++i)
			{
				Image image = mList.get(i);
				if (image != null && image.id == image_id)
				{
					mList.remove(i);
					break;
				}
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mGridView.getRefreshableView().post(new Runnable() {

			@Override
			public void run() {
				mGridView.onRefreshComplete();
			}

		});
	}
	
	/**
	 * The matching entry is replaced by an Image rebuilt through a Parcel round trip rather than
	 * by the caller's instance; without a matching id the list stays unchanged.
	 */
	public void refresh(Image image) {
	
		if (mList != null)
		{
			int count = mList.size();
			for (int i = 0; i < count; ++i)
			{
				Image img = mList.get(i);
				if (img.id == image.id)
				{ 
					  
	         		   Parcel parcel = Parcel.obtain();
         		       image.writeToParcel(parcel, 0);
         		       parcel.setDataPosition(0);
         		       mList.set(i,  Image.CREATOR.createFromParcel(parcel) );
         		       parcel.recycle();
					   break;
				}
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mGridView.onRefreshComplete();
	}
	
	/**
	 * Redraws from the current list and ends any pull-to-refresh indicator.
	 */
	public void refresh() {	
		
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mGridView.onRefreshComplete();
	}
	
	 /**
	  * A null message shows nothing. Only the negative button dismisses the dialog and clears the
	  * field; the other callbacks do nothing.
	  */
	 public void showErrorDialog(String	message) { 
		 if (message != null) {
			 mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,  
					message, 
					this.getActivity().getString(R.string.report_close), 
					null, 
					new InfoDialog.OnDialogClickListener() {
						@Override
						public void OnButtonPositiveClick(String result) {

						}
						@Override
						public void OnCancelClick() {

						}
						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();

							mInfoDialog = null;
							
						}
					});
			
			mInfoDialog.show(this.getActivity().getSupportFragmentManager(), "ReportInfo");
		 }
	 }
	
	 /**
	  * Loads one page of tagged images. The result is an error message, or null for success. An
	  * exception also yields null, but then a generic error is shown instead of delivering mList.
	  */
	 public class LoadPhotosImages extends AsyncTask<Integer, Void, String> {

			
			public static final String STATUS_ERROR = "error";
			public static final String STATUS_SUCCESS = "success";
			
			private IItemsReadyListener mListener;
			private String mErrorMessage;
			private boolean mFailed;
			private String mTagName;
			
			/**
			 * The task's own page list, which shadows the fragment's mList; loadImagesWithTag
			 * receives it, and onPostExecute hands it to the listener.
			 */
			private ArrayList<Image> mList;
			
			public LoadPhotosImages(IItemsReadyListener listener, String tagName) {
				mListener = listener;
				mErrorMessage = null;
				mTagName = tagName;
				mList = new ArrayList<Image>();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}
			
			@Override
			protected void onCancelled() {
				
				super.onCancelled();
			}

			@Override
			protected String doInBackground(Integer... params) {
				// params are offset then limit, so {20, 20} asks for the second page of 20.
				int offset = params[0];
				int limit = params[1];	
				try {
					RequestExecuter executer = new RequestExecuter(getActivity());
					String response = executer.loadImagesWithTag(mTagName,  offset, limit, mList);
					JSONObject json = new JSONObject(response);
					// Any status other than success takes the first error string as the result; a
					// missing status or errors key throws and is handled as a failure.
					if (!json.getString("status").equals(STATUS_SUCCESS))
					{
						JSONArray errors = json.getJSONArray("errors");
						if (errors != null && errors.length() > 0)
						{
							mErrorMessage = errors.getString(0);
						}
					}  
				} catch (Exception e) {
				   e.printStackTrace();
					mFailed = true;
					return null;
				}
				
				return mErrorMessage;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (mFailed)
					result = getActivity().getString(R.string.error_occurred);
				// A non-null result shows the error dialog and drops the page; otherwise the page
				// goes to the listener, the grid redraws and any pull indicator stops.
				if (result != null) {
					showErrorDialog(result);
	    		} else {
	    			mListener.onItemsReady(mList);
	    			if (mAdapter != null)
	    				mAdapter.notifyDataSetChanged();
	    			
	    			mGridView.onRefreshComplete();
	    			
	    		}
			}
		 
		}

	 
		
		/**
		 * Fetches the tag's details into the shared mTag; on success the header and paging cap are
		 * set from it and the first page is requested.
		 */
		public class LoadTagInfoTask extends AbstractRequestTask {
			
			public LoadTagInfoTask(FragmentActivity mActivity) {
				super(mActivity);
			}
			
			@Override
			public void OnRequest(String[] params) {
				publishProgress(new String[] { "Loading..." });
				
				RequestExecuter executer = new RequestExecuter(getActivity());
				// mTag is passed in, and OnRequestSuccess then reads its name and count.
				mResponse = executer.loadTagWithName(params[0], mTag);

			}
			
			@Override
			public void OnRequestSuccess(String response) {
				 
				try {
					
					fillHeader(mTag);
					// The tag's count replaces the starting cap of 20, so a count of 45 lets
					// paging go on past 40 to ask for the last 5.
					MAX_LIMIT = mTag.count;
					// The grid has asked the first page already if it drew after mTag was filled.
					if (mLoadIamgeTagsTask != null)
						return;
		            //Load data
				    mLoadIamgeTagsTask = new LoadPhotosImages(mAdapter, mTag.name);
				    mLoadIamgeTagsTask.execute(new Integer[] { 0, MAX_REQUEST });
				   
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog(getActivity().getString(R.string.error_occurred));
				}
			}
			 @Override
		        public void OnRequestError(String response) {
				 	// showErrorDialog ignores a null message, so an error without text shows no
				 	// dialog.
				 	showErrorDialog(mErrorMessage);
			 }
			 @Override
		        public void OnRequestException(String response) {
				 showErrorDialog(mErrorMessage);
			 }
		}
		  
		/**
		 * Opens the detail screen at the tapped position with the whole loaded list, using the tag
		 * name as both back caption and query, then slides the new screen in from the right.
		 */
		@Override
		public void OnTapImageClick(Image image, int pos)
		{
			Intent intent = new Intent(this.getActivity(), DetailActivity.class);
	    	intent.putExtra("image", image);
	        intent.putExtra("list", mList);
	        intent.putExtra("position", pos);
	        intent.putExtra("action", 209);
	        intent.putExtra("btn_back_caption", "#" + mTag.name);
	        intent.putExtra("querry", mTag.name);
	        
	    	getActivity().startActivity(intent);
	    	getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}

}
