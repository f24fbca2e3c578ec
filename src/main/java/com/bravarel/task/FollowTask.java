/*
 * Sends one follow or unfollow request in the background and applies the server's answer on the
 * main thread. onPreExecute tells the listener the request started, and doInBackground returns the
 * answer, or null on any failure. onPostExecute then edits the current user's followingIds and
 * requestedIds and mUser's followersCount before the two refresh callbacks.
 */
package com.bravarel.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;

/**
 * Follows or unfollows a user from the profile screen. The answer (0 following, 1 requested,
 * 2 neither) updates the current user's id lists and the user's follower count; the header and
 * content are refreshed after every answer so the spinner goes away.
 */
public class FollowTask extends AsyncTask<Void, Void, Integer> {

	public interface OnActionFollowTaskListener {
		void OnFollowTaskHeaderRefresh(User user);

		void OnFollowTaskContentRefresh(User user);

		void OnFollowTaskStartFollow();

		void OnFollowTaskShowError(String message);
	}

	private Activity mActivity;
	private OnActionFollowTaskListener mListener;
	private User mUser;
	private boolean mIsFollow;

	public FollowTask(Activity activity, OnActionFollowTaskListener listener, User user, boolean isFollow) {
		mActivity = activity;
		mListener = listener;
		mUser = user;
		mIsFollow = isFollow;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mListener.OnFollowTaskStartFollow();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			RequestExecuter executer = new RequestExecuter(mActivity);
			return mIsFollow ? executer.follow(mUser.userId) : executer.unfollow(mUser.userId);
		} catch (Exception e) {
			// Null stands for a failed request and is reported as the follow error.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer answer) {
		super.onPostExecute(answer);
		User currentUser = BravaRelApplication.currentUser;
		// Kept boxed: on a List, remove(int) would take the id as an index.
		Integer userId = mUser.userId;
		boolean wasFollowing = currentUser.followingIds.contains(userId);

		if (answer == null || answer < 0 || answer > 2) {
			mListener.OnFollowTaskShowError(mActivity.getString(R.string.error_follow));
		} else if (answer == 0) {
			// Counting only a new follow keeps a repeated 0 answer from raising the count twice.
			if (!wasFollowing) {
				currentUser.followingIds.add(userId);
				mUser.followersCount++;
			}
		} else if (answer == 1) {
			currentUser.requestedIds.add(userId);
		} else {
			currentUser.requestedIds.remove(userId);
			// The count drops only when the id really was in followingIds, e.g. 10 followers
			// become 9.
			if (currentUser.followingIds.remove(userId))
				mUser.followersCount--;
		}

		mListener.OnFollowTaskHeaderRefresh(mUser);
		mListener.OnFollowTaskContentRefresh(mUser);
	}
}
