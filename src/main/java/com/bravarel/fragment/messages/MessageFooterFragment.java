/*
 * Shows the message input field with the current user's avatar and hands each sent message to
 * WebSocketService through a service intent. setData supplies the conversation, the recipient id
 * and whether to open the keyboard, and must run before onCreateView for the keyboard flag to
 * apply. Sending starts from the keyboard's send action: the field is cleared, the intent is built
 * and started, and the keyboard is hidden.
 */
package com.bravarel.fragment.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Conversation;
import com.bravarel.services.WebSocketService;

/**
 * This fragment shows the message input field.
 * 
 */
public class MessageFooterFragment extends Fragment {

	private Conversation mConversation;
	/**
	 * -1 when the intent has no recipient_id extra.
	 */
	private int mRecipientId;
	private String mUserProfileAvatar;
	private String mMessage;

	private ImageView mAvatarImage = null;
	private EditText mTextEdit = null;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private boolean mShowKeyboard;

	/**
	 * This function creates the fragment instance
	 * 
	 * @return The fragment instance.
	 */
	public static final MessageFooterFragment newInstance() {
		MessageFooterFragment f = new MessageFooterFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Avatars are drawn with rounded corners of radius 6 and cached in memory and on disc, and
		// the view is cleared before each load so a reused view shows no old image.
		mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(
				true).cacheInMemory(true).cacheOnDisc(true).displayer(
				new RoundedBitmapDisplayer(6)).build();
		mImageLoader = BravaRelApplication.imageLoader;

		// Without a current user or profile, the avatar URL stays null and no image is loaded.
		if (BravaRelApplication.currentUser != null
				&& BravaRelApplication.currentUser.profile != null) {
			mUserProfileAvatar = BravaRelApplication.currentUser.profile.avatarURL;
		}
	}

	public void setData(Intent intent) {
		mConversation = intent.getParcelableExtra("conversation");
		mRecipientId = intent.getIntExtra("recipient_id", -1);
		mShowKeyboard = intent.getBooleanExtra("show_keyboard", false);
	}

	/**
	 * Gives the field focus and the keyboard as a real tap would: after 100 ms a synthetic down
	 * and up touch at 0,0 is dispatched to it. The Handler is made on the calling thread, which
	 * needs a looper.
	 */
	public static void setKeyboardFocus(final EditText primaryTextField) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_footer_message, container,
				false);

		mAvatarImage = (ImageView) view.findViewById(R.id.author_thumb);

		mTextEdit = (EditText) view.findViewById(R.id.editMessage);

		mTextEdit.setCursorVisible(true);
		mTextEdit.setFocusable(true);
		mTextEdit.setFocusableInTouchMode(true);

		if (mShowKeyboard)
			setKeyboardFocus(mTextEdit);

		mTextEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							sendMessage();
							handled = true;
						}

						return handled;
					}
				});

		// The delayed tap from setKeyboardFocus runs after this, so focus comes back only when the
		// keyboard was asked for.
		mTextEdit.clearFocus();

		if (mUserProfileAvatar != null) {
			mImageLoader.displayImage(mUserProfileAvatar, mAvatarImage,
					mOptions);
		}

		return view;
	}

	/**
	 * Needs the view created, since mTextEdit is not null-checked; onPause calls it.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);

	}

	public void showSoftKeyboard() {
		if (mTextEdit != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.showSoftInput(mTextEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

		hideSoftKeyboard();
	}

	/**
	 * Blank or whitespace-only text is only cleared, never sent; otherwise the text is sent
	 * untrimmed.
	 */
	public void sendMessage() {
		try {

			if (!mTextEdit.getText().toString().trim().isEmpty()) {
				mMessage = mTextEdit.getText().toString();

				if (mTextEdit.length() > 0) {
					TextKeyListener.clear(mTextEdit.getText());
				}

				// Create service intent
				Intent msgIntent = new Intent(getActivity(),
						WebSocketService.class);

				msgIntent.putExtra("Messages_New_Message", true);

				msgIntent.putExtra("Messages_Body", mMessage);

				msgIntent.putExtra("Messages_Recipient_Id", mRecipientId);

				if (mConversation != null) {
					msgIntent.putExtra("Messages_Conversation_Id",
							mConversation.id);
					msgIntent.putExtra("Messages_Conversation_Guid",
							mConversation.guid);
				}

				// A negative conversation id adds the flag that marks a new conversation.
				if (mConversation != null && mConversation.id < 0) {
					msgIntent.putExtra("Messages_New_Conversation", true);
				}

				// Send message via websockets
				getActivity().startService(msgIntent);
			} else {

				if (mTextEdit != null && mTextEdit.length() > 0) {
					TextKeyListener.clear(mTextEdit.getText());
				}
			}

		} catch (Exception e) {
			// Any failure is only printed, and the keyboard is still hidden below.
			e.printStackTrace();
		}

		hideSoftKeyboard();
		// Cleared so a rebuilt view does not open the keyboard again.
		mShowKeyboard = false;

	}
}
