/*
 * Binds a list of Image objects to feed rows of two kinds: a pending-upload row (thumbnail, status
 * text, reload and cancel buttons) and a posted-photo row (author, photo, likes, comments, share
 * and a status line). Upload rows drive an UploadPhotoTask held in mUploadPhotoTask, so
 * resumeUpload, cancelUpload and isFinishedUpload act only on the most recently started task. Taps
 * on feed rows go to the optional OnActionPhotoAdapterListener, or, when it is null, start the
 * matching activity directly. Like actions run LikeImageTask, which reports back through
 * likeTaskFinished; that method restores the row and replaces the list item through updateItem.
 * The adapter and its ArrayAdapter superclass share the one list passed to the constructor.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.CommentsActivity;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.activity.ShareActivity;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.DoubleTapListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.task.LikeImageTask;
import com.bravarel.task.UploadPhotoTask;
import com.bravarel.utils.Utils;
import com.bravarel.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends ArrayAdapter<Image> implements LikeImageCallback {

	public static final int PAGE_SIZE = 14;
	
	public static final int MAX_COUNT = 140;
	
	private static final String TAG = FeedAdapter.class.getSimpleName();

	/**
	 * Must be an Activity rather than a plain Context, because the fallback handlers call
	 * startActivityForResult and overridePendingTransition on it.
	 */
	private Activity context;

	/**
	 * This is the same list object given to super, so adds and removes through it change what the
	 * adapter shows once notifyDataSetChanged runs.
	 */
	private ArrayList<Image> mImageList;
	
	/**
	 * Receives the cancel-request messages from upload rows and is also handed to each
	 * UploadPhotoTask.
	 */
	private Handler mHandler;

	private PhotosAdapter.OnActionPhotoAdapterListener mListener;

	/**
	 * Holds only the task last started by startUpload; each new start replaces the reference.
	 */
	private UploadPhotoTask mUploadPhotoTask;
	
	private ImageLoader mImageLoader;

	/**
	 * Photo options: the view is cleared before loading, so a recycled row does not keep the
	 * previous photo while the new one loads, and images are cached in memory and on disc.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Avatar and upload-thumbnail options: cached the same way, but drawn with rounded corners of
	 * radius 6 and not reset before loading.
	 */
	private DisplayImageOptions avatarOptions;

	private LayoutInflater mInflater;

	/**
	 * Private copy of the current user made by setUser; it is used when parsing status links and
	 * is passed on single tap.
	 */
	private User mUser;
	
	private ClickableStringPartListener mClickableListener;

	/**
	 * Views of a posted-photo row, stored as the row's tag so that getView can reuse them when the
	 * view is recycled.
	 */
	public static class FeedHolder extends Holder {
		ImageView authorPictureView;
		TextView authorNameView;
		TextView statusView;
		SquareImageView imageView;
		ImageView likesTopView;
		TextView likesCountTopView;
		ImageView likesBottomView;
		TextView likesCountView;
		TextView commentsCountView;
		ImageView commentsIconView;
		ImageView promoIconView;
		ImageView shareIconView;
		ProgressBar topProgressBar;
		ProgressBar bottomProgressBar;
		ImageView likePopupView;
	}

	/**
	 * Views of an upload row; the same holder is handed to UploadPhotoTask through setHolder.
	 */
	public static class FeedUploadHolder extends Holder {
		public ImageView thumbPicture;
		public TextView statusView;
		public ProgressBar uploadingProgressBar;
		public Button btnReload;
		public Button btnCancel;
	}

	public FeedAdapter(Activity context, User currentUser, ArrayList<Image> list,
			Handler handler, PhotosAdapter.OnActionPhotoAdapterListener listener, ClickableStringPartListener listener2) {
		// Resource id 0 does no harm, because getView inflates its own layouts and never uses
		// ArrayAdapter's default view.
		super(context, 0, list);
		
		this.context = context;
		mImageList = list;	
		mHandler = handler;	
		mListener = listener;
		// setUser is called instead of a plain assignment, so mUser becomes a copy; a null user
		// leaves mUser null.
		setUser(currentUser);
		mClickableListener = listener2;
		mInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		avatarOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(6))
				.build();
		// Static application-wide loader; it must be initialised before any row is bound, because
		// every bind calls displayImage on it.
		mImageLoader = BravaRelApplication.imageLoader;
	}

	/**
	 * User can resume an unsuccessful upload
	 * @param image the photo
	 * @param holder
	 */
	private void startUpload(final Image image,
			FeedUploadHolder holder) {
		// STATUS_UPLOADING is set before anything else, so the pending 500 ms runnable and the
		// reload click, which check for STATUS_UPLOAD and STATUS_RELOAD, no longer start a second
		// task.
		image.currentStatus = Image.STATUS_UPLOADING;
		// Starting an upload on another row drops the reference to the earlier task, after which
		// resume, cancel and pause reach only the new one.
		mUploadPhotoTask = new UploadPhotoTask(context, mHandler);
		image.uploadStatus = context.getString(R.string.spinner_uploading);
		holder.statusView.setText(image.uploadStatus);
		// The reload button doubles as a spinner: its background becomes the spinner animation and
		// starts here, and it gets the btn_reload drawable back when getView sees STATUS_RELOAD.
		holder.btnReload.setBackgroundResource(R.animator.spinner_small);
		AnimationDrawable startAnimation = (AnimationDrawable) holder.btnReload.getBackground();
		startAnimation.start();
		mUploadPhotoTask.setImage(image);
		mUploadPhotoTask.setHolder(holder);
		mUploadPhotoTask.execute();
	}
	
	/**
	 * Resume upload if the user is choosing to continue a photo upload
	 */
	public void resumeUpload(){
		// Does nothing when no upload has been started yet.
		if(mUploadPhotoTask != null)
			mUploadPhotoTask.resume();
	}
	
	/**
	 * Cancel upload if the user is in the process of uploading a photo
	 */
	public void cancelUpload(){
		if(mUploadPhotoTask != null)
			mUploadPhotoTask.cancel();
	}
	
	/**
	 * True when no upload was ever started; otherwise it returns whatever the last task reports.
	 */
	public boolean isFinishedUpload(){
		return mUploadPhotoTask == null || mUploadPhotoTask.isFinished();
	}

	/**
	 * Makes an independent copy by writing the user to a Parcel and reading it back through
	 * User.CREATOR. setDataPosition(0) rewinds the parcel before the read. A null argument keeps
	 * the previous mUser.
	 */
	public void setUser(User user){
		if(user != null){
			Parcel p = Parcel.obtain();
			user.writeToParcel(p, 0);
			p.setDataPosition(0);
			mUser =  User.CREATOR.createFromParcel(p);
			// Returns the parcel to the pool; the copy is already built and does not depend on it.
			p.recycle();
		}
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must; index follows the bounds rules of
	 * List.add.
	 */
	public void addImage(int index, Image image){
		if(mImageList != null)
			mImageList.add(index, image);
	}
	
	/**
	 * Replaces the whole contents in place, keeping the same list object that ArrayAdapter shares;
	 * it does not call notify.
	 */
	public void addAllImage(List<Image> imageList){
		if(mImageList != null){
			mImageList.clear();
			mImageList.addAll(imageList);
		}
	}
	
	/**
	 * Finds the first upload row whose authorAvatar equals urlPath (the same string the cancel
	 * button sends as removeImagePath), removes it and returns its index. Posted rows are skipped.
	 * If nothing matches, nothing is removed and 0 is returned. It does not call notify.
	 */
	public int removeItem(String urlPath){
		int removeIndex = 0;
		int size = mImageList.size();
		for (int i = 0; i < size; i++) {
			Image image = mImageList.get(i);
			if(image.isUpload){
				if(image.authorAvatar.equals(urlPath)){
					removeIndex = i;
					mImageList.remove(i);
					break;
				}
			}
		}
		return removeIndex;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row kind is chosen by image.isUpload.
		final Image image = mImageList.get(position);
		
		if (image.isUpload) {
			final FeedUploadHolder holder;
			
			// Because of the instanceof check, a recycled view of the other row kind, or one with
			// no holder, is inflated fresh instead of being cast to the wrong holder.
			if (convertView != null && convertView.getTag() instanceof FeedUploadHolder) {
				holder = (FeedUploadHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.item_list_uploading, null);
				
				holder = new FeedUploadHolder();
				holder.thumbPicture = (ImageView) convertView.findViewById(R.id.thumb_picture);
				holder.statusView = (TextView) convertView.findViewById(R.id.status);
				holder.uploadingProgressBar = (ProgressBar) convertView.findViewById(R.id.uploading_progress);
				holder.btnCancel = (Button) convertView.findViewById(R.id.btn_cancel_upload);
				holder.btnReload = (Button) convertView.findViewById(R.id.btn_reload);
				convertView.setTag(holder);
			}
			
			// A null uploadStatus leaves the text view as it was.
			if(image.uploadStatus != null)
				holder.statusView.setText(image.uploadStatus);
			
			// A bitmap held in BravaRelApplication takes precedence over loading authorAvatar for
			// the thumbnail.
			if(BravaRelApplication.uploadingResultPhoto != null){
				holder.thumbPicture.setImageBitmap(BravaRelApplication.uploadingResultPhoto);
			}else{
				mImageLoader.displayImage(image.authorAvatar, holder.thumbPicture, avatarOptions);
			}
			
			holder.uploadingProgressBar.setProgressDrawable(context.getResources()
					.getDrawable(R.drawable.uploading_progress));
			
			// STATUS_UPLOAD starts the upload after 500 ms. The runnable checks the status again
			// because rebinding this row posts another runnable, and only the first should start a
			// task.
			if(image.currentStatus == Image.STATUS_UPLOAD){
				holder.btnReload.setBackgroundResource(R.animator.spinner_small);
				AnimationDrawable startAnimation = (AnimationDrawable) holder.btnReload.getBackground();
				startAnimation.start();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(image.currentStatus == Image.STATUS_UPLOAD){
							startUpload(image, holder);
						}
					}
				}, 500);
			}else if(image.currentStatus == Image.STATUS_RELOAD){
				holder.btnReload.setBackgroundResource(R.drawable.btn_reload);
				holder.btnReload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener stays on the recycled button, so it checks again that the
						// status is still STATUS_RELOAD before starting.
						if(image.currentStatus == Image.STATUS_RELOAD){
							startUpload(image, holder);
						}
					}
				});
			}
			
			// Cancel pauses the running task rather than stopping it. It then posts a message to
			// mHandler with requestCancelDialog=true and this row's authorAvatar as
			// removeImagePath. resumeUpload or cancelUpload can then continue or end the paused
			// task.
			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mUploadPhotoTask != null)
						mUploadPhotoTask.pause();
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putBoolean("requestCancelDialog", true);
					b.putString("removeImagePath", image.authorAvatar);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			});
		} else {
			final FeedHolder holder;
			
			if (convertView != null && convertView.getTag() instanceof FeedHolder) {
				holder = (FeedHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.item_list_feed, null);
				
				holder = new FeedHolder();
				holder.authorPictureView = (ImageView) convertView
						.findViewById(R.id.author_picture);
				holder.authorNameView = (TextView) convertView
						.findViewById(R.id.author_name);
				holder.statusView = (TextView) convertView
						.findViewById(R.id.status_view);
				holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);
				holder.likesTopView = (ImageView) convertView
						.findViewById(R.id.likes_icon_top_view);
				holder.likesCountTopView = (TextView) convertView.findViewById(R.id.likes_count_top_view);
				holder.likesBottomView = (ImageView) convertView
						.findViewById(R.id.likes_icon_view);
				holder.likesCountView = (TextView) convertView
						.findViewById(R.id.likes_count);
				holder.commentsCountView = (TextView) convertView
						.findViewById(R.id.comments_count);
				holder.commentsIconView = (ImageView) convertView
						.findViewById(R.id.comments_icon_view);
				holder.promoIconView = (ImageView) convertView
						.findViewById(R.id.promo_icon_view);
				holder.shareIconView = (ImageView) convertView
						.findViewById(R.id.share_view);	
				holder.likePopupView = (ImageView) convertView.findViewById(R.id.like_popup_view);
				holder.topProgressBar = (ProgressBar)convertView.findViewById(R.id.like_top_progress_bar);
				holder.bottomProgressBar = (ProgressBar)convertView.findViewById(R.id.like_bottom_progress_bar);
				convertView.setTag(holder);
			}

			// Built on every bind so that it captures this row's image. With a listener set, only
			// the author name is passed and the user argument is null; otherwise ProfileActivity
			// opens with the name and the "Feed" back caption.
			final View.OnClickListener profileListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null){
						mListener.OnProfileClick(null, image.authorName);
					}else{
						Intent intent = new Intent(context,
								ProfileActivity.class);
						intent.putExtra("name", image.authorName);
						intent.putExtra("btn_back_caption", "Feed");
						context.startActivity(intent);
						context.overridePendingTransition(
								R.animator.slide_in_right,
								R.animator.slide_out_left);
					}
				}
			};
			
			// Only the picture gets the profile listener; the name view does not.
			holder.authorPictureView.setOnClickListener(profileListener);
			holder.authorNameView.setText(image.authorName);
			// Both like icons and both counters are set from the same fields, so the top and
			// bottom like controls match after each bind.
			holder.likesTopView.setImageResource(image.isLiked ? R.drawable.feed_liked : R.drawable.feed_like);
			holder.likesBottomView.setImageResource(image.isLiked ? R.drawable.feed_liked : R.drawable.feed_like);
			holder.likesCountTopView.setText(image.likesCount);
			holder.likesCountView.setText(image.likesCount);
			holder.commentsCountView.setText(image.commentsCount);
			mImageLoader.displayImage(image.authorAvatar, holder.authorPictureView, avatarOptions);
			// The photo source is mediumURL when it is non-empty, otherwise url; when both are
			// empty, no load starts.
			if(!TextUtils.isEmpty(image.mediumURL))
				mImageLoader.displayImage(image.mediumURL, holder.imageView, options);
			else if(!TextUtils.isEmpty(image.url))
				mImageLoader.displayImage(image.url, holder.imageView, options);
			buildStatus(holder.statusView, image);
			
			// The promo badge shows only for promoted images that are not the user's own.
			if(image.isPromoted && !image.isMyImage()){
				holder.promoIconView.setVisibility(View.VISIBLE);
			}else{
				holder.promoIconView.setVisibility(View.GONE);
			}
			
			holder.shareIconView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null){
						mListener.OnShareClick(image);
					}else{
						Intent intent = new Intent(context, ShareActivity.class);
						intent.putExtra("image", image);
						// Results come back to the activity's onActivityResult with request code
						// RESULT_SHARE; the detail screen uses RESULT_DETAILS.
						context.startActivityForResult(intent, BravaRelApplication.RESULT_SHARE);
						context.overridePendingTransition(
								R.animator.slide_in_bottom,
								R.animator.slide_out_top);
					}
				}
			});
			
			// Single tap opens the details screen, or forwards mUser, the whole list and position
			// to the listener. Double tap likes the photo.
			DoubleTapListener doubleTapListener = new DoubleTapListener() {
				
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if(mListener != null){
						mListener.OnSingleTapImageClick(mUser, image.authorName, image, mImageList, position);
					}else{
						Intent intent = new Intent(context, DetailActivity.class);
						intent.putExtra("image", image);
						intent.putExtra("btn_back_caption", "Feed");				
						context.startActivityForResult(intent, BravaRelApplication.RESULT_DETAILS);
						context.overridePendingTransition(
								R.animator.slide_in_right,
								R.animator.slide_out_left);
					}
					
					return false;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Double tap uses the LikeImageTask constructor without the boolean flag that
					// the like-icon click passes, and it does not show the progress bars.
					LikeImageTask task = new LikeImageTask(context, holder, image, FeedAdapter.this);
					task.execute();
					holder.likePopupView.setVisibility(View.VISIBLE);
					// Fades the overlay from fully opaque to transparent over 1500 ms. The view
					// stays VISIBLE at alpha 0 afterwards, and the next double tap starts the fade
					// again from alpha 1.
					ObjectAnimator.ofFloat(holder.likePopupView, "alpha", 1, 0).setDuration(1500).start();
					return true;
				}
			};
			
			holder.imageView.setOnDoubleTapListener(doubleTapListener);
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					// Both like icons are swapped for progress bars until likeTaskFinished swaps
					// them back. This path then runs LikeImageTask with the extra true argument.
					holder.likesTopView.setVisibility(View.GONE);
					holder.likesBottomView.setVisibility(View.GONE);
					holder.topProgressBar.setVisibility(View.VISIBLE);
					holder.bottomProgressBar.setVisibility(View.VISIBLE);
					
					LikeImageTask task = new LikeImageTask(context, holder, image, true, FeedAdapter.this);
					task.execute();
				}
			};
			
			holder.likesTopView.setOnClickListener(onClickListener);
			holder.likesBottomView.setOnClickListener(onClickListener);
			
			// The comments icon opens the comment list, either through the listener or through
			// CommentsActivity with the "Feed" back caption.
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null){
						mListener.OnCommentsClick(image.authorName, image);
					}else{
						Intent intent = new Intent(context, CommentsActivity.class);
						intent.putExtra("image", image);
						intent.putExtra("btn_back_caption", "Feed");
						context.startActivity(intent);
						context.overridePendingTransition(
								R.animator.slide_in_right,
								R.animator.slide_out_left);
					}
				}
			};
			
			holder.commentsIconView.setOnClickListener(listener);
		}

		return convertView;
	}
	
	/**
	 * Replaces the list entry that has the same id as image with a copy made by a Parcel round
	 * trip, so the list does not keep the task's object. Only the first match is replaced, and
	 * nothing changes if there is no match. notifyDataSetChanged runs in both cases, which rebinds
	 * visible rows with the new like state.
	 */
	private void updateItem(Image image){
		int n = mImageList.size();
		for (int i = 0; i < n; i++) {
			Image item = mImageList.get(i);
			if(item.id == image.id){
				Parcel p = Parcel.obtain();
				image.writeToParcel(p, 0);
				p.setDataPosition(0);
				mImageList.set(i, Image.CREATOR.createFromParcel(p));
				p.recycle();
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Builds "title, " followed by the time-ago text for createdAt. For example, the title "Beach"
	 * gives "Beach, " followed by that text, while a null or empty title gives the time text
	 * alone. Utils.parseLinks turns parts of the text into clickable spans that report to
	 * mClickableListener; LinkMovementMethod is needed for those spans to receive taps.
	 */
	private void buildStatus(TextView subtitleTextView, Image image) {
		String str = TextUtils.isEmpty(image.title) ? "" : image.title + ", ";
		String message = str	+ ParseUtils.getTimeAgoString(image.createdAt);
		SpannableStringBuilder profileCommentSpan = Utils.parseLinks(null, message, true, mUser, mClickableListener, "both");
		subtitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		subtitleTextView.setText(profileCommentSpan, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void likeTaskFinished(Holder holder, Image image) {
		if (holder != null && holder instanceof FeedHolder) {
			FeedHolder feedHolder = (FeedHolder) holder;
			feedHolder.likesTopView.setVisibility(View.VISIBLE);
			feedHolder.likesBottomView.setVisibility(View.VISIBLE);
			feedHolder.topProgressBar.setVisibility(View.GONE);
			feedHolder.bottomProgressBar.setVisibility(View.GONE);
			if(image != null)
				updateItem(image);
		}
	}
}
