package com.bravarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Conversation;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<Conversation>{
	private Activity mContext;
	private LayoutInflater mInflater;
	private ArrayList<Conversation> mConversationList;
	private OnActionConversationAdapterListener mListener;

	/**
	 * Integer.MIN_VALUE means no delete button is shown. Any other value is the list position
	 * whose button is shown.
	 */
	private int mDeletePosition = Integer.MIN_VALUE;
	private ImageLoader mImageLoader;

	private DisplayImageOptions mOptions;

	public ConversationAdapter(Activity pContext, OnActionConversationAdapterListener listener, ArrayList<Conversation> items) {
		super(pContext, 0, items);
		mContext = pContext;
		mListener = listener;
		mConversationList = items;
		mInflater = LayoutInflater.from(pContext);

		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(6)).build();

		mImageLoader = BravaRelApplication.imageLoader;
	}

	/**
	 * Returns null for a null bitmap. The original is copied into an ARGB_8888 bitmap, and the
	 * mask is then drawn at 0,0 unscaled with DST_OUT. That erases the copy wherever the mask is
	 * opaque, so a mask of another size is not fitted to the image.
	 */
	public static Bitmap maskImage(Context context, Bitmap original){
		if (original == null)return null;

		Bitmap mutableBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mutableBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		c.drawBitmap(original, 0,0,null);

		Bitmap overlayDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.conv_avatar_mask);
		c.drawBitmap(overlayDefault, 0,0,paint);
		paint.setXfermode(null);

		return mutableBitmap;
	}

	/**
	 * Both bitmaps are scaled to imageWidth by imageHeight so they line up. DST_IN keeps the
	 * image's pixels only where the mask is opaque. Both sizes must be above 0, or createBitmap
	 * throws IllegalArgumentException.
	 */
	private Bitmap maskingImage(Bitmap s, int imageWidth, int imageHeight, int maskResId)
	{
		Bitmap bmpFront = BitmapFactory.decodeResource(mContext.getResources(), maskResId);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(s, imageWidth, imageHeight, false);
		Bitmap scaledBitmapFront = Bitmap.createScaledBitmap(bmpFront, imageWidth, imageHeight, false);

		Bitmap bmr = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bmr);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(scaledBitmap, 0, 0, null);
		mCanvas.drawBitmap(scaledBitmapFront, 0, 0, paint);
		paint.setXfermode(null);

		// Recycle old bitmaps
		bmpFront.recycle();
		scaledBitmap.recycle();
		scaledBitmapFront.recycle();

		return bmr;
	}


	private View.OnClickListener mDeleteClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Conversation conv = (Conversation)v.getTag();
			mListener.OnConversationRemoveClick(conv);
			mDeletePosition = Integer.MIN_VALUE;
		}
	};

	/**
	 * Each bind creates a new instance holding that row's conversation. companionProfile must be
	 * non-null when the name is clicked.
	 */
	private class OnNameClick implements View.OnClickListener
	{
		private Conversation conversation;

		public OnNameClick(Conversation conv){
			this.conversation = conv;
		}

		@Override
		public void onClick(View arg0) {
			Intent profileIntent = new Intent(mContext, ProfileActivity.class);
			profileIntent.putExtra("user_id", conversation.companionProfile.userId);
			profileIntent.putExtra("name", conversation.companionProfile.username);
			profileIntent.putExtra("btn_back_caption", mContext.getString(R.string.profile_back_to_conversations));
			mContext.startActivity(profileIntent);
			mContext.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);			
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create the view for the conversation at (position)
		final ViewHolder holder;
		final Conversation conversation = mConversationList.get(position);

		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.item_list_conversation, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.avatar_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.time = (TextView) convertView.findViewById(R.id.message_time);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.count = (TextView) convertView.findViewById(R.id.messages_count);
			holder.rightCorner = (ImageView) convertView.findViewById(R.id.right_corner);
			holder.statusOnline = (ImageView) convertView.findViewById(R.id.status_online);
			holder.btnDelete = (ButtonAutoBg) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}

		// Set animation when delete button is shown
		if ( mDeletePosition== position && mDeletePosition > Integer.MIN_VALUE){
			final AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
			animation1.setDuration(500);
			holder.btnDelete.startAnimation(animation1);
			holder.btnDelete.setVisibility(View.VISIBLE);
		}
		else{
			holder.btnDelete.setVisibility(View.INVISIBLE);
		}
		holder.btnDelete.setOnClickListener(mDeleteClickListener);
		holder.btnDelete.setTag(conversation);

		// Posting defers the work so the thumb's size is read later, not during getView. A freshly
		// inflated view has not been measured there and reports 0, which maskingImage cannot scale
		// to.
		holder.thumb.post(new Runnable() {
			@Override
			public void run() {
				if (conversation.companionProfile != null) {
					mImageLoader.loadImage(conversation.companionProfile.avatarURL,mOptions,
							new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The loaded avatar is masked to the thumb's size at the time the load
							// completes.
							Bitmap maskedImage = maskingImage(loadedImage, holder.thumb.getWidth(), holder.thumb.getHeight(),R.drawable.conv_avatar_mask);
							holder.thumb.setImageBitmap(maskedImage);

							// gray status when the companion is offline
							if (!conversation.companionProfile.online) {
								holder.statusOnline.setBackgroundResource(R.drawable.conv_status_gray);
							}else{
								holder.statusOnline.setBackgroundResource(R.drawable.conv_status_green);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

					holder.name.setText(conversation.companionProfile.username);
				} else {
					// Without a companion profile, the default avatar is masked and the status is
					// gray. The name is not set in this branch.
					Bitmap orignalBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar_medium);
					Bitmap maskedBitmap = maskingImage(orignalBmp, holder.thumb.getWidth() ,holder.thumb.getHeight(), R.drawable.conv_avatar_mask);
					holder.thumb.setImageBitmap(maskedBitmap);		
					holder.statusOnline.setBackgroundResource(R.drawable.conv_status_gray);
				}
			}
		});

		// When the current user is the sender, the sender's unread count is shown. Otherwise,
		// including when there is no current user, the recipient's count is shown. The count text
		// is set only when it is above 0, and GONE hides the badge and frees its space.
		if ( BravaRelApplication.currentUser != null && conversation.senderId == BravaRelApplication.currentUser.userId){
			if (conversation.senderUnreadCount > 0) {
				holder.count.setText(String.valueOf(conversation.senderUnreadCount));
				holder.rightCorner.setVisibility(View.VISIBLE);
			} else {    	
				holder.rightCorner.setVisibility(View.GONE);
			}
		}else{
			if (conversation.recipientUnreadCount > 0) {
				holder.count.setText(String.valueOf(conversation.recipientUnreadCount));
				holder.rightCorner.setVisibility(View.VISIBLE);
			} else {    	
				holder.rightCorner.setVisibility(View.GONE);
			}
		}

		holder.name.setOnClickListener(new OnNameClick(conversation));

		// The time is set only when the last message has a non-empty one; an empty body clears the
		// preview text.
		if (conversation.lastMessage != null) {
			if (!TextUtils.isEmpty(conversation.lastMessage.createdAt)) {
				holder.time.setText(ParseUtils.getTimeAgoString(conversation.lastMessage.createdAt));
			}
			if (!TextUtils.isEmpty(conversation.lastMessage.body)) {
				holder.description.setText(conversation.lastMessage.body);
			} else {
				holder.description.setText("");
			}
		}

		return convertView;
	}

	static class ViewHolder {
		int avatarWidth;
		int avatarHeight;
		ImageView thumb;
		TextView name;
		TextView time;
		TextView description;
		TextView count;
		ImageView rightCorner;
		ImageView statusOnline;
		ButtonAutoBg btnDelete;
	}

	public void showDeleteButton(int mDeletePosition){
		this.mDeletePosition = mDeletePosition;
	}

	/**
	 * Check if the button delete is show on the screen
	 */
	public boolean isShownDeleteButton(){
		return mDeletePosition != Integer.MIN_VALUE;
	}

	/**
	 * The event listener interface
	 */
	public interface OnActionConversationAdapterListener{
		void OnConversationItemClick(Conversation conversation);	
		void OnConversationRemoveClick(Conversation conversation);
		void onRefreshStarted();
		void OnRefreshDataFinished();
	}
}
