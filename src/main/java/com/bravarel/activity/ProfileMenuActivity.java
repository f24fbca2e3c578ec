/*
 * Shows a menu of actions on one user's profile and hosts a single content fragment whose clicks
 * it handles. The user comes from the launching intent's "user" extra and is kept as a copy in
 * mUser. Block and unblock run as background request tasks; their outcome is returned to the
 * caller through setResult with a message and the updated user, and then the screen closes. Send
 * message searches all conversations for one with this user and opens it, or creates a new
 * conversation and opens that. All dialogs share the mInfoDialog field, and onPause cancels any
 * task that is still running.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.profile.ProfileMenuContentFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileMenuActivity extends SuperFragmentActivity
    implements ProfileMenuContentFragment.OnActionProfileContentListener 
{
	private static final String TAG = "ProfileMenuActivity";	
		
	/**
	 * Extra key for the message in the result intent; the same intent also carries the updated
	 * user under "user".
	 */
	public static final String RESULT_PROFILE_MENU_MESSAGE = "result_profile_menu_message";
	
	// container for the content fragment
	public static int ID_CONTENT = R.id.incProfileMenuContent;
	
	// fragments declare
	private ProfileMenuContentFragment mContent;
	/**
	 * Fragment manager taken in onCreate; updateFragments needs it to commit the content fragment.
	 */
	private FragmentManager mFragmentManager;
		
	// activity
	private InfoDialog mInfoDialog = null;
	/**
	 * Each task field is set when its action starts, and onPause cancels and clears it.
	 */
	private BlockUserTask mBlockUserTask;
	private UnblockUserTask mUnblockUserTask;
	private SendMessageTask mSendMessageTask;
	
	// data
	private User mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The fragment is committed before the user is read. A missing "user" extra leaves mUser
		// null, and the block and open-url handlers then do nothing.
		super.onCreate(savedInstanceState);
		// set the screen layout
		setContentView(R.layout.activity_profile_menu);		
				
		// create new fragment manager for the activity
		mFragmentManager = getSupportFragmentManager();
		
		// instantiate all fragments needed later on this activity (only once!):
		mContent = ProfileMenuContentFragment.newInstance();

		// update the fragments with the initial data (based on the initial 
		// struct data of this activity:
		updateFragments();
		
		// get user from intent
		setUser((User)getIntent().getParcelableExtra("user"));
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// is the content fragment not created yet?
		if (mContent == null) 
		{
			// yes, so create the fragments for the first time
			mContent = ProfileMenuContentFragment.newInstance();	

			// update the fragment instances with the (already downloaded) data
			updateFragments();
		}
		else
		{
			// no, the fragments refresh not needed, data  
			// are already in cache:
			Log.d(TAG, "Refreshing not needed");
		}	
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();			
		
		// Cancelling here stops a request whose callbacks would otherwise close this screen or
		// open another one. Clearing each field lets a later click start a fresh task.
		if(mUnblockUserTask != null)
        {
        	mUnblockUserTask.cancel(true);
            mUnblockUserTask = null;
        }
		if(mBlockUserTask != null)
        {
			mBlockUserTask.cancel(true);
			mBlockUserTask = null;
        }
		if(mSendMessageTask != null)
        {
			mSendMessageTask.cancel(true);
			mSendMessageTask = null;
        }
	}
	
	@Override 
	protected void onDestroy()
	{ 
		super.onDestroy(); 
	}
	
	/**
	 * finish comes first so that overridePendingTransition applies its animations to this closing
	 * screen. Back, cancel and every block or unblock outcome leave through this method.
	 */
	private void returnBackScreen()
	{
		finish();
		overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
	}
	
	/**
	 * replace swaps the current mContent into the container, so a second call does not stack
	 * another fragment on top of it.
	 */
	private void updateFragments()
	{		
		// add a commit to the fragment manager
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent).commit();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() 
	{
		returnBackScreen();
    }
		
	public User getShownUser()
	{
		return mUser;
	}
	
	/**
	 * Copies the user with a Parcel round trip: write, rewind to position 0, then read back
	 * through CREATOR. Without the rewind, CREATOR would read from the end of the data. Because
	 * mUser is a separate object, changes such as the blocked flag do not touch the intent's
	 * extra. A null value keeps the previous mUser.
	 */
	public void setUser(User value)
	{
		if(value != null)
		{
			Parcel parcel = Parcel.obtain();
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}
			
	/**
	 * A null message sets no result at all. The launching intent is reused, so it keeps its
	 * original extras while "user" is overwritten with the current copy. When the activity is
	 * embedded in a parent, the result is set on the parent.
	 */
	private void setResult(String message)
	{
		if(message != null)
		{
			// pass the message and the user back as activity result
			Intent intent = getIntent();
			intent.putExtra(RESULT_PROFILE_MENU_MESSAGE, message);
			intent.putExtra("user", mUser);
			
			if(getParent() == null)
				setResult(RESULT_OK, intent);
			else
				getParent().setResult(RESULT_OK, intent);
		}
	}
	
	@Override
	public void OnProfileBlockUserClick()
	{
		if(mUser != null)
		{
			// A user who is not blocked gets a confirmation dialog before blocking. A user who is
			// already blocked is unblocked at once, with no dialog.
			if(!mUser.isBlockedByCurrentUser)
			{
				// show dialog with request 
				mInfoDialog = InfoDialog.newInstance(
						R.layout.dialog_request, 
						String.format(getString(R.string.profile_block_user_dialog), mUser.username),
						getString(R.string.profile_cancel), 
						getString(R.string.profile_yes),
						new InfoDialog.OnDialogClickListener(){
					@Override
					public void OnCancelClick()
					{
						
					}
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
						
						// block user
						mBlockUserTask = new BlockUserTask(ProfileMenuActivity.this);
					    // The id is passed as a String because the task takes String params;
					    // OnRequest parses it back to an int.
					    mBlockUserTask.execute(String.valueOf(mUser.userId));
					}
				});
				
				// show dialog
				mInfoDialog.show(getSupportFragmentManager(), "RequestBlockUser"); 
			}
			else
			{
				// unblock user
				mUnblockUserTask = new UnblockUserTask(ProfileMenuActivity.this);
				mUnblockUserTask.execute(String.valueOf(mUser.userId));
			}
		}
	}
	
	@Override
	public void OnProfileOpenUrlClick()
	{
		if(mUser != null)
		{
			// The profile link is built by appending the username to a fixed base URL.
			final String url = "http://bravarel.example/user/" + mUser.username;
			mInfoDialog = InfoDialog.newInstance(
					R.layout.dialog_request, 
					String.format(getString(R.string.profile_oper_url_dialog), url),
					getString(R.string.profile_cancel), 
					getString(R.string.profile_yes),
					new InfoDialog.OnDialogClickListener(){
				@Override
				public void OnCancelClick()
				{
					
				}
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
					
					// open in browser
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// ACTION_VIEW hands the link to whichever app handles web links.
					startActivity(browserIntent); 
				}
			});
				
			// show dialog
			mInfoDialog.show(getSupportFragmentManager(), "RequestOpenUrl");
		}
	}
	
	/**
	 * An inner class, so its callbacks can change mUser and call the activity's setResult and
	 * returnBackScreen.
	 */
	public class BlockUserTask extends AbstractRequestTask
	{	
		public BlockUserTask(FragmentActivity val) 
		{
			super(val);
		}
		
		@Override
		public void OnRequest(String[] params) 
		{
			// update message on progress dialog
			publishProgress("Blocking...");
			
			RequestExecuter req = new RequestExecuter(getActivity());
	        int recipientId = 0;
	        // An empty param leaves the id at 0. A non-numeric one makes Integer.valueOf throw
	        // NumberFormatException.
	        if(!TextUtils.isEmpty(params[0]))
	        	recipientId = Integer.valueOf(params[0]);
	        mResponse = req.blockUser(recipientId);
		}
		
		@Override
		public void OnRequestSuccess(String result) 
		{
			// The flag is flipped on the copy before setResult, so the caller receives the user
			// already marked as blocked.
			mUser.isBlockedByCurrentUser = true;
			ProfileMenuActivity.this.setResult(getString(R.string.profile_block_user_info));
			returnBackScreen();
		}
		
		@Override
		public void OnRequestError(String result)
		{
			// Errors and exceptions both report mErrorMessage and close the screen. When that
			// message is null, setResult sets nothing and the screen closes without a result.
			ProfileMenuActivity.this.setResult(mErrorMessage);
			returnBackScreen();
		}
		
		@Override
		public void OnRequestException(String result)
		{
			ProfileMenuActivity.this.setResult(mErrorMessage);
			returnBackScreen();
		}
	}
	
	/**
	 * Mirrors BlockUserTask but calls unblockUser and clears the blocked flag on success.
	 */
	public class UnblockUserTask extends AbstractRequestTask
	{	
		public UnblockUserTask(FragmentActivity val) 
		{
			super(val);
		}
		
		@Override
		public void OnRequest(String[] params) 
		{
			// update message on progress dialog
			publishProgress("Unblocking...");
			
			RequestExecuter req = new RequestExecuter(getActivity());
	        int recipientId = 0;
	        if(!TextUtils.isEmpty(params[0]))
	        	recipientId = Integer.valueOf(params[0]);
	        mResponse = req.unblockUser(recipientId);
		}
		
		@Override
		public void OnRequestSuccess(String result) 
		{
			// The caller receives the user already marked as unblocked.
			mUser.isBlockedByCurrentUser = false;
			ProfileMenuActivity.this.setResult(getString(R.string.profile_unblock_user_info));
			returnBackScreen();
		}
		
		@Override
		public void OnRequestError(String result)
		{
			ProfileMenuActivity.this.setResult(mErrorMessage);
			returnBackScreen();
		}
		
		@Override
		public void OnRequestException(String result)
		{
			ProfileMenuActivity.this.setResult(mErrorMessage);
			returnBackScreen();
		}
	}
	
	@Override
	public void OnProfileCancelClick()
	{
		returnBackScreen();
	}
	
	@Override
	public void OnProfileSendMessageClick()
	{
		// open an existing conversation with the user or create a new one
		mSendMessageTask = new SendMessageTask(this, mUser.userId);
		mSendMessageTask.execute();		
	}
	
    public class SendMessageTask extends AbstractRequestTask 
    {
    	/**
    	 * Compared with the "status" field of both the conversation-list response and the create
    	 * response.
    	 */
    	public static final String STATUS_SUCCESS = "success";    	
    	public static final String STATUS_ERROR = "error";
		
    	private ArrayList<Conversation> mList;
    	/**
    	 * Starts null. OnRequest or OnRequestSuccess fills it with the first server error or a
    	 * generic message.
    	 */
    	private String mErrorMessage;
    	/**
    	 * Id of the user whose conversation is searched for or created.
    	 */
    	private int recipientId;

    	//                               Constructor
    	// =========================================================================================
        public SendMessageTask(FragmentActivity context, int recipientId) 
        {
            super(context);
            
            // save input interface
            this.recipientId = recipientId;
            // create error message
            mErrorMessage = null;
            // create user result
            mList = new ArrayList<Conversation>();
        }

        @Override
        public void OnRequest(String[] params)
        {        	
    		// update message on progress dialog
            publishProgress("Loading...");
                    	
            try 
            {
            	RequestExecuter executer = new RequestExecuter(getActivity());
        		
            	// Fills mList with the conversations and also returns the raw JSON, whose "status"
            	// decides which branch runs.
            	String response = executer.getAllConversations(-1, -1, mList);
             
        		JSONObject object = new JSONObject(response);
        		String status = object.getString("status");
         		
				if(status.equals(STATUS_SUCCESS))
				{
					Conversation selectConv = null;
					
					for (Conversation conversation : mList) 
					{
						// A conversation matches whether this user is its recipient or its sender.
						// For example, with recipientId 42, a conversation with senderId 42 and
						// recipientId 7 is selected.
						if(conversation.recipientId == recipientId || conversation.senderId == recipientId)
						{
							// selected conversation
							selectConv = conversation;
							// The first match in list order wins.
							break;
						}
					}
					
					if(selectConv != null)
					{
						final Conversation conv = selectConv;
					    
						// open new conversation activity 
	    	            runOnUiThread(new Runnable() 
	    	            {
	    	                @Override
	    	                public void run() 
	    	                {
	    	                	finish();
	    	                	
	    	                	Intent intent = new Intent(ProfileMenuActivity.this, UserConversation.class);
	    	                	intent.putExtra("header_caption", mUser.username);
	    	                	intent.putExtra("btn_back_caption", "Back");
	    	                	intent.putExtra("recipient_id", mUser.userId);
	    	                	intent.putExtra("conversation", conv);
	    	                	intent.putExtra("show_keyboard", true);
	    	            		
	    	                	startActivity(intent);
	    	                	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	    	                }
	    	            });
					}
					else
					{
						// create new conversation 
						RequestExecuter req = new RequestExecuter(getActivity());
				        // Only this branch stores a response in mResponse; OnRequestSuccess
				        // expects it to hold a "status" and a "conversation" object.
				        mResponse = req.createConversation(String.valueOf(recipientId));
					}
				}
				else
				{
					// If "errors" is missing, getJSONArray throws JSONException, and the catch
					// below sets the generic message.
					JSONArray errors = object.getJSONArray("errors");
					if(errors != null && errors.length() > 0)
					{
						mErrorMessage = errors.getString(0);
					}
				}
            } 
            catch (Exception e) 
            {
				e.printStackTrace();
				// Any failure, whether network, JSON or number parsing, ends with the generic
				// error string.
				mErrorMessage = getString(R.string.error_occurred);
			}
        }

    	@Override
    	public void OnRequestSuccess(String result) 
    	{
    		try
    		{
        		// Parses the create-conversation response and builds a Conversation from its
        		// "conversation" object.
        		JSONObject json = new JSONObject(result);
        		String status = json.getString("status");
        		
                if(status.equals(STATUS_SUCCESS)) 
                {
	                JSONObject object = json.getJSONObject("conversation");
	            	final Conversation conv = new Conversation(object);
	        		
	            	// finish before startActivity removes this menu, so going back from the
	            	// conversation skips it.
	            	finish();
	            	
	            	Intent intent = new Intent(ProfileMenuActivity.this, UserConversation.class);
                	intent.putExtra("header_caption", mUser.username);
                	intent.putExtra("btn_back_caption", "Back");
                	intent.putExtra("recipient_id", mUser.userId);
                	intent.putExtra("conversation", conv);
                	intent.putExtra("show_keyboard", true);
            		
	            	startActivity(intent);
                	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                }                
                else
                {
                	// The first server error is shown if there is one; an empty list falls back to
                	// the generic message.
                	JSONArray errors = json.getJSONArray("errors");
    				if(errors != null && errors.length() > 0)
    				{
    					mErrorMessage = errors.getString(0);
    					ProfileMenuActivity.this.showErrorDialog(mErrorMessage);
    				}
    				else
    				{
    					mErrorMessage = getString(R.string.error_occurred);
    					ProfileMenuActivity.this.showErrorDialog(mErrorMessage);
    				}
                }
    		}
    		catch(Exception ex)
    		{
    			// A malformed response or a missing field is reported with the generic message.
    			ex.printStackTrace();
    			mErrorMessage = getString(R.string.error_occurred);
    			ProfileMenuActivity.this.showErrorDialog(mErrorMessage);
    		}
    	}
    	
    	@Override
    	public void OnRequestError(String result)
    	{
    		ProfileMenuActivity.this.showErrorDialog(mErrorMessage);
    	}
    	
    	@Override
    	public void OnRequestException(String result)
    	{        		
    		// show error dialog
    		if(!TextUtils.isEmpty(mErrorMessage))
    			ProfileMenuActivity.this.showErrorDialog(mErrorMessage);
    	}
    }
		
	/**
	 * Builds an info dialog with only a close button. The negative handler dismisses it and clears
	 * mInfoDialog, and the positive handler does nothing because no positive button text is given.
	 */
	private void showErrorDialog(String error)
	{
		mInfoDialog = InfoDialog.newInstance(
				R.layout.dialog_info, 
				error,
				getString(R.string.report_close), 
				null,
				new InfoDialog.OnDialogClickListener(){
			@Override
			public void OnCancelClick()
			{
				
			}
			@Override
			public void OnButtonNegativeClick() 
			{
				mInfoDialog.dismissAllowingStateLoss();
				mInfoDialog = null;
			}
			
			@Override
			public void OnButtonPositiveClick(String result) 
			{ 

			}
		});
				
		// show dialog
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}
}
