package com.bravarel.fragment.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.activity.MainActivity;
import com.bravarel.activity.ShareToFacebookActivity;
import com.bravarel.activity.ShareToTwitterActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.fragment.home.HomeFooterFragment;

/**
 * Entry screen for finding friends, through either Facebook or Twitter.
 */
public class FindFriendsContentFragment extends Content implements View.OnClickListener {
	
	static public final FindFriendsContentFragment newInstance() {
		FindFriendsContentFragment fr = new FindFriendsContentFragment();	
		return fr;
	}
	
	private Button btnFacebookFriends, btnTwitterFriends;
	
	public void setData(Intent intent){
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.work_content_profile_find_friends, container, false);
		btnFacebookFriends = (Button) view.findViewById(R.id.btnFacebookFriends);
		btnTwitterFriends = (Button) view.findViewById(R.id.btnTwitterFriends);
		btnFacebookFriends.setOnClickListener(this);
		btnTwitterFriends.setOnClickListener(this);
		return view;
	}

    @Override
    public void refresh() {
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnFacebookFriends:
			// With a current user who has a linked Facebook account, the friends list opens
			// in-app. The two caption extras are the keys FindFriendsHeaderFragment.setData reads.
			if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.hasFacebookAccount) { // user have facebook account
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Find Friends");
				intentData.putExtra("header_caption", "Facebook Friends");
				((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_SEARCH_FB, intentData);
			} else { // user have not facebook account
				// With no current user or no linked account, the Facebook activity starts with
				// request code RESULT_FIND_FACEBOOK. It is started from the activity, so the result
				// reaches the activity's onActivityResult, not this fragment's.
				Intent fbIntent = new Intent(getActivity(), ShareToFacebookActivity.class);
				getActivity().startActivityForResult(fbIntent, BravaRelApplication.RESULT_FIND_FACEBOOK);
			}
		    break;
		case R.id.btnTwitterFriends:
			// Same rule for Twitter: the in-app list when linked, otherwise the Twitter activity
			// with request code RESULT_FIND_TWITTER.
			if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.hasTwitterAccount) { // user have twitter account
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Find Friends");
				intentData.putExtra("header_caption", "Twitter Friends");
				((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_SEARCH_TW, intentData);
			} else { // user have not twitter account
				Intent twIntent = new Intent(getActivity(), ShareToTwitterActivity.class);
				getActivity().startActivityForResult(twIntent, BravaRelApplication.RESULT_FIND_TWITTER);
			}
		    break;
		default:
			break;
		}
	}

}
