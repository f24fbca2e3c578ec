/*
 * Hosts the discover screen with Photos, Users and Tags toggles (states 41, 42 and 43), each
 * backed by its own child fragment in the content frame. setButtons checks one toggle and stores
 * the state in the static buttonState. It then calls updateFragments, which commits a new child
 * under that tab's tag when none is registered, and finally tells the host listener. refresh
 * re-applies the current tab and asks the child to reload. Because the state is static, it carries
 * over to new instances.
 */
package com.bravarel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;

public class DiscoverFragment extends Content implements OnClickListener {
			
	public static final String FRAGMENT_TAG_DISCOVER_PHOTOS = "DiscoverFragmentPhotos";
	public static final String FRAGMENT_TAG_DISCOVER_USERS = "DiscoverFragmentUsers";
	public static final String FRAGMENT_TAG_DISCOVER_TAGS = "DiscoverFragmentTags";
	
	/**
	 * Starts on Photos. It is shared by all instances and is set by setState, setData and every
	 * valid setButtons call.
	 */
	public static int buttonState = DiscoverFragment.STATE_PHOTOS;
	/**
	 * Stays 0 until the first onCreate assigns the content frame id; updateFragments uses it for
	 * every replace.
	 */
	public static int ID_CONTENT;
	
	public static final int STATE_PHOTOS = 41;
	public static final int STATE_USERS = 42;
	public static final int STATE_TAGS = 43;
	
	private ToggleButton btnPhotos;
	private ToggleButton btnUsers;
	private ToggleButton btnTags;
	
	private FragmentManager mFragmentManager;

	
	private FrameLayout flContent;
	private View frView;
	private Fragment mContent;
	OnActionDiscoverListener mListener;
	
	public interface OnActionDiscoverListener{
		public void OnPhotosTabSelected();
		public void OnUsersTabSelected();
		public void OnTagsTabSelected();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {            
            // The host activity must implement the listener; any other host fails here with a
            // ClassCastException that names it.
            mListener = (OnActionDiscoverListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionDiscoverListener");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ID_CONTENT = R.id.incDiscoverContent;
	}
	
	public static final DiscoverFragment newInstance(int subType){
		DiscoverFragment fragment = new DiscoverFragment();
		
		fragment.setState(subType);
		return fragment;
	}
	
	/**
	 * Values outside 41 to 43 are dropped and the previous tab is kept; for example, setState(40)
	 * leaves buttonState unchanged.
	 */
	public void setState(int subType){
		if(subType >= STATE_PHOTOS && subType <= STATE_TAGS)
			buttonState = subType;
	}
	
	public void setData(Intent intent){
		int subType = intent.getExtras().getInt("subType");
		// Any int is stored. A value outside STATE_PHOTOS to STATE_TAGS makes the next setButtons
		// uncheck every tab.
		buttonState = subType;
	}
	
	@Override
	public void refresh() {
		
		setButtons(buttonState);
		
		// Each cast follows buttonState, so it matches when mContent is the child that
		// updateFragments created for the current tab.
		if(mContent != null){
			if(buttonState == STATE_PHOTOS)
				((DiscoverPhotosFragment)mContent).refresh();
			else if(buttonState == STATE_USERS)
				((DiscoverUsersFragment)mContent).refresh();
			else if(buttonState == STATE_TAGS)
				((DiscoverTagsFragment)mContent).refresh();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		
		this.btnPhotos  = (ToggleButton) view.findViewById(R.id.btnPhotos);
		this.btnUsers	= (ToggleButton) view.findViewById(R.id.btnUsers);
		this.btnTags	= (ToggleButton) view.findViewById(R.id.btnTags);

		this.btnPhotos.setOnClickListener(this);
		this.btnUsers.setOnClickListener(this);
		this.btnTags.setOnClickListener(this);
		
		flContent = (FrameLayout) view.findViewById(R.id.incDiscoverContent);
		// A child kept from an earlier view has its view re-created directly into the emptied
		// frame.
		if(mContent != null){
			frView = mContent.onCreateView(inflater, container, savedInstanceState);
			flContent.removeAllViews();
			flContent.addView(frView);			
		}
		
		// Posting defers the swap until the view is attached, so the frame that ID_CONTENT names
		// is in the hierarchy when the transaction replaces into it.
		view.post(new Runnable() {
			
			@Override
			public void run() {
				updateFragments();
			}
		});
		
        return view;
    }

	
	@Override
	public void onResume() {
		super.onResume();
		setButtons(buttonState);
	}
	
	/**
	 * All three toggles are cleared so that only one stays checked. An id outside STATE_PHOTOS to
	 * STATE_TAGS leaves none checked and does nothing else. Here the content is updated before the
	 * listener is told.
	 */
	public void setButtons(int id){
		btnPhotos.setChecked(false);
		btnUsers.setChecked(false);
		btnTags.setChecked(false);
		switch (id) {
		case STATE_PHOTOS:
			btnPhotos.setChecked(true); buttonState = STATE_PHOTOS;
			updateFragments();
			if(mListener != null)
				mListener.OnPhotosTabSelected();
			break;
			
		case STATE_USERS:
			btnUsers.setChecked(true); buttonState = STATE_USERS;
			updateFragments();
			if(mListener != null)
				mListener.OnUsersTabSelected();
			break;
			
		case STATE_TAGS:
			btnTags.setChecked(true); buttonState = STATE_TAGS;
			updateFragments();
			if(mListener != null)
				mListener.OnTagsTabSelected();
			break;
		}
	}


	/**
	 * The fragment manager is fetched from the activity once and cached; a null tag returns false.
	 */
	public boolean checkFragment(String fragmentTag) {
		if(mFragmentManager == null)
			mFragmentManager = getActivity().getSupportFragmentManager();
		
		if(mFragmentManager != null && fragmentTag != null)
			return (mFragmentManager.findFragmentByTag(fragmentTag) != null);
		else
			return false;
	}
	
private void updateFragments(){
		
		if(mFragmentManager == null)
			mFragmentManager = getActivity().getSupportFragmentManager();
		
		// At most one branch runs: the one whose tag is missing and whose state matches. For
		// example, buttonState 42 with "DiscoverFragmentUsers" absent builds a
		// DiscoverUsersFragment, empties the frame and commits the new child. If the tag is found,
		// nothing changes.
		if(!checkFragment(FRAGMENT_TAG_DISCOVER_PHOTOS) && buttonState == STATE_PHOTOS){
			mContent = new DiscoverPhotosFragment();
			if(flContent != null)
				flContent.removeAllViews();
			
			if(mFragmentManager != null)
				mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent, FRAGMENT_TAG_DISCOVER_PHOTOS).commit();
		}else if(!checkFragment(FRAGMENT_TAG_DISCOVER_USERS) && buttonState == STATE_USERS){
			mContent = new DiscoverUsersFragment();
			if(flContent != null)
				flContent.removeAllViews();
			
			if(mFragmentManager != null)
				mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent, FRAGMENT_TAG_DISCOVER_USERS).commit();
		}else if(!checkFragment(FRAGMENT_TAG_DISCOVER_TAGS) && buttonState == STATE_TAGS){
			mContent = new DiscoverTagsFragment();
			if(flContent != null)
				flContent.removeAllViews();
			
			if(mFragmentManager != null)
				mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent, FRAGMENT_TAG_DISCOVER_TAGS).commit();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPhotos:
			setButtons(STATE_PHOTOS);
			break;

		case R.id.btnUsers:
			setButtons(STATE_USERS);				
			break;

		case R.id.btnTags:
			setButtons(STATE_TAGS);				
			break;
		}
	}
	
}
