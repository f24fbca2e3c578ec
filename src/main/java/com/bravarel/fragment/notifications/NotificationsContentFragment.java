/*
 * Nine toggles, five for push and four for email, are bound in onCreateView and seeded from the
 * shared static settings object when both the user and its settings exist. All nine report clicks
 * to this fragment, and onClick maps the clicked view's id to one boolean flag. Both methods read
 * and write that same object. If it is null when the view is created, the toggles keep their
 * layout defaults. If it is null at click time, the toggle still flips on screen but no flag
 * changes.
 */
package com.bravarel.fragment.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;

/**
 * Shows push and email notification toggles and writes each change straight into
 * BravaRelApplication.currentUser.userSettings. Nothing is sent or saved from this class.
 */
public class NotificationsContentFragment extends Fragment implements View.OnClickListener {
	/**
	 * Push toggles, each paired with one notifyApn* flag in the settings object.
	 */
	private ToggleButton btnPushComments;
	private ToggleButton btnPushLikes;
	private ToggleButton btnPushFollows;
	private ToggleButton btnPushFriend;
	private ToggleButton btnPushMessage;
	
	/**
	 * Email toggles: four of them, with no counterpart to the push new-message toggle.
	 */
	private ToggleButton btnEmailComments;
	private ToggleButton btnEmailLikes;
	private ToggleButton btnEmailFollows;
	private ToggleButton btnEmailFriend;
	
	
	/**
	 * Takes no arguments and sets no Bundle, because everything shown comes from the static
	 * current user.
	 */
	public static final NotificationsContentFragment newInstance() {
		NotificationsContentFragment fragment = new NotificationsContentFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.work_content_profile_notifications, container, false);
		
		btnPushComments = (ToggleButton)view.findViewById(R.id.btnPushComments);
		btnPushLikes = (ToggleButton)view.findViewById(R.id.btnPushLikes);
		btnPushFollows = (ToggleButton)view.findViewById(R.id.btnPushFollows);
		btnPushFriend = (ToggleButton)view.findViewById(R.id.btnPushFriend);
		// The layout id here is btnPushNewMessage rather than btnPushMessage, and onClick switches
		// on that same id.
		btnPushMessage = (ToggleButton)view.findViewById(R.id.btnPushNewMessage);
		
		btnEmailComments = (ToggleButton)view.findViewById(R.id.btnEmailComments);
		btnEmailLikes = (ToggleButton)view.findViewById(R.id.btnEmailLikes);
		btnEmailFollows = (ToggleButton)view.findViewById(R.id.btnEmailFollows);
		btnEmailFriend = (ToggleButton)view.findViewById(R.id.btnEmailFriend);
		
		// One shared listener serves all nine toggles; onClick tells them apart by view id, so a
		// new toggle needs both a registration here and a case there.
		btnPushComments.setOnClickListener(this);
		btnPushLikes.setOnClickListener(this);
		btnPushFollows.setOnClickListener(this);
		btnPushFriend.setOnClickListener(this);
		btnPushMessage.setOnClickListener(this);
		
		btnEmailComments.setOnClickListener(this);
		btnEmailLikes.setOnClickListener(this);
		btnEmailFollows.setOnClickListener(this);
		btnEmailFriend.setOnClickListener(this);
		
		// setChecked does not fire click listeners, so seeding the toggles here never writes back
		// into the settings.
		if(BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.userSettings!=null){  			
  			btnPushComments.setChecked(BravaRelApplication.currentUser.userSettings.notifyApnNewComment);
  			btnPushLikes.setChecked(BravaRelApplication.currentUser.userSettings.notifyApnLike);
  			btnPushFollows.setChecked(BravaRelApplication.currentUser.userSettings.notifyApnNewFollower);   	
  			btnPushFriend.setChecked(BravaRelApplication.currentUser.userSettings.notifyApnFriendRequests);
  			btnPushMessage.setChecked(BravaRelApplication.currentUser.userSettings.notifyApnNewMessage);
  			
  			btnEmailComments.setChecked(BravaRelApplication.currentUser.userSettings.notifyEmailNewComment);
  			btnEmailLikes.setChecked(BravaRelApplication.currentUser.userSettings.notifyEmailLike);
  			btnEmailFollows.setChecked(BravaRelApplication.currentUser.userSettings.notifyEmailNewFollower);
  			btnEmailFriend.setChecked(BravaRelApplication.currentUser.userSettings.notifyEmailFriendRequests);  			
  		}	
		
		return view;
	}
	
	@Override
	public void onClick(View view) {
		boolean state;
		// Without a user or settings object, the click is dropped after the toggle has already
		// flipped, leaving the screen and the settings out of step.
		if(BravaRelApplication.currentUser==null || BravaRelApplication.currentUser.userSettings==null){
			return;
		}
		switch (view.getId()) {
			case R.id.btnPushComments:
				// A ToggleButton flips its own state before calling the click listener, so
				// isChecked is already the new value; for example, tapping an unchecked toggle
				// yields true, which is stored in the matching flag.
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyApnNewComment = state;
				break;
			case R.id.btnPushLikes:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyApnLike = state;
				break;
			case R.id.btnPushFollows:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyApnNewFollower = state;
				break;
			case R.id.btnPushFriend:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyApnFriendRequests = state;
				break;
			case R.id.btnPushNewMessage:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyApnNewMessage = state;
				break;
				
			case R.id.btnEmailComments:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyEmailNewComment = state;
				break;
			case R.id.btnEmailLikes:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyEmailLike = state;
				break;
			case R.id.btnEmailFollows:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyEmailNewFollower = state;
				break;
			case R.id.btnEmailFriend:
				state = ((ToggleButton)view).isChecked();
				((ToggleButton)view).setChecked(state);
				BravaRelApplication.currentUser.userSettings.notifyEmailFriendRequests = state;
				break;

			// Clicks from views without a matching id change nothing.
			default:
				break;
		}
	}
}
