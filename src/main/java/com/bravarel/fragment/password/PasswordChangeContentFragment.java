/*
 * Reads current, new and confirmation passwords from three fields, and savePassword checks that
 * none is blank after trimming. Blank input shows a centered toast. Otherwise the three values go
 * to SavePasswordTask as an array in the order current, new, confirm. The task calls
 * RequestExecuter.changePassword and parses the reply: a JSON "status" of "success" notifies the
 * host activity through OnSaveSuccessful, and anything else opens an InfoDialog. The host must
 * implement the nested listener interface, which onAttach checks. savePassword must not run before
 * onCreateView has bound the fields.
 */
package com.bravarel.fragment.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

import org.json.JSONObject;

public class PasswordChangeContentFragment extends Fragment {
    
    public static final String TAG = PasswordChangeContentFragment.class.getSimpleName();    
    
    private OnActionPasswordChangeContentListener mListener;
    
    /**
     * Public, and null until onCreateView binds them; getUserData reads them directly.
     */
    public EditText mEtConfirm;
    public EditText mEtCurrent;
    public EditText mEtNew;
   
    /**
     * Kept so the dialog's own button callbacks can dismiss it; cleared to null afterwards, and
     * replaced if another error dialog opens first.
     */
    private InfoDialog mInfoDialog;
    
    /** AsyncTasks */
    private SavePasswordTask mSaveTask;

    /**
     * The host activity must implement this; it is called only when the server replies with status
     * "success".
     */
    public interface OnActionPasswordChangeContentListener {
        public void OnSaveSuccessful();
    }
    
    public static final PasswordChangeContentFragment newInstance() {
        PasswordChangeContentFragment fragment = new PasswordChangeContentFragment();
        return fragment;
    }
    @Override
    public void onStop() {        
        super.onStop();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
    }

    public void setData(Intent intent) {

    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnActionPasswordChangeContentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionTagHeaderListener");
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
                
        View view = inflater.inflate(R.layout.work_content_password_change, container, false);

        mEtConfirm = (EditText)view.findViewById(R.id.etPassChangeConfirm);
        mEtCurrent = (EditText)view.findViewById(R.id.etPassChangeCurrent);
        mEtNew = (EditText)view.findViewById(R.id.etPassChangeNew);
        
        
        
        
        return view;
    }   

    /**
     * Validates and then starts the request; the task is the only path by which the host learns of
     * a successful save.
     */
    public void savePassword(){
        
        Boolean isError = false;
        String errorMsg = "";        
        
        String[] userData = getUserData();        
         
        // The checks stop at the first empty field, so only one message appears; with all three
        // blank, the user sees the current-password message. Whitespace-only input counts as empty
        // because getUserData trims.
        if (userData[0].isEmpty()) {
            errorMsg = "Current Password is required";
            isError = true;
        } else if (userData[1].isEmpty()) {
            errorMsg = "New Password is required";
            isError = true;
        } else if (userData[2].isEmpty()) {
            errorMsg = "Confirm  New Password is required";
            isError = true;
        }
        
        if (isError) {
            showError(errorMsg);

        } else {
            // Each call creates a new task and overwrites the reference; an earlier task is not
            // cancelled.
            mSaveTask = new SavePasswordTask(getActivity());
            mSaveTask.execute(userData);
        }
    }
    
    private void showError(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    
    /**
     * The array order (current, new, confirm) is a contract shared by savePassword's checks and
     * OnRequest's params indexes; reordering here breaks both.
     */
    public String[] getUserData() {           
        
        String currentPass = mEtCurrent.getText().toString().trim();
        String newPass = mEtNew.getText().toString().trim();
        String confirmPass = mEtConfirm.getText().toString().trim();
        
        String[] resultData = { currentPass, newPass, confirmPass };
        
        return resultData;
    }
    
       
    @Override
    public void onResume() {        
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    
    public void refresh() {
    }
    
    
    /**
     * An inner, non-static class, so it uses the fragment's getActivity, mListener and
     * showErrorDialog directly.
     */
    public class SavePasswordTask extends AbstractRequestTask {

        public SavePasswordTask(FragmentActivity mActivity) {
            super(mActivity);        
        }

        @Override
        public void OnRequest(String[] params) {
            publishProgress(new String[] { "Saving..." });

            // Collect data
            String pasCurrent = params[0];
            String pasNew = params[1];
            String pasConfirm = params[2];

            // Send Request
            RequestExecuter executer = new RequestExecuter(getActivity());
            // The executer's result goes into the inherited mResponse field rather than being
            // returned.
            this.mResponse = executer.changePassword(pasCurrent, pasNew, pasConfirm);
        }

        @Override
        public void OnRequestSuccess(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // optString returns "" for a missing key, so a reply without "status" falls into
                // the error branch instead of throwing.
                String status = jsonResponse.optString("status");
                
                if (status.equals("success")) {                    
                    
                    mListener.OnSaveSuccessful();
                } else {
                    showErrorDialog(getActivity().getString(R.string.error_occurred));
                }
                
            } catch (Exception e) {
                // Any failure, including malformed JSON or a missing activity, ends in the same
                // generic error dialog.
                e.printStackTrace();
                showErrorDialog(getActivity().getString(R.string.error_occurred));
            }           
        }

        @Override
        public void OnRequestError(String response) {            
            // mErrorMessage comes from the base class; if it is null, showErrorDialog shows
            // nothing.
            showErrorDialog(mErrorMessage);
        }

        @Override
        public void OnRequestException(String response) {
            showErrorDialog(mErrorMessage);
        }
    }
    
    /**
     * A null message shows nothing. Both dismiss paths use dismissAllowingStateLoss so that
     * closing the dialog after the activity has saved its state does not throw; a cancel leaves
     * the dialog and its reference in place.
     */
    public void showErrorDialog(String message) {
        if (message != null) {
            mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
                @Override
                public void OnCancelClick() {
                }       
                @Override
                public void OnButtonPositiveClick(String result) {    
                    mInfoDialog.dismissAllowingStateLoss();
                    mInfoDialog = null;
                }         
                @Override
                public void OnButtonNegativeClick() {                    
                    mInfoDialog.dismissAllowingStateLoss();
                    mInfoDialog = null;
                }
                
            });
            // Shown through the activity's support fragment manager, so the dialog is not tied to
            // this fragment's own child manager.
            mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
        }
    }
}
