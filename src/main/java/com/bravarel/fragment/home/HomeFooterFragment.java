/*
 * Bottom tab bar of the main screen. Its buttons ask a MainActivity.FragmentDecorator to build the
 * feed, discover, activity or profile screens, or open PhotoOrCollageActivity for the camera. The
 * fragment is retained across configuration changes, and the static buttonState and isJustCreated
 * fields carry tab state across instances. refreshBadge shows counts from the application's
 * current user and notification receiver on the profile and activity tabs.
 */
package com.bravarel.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravarel.activity.MainActivity;
import com.bravarel.activity.PhotoOrCollageActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;

public class HomeFooterFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Tab restored by onCreateView through setButtons. It is static and public, so it outlives any
	 * single fragment instance.
	 */
	public static int		buttonState	= HomeFooterFragment.FEED;

	private MainActivity	mActivity;

	/**
	 * Static, so the feed is built automatically only for the first view created in the process.
	 * Any tab click other than the camera also clears it.
	 */
	private static boolean	isJustCreated	= true;

	private ToggleButton	btnFeed;
	private ToggleButton	btnDiscover;
	private ToggleButton	btnActivity;
	private ToggleButton	btnProfile;
	private ToggleButton	btnCamera;

	private ImageView		ivProfileBadge;
	private TextView		tvProfileBadge;

	private ImageView		ivActivityBadge;
	private TextView		tvActivityBadge;

	/**
	 * Tab ids 0 to 3 used by setButtons and buttonState. The camera button has no tab id, and
	 * setButtons never changes it.
	 */
	public static final int	FEED		= 0;
	public static final int	DISCOVER	= 1;
	public static final int	ACTIVITY	= 2;
	public static final int	PROFILE		= 3;

	/**
	 * The activity must be passed here or through setActivity, because onCreateView exits the
	 * process when mActivity is still null.
	 */
	public static final HomeFooterFragment newInstance(MainActivity activity)
	{
		HomeFooterFragment f = new HomeFooterFragment();

		f.setActivity(activity);

		return f;
	}

	public void setActivity(MainActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Retaining the instance keeps mActivity, which is set through setActivity rather than
		// fragment arguments, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.work_footer, container, false);

		btnFeed = (ToggleButton) v.findViewById(R.id.btnFeed);
		btnDiscover = (ToggleButton) v.findViewById(R.id.btnDiscover);
		btnActivity = (ToggleButton) v.findViewById(R.id.btnActivity);
		btnProfile = (ToggleButton) v.findViewById(R.id.btnProfile);
		btnCamera = (ToggleButton) v.findViewById(R.id.btnCamera);
		ivProfileBadge = (ImageView) v.findViewById(R.id.ivProfileBadge);
		tvProfileBadge = (TextView) v.findViewById(R.id.tvProfileBadge);
		ivActivityBadge = (ImageView) v.findViewById(R.id.ivActivityBadge);
		tvActivityBadge = (TextView) v.findViewById(R.id.tvActivityBadge);

		btnFeed.setOnClickListener(this);
		btnDiscover.setOnClickListener(this);
		btnActivity.setOnClickListener(this);
		btnProfile.setOnClickListener(this);
		btnCamera.setOnClickListener(this);

		if (mActivity == null)
		{
			System.exit(0);
			v = null;
		}
		else
		{
			// The retained instance follows the activity it is currently attached to.
			if (getActivity() instanceof MainActivity)
				mActivity = (MainActivity) getActivity();
			// FragmentDecorator is an inner class of MainActivity, so it is created on the current
			// activity instance.
			MainActivity.FragmentDecorator fragmentCreater = mActivity.new FragmentDecorator();
			if (isJustCreated)
			{
				fragmentCreater.buildFeed();
				isJustCreated = false;
			}

			setButtons(buttonState);

			refreshBadge();
		}

		return v;
	}

	/**
	 * Clears all four tabs, then checks one. An id outside FEED to PROFILE leaves every tab
	 * unchecked.
	 */
	public void setButtons(int buttonId)
	{
		btnFeed.setChecked(false);
		btnDiscover.setChecked(false);
		btnActivity.setChecked(false);
		btnProfile.setChecked(false);

		switch (buttonId)
		{
		case FEED:
			btnFeed.setChecked(true);
			break;
		case DISCOVER:
			btnDiscover.setChecked(true);
			break;
		case ACTIVITY:
			btnActivity.setChecked(true);
			break;
		case PROFILE:
			btnProfile.setChecked(true);
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		MainActivity.FragmentDecorator fragmentCreater = mActivity.new FragmentDecorator();

		switch (v.getId())
		{
		case R.id.btnFeed:
			fragmentCreater.buildFeed();
			setButtons(FEED);
			isJustCreated = false;
			break;

		case R.id.btnDiscover:
			// Discover is built with the state the activity currently holds.
			MainActivity.StateData mState = ((MainActivity) getActivity()).getState();
			fragmentCreater.buildDiscover(mState.state);
			setButtons(DISCOVER);
			isJustCreated = false;
			break;

		// The camera opens a new activity and leaves the tab checks as they were.
		case R.id.btnCamera:
			Intent intent = new Intent(getActivity(), PhotoOrCollageActivity.class);
			getActivity().startActivity(intent);
			break;

		case R.id.btnActivity:
			// Passes 1 when the notification receiver reports unread items, and -1 otherwise,
			// including when the receiver is null.
			if (BravaRelApplication.notificationReceiver != null && BravaRelApplication.notificationReceiver.totalCount > 0)
				fragmentCreater.buildActivity(1);
			else
				fragmentCreater.buildActivity(-1);
			setButtons(ACTIVITY);
			isJustCreated = false;
			break;

		case R.id.btnProfile:
			fragmentCreater.buildProfile();
			setButtons(PROFILE);
			isJustCreated = false;
			break;
		}
	}

	public void refreshBadge()
	{
		if (BravaRelApplication.currentUser != null
				&& (BravaRelApplication.currentUser.pendingFollowersCount > 0 || BravaRelApplication.currentUser.unreadMessages > 0))
		{
			if (ivProfileBadge != null)
			{
				ivProfileBadge.setVisibility(View.VISIBLE);
			}

			if (tvProfileBadge != null)
			{
				tvProfileBadge.setVisibility(View.VISIBLE);

				// For example, 2 pending followers and 3 unread messages show 5.
				int countEvents = BravaRelApplication.currentUser.pendingFollowersCount + BravaRelApplication.currentUser.unreadMessages;
				tvProfileBadge.setText(String.valueOf(countEvents));
			}
		}
		else
		{
			if (ivProfileBadge != null)
			{
				ivProfileBadge.setVisibility(View.GONE);
			}

			if (tvProfileBadge != null)
			{
				tvProfileBadge.setVisibility(View.GONE);
			}
		}

		// The activity badge needs a signed-in user and a receiver with a positive totalCount.
		// Otherwise both activity badge views are hidden.
		if (BravaRelApplication.currentUser != null && BravaRelApplication.notificationReceiver != null
				&& BravaRelApplication.notificationReceiver.totalCount > 0)
		{
			if (tvActivityBadge != null)
			{
				ivActivityBadge.setVisibility(View.VISIBLE);
				tvActivityBadge.setVisibility(View.VISIBLE);
				tvActivityBadge.setText(String.valueOf(BravaRelApplication.notificationReceiver.totalCount));
			}
		}
		else
		{
			if (tvActivityBadge != null)
			{
				ivActivityBadge.setVisibility(View.GONE);
				tvActivityBadge.setVisibility(View.GONE);
			}
		}
	}
}
