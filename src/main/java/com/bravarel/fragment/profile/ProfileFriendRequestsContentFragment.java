/*
 * Lists pending friend requests page by page and lets the user accept or ignore each one.
 * UsersEndlessAdapter wraps a RequestsAdapter over the shared mUserList. When the list reaches its
 * end, cacheInBackground starts a LoadUsersTask for MAX_REQUEST rows from offset mUserList.size().
 * The task's result returns through onItemsReady, which appends the rows and calls onDataReady.
 * Accepting or ignoring runs an ApproveTask; on success it removes the row by relationship id and
 * tells the host through OnApproveSuccess. onPause cancels the running tasks and marks an
 * unfinished load, so onResume can resume paging.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.RequestsAdapter;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Relationship;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFriendRequestsContentFragment extends Fragment implements RequestsAdapter.OnActionRequestsAdapterListener {
	public final static String TAG = ProfileFriendRequestsContentFragment.class.getName();
	
	/**
	 * Upper bound on the wrapped row count. It is static and rewritten after each successful load
	 * as size + MAX_REQUEST + 1. For example, after a first page of 20 rows it becomes 20 + 20 + 1
	 * = 41, so a second page may still be requested.
	 */
	public static int MAX_LIMIT = 20;
	/**
	 * Page size, passed as the limit of every LoadUsersTask.
	 */
	public static final int MAX_REQUEST = 20; 
	public static final int RESULT_PROFILE = 1;
	private ListView mListView;
	private ArrayList<Relationship> mUserList;
	private RequestsAdapter mAdapter;
	private UsersEndlessAdapter mUsersEndlessAdapter = null;
	OnActionFriendRequestListener mListener;
	
	private InfoDialog mInfoDialog;
	private ApproveTask mApproveTask;
	private LoadUsersTask mLoadUsersTask;
	/**
	 * Set in onPause when a load was cancelled before finishing, and cleared in onResume once
	 * paging is restarted.
	 */
	private boolean mLoadInterrupted;
	
	public final static ProfileFriendRequestsContentFragment newInstance() {
		ProfileFriendRequestsContentFragment fragment = new ProfileFriendRequestsContentFragment();
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionFriendRequestListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionFriendRequestListener");
		}
	}
	
	public void setData(Intent data) {
	}
	
	/**
	 * Removes only the first row with a matching id, and stops the loop right after removing it.
	 * An unknown id leaves the list unchanged.
	 */
	private void removeItem(int relationshipId) {
		if (mUserList != null) {
			int i = 0;
			for (Relationship relationship: mUserList) {
				if (relationship.relationshipId == relationshipId) {
					mUserList.remove(i);
					break;
				}
				i++;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onDataReady hands control back to the endless adapter, so paging can continue after the
		// cancelled page.
		if (mLoadInterrupted && mUsersEndlessAdapter != null) {
			mLoadInterrupted = false;
			mUsersEndlessAdapter.onDataReady();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A cancelled AsyncTask skips onPostExecute. A cancelled approval therefore neither
		// removes its row nor notifies the host.
		if (mApproveTask != null ) {
			mApproveTask.cancel(true);
			mApproveTask = null;
		}
		if (mLoadUsersTask != null) {
			// Only an unfinished load counts as interrupted; a finished one has already delivered
			// its rows.
			if (mLoadUsersTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoadInterrupted = true;
			}
			mLoadUsersTask.cancel(true);
			mLoadUsersTask = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list and the adapter are built once per fragment and outlive view recreation.
		// onCreateView only builds a new endless wrapper around them.
		mUserList = new ArrayList<Relationship>();
		mAdapter = new RequestsAdapter(getActivity(), this, mUserList);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_friend_requests, container, false);
		mListView = (ListView) view.findViewById(R.id.listview_users);
		if (mUserList == null) {
			mUserList = new ArrayList<Relationship>();
		}
		mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
		// With background running off, cacheInBackground runs on the main thread and only starts
		// the AsyncTask. Rows arrive later through onItemsReady and onDataReady.
		mUsersEndlessAdapter.setRunInBackground(false);
        mListView.setAdapter(mUsersEndlessAdapter);
		
		return view;
	}
	
	public void refresh() {
	}
	
	private void showErrorDialog(String errorString) {
		// Only the close button dismisses the dialog and clears mInfoDialog. The call needs an
		// attached activity for the string and the fragment manager.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, errorString, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
			@Override
			public void OnCancelClick() {
			}
			
			@Override
			public void OnButtonPositiveClick(String comment) {
			}
			
			@Override
			public void OnButtonNegativeClick() {
				mInfoDialog.dismissAllowingStateLoss();
				mInfoDialog = null;
			}
		});
		mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}
	
	@Override
	public void OnProfileClick(Relationship relationship) {	
		Intent data = new Intent();
		// The back caption, header caption and name are set from the follower's username.
		// MainActivity then opens the user-profile details screen under the current footer button
		// state.
		data.putExtra("btn_back_caption", "Friend Requests");
		data.putExtra("header_caption", relationship.followerProfile.username);
		data.putExtra("name", relationship.followerProfile.username);
		
		((MainActivity)getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, data);
	}
	
	@Override
	public void OnApproveClick(Relationship relationship) {
		relationship.isApproveInProcess = false;
		if (relationship != null) {
			// true selects the accept request. Each tap replaces mApproveTask, so onPause cancels
			// only the latest approval.
			mApproveTask = new ApproveTask(relationship, true);
			mApproveTask.execute();
        }	
	}
	
	@Override
	public void OnApproveCancelClick(Relationship relationship) {
		relationship.isApproveInProcess = false;
		if (relationship != null) {
			// false selects the ignore request for this relationship.
			mApproveTask = new ApproveTask(relationship, false);
			mApproveTask.execute();
        }	
	}

	public class LoadUsersTask extends AsyncTask<Void, Void, ArrayList<Relationship>> {
        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_ERROR = "error";
        
        /**
         * Passed to loadPendingRelationships and then returned, so that call is what fills it. The
         * returned string carries only the status JSON.
         */
        private ArrayList<Relationship> mList = new ArrayList<Relationship>();
        private int mOffset;
        private int mLimit;
        private String mErrorMessage;
        private IItemsReadyListener mListener;
 
        public LoadUsersTask(int offset, int limit, IItemsReadyListener listener) {
        	mOffset = offset;
        	mLimit = limit;
        	mListener = listener;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
 
        @Override
        protected ArrayList<Relationship> doInBackground(Void... params) {
 
            // Exceptions set the generic error_occurred text, which onPostExecute shows.
            // Otherwise whatever mList holds, possibly empty, is treated as success.
            try {
            		RequestExecuter executer = new RequestExecuter(getActivity());
            		String responseString = executer.loadPendingRelationships(mOffset, mLimit, mList);
                    
                	// A non-success status takes the first entry of "errors". A missing "errors"
                	// key makes getJSONArray throw, which ends in the generic message. A
                	// non-success status with an empty array leaves the message null, so it goes
                	// down the success path.
                	JSONObject json = new JSONObject(responseString);
                	String status = json.getString("status");

                	if(!status.equals(STATUS_SUCCESS)) {
                		JSONArray links = json.getJSONArray("errors");                       	
                        if (links != null && links.length() > 0) {
                        	mErrorMessage = links.getString(0);
                        }
                	}
            } catch (Exception e) {
    			e.printStackTrace();
    			mErrorMessage = getActivity().getString(R.string.error_occurred);
            }
            
            return mList;
        }
 
        @Override
        protected void onPostExecute(ArrayList<Relationship> list) {
            super.onPostExecute(list);
            // Success hands the page to the endless adapter's onItemsReady, then refreshes the
            // list. On error the page is dropped and onDataReady is not called.
            if (mErrorMessage == null) {
            	if (list != null) {
                	mListener.onItemsReady(list);
    			    mUsersEndlessAdapter.notifyDataSetChanged();
            	}
            	// Counted after onItemsReady has appended the page, so the bound always sits one
            	// page plus one row above the rows already shown.
            	MAX_LIMIT = mUserList.size() + MAX_REQUEST + 1;
            } else {
            	showErrorDialog(mErrorMessage);
            }
        }
    }
	
	/**
	 * Returns null on success or an error text. onCancel lets a dialog this task is registered on
	 * cancel the request.
	 */
	public class ApproveTask extends AsyncTask<Void, String, String> implements DialogInterface.OnCancelListener {
        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_ERROR = "error";
        
        private Relationship mRelationship;
        private String mErrorMessage;
        private boolean isApprove;
 
        public ApproveTask(Relationship relationship, boolean isApp) {
        	mRelationship = relationship;
        	isApprove = isApp;
        }
        
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
 
        @Override
        protected String doInBackground(Void... params) {

            try {
            	RequestExecuter executer = new RequestExecuter(getActivity());
            	String responseString;
            	// isApprove chooses between the accept and the ignore request for the same
            	// relationship id.
            	if (isApprove) {
            		responseString = executer.acceptRelationship(mRelationship.relationshipId);
            	} else {
            		responseString = executer.ignoreRelationship(mRelationship.relationshipId);
            	}
            	// The inner try covers parsing the response and the outer try covers the request
            	// itself; both end with the same generic message.
            	try {
            		JSONObject json = new JSONObject(responseString);
                    String status = json.getString("status");
                    
                    if(!status.equals(STATUS_SUCCESS)) {
                        JSONArray links = json.getJSONArray("errors");
                        if (links != null) {
                        	if (links.length() > 0) {
                        		mErrorMessage = links.getString(0);
                        	}
                        } else {
                            mErrorMessage = null;
                        }
                    }
            	} catch (Exception e) {
        			e.printStackTrace();
        			mErrorMessage = getActivity().getString(R.string.error_occurred);
        		}          			
            } catch (Exception e) {
    			e.printStackTrace();
    			mErrorMessage = getActivity().getString(R.string.error_occurred);
            }
            return mErrorMessage;
        }
 
        @Override
        protected void onPostExecute(String errorText) {
            super.onPostExecute(errorText);
            // On success the row is removed by id before the adapter refreshes, and the host is
            // told afterwards. On error only the dialog shows and the list stays as it was.
            if (errorText == null) {
            	if (mAdapter != null) {
            		removeItem(mRelationship.relationshipId);
            		mAdapter.notifyDataSetChanged();
            	}
            	mListener.OnApproveSuccess(mRelationship);
            } else {
            	showErrorDialog(errorText);
            	refresh();
            }
        }
    }
	
    /**
     * Receives one loaded page. UsersEndlessAdapter implements it so LoadUsersTask can hand rows
     * back.
     */
    public interface IItemsReadyListener {
        public void onItemsReady(ArrayList<Relationship> data);
    }

	/**
	 * data is the same list object as mUserList, so data.size() is both the row count and the next
	 * page offset.
	 */
	class UsersEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
		private View mProgress;
    	private ArrayList<Relationship> data;
    	public boolean hasMoreData = true;
    	
		public UsersEndlessAdapter(RequestsAdapter usersAdapter, ArrayList<Relationship> array) {
			super(usersAdapter);
			data = array;
		}
		
		public void hideProgress() {
			mProgress.setVisibility(View.GONE);
		}
        
		@Override
		protected View getPendingView(ViewGroup parent) {
			// A new loading row is inflated each time one is needed. mProgress always refers to
			// the most recent one.
			mProgress = LayoutInflater.from(parent.getContext()).inflate( R.layout.frame_loading_view, null );
			return (mProgress);
		}
		
		@Override
		protected boolean cacheInBackground() {
			
			// A page is requested only while the wrapped count is under MAX_LIMIT and more data is
			// expected. When offline, no task starts and the loading row goes.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
				if (ConnectionDetector.isConnectingToInternet(getActivity())) {	
					// For example, with 20 rows shown and MAX_LIMIT at 41, the count is 20 < 41,
					// so this requests offset 20 with limit 20. Returning true keeps the pending
					// row until onItemsReady answers.
					mLoadUsersTask = new LoadUsersTask(data.size(), MAX_REQUEST, this);
					mLoadUsersTask.execute();
				} else {
					mProgress.setVisibility(View.GONE);
					return false;
				}
			} else {
				// Once the count reaches MAX_LIMIT, hasMoreData turns false and the false return
				// ends paging.
				mProgress.setVisibility(View.GONE);
				hasMoreData = false; 
			}
			
			return hasMoreData;
		}
		
		@Override
		protected void appendCachedData() {
			
		}
		
		public void onItemsReady(ArrayList<Relationship> d) {
            // A non-empty page is appended and onDataReady is signalled, keeping a visible loading
            // row for the next page. A null or empty page ends paging and hides the row.
            if (d != null && d.size() != 0) {
				hasMoreData = true;
            	if (mProgress == null)
            		mProgress = LayoutInflater.from(mListView.getContext()).inflate( R.layout.frame_loading_view, null );
				mProgress.setVisibility(View.VISIBLE);
				
				mUserList.addAll(d);
				mUsersEndlessAdapter.onDataReady();
            } else {
				hasMoreData = false; 
				mProgress.setVisibility(View.GONE);
            }
        }
    }
    
	/** This interface must be implemented by activities that contain this fragment to
	 * allow an interaction in this fragment to be communicated to the activity
	 */
	public interface OnActionFriendRequestListener {
		/**
		 * Called after the approved or ignored row has already been removed from the list.
		 */
		public void OnApproveSuccess(Relationship relationship);
	}
}
