/*
 * Shows a read-only list of User records, each row with an avatar, screen name, username and a
 * private-account icon. The whole row is the tap target. A tap forwards the row's User to
 * OnActionFriendsListAdapterListener. Nothing in the adapter changes user data.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.User;

import java.util.ArrayList;

public class FriendsListAdapter extends ArrayAdapter<User> {

	/**
	 * Holds the row's child views, stored as the row's tag for reuse.
	 */
	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		RelativeLayout rlUserRow;
		ImageView privateStatusView;
	}

	private ArrayList<User> mUserList;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	private OnActionFriendsListAdapterListener mFollowListener;

	public FriendsListAdapter(Activity activity,
			OnActionFriendsListAdapterListener l, ArrayList<User> userList) {
		super(activity, 0, userList);
		mFollowListener = l;
		mUserList = userList;
		mInflater = LayoutInflater.from(activity);
		// Same loader settings as the other friend rows: reset before loading, memory and disk
		// cache, corners rounded with radius 6.
		mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(6)).build();
		mImageLoader = BravaRelApplication.imageLoader;
	}

	public interface OnActionFriendsListAdapterListener {
		void OnProfileClick(final User user);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final User user = mUserList.get(position);

		// A recycled view is reused only when its tag is this adapter's ViewHolder.
		if (convertView == null
				|| (!(convertView.getTag() instanceof ViewHolder))) {
			convertView = mInflater.inflate(R.layout.item_list_friend, null);
			holder = new ViewHolder();
			holder.rlUserRow = (RelativeLayout) convertView.findViewById(R.id.rlUserRow);
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.liker_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.liker_name);
			holder.description = (TextView) convertView
					.findViewById(R.id.liker_description);
			holder.privateStatusView = (ImageView) convertView
					.findViewById(R.id.status_private_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The User sits on the whole row so mProfileListener can read it back from the clicked
		// view.
		holder.rlUserRow.setTag(user);
		holder.rlUserRow.setOnClickListener(mProfileListener);
		// Avatar and texts come from the nested profile, not from the User itself.
		if (user.profile != null) {
			if (user.profile.avatarURL!=null){				
				mImageLoader.displayImage(user.profile.avatarURL, holder.thumb,
					mOptions);
			} else {
				mImageLoader.displayImage(null, holder.thumb, mOptions);
			}
			holder.name.setText((user.profile.screenName));
			holder.description.setText((user.profile.username));

		}

		// Both branches set visibility explicitly so a recycled row never keeps the icon from a
		// private user.
		if(user.isPrivate){
			holder.privateStatusView.setVisibility(View.VISIBLE);
		}else{
			holder.privateStatusView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * One listener is shared by all rows; the clicked view's tag identifies the User.
	 */
	private View.OnClickListener mProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User user = (User) v.getTag();
			mFollowListener.OnProfileClick(user);
		}
	};

}
