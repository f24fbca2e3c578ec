/*
 * Lets the user pick a friend. A header fragment found in the layout gets fixed captions, and a
 * SearchFriendsContentFragment is placed into incContent the first time the activity resumes. The
 * chosen user returns through setUser with result code CODE_USER_SELECTED, while the back action
 * only closes the screen.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.IdentifyUsersFragment;
import com.bravarel.fragment.friends.FriendListHeaderFragment;
import com.bravarel.fragment.search.SearchFriendsContentFragment;
import com.bravarel.pojo.User;

public class FriendListActivity extends SuperFragmentActivity implements FriendListHeaderFragment.OnListener{

	private FragmentManager mFragmentManager;
	private SearchFriendsContentFragment mContent;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		
		mFragmentManager = getSupportFragmentManager();
		// The header is declared in the layout, so it is looked up rather than added; if it is
		// absent, the captions are skipped.
		FriendListHeaderFragment header = (FriendListHeaderFragment) mFragmentManager.findFragmentById(R.id.act_detail_action_bar);
		if (header != null) {
			Intent intent = new Intent();
			intent.putExtra("btn_back_caption", "Back");
			intent.putExtra("header_caption", "Friends List");
			header.setData(intent);
			header.refresh();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Created on the first resume and kept, so later resumes reuse the same fragment.
		if (mContent == null) {
			mContent = SearchFriendsContentFragment.newInstance();
			updateFragments();
		} else Log.d("", "Refreshing not needed");
	}


	private void updateFragments(){
		if (mContent == null) return;
		getSupportFragmentManager().beginTransaction().replace(R.id.incContent, mContent).commit();		
	}


	@Override
	public void OnBackClick() {
		returnBackScreen();
	}
	
	
	/**
	 * Return to the previous screen.
	 */
	private void returnBackScreen(){
		// No result is set here, so the caller receives the default RESULT_CANCELED.
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	
	/**
	 * Passes the selected user back to the caller.
	 * @param user the selected user
	 */
	public void setUser(User user) {
		Intent intent = new Intent();
		intent.putExtra("user", user);
		// Callers must check for result code CODE_USER_SELECTED, not RESULT_OK. The chosen user is
		// in the "user" extra.
		setResult(IdentifyUsersFragment.CODE_USER_SELECTED, intent);
		finish();
	}
}
