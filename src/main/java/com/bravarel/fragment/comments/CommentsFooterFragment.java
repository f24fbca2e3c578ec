/*
 * Shows the user's avatar and a comment field. Pressing the keyboard's send action posts the text
 * through SendCommentTask. onCreate reads the avatar URL from the application's current user.
 * onResume takes the image from CommentsActivity, and its shortName is where the comment is sent.
 * On success the new comment is placed into the image's short preview list and handed to the
 * activity's refreshUI. On error or exception the typed text is put back. onPause hides the
 * keyboard and cancels a pending send.
 */
package com.bravarel.fragment.comments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravarel.activity.CommentsActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Image;
import com.bravarel.task.AbstractRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFooterFragment extends Fragment {

	private ImageView mAvatarImage = null;
	private EditText mTextEdit = null;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private String mUserProfileAvatar;
	private String mMessage;
	private Image mImage;
	private SendCommentTask mSendCommentTask;

	public static final CommentsFooterFragment newInstance() {
		CommentsFooterFragment fragment = new CommentsFooterFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The avatar is cached in memory and on disc, and the view is reset before each load so a
		// stale image never shows.
		mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).build();
		mImageLoader = BravaRelApplication.imageLoader;
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.profile != null) {
			mUserProfileAvatar = BravaRelApplication.currentUser.profile.avatarURL;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_footer_comments, container,
				false);

		mAvatarImage = (ImageView) view.findViewById(R.id.author_thumb);
		mTextEdit = (EditText) view.findViewById(R.id.edit_comments);
		
		mTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEND) {

					// With empty text no request is made, but the keyboard is still hidden and the
					// action is reported as handled.
					if (!mTextEdit.getText().toString().isEmpty()) {
						// The text is kept in mMessage before the field is cleared, because the
						// task and restoreMessage both read it after the field is already empty.
						mMessage = mTextEdit.getText().toString();
						
						if (mTextEdit.length() > 0) {
							TextKeyListener.clear(mTextEdit.getText());
						}
						mSendCommentTask = new SendCommentTask(getActivity());
						mSendCommentTask.execute();								
					}
					hideSoftKeyboard();

					handled = true;
				}     
				return handled;
			}
		});

		if (mUserProfileAvatar != null)
			mImageLoader.displayImage(mUserProfileAvatar, mAvatarImage, mOptions);

		return view;
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
	}
	
	public void showSoftKeybord() {
		if (mTextEdit != null)
			mTextEdit.requestFocus();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mImage = ((CommentsActivity)getActivity()).getImage();
		
		hideSoftKeyboard();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		hideSoftKeyboard();
		
		if (mSendCommentTask != null) {
			mSendCommentTask.cancel(true);
			mSendCommentTask = null;
		}
	}
	
	public class SendCommentTask extends AbstractRequestTask {
		
		public SendCommentTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String text[]) {
			publishProgress("Sending...");
			RequestExecuter executer = new RequestExecuter(this.getActivity());
			mResponse = executer.sendNewComment(mImage.shortName, mMessage);
		}

		@Override
		public void OnRequestSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				Comment newComment = new Comment(json.getJSONObject("comment"));
				// The preview list never grows past two comments here. For example, [a] becomes
				// [new, a], and [a, b] drops b to become [new, a].
				if (mImage.comments != null) {
					int count = mImage.comments.size();
					if (count == 0) {
						mImage.comments.add(newComment);
					} else
					if (count == 2) {
						mImage.comments.remove(count - 1);
						mImage.comments.add(0, newComment);
					} else
						mImage.comments.add(0, newComment);
				}
				CommentsActivity activity = (CommentsActivity)getActivity(); 
				activity.refreshUI(mImage, newComment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void OnRequestError(String result) {
			restoreMessage();
		}
	
		@Override
		public void OnRequestException(String result) {
			restoreMessage();
		}

		private void restoreMessage() {
			// The text is restored only while the field is still empty, so anything typed since
			// the send is not overwritten.
			if (mTextEdit != null && mTextEdit.length() == 0 && mMessage != null) {
				mTextEdit.setText(mMessage);
				mTextEdit.setSelection(mTextEdit.length());
			}
		}
	}

}
