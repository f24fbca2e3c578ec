/*
 * Shows the comments for one image in header, content and footer fragments. The activity keeps its
 * own Image, read from the launching intent's "image" extra unless setImage has already stored a
 * copy. The refreshUI methods let other code replace that copy and refresh the content fragment's
 * list. On Back or a photo click, the image goes through the content fragment's refreshComments
 * and is returned under "image" with RESULT_OK.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.comments.CommentsContentFragment;
import com.bravarel.fragment.comments.CommentsFooterFragment;
import com.bravarel.fragment.comments.CommentsHeaderFragment;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Image;

public class CommentsActivity extends SuperFragmentActivity implements
		CommentsHeaderFragment.OnActionCommentsHeaderListener {

	private static final String TAG = "CommentsActivity";
	public static int ID_HEADER = R.id.incCommentsHeader;
	public static int ID_CONTENT = R.id.incCommentsContent;
	public static int ID_FOOTER = R.id.incCommentsFooter;
	private CommentsHeaderFragment mHeader;
	private CommentsContentFragment mContent;
	private CommentsFooterFragment mFooter;
	private FragmentManager mFragmentManager;
	/**
	 * The activity's own copy of the image being commented on, and the object returned to the
	 * caller.
	 */
	private Image mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);

		mFragmentManager = getSupportFragmentManager();
		mHeader = CommentsHeaderFragment.newInstance();
		mContent = CommentsContentFragment.newInstance();
		mFooter = CommentsFooterFragment.newInstance();
		updateFragments();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The fragments are set in onCreate, so this rebuild runs only if one of the fields has
		// become null.
		if (mHeader == null || mContent == null || mFooter == null) {
			mHeader = CommentsHeaderFragment.newInstance();
			mContent = CommentsContentFragment.newInstance();
			mFooter = CommentsFooterFragment.newInstance();
			updateFragments();
		} else {
			Log.d(TAG, "Refreshing not needed");
		}

		// mImage is loaded from the launching intent only while no copy has been set through
		// setImage.
		if (mImage == null) {
			mImage = getIntent().getParcelableExtra("image");
		}
	}

	/**
	 * Stores a copy of newImage, then hands the new comment to the content fragment; the overload
	 * below refreshes by comment id.
	 */
	public void refreshUI(Image newImage, Comment newComment) {
		setImage(newImage);
		mContent.refresh(newComment);
	}

	public void refreshUI(Image newImage, int commentId) {
		setImage(newImage);
		mContent.refresh(commentId);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void returnBackScreen() {

		Intent resultIntent = new Intent();
		// mImage goes to the content fragment before it is put in the result, so any change that
		// call makes to it is returned to the caller.
		mContent.refreshComments(mImage);
		resultIntent.putExtra("image", mImage);
		setResult(Activity.RESULT_OK, resultIntent);

		finish();
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	/** Get new fragmets and show them */
	private void updateFragments() {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ID_HEADER, mHeader);
		ft.replace(ID_CONTENT, mContent);
		ft.replace(ID_FOOTER, mFooter);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	/**
	 * Copies image by writing it to a Parcel and reading it back, so later changes to the caller's
	 * object do not reach mImage. The data position must be reset to 0 before reading, and image
	 * must be non-null.
	 */
	public void setImage(Image image) {

		Parcel tmpParcel = Parcel.obtain();
		image.writeToParcel(tmpParcel, 0);
		tmpParcel.setDataPosition(0);
		mImage = Image.CREATOR.createFromParcel(tmpParcel);
		tmpParcel.recycle();
	}

	/**
	 * Before onResume reads the intent, and with no setImage call, this returns null.
	 */
	public Image getImage() {
		return mImage;
	}

	@Override
	public void OnPhotoClick() {
		returnBackScreen();		
	}
}
