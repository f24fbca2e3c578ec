/*
 * Reports every start and stop to Google Analytics EasyTracker and opens a chat with a chosen
 * user. sendMsg runs SendMessageTask, which loads all conversations and looks for one involving
 * that user. If one exists it starts UserConversation; otherwise it asks the server to create one
 * and stores that reply in mResponse. OnRequestSuccess parses a reply carrying a "conversation"
 * object and opens the same screen. Server errors or a generic message are shown in an InfoDialog.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperFragmentActivity extends FragmentActivity {
	private SendMessageTask mSendMessageTask;
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	 protected void sendMsg(User user) {
			// The user's id is used as the recipient id for both the lookup and the creation
			// request.
			mSendMessageTask = new SendMessageTask((FragmentActivity)SuperFragmentActivity.this, user.userId, user);
            mSendMessageTask.execute(new String[] {});
       }
	 private InfoDialog mInfoDialog;
	 
	/**
	 * The dialog is kept in a field so its close button can dismiss it and drop the reference; the
	 * other two callbacks do nothing.
	 */
	private void showErrorDialog(String message) {
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
				message,
				getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {
					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}
					@Override
					public void OnButtonPositiveClick(String email) {
						
					}
					@Override
					public void OnCancelClick() {
						
					}
				});
		mInfoDialog.show(getSupportFragmentManager(),"errorDialog");
	}
	
    
    public class SendMessageTask extends AbstractRequestTask {
		
		
		public static final String STATUS_ERROR = "error";
	    public static final String STATUS_SUCCESS = "success";
	    
		private int recipientId;
		private String mErrorMessage;
		private ArrayList<Conversation> mList;
		private User mUser;
		
		public SendMessageTask(FragmentActivity activity, int recipientId , User user) {
			super(activity);

			this.recipientId = recipientId;
			mErrorMessage=null;
			mList = new ArrayList<Conversation>();
			mUser = user;
		}
		
		@Override
		public void OnRequest(String[] params) {
			publishProgress("Loading...");
			try {
				
				RequestExecuter listExecuter = new RequestExecuter(getActivity());
				// The call fills mList, which the loop below searches.
				String response = listExecuter.getAllConversations(-1, -1, mList);

				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.getString("status");
				if(status.equals(STATUS_SUCCESS)){
					boolean dialogExist = false;
					Conversation conv = null;
					for(Conversation c : mList){
						// A conversation matches in either direction, and the first match wins.
						if ( c.recipientId == recipientId || c.senderId == recipientId ) {
							dialogExist=true;
							conv = c;
							break;
						}
					}
					
					if(dialogExist && conv != null){
						final Conversation conversation = conv; 
						// Starting the activity goes through runOnUiThread.
						runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	 Intent intent = new Intent(SuperFragmentActivity.this, UserConversation.class);
									intent.putExtra("header_caption", mUser.username );
						    		intent.putExtra("btn_back_caption", "Back" );
									intent.putExtra("recipient_id", mUser.userId );
									intent.putExtra("conversation", conversation );
									intent.putExtra("show_keyboard", true );
									
									startActivity(intent);
									
									SuperFragmentActivity.this.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
						     }
							});
					}else{
						RequestExecuter createExecuter = new RequestExecuter(getActivity());
						mResponse = createExecuter.createConversation(String.valueOf(recipientId));
					}
				}else{
					// getJSONArray throws when "errors" is missing, which the catch below turns
					// into the generic message.
					JSONArray errorsArr = jsonObject.getJSONArray("errors");
					if (errorsArr!=null && errorsArr.length()>0) {
						mErrorMessage = errorsArr.getString(0);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including bad JSON or a missing "status", falls back to the generic
				// string kept for OnRequestError and OnRequestException.
				mErrorMessage = getString(R.string.error_occurred);
			}
		}
		
		@Override
		public void OnRequestSuccess(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				if(status.equals(STATUS_SUCCESS)){
					
						Conversation conversation = new Conversation(jsonObject.getJSONObject("conversation"));
						
						Intent intent = new Intent(SuperFragmentActivity.this, UserConversation.class);
						intent.putExtra("header_caption", mUser.username );
			    		intent.putExtra("btn_back_caption", "Back" );
						intent.putExtra("recipient_id", mUser.userId );
						intent.putExtra("conversation", conversation );
						intent.putExtra("show_keyboard", true );
						
						startActivity(intent);
						
						SuperFragmentActivity.this.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
					
				}else{
					JSONArray errorsArr = jsonObject.getJSONArray("errors");
					if (errorsArr!=null && errorsArr.length()>0) {
						mErrorMessage = errorsArr.getString(0);
						showErrorDialog(mErrorMessage);
					} else {
						mErrorMessage = getString(R.string.error_occurred);
						showErrorDialog(mErrorMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				showErrorDialog(mErrorMessage);
			}
		}

		@Override
		public void OnRequestError(String result) {
			showErrorDialog(mErrorMessage);
		}
		
		@Override
		public void OnRequestException(String result) {
			// Shows a dialog only when OnRequest recorded a message.
			if( !TextUtils.isEmpty(mErrorMessage)){
				showErrorDialog(mErrorMessage);
			}
		}
	}
}
