/*
 * Binds Comment objects to rows of item_list_comment in reverse list order. Each row shows the
 * author's avatar, a body prefixed with the bold username with #tags and @mentions made clickable,
 * a status line from Utils.buildCommentStatus, and a delete button on one marked row. Taps on the
 * avatar or on an @mention open ProfileActivity with the username, and taps on a tag open
 * TagActivity, each with a slide transition. The hosting code sets the mark with showDeleteButton;
 * a delete tap passes the comment's id to the IDeleteCommentListener and clears the mark.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.activity.TagActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Profile;
import com.bravarel.pojo.User;
import com.bravarel.utils.Utils;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<Comment> implements ClickableStringPartListener{
	/**
	 * Adapter position, not list index, of the row whose delete button is shown; Integer.MIN_VALUE
	 * means none.
	 */
	private int mDeletePosition = Integer.MIN_VALUE;
	private User mUser;
	/**
	 * Held as an Activity because the click handlers both start activities and override their
	 * transitions.
	 */
	private Activity mContext;
	private ArrayList<Comment> mCommentList;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	
	private ImageLoader mImageLoader;
	private IDeleteCommentListener mDeleteListener;
	
	public CommentAdapter(Activity pContext,User user, ArrayList<Comment> items, IDeleteCommentListener deleteListener) {
		super(pContext, 0, items);
		mContext = pContext;
		mDeleteListener = deleteListener;
		mCommentList = items;
		// A null user leaves mUser null, and it is passed to Utils.parseLinks as null.
		setUser(user);
		mInflater = LayoutInflater.from(pContext);

		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(6)).build();
		mImageLoader = BravaRelApplication.imageLoader;
	}

	/**
	 * Set an user object
	 * @param user
	 */
	public void setUser(User user){
		if ( user != null ){
			// Copies the user by writing it to a pooled Parcel, rewinding to position 0 and
			// reading it back. A null user keeps the previous value.
			Parcel source = Parcel.obtain();
			user.writeToParcel(source, 0);
			source.setDataPosition(0);
			this.mUser = User.CREATOR.createFromParcel(source);
			source.recycle();
		}
	}
	
	static class ViewHolder {
		ImageView authorAvatar;
		TextView dateInfo;
		TextView body;
		ButtonAutoBg btnDelete;
	}

	private View.OnClickListener mProfileListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag is the username that getView puts on the avatar. It is null for comments
			// without a profile.
			String user_name = (String)v.getTag();
			if ( user_name == null ){
				return;
			}
			Intent senderIntent = new Intent(mContext,ProfileActivity.class);
			senderIntent.putExtra("name", user_name);
			senderIntent.putExtra("btn_back_caption", "Comments");
			mContext.startActivity(senderIntent);
			mContext.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);			
		}
	};
	
	private View.OnClickListener mDeleteClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// With no listener set, the tap does nothing and the mark stays set.
			if ( mDeleteListener != null ){
				// The tag is the commentId that getView boxed as an Integer.
				mDeleteListener.deleteComment( (Integer)v.getTag());
				mDeletePosition = Integer.MIN_VALUE;
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if ( convertView != null && convertView.getTag() instanceof ViewHolder){
			holder = (ViewHolder)convertView.getTag();
		}else{
			convertView = mInflater.inflate(R.layout.item_list_comment, null);
			holder = new ViewHolder();
			holder.authorAvatar = (ImageView)convertView.findViewById(R.id.avatar_thumb);
			holder.dateInfo = (TextView)convertView.findViewById(R.id.date_info);
			holder.body = (TextView)convertView.findViewById(R.id.body);
			holder.btnDelete = (ButtonAutoBg)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}
		
		// comments are shown in reverse order
		int currentPosition = (mCommentList.size() -1) - position;
		// With 5 comments, position 0 shows index 4 and position 4 shows index 0.
		final Comment comment = mCommentList.get(currentPosition);
		
		holder.authorAvatar.setOnClickListener(mProfileListener);
	
		holder.btnDelete.setOnClickListener(mDeleteClickListener);
		// Tagging with the id rather than the position keeps the delete tied to the comment even
		// though positions run in reverse.
		holder.btnDelete.setTag(comment.commentId);
		
		// A marked comment not written by the current user clears the mark.
		if ( mDeletePosition == position && (BravaRelApplication.currentUser == null || comment.userId != BravaRelApplication.currentUser.userId)){
			mDeletePosition = Integer.MIN_VALUE;
		}
		
		// Only the marked row shows the button, fading alpha from 0 to 1 over 500 ms on each bind.
		// Other rows stay INVISIBLE and keep their space.
		if ( mDeletePosition== position && mDeletePosition > Integer.MIN_VALUE){
			final AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
			animation1.setDuration(500);
			holder.btnDelete.startAnimation(animation1);
			holder.btnDelete.setVisibility(View.VISIBLE);
		}
		else{
			holder.btnDelete.setVisibility(View.INVISIBLE);
		}
		
		Profile profile = comment.profile;
		// The date is always set. The avatar is loaded only when the comment has a profile with an
		// avatar URL, and the username prefix is added only when it has a profile.
		holder.authorAvatar.setTag(profile != null ? profile.username : null);
		if ( profile != null && profile.avatarURL != null ){
			mImageLoader.displayImage(profile.avatarURL, holder.authorAvatar, mOptions);
		}else{
			// Cancels any load still pending on a recycled view, so an earlier comment's avatar
			// cannot land on this row, and then clears the image.
			mImageLoader.cancelDisplayTask(holder.authorAvatar);
			holder.authorAvatar.setImageDrawable(null);
		}
		if ( profile != null ){
 
				// For username "anna" and body "nice shot", the text is "anna nice shot", and the
				// bold and black spans cover characters 0 to 4, which is the username alone.
				String strComment = new StringBuilder(String.valueOf(profile.username)).append(" ").append(comment.body).toString();
				// LinkMovementMethod lets the clickable spans built by parseLinks receive touches.
				holder.body.setMovementMethod(LinkMovementMethod.getInstance());
				// This adapter is passed as the ClickableStringPartListener, along with mUser and
				// the "both" mode.
				SpannableStringBuilder span = Utils.parseLinks(null, strComment,true,mUser,this, "both");
				span.setSpan(new StyleSpan(Typeface.BOLD), 0, profile.username.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, profile.username.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.body.setText(span, TextView.BufferType.SPANNABLE);
		}else{
			holder.body.setText(comment.body);
		}
		// The date line is filled on every bind, whether or not the comment has a profile.
		Utils.buildCommentStatus(holder.dateInfo, comment);

		return convertView;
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
	 * Process the click event on the #tag or @mention
	 */
	@Override
	public void onClick(User user, String part, String tag) {
		// Only the tags "users" and "tags" are handled; any other tag is ignored.
		if ("users".equals(tag)) {
			// click on the @mentions
			Intent senderIntent = new Intent(mContext,ProfileActivity.class);
			// A leading @ is dropped and whitespace is trimmed, so "@anna " becomes "anna".
			part = part.startsWith("@")?part.substring(1).trim():part.trim();
			senderIntent.putExtra("name", part);
			senderIntent.putExtra("btn_back_caption", "Comments");
			mContext.startActivity(senderIntent);
			mContext.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);			
		} else if ("tags".equals(tag)) {
			// click on the tags
			Intent tagIntent = new Intent(mContext,TagActivity.class);
			// The tag part is only trimmed before it is sent.
			tagIntent.putExtra("tag_name",part.trim());
			tagIntent.putExtra("btn_back_caption", "Comments");
			mContext.startActivity(tagIntent);
			mContext.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}		
	}
	
	public interface IDeleteCommentListener{
		void deleteComment(int commentId);
	}
}
