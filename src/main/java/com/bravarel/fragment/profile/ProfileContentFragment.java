/*
 * Shows one user's profile: a header with counts, title, web link and bio, above a pull-to-refresh
 * list of that user's photos loaded page by page. onCreate starts LoadUserInfoTask with the name
 * or id given to setData. When it succeeds, it fills the header, adds the albums entry, starts
 * CheckIsBlockedUserTask and, when the viewer may see the photos, asks the first page through
 * LoadPhotosImages. PhotosEndlessAdapter asks later pages as the list scrolls, and onItemsReady
 * appends each page to mList, the list shared with the adapters. onPause cancels the three tasks
 * and records which were unfinished, and onResume starts those again.
 */
package com.bravarel.fragment.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.OpenURLActivity;
import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.fragment.base.Holder;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.OnActionProfileListener;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner tasks and listeners read and write this fragment's fields directly, so mUser, mList,
 * mAdapter and the task references form one shared state, touched from the task callbacks and the
 * UI callbacks.
 */
public class ProfileContentFragment extends Content {

	public static final String TAG = ProfileContentFragment.class.getSimpleName(); 
	/**
	 * Cap on the wrapped adapter's count: at or above it, cacheInBackground asks nothing more and
	 * appendCachedData only hides the progress row.
	 */
	public static final int MAX_LIMIT = 140;
	/**
	 * Page size for every photo request: the first one at offset 0, the later ones at the current
	 * photo count.
	 */
	public static final int MAX_REQUEST = 20;

	/**
	 * Set through newInstance; the header click listeners and OnRequestSuccess call it with no
	 * null check, so it has to be set before a user loads.
	 */
	private OnActionProfileListener mProfileListener;
	private PhotosAdapter.OnActionPhotoAdapterListener mListener;
	private ClickableStringPartListener mClickableListener;
	private DisplayImageOptions avatarOptions;
	private ImageLoader mImageLoader;
	private PullToRefreshListView mListView;
	/**
	 * Shared with PhotosEndlessAdapter, whose data field holds this same reference; when
	 * fillAlbums runs on an empty list, the albums entry it may add goes first.
	 */
	private ArrayList<Image> mList;
	private PhotosAdapter mPhotosAdapter;
	private PhotosEndlessAdapter mAdapter;
	private View mHeaderView;
	private View mPrivateView;
	/**
	 * Replaced by each successful user load, and by setUser with a parcel copy; null until the
	 * first load succeeds.
	 */
	private User mUser = null;
	private InfoDialog mInfoDialog = null;
	private boolean isDescriptionCollapsed = true;
	/**
	 * mUserId falls back to Integer.MIN_VALUE when the intent has no "user_id" extra.
	 */
	private String mUserName = null;
	private int mUserId;
	/**
	 * Each of these holds only the last task started and is set to null once onPause or onDestroy
	 * cancels it.
	 */
	private LoadUserInfoTask mLoadUserInfoTask;
	private LoadPhotosImages mLoadPhotosTask;
	private CheckIsBlockedUserTask mCheckIsBlockedUserTask;
	/**
	 * Set by onPause when the matching task had not finished; onResume reads the flags and then
	 * clears them.
	 */
	private boolean mUserLoadInterrupted;
	private boolean mBlockedCheckInterrupted;
	private boolean mPhotosInterrupted;

	/**
	 * setData still has to be called before onCreate, since onCreate starts the user load with
	 * mUserName and mUserId.
	 */
	public static final ProfileContentFragment newInstance(PhotosAdapter.OnActionPhotoAdapterListener listener, OnActionProfileListener profileListener, ClickableStringPartListener clickableListener)
	{
		ProfileContentFragment f = new ProfileContentFragment();
		f.setListener(listener);
		f.setProfileListener(profileListener);
		f.setClickableListener(clickableListener);
		return f;
	}

	public void setListener(PhotosAdapter.OnActionPhotoAdapterListener listener) {
		mListener = listener;
	}

	public void setProfileListener(OnActionProfileListener profileListener) {
		mProfileListener = profileListener;
	}

	public void setClickableListener(ClickableStringPartListener clickableListener) {
		mClickableListener = clickableListener;
	}

	/**
	 * A missing "name" extra leaves mUserName null, and TextUtils.isEmpty(null) is true, so
	 * OnRequest then loads by id.
	 */
	public void setData(Intent intent) {
		mUserName  = intent.getStringExtra("name");
		mUserId  = intent.getIntExtra("user_id",Integer.MIN_VALUE);
	}

	/**
	 * Builds the header views once and then only updates them; with a null user, as onCreateView
	 * passes, it just makes sure the views exist.
	 */
	private void fillHeader(User user) {

		ProfileHeaderHolder holder;

		// The same header view stays in place for every later call, so the header added to the
		// list at 344 receives each update made here.
		if (null == mHeaderView) {

			// Inflated with no parent because the ListView adopts it through addHeaderView.
			mHeaderView =  getActivity().getLayoutInflater().inflate(R.layout.item_profile_header, null);

			holder = new ProfileHeaderHolder();

			holder.thumbPicture = (ImageView) mHeaderView.findViewById(R.id.profile_thumb);
			holder.nameView = (TextView) mHeaderView.findViewById(R.id.profile_name);
			holder.photosCount = (TextView) mHeaderView.findViewById(R.id.photos_count);
			holder.likesCount = (TextView) mHeaderView.findViewById(R.id.likes_count);
			holder.followingCount = (TextView) mHeaderView.findViewById(R.id.following_count);
			holder.followersCount = (TextView) mHeaderView.findViewById(R.id.followers_count);

			holder.shareView = (ImageView) mHeaderView.findViewById(R.id.share_view);
			holder.msgView = (ImageView) mHeaderView.findViewById(R.id.msg_view);
			holder.title = (TextView) mHeaderView.findViewById(R.id.profile_title);
			holder.web = (TextView) mHeaderView.findViewById(R.id.profile_web);
			holder.description = (TextView) mHeaderView.findViewById(R.id.profile_description);
			holder.statusViewPrivate = (ImageView) mHeaderView.findViewById(R.id.status_view_private);
			holder.statusViewVerified = (LinearLayout) mHeaderView.findViewById(R.id.status_view_verified);

			holder.likesLayout = (LinearLayout) mHeaderView.findViewById(R.id.stats_likes);
			holder.followingLayout = (LinearLayout) mHeaderView.findViewById(R.id.stats_following);
			holder.followersLayout = (LinearLayout) mHeaderView.findViewById(R.id.stats_followers);

			mHeaderView.setTag(holder);
		} else {
			holder = (ProfileHeaderHolder) mHeaderView.getTag();
		}

		if (user != null) {
			holder.nameView.setText(String.valueOf(user.username));
			holder.photosCount.setText(String.valueOf(user.imagesCount));
			holder.likesCount.setText(String.valueOf(user.likesCount));
			holder.followersCount.setText(String.valueOf(user.followersCount));
			holder.followingCount.setText(String.valueOf(user.followingsCount));
			// String.valueOf turns a null bio or title into the text "null", which is why the
			// checks below also treat "null" as empty.
			holder.description.setText(String.valueOf(user.profile.bio));
			holder.title.setText(String.valueOf(user.profile.title));

			// The title is hidden when it is null, empty or the literal text "null".
			if (user.profile.title == null || user.profile.title.isEmpty() || user.profile.title.equals("null"))
				holder.title.setVisibility(View.GONE);
			else
				holder.title.setVisibility(View.VISIBLE);

			// INVISIBLE hides the message button on one's own profile but keeps its space; with no
			// current user the button stays visible.
			if (BravaRelApplication.currentUser != null && user.userId == BravaRelApplication.currentUser.userId)
				holder.msgView.setVisibility(View.INVISIBLE);
			else
				holder.msgView.setVisibility(View.VISIBLE);

			if (user.profile.web == null || user.profile.web.isEmpty() || user.profile.web.equals("null"))
				holder.web.setVisibility(View.GONE);
			else {
				holder.web.setVisibility(View.VISIBLE);
				// The three spans cover the whole address: blue text (0, 135, 227), a fully
				// transparent background and an underline.
				SpannableStringBuilder ssb = new SpannableStringBuilder(user.profile.web);
				ssb.setSpan(new ForegroundColorSpan(Color.rgb(0, 135, 227)), 0, user.profile.web.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new BackgroundColorSpan(0x00000000), 0, user.profile.web.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new UnderlineSpan(), 0, user.profile.web.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// A click opens the address in OpenURLActivity with a "Back" caption and a
				// slide-in transition.
				ssb.setSpan(new ClickableSpan() {
					private TextPaint textpaint;

					@Override
					public void onClick(View widget) {
						changeSpanBgColor(widget);
						String url = user.profile.web;
						Intent intentAbout = new Intent(getActivity(), OpenURLActivity.class);
						intentAbout.putExtra("btn_back_caption", "Back");
						intentAbout.putExtra("open_url", url);
						getActivity().startActivity(intentAbout);
						getActivity().overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
					}

					// Reuses the TextPaint saved by the last updateDrawState and clears the
					// widget's background, then redraws it.
					public void changeSpanBgColor(View widget) {
						updateDrawState(textpaint);
						widget.setBackgroundColor(Color.TRANSPARENT);
						widget.invalidate();
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						this.textpaint = ds;
						textpaint.bgColor = Color.TRANSPARENT;
						textpaint.setUnderlineText(false);
						ds.bgColor = Color.TRANSPARENT;
						ds.setUnderlineText(false);
					}

				}, 0, user.profile.web.length(), 0);
				// Without LinkMovementMethod, touches on the TextView never reach the
				// ClickableSpan's onClick.
				holder.web.setMovementMethod(LinkMovementMethod.getInstance());
				holder.web.setText(ssb, TextView.BufferType.SPANNABLE);
			}

			if (user.profile.bio == null || user.profile.bio.isEmpty() || user.profile.bio.equals("null"))
				holder.description.setVisibility(View.GONE);
			else {
				holder.description.setVisibility(View.VISIBLE);
				// The listener toggles between one line and full text; see mDescriptionListener.
				holder.description.setOnClickListener(mDescriptionListener);

			}

			// Uses the app's shared ImageLoader with the rounded, cached options built in
			// onCreate.
			mImageLoader.displayImage(user.profile.largeAvatarURL, holder.thumbPicture, avatarOptions);
			// The listeners are attached only once a user is shown, and they read mUser at click
			// time, not at this point.
			holder.shareView.setOnClickListener(mProfileMenuListener);
			holder.msgView.setOnClickListener(mSendMsgListener);
			holder.likesLayout.setOnClickListener(mLikesListener);
			holder.followingLayout.setOnClickListener(mFollowingListener);
			holder.followersLayout.setOnClickListener(mFollowersListener);

			if (user.isPrivate)
				holder.statusViewPrivate.setVisibility(View.VISIBLE);
			else
				holder.statusViewPrivate.setVisibility(View.GONE);

			if (user.isVerified)
				holder.statusViewVerified.setVisibility(View.VISIBLE);
			else
				holder.statusViewVerified.setVisibility(View.GONE);

		}
	}

	/**
	 * Appends the albums entry, built from albumsCount, only when the user has albums and is not
	 * private; with a null user it only makes sure mList exists.
	 */
	private void fillAlbums(User user)
	{
		if (null == mList)
			mList = new ArrayList<Image>();

		if (user != null && user.albumsCount > 0 && !user.isPrivate)
			mList.add(new Image(true, user.albumsCount));

	}

	/**
	 * Only tasks in the RUNNING state are cancelled here; a task still PENDING is left as it is.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCheckIsBlockedUserTask != null && mCheckIsBlockedUserTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCheckIsBlockedUserTask.cancel(true);
			mCheckIsBlockedUserTask = null;
		}
		if (mLoadUserInfoTask != null && mLoadUserInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadUserInfoTask.cancel(true);
			mLoadUserInfoTask = null;
		}
		if (mLoadPhotosTask != null && mLoadPhotosTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
		}
	}
	/**
	 * The user load starts here, before any view exists, so OnRequestSuccess has to cope with a
	 * header, adapter or list that may not be built yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps its fields and running tasks when the activity is recreated,
		// and onCreate is not called again.
		setRetainInstance(true);
		// Avatars are cached in memory and on disk and drawn with rounded corners of radius 6.
		avatarOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(6))
		.build();

		mImageLoader = BravaRelApplication.imageLoader;

		mLoadUserInfoTask = new LoadUserInfoTask(getActivity(), mUserId);
		mLoadUserInfoTask.execute(mUserName);
	}

	/**
	 * Runs again after each activity recreation; it reuses the retained mList and header but
	 * builds new adapters around them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

		mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				// This reduces to: a private profile whose viewer is neither main nor follower.
				// For example, private with both false gives (true || false) && true = true, while
				// a public profile gives (... || true) && false = false.
				if (mUser != null && (!mUser.isMain() && !mUser.isFollower() || !mUser.isPrivate) && mUser.isPrivate) {

					// Do work to refresh the list here.
					String label = "Last updated: " + DateUtils.formatDateTime(getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// hasMoreData is set back to true so the endless adapter can ask pages again
					// after the reload.
					if (mAdapter != null)
						mAdapter.hasMoreData = true;
					mList.clear();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();

					mLoadUserInfoTask = new LoadUserInfoTask(getActivity(), mUserId);
					mLoadUserInfoTask.execute(mUserName);

				} else if (mList.size() > 0 && mUser != null) {
					mList.clear();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					mLoadUserInfoTask = new LoadUserInfoTask(getActivity(), mUserId);
					mLoadUserInfoTask.execute(mUserName);

				} else {
					// The reload uses the stored id when mUserName is empty.
					mLoadUserInfoTask = new LoadUserInfoTask(getActivity(), mUserId);
					mLoadUserInfoTask.execute(mUserName);
				}
			}
		});

		// Both tap callbacks are empty, so tapping or double-tapping a row does nothing in this
		// fragment.
		mListView.setOnItemDoubleClickListener(new DoubleTapListView.OnItemDoubleTapLister() {
			@Override
			public void OnDoubleTap(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void OnSingleTap(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// A retained mList can still hold the earlier view's rows, so it is emptied before new
		// adapters wrap it.
		if (null == mList)
			mList = new ArrayList<Image>();
		else
			mList.clear();

		// mUser can still be null here if the load has not finished; OnRequestSuccess passes the
		// user to the adapter later through setUser.
		mPhotosAdapter = new PhotosAdapter(this.getActivity(), mUser, mList, mListener, mClickableListener);
		mAdapter = new PhotosEndlessAdapter(mPhotosAdapter, mList);
		// The endless adapter does not call cacheInBackground on a background thread of its own;
		// that method only starts a task, and the adapter waits for onDataReady, which
		// onItemsReady calls.
		mAdapter.setRunInBackground(false);

		// Builds the header views now so they exist before any data arrives.
		fillHeader(null);

		// The header is added before setAdapter, the order that older ListView versions require.
		if (mListView != null)
			mListView.getRefreshableView().addHeaderView(mHeaderView);

		// Made visible by OnRequestSuccess when this viewer may not see a private user's photos.
		this.mPrivateView = rootView.findViewById(R.id.private_message);

		if (mListView != null)
			mListView.getRefreshableView().setAdapter(mAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// What onPause cut short starts again: the user's load, which runs the rest, or else the
		// blocked check and the page of photos.
		if (mUserLoadInterrupted) {
			mLoadUserInfoTask = new LoadUserInfoTask(getActivity(), mUserId);
			mLoadUserInfoTask.execute(mUserName);
		} else {
			if (mBlockedCheckInterrupted) {
				mCheckIsBlockedUserTask = new CheckIsBlockedUserTask();
				// mCheckIsBlockedUserTask is created only after mUser is set, so the flag can be
				// true only while mUser is non-null.
				mCheckIsBlockedUserTask.execute(mUser.userId);
			}
			if (mPhotosInterrupted && mAdapter != null)
				mAdapter.onDataReady();
		}
		// All three flags are cleared together, so each interruption is resumed only once.
		mUserLoadInterrupted = mBlockedCheckInterrupted = mPhotosInterrupted = false;
	}

	/**
	 * Each task's state is read before it is cancelled, and the field is set to null so that
	 * cacheInBackground's RUNNING checks no longer see it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mLoadPhotosTask != null) {
			mPhotosInterrupted = mLoadPhotosTask.getStatus() != AsyncTask.Status.FINISHED;
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
		}
		if (mCheckIsBlockedUserTask != null) {
			mBlockedCheckInterrupted = mCheckIsBlockedUserTask.getStatus() != AsyncTask.Status.FINISHED;
			mCheckIsBlockedUserTask.cancel(true);
			mCheckIsBlockedUserTask = null;
		}
		if (mLoadUserInfoTask != null) {
			// When the user load was cut short, onResume starts the whole chain again and ignores
			// the other two flags.
			mUserLoadInterrupted = mLoadUserInfoTask.getStatus() != AsyncTask.Status.FINISHED;
			mLoadUserInfoTask.cancel(true);
			mLoadUserInfoTask = null;
		}
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * Stores a copy made through a Parcel, not the caller's object; a null user is ignored and
	 * mUser stays as it was.
	 */
	private void setUser(User user) {
		if (user != null) {
			Parcel parcel = Parcel.obtain();

			user.writeToParcel(parcel, 0);
			// The write leaves the position at the end, so it is moved back to 0 before
			// createFromParcel reads.
			parcel.setDataPosition(0);

			mUser = User.CREATOR.createFromParcel(parcel);

			parcel.recycle();
		}
	}

	/**
	 * Long.MIN_VALUE means nothing to remove, and only the list is refreshed. Otherwise, the first
	 * entry with that id is removed, and the break stops the loop before it reads indices that
	 * shifted.
	 */
	public void refresh(long image_id) {
		if (image_id != Long.MIN_VALUE) {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				Image image = mList.get(i);
				if (image != null && image.id == image_id) {
					mList.remove(i);
					break; 
				}
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		if (mListView != null) {
			// Posted so that onRefreshComplete runs after the list has handled the change.
			mListView.getRefreshableView().post(
					new Runnable() {
						@Override
						public void run() {
							// Call onRefreshComplete when the list has been refreshed.
							mListView.onRefreshComplete();
						}
					});
		}
	}

	/**
	 * Replaces the first entry with the same id by a parcel copy of the given image; nothing
	 * happens when no id matches or mList is null.
	 */
	public void refresh(Image image) {
		if (mList != null) {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				Image img = mList.get(i);
				if (img.id == image.id) {
					Parcel parcel = Parcel.obtain();
					image.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					mList.set(i, Image.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break; 
				}
			}
		}

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mListView != null)
			mListView.onRefreshComplete();
	}

	/**
	 * Only the stored user and the list are refreshed; the header keeps its old values until
	 * fillHeader runs again.
	 */
	public void refresh(User user) {
		setUser(user);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mListView != null)
			mListView.onRefreshComplete();
	}

	/**
	 * Redraws the list and closes the pull-to-refresh indicator; the error paths of both tasks
	 * call it.
	 */
	@Override
	public void refresh() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mListView != null)
			mListView.onRefreshComplete();
	}

	/**
	 * The header's views, found once in fillHeader and kept as the header view's tag.
	 */
	public static class ProfileHeaderHolder extends Holder {
		public ImageView thumbPicture;
		public TextView nameView;
		public TextView photosCount;
		public TextView likesCount;
		public TextView followingCount;
		public TextView followersCount;
		public ImageView statusViewPrivate;
		public LinearLayout statusViewVerified;
		public ImageView shareView;
		public ImageView msgView;
		public TextView web;
		public TextView description;
		public TextView title;

		public LinearLayout likesLayout;
		public LinearLayout followingLayout;
		public LinearLayout followersLayout;
	}


	/**
	 * Wraps PhotosAdapter and asks photo pages one at a time; being an inner class, it reads the
	 * fragment's tasks and mUser.
	 */
	class PhotosEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {

		private View mProgress;
		/**
		 * Cleared when a page comes back empty; set again by a non-empty page or by the first
		 * refresh branch.
		 */
		public boolean hasMoreData = true;
		private ArrayList<Image> data;

		public PhotosEndlessAdapter(PhotosAdapter photosAdapter,
				ArrayList<Image> array) {
			super(photosAdapter);
			this.data = array;
		}

		public void hideProgress() {
			if (mProgress != null)
				mProgress.setVisibility(View.GONE);
		}

		/**
		 * Each call inflates a new loading row, and mProgress keeps only the last one for later
		 * hiding.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
			return mProgress;
		}

		/**
		 * An empty or null page ends paging and returns without onDataReady. Otherwise it adds the
		 * albums entry first when the list is empty, appends the page and lets the adapter
		 * continue.
		 */
		@Override
		public void onItemsReady(ArrayList<Image> data) {
			if (null == data || data.size() == 0) {
				hasMoreData = false;
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
				return;
			}
			hasMoreData = true;
			// No pending row exists yet when the first page comes from the user load before the
			// list asked for one.
			if (mProgress == null) {
				mProgress =  LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
			}
			mProgress.setVisibility(View.VISIBLE);
			if (mList.size() == 0)
				fillAlbums(mUser);
			mList.addAll(data);
			mAdapter.onDataReady();
		}

		@Override
		protected boolean cacheInBackground() {

			// A page on its way, or the first one that a running user's load will ask, is not asked
			// again.
			if (mLoadPhotosTask != null && mLoadPhotosTask.getStatus() == AsyncTask.Status.RUNNING
					|| mLoadUserInfoTask != null && mLoadUserInfoTask.getStatus() == AsyncTask.Status.RUNNING)
				return hasMoreData;
			// Page gating: for example, a public profile with 40 rows, more data and a connection
			// starts a page; a private profile seen by neither main nor follower gets none.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
				if (ConnectionDetector.isConnectingToInternet(getActivity())) {
					if (mUser != null && ((mUser.isMain() || mUser.isFollower()) && mUser.isPrivate || !mUser.isPrivate)) {
						mLoadPhotosTask = new LoadPhotosImages(this);
						// The offset is the number of photos already in the shared list (the albums
						// entry is none), and MAX_REQUEST sets the page size. For example, with 40
						// photos loaded, the next request asks for 20 starting at 40.
						int albums = !data.isEmpty() && data.get(0).isAlbumsCountView ? 1 : 0;
						mLoadPhotosTask.execute(mUser.userId, data.size() - albums, MAX_REQUEST);
						return hasMoreData;
					}
				} else {
					mProgress.setVisibility(View.GONE);
				}
			}
			// No page was asked (offline, at the limit, or the photos are hidden from this viewer),
			// so false drops the pending row.
			return false;
		}

		/**
		 * Passes each entry of the shared list to PhotosAdapter.add; at or above MAX_LIMIT it only
		 * hides the progress row.
		 */
		@Override
		protected void appendCachedData() {
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				PhotosAdapter wrappedAdapter = (PhotosAdapter)getWrappedAdapter();
				for (int i = 0; i < data.size(); i++) {
					wrappedAdapter.add(data.get(i));
				}
			} else {
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lets LoadPhotosImages hand its page back to PhotosEndlessAdapter without depending on the
	 * adapter's type.
	 */
	private interface IItemsReadyListener {
		void onItemsReady(ArrayList<Image> items);
	}

	/**
	 * Loads one page of a user's photos from the parameters user id, offset and limit. The result
	 * is null on success, the server's first error text, or STATUS_ERROR.
	 */
	public class LoadPhotosImages extends AsyncTask<Integer, Void, String> {

		public  static final String STATUS_ERROR = "error";
		public  static final String STATUS_SUCCESS = "success";

		private String mErrorMessage;
		/**
		 * Shadows the fragment's mList: inside this task it is the page, passed to loadForUserId
		 * and then to the listener.
		 */
		private ArrayList<Image> mList;
		private IItemsReadyListener mListener;

		public LoadPhotosImages(IItemsReadyListener listener) {
			mListener = listener;
			mErrorMessage = null;
			mList = new ArrayList<Image>();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Integer... params) {

			int userId = params[0];
			int offset = params[1];
			int limit = params[2];

			// Returns null at once, so onPostExecute takes the success path with an empty page,
			// and onItemsReady then clears hasMoreData.
			if (userId == Integer.MIN_VALUE)
				return mErrorMessage;

			try {
				RequestExecuter executer = new RequestExecuter(ProfileContentFragment.this.getActivity());
				String response = executer.loadForUserId(userId, offset, limit, mList);

				JSONObject json = new JSONObject(response);

				// A response with no "errors" array throws JSONException here, which is caught
				// below and turned into STATUS_ERROR.
				if(!json.getString("status").equals(STATUS_SUCCESS))
				{
					JSONArray errors = json.getJSONArray("errors");

					if (null != errors && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception returns STATUS_ERROR, so onPostExecute shows the generic error.
				return STATUS_ERROR;
			}
			return mErrorMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Even after an error, the page goes to the listener, so an empty page ends paging and
			// a partly filled one is still appended.
			if (result != null) {
				showErrorDialog(STATUS_ERROR.equals(result) ? getActivity().getString(R.string.error_occurred) : result);
				refresh();
				if (mListener != null)
					mListener.onItemsReady(mList);
			} else {
				if (mListener != null)
					mListener.onItemsReady(mList);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (mListView != null)
					mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Loads the profile by username, or by id when the name is empty, then drives the rest of the
	 * chain from OnRequestSuccess.
	 */
	public class LoadUserInfoTask extends AbstractRequestTask {

		/**
		 * Shadows the fragment's mUserId with the id given to the constructor.
		 */
		private int mUserId;

		public LoadUserInfoTask(FragmentActivity mActivity, int userId) {
			super(mActivity);
			mUserId = userId;
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Loading...");

			if (!isCancelled()) {
				RequestExecuter executer = new RequestExecuter(getActivity());
				if (TextUtils.isEmpty(params[0]))
					mResponse = executer.loadWithId(mUserId);
				else
					mResponse = executer.loadWithUsername(params[0]);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void OnRequestSuccess(String response) {

			try {
				JSONObject json = new JSONObject(response);

				// mUser is replaced before the first cancel check, so even a cancelled load
				// changes the stored user.
				mUser = new User(json.getJSONObject("user"));

				// isCancelled is checked again before each further step, so a cancel stops the
				// chain at the next check.
				if (!isCancelled()) {

					fillHeader(mUser);
					fillAlbums(mUser);
					if (mPhotosAdapter != null)
						mPhotosAdapter.setUser(mUser);

					mProfileListener.OnRefreshContent(mUser);

					if (!isCancelled()) {

						// The blocked check runs alongside the photo load; when it finishes it
						// only sets mUser.isBlockedByCurrentUser.
						mCheckIsBlockedUserTask = new CheckIsBlockedUserTask();
						mCheckIsBlockedUserTask.execute(mUser.userId);

						if (!isCancelled()) {

							if ((mUser.isMain() || mUser.isFollower()) && mUser.isPrivate || !mUser.isPrivate) {
								// mAdapter may still be null if no view was built; onPostExecute
								// then skips the listener, and only the list is notified.
								mLoadPhotosTask = new LoadPhotosImages(mAdapter);
								mLoadPhotosTask.execute(mUser.userId, 0, MAX_REQUEST);
								return;
							} else if (mUser.isPrivate) {
								if (mAdapter != null)
									mAdapter.hideProgress();
								if (mPrivateView != null)
									mPrivateView.setVisibility(View.VISIBLE);

								ProfileContentFragment.this.refresh();
								return;
							}
						}
					}
				}

			}  catch (JSONException e) {
				e.printStackTrace();
				if (!isCancelled())
					showErrorDialog(getActivity().getString(R.string.error_occurred));
			} catch (Exception e) {
				e.printStackTrace();
				if (!isCancelled())
					showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
		}

		@Override
		public void OnRequestError(String response) {
			// mErrorMessage comes from AbstractRequestTask; showErrorDialog shows nothing when it
			// is null.
			if (!isCancelled())
				showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			if (!isCancelled())
				showErrorDialog(mErrorMessage);
		}
	}

	/**
	 * Shows the message with a single close button; a null message shows nothing. The dialog is
	 * kept in mInfoDialog so its close button can dismiss it.
	 */
	public void showErrorDialog(String message) {
		if (null != message) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, 
					getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnButtonPositiveClick(String editString) {
				}

				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}

				@Override
				public void OnCancelClick() {
				}
			});
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
		}
	}


	// ---------------------- LISTENERS ------------------------------- //

	private View.OnClickListener mProfileMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks reach these listeners only after fillHeader has shown a user, so mUser is set
			// by then.
			mProfileListener.OnProfileMenuClick(mUser);
		}
	};

	private View.OnClickListener mLikesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getUser() returns the same mUser, so the username passed with it always matches that
			// user.
			mProfileListener.OnProfileLikesClick(mUser,getUser().username);
		}
	};

	private View.OnClickListener mFollowingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mProfileListener.OnProfileFollowingClick(mUser,getUser().username);

		}
	};

	private View.OnClickListener mSendMsgListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mProfileListener.OnProfileSendMsgClick(mUser);
		}
	};

	private View.OnClickListener mFollowersListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mProfileListener.OnProfileFollowersClick(mUser,getUser().username);
		}
	};

	/**
	 * isDescriptionCollapsed starts true. The first click makes it false and calls
	 * setSingleLine(true); the second makes it true and calls setSingleLine(false).
	 */
	private View.OnClickListener mDescriptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView description = (TextView)v;
			isDescriptionCollapsed = !isDescriptionCollapsed;
			description.setSingleLine(!isDescriptionCollapsed);
			description.invalidate();
			// requestLayout is needed because the number of lines, and so the view's height,
			// changes.
			description.requestLayout();
		}
	};

	/**
	 * Asks whether the user is blocked and stores the answer on mUser; a failed request or parse
	 * yields false.
	 */
	public class CheckIsBlockedUserTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {

			RequestExecuter executer = new RequestExecuter(ProfileContentFragment.this.getActivity());

			String response = executer.checkIfBlocked(params[0]);

			try {
				JSONObject json = new JSONObject(response);

				return json.getBoolean("is_blocked");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The answer is dropped when the task was cancelled or no user is loaded.
			if (!isCancelled() && mUser != null)
				mUser.isBlockedByCurrentUser = result;
		}
	}
}
