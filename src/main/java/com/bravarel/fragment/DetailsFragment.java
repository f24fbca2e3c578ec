/*
 * Shows one image's detail screen: author, picture, likes, title, age and up to two comments, with
 * a child footer fragment that carries the actions. The image in mImage comes from setData's
 * intent, from the host DetailActivity, or from a LoadPhotoInfoTask fetch by short name, and every
 * source ends in refresh(), which rebinds all views from mImage. Likes run LikeImageTask, whose
 * likeTaskFinished callback stores the returned image, refreshes, and passes it on to the host
 * activity and the footer. Views are looked up once per onCreateView into an ImageHolder, and
 * refresh returns early while the holder or the image is still null.
 */
package com.bravarel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.CommentsActivity;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.IdentifyUserActivity;
import com.bravarel.activity.LikersActivity;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.activity.ShareActivity;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.http.RequestExecuter;
import com.bravarel.iab.IABManager;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.DoubleTapListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Like;
import com.bravarel.pojo.Profile;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.task.LikeImageTask;
import com.bravarel.utils.Utils;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DetailsFragment extends Fragment implements LikeImageCallback, DetailsFooterFragment.OnActionDetailsFooterListener {

	// request code for sharing
	public final static int RESULT_SHARE = 105;
	/**
	 * Container id the footer fragment is placed into by updateFragments.
	 */
	public static int ID_FOOTER = R.id.incFooter;

	/**
	 * View references for one comment row, filled in onCreateView from comment_view1 or
	 * comment_view2 and written by displayComments.
	 */
	public static class CommentHolder {
		SquareImageView avatarView;
		TextView bodyView;
		TextView createdView;
	}

	/**
	 * Cached views of the detail layout; the same object is handed to each LikeImageTask and comes
	 * back through likeTaskFinished.
	 */
	public static class ImageHolder extends Holder {

		ImageView authorPictureView;
		TextView authorNameView;
		ImageView likesTopView;
		ProgressBar topProgressBar;

		TextView statusView;
		TextView likesCountTopView;
		ImageView likePopupView;
		ImageView likesIconView;

		SquareImageView imageView;

		TextView likesView;
		TextView likesAllView;

		TextView titleView;

		CommentHolder viewComment1;
		CommentHolder viewComment2;
	}

	/**
	 * Created on the first onCreateView and reused after that, because the instance is retained;
	 * its fields are re-pointed at each newly inflated view.
	 */
	private ImageHolder mHolder = null;
	/**
	 * Image shown; replaced by setData, onCreate's fallback, the photo-info result and each like
	 * result.
	 */
	private Image mImage = null;

	private ClickableStringPartListener mListener;
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;
	private ImageLoader mImageLoader;

	private View mCommentView1;
	private View mCommentView2;
	private LinearLayout mCommentLayout;
	private LinearLayout mLikesLayout;
	private LinearLayout mLikesAllLayout;
	private LinearLayout mTitleLayout;

	private Activity mAct;
	private View mView;
	private InfoDialog mInfoDialog = null;
	private FragmentManager mFragmentManager;
	/**
	 * Read from the intent's "auth" extra, false when absent; it gates footer creation and every
	 * action except OnUsersClick.
	 */
	private boolean mIsAuth;
	/**
	 * Set in onResume only when mIsAuth is true, so it stays null otherwise and updateFragments
	 * then adds nothing.
	 */
	private DetailsFooterFragment mFooter;
	/**
	 * Started in onCreate and cancelled and cleared in onPause.
	 */
	private LoadPhotoInfoTask mLoadPhotoInfoTask;

	public final static DetailsFragment newInstance() {
		DetailsFragment fragment = new DetailsFragment();
		return fragment; 
	}

	/**
	 * Opens the author's profile by name with a "Photo" back caption; does nothing unless
	 * authorized.
	 */
	private View.OnClickListener mProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsAuth) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("btn_back_caption", "Photo");
				intent.putExtra("name", mImage.authorName);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}
		}
	};

	/**
	 * Opens the likers list, passing the raw "%s Likers" header string, the likes count text and
	 * the whole image.
	 */
	private View.OnClickListener mSeeAllLikers = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsAuth) {
				Intent intent = new Intent(getActivity(), LikersActivity.class);
				intent.putExtra("btn_back_caption", "Photo");
				intent.putExtra("header_caption", "%s Likers");
				intent.putExtra("likers_count", mImage.likesCount);
				intent.putExtra("image", mImage);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		try {
			boolean result = IABManager.getInstance().getController().onActivityResult(requestCode, responseCode, intent);
			if (!result) {
				Log.d("DetailFragment", "onActivityResult handled by IABUtil.");
				return;
			}
			super.onActivityResult(requestCode, responseCode, intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An error extra and a deletion id can both be present in one share result; each is
		// handled independently.
		switch (requestCode) {
		case RESULT_SHARE:
			// A share error is shown as a one-button dialog whose close button dismisses it and
			// clears mInfoDialog.
			if (responseCode == Activity.RESULT_OK && intent != null) {
				String error = intent.getStringExtra("result_share_error");
				if (error != null) {
					mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, error, getActivity().getString(R.string.report_close), null,
							new InfoDialog.OnDialogClickListener() {
								@Override
								public void OnCancelClick() {

								}

								@Override
								public void OnButtonPositiveClick(String comment) {

								}

								@Override
								public void OnButtonNegativeClick() {
									mInfoDialog.dismissAllowingStateLoss();
									mInfoDialog = null;
								}
							});
					mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
				}
				// Long.MIN_VALUE is the sentinel for an absent extra: with no
				// "photo_deleted_success" the id equals it and the host stays open; any other id
				// is copied into the host's own intent and returned as RESULT_OK before the host
				// finishes.
				long id = intent.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
				if (id != Long.MIN_VALUE) {
					Intent returnIntent = getActivity().getIntent();
					returnIntent.putExtra("photo_deleted_success", id);
					// When the host is embedded in a parent activity, the result is set on the
					// parent instead.
					if (getActivity().getParent() == null) {
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
					} else {
						getActivity().getParent().setResult(Activity.RESULT_OK, returnIntent);
					}
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void OnLikeClick() {
		if(mIsAuth) {
			refresh();
			LikeImageTask likeImageTask = new LikeImageTask(getActivity(), mHolder, mImage, true, this);
			likeImageTask.execute();
		}
	}

	@Override
	public void OnCommentsClick() {
		if(mIsAuth) {
			Intent i = new Intent(getActivity(), CommentsActivity.class);
			i.putExtra("image", mImage);
			i.putExtra("btn_back_caption", "Photo");
			startActivityForResult(i, DetailActivity.RESULT_COMMENTS);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}

	@Override
	public void OnStarClick() {
		if(mIsAuth) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request,
					getActivity().getString(R.string.report_buy_promo),
					getActivity().getString(R.string.report_close), getActivity().getString(R.string.report_buy),
					new InfoDialog.OnDialogClickListener() {
						@Override
						public void OnCancelClick() {
						}

						@Override
						public void OnButtonPositiveClick(String comment) {
							try {
								IABManager.getInstance().getController().requestPurchase("image_promotion");
							} catch (Exception e) {
								e.printStackTrace();
							}
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					}, true);
			mInfoDialog.show(mFragmentManager, "BuyPromo");
		}
	}

	@Override
	public void OnShareClick() {
		if(mIsAuth) {
			Intent share = new Intent(getActivity(), ShareActivity.class);
			share.putExtra("image", mImage);
			startActivityForResult(share, RESULT_SHARE);
			getActivity().overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
		}
	}

	@Override
	public void OnUsersClick() {
		Intent i = new Intent(getActivity(), IdentifyUserActivity.class);
		i.putExtra("image", mImage);
		startActivityForResult(i, DetailActivity.RESULT_USERS);
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	/**
	 * update footer
	 */
	private void updateFragments() {
		// Runs on each onResume, replacing whatever occupies ID_FOOTER with the freshly created
		// footer instance.
		if (mFooter != null) {
			mFragmentManager.beginTransaction().replace(ID_FOOTER, mFooter).commit();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ClickableStringPartListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ClickableStringPartListener");
		}
	}

	/**
	 * A missing "auth" extra leaves the fragment unauthorized, and a missing image leaves refresh
	 * to fall back to the host's image.
	 */
	public void setData(Intent intent) {
		mIsAuth = intent.getBooleanExtra("auth", false);
		mImage = intent.getParcelableExtra("image");

		refresh();
	}

	public void refresh() {
		// Returns while detached; mAct is kept for the task and listener code created below.
		mAct = getActivity();
		if (mAct == null) {
			return;
		}

		if (mImage == null) {
			// The cast requires the host to be a DetailActivity.
			mImage = ((DetailActivity) mAct).getImage();
		}

		// Before onCreateView has built the holder there are no views to fill.
		if (mImage == null || mHolder == null) {
			return;
		}

		if (mFooter != null) {
			mFooter.refresh(mImage);
		}

		mHolder.authorNameView.setText(mImage.authorName);
		// likesCount is text and is shown as given.
		mHolder.likesCountTopView.setText(mImage.likesCount);
		mHolder.authorPictureView.setOnClickListener(mProfileListener);

		mLikesLayout.setVisibility(View.VISIBLE);
		// Liker names become a comma list of handles: likers "ann" and "bo" give "@ann, @bo",
		// which parseLinks turns into clickable spans in "users" mode.
		if ((mImage.likes != null) && (mImage.likes.size() > 0)) {
			ArrayList<String> nicknames = new ArrayList<String>();
			for (Like like : mImage.likes) {
				nicknames.add("@" + like.profile.username);
			}

			String[] array = nicknames.toArray(new String[nicknames.size()]);

			String likes = TextUtils.join(", ", array);

			mHolder.likesIconView.setVisibility(View.VISIBLE);
			mHolder.likesView.setVisibility(View.VISIBLE);
			mHolder.likesView.setMovementMethod(LinkMovementMethod.getInstance());
			SpannableStringBuilder ssb = Utils.parseLinks(null, likes, true, null, mListener, "users");
			mHolder.likesView.setText(ssb, TextView.BufferType.SPANNABLE);
		} else {
			mHolder.likesIconView.setVisibility(View.GONE);
			mHolder.likesView.setVisibility(View.GONE);
		}

		mTitleLayout.setVisibility(View.VISIBLE);
		// The literal text "null" is treated like a missing title and hides the title row.
		if (mImage.title == null || mImage.title.isEmpty() || mImage.title.equals("null")) {
			mTitleLayout.setVisibility(View.GONE);
		} else {
			mHolder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
			SpannableStringBuilder ssb = Utils.parseLinks(null, mImage.title, true, null, mListener, "both");
			mHolder.titleView.setText(ssb, TextView.BufferType.SPANNABLE);
		}

		mLikesAllLayout.setVisibility(View.VISIBLE);
		// Null, empty or "null" counts become "0"; other non-numeric text makes Integer.valueOf
		// throw. Example: "12" gives 12 and the formatted see_all_likes string with "12"; "1"
		// shows see_one_likes; "0" hides the whole row.
		String likesCountString = (mImage.likesCount == null || mImage.likesCount.isEmpty() || mImage.likesCount.equals("null")) ? "0" : mImage.likesCount;
		int likesSize = Integer.valueOf(likesCountString);
		if(likesSize > 0) {
			mHolder.likesAllView.setVisibility(View.VISIBLE);
			mHolder.likesAllView.setOnClickListener(mSeeAllLikers);
			if(likesSize == 1) {
				mHolder.likesAllView.setText(R.string.see_one_likes);
			} else if (mAct != null) {
				mHolder.likesAllView.setText(String.format(mAct.getString(R.string.see_all_likes), mImage.likesCount));
			}
		} else {
			mLikesAllLayout.setVisibility(View.GONE);
		}

		buildStatus(mHolder.statusView, mImage);

		// The top like icon reflects the image's current liked state.
		mHolder.likesTopView.setImageResource(mImage.isLiked ? R.drawable.feed_liked : R.drawable.feed_like);

		// The medium URL is preferred over the full URL; when both are empty the picture view
		// keeps whatever it already shows.
		mImageLoader.displayImage(mImage.authorAvatar, mHolder.authorPictureView, avatarOptions);
		if (!TextUtils.isEmpty(mImage.mediumURL)) {
			mImageLoader.displayImage(mImage.mediumURL, mHolder.imageView, options);
		} else if (!TextUtils.isEmpty(mImage.url)) {
			mImageLoader.displayImage(mImage.url, mHolder.imageView, options);
		}

		// A double tap on the picture likes it through the four-argument LikeImageTask and fades
		// the heart popup from opaque to transparent over 1500 ms; the popup stays VISIBLE at
		// alpha 0 afterwards. Returning false when unauthorized leaves the tap unhandled.
		DoubleTapListener doubleTapListener = new DoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(mIsAuth) {
					LikeImageTask likeImageTask = new LikeImageTask(mAct, mHolder, mImage, DetailsFragment.this);
					likeImageTask.execute();
					mHolder.likePopupView.setVisibility(View.VISIBLE);
					ObjectAnimator.ofFloat(mHolder.likePopupView, "alpha", 1, 0).setDuration(1500).start();
					return true;
				} else {
					return false;
				}
			}
		};

		mHolder.imageView.setOnDoubleTapListener(doubleTapListener);

		// Touching the top like icon swaps it for the progress bar and starts a like task;
		// likeTaskFinished swaps them back. Returning false leaves the event unconsumed.
		View.OnTouchListener likeTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mIsAuth) {
					mHolder.likesTopView.setVisibility(View.GONE);
					mHolder.topProgressBar.setVisibility(View.VISIBLE);
					LikeImageTask likeImageTask = new LikeImageTask(mAct, mHolder, mImage, true, DetailsFragment.this);
					likeImageTask.execute();
				}
				return false;
			}
		};
		mHolder.likesTopView.setOnTouchListener(likeTouchListener);

		// The comments spinner shows while the picture has no drawable yet; INVISIBLE keeps the
		// comments block's space in the layout.
		if(mHolder.imageView.getDrawable() == null) {
			mView.findViewById(R.id.pbDetailCommentsLoad).setVisibility(View.VISIBLE);
			mCommentLayout.setVisibility(View.INVISIBLE);
		} else {
			mView.findViewById(R.id.pbDetailCommentsLoad).setVisibility(View.INVISIBLE);
			mCommentLayout.setVisibility(View.VISIBLE);
		}

		displayComments();
	}

	/**
	 * Shows at most the first two comments, reading mImage, which refresh has already checked for
	 * null.
	 */
	public void displayComments() {

		// No comments hide both rows.
		if (mImage.comments == null || mImage.comments.size() <= 0) {
			mCommentView1.setVisibility(View.GONE);
			mCommentView2.setVisibility(View.GONE);
			return;
		}

		// With exactly one comment the second row is hidden; a null first comment returns with
		// both rows left as they were.
		if (mImage.comments.size() == 1) {
			Comment comment = mImage.comments.get(0);
			if (comment == null) {
				return;
			}

			mCommentView1.setVisibility(View.VISIBLE);
			mCommentView2.setVisibility(View.GONE);
			Profile profile = comment.profile;
			// A row is shown only when the commenter's profile has an avatar URL; otherwise it is
			// hidden.
			if ((profile != null) && (profile.avatarURL != null)) {
				mImageLoader.displayImage(profile.avatarURL, mHolder.viewComment1.avatarView, avatarOptions);
				String commentBody = "@" + profile.username + " " + comment.body;
				mHolder.viewComment1.bodyView.setMovementMethod(android.text.method.LinkMovementMethod
						.getInstance());
				// The body is prefixed with "@" and the username and parsed into spans; the
				// builder's first character is then deleted and the result parsed again with the
				// false flag before display.
				SpannableStringBuilder ssb = Utils.parseLinks(null, commentBody, true, null, mListener, "both");
				ssb.delete(0, 1);
				ssb = Utils.parseLinks(ssb, commentBody, false, null, mListener, "both");
				mHolder.viewComment1.bodyView.setText(ssb, TextView.BufferType.SPANNABLE);
				buildCommentStatus(mHolder.viewComment1.createdView, comment);
			} else {
				mCommentView1.setVisibility(View.GONE);
			}
			return;
		}

		// With two or more comments, rows one and two show comments 0 and 1 and any later comments
		// are not displayed; a null comment at either index leaves that row's visibility
		// unchanged.
		Comment comment = mImage.comments.get(0);
		if (comment != null) {
			mCommentView1.setVisibility(View.VISIBLE);
			Profile profile = comment.profile;
			if ((profile != null) && (profile.avatarURL != null)) {
				mImageLoader.displayImage(profile.avatarURL, mHolder.viewComment1.avatarView, avatarOptions);
				String commentBody = "@" + profile.username + " " + comment.body;
				mHolder.viewComment1.bodyView.setMovementMethod(android.text.method.LinkMovementMethod
						.getInstance());
				SpannableStringBuilder ssb = Utils.parseLinks(null, commentBody, true, null, mListener, "both");
				ssb.delete(0, 1);
				ssb = Utils.parseLinks(ssb, commentBody, false, null, mListener, "both");
				mHolder.viewComment1.bodyView.setText(ssb, TextView.BufferType.SPANNABLE);
				buildCommentStatus(mHolder.viewComment1.createdView, comment);
			} else {
				mCommentView1.setVisibility(View.GONE);
			}
		}

		Comment comment1 = mImage.comments.get(1);
		if (comment1 != null) {
			mCommentView2.setVisibility(View.VISIBLE);
			Profile profile = comment1.profile;
			if ((profile != null) && (profile.avatarURL != null)) {
				mImageLoader.displayImage(profile.avatarURL, mHolder.viewComment2.avatarView, avatarOptions);
				String commentBody = "@" + profile.username + " " + comment1.body;
				mHolder.viewComment2.bodyView.setMovementMethod(android.text.method.LinkMovementMethod
						.getInstance());
				SpannableStringBuilder ssb = Utils.parseLinks(null, commentBody, true, null, mListener, "both");
				ssb.delete(0, 1);
				ssb = Utils.parseLinks(ssb, commentBody, false, null, mListener, "both");
				mHolder.viewComment2.bodyView.setText(ssb, TextView.BufferType.SPANNABLE);
				mHolder.viewComment2.createdView.setText(comment1.createdAt);
				buildCommentStatus(mHolder.viewComment2.createdView, comment1);
			} else {
				mCommentView2.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if(mIsAuth) {
			mFooter = DetailsFooterFragment.newInstance(mImage, this);
		}
		updateFragments();
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mLoadPhotoInfoTask != null) {
			mLoadPhotoInfoTask.cancel(true);
			mLoadPhotoInfoTask = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps mImage, mHolder and the task across configuration changes;
		// the child manager hosts the footer and the promotion dialog.
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		mFragmentManager = DetailsFragment.this.getChildFragmentManager();

		// The image is kept when it is already set, its userId is not -111, and it has a url or
		// short name; its photo info is fetched when it has a short name. In every other case the
		// image comes from the host DetailActivity.
		if(mImage != null && mImage.userId != -111 && (mImage.url != null || mImage.shortName != null)) {
			if(mImage.shortName != null) {
				// The task shows no progress of its own; its result replaces mImage and rebinds
				// through refresh.
				mLoadPhotoInfoTask = new LoadPhotoInfoTask(getActivity());
				mLoadPhotoInfoTask.execute(mImage.shortName);
			}
		} else {
			// Requires the host to be a DetailActivity, as in refresh.
			mImage = ((DetailActivity) getActivity()).getImage();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		avatarOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(6)).build();

		mImageLoader = BravaRelApplication.imageLoader;
		mView = inflater.inflate(R.layout.fragment_photo_detail, container, false);

		if (mHolder == null) {
			mHolder = new ImageHolder();
		}
		mHolder.authorNameView = (TextView) mView.findViewById(R.id.author_name);
		mHolder.likesCountTopView = (TextView) mView.findViewById(R.id.likes_count_top_view);
		mHolder.likesTopView = (ImageView) mView.findViewById(R.id.likes_icon_top_view);
		mHolder.authorPictureView = (ImageView) mView.findViewById(R.id.author_picture);
		mHolder.imageView = (SquareImageView) mView.findViewById(R.id.image_view);
		mHolder.statusView = (TextView) mView.findViewById(R.id.status_view);
		mHolder.topProgressBar = (ProgressBar) mView.findViewById(R.id.like_top_progress_bar);
		mHolder.likePopupView = (ImageView) mView.findViewById(R.id.like_popup_view);
		mHolder.likesView = (TextView) mView.findViewById(R.id.likes_names);
		mHolder.likesAllView = (TextView) mView.findViewById(R.id.likes_all);
		mHolder.likesIconView = (ImageView) mView.findViewById(R.id.likes_icon_view);
		if (mHolder.viewComment1 == null) {
			mHolder.viewComment1 = new CommentHolder();
		}
		if (mHolder.viewComment2 == null) {
			mHolder.viewComment2 = new CommentHolder();
		}

		mCommentLayout = (LinearLayout) mView.findViewById(R.id.comments_layout);
		mLikesLayout = (LinearLayout) mView.findViewById(R.id.likes_layout);
		mLikesAllLayout = (LinearLayout) mView.findViewById(R.id.likes_all_layout);
		mTitleLayout = (LinearLayout) mView.findViewById(R.id.title_layout);
		mHolder.titleView = (TextView) mView.findViewById(R.id.title_view);

		mCommentView1 = mView.findViewById(R.id.comment_view1);
		mCommentView1.setBackgroundColor(Color.TRANSPARENT);
		mHolder.viewComment1.avatarView = (SquareImageView) mCommentView1.findViewById(R.id.avatar_thumb);
		mHolder.viewComment1.bodyView = (TextView) mCommentView1.findViewById(R.id.body);
		mHolder.viewComment1.createdView = (TextView) mCommentView1.findViewById(R.id.date_info);

		mCommentView2 = mView.findViewById(R.id.comment_view2);
		mCommentView2.setBackgroundColor(Color.TRANSPARENT);
		mHolder.viewComment2.avatarView = (SquareImageView) mCommentView2.findViewById(R.id.avatar_thumb);
		mHolder.viewComment2.bodyView = (TextView) mCommentView2.findViewById(R.id.body);
		mHolder.viewComment2.createdView = (TextView) mCommentView2.findViewById(R.id.date_info);

		inflater.inflate(R.layout.item_list_comment, container, false);

		refresh();
		return mView;
	}

	/**
	 * Shows the image's creation time as a relative time string from ParseUtils.
	 */
	private void buildStatus(TextView _textView, Image image) {
		String createdAt = ParseUtils.getTimeAgoString(image.createdAt);
		_textView.setText(createdAt);
	}

	/**
	 * Same conversion for a comment's creation time.
	 */
	private void buildCommentStatus(TextView _textView, Comment comment) {
		String createdAt = ParseUtils.getTimeAgoString(comment.createdAt);
		_textView.setText(createdAt);
	}

	@Override
	public void likeTaskFinished(Holder holder, Image image) {
		mHolder.likesTopView.setVisibility(View.VISIBLE);
		mHolder.topProgressBar.setVisibility(View.GONE);
		mImage = image;
        refresh();

		if (getActivity() != null) {
            ((DetailActivity) getActivity()).updateImage(mImage);
            if(mFooter instanceof DetailsFooterFragment) {
                mFooter.likeTaskFinished(holder, image);
            }
		}
	}

	public void showErrorDialog(String error) {
		// At most one dialog is shown through this method: a null error or an open dialog skips
		// it, and the close button clears mInfoDialog so the next error can show.
		if ((error != null) && (mInfoDialog == null)) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, error, getActivity().getString(R.string.report_close), null,
					new InfoDialog.OnDialogClickListener() {
						@Override
						public void OnCancelClick() {

						}

						@Override
						public void OnButtonPositiveClick(String comment) {

						}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					});
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mHolder.imageView.setImageBitmap(null);
		mHolder.authorPictureView.setImageBitmap(null);
	}

	/**
	 * Inner class, so its callbacks touch the fragment's views and mImage directly; it is executed
	 * with the image's short name as its only parameter.
	 */
	public class LoadPhotoInfoTask extends AbstractRequestTask {

		public LoadPhotoInfoTask(FragmentActivity activity) {
			super(activity);
			// Each outcome callback hides the layout's pbDetailCommentsLoad spinner and shows the
			// comments block itself.
			this.showProgress = false;
		}

		@Override
		public void OnRequest(String[] params) {
			RequestExecuter executer = new RequestExecuter(getActivity());
			// The response is stored in the base task's mResponse field.
			mResponse = executer.loadPhotoInfo(params[0]);
		}

		@Override
		public void OnRequestSuccess(String result) {
			// The response must hold an "image" object; any parse or construction failure shows
			// the generic error_occurred dialog.
			mView.findViewById(R.id.pbDetailCommentsLoad).setVisibility(View.INVISIBLE);
			mCommentLayout.setVisibility(View.VISIBLE);
			try {
				JSONObject jsonObject = new JSONObject(result);
				Image image = new Image(jsonObject.getJSONObject("image"));
				mImage = image;
				refresh();
			} catch (Exception e) {
				e.printStackTrace();
				showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
		}

		@Override
		public void OnRequestError(String result) {
			mView.findViewById(R.id.pbDetailCommentsLoad).setVisibility(View.INVISIBLE);
			mCommentLayout.setVisibility(View.VISIBLE);
			// Shows the base task's error message, subject to showErrorDialog's one-dialog rule.
			showErrorDialog(this.mErrorMessage);
		}

		@Override
		public void OnRequestException(String result) {
			mView.findViewById(R.id.pbDetailCommentsLoad).setVisibility(View.INVISIBLE);
			mCommentLayout.setVisibility(View.VISIBLE);
			// no error dialog when the image is already cached
			if(mImage != null && (mImage.url != null || mImage.mediumURL != null)) {
				List<Bitmap> bitmaps1 = null;
				List<Bitmap> bitmaps2 = null;
				if(mImage.url != null) {
					bitmaps1 = MemoryCacheUtil.findCachedBitmapsForImageUri(mImage.url, mImageLoader.getMemoryCache());
				}
				if(mImage.mediumURL != null) {
					bitmaps2 = MemoryCacheUtil.findCachedBitmapsForImageUri(mImage.mediumURL, mImageLoader.getMemoryCache());
				}
				if((bitmaps1 != null && bitmaps1.size() > 0) || (bitmaps2 != null && bitmaps2.size() > 0)) {
					return;
				}
			}
			showErrorDialog(this.mErrorMessage);
		}
	}
}
