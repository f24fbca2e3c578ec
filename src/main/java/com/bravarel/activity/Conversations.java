/*
 * Shows the user's conversation list in two fragments, a header and a list, and deletes
 * conversations in a background request. onCreate builds both fragments and places them. onResume
 * rebuilds them if either reference is missing, then uses up any pending deletion id held in a
 * static application field. Tapping a row opens a single-conversation screen, and the conversation
 * it returns is handed back to the list. The header's refresh state is turned on when a refresh
 * starts and off when the list reports its data is loaded. A successful delete removes the item
 * from the list by id, and a failed one shows an error dialog.
 */
package com.bravarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravarel.adapter.ConversationAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.messages.ConversationContentFragment;
import com.bravarel.fragment.messages.ConversationHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

public class Conversations extends SuperFragmentActivity implements ConversationHeaderFragment.OnActionConversationHeaderListener, ConversationAdapter.OnActionConversationAdapterListener {
	
	private static final String TAG = "Conversations";
	
	/**
	 * Used as the request code for startActivityForResult, and onActivityResult matches on it.
	 */
	public static final int RESULT_USER_CONVERSATION = 1000;
	
	private ConversationHeaderFragment mHeader;
	private ConversationContentFragment mContent;
	private FragmentManager mFragmentManager;
	/**
	 * Kept so the dialog's own negative-button callback can dismiss it; null while no dialog is
	 * shown.
	 */
	private InfoDialog mResultDialog = null;
	/**
	 * Container ids in activity_conversation that updateFragments replaces the header and list
	 * into.
	 */
	public static int ID_HEADER = R.id.incConversationHeader;
	public static int ID_CONTENT = R.id.incConversationContent;
	/**
	 * Only the most recently started delete task; onPause cancels it.
	 */
	private DeleteConversationTask mDeleteConversationTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        mFragmentManager = getSupportFragmentManager();
        mHeader = ConversationHeaderFragment.newInstance();
        mContent = ConversationContentFragment.newInstance(this);
        // The header gets the launching intent before the fragments are committed.
        mHeader.setData(getIntent());
        updateFragments();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Fragments are rebuilt only when a reference was lost; otherwise the existing ones stay
    	// and nothing reloads.
    	if (mHeader == null || mContent == null) {
    		mHeader = ConversationHeaderFragment.newInstance();
            mContent = ConversationContentFragment.newInstance(this);
            updateFragments();
    	} else {
    		Log.d(TAG, "Refreshing not needed");
    	}
    	
    	// A conversation marked for deletion elsewhere is removed once this screen is shown
    	if (BravaRelApplication.conversationId >= 0) {
    		// For example, id 7 runs the task with "7" and then resets the field to -1, so a later
    		// resume won't delete again. Any value of 0 or above counts as pending.
    		mDeleteConversationTask = new DeleteConversationTask(this); 
    		mDeleteConversationTask.execute(String.valueOf(BravaRelApplication.conversationId));
    		BravaRelApplication.conversationId = -1;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	 // Cancels the running delete with interrupt and drops the reference.
    	 if (mDeleteConversationTask != null) {
        	 mDeleteConversationTask.cancel(true);
        	 mDeleteConversationTask = null;
         }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    		case RESULT_USER_CONVERSATION:
    			if (resultCode == Activity.RESULT_OK) {
    				if (data != null) {
    					// The conversation may be null if the extra is absent; it is passed to the
    					// list as is.
    					Conversation conversation = data.getParcelableExtra("conversation");
    					if (mContent != null) {
    						mContent.refresh(conversation);
    					}
    				}
    			}
    		break;
    	}
    }
    
    /**
     * Finishes this screen, then brings MainActivity forward with clear-top and single-top flags
     * so an existing instance is reused, with isProfile set.
     */
    private void returnBackScreen() {
    	finish();
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	intent.putExtra("isProfile", true);
        startActivity(intent);
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);    
    }
    
    private void updateFragments() {
        // Both containers are replaced in one transaction; called from onCreate and again from
        // onResume when fragments were rebuilt.
        mFragmentManager.beginTransaction()
        .replace(ID_HEADER, mHeader)
        .replace(ID_CONTENT, mContent).commit();
    }
    
    @Override
    public void onBackPressed() {
    	returnBackScreen();
    }
    
    @Override
    public void OnConversationItemClick(Conversation conversation) {
    	// Rows without a companion profile are ignored, since the username and recipient id come
    	// from it.
    	if (conversation != null && conversation.companionProfile != null) {
    		Intent intent = new Intent(this, UserConversation.class);
        	intent.putExtra("header_caption", conversation.companionProfile.username);
    		intent.putExtra("btn_back_caption", "Inbox");
    		intent.putExtra("recipient_id", conversation.companionProfile.userId);
    		intent.putExtra("conversation", conversation);
    		intent.putExtra("show_keyboard", false);
    		// The screen's result returns to onActivityResult under RESULT_USER_CONVERSATION.
    		startActivityForResult(intent, RESULT_USER_CONVERSATION);
        	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    	}
 	}
    
    @Override
    public void OnBackScreenClick() {
    	returnBackScreen();
    }
    
    @Override
    public void OnRefreshClick() {
    	if (mHeader != null) {
        	// Passing true marks the header as refreshing; OnRefreshDataFinished passes false once
        	// the list reports back.
        	mHeader.refresh(true);
        }
    	if (mContent != null) {
    		mContent.refreshData();
    	}
    }
    
    @Override
    public void OnRefreshDataFinished() {
    	if (mHeader != null) {
        	mHeader.refresh(false);
        }
    }
    
    @Override
    public void OnConversationRemoveClick(Conversation conversation) {
    	// Replaces any earlier task reference, so only this newest task can be cancelled in
    	// onPause.
    	mDeleteConversationTask = new DeleteConversationTask(this); 
		mDeleteConversationTask.execute(String.valueOf(conversation.id));
    }
    
    private void showErrorDialog(String message) {
        // Only the negative-button callback acts: it dismisses the dialog and clears the field;
        // the other two are empty.
        mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
 			@Override
 			public void OnButtonPositiveClick(String result) {}
 			@Override
 			public void OnCancelClick() {}
 			@Override
 			public void OnButtonNegativeClick() {
 				mResultDialog.dismiss();
 				mResultDialog = null;
 			}
         });
        mResultDialog.show(getSupportFragmentManager(), "errorDialog");
    }
    
	@Override
	public void onRefreshStarted() {
		if (mHeader != null) {
        	mHeader.refresh(true);
        }
	}
	
	/**
	 * An inner class, so its callbacks reach mContent and showErrorDialog of the enclosing
	 * activity.
	 */
	public class DeleteConversationTask extends AbstractRequestTask {
		
		/**
		 * Parsed in OnRequest and reused in OnRequestSuccess to tell the list which item to
		 * remove.
		 */
		private int mConversationId;
		
		public DeleteConversationTask(FragmentActivity mActivity) {
			super(mActivity);
		}
		@Override
		public void OnRequest(String[] params) {
			publishProgress("Deleting...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			// Defaults to -1 when the argument is empty: "" sends -1 to the server, and "12" sends
			// 12.
			mConversationId = -1;
			if (!TextUtils.isEmpty(params[0])) {
				mConversationId = Integer.valueOf(params[0]);
			}
			// The response goes into the inherited mResponse field rather than being returned.
			mResponse = executer.deleteConversation(mConversationId);
		}

		@Override
		public void OnRequestSuccess(String result) {
			// Any exception from the list refresh is printed rather than thrown.
			try {
				if (mContent != null) {
					mContent.refresh(mConversationId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void OnRequestError(String error) {
			// Both error callbacks show the inherited mErrorMessage, not the error argument they
			// receive.
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String error) {
			showErrorDialog(mErrorMessage);
		}
	}
}
