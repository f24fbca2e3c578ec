/*
 * Lists the users who liked an item, each with an avatar, name, username and a follow button.
 * Unlike the other adapters, it runs follow and unfollow itself. FollowTask calls RequestExecuter
 * off the UI thread, then records the outcome in BravaRelApplication.currentUser.followingIds or
 * requestedIds. After that it calls IFollowListener.onRequestReady. Avatar taps pass a copy of the
 * adapter's User and the tapped username to OnActionLikesListener. The owner calls pause() to
 * cancel the latest request.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.IFollowListener;
import com.bravarel.pojo.Like;
import com.bravarel.pojo.Profile;
import com.bravarel.pojo.User;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class LikesAdapter extends ArrayAdapter<Like> {

	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		ButtonAutoBg btnStatus;
		ProgressBar progressBar;
	}

	private ArrayList<Like> mLikeList;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	OnActionLikesListener mLikesListener;
	/**
	 * Only the most recently started task is kept, so pause cancels that one alone.
	 */
	private FollowTask mFollowTask;
	private IFollowListener mListener;
	/**
	 * A copy made by setUser, so later changes to the caller's User do not reach it.
	 */
	private User mUser;
	private Activity mContext;

	public LikesAdapter(Activity activity, User user, IFollowListener l,
			ArrayList<Like> likeList, OnActionLikesListener likesListener) {
		super(activity, 0, likeList);
		mContext = activity;
		mListener = l;
		setUser(user);
		mLikesListener = likesListener;
		mLikeList = likeList;
		mInflater = LayoutInflater.from(activity);
		// Unlike the friend adapters, no rounded displayer is set, so avatars are drawn square.
		mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true).build();
		mImageLoader = BravaRelApplication.imageLoader;
	}
	
	/**
	 * Cancels with interruption allowed and drops the reference so a later pause is a no-op.
	 */
	public void pause() {
		if (mFollowTask != null) {
			mFollowTask.cancel(true);
			mFollowTask = null;
		}
	}

	/**
	 * Stores a copy of the given user, made through a Parcel.
	 */
	public void setUser(User user) {
		// A null user leaves the previous copy in place; in the constructor mUser then stays null.
		if (user != null) {
			Parcel p = Parcel.obtain();
			user.writeToParcel(p, 0);
			// Rewinds to the start before reading; otherwise createFromParcel would read past the
			// data just written.
			p.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(p);
			p.recycle();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Like like = mLikeList.get(position);

		if (convertView == null
				|| (!(convertView.getTag() instanceof ViewHolder))) {
			convertView = mInflater.inflate(R.layout.item_list_likers, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.liker_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.liker_name);
			holder.description = (TextView) convertView
					.findViewById(R.id.liker_description);
			holder.btnStatus = (ButtonAutoBg) convertView
					.findViewById(R.id.btn_change_status);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.follow_progress_bar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.thumb
				.setOnClickListener(mProfileListener);
		final Profile profile = like.profile;
		// Clears the tag first, so a row without a profile has a null tag and mProfileListener
		// returns early.
		holder.thumb.setTag(null);
		if (profile != null && profile.avatarURL != null) {
			mImageLoader.displayImage(profile.avatarURL, holder.thumb,
					mOptions);
		} else {
			// Cancels any load still pending on this recycled view so an earlier row's avatar
			// cannot arrive later.
			mImageLoader.cancelDisplayTask(holder.thumb);
			holder.thumb.setImageDrawable(null);
		}
		if (profile != null) {
			holder.thumb
					.setTag(like.profile.username);
			holder.name.setText((profile.screenName));
			holder.description.setText((profile.username));

		} else {
			holder.name.setText(null);
			holder.description.setText(null);
		}
		
		holder.btnStatus.setTag(like.userId);

		final ViewHolder holder1 = holder;
		holder.btnStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			 
					holder1.btnStatus.setVisibility(View.GONE);
					holder1.progressBar.setVisibility(View.VISIBLE);

					if (BravaRelApplication.currentUser != null) {
						// The current user's isNeedFollow picks follow or unfollow for this liker.
						boolean isFollow=BravaRelApplication.currentUser.isNeedFollow(like.userId);
						mFollowTask = new FollowTask(like, holder1,
								mListener, isFollow);
						mFollowTask.execute();
					}
				

			}

		});

		// Your own like gets no button; otherwise following wins over requested, and requested
		// wins over follow.
		if (BravaRelApplication.currentUser!=null){
			if (BravaRelApplication.currentUser.profile.userId == like.userId) {
				holder.btnStatus.setVisibility(View.GONE);
			} else {
				if (BravaRelApplication.currentUser.followingIds.contains(like.userId)) {
					holder.btnStatus
							.setBackgroundResource(R.drawable.btn_following);
					holder.btnStatus.setVisibility(View.VISIBLE);
				} else if (BravaRelApplication.currentUser.requestedIds
						.contains(like.userId)) {
					holder.btnStatus
							.setBackgroundResource(R.drawable.btn_requested);
					holder.btnStatus.setVisibility(View.VISIBLE);
				} else {
					holder.btnStatus.setBackgroundResource(R.drawable.btn_follow);
					holder.btnStatus.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	private View.OnClickListener mProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String user_name = (String) v.getTag();
			if (user_name == null) {
				return;
			}
			mLikesListener.OnLikesProfileClick(mUser, user_name);
		}
	};

	public interface OnActionLikesListener {
		void OnLikesProfileClick(final User user, String username);
	}

	/**
	 * Also an OnCancelListener so it can be attached to a dialog; on cancel it stops itself and
	 * restores the button.
	 */
	public class FollowTask extends AsyncTask<Void, String, Integer> implements
			DialogInterface.OnCancelListener {
		private Like like;
		private ViewHolder holder;
		private IFollowListener listener;
		private boolean isFollow;

		public FollowTask(Like like, ViewHolder holder,
				IFollowListener listener, boolean isFollow) {
			this.like = like;
			this.listener = listener;
			this.isFollow = isFollow;
			this.holder = holder;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			holder.progressBar.setVisibility(View.GONE);
			holder.btnStatus.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = null;
			try {
				RequestExecuter executer = new RequestExecuter(mContext);
				if (isFollow) {
					result = executer.follow(like.userId);
				} else {
					result = executer.unfollow(like.userId);
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// the request failed: only restore the button
			if (result == null) {
				holder.progressBar.setVisibility(View.GONE);
				holder.btnStatus.setVisibility(View.VISIBLE);
				return;
			}
			// Values other than 0, 1 and 2 change no id list but still restore the button and
			// reach the listener.
			if (result == 0) {
				// public
				BravaRelApplication.currentUser.followingIds.add(like.userId);
			} else if (result == 1) {
				// pending
				BravaRelApplication.currentUser.requestedIds.add(like.userId);
			} else if (result == 2) {
				// rm
				int followingCount = BravaRelApplication.currentUser.followingIds
						.size();
				int i = 0;
				// Stops after the first match, so at most one occurrence of the id is removed from
				// each list, and the index never runs past the shortened list.
				for (i = 0; i < followingCount; i++) {
					if (BravaRelApplication.currentUser.followingIds.get(i) == like.userId) {
						BravaRelApplication.currentUser.followingIds.remove(i);
						break;
					}
				}

				followingCount = BravaRelApplication.currentUser.requestedIds
						.size();
				for (i = 0; i < followingCount; i++) {
					if (BravaRelApplication.currentUser.requestedIds.get(i) == like.userId) {
						BravaRelApplication.currentUser.requestedIds.remove(i);
						break;
					}
				}
			}

			holder.progressBar.setVisibility(View.GONE);
			holder.btnStatus.setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onRequestReady(result);
			}
		}
	}

}
