/*
 * Shows a user's albums in a pull-to-refresh list and loads them from the server in a background
 * task. The list view is backed by an endless adapter that wraps an albums adapter. Both adapters
 * and the fragment share mAlbumsList, so every load, add, update and delete edits that one list
 * and then calls refresh to redraw. A load starts when the endless adapter's pending row asks for
 * data, when the user pulls to refresh, or when onResume restarts a load that onPause interrupted.
 * Each load runs a LoadAlbumsTask, whose result comes back through onItemsReady. A gesture
 * detector on the inner list view sends taps to the host activity and sends swipes and long
 * presses to the adapter's delete button.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.adapter.AlbumsAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SwipeGestureDetector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsListContentFragment extends Fragment {
    private PullToRefreshListView mListView;
	/**
	 * Holds the open error dialog so that its close button can dismiss it and clear this field.
	 */
	private InfoDialog mResultDialog = null;
	private AlbumsAdapter mAlbumsAdapter;
	/**
	 * The endless wrapper that is set on the list view; it stays null until onCreateView, which is
	 * why callers check it first.
	 */
	private AlbumsEndlessAdapter mAdapter;
	/**
	 * The same instance is handed to AlbumsAdapter and AlbumsEndlessAdapter, so changes made here
	 * show in both adapters once notifyDataSetChanged runs.
	 */
	private ArrayList<Album> mAlbumsList;
	/**
	 * The host activity, assigned in onAttach; clicks on albums are forwarded to it together with
	 * mUser.
	 */
	AlbumsAdapter.OnActionAlbumAdapterListener mAdapterListener;
    private LoadAlbumsTask mLoadAlbumsTask;
    /**
     * Set by onPause only when it interrupts an unfinished load, and cleared by onResume when it
     * starts the replacement load.
     */
    private boolean mLoadCancelled = false;
    //User detail
    private User mUser = null;

    public AdapterView.OnItemClickListener mAlbumClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            // Negative positions are ignored. Any exception from the lookup or from the listener
            // is printed and swallowed, so a bad position does not crash the list.
            if (position >= 0) {
                try {
                    mAdapterListener.OnAlbumItemClick(mAlbumsList.get(position), mUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public static final AlbumsListContentFragment newInstance()
    {
    	AlbumsListContentFragment f = new AlbumsListContentFragment();
        return f;
    }

    /**
     * Stores a copy made by a Parcel round trip instead of the caller's instance; a null user
     * leaves the previous mUser unchanged.
     */
    public void setUser(User user)
    {
		if (user != null)
		{							
			Parcel parcel = Parcel.obtain();
			user.writeToParcel(parcel, 0);
			// Rewinding to offset 0 is required, because without it createFromParcel would start
			// reading at the end of the data just written.
			parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);			
			parcel.recycle();
		}	
    }
    
    public void setData(Intent intent)
    {
    	// The intent must not be null; when the "user" extra is missing, setUser receives null and
    	// keeps the current user.
    	setUser((User) intent.getParcelableExtra("user"));
    }

	public void onPause() 
	{
		super.onPause();
		// Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so no result is
		// delivered to a paused fragment. onResume loads again.
		if (mLoadAlbumsTask != null)
		{
			// A finished task has already delivered its result, so only an unfinished task marks
			// the load to be run again.
			if (mLoadAlbumsTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				mLoadCancelled = true;
			}
			mLoadAlbumsTask.cancel(true);
			mLoadAlbumsTask = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A load is restarted only after an interrupted one and only once a view exists; mAdapter
		// is passed as the listener so that the results reach the current list.
		if (mLoadCancelled && mAdapter != null)
		{
			mLoadCancelled = false;
			mLoadAlbumsTask = new LoadAlbumsTask(mAdapter);
			mLoadAlbumsTask.execute(new Integer[]{});
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try {
			mAdapterListener = (AlbumsAdapter.OnActionAlbumAdapterListener) activity;
	    } catch (ClassCastException e) {
	        // When the host does not implement the listener interface, the activity fails on
	        // attach with this message.
	        throw new ClassCastException(activity.toString()
	                + " must implement OnActionAlbumsListContentListener");
	    }
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
	}
        
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) 
    {
    	super.onCreateView(inflater, container, savedInstanceState);
               
    	View rootView = inflater.inflate(R.layout.work_content_albums_list, container, false);
    	
        // Set a listener to be invoked when the list should be refreshed.
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) 
			{
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
		                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            // Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				if (mAdapter != null)
				{
					// Allows the pending row to load again after the refresh, since each delivered
					// batch sets this flag to false.
					mAdapter.hasMoreData = true;
				}
				
				// The list is cleared before the request is sent, so the new results replace the
				// old entries instead of being appended after them.
				mAlbumsList.clear();
				if (mAdapter != null)
				{
					// While mReloading is true, cacheInBackground starts no second request;
					// onItemsReady clears the flag when this task delivers.
					mAdapter.mReloading = true;
					mAdapter.notifyDataSetChanged();
				}
				
				mLoadAlbumsTask = new LoadAlbumsTask(mAdapter);
				
				mLoadAlbumsTask.execute(new Integer[]{});
			}
        });        
        
        // The list instance is reused when the view is recreated, but it is emptied, so a new view
        // always starts with no albums.
        if (mAlbumsList == null) {
			mAlbumsList = new ArrayList<Album>();
		}
        
        mAlbumsList.clear();
        mLoadCancelled = false;
        
	    mAlbumsAdapter = new AlbumsAdapter(getActivity(), mAdapterListener, mAlbumsList);
	    
	    mAlbumsAdapter.setUser(mUser);
	    
	    AlbumsEndlessAdapter adapter = new AlbumsEndlessAdapter(mAlbumsAdapter, mAlbumsList);
	        
	    mAdapter = adapter;
	    
	    // With false, EndlessAdapter calls cacheInBackground on the UI thread, which lets that
	    // method start LoadAlbumsTask and change mProgress directly.
	    mAdapter.setRunInBackground(false);
	            
        mListView.getRefreshableView().setAdapter(mAdapter);
        
    	final GestureDetector gestureDetector = new GestureDetector(getActivity(), new SwipeGestureDetector() {
    			
			@Override
			public Context getContext() {
				return getActivity();
			}

    		@Override
    		public ListView getListView() {
    			return	(ListView)mListView.getRefreshableView();
    		}
    	
			@Override
			public void getSwipeItem(boolean isRight, int position) {
				// Subtracting one turns the list view position into an album index; for example,
				// position 3 selects mAlbumsList.get(2).
				mAlbumsAdapter.showDeleteButton(position-1);
				refresh();				
			}
			
    		@Override
    		public void onItemClickListener(ListAdapter adapter, int position) {
    			
    			// When a delete button is showing, a tap only hides it; otherwise the tap opens
    			// the album.
    			if (!mAlbumsAdapter.isShownDeleteButton()) {
    				mAdapterListener.OnAlbumItemClick(mAlbumsList.get(position-1), mUser);	
    			}else
    			{
    			    // Integer.MIN_VALUE is passed as a position that matches no row.
    			    mAlbumsAdapter.showDeleteButton(Integer.MIN_VALUE);
					
				}
    			
    			refresh();
    		};

    		@Override
    		public void onItemLongClickListener(ListAdapter adapter, int position) {
    			mAlbumsAdapter.showDeleteButton(position-1);
    			refresh();
    		}
    		
        });
    	
    	
    	View.OnTouchListener gestureListener = new View.OnTouchListener() {				
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the inner list view goes to the detector, and the detector's
				// return value decides whether the touch is consumed.
				return gestureDetector.onTouchEvent(event);
			}
		};
		 	
		mListView.getRefreshableView().setOnTouchListener(gestureListener);
        
        return rootView;
    }
    
    /**
     * Redraws the rows and stops the pull-to-refresh animation; each step is skipped while its
     * field is still null.
     */
    public void refresh()
    {
    	if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
        
        if (mListView != null)
        {
        	mListView.onRefreshComplete();
        }
    }
    
    /**
     * Handle refresh data list view after remove album
     * @param album
     */
    public void refreshAfterDelete(Album album)
    {
    	// Removes only the first album with the same albumId. With no match the list is unchanged
    	// but still redrawn; with no list, nothing is redrawn.
    	if (mAlbumsList != null)
    	{
    		for (int i = 0; i < mAlbumsList.size(); i++) {
				Album _album = mAlbumsList.get(i);
				
				if (_album.albumId == album.albumId) {
					
					mAlbumsList.remove(i);
					
					break;
				}
			}
    	}
    	else
    	{
    		return;
    	}
    	
    	//Refresh data to list view
    	refresh();
    }
    
    /**
     * Handle refresh list view after modify album
     * @param album
     */
    public void refreshAfterUpdate(Album album)
    {
    	if (mAlbumsList != null)
    	{
    		for (int i = 0; i < mAlbumsList.size(); i++) {
				Album _album = mAlbumsList.get(i);
				
				//Replace new album information to list view array
				if (_album.albumId == album.albumId) {
					
					// The entry is replaced with a Parcel copy, so the list does not hold the
					// caller's object.
					Parcel parcel = Parcel.obtain();
					album.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					mAlbumsList.set(i, Album.CREATOR.createFromParcel(parcel));			
					parcel.recycle();
					
					break;
				}
			}
    	}
    	else
    	{
    		return;
    	}
    	
		//Refresh list view
		refresh();
    }
    
    /**
     * Handle refresh list view after add new album
     * @param album
     */
    public void refreshAfterAdd(Album album)
    {
    	// A null album is ignored; any other album is appended at the end of the list.
    	if (album != null) {
    		
    		if (mAlbumsList == null)
    			mAlbumsList = new ArrayList<Album>();
    		
			mAlbumsList.add(album);
			
			refresh();
		}
    }

    /**
     * Adds a loading row below the albums and calls cacheInBackground when that row needs data.
     */
    class AlbumsEndlessAdapter extends EndlessAdapter implements IItemsReadyListener
    {
    	private View mProgress;
    	    	
    	private ArrayList<Album> data = null;
    	
    	/**
    	 * Stays true until the first batch arrives or the device is found to be offline;
    	 * pull-to-refresh sets it back to true.
    	 */
    	public boolean hasMoreData = true;
    	// True while a reload runs, so the pending row starts no second one.
    	private boolean mReloading = false;
    			
		public AlbumsEndlessAdapter(AlbumsAdapter albumsAdapter, ArrayList<Album> array) 
		{
			super(albumsAdapter);
			data = array;
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) 
		{
			// The pending row is kept in mProgress so that it can be hidden when loading finishes
			// or stops.
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			
	        mProgress = row;
	        
	        return row;
		}

		@Override
		protected boolean cacheInBackground() 
		{
			// Returning true keeps the pending row shown while the refresh task started elsewhere
			// is still running.
			if (mReloading)
				return true;
			if (hasMoreData)
			{
				// When offline, no task starts and loading stops until pull-to-refresh.
				if (ConnectionDetector.isConnectingToInternet(getActivity()))
				{
					mLoadAlbumsTask = new LoadAlbumsTask(this);				
					mLoadAlbumsTask.execute(new Integer[]{});
				}
				else
				{
					hasMoreData = false;
					mProgress.setVisibility(View.GONE);
				}
			}
			else
			{
				mProgress.setVisibility(View.GONE);
			}
			
			// The returned value decides whether the adapter keeps its pending row: true keeps it,
			// false drops it.
			return hasMoreData;
		}

		@Override
		protected void appendCachedData() {
			
		}

		/**
		 * Clears the reload flag and ends further loading by setting hasMoreData to false. It then
		 * hides the pending row, appends the batch to the shared list and calls onDataReady on
		 * mAdapter so that the rows are redrawn.
		 */
		@Override
		public void onItemsReady(ArrayList<Album> data) 
		{		
			mReloading = false;
			hasMoreData = false;
			
			if (mProgress != null)
			{
				mProgress.setVisibility(View.GONE);
			}
			
			mAlbumsList.addAll(data);			
			mAdapter.onDataReady();
		}
    	
    }

    /**
     * Callback through which LoadAlbumsTask hands back its list on the UI thread.
     */
    private interface IItemsReadyListener {
        void onItemsReady(ArrayList<Album> data);
    }
    
    /**
     * Each load needs a new instance, because an AsyncTask can be executed only once.
     */
    public class LoadAlbumsTask extends AsyncTask<Integer, Void, String>
    {
    	private String mErrorMessage = null;
    	private ArrayList<Album> mList;
    	private IItemsReadyListener listener = null;

    	public static final String STATUS_SUCCESS = "success";
    	public static final String STATUS_ERROR   = "error";

    	public LoadAlbumsTask(IItemsReadyListener listener) 
    	{
    		super();
    		this.listener = listener;
    		mErrorMessage = null;
    		// mList is passed to loadAlbums and then delivered to the listener as it stands,
    		// whatever the outcome.
    		mList = new ArrayList<Album>();
    	}    	
    	
    	@Override
		protected void onCancelled() {     
			super.onCancelled();
		}
    	
		protected String doInBackground(Integer... args) 
		{
			String result = null;
			
			// Integer.MIN_VALUE is sent as the user id when no user has been set.
			int user_id = Integer.MIN_VALUE;
			
			if (mUser != null) {
				user_id = mUser.userId;
			}
						
			try
			{
				RequestExecuter requester = new RequestExecuter(getActivity());
				
				String response = requester.loadAlbums(user_id, mList);
				
				JSONObject json = new JSONObject(response);			
				
				//Set array list value
				if (!json.getString("status").equals(STATUS_SUCCESS))
				{
					JSONArray errors = null;
					errors = json.getJSONArray("errors");
					
					if(errors != null && errors.length() > 0)
					{
						mErrorMessage = errors.getString(0);						
					}
				}
				
			}catch (Exception ex)
			{
				// On any exception the task returns the exception text, which onPostExecute treats
				// as an error. mList is delivered as it stands.
				return ex.toString();
			}			
			
			// A null value signals success to onPostExecute.
			return mErrorMessage;
		}

		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			// Both branches hand mList to the listener so the pending row is hidden either way.
			// Both branches end the refresh animation.
			if (result != null) // error
			{
				showErrorDialog(result);
				
				listener.onItemsReady(mList);				
				
				mListView.onRefreshComplete();
			}
			else // success
			{
				listener.onItemsReady(mList);
				
				// Only the success path also notifies mAdapter, so that the rows are redrawn after
				// the append.
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
								
				mListView.onRefreshComplete();				
			}
		}    	
    }
    
	/**
	 * Shows message in an InfoDialog whose close button dismisses the dialog and clears
	 * mResultDialog; the fragment must be attached, since the call uses getActivity.
	 */
	private void showErrorDialog(String message) 
	{	
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
			
			@Override
			public void OnCancelClick() {
				
			}
			
			@Override
			public void OnButtonPositiveClick(String data) {
				
			}
			
			@Override
			public void OnButtonNegativeClick() {
				mResultDialog.dismiss();
				mResultDialog = null;
			}
		});
				
		mResultDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");					
	}
}// End class
