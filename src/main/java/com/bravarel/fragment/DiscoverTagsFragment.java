/*
 * Shows trending tags as tappable items in a flow layout, and a tap opens MainActivity's tag
 * screen for that tag. refresh() clears the layout and starts LoadPopularTags, which fills its own
 * list off the main thread. On success it copies that list into mTagList and adds one view per tag
 * through fillLayout and addItem. mTagList outlives the view, so onCreateView rebuilds the items
 * from it without a new request. Server errors or a failed request show an InfoDialog, and each
 * finished load calls MainActivity.refresh(false, false) and hides the progress view.
 */
package com.bravarel.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravarel.activity.MainActivity;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Tag;
import com.bravarel.view.FlowLayout;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverTagsFragment extends Fragment {
	public static final String TAG = DiscoverTagsFragment.class.getName();
	
	/**
	 * Shared by both text views of every item. The view's tag holds the bare name set in addItem,
	 * so the click needs no lookup into mTagList.
	 */
	private View.OnClickListener mTagListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The "#" is added here, not stored, so a tag named food is sent as "#food"; trim only
			// affects trailing whitespace because the prefix comes first.
			String name = "#" + (String)v.getTag();
			
			Intent intentData = new Intent();
			intentData.putExtra("tag_name", name.trim());
			intentData.putExtra("btn_back_caption", "Discover");
	        ((MainActivity)getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.TAGS, intentData);
		}
	};
	
	private LoadPopularTags mPopularTask;
	private InfoDialog mInfoDialog;
	private FlowLayout mLayout;
	private View mProgressView;
	
	/**
	 * Held by the fragment rather than the view, so it keeps the last successful load across view
	 * recreation; it is null until the first onCreateView.
	 */
	private ArrayList<Tag> mTagList;
	
	public static final DiscoverTagsFragment newInstance() {
		DiscoverTagsFragment fragment = new DiscoverTagsFragment();
		
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		
	    // Cancelling keeps onPostExecute from running for this task, so it won't touch the layout
	    // or activity after the pause. Nulling the field lets a later refresh start from scratch.
	    if (mPopularTask != null) {
	    	mPopularTask.cancel(true);
	    	mPopularTask = null;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mLayout != null && mLayout.getChildCount() != 0) {
			((MainActivity) getActivity()).refresh(true, false);
		} else {
			((MainActivity) getActivity()).refresh(true, false);
		}
	}

	/**
	 * Old item views are removed first because fillLayout only appends. The previous task is
	 * cancelled so two loads can't both add items to the same layout.
	 */
	public void refresh() {
		if (mLayout != null) {
			mLayout.removeAllViews();
			mLayout.invalidate();
			mLayout.requestLayout();
		}
		
		if (mPopularTask != null) {
			mPopularTask.cancel(true);
		}
		
		mPopularTask = new LoadPopularTags();
		mPopularTask.execute(new Void[0]);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discover_tags_content, container, false);
		
		mLayout = (FlowLayout)view.findViewById(R.id.tags_layout);
		
		mProgressView = view.findViewById(R.id.progress_view);

		// On the first creation this starts an empty cache. On later recreations the cached tags
		// are redrawn into the new layout and no request is made.
		if (mTagList == null) {
			mTagList = new ArrayList<Tag>();
		} else {
			fillLayout(mTagList, inflater);
		}
		
		return view;
	}
	
	/**
	 * The JSONObject result is only checked for an "errors" array; the tags themselves arrive
	 * through mList, which getTrendingTags fills.
	 */
	public class LoadPopularTags extends AsyncTask<Void, Void, JSONObject> {
		private String mErrorMessage;
		private ArrayList<Tag> mList;

		public LoadPopularTags() {
			mList = new ArrayList<Tag>();
			
		}

		@Override
		protected void onPreExecute() {
			if (mProgressView != null) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			
			super.onPreExecute();
	    }
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				// Any exception leaves object null, which onPostExecute reports with the generic
				// error message.
				object = executer.getTrendingTags(mList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}
		
		@Override
		protected void onPostExecute(final JSONObject object) {
			super.onPostExecute(object);

			if (object != null) {
				// An absent or empty "errors" array counts as success, so {"errors":[]} still
				// shows the tags.
				if (object.optJSONArray("errors") == null || object.optJSONArray("errors").length() == 0) {
					// Replaces the cache in place so a later onCreateView redraws exactly this
					// result.
					mTagList.clear();
					mTagList.addAll(mList);
					
					LayoutInflater inflater = LayoutInflater.from(getActivity());

					fillLayout(mList, inflater);
					mLayout.invalidate();
					mLayout.requestLayout();
				} else {
					try {
						JSONArray errors = object.getJSONArray("errors");

						if (errors != null && errors.length() > 0) {
							// Only the first error string is shown, even when the array holds
							// several.
							mErrorMessage = errors.getString(0);
							
							showErrorDialog(mErrorMessage);
						}
					} catch (Exception e) {
						showErrorDialog(getActivity().getString(R.string.error_occurred));
					}
				}
			} else {
				showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
			
			((MainActivity) getActivity()).refresh(false, false);
			
			if (mProgressView != null) {
				mProgressView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Inflated with no parent; the caller adds it to mLayout. Both text views carry the name as
	 * their tag, so tapping the count opens the same tag as tapping the name.
	 */
	private View addItem(LayoutInflater inflater, String name, String count) {
    	View view = inflater.inflate(R.layout.item_discover_tag, null);
    	TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvCount = (TextView) view.findViewById(R.id.tvCount);
		
		tvName.setTag(name);		
		tvName.setText(name);
		tvName.setOnClickListener(mTagListener);
		
		tvCount.setTag(name);
		tvCount.setText(count);
		tvCount.setOnClickListener(mTagListener);
		
		return view;
    }
	
	private void fillLayout(ArrayList<Tag> list, LayoutInflater inflater) {
		for (Tag item : list) {
			mLayout.addView(addItem(inflater, item.name, String.valueOf(item.count)));
		}
	}
	
	/**
	 * The close caption is the negative button, and its handler both dismisses the dialog and
	 * drops the field reference; the other two callbacks do nothing.
	 */
	private void showErrorDialog(String message) {
		mInfoDialog =
			InfoDialog.newInstance(R.layout.dialog_info,
					message,
					getActivity().getString(R.string.report_close),
					null,
					new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnCancelClick() {
				}
				
				@Override
				public void OnButtonPositiveClick(String result) {
					
				}
				
				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});
	
		mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
	}
}
