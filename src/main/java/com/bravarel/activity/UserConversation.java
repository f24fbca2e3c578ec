/*
 * Shows one chat conversation as an activity made of header, content and footer fragments, and
 * keeps WebSocketService attached to that conversation while the screen is visible. The
 * conversation arrives either as a parcelable extra or is fetched by id through
 * LoadConversationTask, after which init() builds the fragments and asks the service to connect.
 * Between onResume and onPause a broadcast receiver feeds incoming messages into the content
 * fragment, or resends a message over HTTP through SendMessageTask when the broadcast flags a
 * socket error. Leaving through back or clear chat writes the updated conversation into the result
 * intent and returns to the Conversations screen.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravarel.adapter.MessageAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.messages.MessageContentFragment;
import com.bravarel.fragment.messages.MessageFooterFragment;
import com.bravarel.fragment.messages.MessageHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.Message;
import com.bravarel.services.WebSocketService;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConversation extends SuperFragmentActivity implements
		MessageHeaderFragment.OnActionMessageHeaderListener, MessageAdapter.OnActionMessageAdapterListener

{
	private static final String TAG = "UserConversation";

	/**
	 * Container view ids in activity_user_conversation that updateFragments fills with the header,
	 * content and footer fragments.
	 */
	public static int ID_HEADER = R.id.incMessageHeader;
	public static int ID_CONTENT = R.id.incMessageContent;
	public static int ID_FOOTER = R.id.incMessageFooter;

	private Conversation mConversation;
	/**
	 * Holds the "conversation_id" extra, or -1 when it is absent; it is only used when no
	 * parcelable conversation was passed, and onResume loads it only when it is greater than 0.
	 */
	private int mConversationtId;

	private MessageHeaderFragment mHeader;
	private MessageContentFragment mContent;
	private MessageFooterFragment mFooter;
	private FragmentManager mFragmentManager;
	private InfoDialog mInfoDialog;
	private DeleteMessageTask mDeleteMessageTask;
	private LoadConversationTask mLoadConversationTask;
	private InfoDialog mResultDialog = null;
	private IntentFilter gcmFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_conversation);
		mFragmentManager = getSupportFragmentManager();

		// These are the three actions gcmReceiver handles; the receiver is registered in onResume
		// and unregistered in onPause, so broadcasts sent while paused are not seen here.
		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
		gcmFilter.addAction("GCM_ADD_ACTION");
		gcmFilter.addAction("CONNECTING_ERROR");

		mConversationtId = getIntent().getIntExtra("conversation_id", -1);

		mConversation = getIntent().getParcelableExtra("conversation");

		// When the conversation is null, onResume decides whether to load it by id or finish.
		if (mConversation != null)
		{
			init();
		}
	}

	private void init()
	{

		// On first launch both onCreate and onResume call init, so this check keeps the fragments
		// from being built twice, while the connect intent below is still sent on each call.
		if (mHeader == null || mContent == null || mFooter == null)
		{
			mHeader = MessageHeaderFragment.newInstance();
			mContent = MessageContentFragment.newInstance(this);
			mFooter = MessageFooterFragment.newInstance();

			// The fragments read their data from the activity's intent, which is why
			// LoadConversationTask fills the intent extras before it calls init.
			mHeader.setData(getIntent());
			mContent.setData(getIntent());
			mFooter.setData(getIntent());

			updateFragments();
		}

		// Asks the service to join this conversation by id and guid; mConversation must be
		// non-null here.
		Intent msgIntent = new Intent(this, WebSocketService.class);
		msgIntent.putExtra("Messages_Connect_To_Conversation", true);
		msgIntent.putExtra("Messages_Conversation_Id", mConversation.id);
		msgIntent.putExtra("Messages_Conversation_Guid",
				mConversation.guid);
		this.startService(msgIntent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Kept false while this screen is in the foreground; onPause sets it back to true.
		BravaRelApplication.isChatClosed = false;

		if (mConversation != null)
		{
			init();
		} else if (mConversationtId > 0)
		{
			mLoadConversationTask = new LoadConversationTask(this);
			mLoadConversationTask.execute(String.valueOf(mConversationtId));
		} else
		{
			// Neither a conversation nor a positive id was supplied, so there is nothing to show.
			finish();
		}

		UserConversation.this.registerReceiver(gcmReceiver, gcmFilter);

		// mContent stays null until init has run, for example while LoadConversationTask is still
		// pending.
		if (mContent != null)
		{
			mContent.refresh();
		}
	}

	@Override
	protected void onPause()
	{
		BravaRelApplication.isChatClosed = true;
		// Must pair with the registerReceiver call in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		UserConversation.this.unregisterReceiver(gcmReceiver);
		// Tell the service to close the conversation

		Intent msgIntent = new Intent(
				BravaRelApplication.getContext(), WebSocketService.class);
		msgIntent.putExtra("Messages_Close_Conversation", true);
		this.startService(msgIntent);
		super.onPause();

		// Pending requests are cancelled and dropped; if the conversation is still missing, the
		// next onResume starts a fresh load.
		if (mDeleteMessageTask != null)
		{
			mDeleteMessageTask.cancel(true);
			mDeleteMessageTask = null;
		}

		if (mLoadConversationTask != null)
		{
			mLoadConversationTask.cancel(true);
			mLoadConversationTask = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before leaving, clears the unread count on the current user's side. If the current user is
	 * the sender, senderUnreadCount becomes 0; otherwise, including when no current user is set,
	 * recipientUnreadCount does.
	 */
	private void setResult()
	{
		if (mConversation != null)
		{
			if (BravaRelApplication.currentUser != null
					&& mConversation.senderId == BravaRelApplication.currentUser.userId)
			{
				mConversation.senderUnreadCount = 0;
			} else
			{
				mConversation.recipientUnreadCount = 0;
			}

			if (mContent != null)
			{
				Message message = mContent.getLastMessage();

				if (message != null)
				{
					// Copies the content fragment's last message through a Parcel round trip, so
					// the conversation gets its own Message instance.
					Parcel p = Parcel.obtain();
					message.writeToParcel(p, 0);
					// Writing leaves the position at the end of the data, so it must be rewound
					// before createFromParcel can read the message back.
					p.setDataPosition(0);
					mConversation.lastMessage = Message.CREATOR
							.createFromParcel(p);
					p.recycle();
				}
			}
		}

		// The result carries the activity's own launch intent with the updated conversation; when
		// the activity is hosted in a parent, the parent's result is set instead.
		Intent intent = getIntent();
		intent.putExtra("conversation", mConversation);

		if (getParent() == null)
		{
			setResult(Activity.RESULT_OK, intent);
		} else
		{
			getParent().setResult(Activity.RESULT_OK, intent);
		}
	}

	private void returnBackScreen(int conversattionId)
	{
		Intent msgIntent = new Intent(
				BravaRelApplication.getContext(), WebSocketService.class);
		msgIntent.putExtra("Messages_Close_Conversation", true);
		this.startService(msgIntent);
		setResult();
		finish();

		Intent accountIntent = new Intent(this, Conversations.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing Conversations instance forward instead of
		// stacking a new one.
		accountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		accountIntent.putExtra("header_caption", "Inbox");

		// Back navigation passes -1 and leaves the global id unchanged. Clear chat passes the real
		// id, so for conversation 42 BravaRelApplication.conversationId becomes 42 for the
		// Conversations screen to pick up.
		if (conversattionId >= 0)
		{
			BravaRelApplication.conversationId = conversattionId;
		}

		accountIntent.putExtra("btn_back_caption", "Profile");
		startActivity(accountIntent);
		overridePendingTransition(R.animator.slide_out_right,
				R.animator.slide_in_left);
	}

	private void updateFragments()
	{
		// All three containers are replaced in one transaction; this is only reached from init
		// when the fragments have just been created.
		mFragmentManager.beginTransaction().replace(ID_HEADER, mHeader)
				.replace(ID_CONTENT, mContent).replace(ID_FOOTER, mFooter)
				.commit();
	}

	@Override
	public void onBackPressed()
	{
		returnBackScreen(-1);
	}

	@Override
	public void OnBackScreenClick()
	{
		returnBackScreen(-1);
	}

	@Override
	public void OnClearChatClick()
	{
		// A confirmation dialog: the negative button only dismisses it, while the positive button
		// leaves the screen and passes the conversation id back through returnBackScreen.
		mInfoDialog = InfoDialog
				.newInstance(
						R.layout.dialog_request,
						"Are you sure you want to delete this chat history?",
						getString(R.string.profile_cancel),
						getString(R.string.profile_yes),
						new InfoDialog.OnDialogClickListener()
						{

							@Override
							public void OnButtonNegativeClick()
							{
								mInfoDialog.dismissAllowingStateLoss();
								mInfoDialog = null;
							}

							@Override
							public void OnButtonPositiveClick(String result)
							{
								mInfoDialog.dismissAllowingStateLoss();
								mInfoDialog = null;
								returnBackScreen(mConversation.id);
							}

							@Override
							public void OnCancelClick()
							{
							}
						});

		mInfoDialog.show(getSupportFragmentManager(), "Logout");

	}

	@Override
	public void OnMessageRemoveClick(Message message)
	{
		if (mConversation != null && message != null)
		{
			// The task takes String parameters, so both ids are converted to text here and parsed
			// back in OnRequest.
			mDeleteMessageTask = new DeleteMessageTask(this);
			mDeleteMessageTask.execute(String.valueOf(mConversation.id),
					String.valueOf(message.id));
		}
	}

	@Override
	public void OnMessageItemClick(Message message)
	{

	}

	public class DeleteMessageTask extends AbstractRequestTask
	{

		private int mConversationId;
		private int mMessageId;

		public DeleteMessageTask(FragmentActivity mActivity)
		{
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params)
		{

			publishProgress("Deleting...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			// Both ids start at -1 and stay -1 when their parameter is empty; a non-numeric
			// parameter makes Integer.valueOf throw NumberFormatException.
			mMessageId = -1;
			mConversationId = -1;

			if (!TextUtils.isEmpty(params[0]))
			{
				mConversationId = Integer.valueOf(params[0]);
			}

			if (!TextUtils.isEmpty(params[1]))
			{
				mMessageId = Integer.valueOf(params[1]);
			}

			mResponse = executer.deleteMessage(mConversationId, mMessageId);
		}

		@Override
		public void OnRequestSuccess(String response)
		{
			try
			{
				if (mContent != null)
				{
					// The deleted message's id is handed to the content fragment; any exception it
					// throws is only printed.
					mContent.refresh(mMessageId);
				}
			} catch (Exception exception)
			{
				exception.printStackTrace();
			}

		}

		@Override
		public void OnRequestError(String response)
		{
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response)
		{
			showErrorDialog(mErrorMessage);
		}

	}

	public class LoadConversationTask extends AbstractRequestTask
	{

		private int mConversationId;

		public LoadConversationTask(FragmentActivity mActivity)
		{
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params)
		{

			publishProgress("Loading...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			mConversationId = -1;

			if (!TextUtils.isEmpty(params[0]))
			{
				mConversationId = Integer.valueOf(params[0]);
			}

			mResponse = executer.loadConversation(mConversationId);
		}

		@Override
		public void OnRequestSuccess(String response)
		{
			try
			{
				// If parsing fails or the "conversation" key is missing, mConversation keeps its
				// previous value, which is null on this path. The next block then throws on
				// companionProfile, and its catch finishes the screen and opens MainActivity.
				final JSONObject json = new JSONObject(response);

				if (json.has("conversation"))
				{
					mConversation = new Conversation(
							json.getJSONObject("conversation"));
				}
			} catch (JSONException exception)
			{
				exception.printStackTrace();
			}

			try
			{
				// The intent extras are filled before init, because init builds the fragments and
				// each one reads its data from getIntent().
				getIntent().putExtra("header_caption",
						mConversation.companionProfile.username);
				getIntent().putExtra("btn_back_caption", "Inbox");
				getIntent().putExtra("recipient_id",
						mConversation.companionProfile.userId);
				getIntent().putExtra("conversation", mConversation);
				getIntent().putExtra("show_keyboard", false);
				init();
			} catch (Exception exception)
			{
				exception.printStackTrace();
				finish();

				Intent accountIntent = new Intent(UserConversation.this,
						MainActivity.class);
				startActivity(accountIntent);
				overridePendingTransition(R.animator.slide_in_right,
						R.animator.slide_out_left);

			}

		}

		@Override
		public void OnRequestError(String response)
		{
			showErrorDialog(mErrorMessage);

		}

		@Override
		public void OnRequestException(String response)
		{
			showErrorDialog(mErrorMessage);

		}

	}

	/**
	 * Shows a dialog with a single close button; closing it finishes this screen and opens
	 * MainActivity. All three tasks call it with mErrorMessage on error or exception.
	 */
	private void showErrorDialog(final String message)
	{
		mResultDialog = InfoDialog
				.newInstance(R.layout.dialog_info, message,
						getString(R.string.report_close), null,
						new InfoDialog.OnDialogClickListener()
						{

							@Override
							public void OnButtonNegativeClick()
							{
								mResultDialog.dismiss();
								mResultDialog = null;
								finish();

								Intent accountIntent = new Intent(
										UserConversation.this,
										MainActivity.class);
								startActivity(accountIntent);
								overridePendingTransition(
										R.animator.slide_in_right,
										R.animator.slide_out_left);
							}

							@Override
							public void OnButtonPositiveClick(String result)
							{
							}

							@Override
							public void OnCancelClick()
							{

							}
						});
		mResultDialog.show(getSupportFragmentManager(), "errorDialog");
	}

	private BroadcastReceiver gcmReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				if ((intent.getAction().equals("GCM_ADD_ACTION") || intent
						.getAction().equals("GCM_RECEIVED_ACTION")))
				{

					final Message message = intent
							.getParcelableExtra("message");
					// Defaults to false when the extra is absent, so a normal broadcast displays
					// the message directly.
					final Boolean wasError = intent.getBooleanExtra("socketError",false);
					if (mContent != null && message != null && !wasError)
					{
						mContent.refresh(message);
					}
					
					
					// A message flagged with a socket error is not shown here; it is resent
					// through SendMessageTask, and its success handler displays it.
					if (wasError){
						SendMessageTask mSendTask = new SendMessageTask(
								UserConversation.this, message);
						mSendTask.execute();
					}
				} else if (intent.getAction().equals("CONNECTING_ERROR"))
				{
					Toast.makeText(
							UserConversation.this,
							"We are experiencing issues with updating the list of messages",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Posts a message body to its conversation over HTTP, used when sending over the socket
	 * failed.
	 */
	public class SendMessageTask extends AbstractRequestTask
	{

		private Message message;

		public SendMessageTask(FragmentActivity mActivity, Message message)
		{
			super(mActivity);
			this.message = message;
		}

		@Override
		public void OnRequest(String[] params)
		{

			publishProgress("Sending...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.createNewMessage(
					String.valueOf(message.conversationId), message.body);
		}

		@Override
		public void OnRequestSuccess(String response)
		{

			try
			{
				final JSONObject mConversationJson = new JSONObject(response);

				if (mConversationJson.has("message"))
				{
					// The server's copy replaces the local message when the response contains
					// "message"; otherwise the original object is shown as it was.
					message = new Message(
							mConversationJson.getJSONObject("message"));
				}
			} catch (JSONException exception)
			{
				exception.printStackTrace();
			}

			if (mContent != null && message != null)
			{
				mContent.refresh(message);
			}
		}

		@Override
		public void OnRequestError(String response)
		{
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response)
		{
			showErrorDialog(mErrorMessage);
		}
	}

}
