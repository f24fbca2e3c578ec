/*
 * refresh() clears the list and starts LoadPopularUsers, which fills its own list in the
 * background and, on success, copies it into mUserList, the list backing the UsersAdapter built in
 * onCreate. The adapter reports profile taps, follow taps and finished follow requests through the
 * listener methods. A follow tap marks the user as in process and runs FollowTask, whose integer
 * answer updates the current user's id lists. refresh(User) then swaps in a copy of that user and
 * redraws the rows, and profile results from onActivityResult take the same path. onPause cancels
 * both tasks.
 */
package com.bravarel.fragment;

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

import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.UsersAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists trending users with follow and unfollow actions. It keeps BravaRelApplication.currentUser's
 * followingIds and requestedIds in step with the server's answers.
 */
public class DiscoverUsersFragment extends Fragment implements
		UsersAdapter.OnActionUsersAdapterListener {
	/**
	 * Request code that onActivityResult checks before reading a returned user.
	 */
	public static final int RESULT_PROFILE = 1;
	public static final String TAG = DiscoverUsersFragment.class.getName();

	private LoadPopularUsers mPopularTask;
	private FollowTask mFollowTask;
	private InfoDialog mInfoDialog;
	private UsersAdapter mAdapter;
	private ListView mListView;
	private View mProgressView;
	private ArrayList<User> mUserList;
	
	public static final DiscoverUsersFragment newInstance() {
		DiscoverUsersFragment fragment = new DiscoverUsersFragment();
		
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The first argument is true only while no users are held; the second is true in both
		// branches.
		if (mUserList != null && mUserList.size() != 0) {
			((MainActivity) getActivity()).refresh(false, true);
		} else {
			((MainActivity) getActivity()).refresh(true, true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (mPopularTask != null) {
			mPopularTask.cancel(true);
			mPopularTask = null;
		}
		
		if (mFollowTask != null) {
			mFollowTask.cancel(true);
			mFollowTask = null;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance, so a recreated view gets the same adapter and the
		// users already loaded.
		mUserList = new ArrayList<User>();
		mAdapter = new UsersAdapter(getActivity(), DiscoverUsersFragment.this, mUserList);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discover_users_content, container, false);
		
		mListView = (ListView) view.findViewById(R.id.listview_users);
		mProgressView = view.findViewById(R.id.progress_view);

		mListView.setAdapter(mAdapter);
		
		return view;
	}

	/**
	 * Clearing and notifying empties the rows at once, so old users don't stay on screen while the
	 * new load runs.
	 */
	public void refresh() {
		if (mUserList != null) {
			mUserList.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		mPopularTask = new LoadPopularUsers();
		mPopularTask.execute(new Void[0]);
	}

	/**
	 * Matches on userId and replaces only the first match. The entry becomes a copy rebuilt
	 * through a Parcel via User.CREATOR, not the passed object. A null user or no match only
	 * notifies the adapter.
	 */
	public void refresh(User user) {
		if (user != null) {
			int count = mUserList.size();
			for (int i=0;i<count;i++) {
				User local_user = mUserList.get(i);
				if (local_user.userId == user.userId) {
					Parcel parcel = Parcel.obtain();
					user.writeToParcel(parcel, 0);
					// The read must start at the beginning of what writeToParcel just wrote.
					parcel.setDataPosition(0);
					mUserList.set(i, User.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case RESULT_PROFILE:
                // Only an OK result with data is applied; the user comes from the "user" extra.
                if (resultCode == Activity.RESULT_OK && data != null) {
                	User user = data.getParcelableExtra("user");
                	refresh(user);
                }
                break;
        }
    }
	
	@Override
	public void OnProfileClick(User user) {
		Intent intentData = new Intent();
		intentData.putExtra("btn_back_caption", "Discover");
		// The profile screen receives the username, not the userId.
		intentData.putExtra("name", user.username);
		((MainActivity)getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, intentData);
	}
	
	@Override
	public void OnFollowClick(User user, boolean isFollow) {
				
		if (user != null) {
			// Set before the request starts; onPostExecute or onCancelled clears it and calls
			// refresh(user).
			user.isFollowInProcess = true;
			// A second tap replaces this reference, so onPause cancels only the latest follow
			// task.
			mFollowTask = new FollowTask(user, isFollow);
			mFollowTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Yields null when the request throws, and onPostExecute treats null as a failed request.
	 */
	public class FollowTask extends AsyncTask<Void, String, Integer> implements
			DialogInterface.OnCancelListener {
		private User user;
		private boolean isFollow;
		
		public FollowTask(User user, boolean isFollow) {
			super();

			this.user = user;
			this.isFollow = isFollow;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer ret = null;
			
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				if (isFollow) {
					ret = executer.follow(user.userId);
				} else {
					ret = executer.unfollow(user.userId);
				}
			} catch (Exception e) {}

			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer answer) {
			super.onPostExecute(answer);

			// The add branches append without checking whether the id is already present.
			if (answer == null) { //request failed
				showErrorDialog(getActivity().getString(R.string.error_follow));
			} else if (answer == 0) { //OK
				BravaRelApplication.currentUser.followingIds.add(user.userId);
			} else if (answer == 1) { //REQUESTED
				BravaRelApplication.currentUser.requestedIds.add(user.userId);
			} else if (answer == 2) { //NO
				// Each loop removes only the first matching id and then breaks, so the index shift
				// after removal never affects the loop.
				int count = BravaRelApplication.currentUser.followingIds.size();
				for (int i=0;i<count;i++) {
					if (BravaRelApplication.currentUser.followingIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.followingIds.remove(i);
						break;
					}
				}
				count = BravaRelApplication.currentUser.requestedIds.size();
				for (int i=0;i<count;i++) {
					if (BravaRelApplication.currentUser.requestedIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.requestedIds.remove(i);
						break;
					}
				}
			} else { //ERROR
				showErrorDialog(getActivity().getString(R.string.error_follow));
			}

			// Runs for every answer, errors included, so the row always leaves its in-process
			// state.
			user.isFollowInProcess = false;
			refresh(user);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			user.isFollowInProcess = false;
			refresh(user);
		}
	}
	
	@Override
	public void onFollowRequestReady(User user) {
		user.isFollowInProcess = false;
		
		refresh(user);
	}
	
	/**
	 * Delivers users through mList, which getTrendingUsers fills. The returned JSONObject is only
	 * inspected for an "errors" array, and a thrown exception yields null.
	 */
	public class LoadPopularUsers extends AsyncTask<Void, Void, JSONObject> {
		private String mErrorMessage;
		private ArrayList<User> mList;

		public LoadPopularUsers() {
			mList = new ArrayList<User>();
		}

		@Override
		protected void onPreExecute() {
			if (mProgressView != null) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			
			super.onPreExecute();
	    }
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				object = executer.getTrendingUsers(mList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}
		
		@Override
		protected void onPostExecute(final JSONObject object) {
			super.onPostExecute(object);

			if (object != null) {
				// An absent or empty "errors" array counts as success.
				if (object.optJSONArray("errors") == null || object.optJSONArray("errors").length() == 0) {
					mUserList.clear();
					// mUserList is the adapter's own list, so its contents are replaced in place
					// rather than assigning a new list.
					mUserList.addAll(mList);
					mAdapter.notifyDataSetChanged();
				} else {
					try {
						JSONArray errors = object.getJSONArray("errors");

						if (errors != null && errors.length() > 0) {
							// Only the first error string is shown.
							mErrorMessage = errors.getString(0);
							
							showErrorDialog(mErrorMessage);
						}
					} catch (Exception e) {
						showErrorDialog(getActivity().getString(R.string.error_occurred));
					}
				}
			} else {
				showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
			
			((MainActivity) getActivity()).refresh(false, true);
			
			if (mProgressView != null) {
				mProgressView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The close button dismisses the dialog created by this call. The field is cleared only if it
	 * still points to that dialog, so a newer dialog shown by a later call is left alone.
	 */
	private void showErrorDialog(String message) {
		final InfoDialog[] shown = new InfoDialog[1];
		mInfoDialog =
			InfoDialog.newInstance(R.layout.dialog_info,
					message,
					getActivity().getString(R.string.report_close),
					null,
					new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnCancelClick() {
				}
				
				@Override
				public void OnButtonPositiveClick(String result) {
					
				}

				@Override
				public void OnButtonNegativeClick() {
					shown[0].dismissAllowingStateLoss();
					if (mInfoDialog == shown[0]) {
						mInfoDialog = null;
					}
				}
		});
		// Filled after newInstance because the listener is built before the dialog exists; the
		// one-slot array gives the anonymous class a final holder it can read later.
		shown[0] = mInfoDialog;
	
		mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}
}
