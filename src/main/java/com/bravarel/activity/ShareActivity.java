/*
 * Shows a share screen for one image and carries out the chosen action: Facebook or Twitter
 * sharing, email, copying the link, downloading, reporting or deleting. The image arrives as the
 * "image" Parcelable extra and is kept as a private copy that every action reads, while
 * ShareContentFragment displays it and calls back through OnActionShareContentListener. For
 * Facebook or Twitter, a background task runs at once when the current user already has that
 * account linked. Otherwise a login screen is started for a result, and onActivityResult runs the
 * task with the returned credentials. Nearly every path ends in returnBackScreen, and errors go
 * back to the caller as a "result_share_error" extra on a RESULT_OK result.
 */
package com.bravarel.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.share.ShareContentFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareActivity extends SuperFragmentActivity implements
		ShareContentFragment.OnActionShareContentListener {

	private static final String TAG = "ShareActivity";

	/**
	 * Container view that updateFragments puts the content fragment into.
	 */
	public static int ID_CONTENT = R.id.incShareContent;

	private FragmentManager mFragmentManager;

	/**
	 * A separate instance rebuilt in setImage; every action reads its shortName, id or URLs.
	 */
	private Image mImage;

	private ShareContentFragment mContent;

	/**
	 * Running request tasks are kept here so that onPause can cancel them.
	 */
	private DestroyImageTask mDestroyImageTask;

	private ShareInFbTask mShareInFbTask;
	private ShareInTwTask mShareInTwTask;
	
	/**
	 * Set by the report button and read in onDestroy after finish() to open ReportActivity.
	 * onResume clears it, so a flag left from an earlier visit cannot open the report screen.
	 */
	public boolean mIsReport = false;

	private InfoDialog mInfoDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);

		mFragmentManager = getSupportFragmentManager();

		mContent = ShareContentFragment.newInstance();
		updateFragments();

		// The extra is required, because setImage dereferences it. It has to be in place before
		// onResume, whose refresh() hands mImage to the fragment.
		setImage((Image) getIntent().getParcelableExtra("image"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsReport = false;
		
		// A new fragment is made only when none is held; otherwise the existing one is reused and
		// just refreshed below.
		if (mContent == null) {
			mContent = ShareContentFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}
	
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each running request is cancelled and dropped on pause. Nothing restarts them on resume,
		// so the user has to tap the action again.
		if (mDestroyImageTask != null) {
			mDestroyImageTask.cancel(true);
			mDestroyImageTask = null;
		}
		
		if (mShareInFbTask != null) {
			mShareInFbTask.cancel(true);
			mShareInFbTask = null;
		}
		
		if (mShareInTwTask != null) {
			mShareInTwTask.cancel(true);
			mShareInTwTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Finishing after the report tap leads here: ReportActivity is started from the closing
		// screen with the same image and a slide-in-from-bottom transition.
		if (mIsReport) {
			mIsReport = false;
			Intent reportActivity = new Intent(this,
					ReportActivity.class);
			reportActivity.putExtra("image", mImage);
			startActivity(reportActivity);
			overridePendingTransition(R.animator.slide_in_bottom,
					R.animator.slide_out_top);
		}
		super.onDestroy();
	}

	/**
	 * Shared exit for nearly every action. The animation override must follow finish() to apply to
	 * this screen's close.
	 */
	private void returnBackScreen() {
		finish();
		overridePendingTransition(R.animator.slide_out_bottom,
				R.animator.slide_in_top);
	}

	private void updateFragments() {
		// Uses replace rather than add, so a second call from onResume swaps the fragment instead
		// of stacking another one.
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent)
				.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes RESULT_SHARE_FACEBOOK and RESULT_SHARE_TWITTER match the startActivityForResult
		// calls in the Facebook and Twitter click handlers. A cancelled login or one with no data
		// does nothing, and the screen stays open.
		switch (requestCode) {
		case BravaRelApplication.RESULT_SHARE_FACEBOOK:
			if (resultCode == RESULT_OK && data != null) {
				String token = data.getStringExtra(ShareToFacebookActivity.RESULT_FACEBOOK_TOKEN);
				// ShareToFacebookActivity returns RESULT_OK with a null token when its session had
				// none. That login is cleared so the next attempt starts from a fresh session.
				if (token == null) {
					ShareToFacebookActivity.logout(ShareActivity.this);
					setResultError(getString(R.string.error_auth_not_completed));
					returnBackScreen();
				} else {
					// false makes the task first register the token with the server; the params
					// are (token, shortName), read by index.
					mShareInFbTask = new ShareInFbTask(ShareActivity.this, false);
					mShareInFbTask.execute(token, mImage.shortName);
				}
			}
			break;
		case BravaRelApplication.RESULT_SHARE_TWITTER:
			if (resultCode == RESULT_OK && data != null) {
				String token = data.getStringExtra(ShareToTwitterActivity.RESULT_TWITTER_TOKEN);
				String secret = data.getStringExtra(ShareToTwitterActivity.RESULT_TWITTER_SECRET);
				// Twitter needs both halves of the OAuth access token; missing either is treated
				// as an incomplete login.
				if (token == null || secret == null) {
					setResultError(getString(R.string.error_auth_not_completed));
					returnBackScreen();
				} else {
					// The params are (token, secret, shortName), read as params[0..2] in
					// ShareInTwTask.
					mShareInTwTask = new ShareInTwTask(ShareActivity.this, false);
					mShareInTwTask.execute(token, secret, mImage.shortName);
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	public Image getImage() {
		return mImage;
	}

	/**
	 * Round-trips the image through a Parcel so that mImage is a new instance built by
	 * Image.CREATOR. The data position must be reset to 0 before reading, or createFromParcel
	 * would start after the written bytes. The parcel is recycled once read.
	 */
	public void setImage(Image s) {
		Parcel parcel = Parcel.obtain();
		s.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		mImage = Image.CREATOR.createFromParcel(parcel);
		parcel.recycle();
	}

	public void refresh() {
		// mContent must exist here; onCreate and onResume both set it before this runs.
		mContent.refresh(mImage);
	}

	@Override
	public void OnShareFacebookClick() {
		// With a linked account the server shares directly, so the token slot is null and only
		// params[1] is used. Otherwise the login screen runs first, and the share continues in
		// onActivityResult.
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.hasFacebookAccount) {
			mShareInFbTask = new ShareInFbTask(ShareActivity.this, true);
			mShareInFbTask.execute(null, mImage.shortName);
		} else {
			Intent fbIntent = new Intent(this,
					ShareToFacebookActivity.class);
			startActivityForResult(fbIntent, BravaRelApplication.RESULT_SHARE_FACEBOOK);
		}
	}

	@Override
	public void OnShareTwitterClick() {
		// Same split as Facebook; with a linked account only params[2], the short name, is read.
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.hasTwitterAccount) {
			mShareInTwTask = new ShareInTwTask(ShareActivity.this, true);
			mShareInTwTask.execute(null, null, mImage.shortName);
		} else {
			Intent twIntent = new Intent(this,
					ShareToTwitterActivity.class);
			startActivityForResult(twIntent, BravaRelApplication.RESULT_SHARE_TWITTER);
		}
	}

	@Override
	public void OnShareEmailClick() {
		// The chooser is started and the screen finishes at once, without waiting for the user to
		// pick an app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				mImage.emailSharingSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				mImage.emailSharingBody());
		startActivity(Intent.createChooser(emailIntent, "Share via ..."));
		returnBackScreen();
	}

	@Override
	@SuppressLint("NewApi")
	public void OnShareCopyClick() {
		// Before Honeycomb only the text ClipboardManager exists; later versions use ClipData.
		// Both copy mImage.fullURL().
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mImage.fullURL());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("ImageURL", mImage.fullURL());
			clipboard.setPrimaryClip(clip);
		}
		
		returnBackScreen();
		
		// Uses the application context because the activity is already finishing. The toast is
		// raised by footer_height from the bottom.
		Toast toast = Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT);
		
		toast.setGravity(Gravity.BOTTOM, 0, getResources().getDimensionPixelSize(R.dimen.footer_height));
		toast.show();
	}

	@Override
	public void OnShareReportClick() {
		// Only sets the flag; ReportActivity is opened later from onDestroy.
		mIsReport = true;
		returnBackScreen();
	}

	@Override
	public void OnShareDeleteClick() {
		// Asks for confirmation first, and deletion starts only from the positive button.
		// mInfoDialog is held so the listener can dismiss it; dismissAllowingStateLoss avoids
		// failing if state was already saved.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request,
				"Are you sure?", getString(R.string.profile_cancel),
				getString(R.string.profile_yes),
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnButtonPositiveClick(String result) {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
						mDestroyImageTask = new DestroyImageTask(
								ShareActivity.this);
						mDestroyImageTask.execute();
					}

					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}

					@Override
					public void OnCancelClick() {

					}
					
				});
		mInfoDialog.show(getSupportFragmentManager(), "ShareDelete");
	}

	@Override
	public void OnShareCancelClick() {
		returnBackScreen();
	}

	@Override
	@SuppressLint("NewApi")
	public void OnShareDownloadClick() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// An empty or null URL shows an error toast instead of queuing a download.
		String url = mImage.getMaxSizeUrl();
		
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// The file is saved in the public Downloads folder under the image's download title.
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, mImage.getDownloadFileTitle());
			// API 11 is Honeycomb, the first level with media scanning and the completion
			// notification. Older versions can only show a notification while the download runs.
			if (sdk >= 11) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			} else {
				request.setShowRunningNotification(true);
			}
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			dm.enqueue(request);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.share_download_error), Toast.LENGTH_LONG).show();
		}
		
		// Reached on both branches, so the screen closes whether or not a download was queued.
		// DownloadManager carries on after the activity ends.
		returnBackScreen();
	}

	/**
	 * Task to delete an image
	 */
	public class DestroyImageTask extends AbstractRequestTask {

		public DestroyImageTask(FragmentActivity activity) {
			super(activity);
		}

		@Override
		public void OnRequest(String[] params) {
			// Deletes by the image's short name, and the raw reply is stored in mResponse for the
			// base class.
			publishProgress("Deleting...");

			RequestExecuter executer;
			executer = new RequestExecuter(getActivity());
			mResponse = executer
					.deleteImage(ShareActivity.this.mImage.shortName);
		}

		@Override
		public void OnRequestSuccess(String result) {
			// Puts the deleted image's id on this activity's intent as "photo_deleted_success" and
			// returns it as the result, so the caller can drop that image. When this screen is
			// hosted by a parent activity, the parent's result is set instead.
			Intent intent = ShareActivity.this.getIntent();
			intent.putExtra("photo_deleted_success",
					ShareActivity.this.mImage.id);

			if (ShareActivity.this.getParent() == null) {
				ShareActivity.this.setResult(RESULT_OK, intent);
			} else {
				ShareActivity.this.getParent()
						.setResult(RESULT_OK, intent);
			}

			ShareActivity.this.finish();
			ShareActivity.this.overridePendingTransition(
					R.animator.slide_out_bottom, R.animator.slide_in_top);
		}

		@Override
		public void OnRequestError(String result) {
			// A server-supplied message is used first, otherwise a generic one. Both go through
			// setResultError, which also closes the screen.
			if (mErrorMessage != null) {
				ShareActivity.this.setResultError(mErrorMessage);
			} else {
				ShareActivity.this
						.setResultError(ShareActivity.this
								.getString(R.string.error_request_not_completed));
			}
		}

		@Override
		public void OnRequestException(String result) {
			if (mErrorMessage != null) {
				ShareActivity.this.setResultError(mErrorMessage);
			} else {
				ShareActivity.this.setResultError(ShareActivity.this
						.getString(R.string.error_occurred));
			}
		}
	}
	
	/**
	 * Task for using to share in Facebook
	 */
	public class ShareInFbTask extends AbstractRequestTask {
		
		/**
		 * True when the account is already linked on the server, so no token exchange is needed
		 * before sharing.
		 */
		private boolean mHasAccount;

		public ShareInFbTask(FragmentActivity activity, boolean hasAccount) {
			super(activity);
			mHasAccount = hasAccount;
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Sharing...");

			// Linked path: only params[1] is used, and any exception becomes RESULT_TASK_EXCEPTION
			// with a generic message.
			if (mHasAccount) {
				try {
					RequestExecuter executer = new RequestExecuter(getActivity());
					mResponse = executer.shareInFacebook(params[1]);
				} catch(Exception e) {
					e.printStackTrace();
					mErrorMessage = getString(R.string.error_occurred);
					mResult = RESULT_TASK_EXCEPTION;
				}
				
			} else {
				// Unlinked path: sends the Facebook token in params[0] to the server, and shares
				// only if its JSON reply has status "success". mResponse is then overwritten by
				// the share reply.
				RequestExecuter tokenExecuter = new RequestExecuter(getActivity());
				mResponse = tokenExecuter.sendWithFbToken(params[0]);
				try {
					// A reply that is not JSON or has no "status" throws and ends in the catch
					// below.
					JSONObject json = new JSONObject(mResponse);

					if (json.getString("status").equals(
							"success")) {
						RequestExecuter executer = new RequestExecuter(getActivity());
						mResponse = executer.shareInFacebook(params[1]);
					} else {
						// A failure reply without an "errors" array makes getJSONArray throw,
						// which is also handled as an exception below. With errors present, the
						// first one becomes the message.
						JSONArray errors = json
								.getJSONArray("errors");
						if (errors != null && errors.length() > 0) {
							mErrorMessage = errors.getString(0);
						}
						mResult = RESULT_TASK_ERROR;
					}
				} catch(Exception e) {
					e.printStackTrace();
					mErrorMessage = getString(R.string.error_occurred);
					mResult = RESULT_TASK_EXCEPTION;
				}
			}
		}

		@Override
		public void OnRequestSuccess(String result) {
			ShareActivity.this.returnBackScreen();
		}

		@Override
		public void OnRequestError(String result) {
			// A failed share logs out of Facebook, so the next attempt goes through login again
			// instead of reusing the same token.
			ShareToFacebookActivity.logout(mActivity);
			ShareActivity.this.setResultError(mErrorMessage);
			ShareActivity.this.returnBackScreen();
		}

		@Override
		public void OnRequestException(String result) {
			ShareToFacebookActivity.logout(mActivity);
			ShareActivity.this.setResultError(mErrorMessage);
			ShareActivity.this.returnBackScreen();
		}

	}
	
	/**
	 * Task for using to share in twitter
	 */
	public class ShareInTwTask extends AbstractRequestTask {
		
		/**
		 * True when Twitter is already linked on the server, so the token and secret slots are
		 * unused.
		 */
		private boolean mHasAccount;

		public ShareInTwTask(FragmentActivity activity, boolean hasAccount) {
			super(activity);
			mHasAccount = hasAccount;
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress("Sharing...");

			if (mHasAccount) {
				try {
					RequestExecuter executer = new RequestExecuter(getActivity());
					mResponse = executer.shareInTwitter(params[2]);
				} catch(Exception e) {
					e.printStackTrace();
					mErrorMessage = getString(R.string.error_occurred);
					mResult = RESULT_TASK_EXCEPTION;
				}
				
			} else {
				// Unlinked path: the token params[0] and secret params[1] are sent first, and
				// params[2] is shared only on a "success" status. Error handling matches the
				// Facebook task.
				RequestExecuter tokenExecuter = new RequestExecuter(getActivity());
				mResponse = tokenExecuter.sendWithTwitterTokenKey(params[0], params[1]);
				try {
					JSONObject json = new JSONObject(mResponse);

					if (json.getString("status").equals(
							"success")) {
						RequestExecuter executer = new RequestExecuter(getActivity());
						mResponse = executer.shareInTwitter(params[2]);
					} else {
						JSONArray errors = json
								.getJSONArray("errors");
						if (errors != null && errors.length() > 0) {
							mErrorMessage = errors.getString(0);
						}
						mResult = RESULT_TASK_ERROR;
					}
				} catch(Exception e) {
					e.printStackTrace();
					mErrorMessage = getString(R.string.error_occurred);
					mResult = RESULT_TASK_EXCEPTION;
				}
			}
		}

		@Override
		public void OnRequestSuccess(String result) {
			ShareActivity.this.returnBackScreen();
		}

		@Override
		public void OnRequestError(String result) {
			// Unlike the Facebook task, no stored login is cleared on failure.
			ShareActivity.this.setResultError(mErrorMessage);
			ShareActivity.this.returnBackScreen();
		}

		@Override
		public void OnRequestException(String result) {
			ShareActivity.this.setResultError(mErrorMessage);
			ShareActivity.this.returnBackScreen();
		}

	}
	
	/**
	 * Returns the error as RESULT_OK with a "result_share_error" extra on this activity's own
	 * intent, so callers must check for the extra rather than the result code. It then closes the
	 * screen.
	 */
	private void setResultError(String error) {
		Intent intent = getIntent();
        intent.putExtra("result_share_error", error);

        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        returnBackScreen();
	}
	
}
