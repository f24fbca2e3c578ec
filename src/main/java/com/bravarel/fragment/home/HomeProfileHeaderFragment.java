/*
 * Profile header that shows the signed-in user's avatar as a rounded image and, once per process,
 * reloads the user from the server to pick up a newer avatar URL. onCreateView and refresh first
 * show the avatar already stored on the application's current user. The LoadUserInfoTask response
 * fills mUser, and refresh then displays its avatar and copies the URL back to the current user.
 * The task starts only while the stored avatar URL is non-empty.
 */
package com.bravarel.fragment.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeProfileHeaderFragment extends Header
{
	/**
	 * Static, so the server reload happens at most once per process, even across new fragment
	 * instances. It is set when the task starts, not when it succeeds.
	 */
	private static boolean			mInfoLoaded			= false;

	private ProgressBar				progressBar			= null;

	private ImageView				avatarView			= null;
	private ImageLoader				mImageLoader;
	private LoadUserInfoTask		mLoadUserInfoTask;
	private DisplayImageOptions		avatarOptions;

	private User					mUser;

	public static final HomeProfileHeaderFragment newInstance()
	{
		HomeProfileHeaderFragment f = new HomeProfileHeaderFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setRetainInstance(true);

		// Caches avatars in memory and on disk and rounds their corners with a radius of 6 pixels.
		avatarOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(6)).build();

		mImageLoader = BravaRelApplication.imageLoader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.work_profile_header, container, false);
		avatarView = (ImageView) v.findViewById(R.id.ivAvatar);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.profile != null
				&& !TextUtils.isEmpty(BravaRelApplication.currentUser.profile.avatarURL))
		{
			// The progress bar is shown only when a load starts and is hidden again only after a
			// successful, uncancelled response.
			if (!mInfoLoaded)
			{
				mLoadUserInfoTask = new LoadUserInfoTask(getActivity());
				mLoadUserInfoTask.execute();
				mInfoLoaded = true;

				progressBar.setVisibility(View.VISIBLE);
			}

			mImageLoader.displayImage(BravaRelApplication.currentUser.profile.avatarURL, avatarView, avatarOptions);
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void refresh()
	{
		if (mUser != null && mUser.profile != null && !TextUtils.isEmpty(mUser.profile.avatarURL) && mImageLoader != null)
		{
			mImageLoader.displayImage(mUser.profile.avatarURL, avatarView, avatarOptions);

			// Writing the fresh URL into the current user lets later header views show it without
			// another request.
			BravaRelApplication.currentUser.profile.avatarURL = mUser.profile.avatarURL;
		}
		else if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.profile != null
				&& !TextUtils.isEmpty(BravaRelApplication.currentUser.profile.avatarURL) && mImageLoader != null)
		{
			if (!mInfoLoaded)
			{
				mLoadUserInfoTask = new LoadUserInfoTask(getActivity());
				mLoadUserInfoTask.execute();
				mInfoLoaded = true;

				progressBar.setVisibility(View.VISIBLE);
			}

			mImageLoader.displayImage(BravaRelApplication.currentUser.profile.avatarURL, avatarView, avatarOptions);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A task that is pending or already finished is left alone. Only a running one is
		// cancelled.
		if (mLoadUserInfoTask != null && mLoadUserInfoTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mLoadUserInfoTask.cancel(true);
			mLoadUserInfoTask = null;
		}
	}

	public class LoadUserInfoTask extends AbstractRequestTask
	{
		@Override
		public void OnRequest(String[] params)
		{
			if (!isCancelled())
			{
				RequestExecuter requestExecuter = new RequestExecuter(getActivity());
				// Requests the current user's data by id. The cancel check skips the request if
				// onDestroy has already cancelled the task.
				mResponse = requestExecuter.loadWithId(BravaRelApplication.currentUser.userId);
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		public void OnRequestSuccess(String response)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				mUser = new User(responseJSON.getJSONObject("user"));

				// mUser is stored even after a cancel, but the views are touched only if the task
				// was not cancelled.
				if (!isCancelled())
				{
					progressBar.setVisibility(View.GONE);
					refresh();
				}

			}
			catch (JSONException e)
			{

				e.printStackTrace();
			}
		}

		/**
		 * Errors and exceptions leave mUser unchanged, so refresh keeps showing the stored avatar.
		 */
		@Override
		public void OnRequestError(String response)
		{
		}

		@Override
		public void OnRequestException(String response)
		{
		}

		public LoadUserInfoTask(FragmentActivity activity)
		{
			super(activity);

			showProgress = false;
		}
	}

}
