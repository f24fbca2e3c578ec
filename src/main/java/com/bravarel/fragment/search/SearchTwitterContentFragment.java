/*
 * Lists Twitter friends fetched through RequestExecuter, loads them a page of MAX_REQUEST at a
 * time as the list scrolls, and lets the user follow, unfollow or invite each one.
 * UsersEndlessAdapter wraps FriendsAdapter and, when its pending row is reached, starts a
 * LoadUsersTask whose offset is the current list size. The task hands its page back through
 * onItemsReady, which appends it to mUserList, the list the wrapped adapter reads. FollowTask and
 * InviteTask report back on the main thread: they update the shared current user's id lists or the
 * friend's flags, swap the matching entry through refresh(Friend), and notify FriendsAdapter.
 * Inviting takes two steps: a click opens a message dialog, and only its send button starts
 * InviteTask.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.FriendsAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Friend;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTwitterContentFragment extends Fragment implements FriendsAdapter.OnActionFriendsAdapterListener, InfoDialog.OnDialogClickListener {
	public static final String TAG = SearchTwitterContentFragment.class.getName();
	private ListView mListView;
	public static final int RESULT_PROFILE = 1;
	
	public static final int MAX_REQUEST = 20;
	/**
	 * Static, so every instance shares it. It caps the wrapped adapter's row count and is raised
	 * after each successful page to list size + MAX_REQUEST + 1. For example, after a first page
	 * of 20 it becomes 20 + 20 + 1 = 41, so a row count of 20 still allows another load.
	 */
	public static int MAX_LIMIT = MAX_REQUEST;	
	/**
	 * FriendsAdapter and UsersEndlessAdapter both hold this same instance, so pages appended here
	 * and entries replaced by refresh(Friend) show in both.
	 */
	private ArrayList<Friend> mUserList;
	
	private UsersEndlessAdapter mUsersEndlessAdapter;
	private LoadUsersTask mLoadUsersTask;
	private FollowTask mFollowTask;	
	private InviteTask mInviteTask;
	private FriendsAdapter mAdapter;
	
	/**
	 * Holds a parcel copy of the friend from OnInviteClick until a dialog button is pressed. The
	 * negative path and a null result clear it.
	 */
	private Friend mCurrentInvitedFriend;
	
	private InfoDialog mInfoDialog;
	private InfoDialog mDialog;
	
	public static final SearchTwitterContentFragment newInstance(){
		SearchTwitterContentFragment fragment = new SearchTwitterContentFragment();
		return fragment;
	}
	
	public void setData(Intent data){
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A task cancelled here never reaches onPostExecute, so no dialog is shown and no state is
		// updated after the fragment is destroyed.
		if (mLoadUsersTask != null) {
			mLoadUsersTask.cancel(true);
			mLoadUsersTask = null;
		}
		if (mFollowTask != null){
			mFollowTask.cancel(true);
			mFollowTask = null;
		}
		if (mInviteTask != null){
			mInviteTask.cancel(true);
			mInviteTask = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserList = new ArrayList<Friend>();
		// Created once per fragment instance and kept, so a recreated view wraps the same adapter
		// and list again.
		mAdapter = new FriendsAdapter(getActivity(), this, mUserList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.work_content_search_social, container, false);		
		mListView = (ListView) view.findViewById(R.id.listview_users);
		if (mUserList == null) {
			mUserList = new ArrayList<Friend>();
		}
		mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
		// With background running off, EndlessAdapter calls cacheInBackground on the main thread.
		// That is why it can start an AsyncTask and change mProgress directly.
		mUsersEndlessAdapter.setRunInBackground(false);
		
		mListView.setAdapter(mUsersEndlessAdapter);
		return view;
	}	
	
	public void refresh() {
	}
	
	
	/**
	 * Matches by existingUserID when both ids are positive, otherwise by uid. For example, an
	 * entry with id 0 and uid "a" matches data with id 5 and uid "a". Each entry's uid is
	 * dereferenced, so it must be non-null. Only the first match is replaced, with a parcel copy,
	 * so the list does not share the caller's instance.
	 */
	public void refresh(Friend data) {
		int len = 0;
		if (data != null){
			len = mUserList.size();
			for (int i = 0; i < len; i++){
				Friend friend = mUserList.get(i);
				if ((friend.existingUserID > 0 && data.existingUserID > 0 && friend.existingUserID == data.existingUserID)||
					friend.uid.equals(data.uid)){
					// replace the list entry with a copy of the updated friend
					Parcel parcel = Parcel.obtain();
					data.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					mUserList.set(i, Friend.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
		}
		// Runs even when data is null or nothing matched, so a call with null just redraws the
		// list.
		if (mUsersEndlessAdapter != null) {
			mUsersEndlessAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_PROFILE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The profile screen returns the updated friend under the "user" extra.
				Friend user = data.getParcelableExtra("user");
				refresh(user);
			}
			break;
		}
	}
	
	private void showErrorDialog(String message){
		// A task finishing while the screen is away shows no dialog.
		if (!isResumed()){
			return;
		}
		// A one-slot array lets the listener refer to the dialog that is built in the same
		// expression. The identity check clears mInfoDialog only if no newer error dialog has
		// replaced it.
		final InfoDialog[] shown = new InfoDialog[1];
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener(){
			@Override
			public void OnButtonNegativeClick() {
				shown[0].dismissAllowingStateLoss();
				if (mInfoDialog == shown[0]) {
					mInfoDialog = null;
				}
			}

			@Override
			public void OnButtonPositiveClick(String result) {
			}

			@Override
			public void OnCancelClick() {
			}
		 });	
		shown[0] = mInfoDialog;
		mInfoDialog.show(getActivity().getSupportFragmentManager(),"errorDialog");
	}
	
	public interface IItemsReadyListener {
		public abstract void onItemsReady(ArrayList<Friend> data);
	}	
	
	//****************** OnActionFriendsAdapterListener ******************/
	@Override
	public void OnProfileClick(Friend user) {
		Intent intentData = new Intent();
		intentData.putExtra("btn_back_caption", "Twitter Friends");
		intentData.putExtra("header_caption", user.screenName);
		intentData.putExtra("user_id", user.existingUserID);
		((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, intentData);
	}

	@Override
	public void OnFollowClick(Friend user, boolean checked) {
		if (user != null){
			// The row is marked as busy before the request starts. mFollowTask keeps only the
			// latest task, so onDestroy cancels only that one.
			user.isFollowInProcess = true;
			mFollowTask = new FollowTask(user, checked);
			mFollowTask.execute();
		}
	}

	@Override
	public void onFollowRequestReady(Friend data) {
		data.isFollowInProcess =  false;
		refresh(data);
	}

	@Override
	public void OnInviteClick(Friend user) {
		// A parcel copy is taken so later changes to the row's Friend do not alter the pending
		// invite.
		Parcel parcel = Parcel.obtain();
		user.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		mCurrentInvitedFriend = Friend.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		showDialog();
	}

	@Override
	public void onInviteRequestReady(Friend data) {
		data.isFollowInProcess =  false;
		refresh(data);
	}

	/********************************************** InfoDialog.OnDialogClickListener ***************************/
	private void showDialog(){		
		String message = getString(R.string.invite_text);
		mDialog = InfoDialog.newInstance(R.layout.dialog_invite, "Message", message, getString(R.string.report_cancel), getString(R.string.report_send), this);
		mDialog.show(getActivity().getSupportFragmentManager(),"Invite");
	}
	
	@Override
	public void OnButtonNegativeClick() {
		// The keyboard is hidden before dismissing because the invite layout takes typed text. The
		// adapter then gets the copy back through inviteTaskReady.
		mDialog.hideSoftKeyboard(getActivity());
		mDialog.dismiss();
		mDialog = null;			
		if (mAdapter != null){
			mAdapter.inviteTaskReady(mCurrentInvitedFriend);
		}
		mCurrentInvitedFriend = null;
	}
	
	@Override
	public void OnButtonPositiveClick(String result) {
		// A null text counts as a failed invite and is handled like a cancel, plus an error
		// dialog. Otherwise the task takes the copy and its uid with type "twitter". The dialog is
		// dismissed in both cases.
		if (result == null){
			showErrorDialog(getString(R.string.invite_error_message));	
			if (mAdapter != null){
				mAdapter.inviteTaskReady(mCurrentInvitedFriend);
			}
			mCurrentInvitedFriend = null;
		}else {
			mInviteTask = new InviteTask(mCurrentInvitedFriend, "twitter", mCurrentInvitedFriend.uid, result);
			mInviteTask.execute();
		}
		mDialog.hideSoftKeyboard(getActivity());
		mDialog.dismiss();
		mDialog = null;			
	}

	@Override
	public void OnCancelClick() {
		// Cancelling the dialog follows the same path as the negative button.
		OnButtonNegativeClick();
	}

	//================================================================ FollowTask ============================================
	public class FollowTask extends AsyncTask<Void, String, Integer> implements DialogInterface.OnCancelListener {
		private Friend user;
		private boolean isFollow;

		public FollowTask(Friend user, boolean isFollow) {
			this.user = user;
			this.isFollow = isFollow;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Any exception leaves res null, which onPostExecute reports as a follow error.
			Integer res = null;
			try {
				RequestExecuter requestExecuter = new RequestExecuter(getActivity());
				if (isFollow) {
					res = requestExecuter.follow(user.existingUserID);
				}else{
					res = requestExecuter.unfollow(user.existingUserID);
				}
			} catch (Exception e) {
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Code 0 adds or removes the id in followingIds and sets isFollowed to match. Code 1
			// only adds the id to requestedIds. Code 2 removes the id from both lists and clears
			// isFollowed. Null or any other code shows the error dialog. Each removal drops only
			// the first match.
			if (result == null) {
				showErrorDialog(getString(R.string.error_follow));
			} else if (result == 0) {
				if (!isFollow) {
				    int len = BravaRelApplication.currentUser.followingIds.size();
				    for (int i = 0; i < len; i++){
				    	if (BravaRelApplication.currentUser.followingIds.get(i) == user.existingUserID){
				    		BravaRelApplication.currentUser.followingIds.remove(i);
				    		break;
				    	}
				    }
				    user.isFollowed = false;
				} else {
					BravaRelApplication.currentUser.followingIds.add(user.existingUserID);
					user.isFollowed = true;
				}
			} else if (result == 1){
				BravaRelApplication.currentUser.requestedIds.add(user.existingUserID);
			} else if (result == 2){
			    int len = BravaRelApplication.currentUser.followingIds.size();
			    int i = 0; 
				for (i = 0; i < len; i++){
			    	if (BravaRelApplication.currentUser.followingIds.get(i) == user.existingUserID){
			    		BravaRelApplication.currentUser.followingIds.remove(i);
			    		break;
			    	}
			    }
				len = BravaRelApplication.currentUser.requestedIds.size();
				for (i = 0; i < len; i++){
			    	if (BravaRelApplication.currentUser.requestedIds.get(i) == user.existingUserID){
			    		BravaRelApplication.currentUser.requestedIds.remove(i);
			    		break;
			    	}
			    }
				user.isFollowed = false;
			} else {
				showErrorDialog(getString(R.string.error_follow));
			}
			// This runs on every branch, errors included, so the row's busy state is always handed
			// back to FriendsAdapter.
			refresh(user);
			if (mAdapter != null) {
				mAdapter.followTaskReady(user);
			}
		}
	}	
	
	//================================================================ InviteTask ============================================
	public class InviteTask extends AsyncTask<Void, String, String> implements DialogInterface.OnCancelListener {
		private Friend user;
		private String type;
		private String uid;
		private String message;
		private String mErrorMessage;
		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";

		public InviteTask(Friend item, String type, String uid, String message) {
			user = item;
			this.type = type;
			this.uid = uid;
			this.message = message;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Null on any exception. onPostExecute then fails to parse it and shows the generic
			// error.
			String response = null;
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				response = executer.inviteFriend(type, uid, message);
			} catch (Exception e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null or unparsable response lands in the catch. A non-success status with an
				// empty "errors" array shows nothing. isInvited is set only when the status is
				// "success".
				JSONObject resultJSON = new JSONObject(result);
				String status = resultJSON.getString("status");
				if (!status.equals("success")) {
					JSONArray errorsJSON = resultJSON.getJSONArray("errors");
					if (errorsJSON != null && errorsJSON.length() > 0) {
						mErrorMessage = errorsJSON.getString(0);
						showErrorDialog(mErrorMessage);
					}
				} else {
					user.isInvited = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				showErrorDialog(mErrorMessage);
			}
			// Runs whatever the outcome, so the adapter always hears the invite has ended.
			refresh(user);
			if (mAdapter != null) {
				mAdapter.inviteTaskReady(user);
			}
		}
	}
	
	//========================================================== LoadUsersTask ==============================================================
	public class LoadUsersTask extends AsyncTask<Void, Void, ArrayList<Friend>> {
		/**
		 * RequestExecuter fills this list directly. The response JSON is read only for its status
		 * and errors.
		 */
		private ArrayList<Friend> mList = new ArrayList<Friend>();
		private IItemsReadyListener mListener;
		private int mOffset;
		private int mLimit;
		private String mErrorMessage;	
		private boolean mFailed;
		public static final String STATUS_ERROR = "error";
		public static final String STATUS_SUCCESS = "success";
		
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
		protected ArrayList<Friend> doInBackground(Void... params) {
			String response = null;
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				// The offset and limit come from cacheInBackground: the current list size and
				// MAX_REQUEST.
				response = executer.findFriendsTwitter(mOffset, mLimit, mList);
				JSONObject resultJSON = new JSONObject(response);
				String status = resultJSON.getString("status");
				if (!status.equals("success")) {
					JSONArray errorsJSON = resultJSON.getJSONArray("errors");
					if (errorsJSON != null && errorsJSON.length() > 0) {
						mErrorMessage = errorsJSON.getString(0);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
				// mFailed marks a thrown exception. A server error instead sets mErrorMessage,
				// from the first entry of "errors".
				mFailed = true;
			}
			return mList;
		}

		@Override
		protected void onPostExecute(ArrayList<Friend> result) {
			super.onPostExecute(result);
			// A failure with no server message falls back to the generic error text.
			if (mFailed && mErrorMessage == null) {
				mErrorMessage = getString(R.string.error_occurred);
			}
			if (mErrorMessage != null) {
				// On error the page is still passed on. An empty page there stops paging through
				// hasMoreData. MAX_LIMIT is not raised on this path.
				mListener.onItemsReady(result);
				showErrorDialog(mErrorMessage);		
			} else {
				if (result != null) {
					mListener.onItemsReady(result);
					mUsersEndlessAdapter.notifyDataSetChanged();
				}
				// This runs after onItemsReady has appended the page, so the size already includes
				// it.
				MAX_LIMIT = mUserList.size() + MAX_REQUEST + 1;
			}
		}
	}

	
	// ========================================================== UsersEndlessAdapter ==============================================================
	class UsersEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
		private View mProgress;
		private ArrayList<Friend> data;

		public UsersEndlessAdapter(FriendsAdapter usersAdapter, ArrayList<Friend> array) {
			super(usersAdapter);
			data = array;
		}

		/**
		 * Stays true until an empty page arrives or the MAX_LIMIT cap is reached.
		 */
		public boolean hasMoreData = true;

		public void hideProgress() {
			// Depends on getPendingView or onItemsReady having set mProgress first.
			mProgress.setVisibility(View.GONE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// The last pending row is kept so later steps can show or hide it.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			return mProgress;
		}

		@Override
		public void onItemsReady(ArrayList<Friend> data) {
			// Appends into mUserList, which is the same list as data here. onDataReady then tells
			// EndlessAdapter the pending load has finished so it redraws. A null or empty page
			// ends paging instead, and needs mProgress to be set already.
			if (data != null && data.size() != 0) {
				hasMoreData = true;
				if (mProgress == null) {
					mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);
				mUserList.addAll(data);
				mUsersEndlessAdapter.onDataReady();
			} else {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
			}
		}

		@Override
		protected boolean cacheInBackground() {
			// The returned flag tells EndlessAdapter whether to keep the pending row. Offline, no
			// request is started and the pending row is dropped.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
				if (ConnectionDetector.isConnectingToInternet(getActivity())){
					mLoadUsersTask = new LoadUsersTask(data.size(), MAX_REQUEST, this);
					mLoadUsersTask.execute();	
				} else {
					mProgress.setVisibility(View.GONE);
					return false;
				}
			} else {
				mProgress.setVisibility(View.GONE);
				hasMoreData = false;
			}
			return hasMoreData;
		}

		@Override
		protected void appendCachedData() {
		}
	}
	
}
