/*
 * Searches for users by a typed query, shows the results in a list that loads more pages as it
 * scrolls, and lets the user follow or unfollow each result. A search from the keyboard builds a
 * FollowAdapter over the shared mUserList and wraps it in UsersEndlessAdapter. The wrapper's
 * cacheInBackground starts a LoadUsersTask for the next page, using the current list size as the
 * offset. That task hands its rows back through onItemsReady, which appends them and calls
 * onDataReady. Follow clicks run FollowTask, which updates the current user's following or
 * requested ids and redraws the row through refresh(User). onPause cancels running tasks and can
 * flag a reload that onResume then starts.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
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
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.FollowAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsersContentFragment extends Fragment
		implements FollowAdapter.OnActionFollowAdapterListener {

	public static final String TAG = SearchUsersContentFragment.class.getName();

    /**
     * Number of users asked for in each search request.
     */
    public static final int MAX_REQUEST = 36;
    public static final int RESULT_PROFILE = 1;

    /**
     * Static, so its value carries across instances. cacheInBackground only starts a request while
     * the wrapped adapter holds fewer rows than this. It starts at 36, so the first load with 0
     * rows passes.
     */
    public static int MAX_LIMIT = MAX_REQUEST;

    private UsersEndlessAdapter mUsersEndlessAdapter;
	private String mQuery;

    private ListView mListView;
	private FollowAdapter mAdapter;
	private ArrayList<User> mUserList;

	private EditText mSearchText;

	private FollowTask mFollowTask;
	private LoadUsersTask mLoadUsersTask;
	private InfoDialog mInfoDialog;
	/**
	 * Set when a page load was cut off by onPause or skipped for lack of a connection; onResume
	 * then restarts loading once.
	 */
	private boolean mReloadOnResume;
	
	public static final SearchUsersContentFragment newInstance(){
		SearchUsersContentFragment fragment = new SearchUsersContentFragment();
		return fragment;
	}
	
	public void setData(Intent data){
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts the last query back into an empty search field, or clears the field when there is
		// no query.
		if (mQuery != null && !TextUtils.isEmpty(mQuery)){
			if (mSearchText != null && mSearchText.getText().toString().isEmpty()){
				mSearchText.setText(mQuery);
			}
		}else if (mSearchText != null && !mSearchText.getText().toString().isEmpty() && mSearchText.length()>0){
			TextKeyListener.clear(mSearchText.getText());
		}
		if (mReloadOnResume){
			mReloadOnResume = false;
			if (mUsersEndlessAdapter != null)
				mUsersEndlessAdapter.onDataReady();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard();
		if (mLoadUsersTask != null){
			// The reload is flagged only when the task had not finished, because that page's rows
			// would otherwise never arrive.
			if (mLoadUsersTask.getStatus() != AsyncTask.Status.FINISHED)
				mReloadOnResume = true;
			mLoadUsersTask.cancel(true);
			mLoadUsersTask = null;
		}
		if (mFollowTask != null){
			mFollowTask.cancel(true);
			mFollowTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.work_content_search_users, container, false);

		mListView = (ListView) v.findViewById(R.id.listview_users);
		mSearchText = (EditText) v.findViewById(R.id.tvSearch);

        mSearchText.setCursorVisible(true);
        mSearchText.setFocusable(true);
        mSearchText.setFocusableInTouchMode(true);


        // The keyboard is raised only when there are no results to show. The post defers this
        // until the view is attached, so it runs after the clearFocus call below.
        if (mUserList == null || mUserList.size()==0){
            mSearchText.requestFocus();
            mSearchText.post(new Runnable() {
                @Override
                public void run() {
                mSearchText.requestFocusFromTouch();
                    showSoftKeyboard();
                }
            });
        }

        mSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    // start a new search only for a non-empty query
                    if (!mSearchText.getText().toString().isEmpty()){
                        mQuery = mSearchText.getText().toString();
                        // An earlier load is cancelled so that a page for the old query is not
                        // appended to the new list.
                        if (mLoadUsersTask != null){
                            mLoadUsersTask.cancel(true);
                            mLoadUsersTask = null;
                        }
                        // The list is cleared in place, so the same object stays shared by
                        // mUserList, the FollowAdapter and the endless adapter's data.
                        if (mUserList == null)
                            mUserList = new ArrayList<User>();
                        else
                            mUserList.clear();
                        mAdapter = new FollowAdapter(getActivity(),SearchUsersContentFragment.this,mUserList);
                        mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter,mUserList);
                        // With background running off, EndlessAdapter calls cacheInBackground on
                        // the UI thread; the network work is done by LoadUsersTask instead.
                        mUsersEndlessAdapter.setRunInBackground(false);
                        mListView.setAdapter(mUsersEndlessAdapter);
                    }
                    hideSoftKeyboard();
                    // The search action is consumed even when the field is empty; in that case
                    // only the keyboard is hidden.
                    result = true;
                }
                return result;
            }
        });

        mSearchText.clearFocus();

		// On first creation no list adapter is attached until a search is made. When the view is
		// rebuilt with results already held, new adapters wrap the existing list and the activity
		// is told the current query.
		if (mUserList == null){
            mUserList = new ArrayList<User>();
            mAdapter = new FollowAdapter(getActivity(),this,mUserList);
        }else{

            mAdapter = new FollowAdapter(getActivity(),this,mUserList);
            mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter,mUserList);
            mUsersEndlessAdapter.setRunInBackground(false);
            mListView.setAdapter(mUsersEndlessAdapter);

            if (mQuery != null){
                ((MainActivity)getActivity()).searchUsers(mQuery);
            }
        }

		return v;
	}

	/**
	 * Unlike showSoftKeyboard, this does not check mSearchText, so it needs onCreateView to have
	 * run.
	 */
	public void hideSoftKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
	            Activity.INPUT_METHOD_SERVICE);

	    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

    public void showSoftKeyboard() {
        if (mSearchText != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);

            imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void refresh(){

    }

    /**
     * Finds the first entry with the same userId and replaces it with a copy, made by writing the
     * user to a Parcel and reading it back. The list therefore does not hold the caller's object.
     * A null user skips the search but still redraws the list.
     */
    public void refresh(User user){
		if (user != null){
			int count = mUserList.size();
			User u;
			for (int index = 0; index < count;index++){
				u = mUserList.get(index);
			    if (u.userId == user.userId){
					// copy user
			    	Parcel p = Parcel.obtain();
			    	user.writeToParcel(p, 0);
			    	// reset position of data
			    	p.setDataPosition(0);
			        // pick members
			    	mUserList.set(index, User.CREATOR.createFromParcel(p));
			    	// recycle parcel
			        p.recycle();
			        break;
				}
			}
		}
        if (mUsersEndlessAdapter != null)
            mUsersEndlessAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_PROFILE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					User user = data.getParcelableExtra("user");
					refresh(user);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void OnProfileClick(User user) {
		Intent intentdata = new Intent();
		// The search query serves as both the back-button caption and the header caption of the
		// profile screen.
		intentdata.putExtra("btn_back_caption", mQuery);
		intentdata.putExtra("header_caption", mQuery);
		intentdata.putExtra("name", user.username);

		((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState,
				MainActivity.DETAILS_USER_PROFILE, intentdata);
	}

	@Override
	public void OnFollowClick(User user,boolean isFollow) {
		 if ((user != null)){
			 // The in-progress flag is set before the request starts; onPostExecute or onCancelled
			 // clears it.
			 user.isFollowInProcess = true;
			 mFollowTask = new FollowTask(user,isFollow);
			 mFollowTask.execute();
		 }
	}

	@Override
	public void onFollowRequestReady(User user) {
		user.isFollowInProcess = false;
		refresh(user);
	}


    private  void showErrorDialog(String message){
		// The one-slot array lets the anonymous listener reach the dialog built by this same call.
		// mInfoDialog is cleared only if a later error has not replaced it.
		final InfoDialog[] shown = new InfoDialog[1];
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
				message,
				getString(R.string.report_close),
				null,
				new InfoDialog.OnDialogClickListener(){

					@Override
					public void OnButtonPositiveClick(String data) {

					}

					@Override
					public void OnButtonNegativeClick() {
						shown[0].dismissAllowingStateLoss();
						if (mInfoDialog == shown[0]) {
							mInfoDialog = null;
						}
					}

					@Override
					public void OnCancelClick() {
						
					}
			
		});
		shown[0] = mInfoDialog;
		mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}

	public class FollowTask extends AsyncTask<Void, String, Integer> implements
			DialogInterface.OnCancelListener {

		private User user;
		private boolean isFollow;
		
		public FollowTask(User user,boolean isFollow) {
			this.user = user;
			this.isFollow = isFollow;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// This stays null when the request throws, and onPostExecute reports null as a
			// failure.
			Integer result = null;
			try {
				
				RequestExecuter rr = new RequestExecuter(getActivity());
				
				// follow
				if (isFollow){
                    result = rr.follow(user.userId);
				}
				// unfollow
				else{
					result = rr.unfollow(user.userId);
				}

			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// request failed
			if (result == null) showErrorDialog(getString(R.string.error_follow));
			// add user :according response ("requested or following")
			else if (result == 0) BravaRelApplication.currentUser.followingIds.add(user.userId);
			else if(result == 1)BravaRelApplication.currentUser.requestedIds.add(user.userId);
			// remove user: according response ("requested or following")
			else if(result == 2){
				// Result 2 removes the user from both id lists. Each scan stops at its first
				// match, because removing shifts the later indices and leaves count stale.
				int count =BravaRelApplication.currentUser.followingIds.size();
				for (int i=0;i<count;i++){
					if (BravaRelApplication.currentUser.followingIds.get(i) == user.userId){
						BravaRelApplication.currentUser.followingIds.remove(i);
					    break;
					}
				}
				count =BravaRelApplication.currentUser.requestedIds.size();
				for (int i=0;i<count;i++){
					if (BravaRelApplication.currentUser.requestedIds.get(i) == user.userId){
						BravaRelApplication.currentUser.requestedIds.remove(i);
					    break;
					}
				}
			}
			// error follow or unfollow
			else {
    		    showErrorDialog(getString(R.string.error_follow));
    		}
			
			// This runs for every non-cancelled outcome, error paths included, so the row always
			// leaves its in-progress state.
			user.isFollowInProcess = false;
			refresh(user);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled request also clears the flag and redraws the row.
			user.isFollowInProcess = false;
			refresh(user);
		}

	}
	

	/**
	 * Receives one page of users; null signals that the load failed.
	 */
	public interface IItemsReadyListener {

		public void onItemsReady(ArrayList<User> data);

	}

	/**
	 * Fetches one page. searchUsers fills mList and returns the JSON reply. Any status other than
	 * "success" takes the first entry of "errors" as the error message.
	 */
	public class LoadUsersTask extends AsyncTask<Void, Void, ArrayList<User>> {

        private String mErrorMessage;
        private boolean mFailed;

		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";
		
		private ArrayList<User> mList = new ArrayList<User>();
		private int mLimit;
		/**
		 * This shadows the fragment's mQuery, so the task keeps the query it was built with.
		 */
		private String mQuery;
		private int mOffset;
		
		private IItemsReadyListener mListener;

		public LoadUsersTask(String query,int offset,int limit,
				IItemsReadyListener listener) {
			mOffset = offset;
			mLimit = limit;
			mQuery = query;
		    mListener = listener;	
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<User> doInBackground(Void... params) {
			
			try {
                RequestExecuter rr = new RequestExecuter(getActivity());

                String json = rr.searchUsers(mQuery, mOffset, mLimit, mList);
				String status = "";
				JSONObject user = new JSONObject(json);
				status =  user.getString("status");
				
				// If the errors array is empty, no message is set and onPostExecute takes the
				// success path.
				if (!status.equals(STATUS_SUCCESS)){
					 JSONArray array = user.getJSONArray("errors");
					 if (array != null && array.length()>0){
						mErrorMessage = array.getString(0);
					 }
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				mFailed = true;
			}
			
			// mList is returned even if the request or parsing throws; such a failure gets a
			// generic error message in onPostExecute.
			return mList;
		}

		@Override
		protected void onPostExecute(ArrayList<User> list) {
			super.onPostExecute(list);
            // An exception with no server message gets a generic error text.
            if (mFailed && mErrorMessage == null){
                mErrorMessage = getString(R.string.error_occurred);
            }

            if (mErrorMessage == null){
                if (list != null) {
                    mListener.onItemsReady(list);
                    mUsersEndlessAdapter.notifyDataSetChanged();
                }
                // This raises the cap past the current size so the next page can load. For
                // example, after a first page of 36 rows it becomes 36 + 36 + 1 = 73, and the next
                // check 36 < 73 passes.
                MAX_LIMIT = mUserList.size() + MAX_REQUEST + 1;
                ((MainActivity)getActivity()).searchUsers(mQuery);
            }else{
                // A null page makes the endless adapter stop asking for more and hide its spinner.
                mListener.onItemsReady(null);
                showErrorDialog(mErrorMessage);
            }
		}
	}

	/**
	 * Its data is the same list as mUserList, so data.size() is the offset of the next page.
	 */
	class UsersEndlessAdapter extends EndlessAdapter implements
            IItemsReadyListener {

		public boolean hasMoreData = true;
		private View mProgress;	
		private ArrayList<User> data;

		/**
		 * This needs getPendingView to have created mProgress.
		 */
		public void hideProgress() {
			mProgress.setVisibility(View.GONE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.frame_loading_view, null);
			return mProgress;
		}
		
		public UsersEndlessAdapter(FollowAdapter usersAdapter,ArrayList<User> list){
			super(usersAdapter);
			data = list;
		}
		
		@Override
		public void onItemsReady(ArrayList<User> data) {
			// An empty or failed page ends paging. mProgress must already exist here, since it is
			// used without a null check.
			if ((data == null) || (data.size() == 0)) {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			} else {
				hasMoreData = true;
				// The spinner view is built here if the endless adapter has not yet asked for its
				// pending view.
				if (mProgress == null){
					mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);
				mUserList.addAll(data);
				mUsersEndlessAdapter.onDataReady();
		
			}
		}

		@Override
		protected void appendCachedData() {

		}

		@Override
		protected boolean cacheInBackground() {
			// When offline, no request is made, but hasMoreData stays true and the reload flag is
			// set, so onResume can try again.
			if ((getWrappedAdapter().getCount()<MAX_LIMIT) && (hasMoreData == true)) {
				if (ConnectionDetector.isConnectingToInternet(getActivity())) {
					mLoadUsersTask = new LoadUsersTask(mQuery,data.size(),MAX_REQUEST, this);
					mLoadUsersTask.execute();
				} else {
					mReloadOnResume = true;
				}
			} else {
				mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}
			// Returning true keeps the pending spinner row in the list; false removes it.
			return hasMoreData;
		}
	}

}
