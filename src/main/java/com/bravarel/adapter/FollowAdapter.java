/*
 * Shows users in a list where each row has an avatar, a screen name, a username, a private-account
 * marker and a follow button. The button's background is picked from the global current user's
 * followingIds and requestedIds. The button is hidden on the current user's own row and while
 * user.isFollowInProcess is set. Avatar and follow taps go to the OnActionFollowAdapterListener,
 * which must not be null because neither handler checks it. When the screen name is ellipsized,
 * both texts shrink to 10 sp; this is checked at once, or after layout through MyRun.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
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

public class FollowAdapter extends ArrayAdapter<User> {

	private LayoutInflater mInflater;
	
	private Context mContext;
	
	private ArrayList<User> mUserList;
	
	private ImageLoader mImageLoader;

	private OnActionFollowAdapterListener mFollowListener;

	/**
	 * Its text size is set in the constructor to 14 sp converted to pixels.
	 */
	Paint paint = new Paint();

	private DisplayImageOptions mOptions;

	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		ButtonAutoBg btnStatus;
		ProgressBar progressBar;
		ImageView privateStatusView;
	}

	public FollowAdapter(Activity context, OnActionFollowAdapterListener listener, ArrayList<User> users) {
		super(context, 0, users);
		mFollowListener = listener;
		mUserList = users;
		mInflater = LayoutInflater.from(context);
		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(6))
		.build();
		mContext = context;
		mImageLoader = BravaRelApplication.imageLoader;
		paint.setTextSize(spToPixels(mContext, 14.0f));
	}


	/**
	 * One listener shared by all rows. It reads the row's User from the thumbnail's tag, which
	 * getView sets before attaching the listener.
	 */
	private View.OnClickListener mProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User user = (User) v.getTag();
			mFollowListener.OnProfileClick(user);
		}
	};


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = mUserList.get(position);
		ViewHolder viewHolder = null;

		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.item_list_follow, null);

			viewHolder = new ViewHolder();
			viewHolder.thumb = (ImageView) convertView.findViewById(R.id.liker_thumb);
			viewHolder.name = (TextView) convertView.findViewById(R.id.liker_name);
			viewHolder.description = (TextView) convertView.findViewById(R.id.liker_description);
			viewHolder.btnStatus = (ButtonAutoBg) convertView.findViewById(R.id.btn_change_status);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.follow_progress_bar);
			viewHolder.privateStatusView = (ImageView) convertView.findViewById(R.id.status_private_view);
			convertView.setTag(viewHolder);
		}

		// Clearing the texts, cancelling any pending load and removing the drawable stops a
		// recycled row from showing the previous user's data when profile or avatarURL is null.
		viewHolder.thumb.setTag(user);
		viewHolder.thumb.setOnClickListener(mProfileListener);
		viewHolder.name.setText("");
		viewHolder.description.setText("");
		mImageLoader.cancelDisplayTask(viewHolder.thumb);
		viewHolder.thumb.setImageDrawable(null);
		if(user.profile != null){
			if(user.profile.avatarURL != null){
				mImageLoader.displayImage(user.profile.avatarURL, viewHolder.thumb, mOptions);
			}
			
			viewHolder.name.setText(user.profile.screenName);
			// The size is reset to 14 sp before the ellipsis check, so a shrink from an earlier
			// bind does not carry over.
			viewHolder.name.setTextSize(14.0f);
			if(viewHolder.name.getLayout() != null){
				// getEllipsisCount(0) > 0 means the first line was cut with an ellipsis. In that
				// case both name and description drop to 10 sp; otherwise they go back to 14 sp
				// and 12 sp.
				if(viewHolder.name.getLayout().getEllipsisCount(0) > 0){
					viewHolder.name.setTextSize(10.0f);
					viewHolder.description.setTextSize(10.0f);
				}else{
					viewHolder.name.setTextSize(14.0f);
					viewHolder.description.setTextSize(12.0f);
				}
			}else{
				// Layout not ready yet; check ellipsis once the view has been laid out
				viewHolder.name.post(new MyRun(viewHolder.name, viewHolder.description));
			}
			viewHolder.description.setText(user.profile.username);	
			
		}

		final ViewHolder holder1 = viewHolder;
		
		// Passes the current user's isNeedFollow result for this user to the listener. The spinner
		// stays until the row is bound again, when isFollowInProcess decides what shows.
		viewHolder.btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a current user exists, the button is swapped for the spinner and the
				// listener is called.
				if(BravaRelApplication.currentUser!= null){
					holder1.btnStatus.setVisibility(View.GONE);
					holder1.progressBar.setVisibility(View.VISIBLE);
					boolean isFollow
					= BravaRelApplication.currentUser.isNeedFollow(user.userId);	
					mFollowListener.OnFollowClick(user, isFollow);
				}
			}
		});
		
		// First pass, based on isFollowInProcess. When there is no current user, this is the final
		// state.
		if(user.isFollowInProcess){
			viewHolder.btnStatus.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		}else{
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.btnStatus.setVisibility(View.VISIBLE);
		}
		
		if(BravaRelApplication.currentUser != null){
			// The current user's own row gets no follow button.
			if(BravaRelApplication.currentUser.profile.userId == user.userId){
				viewHolder.btnStatus.setVisibility(View.GONE);
			}else{
				// Following wins over requested; if neither applies, the plain follow background
				// is used.
				if (BravaRelApplication.currentUser.followingIds.contains(user.userId)) {
					viewHolder.btnStatus.setBackgroundResource(R.drawable.btn_following);
					viewHolder.btnStatus.setVisibility(View.VISIBLE);
				} else if(BravaRelApplication.currentUser.requestedIds.contains(user.userId)) {
					viewHolder.btnStatus.setBackgroundResource(R.drawable.btn_requested);
					viewHolder.btnStatus.setVisibility(View.VISIBLE);
				}else{
					viewHolder.btnStatus.setBackgroundResource(R.drawable.btn_follow);
					viewHolder.btnStatus.setVisibility(View.VISIBLE);
				}
			}
			// Hides the button again, because the branches above set it visible.
			if(user.isFollowInProcess){
				viewHolder.btnStatus.setVisibility(View.GONE);
			}
		}
		
		if(user.isPrivate){
			viewHolder.privateStatusView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.privateStatusView.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	/**
	 * Deferred version of the ellipsis check in getView, posted when the name has no layout yet.
	 * If there is still no layout when it runs, the sizes are left unchanged.
	 */
	private class MyRun implements Runnable {

		TextView view;
		
		TextView description;
		
		public MyRun(TextView view, TextView description) {
			this.view = view;
			this.description = description;
		}

		@Override
		public void run() {
			if(view.getLayout() != null){
				if(view.getLayout().getEllipsisCount(0) > 0){
					view.setTextSize(10.0f);
					description.setTextSize(10.0f);
				}else{
					view.setTextSize(14.0f);
					description.setTextSize(12.0f);
				}
			}
		}
	}
	
	/**
	 * Divides by scaledDensity; for example, 21 px at a scaledDensity of 1.5 gives 14 sp. A null
	 * argument fails on unboxing.
	 */
	public static float pixelsToSp(Context context, Float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * The inverse: 14 sp at a scaledDensity of 1.5 gives 21 px.
	 */
	public static float spToPixels(Context context, Float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}
	
	/**
	 * OnProfileClick receives the user of the tapped row; OnFollowClick receives that user
	 * together with the isNeedFollow result.
	 */
	public interface OnActionFollowAdapterListener {
		public void OnProfileClick(User user);
		public void OnFollowClick(User user, boolean isFollow);
		public void onFollowRequestReady(User user);
	}
}
