/*
 * Builds the profile header: a back button, a title with the shown user's username, and one button
 * that acts as Follow for other users and as Edit for the signed-in user, with a progress bar that
 * can take its place. setData stores the back caption and a private parcel copy of the user.
 * onResume then applies the caption and calls refresh, which picks the button's look from
 * BravaRelApplication.currentUser. startFollow swaps the button for the spinner until the next
 * refresh swaps it back.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;
import com.bravarel.pojo.User;
import com.bravarel.view.ButtonAutoBg;

public class ProfileHeaderFragment extends Header {
	
    public interface OnActionProfileHeaderListener {
        public void OnUserProfileEditClick ();
        public void OnUserProfileBackClick ();
        public void OnUserProfileFollowClick ();
    }
    
    OnActionProfileHeaderListener   mListener;
    private Button                  btnBackButton       = null;
    private TextView                mViewHeader         = null;
    private ButtonAutoBg               btnFollow   = null;
    private ProgressBar             progressBar         = null;
    private User                    mUser               = null;
    private String                  mBackButtonText;
    
    /**
     * Only stores values and touches no views, so it may run before onCreateView. A missing user
     * extra yields null, which setUser ignores, keeping any earlier user.
     */
    public void setData(Intent intent) {
        mBackButtonText = intent.getStringExtra("btn_back_caption");
        setUser((User) (intent.getParcelableExtra("user")));
    }
    
    
    public static final ProfileHeaderFragment newInstance() {
        ProfileHeaderFragment f = new ProfileHeaderFragment();
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnActionProfileHeaderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionProfileHeaderListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View changeView = inflater.inflate(R.layout.work_header_profile, container, false);
        mViewHeader = (TextView) changeView.findViewById(R.id.header_title);
        
        btnBackButton = (Button) changeView.findViewById(R.id.btn_back);
        btnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.OnUserProfileBackClick();
            }
        });
        
        btnFollow = (ButtonAutoBg) changeView.findViewById(R.id.btn_follow);
        progressBar = (ProgressBar) changeView.findViewById(R.id.follow_progress_bar);
        btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same test that refresh uses for the edit look. For example, currentUser.userId 7
				// and a shown userId 7 raise OnUserProfileEditClick. A different id, no shown user
				// or no signed-in user raise OnUserProfileFollowClick.
				if ((mUser != null) && (BravaRelApplication.currentUser != null) && (BravaRelApplication.currentUser.userId == mUser.userId)) {
					mListener.OnUserProfileEditClick();
				} else {
					mListener.OnUserProfileFollowClick();
				}
			}
		});
        return changeView;
    }
    
    /**
     * Needs onCreateView to have run, since it dereferences both views; only refresh makes the
     * button visible again.
     */
    public void startFollow() {
    	btnFollow.setVisibility(View.GONE);
    	progressBar.setVisibility(View.VISIBLE);
    }
    
    public void setUser(User user) {
        if (user != null) {
            // Keep a private copy of the user via a parcel round trip
            Parcel p = Parcel.obtain();
            user.writeToParcel(p, 0);
            // Rewinds so createFromParcel reads from the start of what writeToParcel just wrote,
            // rather than from the end of the data.
            p.setDataPosition(0);
            mUser = User.CREATOR.createFromParcel(p);
            p.recycle();
        }
    }
    
    /**
     * Always shows the button and hides the spinner, undoing startFollow. Branches run in order,
     * so an own profile gets the edit look even if its id is in followingIds. A null user keeps
     * the old mUser, disables the button and leaves the title unchanged.
     */
    public void refresh(User user) {
    	setUser(user);
    	btnFollow.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.GONE);
        if (user == null) {
        	btnFollow.setEnabled(false);
        } else {
        	btnFollow.setEnabled(true);
        	// Clears an earlier Edit caption; only the own-profile branch sets text again, and the
        	// other states show just their background drawable.
        	btnFollow.setText("");
            if ((BravaRelApplication.currentUser != null) && (BravaRelApplication.currentUser.userId == user.userId)) {
            	btnFollow.setBackgroundResource(R.drawable.btn_next_background);
            	btnFollow.setText(R.string.profile_edit);
            } else if ((BravaRelApplication.currentUser != null) && BravaRelApplication.currentUser.followingIds.contains(user.userId)) {
            	btnFollow.setBackgroundResource(R.drawable.btn_following);
            } else if ((BravaRelApplication.currentUser != null) && BravaRelApplication.currentUser.requestedIds.contains(user.userId)) {
            	btnFollow.setBackgroundResource(R.drawable.btn_requested);
            } else {
            	btnFollow.setBackgroundResource(R.drawable.btn_follow);
            }
            
            String userName = user.username;
            if (userName != null) {
            	mViewHeader.setText(userName);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        btnBackButton.setText(mBackButtonText);
        // Runs on every resume, so the button follows changes to currentUser's following or
        // requested lists made while another screen was in front.
        refresh(mUser);
    }
}
