/*
 * Renders follow-request relationships as rows showing the follower's avatar, screen name and
 * username, each with an approve and a cancel button. getView reuses rows through a ViewHolder
 * kept in the row's tag, binds the relationship at the given position and reports taps to the
 * OnActionRequestsAdapterListener given at construction. The relationship's isApproveInProcess
 * flag is shared between the button handlers and later binds. Once either button is tapped, every
 * rebind of that item shows the progress bar instead of the buttons until something outside this
 * adapter clears the flag.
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
import com.bravarel.pojo.Relationship;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class RequestsAdapter extends ArrayAdapter<Relationship> {
	private OnActionRequestsAdapterListener mRequestsListener;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * The same list handed to the superclass, so positions read here line up with the adapter's
	 * item count.
	 */
	private ArrayList<Relationship> mUserList;

	public RequestsAdapter(Activity context, OnActionRequestsAdapterListener listener, ArrayList<Relationship> arrayList) {
		super(context, 0, arrayList);

		mRequestsListener = listener;
		mUserList = arrayList;
		mInflater = LayoutInflater.from(context);
		
		// Avatars are reset before each load so a recycled row does not briefly show the previous
		// follower's picture. They are cached in memory and on disk and drawn with corners rounded
		// by 6 pixels.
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
		final Relationship relationship = mUserList.get(position);

		final ViewHolder holder;
		// A recycled view is reused only when its tag holds this adapter's ViewHolder; a null view
		// or any other tag leads to inflating a fresh row.
		if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.item_list_requests, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.liker_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.liker_name);
			holder.description = (TextView) convertView.findViewById(R.id.liker_description);
			holder.btnApprove= (ButtonAutoBg) convertView.findViewById(R.id.btn_approve);
			holder.btnApproveCancel= (ButtonAutoBg) convertView.findViewById(R.id.btn_approve_cancel);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.follow_progress_bar);
			holder.privateStatusView = (ImageView) convertView.findViewById(R.id.status_private_view);
			convertView.setTag(holder);
		}

		// The row's relationship rides on the thumbnail's tag, so the single shared
		// mProfileListener can tell which row was tapped.
		holder.thumb.setTag(relationship);
		holder.thumb.setOnClickListener(mProfileListener);
		if (relationship.followerProfile != null) {
			if (relationship.followerProfile.avatarURL != null) {
				mImageLoader.displayImage(relationship.followerProfile.avatarURL, holder.thumb, mOptions);
			} else {
				// Any pending load is cancelled before clearing the image, otherwise a load
				// started for this reused view's earlier item could still finish into it.
				mImageLoader.cancelDisplayTask(holder.thumb);
				holder.thumb.setImageDrawable(null);
			}
			holder.name.setText(relationship.followerProfile.screenName);

			buildDescription(holder.description, relationship);
		} else {
			// With no follower profile the name and description are blanked too, so text left by a
			// recycled row does not linger.
			mImageLoader.cancelDisplayTask(holder.thumb);
			holder.thumb.setImageDrawable(null);
			holder.name.setText("");
			holder.description.setText("");
		}

		// A new listener is set on every bind so the closure captures this row's relationship
		// rather than the one the recycled view last showed.
		holder.btnApprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder.btnApprove.setVisibility(View.GONE);
				holder.btnApproveCancel.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				// The flag is set before notifying the listener so the in-progress state survives
				// rebinding; this adapter never clears it.
				relationship.isApproveInProcess = true;
				mRequestsListener.OnApproveClick(relationship);
			}
		});
		
		holder.btnApproveCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder.btnApprove.setVisibility(View.GONE);
				holder.btnApproveCancel.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				relationship.isApproveInProcess = true;
				mRequestsListener.OnApproveCancelClick(relationship);
			}
		});
		// Button and progress visibility are recomputed on every bind because a recycled view
		// keeps whatever state its last item left.
		if (relationship.isApproveInProcess) {
			holder.btnApprove.setVisibility(View.GONE);
			holder.btnApproveCancel.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.btnApprove.setVisibility(View.VISIBLE);
			holder.btnApproveCancel.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void buildDescription(TextView textView, Relationship relationship) {
		// Reached only when followerProfile is non-null; formatting with "%s" renders a null
		// username as the text "null".
		String description = String.format("%s", relationship.followerProfile.username);
		textView.setText(description);
	}

	private View.OnClickListener mProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Relationship relationship = (Relationship) view.getTag();
			mRequestsListener.OnProfileClick(relationship);
		}
	};

	public interface OnActionRequestsAdapterListener {

		void OnProfileClick(Relationship relationship);
		void OnApproveClick(Relationship relationship);
		void OnApproveCancelClick(Relationship relationship);

	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	static class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView description;
		ButtonAutoBg btnApprove;
		ButtonAutoBg btnApproveCancel;
		ProgressBar progressBar;
		ImageView privateStatusView;
	}
}
