/*
 * Shows the list of users being followed as a header fragment and a content fragment, both fed
 * this activity's launch intent, and performs follow and unfollow clicks from that list. Each
 * click starts a FollowTask kept in mFollowTasks; onPause cancels every one and onResume starts a
 * new task in place of each cancelled one. A finished task updates
 * BravaRelApplication.currentUser's followingIds or requestedIds according to the server's code
 * and refreshes that user's row. Leaving returns the shown user to the caller in the "user" extra
 * with RESULT_OK.
 */
package com.bravarel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.FollowAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.following.FollowingContentFragment;
import com.bravarel.fragment.following.FollowingHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

public class FollowingActivity extends SuperFragmentActivity implements FollowingHeaderFragment.OnActionFollowingHeaderListener, FollowAdapter.OnActionFollowAdapterListener {

	private static final String TAG = "FollowingActivity";
	/**
	 * Request code for ProfileActivity; the user it returns goes to mContent.refresh.
	 */
	public static final int RESULT_PROFILE = 1;
	private FragmentManager mFragmentManager;
	private FollowingHeaderFragment mHeader;
	private FollowingContentFragment mContent;
	/**
	 * Tasks not yet finished. A task removes itself in onPostExecute, and cancelled tasks stay
	 * here so onResume can run them again.
	 */
	private ArrayList<FollowTask> mFollowTasks = new ArrayList<FollowTask>();
	private InfoDialog mInfoDialog = null;

	public static int ID_HEADER = R.id.incFollowHeader;
	public static int ID_CONTENT = R.id.incFollowContent;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_following);
		mFragmentManager = getSupportFragmentManager();
		mHeader = FollowingHeaderFragment.newInstance();
		mContent = FollowingContentFragment.newInstance(this);
		mHeader.setData(getIntent());
		mContent.setData(getIntent());
		updateFragments();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the fragments only if either one is missing; otherwise those made in onCreate
		// stay.
		if (mHeader == null || mContent == null) {
			mHeader = FollowingHeaderFragment.newInstance();
			mContent = FollowingContentFragment.newInstance(this);
			mHeader.setData(getIntent());
			mContent.setData(getIntent());
			updateFragments();
		} else Log.d(TAG, "Refreshing not needed");
		// Indexed so an entry can be replaced in place. An AsyncTask can execute only once, so a
		// new task with the same user and direction takes the cancelled one's slot.
		for (int i = 0; i < mFollowTasks.size(); i++) {
			FollowTask task = mFollowTasks.get(i);
			if (task.isCancelled()) {
				task = new FollowTask(task.user, task.bFollow);
				mFollowTasks.set(i, task);
				task.execute();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled task never reaches onPostExecute, so currentUser's lists and the list row
		// are left unchanged until onResume sends its request again.
		for (FollowTask task : mFollowTasks)
			task.cancel(true);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RESULT_PROFILE:
				if (resultCode == RESULT_OK && data != null) {
					User user = data.getParcelableExtra("user");
					mContent.refresh(user);
				}
			break;
		}
	}
	
	
	/**
	 * Stores the user the content fragment shows in the launch intent and returns it with
	 * RESULT_OK, through the parent activity when nested.
	 */
	private void setResult(){
		Intent intent = getIntent();
		intent.putExtra("user", getShownUser());
		if (getParent() == null) setResult(RESULT_OK, intent);
		else getParent().setResult(RESULT_OK, intent);
	}
	
	private void returnBackScreen() {
		setResult();
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	private void updateFragments() {
		// replace, not add, so a rebuild from onResume swaps out whatever fragments already fill
		// the containers.
		mFragmentManager.beginTransaction()
			.replace(ID_HEADER, mHeader)
			.replace(ID_CONTENT, mContent)
			.commit();
	}
	
	/**
	 * Android system Back button pressed. 
	 */
	@Override
	public void onBackPressed() {
		returnBackScreen();
	}
	
	
	
	
	private void showMessageDialog (String message) {
		
		 // Only the negative button acts: dismissAllowingStateLoss closes the dialog without
		 // throwing if state is already saved, and the field is cleared.
		 mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
													message,
														getString(R.string.report_close),
													null,
													new InfoDialog.OnDialogClickListener() {
														@Override public void OnCancelClick() {}
														@Override public void OnButtonPositiveClick(String text) {}
														@Override
														public void OnButtonNegativeClick() {
															mInfoDialog.dismissAllowingStateLoss();
															mInfoDialog = null;
														}});
		mInfoDialog.show(getSupportFragmentManager(), "mwssageDialog");
	}
	
	
	
	
	public User getShownUser() {
		return mContent.getUser();
	}

	
	
	
	@Override
	public void OnFollowClick(User user, boolean isFollow) {
		if (user != null) {	
			// Flags the row as in progress until onFollowRequestReady clears it. isFollow true
			// means follow and false means unfollow.
			user.isFollowInProcess = true;
			FollowTask task = new FollowTask(user, isFollow);
			mFollowTasks.add(task);
			task.execute();
		}
	}

	@Override
	public void OnProfileClick(User user) {
		// Opens the profile by username, with the username as its back button caption.
		Intent intent =  new Intent(FollowingActivity.this, ProfileActivity.class);
		intent.putExtra("name", user.username);
		intent.putExtra("btn_back_caption", user.username);
		startActivityForResult(intent, RESULT_PROFILE);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void onFollowRequestReady(User user) {
		user.isFollowInProcess = false;
		mContent.refresh(user);
	}


	@Override
	public void OnBackScreenClick() {
		returnBackScreen();
	}

	
	
	
	
	public class FollowTask extends AsyncTask<Void, String, Integer> implements DialogInterface.OnCancelListener {

		private User user; 
		private boolean bFollow;
		
		public FollowTask(User user, boolean bFollow) {
			this.user = user;
			this.bFollow = bFollow;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Lets a dialog this task listens to cancel it when the dialog is cancelled.
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Exceptions are swallowed and leave result null, which onPostExecute treats as a
			// failed follow.
			Integer result = null;
			try {
				RequestExecuter executer = new RequestExecuter(FollowingActivity.this);
				result = bFollow ? executer.follow(user.userId): executer.unfollow(user.userId);
			} catch (Exception ex) {
			}
			return result;
		}


		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Removed first, so onResume will not send this request again.
			mFollowTasks.remove(this);
			
			// Server codes: 0 adds the user to followingIds, 1 adds it to requestedIds, and 2
			// removes it from both. A null result or any other code shows the error dialog and
			// leaves both lists unchanged.
			if (result == null) {
				showMessageDialog(getString(R.string.error_follow));
			} else if (result == 0) {
				BravaRelApplication.currentUser.followingIds.add(user.userId);
			} else if (result == 1) {
				BravaRelApplication.currentUser.requestedIds.add(user.userId);
			} else if (result == 2) {
				// Only the first match in each list is removed; the break right after remove also
				// stops the loop before it passes the shortened list.
				int size = BravaRelApplication.currentUser.followingIds.size();
				for (int i = 0; i < size; i++)
					if (BravaRelApplication.currentUser.followingIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.followingIds.remove(i);
						break;
					}
				size = BravaRelApplication.currentUser.requestedIds.size();
				for (int i = 0; i < size; i++)
					if (BravaRelApplication.currentUser.requestedIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.requestedIds.remove(i);
						break;
					}
			} else {
				showMessageDialog(getString(R.string.error_follow));
			}
			
			// Runs for every outcome, so the in-progress flag is cleared and the row refreshed
			// even after an error.
			onFollowRequestReady(user);
		}
		
	}

}
