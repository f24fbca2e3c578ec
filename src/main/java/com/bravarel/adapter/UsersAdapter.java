/*
 * Renders users as rows with avatar, screen name, private-account marker, photo and follower
 * counts, and one follow-status button. getView reuses rows through a ViewHolder in the row's tag,
 * binds the user at the given position and reports profile and follow taps to the
 * OnActionUsersAdapterListener. When BravaRelApplication.currentUser exists, the button is hidden
 * on that user's own row. Otherwise it shows a following, requested or follow background, chosen
 * from the current user's followingIds and requestedIds. On each bind the button gives way to the
 * progress bar while the user's isFollowInProcess flag is true.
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
import com.bravarel.pojo.User;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class UsersAdapter extends ArrayAdapter<User> {
	private OnActionUsersAdapterListener mFollowListener;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private ArrayList<User> mUserList;

	public UsersAdapter(Activity context, OnActionUsersAdapterListener listener, ArrayList<User> arrayList) {
		super(context, 0, arrayList);

		mFollowListener = listener;
		mUserList = arrayList;
		mInflater = LayoutInflater.from(context);
		
		// Avatars are reset before loading, cached in memory and on disk, and drawn with corners
		// rounded by 6 pixels.
		mOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(6))
				.build();
		
		mImageLoader = BravaRelApplication.imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = mUserList.get(position);

		final ViewHolder holder;
		// A recycled view is reused only if its tag is this adapter's ViewHolder; otherwise a new
		// row is inflated.
		if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.item_list_follow, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.liker_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.liker_name);
			holder.description = (TextView) convertView.findViewById(R.id.liker_description);
			holder.btnStatus= (ButtonAutoBg) convertView.findViewById(R.id.btn_change_status);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.follow_progress_bar);
			holder.privateStatusView = (ImageView) convertView.findViewById(R.id.status_private_view);
			convertView.setTag(holder);
		}

		// The user rides on the thumbnail's tag so the shared mProfileListener can find which row
		// was tapped.
		holder.thumb.setTag(user);
		holder.thumb.setOnClickListener(mProfileListener);
		if (user.profile != null) {
			if (user.profile.avatarURL != null) {
				mImageLoader.displayImage(user.profile.avatarURL, holder.thumb, mOptions);
			} else {
				// Cancels any load still pending for this reused view before clearing it, so an
				// earlier item's avatar cannot arrive later.
				mImageLoader.cancelDisplayTask(holder.thumb);
				holder.thumb.setImageDrawable(null);
			}
			holder.name.setText(user.profile.screenName);

			// Set in both directions because a recycled row keeps the marker state of its previous
			// item.
			if (user.isPrivate) {
				holder.privateStatusView.setVisibility(View.VISIBLE);
			} else {
				holder.privateStatusView.setVisibility(View.GONE);
			}
			
			buildDescription(holder.description, user);
		}

		// Bound anew each time to capture this row's user. Without a current user the tap does
		// nothing; otherwise the button gives way to the progress bar. The boolean returned by
		// currentUser.isNeedFollow for this user's id is passed on as isFollow.
		holder.btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//sync with local user.
				if (BravaRelApplication.currentUser != null) {
					holder.btnStatus.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					boolean isFollow = BravaRelApplication.currentUser.isNeedFollow(user.userId);
					mFollowListener.OnFollowClick(user, isFollow);
				}
			}
		});
		// Baseline visibility from the in-process flag; the current-user block below may override
		// it.
		if (user.isFollowInProcess) {
			holder.btnStatus.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.btnStatus.setVisibility(View.VISIBLE);
			
		}
		
		// This block runs last, so whenever a current user exists it decides the button's
		// look, and its visibility unless a follow request is in process.
		if (BravaRelApplication.currentUser != null) {
			// If current user.
			if ((BravaRelApplication.currentUser.profile.userId == user.userId)) {
				// Hiding the button on the signed-in user's own row keeps them from following
				// themselves.
				holder.btnStatus.setVisibility(View.GONE);
			} else if (BravaRelApplication.currentUser.followingIds.contains(user.userId)) {
				// Following is checked before requested, so an id present in both followingIds and
				// requestedIds shows the following background.
				holder.btnStatus.setBackgroundResource(R.drawable.btn_following);
				holder.btnStatus.setVisibility(View.VISIBLE);
			} else if (BravaRelApplication.currentUser.requestedIds.contains(user.userId)) {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_requested);
				holder.btnStatus.setVisibility(View.VISIBLE);
			} else {
				holder.btnStatus.setBackgroundResource(R.drawable.btn_follow);
				holder.btnStatus.setVisibility(View.VISIBLE);
			}
			// Needed because every branch above but the own-row one sets the button visible again.
			if (user.isFollowInProcess) {
				holder.btnStatus.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	public void buildDescription(TextView textView, User user) {
		// For imagesCount 12 and followersCount 3 this gives "12 Photos. 3 Followers".
		String description = String.format("%s Photos. %s Followers", user.imagesCount, user.followersCount);
		textView.setText(description);
	}

	private View.OnClickListener mProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			User user = (User) view.getTag();
			mFollowListener.OnProfileClick(user);
		}
	};

	public interface OnActionUsersAdapterListener {

		void OnProfileClick(User user);
		void onFollowRequestReady(User user);
		void OnFollowClick(User user, boolean isFollow);

	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		ButtonAutoBg btnStatus;
		ProgressBar progressBar;
		ImageView privateStatusView;
	}
}
