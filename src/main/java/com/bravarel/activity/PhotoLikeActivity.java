/*
 * Shows liked photos in a header fragment and a content fragment, both filled from the launching
 * intent. The activity listens to the header, the photo adapter, like results and clickable text.
 * Profile, share, detail and comment screens are opened for a result with the RESULT_* constants
 * as request codes. onActivityResult switches on that request code to refresh the content fragment
 * or show an error in an InfoDialog. A like marks the image as in progress, refreshes it and runs
 * a LikeImageTask; likeTaskFinished clears the mark and refreshes again. Back and the header's
 * back button return RESULT_OK with the launching intent.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.fragment.photolike.PhotoLikeContentFragment;
import com.bravarel.fragment.photolike.PhotoLikeHeaderFragment;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.task.LikeImageTask;
import com.bravarel.view.InfoDialog;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;

public class PhotoLikeActivity extends SuperFragmentActivity
	implements PhotoLikeHeaderFragment.OnActionPhotoLikeHeaderListener, PhotosAdapter.OnActionPhotoAdapterListener,
		LikeImageCallback, ClickableStringPartListener 
{

	public static int ID_HEADER = R.id.incPhotoLikeHeader;
	
	public static int ID_CONTENT = R.id.incPhotoLikeContent;
	
	/**
	 * These values are request codes, not result codes: they go to startActivityForResult and are
	 * matched against requestCode in onActivityResult.
	 */
	public static final int RESULT_PROFILE_MENU = 501;
	
	public static final int RESULT_PROFILE = 502;
	
	public static final int RESULT_SHARE = 503;
	
	public static final int RESULT_DETAILS = 504;
	
	public static final int RESULT_COMMENTS = 505;
	
	public static final int RESULT_PHOTOLIKE = 506;
	
	private FragmentManager mFragmentManager;
	
	private PhotoLikeHeaderFragment mHeader; 
	
	private PhotoLikeContentFragment mContent;
	
	private InfoDialog mInfoDialog = null;
	
	private static final String TAG = "PhotoLikeActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		TestFlight.passCheckpoint("RUN: " + this.getClass().getName().toString());
		setContentView(R.layout.activity_photo_like);
				
		/* Init fragment manager */
		mFragmentManager = getSupportFragmentManager();
		mHeader = PhotoLikeHeaderFragment.newInstance();
		mContent = PhotoLikeContentFragment.newInstance(this,this);
		// Both fragments get the launching intent before updateFragments attaches them in one
		// transaction.
		mHeader.setData(getIntent());
		mContent.setData(getIntent());
		updateFragments();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if((null == mHeader) || (null == mContent))
		{
			/* Force UI update */
			mHeader = PhotoLikeHeaderFragment.newInstance();
			mContent = PhotoLikeContentFragment.newInstance(this,this);
			updateFragments();
		}
		else
			Log.d(TAG, "Refreshing not needed");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Super is called first; each case then acts only on RESULT_OK with non-null data and
		// ignores any other combination.
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case RESULT_PROFILE_MENU:
			if((RESULT_OK == resultCode) && (null != data))
			{
				// The user extra refreshes the content whether or not an error message came back;
				// the dialog is shown only when a message is present.
				String errMsg = data.getStringExtra("result_profile_menu_message");
				User user = data.getParcelableExtra("user");				
				mContent.refresh(user);
				if(null != errMsg)
					showMessageDialog(errMsg);
			}
			break;
		case RESULT_PROFILE:
			if((RESULT_OK == resultCode) && (null != data))
			{
				try
				{
					// The image refresh and the full refresh sit in one try block, so an exception
					// from either is printed and the rest of the result is dropped.
					Image image = data.getParcelableExtra("image");
					if(null != image)
						mContent.refresh(image);
					if(null != mContent)
						mContent.refresh();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		case RESULT_SHARE:
			if((RESULT_OK == resultCode) && (null != data))
			{
				String errMsg = data.getStringExtra("result_share_error");
				if(null != errMsg)
					showMessageDialog(errMsg);
			}
			break;
		case RESULT_DETAILS:
			if((RESULT_OK == resultCode) && (null != data))
			{
				// Long.MIN_VALUE marks an absent extra; any other value, say 42, is passed to
				// refresh as the id of a deleted photo. A result can carry both a deleted id and
				// an image, and both are applied.
				long id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
				if(Long.MIN_VALUE != id)
					mContent.refresh(id);
				
				Image mImage = data.getParcelableExtra("image");
				if(null != mImage)
					mContent.refresh(mImage);
			}
			break;
		case RESULT_COMMENTS:
			if((RESULT_OK == resultCode) && (null != data))
			{
				try
				{
					Image image = data.getParcelableExtra("image");
					if(null != image)
						mContent.refresh(image);
					if(null != mContent)
						mContent.refresh();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		default:
			break;	
		}				
	}
	
	private void setResult()
	{
		// The result carries the launching intent itself, so the caller gets back the extras it
		// sent; when this activity is embedded in a parent, the result is set on the parent
		// instead.
		Intent intent = getIntent();
		if (getParent() == null) 
		{
		    setResult(RESULT_OK, intent);
		} 
		else 
		{
		    getParent().setResult(RESULT_OK, intent);
		}
	}
	
	private void returnBackScreen()
	{
		setResult();
		finish();
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	private void updateFragments()
	{
		/* Reinit data containers */
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader).replace(ID_CONTENT, mContent).commit();	
	}
	
	@Override
	public void onBackPressed() 
	{
		returnBackScreen();
	}
	
	/******************************************** OnActionPhotoLikeHeaderListener section ********************************************/
	
	@Override
	public void OnPhotoLikeBackClick()
	{
		returnBackScreen();
	}
	
	private void showMessageDialog(final String message) 
	{
		// Only the negative callback acts: it dismisses with state loss allowed and clears
		// mInfoDialog, while the cancel and positive callbacks are empty.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, 
			getString(R.string.report_close), null,
			new InfoDialog.OnDialogClickListener() 
			{
				@Override
				public void OnCancelClick() 
				{	
				}

				@Override
				public void OnButtonPositiveClick(String input) 
				{
				}

				@Override
				public void OnButtonNegativeClick() 
				{
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});
		mInfoDialog.show(getSupportFragmentManager(), "mwssageDialog");
	}
	
	/******************************************** OnActionPhotoAdapterListener section ********************************************/

	
	public User getShownUser()
	{
		return mContent.getUser();
	}
	
	@Override
	public void OnProfileClick(User user, String username)
	{
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("name", username);
		intent.putExtra("btn_back_caption", "Photos I Like");
		startActivityForResult(intent, RESULT_PROFILE);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	@Override
	public void OnShareClick(Image image)
	{	
		Intent intent = new Intent(this, ShareActivity.class);
  		intent.putExtra("image", image);
		startActivityForResult(intent, RESULT_SHARE);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}
	
	@Override
	public void OnDoubleTapImageClick(Image image) 
	{
		// Like image action on double tap
		image.isLikedInProcess = true;
		mContent.refresh(image);
		LikeImageTask mLikeTask = new LikeImageTask(this, null, image,this);
		mLikeTask.execute();
	}

	@Override
	public void OnSingleTapImageClick(User user, String username, Image image,
			ArrayList<Image> images, int position)
	{
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("image", image);
		// The whole list and the tapped position go along with the image, together with the shown
		// user's id.
		intent.putExtra("list", images);
		intent.putExtra("action", 208);
		intent.putExtra("position", position);
		intent.putExtra("userID",user.userId);
		intent.putExtra("btn_back_caption", "Photos I Like");
		startActivityForResult(intent, RESULT_DETAILS);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);	
	}

	@Override
	public void OnLikeImageClick(Image image) 
	{
		// Like image action on like button click
		image.isLikedInProcess = true;
		mContent.refresh(image);
		// Same flow as the double tap, except that this constructor gets an extra true argument.
		LikeImageTask mLikeTask = new LikeImageTask(this, null, image, true,this);
		mLikeTask.execute();
	}
	
	@Override
	public void OnAlbumsClick(User user) 
	{
		
	}
	
	@Override
	public void OnCommentsClick(String username, Image image) 
	{
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("image", image);
		intent.putExtra("btn_back_caption", "Photos I Like");
	    startActivityForResult(intent, RESULT_COMMENTS);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	@Override
	public void likeTaskFinished(Holder holder, Image image) 
	{
		// Clears the in-progress flag that the like actions set, then refreshes the content with
		// the updated image.
		image.isLikedInProcess = false;
		mContent.refresh(image);
	}

	@Override
	public void onClick(User user, String part, String tag) 
	{
		// Text parts tagged "users" open a profile and parts tagged "tags" open TagActivity, both
		// without waiting for a result; any other tag does nothing.
		if("users".equals(tag))
		{
			Intent intent = new Intent(this, ProfileActivity.class);
			// A leading "@" is stripped and the rest trimmed, so "@someone " becomes "someone".
			if(part.startsWith("@"))
				part = part.substring(1);
			intent.putExtra("name", part.trim());
			intent.putExtra("btn_back_caption", "Photo");
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
		else if("tags".equals(tag))
		{
			Intent intent = new Intent(this, TagActivity.class);
			intent.putExtra("tag_name", part.trim());
			intent.putExtra("btn_back_caption", "Photo");
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}
}
