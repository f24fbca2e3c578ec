/*
 * Binds a list of Friend records to rows that show an avatar, screen name, name and one status
 * button. Friends with existingUserID > 0 get a follow button, and all others get an invite
 * button. The adapter sends no requests itself. A click hides the button, shows a progress bar and
 * hands the Friend to OnActionFriendsAdapterListener. The owner later reports completion through
 * followTaskReady or inviteTaskReady, which relay to that same listener. The button image depends
 * on each Friend's flags and on the shared BravaRelApplication.currentUser.requestedIds.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Friend;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class FriendsAdapter extends ArrayAdapter<Friend> {

	/**
	 * Holds the child views found once at inflation, stored as the row's tag so recycled rows skip
	 * the lookups.
	 */
	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		ButtonAutoBg btnStatus;
		ProgressBar progressBar;
		ImageView privateStatusView;

	}
	/**
	 * The same list handed to the ArrayAdapter superclass, indexed by position in getView.
	 */
	private ArrayList<Friend> mUserList;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	private OnActionFriendsAdapterListener mFollowListener;

	public FriendsAdapter(Activity activity, OnActionFriendsAdapterListener l,
			ArrayList<Friend> userList) {
		super(activity, 0, userList);
		mFollowListener = l;
		mUserList = userList;
		mInflater = LayoutInflater.from(activity);
		// Resets the ImageView before each load so a recycled row does not show the previous
		// avatar, caches in memory and on disk, and rounds corners with radius 6.
		mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(6)).build();
		mImageLoader = BravaRelApplication.imageLoader;
	}

	/**
	 * The click callbacks fire from row widgets, and the two ready callbacks fire only through
	 * followTaskReady and inviteTaskReady.
	 */
	public interface OnActionFriendsAdapterListener {
		void OnFollowClick(final Friend friend, boolean isFollow);

		void OnProfileClick(final Friend friend);
		void onFollowRequestReady(final Friend friend);

		void OnInviteClick(Friend friend);

		void onInviteRequestReady(Friend friend);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Friend friend = mUserList.get(position);
		
		// Reuses a view only if its tag is this adapter's ViewHolder; any other recycled view is
		// dropped and a fresh row is inflated.
		if (convertView == null || (!(convertView.getTag() instanceof ViewHolder))) {
			convertView = mInflater.inflate(R.layout.item_list_follow, null);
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
			holder.privateStatusView = (ImageView) convertView
					.findViewById(R.id.status_private_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag carries the Friend so the single shared mProfileListener can tell which row was
		// tapped.
		holder.thumb.setTag(friend);
		holder.thumb.setOnClickListener(mProfileListener);
		if (friend != null) {
			if (friend.avatarURL!=null){				
				mImageLoader.displayImage(friend.avatarURL, holder.thumb,
					mOptions);
			} else {
				// The loader is called even without a URL, so this request replaces any earlier
				// one on the recycled view.
				mImageLoader.displayImage(null, holder.thumb, mOptions);
			}
			holder.name.setText(friend.screenName);
			holder.description.setText((friend.name));
			
		}
		
		// Spinner or button is chosen from the Friend's own flag, so redrawing the list restores
		// the right widget after a click has swapped them.
		if (friend.isFollowInProcess) {
			holder.btnStatus.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.btnStatus.setVisibility(View.VISIBLE);
		}

		if (friend.existingUserID > 0) {
			// Checks run in order: followed wins over requested, and requested is checked only
			// when a current user exists.
			if (friend.isFollowed) {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_following);
				holder.btnStatus.setVisibility(View.VISIBLE);
			} else if (BravaRelApplication.currentUser != null
					&& BravaRelApplication.currentUser.requestedIds
					.contains(friend.existingUserID)) {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_requested);
				holder.btnStatus.setVisibility(View.VISIBLE);
			} else {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_follow);
				holder.btnStatus.setVisibility(View.VISIBLE);
			}

			// A final copy is needed so the anonymous listener can reach this row's views.
			final ViewHolder holder1 = holder;
			holder.btnStatus.setOnClickListener(new View.OnClickListener() {
				boolean isFollow;

				public void onClick(View v) {
					holder1.btnStatus.setVisibility(View.GONE);
					holder1.progressBar.setVisibility(View.VISIBLE);
					// With a signed-in user, that user's isNeedFollow decides the direction;
					// otherwise the Friend's flag is inverted, e.g. isFollowed true gives isFollow
					// false.
					if (BravaRelApplication.currentUser != null
							&& friend.existingUserID > 0) {
						isFollow = BravaRelApplication.currentUser
								.isNeedFollow(friend.existingUserID);
						mFollowListener.OnFollowClick(friend, isFollow);
					} else {
						isFollow = friend.isFollowed ? false : true;
						mFollowListener.OnFollowClick(friend, isFollow);
					}
				}

			});
		} else {
			if (friend.isInvited) {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_invited);
				holder.btnStatus.setVisibility(View.VISIBLE);
			} else {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_invite);
				holder.btnStatus.setVisibility(View.VISIBLE);
			}

			final ViewHolder holder1 = holder;
			holder.btnStatus.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					holder1.btnStatus.setVisibility(View.GONE);
					holder1.progressBar.setVisibility(View.VISIBLE);

					// Inviting is left entirely to the listener; the spinner stays until the row
					// is rebound.
					mFollowListener.OnInviteClick(friend);
				}

			});
		}

		return convertView;
	}

	private View.OnClickListener mProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Friend friend = (Friend) v.getTag();
			// Only registered users (existingUserID > 0) open a profile; taps on invite-only rows
			// are ignored.
			if(friend.existingUserID>0){
				mFollowListener.OnProfileClick(friend);
			}

		}
	};

	/**
	 * Called by the owner when a follow request finishes; does nothing when no listener was given.
	 */
	public void followTaskReady(Friend friend) {
		if (mFollowListener != null) {
			mFollowListener.onFollowRequestReady(friend);
		}

	}

	public void inviteTaskReady(Friend friend) {
		if (mFollowListener != null) {
			mFollowListener.onInviteRequestReady(friend);
		}

	}

}
