/*
 * Builds the profile menu screen: it inflates a list of buttons and rows, and sends every tap
 * through one onClick switch. Each tap either hands a target code and an Intent of captions to
 * MainActivity.openContent, starts another activity, or shows a confirmation InfoDialog. Two inner
 * request tasks talk to the server: one removes a Facebook or Twitter link, the other sets the
 * account's private flag. Both write their results back into the shared
 * BravaRelApplication.currentUser, which refresh reads to redraw labels and badges. onPause
 * cancels whichever task is still pending, and the single mInfoDialog field holds whichever dialog
 * is currently open.
 */
package com.bravarel.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravarel.activity.Conversations;
import com.bravarel.activity.FacebookActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.activity.NotificationsActivity;
import com.bravarel.activity.PasswordChangeActivity;
import com.bravarel.activity.ProfileHelp;
import com.bravarel.activity.ShareToFacebookActivity;
import com.bravarel.activity.ShareToTwitterActivity;
import com.bravarel.app.GCMIntentService;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.OnActionProfileListener;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProfileFragment represents the profile view.
 * 
 */

public class ProfileFragment extends Content implements View.OnClickListener {
	/**
	 * Menu entries bound in onCreateView; each registers this fragment as its click listener, and
	 * onClick tells them apart by view id.
	 */
	private Button btnMyProfile, btnEditProfile, btnPassChange, btnPhotosILike, btnAlbums, btnFindFriends, btnInviteFriends;
	private Button btnSearch, btnNotifications, btnGoBravaRel, btnSendFeedback, btnHelp, btnLogout;
	/**
	 * The service rows are whole layouts acting as buttons; the TextView and ImageView pairs below
	 * show each service's linked state and are redrawn by refresh.
	 */
	private RelativeLayout btnFacebook, btnTwitter;
	private TextView tvFacebookConnected, tvTwitterConnected;
	private ImageView ivFacebookConnected, ivTwitterConnected;
	/**
	 * Reflects currentUser.isPrivate; Android flips a ToggleButton's checked state before onClick
	 * runs, so onClick reads the value to send.
	 */
	private ToggleButton btnPrivate;
	
	private RelativeLayout btnFriendRequests, btnInbox;

	/**
	 * Badges for pending follow requests and unread messages; refresh hides each one when its
	 * count is zero or no user is cached.
	 */
	private TextView tvRequestsCount, tvInboxCount;

	/**
	 * Holds the dialog that is currently open; each dialog callback dismisses it and sets this
	 * back to null, and opening another dialog replaces the reference.
	 */
	private InfoDialog mInfoDialog = null;
	/**
	 * Receives the logout callbacks; it may be null, so the logout path checks it before calling.
	 */
	private OnActionProfileListener mListener;

	// Asynk TASK
	private PutPrivateTask mPutPrivateTask = null;
	

	/**
	 * Returns a new instance of this fragment
	 */
	public final static ProfileFragment newInstance(OnActionProfileListener mListener) {
		// The listener is kept only in a field, not in the arguments Bundle, so an instance the
		// framework recreates through the empty constructor has none until setListener is called
		// again.
		ProfileFragment fragment = new ProfileFragment();
		fragment.setListener(mListener);
		return fragment;
	}

	public void setListener(OnActionProfileListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * The framework needs this public no-argument constructor to recreate the fragment.
	 */
	public ProfileFragment() {
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pending request is cancelled (true allows interrupting it) and its field cleared,
		// so a later tap starts a fresh task.
		if (mPutPrivateTask!=null) {
			mPutPrivateTask.cancel(true);
			mPutPrivateTask = null;
		}		
		if (mDeleteTokenTask!=null) {
			mDeleteTokenTask.cancel(true);
			mDeleteTokenTask = null;
		}
		
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        btnMyProfile = (Button) view.findViewById(R.id.btnMyProfile);
        btnEditProfile = (Button) view.findViewById(R.id.btnEditProfile);
        btnPassChange = (Button) view.findViewById(R.id.btnPassChange);
        btnInbox = (RelativeLayout) view.findViewById(R.id.inbox_layout);
        btnPhotosILike = (Button) view.findViewById(R.id.btnPhotosILike);
        btnAlbums = (Button) view.findViewById(R.id.btnAlbums);
        btnFriendRequests = (RelativeLayout) view.findViewById(R.id.friend_requests_layout);
        btnFindFriends = (Button) view.findViewById(R.id.btnFindFriends);
        btnInviteFriends = (Button) view.findViewById(R.id.btnInviteFriends);
        btnSearch = (Button) view.findViewById(R.id.btnSearch);
        btnFacebook = (RelativeLayout) view.findViewById(R.id.facebook_content_layout);
        btnTwitter = (RelativeLayout) view.findViewById(R.id.twitter_content_layout);
        btnNotifications = (Button) view.findViewById(R.id.btnNotifications);
        btnPrivate = (ToggleButton) view.findViewById(R.id.btnPrivate);
        btnGoBravaRel = (Button) view.findViewById(R.id.btnGoBravaRel);
        btnSendFeedback = (Button) view.findViewById(R.id.btnSendFeedback);
        btnHelp = (Button) view.findViewById(R.id.btnHelp);
        btnLogout = (Button) view.findViewById(R.id.btnLogout);
        
        tvFacebookConnected = (TextView)view.findViewById(R.id.tvFacebookConnected);
        tvTwitterConnected = (TextView)view.findViewById(R.id.tvTwitterConnected);
        ivFacebookConnected = (ImageView)view.findViewById(R.id.ivFbArrowRight);
        ivTwitterConnected = (ImageView)view.findViewById(R.id.ivTwArrowRight);
               
        tvRequestsCount = (TextView) view.findViewById(R.id.tvRequestsCount);
        tvInboxCount = (TextView) view.findViewById(R.id.tvInboxCount);

        // Every entry sends its clicks to onClick, so any entry added here also needs a case there
        // keyed on its view id.
        btnMyProfile.setOnClickListener(this);
        btnEditProfile.setOnClickListener(this);
        btnPassChange.setOnClickListener(this);
        btnInbox.setOnClickListener(this);
        btnPhotosILike.setOnClickListener(this);
        btnAlbums.setOnClickListener(this);
        btnFriendRequests.setOnClickListener(this);
        btnFindFriends.setOnClickListener(this);
        btnInviteFriends.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);
        btnNotifications.setOnClickListener(this);
        btnPrivate.setOnClickListener(this);
        btnGoBravaRel.setOnClickListener(this);
        btnSendFeedback.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        // Sets the toggle from the cached user before any tap; with no user it keeps the layout's
        // default state.
        if (BravaRelApplication.currentUser!=null) btnPrivate.setChecked(BravaRelApplication.currentUser.isPrivate);

        // Fills the connection labels and badges now that the views exist; calls made before this
        // point changed nothing on screen.
        refresh();
		return view;
	}

	@Override
	public void onClick(View v) {
		// Embedded screens go through MainActivity.openContent with a target code and an Intent
		// that has no component and only carries extras such as the back and header captions.
		// Standalone screens are started as activities with a right-to-left slide.
		switch (v.getId()) {
		case R.id.btnFindFriends:
			Intent intentData = new Intent();
			intentData.putExtra("btn_back_caption", "Profile");
			intentData.putExtra("header_caption", "Find Friends");
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_FIND_FRIENDS, intentData);
			break;
		case R.id.btnSearch:
			Intent intentSearch = new Intent();
			intentSearch.putExtra("btn_back_caption", "Profile");
			intentSearch.putExtra("header_caption", "Search");
			((MainActivity) getActivity()).openContent(HomeFooterFragment.PROFILE, MainActivity.PROFILE_SEARCH, intentSearch);
			break;
		case R.id.btnMyProfile:
			Intent intentProfile = new Intent();
			intentProfile.putExtra("btn_back_caption", "Profile");
			// Sends the current user's name, or null when nobody is signed in.
			intentProfile.putExtra("name", BravaRelApplication.currentUser!=null?BravaRelApplication.currentUser.username:null);
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, intentProfile);
			break;
		case R.id.btnEditProfile:
			Intent intent = new Intent();
			intent.putExtra("btn_back_caption", "Profile");
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_EDIT, intent);
			break;
		case R.id.btnPassChange:
			Intent intentPass = new Intent(getActivity(), PasswordChangeActivity.class);
			startActivity(intentPass);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			break;
		case R.id.inbox_layout:
			Intent intentInbox = new Intent(getActivity(), Conversations.class);
			intentInbox.putExtra("header_caption", "Inbox");
			intentInbox.putExtra("btn_back_caption", "Profile");
			startActivity(intentInbox);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			break;
		case R.id.btnPhotosILike:
			Intent intentPhotosILike = new Intent();
			intentPhotosILike.putExtra("header_caption", "Photos I Like");
			intentPhotosILike.putExtra("btn_back_caption", "Profile");
			// The cached User goes in as an extra; User has a Parcel CREATOR, and null passes
			// through when nobody is signed in.
			intentPhotosILike.putExtra("user", BravaRelApplication.currentUser);
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_PHOTO_LIKE, intentPhotosILike);
			break;
		case R.id.btnAlbums:
			Intent intentData1 = new Intent();
			intentData1.putExtra("btn_back_caption", "Profile");
			intentData1.putExtra("header_caption", "Albums");
			intentData1.putExtra("user", BravaRelApplication.currentUser);
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.PROFILE_ALBUMS, intentData1);
			break;
		case R.id.friend_requests_layout:
			openFriendRequest();
			break;
		case R.id.btnInviteFriends:
			// ACTION_PICK on the contacts URI lets the user choose one contact from the device's
			// contacts app.
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// This is started from the activity, so the result for RESULT_PICK_CONTACT (and for the
			// connect codes below) reaches the activity's onActivityResult, not this fragment's.
			getActivity().startActivityForResult(contactPickerIntent, BravaRelApplication.RESULT_PICK_CONTACT);
			break;
		case R.id.facebook_content_layout:
			// A linked account gets a confirmation before it is unlinked; otherwise the share
			// activity is started to link one, and its result returns to the activity under
			// RESULT_CONNECT_FACEBOOK.
			if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.hasFacebookAccount) {
				String mMessage = "Are you sure you want to disconnect the service? You will not be able to sign in with this service anymore.";
				mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request, mMessage, getActivity().getString(R.string.report_cancel), getActivity().getString(R.string.profile_yes),
						new InfoDialog.OnDialogClickListener() {
							@Override
							public void OnCancelClick() {}

							@Override
							public void OnButtonPositiveClick(String data) {
								// The provider string given to execute is what OnRequestSuccess
								// compares to pick the flag to clear, so it must be exactly
								// "facebook" or "twitter".
								mDeleteTokenTask = new DeleteTokenTask(getActivity());
				                mDeleteTokenTask.execute("facebook");
				                mInfoDialog.dismissAllowingStateLoss();
								mInfoDialog = null;		
							}

							@Override
							public void OnButtonNegativeClick() {
								mInfoDialog.dismissAllowingStateLoss();
								mInfoDialog = null;
							}
				});
				mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
			} else {
				Intent fbIntent = new Intent(getActivity(), ShareToFacebookActivity.class);
				getActivity().startActivityForResult(fbIntent, BravaRelApplication.RESULT_CONNECT_FACEBOOK);	
				
			}
			break;
		case R.id.twitter_content_layout:
			// Same flow as the Facebook row, with "twitter" as the provider and
			// RESULT_CONNECT_TWITTER for linking.
			if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.hasTwitterAccount) {
				String mMessage = "Are you sure you want to disconnect the service? You will not be able to sign in with this service anymore.";
				mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request, mMessage, getActivity().getString(R.string.report_cancel), getActivity().getString(R.string.profile_yes),
						new InfoDialog.OnDialogClickListener() {
							@Override
							public void OnCancelClick() {}

							@Override
							public void OnButtonPositiveClick(String data) {
								mDeleteTokenTask = new DeleteTokenTask(getActivity());
				                mDeleteTokenTask.execute("twitter");
				                mInfoDialog.dismissAllowingStateLoss();
				                mInfoDialog = null;
							}

							@Override
							public void OnButtonNegativeClick() {
								mInfoDialog.dismissAllowingStateLoss();
								mInfoDialog = null;
							}
				});
				mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
			} else {
				Intent twIntent = new Intent(getActivity(), ShareToTwitterActivity.class);
				getActivity().startActivityForResult(twIntent, BravaRelApplication.RESULT_CONNECT_TWITTER);
			}
			break;
		case R.id.btnNotifications:
			Intent intentNotifications = new Intent(getActivity(), NotificationsActivity.class);
			intentNotifications.putExtra("btn_back_caption", "Profile");
			getActivity().startActivity(intentNotifications);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			break;
			
		case R.id.btnPrivate:
			// The toggle has already flipped, so isPrivate is the requested new state;
			// PutPrivateTask keeps it so it can flip the toggle back if the request fails.
			boolean isPrivate = btnPrivate.isChecked();
			mPutPrivateTask = new PutPrivateTask(getActivity(), isPrivate);
			mPutPrivateTask.execute();
			break;
	
		case R.id.btnGoBravaRel:
			try {
				String url = "http://www.site.example";
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			} catch (Exception e) {
				// There is no browser app found
			}
			break;
		case R.id.btnSendFeedback:
			try {
				// Falls back to "Unknown" if the package lookup throws. The body is then two blank
				// lines followed by "BravaRel Unknown".
				String mAppVersion = "Unknown";
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					mAppVersion = pInfo.versionName;
				} catch (Exception p) {
				}
				
				String email = "contact@site.example";
				String subject = "Android app feedback";
				// ACTION_SENDTO with a mailto: URI limits the choice to apps that handle email
				// addresses; the subject and body travel as extras.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:" + email));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\nBravaRel %s", mAppVersion));
				startActivity(Intent.createChooser(emailIntent, "Send feedback via Email..."));
			} catch (Exception e) {
				// There is no email app found
			}
			break;
		case R.id.btnHelp:
			Intent intentProfileHelp = new Intent(getActivity(), ProfileHelp.class);
			intentProfileHelp.putExtra("btn_back_caption", "Profile");
			getActivity().startActivity(intentProfileHelp);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			break;
		case R.id.btnLogout:
			// Logout asks for confirmation first, using the profile_cancel and profile_yes labels
			// rather than the report strings the disconnect dialogs use.
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request, "Are you sure?", getActivity().getString(R.string.profile_cancel), getActivity().getString(R.string.profile_yes),
					new InfoDialog.OnDialogClickListener() {
						@Override
						public void OnCancelClick() {}

						@Override
						public void OnButtonPositiveClick(String data) {
							// The dialog is closed before the session is torn down. Then GCM
							// registration is dropped, the FacebookActivity and
							// ShareToFacebookActivity logout helpers run, and the saved feed
							// position resets to 0. Only after that is the listener told to log
							// out and then refresh its content.
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
							GCMIntentService.unregister(getActivity(), true);					
							FacebookActivity.logout(getActivity());
							ShareToFacebookActivity.logout(getActivity());
					        BravaRelApplication.mSelectedPositionOnFeed = 0;
							if (mListener != null) {
								mListener.OnLogout();
								mListener.OnRefreshContent();
							}
						}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
			});
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "Logout");

			break;
		}
	}

	/**
	 * Uses PROFILE as the first openContent argument, as Search does, rather than
	 * HomeFooterFragment.buttonState.
	 */
	public void openFriendRequest() {
		Intent intentData = new Intent();
		((MainActivity) getActivity()).openContent(HomeFooterFragment.PROFILE, MainActivity.PROFILE_FRIEND_REQUESTS, intentData);
	}
	
	public void showErrorDialog(String mMessage) {
		// A null message shows nothing; the close label is the first button and the second label
		// is null, and only OnButtonNegativeClick dismisses the dialog.
		if (mMessage!=null) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, mMessage, getActivity().getString(R.string.report_close), null,
					new InfoDialog.OnDialogClickListener() {
						@Override
						public void OnCancelClick() {}

						@Override
						public void OnButtonPositiveClick(String data) {}

						@Override
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
			});
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
		}
	}
	
	/**
	 * Redraws the connection rows and badges from BravaRelApplication.currentUser. Each view is
	 * null-checked, so a call before onCreateView has bound them changes nothing on screen. With
	 * no user, both services show "Connect Now" and both badges are hidden.
	 */
	@Override
	public void refresh() {
		if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.hasFacebookAccount) {
			if (tvFacebookConnected!=null) tvFacebookConnected.setText("Connected");
			if (ivFacebookConnected!=null) ivFacebookConnected.setBackgroundResource(R.drawable.list_checkmark);
		} else {
			if (tvFacebookConnected!=null) tvFacebookConnected.setText("Connect Now");
			if (ivFacebookConnected!=null) ivFacebookConnected.setBackgroundResource(R.drawable.gallery_arrow_right);
		}
		
		if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.hasTwitterAccount) {
			if (tvTwitterConnected!=null) tvTwitterConnected.setText("Connected");
			if (ivTwitterConnected!=null) ivTwitterConnected.setBackgroundResource(R.drawable.list_checkmark);
		} else {
			if (tvTwitterConnected!=null) tvTwitterConnected.setText("Connect Now");
			if (ivTwitterConnected!=null) ivTwitterConnected.setBackgroundResource(R.drawable.gallery_arrow_right);
		}
		
		if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.pendingFollowersCount > 0) {
			if (tvRequestsCount!=null) {
				tvRequestsCount.setVisibility(View.VISIBLE);
				tvRequestsCount.setText(String.valueOf(BravaRelApplication.currentUser.pendingFollowersCount));
			}
		} else {
			if (tvRequestsCount!=null) tvRequestsCount.setVisibility(View.GONE);
		}
		
		if (BravaRelApplication.currentUser!=null && BravaRelApplication.currentUser.unreadMessages > 0) {
			if (tvInboxCount!=null) {
				tvInboxCount.setVisibility(View.VISIBLE);
				// The shown number adds the receiver's messageCount to unreadMessages, e.g. 4
				// unread plus 2 received shows "6", but the badge becomes visible only when
				// unreadMessages alone is above zero.
				tvInboxCount.setText(String.valueOf(BravaRelApplication.currentUser.unreadMessages + BravaRelApplication.notificationReceiver.messageCount));
			}
		} else {
			if (tvInboxCount!=null) tvInboxCount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asynk Task for deleting Facebook/Twitter token --------------------------------------------------------------------------------------------------------
	 */	
	private DeleteTokenTask mDeleteTokenTask;
	/**
	 * Removes a social link on the server, with the provider name as the first execute argument;
	 * the outcome goes into mResult and mErrorMessage, which the handlers below act on. The
	 * mDeleteTokenTask field above is set when a disconnect is confirmed and cleared in onPause.
	 */
	public class DeleteTokenTask extends AbstractRequestTask {
		private String mProvider;

        public DeleteTokenTask(FragmentActivity activity) {
            super(activity);
        }

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Deleting...");
			RequestExecuter requester = new RequestExecuter(getActivity());
			mResponse = requester.deleteSocialToken(params[0]);
			// Saved so OnRequestSuccess knows which connection flag to clear.
			mProvider = params[0];
			try {
				JSONObject json = new JSONObject(mResponse);
				// Any status other than "success" counts as an error, and the first entry of
				// errors becomes the message; an empty errors array leaves mErrorMessage as it
				// was. A response that is not JSON, or has no status or errors key, lands in the
				// catch as an exception.
				if (!json.getString("status").equals("success")) {
					JSONArray mErrors = json.getJSONArray("errors");
					if (mErrors!=null && mErrors.length() > 0) mErrorMessage = mErrors.getString(0);
					mResult = RESULT_TASK_ERROR;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getActivity().getString(R.string.error_occurred);
				mResult = RESULT_TASK_EXCEPTION;
			}			
		}

		@Override
		public void OnRequestSuccess(String response) {
			// Clears the matching flag on the cached user and redraws, so that row returns to
			// "Connect Now"; any other provider string clears nothing.
			if (BravaRelApplication.currentUser!=null) {
				if (mProvider.equals("twitter")) BravaRelApplication.currentUser.hasTwitterAccount = false;
				if (mProvider.equals("facebook")) BravaRelApplication.currentUser.hasFacebookAccount = false;
			}
			refresh();
		}

		@Override
		public void OnRequestError(String response) {
			// Both failure paths run the ShareToFacebookActivity logout and then show
			// mErrorMessage; the catch in OnRequest always sets it, but the status branch may
			// leave it unset, and showErrorDialog ignores null.
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}
	}
	
	/**
	 * Asynk Task for setting Private status --------------------------------------------------------------------------------------------------------
	 */	
	public class PutPrivateTask extends AbstractRequestTask {
		/**
		 * The requested privacy state, fixed at construction and sent with the request; execute is
		 * called with no arguments.
		 */
		private boolean mIsPrivate = false;
		
		public PutPrivateTask(FragmentActivity activity, boolean isPrivate) {
			super(activity);
			mIsPrivate = isPrivate;
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Updating...");
			RequestExecuter requester = new RequestExecuter(getActivity());
			// Only stores the raw response; parsing is left to OnRequestSuccess.
			mResponse = requester.putPrivacyUser(mIsPrivate);
		}

		@Override
		public void OnRequestSuccess(String response) {
	        try {
	        	JSONObject json = new JSONObject(response);
	        	// The server's updated user sits under the "user" key; a missing key or bad JSON
	        	// goes to the catch, which shows the generic error and leaves the toggle as it
	        	// stands.
	        	User user = new User(json.getJSONObject("user"));
				if (BravaRelApplication.currentUser!=null) {
					// The parsed User is written to a Parcel and read back through User.CREATOR,
					// and that copy replaces currentUser. The read position must be reset to 0
					// before reading, and recycle returns the Parcel to the pool. Nothing is
					// stored when no user is cached.
					Parcel parcel = Parcel.obtain();
					user.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					BravaRelApplication.currentUser = User.CREATOR.createFromParcel(parcel);
					parcel.recycle();
					// The toggle then shows the state the server returned, not the state that was
					// sent.
					btnPrivate.setChecked(BravaRelApplication.currentUser.isPrivate);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
		}

		@Override
		public void OnRequestError(String response) {
			// On failure the toggle goes back to its state before the tap; the message is the
			// server's if one was set, otherwise the request-not-completed text.
			btnPrivate.setChecked(!mIsPrivate);
			if (mErrorMessage!=null) {
				showErrorDialog(mErrorMessage);
			} else {
				showErrorDialog(getActivity().getString(R.string.error_request_not_completed));				
			}
		}

		@Override
		public void OnRequestException(String response) {
			// Same rollback as OnRequestError, but the fallback text is the generic error string.
			btnPrivate.setChecked(!mIsPrivate);
			if (mErrorMessage!=null) {
				showErrorDialog(mErrorMessage);
			} else {
				showErrorDialog(getActivity().getString(R.string.error_occurred));
			}
		}
	}

}
