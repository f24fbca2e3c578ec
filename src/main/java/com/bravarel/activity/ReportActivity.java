/*
 * Lets the user report the image passed in the launching intent under "image". The content
 * fragment offers reasons; each reason callback stores a label in mCurrentReason and opens a
 * report dialog that collects the user's text. A non-null text starts MarkAbusiveImageTask with
 * the reason and that text, while a null text shows an info dialog that reopens the report dialog
 * when closed. A successful request closes the screen, and a failed one shows a message that
 * closes it. mDialog, mResultDialog and mMarkAbusiveImageTask hold the current instances so later
 * callbacks can dismiss or cancel them.
 */
package com.bravarel.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.report.ReportContentFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.view.InfoDialog;

public class ReportActivity extends SuperFragmentActivity implements
		ReportContentFragment.OnActionReportContentListener,InfoDialog.OnDialogClickListener {
	private final static String TAG = "ReportActivity";

	public static int ID_CONTENT = R.id.incReportContent;

	private FragmentManager mFragmentManager;

	private ReportContentFragment mContent;

	private Image mImage;

	/**
	 * Set by whichever reason callback ran last and sent as the first task argument; reopening the
	 * report dialog after a null result keeps the same label.
	 */
	private String mCurrentReason = null;

	private InfoDialog mDialog;
	private InfoDialog mResultDialog;

	private MarkAbusiveImageTask mMarkAbusiveImageTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		mFragmentManager = getSupportFragmentManager();

		mContent = ReportContentFragment.newInstance();

		updateFragments();

		// The extra must be present, because setImage calls writeToParcel on it and a null value
		// throws there. onResume, which runs after onCreate, passes the copy to the fragment
		// through refresh.
		setImage((Image) getIntent()
				.getParcelableExtra("image"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mContent == null) {
			mContent = ReportContentFragment.newInstance();

			updateFragments();
    	} else {
    		Log.d(TAG, "Refreshing not needed");
    	}
		
		// Runs on every resume, so the fragment is redrawn from mImage each time the screen comes
		// back to the front.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A report still in flight is cancelled and forgotten when the screen pauses, so the user
		// has to send it again after returning.
		if (mMarkAbusiveImageTask != null){
			mMarkAbusiveImageTask.cancel(true);
			mMarkAbusiveImageTask = null;
		}
	}

	private void returnBackScreen() {
		finish();
		// Called right after finish, so the given animations apply to leaving this screen.
		overridePendingTransition(R.animator.slide_out_bottom,
				R.animator.slide_in_top);
	}

	private void updateFragments() {
		mFragmentManager.beginTransaction().replace(ID_CONTENT, mContent)
				.commit();
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}

	public Image getImage() {
		return mImage;
	}

	public void setImage(Image image) {
		// Round-trips the image through a Parcel and builds a new Image from CREATOR, so mImage is
		// a separate object rather than the caller's reference. setDataPosition(0) rewinds the
		// parcel so reading starts at the written bytes, and recycle returns the parcel once the
		// copy exists.
		Parcel parcel = Parcel.obtain();
		image.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		Image copy = Image.CREATOR.createFromParcel(parcel);
		mImage = copy;

		parcel.recycle();
	}

	public void refresh() {
		// Needs both mContent and mImage, which onCreate sets before any resume.
		mContent.refresh(mImage);
	}

	@Override
	public void OnReportNudityClick() {
		mCurrentReason = "Nudity";
		showDialog();
	}

	@Override
	public void OnReportCopyrightClick() {
		mCurrentReason = "Copyright";
		showDialog();
	}

	@Override
	public void OnReportTermsClick() {
		mCurrentReason = "Terms of Service violation";
		showDialog();
	}

	@Override
	public void OnShareCancelClick() {
		returnBackScreen();
	}

	private void showDialog() {
		// Each call builds a new dialog and replaces mDialog. The activity itself is the listener,
		// so the positive and negative handlers below react to its buttons.
		mDialog = InfoDialog.newInstance(R.layout.dialog_report, 
				getString(R.string.report_reason),
				getString(R.string.report_cancel),
				getString(R.string.report_send), this);
		mDialog.show(mFragmentManager, "Report");
	}

	@Override
	public void OnCancelClick() {
	}

	@Override
	public void OnButtonNegativeClick() {
		mDialog.dismiss();
		mDialog = null;
		// Cancelling in the report dialog abandons the report and leaves the whole screen, not
		// just the dialog.
		returnBackScreen();
	}

	@Override
	public void OnButtonPositiveClick(String result) {
		mDialog.dismiss();
		mDialog = null;
		
		// A null result is treated as missing input: the info dialog explains it, and closing it
		// reopens the report dialog with the same mCurrentReason.
		if (result == null){
			
			mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, 
					getString(R.string.report_error_reason),
					getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener(){

						@Override
						public void OnButtonNegativeClick() {
							mResultDialog.dismiss();
							mResultDialog = null;
							showDialog();
						}

						@Override
						public void OnButtonPositiveClick(String result) {
						}

						@Override
						public void OnCancelClick() {
						}});
			
			mResultDialog.show(mFragmentManager, "ReportInfo");
			
		} else{
			mMarkAbusiveImageTask = new MarkAbusiveImageTask(this);
			// The reason and the dialog text are passed in that order, matching the order in which
			// OnRequest hands them to markAbusiveImage.
			mMarkAbusiveImageTask.execute(mCurrentReason, result);
		}
	}
	

    /**
     * Closing this dialog leaves the screen, unlike the null-result dialog above, which reopens
     * the report dialog instead.
     */
    private void showErrorDialog(String message) {
        mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, message,
                getString(R.string.report_close), null,
                new InfoDialog.OnDialogClickListener() {

                    @Override
                    public void OnCancelClick() {
                    }

                    @Override
                    public void OnButtonPositiveClick(String result) {
                    }

                    @Override
                    public void OnButtonNegativeClick() {
                        mResultDialog.dismiss();
                        mResultDialog = null;
                        returnBackScreen();
                    }
                });

        mResultDialog.show(getSupportFragmentManager(), "errorDialog");
    }  
	
	/**
	 * A non-static inner class, so it reads mImage and calls returnBackScreen and showErrorDialog
	 * on the enclosing activity.
	 */
	public class MarkAbusiveImageTask extends AbstractRequestTask{

        public MarkAbusiveImageTask(FragmentActivity mActivity) {
            super(mActivity);
        }

        @Override
        public void OnRequest(String[] args) {
            
            publishProgress("Reporting...");
            
            RequestExecuter executer = new RequestExecuter(getActivity());
            // The server reply is stored in the inherited mResponse field; the report names the
            // copied image by its shortName.
            mResponse =  executer.markAbusiveImage(mImage.shortName, args[0], args[1]);   
        }

        @Override
        public void OnRequestSuccess(String response) {
            
            // Success closes the screen without any confirmation message.
            returnBackScreen();
        }

        @Override
        public void OnRequestError(String response) {
            // Both failure paths show a message and leave the screen when it is closed.
            showErrorDialog(getString(R.string.error_request_not_completed));
        }

        @Override
        public void OnRequestException(String response) {
            // Exceptions get a generic message rather than the request-not-completed one used for
            // error responses.
            showErrorDialog(getString(R.string.error_occurred));
        }
	    
	}
}
