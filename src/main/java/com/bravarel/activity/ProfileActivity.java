/*
 * Shows one user's profile as a header fragment and a content fragment, and serves as the single
 * listener for their clicks, photo taps, like and follow task callbacks and tappable text parts.
 * Both fragments get the launching Intent through setData. Most clicks become Intents for other
 * screens; some are started with one of the RESULT_ request codes, and onActivityResult uses those
 * codes to push returned users, images or messages into the content fragment or an info dialog.
 * Likes run in LikeImageTask and follows in FollowTask, whose callbacks refresh the header or
 * content; the follow task is cancelled in onPause. Leaving stores the content fragment's user in
 * the result before finishing.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.fragment.profile.ProfileContentFragment;
import com.bravarel.fragment.profile.ProfileHeaderFragment;
import com.bravarel.interfaces.OnActionProfileListener;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.task.FollowTask;
import com.bravarel.task.LikeImageTask;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

public class ProfileActivity extends SuperFragmentActivity implements ProfileHeaderFragment.OnActionProfileHeaderListener,
		PhotosAdapter.OnActionPhotoAdapterListener, LikeImageCallback,
		FollowTask.OnActionFollowTaskListener, OnActionProfileListener,
		ClickableStringPartListener {
    private static final String TAG = "ProfileActivity";
    
    private FragmentManager mFragmentManager;
    private ProfileHeaderFragment mHeader;
    private ProfileContentFragment mContent;
    /**
     * Latest task started by OnUserProfileFollowClick, kept so the next click and onPause can
     * cancel it; null when none is held.
     */
    private FollowTask mFollowTask;
    
    /**
     * Container ids that updateFragments fills; they are public static and not final, so other
     * code can reassign them before the transaction runs.
     */
    public static int ID_HEADER = R.id.incProfileHeader;
    public static int ID_CONTENT = R.id.incProfileContent;
    
    /**
     * Request codes for startActivityForResult. onActivityResult has a case for
     * RESULT_PROFILE_MENU, RESULT_SHARE, RESULT_DETAILS and RESULT_COMMENTS; results under
     * RESULT_PROFILE reach the switch but match no case.
     */
    public static final int RESULT_PROFILE_MENU = 1;
    public static final int RESULT_PROFILE = 2;
    public static final int RESULT_SHARE = 3;
    public static final int RESULT_DETAILS = 4;
    public static final int RESULT_COMMENTS = 5;
    
    /**
     * Most recently shown info dialog; its close button clears this only if it still refers to
     * that same dialog.
     */
    private InfoDialog mInfoDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mFragmentManager = getSupportFragmentManager();
        mHeader = ProfileHeaderFragment.newInstance();
        // This activity is passed for all three arguments because it implements each listener
        // interface the content fragment takes; both fragments receive the same launching Intent
        // before the transaction commits.
        mContent = ProfileContentFragment.newInstance(this,this,this);
        mHeader.setData(getIntent());
        mContent.setData(getIntent());
        updateFragments();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already set both references, so normally this branch is skipped and only a
        // log line is written; it rebuilds and re-commits both fragments only when either is null.
        if (mHeader == null || mContent == null) {
            mHeader = ProfileHeaderFragment.newInstance();
            mContent = ProfileContentFragment.newInstance(this,this,this);
            mHeader.setData(getIntent());
            mContent.setData(getIntent());
            updateFragments();
        } else {
            Log.d(TAG, "Refreshing not needed");
        }
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// cancel(true) is called on the pending follow task and the reference is dropped, so the
		// next follow click starts from nothing to cancel.
		if (mFollowTask != null) {
	        mFollowTask.cancel(true);
	        mFollowTask = null;
	    }
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every case acts only on RESULT_OK with a non-null Intent; any other result code or
        // unmatched request code does nothing here.
        switch (requestCode) {
        case RESULT_PROFILE_MENU:
            if (resultCode == RESULT_OK && data != null) {
                // The profile menu returns an updated user for the content fragment and an
                // optional message, shown in a dialog only when present.
                String message = data.getStringExtra("result_profile_menu_message");
                User user = data.getParcelableExtra("user");
                mContent.refresh(user);
                if (message != null) {
                    showMessageDialog(message);
                }
            }
            break;
        case RESULT_SHARE:
            if (resultCode == RESULT_OK && data != null) {
                String message = data.getStringExtra("result_share_error");
                if (message != null) {
                    showMessageDialog(message);
                }
            }
            break;
        case RESULT_DETAILS:
            if (resultCode == RESULT_OK && data != null) {
                // Long.MIN_VALUE stands for an absent "photo_deleted_success" extra; any other
                // value is passed as an image id to refresh(long). The "image" extra is checked
                // independently, so one result can trigger both refreshes.
                long image_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
                if (image_id != Long.MIN_VALUE) {
                    mContent.refresh(image_id);
                }
                Image image = data.getParcelableExtra("image");
                if (image != null) {
                    mContent.refresh(image);
                }
            }
            break;
        case RESULT_COMMENTS:
            if (resultCode == RESULT_OK && data != null) {
                // Any exception from reading the extra or refreshing is caught and only printed,
                // so a bad comments result never crashes the screen.
                try {
                    Image image = data.getParcelableExtra("image");
                    if (image != null) {
                        mContent.refresh(image);
                    }
	                // After the single-image refresh, the argument-less refresh() also runs
	                // whenever the content fragment exists.
	                if (mContent != null) {
	                    mContent.refresh();
	                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }
    /**
     * Reuses the launching Intent as the result, adding the content fragment's current user under
     * "user"; when hosted in a parent activity, the result is set on the parent instead.
     */
    private void setResult() {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("user", mContent.getUser());
        if (getParent() == null) {
            setResult(RESULT_OK, resultIntent);
        } else {
            getParent().setResult(RESULT_OK, resultIntent);
        }
    }

    
    private void returnBackScreen() {
        setResult();
        finish();
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
    }
    
    /**
     * Both replacements go in one transaction, so header and content are swapped together; commit
     * schedules the change rather than applying it immediately.
     */
    private void updateFragments() {
        mFragmentManager.beginTransaction()
        .replace(ID_HEADER, mHeader)
        .replace(ID_CONTENT, mContent)
        .commit();
    }
    
    @Override
    public void onBackPressed() {
        returnBackScreen();
    }
    
    /**
     * Reads the "name" extra this screen was started with, the same key OnProfileClick and onClick
     * fill with a username.
     */
    public String getUserName() {
        return getIntent().getStringExtra("name");
    }
    private void showMessageDialog(String message) {
        // The one-element array lets the anonymous listener reach the dialog it is passed into; it
        // is filled right after newInstance returns and before show.
        final InfoDialog[] dialogRef = new InfoDialog[1];
        mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
                message,
                getString(R.string.report_close),
                null,
                new InfoDialog.OnDialogClickListener() {
                    @Override
                    public void OnButtonPositiveClick(String message) {}
                    
                    @Override
                    public void OnButtonNegativeClick() {
                        dialogRef[0].dismissAllowingStateLoss();
                        // Clearing only on a match keeps mInfoDialog pointing at a newer dialog if
                        // one was shown after this one.
                        if (mInfoDialog == dialogRef[0]) {
                            mInfoDialog = null;
                        }
                    }

                    @Override
                    public void OnCancelClick() {}

                });
        dialogRef[0] = mInfoDialog;
        mInfoDialog.show(getSupportFragmentManager(), "mwssageDialog");
    }
    
    public void refresh(User user) {
        mHeader.refresh(user);
    }
    
    public User getShownUser() {
    	return mContent.getUser();
    }

	@Override
	public void OnProfileClick(User user, String username) {
		Intent intentProfile = new Intent(this,ProfileActivity.class);
    	// Opens another instance of this activity for the tapped user, using the username as both
    	// the profile to load and the back-button caption.
    	intentProfile.putExtra("name", username); // here we put username
    	intentProfile.putExtra("btn_back_caption", username);
    	startActivityForResult(intentProfile, RESULT_PROFILE);
    	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnShareClick(Image image) {
		Intent intent = new Intent(this,ShareActivity.class);
    	intent.putExtra("image", image);
    	startActivityForResult(intent, RESULT_SHARE);
    	overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnDoubleTapImageClick(Image image) {
		// The in-process flag is set and the image refreshed before the task starts;
		// likeTaskFinished clears the flag and refreshes again. This path passes no extra boolean
		// to LikeImageTask, unlike OnLikeImageClick, which passes true.
		image.isLikedInProcess = true;
        mContent.refresh(image);
        LikeImageTask task = new LikeImageTask(this,null, image,this);
        task.execute();
	}

	@Override
	public void OnSingleTapImageClick(User user, String header, Image image, ArrayList<Image> images, int adapterPosition) {
		// DetailActivity gets the tapped image, the full list and the adapter position so it can
		// start at that item; "action" is always the fixed value 207.
		Intent intentPhoto = new Intent(this,DetailActivity.class);
            intentPhoto.putExtra("image", image);
            intentPhoto.putExtra("list", images);
            intentPhoto.putExtra("userId",user.userId);
            intentPhoto.putExtra("action", 207);
            intentPhoto.putExtra("position", adapterPosition);
            intentPhoto.putExtra("btn_back_caption", header);
            startActivityForResult(intentPhoto, RESULT_DETAILS);
            overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
	}

	@Override
	public void OnLikeImageClick(Image image) {
		image.isLikedInProcess = true;
        mContent.refresh(image);
        LikeImageTask task = new LikeImageTask(this,null, image, true,this);
        task.execute();
	}

	@Override
	public void OnCommentsClick(String header, Image image) {
		Intent intent = new Intent(this, CommentsActivity.class);
    	intent.putExtra("image", image);
    	// The back caption is the literal "Profile"; the header argument is not used.
    	intent.putExtra("btn_back_caption", "Profile");
    	startActivityForResult(intent, RESULT_COMMENTS);
    	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	@Override
    public void likeTaskFinished(Holder holder, Image image) {
        image.isLikedInProcess = false;
        mContent.refresh(image);
    }

	@Override
	public void OnFollowTaskHeaderRefresh(User user) {
		mHeader.refresh(user);
	}

	@Override
	public void OnFollowTaskContentRefresh(User user) {
		mContent.refresh(user);
	}

	@Override
	public void OnFollowTaskStartFollow() {
		mHeader.startFollow();
	}

	@Override
	public void OnFollowTaskShowError(String message) {
		showMessageDialog(message);
	}

	/**
	 * These listener methods are deliberately empty; OnRefreshContent(User) below is the only
	 * refresh variant that acts.
	 */
	@Override
	public void OnLogout() {}

	@Override
	public void OnRefreshContent() {}

	@Override
	public void OnRefreshContent(User user) {
		refresh(user);
	}

	@Override
	public void OnHideLoginOptions() {
	}

	@Override
	public void OnUserProfileBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnUserProfileFollowClick() {
		// Returns without starting a task when no user is loaded in the content fragment or no
		// current user is set; otherwise the current user's isNeedFollow answer for the shown
		// userId is passed to the task.
		User user = mContent.getUser();
        if (user == null || BravaRelApplication.currentUser == null) {
            return;
        }
        boolean isNeedFollow = BravaRelApplication.currentUser.isNeedFollow(user.userId);
        // Each click starts a new task after cancelling the previous one. Only the most recent one
        // is kept for cancellation in onPause.
        if (mFollowTask != null) {
            mFollowTask.cancel(true);
        }
        mFollowTask = new FollowTask(this,this, user, isNeedFollow);
        mFollowTask.execute();
	}

	@Override
	public void OnUserProfileEditClick() {
		Intent intentProfileEdit = new Intent(this,ProfileEditActivity.class);
        // getShownUser() must be non-null here, or this throws.
        intentProfileEdit.putExtra("name", getShownUser().username); // here we put username
        intentProfileEdit.putExtra("btn_back_caption", getShownUser().username);        
        startActivityForResult(intentProfileEdit, RESULT_PROFILE);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void onClick(User user, String string, String flag) {
		if ("users".equals(flag)) {
            // Drops one leading "@" and trims, so "@anna " becomes "anna " after substring(1) and
            // then "anna". These two branches use startActivity, so nothing comes back to
            // onActivityResult; any other flag is ignored.
            string = string.startsWith("@") ? string.substring(1).trim() : string.trim();
            
            Intent intentProfile = new Intent(this,ProfileActivity.class);
            intentProfile.putExtra("name", string);
            // getShownUser() must return a user here, or reading username throws.
            intentProfile.putExtra("btn_back_caption", getShownUser().username);
            startActivity(intentProfile);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }else if ("tags".equals(flag)) {
            Intent intentTag = new Intent(this,TagActivity.class);
            intentTag.putExtra("tag_name", string.trim());
            intentTag.putExtra("btn_back_caption", getShownUser().username);
            startActivity(intentTag);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
	}

	@Override
	public void OnProfileMenuClick(User user) {
		Intent intentProfile = new Intent(this,ProfileMenuActivity.class);
    	intentProfile.putExtra("user", user);
    	startActivityForResult(intentProfile, RESULT_PROFILE_MENU);
    	overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnProfileSendMsgClick(User user) {
		 sendMsg(user);
	}

	@Override
	public void OnProfileLikesClick(User user, String username) {
		Intent likesIntent = new Intent(this, PhotoLikeActivity.class);
        likesIntent.putExtra("btn_back_caption", username); //username
        likesIntent.putExtra("user", user);
        startActivity(likesIntent);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnProfileFollowingClick(User user, String username) {
		Intent followingIntent = new Intent(this, FollowingActivity.class);
		followingIntent.putExtra("btn_back_caption", username);
        followingIntent.putExtra("user", user);
        startActivity(followingIntent);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnProfileFollowersClick(User user, String username) {
		Intent followersIntent = new Intent(this, FollowersActivity.class);
        followersIntent.putExtra("btn_back_caption", username);
        followersIntent.putExtra("user", user);
        startActivity(followersIntent);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnAlbumsClick(User user) {
		Intent intent = new Intent(this, AlbumListActivity.class);
		
        // With a null user the caption falls back to "Profile", and the "user" extra is still put,
        // as null.
        if (user != null) {
            intent.putExtra("btn_back_caption", user.username);
        } else {
            intent.putExtra("btn_back_caption", "Profile");            
        }
        
        intent.putExtra("header_caption", "Albums");
        intent.putExtra("user", user);
        startActivity(intent);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
}
