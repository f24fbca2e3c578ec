package com.bravarel.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.ActivityAdapter;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.NewsActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * News list of one activity tab: 0 is what followed users did, 1 is what happened to the current
 * user. ActivityFragment may call onCreateView directly, so every call builds a fresh view on the
 * list already loaded.
 */
public class ActivityContentFragment extends Fragment implements ActivityAdapter.OnActionNewsAdapterListener {

	public static final int MAX_REQUEST = 50;

	// The tab last created or shown, read by MainActivity to restore it.
	private static int mState = 0;

	private int mType;
	private ArrayList<NewsActivity> mNewsList = new ArrayList<NewsActivity>();
	private boolean isLoaded = false;
	private ListView mListView;
	private View mEmptyView;
	private ActivityAdapter mAdapter;
	private LoadNewsTask mLoadNewsTask;

	public static ActivityContentFragment newInstance(int type) {
		ActivityContentFragment fragment = new ActivityContentFragment();
		fragment.mType = type;
		mState = type;
		return fragment;
	}

	public static int getState() {
		return mState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_activity, container, false);
		mState = mType;

		mListView = (ListView) view.findViewById(R.id.list);
		mEmptyView = view.findViewById(R.id.activity_empty_view);
		mEmptyView.setVisibility(View.GONE);

		view.findViewById(R.id.btnFindFriends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Activity");
				intentData.putExtra("header_caption", "Find Friends");
				((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_FIND_FRIENDS, intentData);
			}
		});
		view.findViewById(R.id.btnFollow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discover's users tab.
				((MainActivity) getActivity()).openContent(MainActivity.HOME, DiscoverFragment.STATE_USERS, null);
			}
		});

		mAdapter = new ActivityAdapter(getActivity(), mNewsList, this);
		mListView.setAdapter(mAdapter);

		if (isLoaded) {
			// The empty view is set only after a load, so it does not show while loading.
			mListView.setEmptyView(mEmptyView);
		} else if (mLoadNewsTask == null) {
			reloadContent();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isLoaded && mLoadNewsTask == null) {
			reloadContent();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLoadNewsTask != null) {
			mLoadNewsTask.cancel(true);
			mLoadNewsTask = null;
		}
	}

	public void reloadContent() {
		if (mLoadNewsTask != null) {
			mLoadNewsTask.cancel(true);
		}
		mLoadNewsTask = new LoadNewsTask();
		mLoadNewsTask.execute();
	}

	@Override
	public void OnProfileClick(String username) {
		Intent intentData = new Intent();
		intentData.putExtra("btn_back_caption", "Activity");
		intentData.putExtra("header_caption", username);
		intentData.putExtra("name", username);
		((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, intentData);
	}

	@Override
	public void OnImageClick(Image image) {
		// A one-photo list; action -1 turns paging off in the detail screen.
		ArrayList<Image> list = new ArrayList<Image>();
		list.add(image);
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("image", image);
		intent.putExtra("list", list);
		intent.putExtra("action", -1);
		intent.putExtra("position", 0);
		intent.putExtra("btn_back_caption", "Activity");
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnTagClick(String hashtag) {
		Intent intentData = new Intent();
		intentData.putExtra("tag_name", hashtag);
		intentData.putExtra("btn_back_caption", "Activity");
		((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.TAGS, intentData);
	}

	/**
	 * Loads the newest news of this tab. A failed load leaves the list as it was.
	 */
	public class LoadNewsTask extends AsyncTask<Void, Void, ArrayList<NewsActivity>> {

		@Override
		protected ArrayList<NewsActivity> doInBackground(Void... params) {
			ArrayList<NewsActivity> list = new ArrayList<NewsActivity>();
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				String response = executer.loadNews(mType, 0, MAX_REQUEST, list);
				if (!new JSONObject(response).getString("status").equals("success")) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<NewsActivity> list) {
			super.onPostExecute(list);
			mLoadNewsTask = null;
			if (list != null) {
				mNewsList.clear();
				mNewsList.addAll(list);
				isLoaded = true;
				// The view may not exist yet when the load was started by reloadContent.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mListView.setEmptyView(mEmptyView);
				}
			}
		}
	}
}
