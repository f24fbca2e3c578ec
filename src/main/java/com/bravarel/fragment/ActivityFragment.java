/*
 * Hosts a two-tab screen whose "Following" (0) and "You" (1) toggles choose which
 * ActivityContentFragment fills the content frame. Clicks, onCreateView and onResume all go
 * through setButtons. It checks one toggle, stores the choice in the static buttonState and
 * notifies the host listener. It then calls updateFragments, which commits a new content fragment
 * when none with that tab's tag is registered. Because buttonState is static, the last chosen tab
 * is shared by every instance and outlives this fragment.
 */
package com.bravarel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;

public class ActivityFragment extends Content implements OnClickListener {
	
	/**
	 * Each tab's content fragment is registered under one of these tags, and checkFragment looks
	 * them up so a tab that is already showing is not replaced.
	 */
	public static final String FRAGMENT_TAG_ACTIVITY_FOLLOWING = "ActivityFragmentFollowing";
	public static final String FRAGMENT_TAG_ACTIVITY_YOU       = "ActivityFragmentYou";
	
	// 0 = "Following" tab, 1 = "You" tab
	public static int buttonState = 0;
	public static int ID_CONTENT = R.id.incActivityContent;
	
	private ToggleButton btnFollowing;
	private ToggleButton btnYou;
	
	private FrameLayout flContent;
	private View frView;
	private ActivityContentFragment mContent;
	OnActionActivityListener mListener;
	
	
	public static final ActivityFragment newInstance(){
		ActivityFragment mFragment = new ActivityFragment();
		return mFragment;
	}
	
	public interface OnActionActivityListener{
		public void OnFollowingTabSelected();
		public void OnYouTabSelected();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {            
            // The host activity must implement the listener; any other host fails here with a
            // ClassCastException that names the activity.
            mListener = (OnActionActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionActivityListener");
        }
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_activity, container, false);

		this.btnFollowing  = (ToggleButton) view.findViewById(R.id.btnFollowing);
		this.btnYou 	   = (ToggleButton) view.findViewById(R.id.btnYou);

		this.btnFollowing.setOnClickListener(this);
		this.btnYou.setOnClickListener(this);
		
		flContent = (FrameLayout) view.findViewById(R.id.incActivityContent);
		// A content fragment kept from an earlier view has its view re-created directly into the
		// new frame.
		if(mContent != null){
			frView = mContent.onCreateView(inflater, container, savedInstanceState);
			flContent.addView(frView);
		}
		
		setButtons(buttonState);
		
        return view;
    }
	
	
	/**
	 * Stores the "subType" extra without a range check. Only 0 and 1 select a tab; any other value
	 * leaves both toggles unchecked at the next setButtons.
	 */
	public void setData(Intent intent){
		int subType = intent.getExtras().getInt("subType");
		buttonState = subType;
	}


	@Override
	public void onResume() {
		super.onResume();
		setButtons(buttonState);
	}
	
	/**
	 * Both toggles are cleared first so that only the chosen one ends up checked, and the listener
	 * is told before the content is swapped.
	 */
	public void setButtons(int id){
		btnFollowing.setChecked(false);
		btnYou.setChecked(false);

		switch (id) {
		case 0:
			btnFollowing.setChecked(true); buttonState = 0;
			if(mListener != null)
				mListener.OnFollowingTabSelected();
			break;
			
		case 1:
			btnYou.setChecked(true); buttonState = 1;
			if(mListener != null)
				mListener.OnYouTabSelected();
			break;
		}
		updateFragments();
	}

	/**
	 * Returns false when there is no activity, tag or fragment manager, so a detached fragment
	 * reports every tab as missing.
	 */
	public boolean checkFragment(String fragmentTag) {
		FragmentManager man = null;
		if(getActivity() != null && fragmentTag != null && getActivity().getSupportFragmentManager() != null)
			man = getActivity().getSupportFragmentManager();
		
		if(man != null)
			return (man.findFragmentByTag(fragmentTag) != null);
		else
			return false;
	}

	private void updateFragments(){
		// Replaces only when the tag is not found, so tapping the tab already shown keeps its
		// fragment. For example, with state 1 and "ActivityFragmentYou" absent, the frame is
		// emptied and newInstance(1) is committed under that tag.
		if(!checkFragment(FRAGMENT_TAG_ACTIVITY_FOLLOWING) && buttonState == 0){
			flContent.removeAllViews();
			mContent = ActivityContentFragment.newInstance(0);
			getActivity().getSupportFragmentManager().beginTransaction().replace(ID_CONTENT, mContent, FRAGMENT_TAG_ACTIVITY_FOLLOWING).commit();
		}else if(!checkFragment(FRAGMENT_TAG_ACTIVITY_YOU) && buttonState == 1){
			flContent.removeAllViews();
			mContent = ActivityContentFragment.newInstance(1);
			getActivity().getSupportFragmentManager().beginTransaction().replace(ID_CONTENT, mContent, FRAGMENT_TAG_ACTIVITY_YOU).commit();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFollowing:
			setButtons(0);
			break;

		case R.id.btnYou:
			setButtons(1);				
			break;
		}
	}


	@Override
	public void refresh() {
		if(mContent != null)
			mContent.reloadContent();
	}


}
