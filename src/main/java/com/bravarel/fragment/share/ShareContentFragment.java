/*
 * Shows a panel of share and moderation buttons and forwards each tap to the host activity, which
 * must implement OnActionShareContentListener or attaching fails. onCreateView finds all eight
 * buttons and registers the fragment as their click listener. onClick maps the tapped view id to
 * the matching callback. refresh switches between the report and delete buttons depending on
 * whether the image belongs to the user, so it may only be called after onCreateView has set the
 * button fields.
 */
package com.bravarel.fragment.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;
import com.bravarel.pojo.Image;

public class ShareContentFragment extends Fragment implements View.OnClickListener {
	 
	 
	 
	 
	 
	 /**
	  * Callbacks the host activity receives, one per button; the fragment does no sharing itself
	  * and only reports which button was tapped.
	  */
	 public interface OnActionShareContentListener {
		  public void OnShareFacebookClick();
		  public void OnShareTwitterClick();
		  public void OnShareEmailClick();
		  public void OnShareCopyClick();
		  public void OnShareDownloadClick();
		  
		  public void OnShareReportClick();
		  public void OnShareDeleteClick();
		  public void OnShareCancelClick();
	 }
	 
	 /**
	  * Set in onAttach from the host activity; onClick uses it without a null check, so taps are
	  * only expected while the fragment is attached.
	  */
	 OnActionShareContentListener mListener;
	 
	
	/**
	 * Share action buttons
	 */
	private Button btnShareFacebook = null;
	private Button btnShareTwitter = null;
	private Button btnShareEmail = null;
	private Button btnShareCopy = null;
	private Button btnShareDownload = null;
	
	
	private Button btnShareReport = null;
	private Button btnShareDelete = null;
	private Button btnShareCancel = null;
	
	
	 public static final ShareContentFragment newInstance()
	    {
		 ShareContentFragment f = new ShareContentFragment();
	        return f;
	    }
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	            // The cast is the contract check: an activity without the interface fails at
	            // attach time with a message naming it, rather than later at the first tap.
	            mListener = (OnActionShareContentListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnActionShareContentListener");
	        }
	    }
	 
	 
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	    }
	 
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		   
		 View changeView = inflater.inflate(R.layout.work_content_share, container, false);
		 
			
		 btnShareFacebook = (Button)changeView.findViewById(R.id.btn_share_facebook);
		 btnShareTwitter = (Button)changeView.findViewById(R.id.btn_share_twitter);
		 btnShareEmail = (Button)changeView.findViewById(R.id.btn_share_email);
		 btnShareCopy = (Button)changeView.findViewById(R.id.btn_share_copy);
		 btnShareReport = (Button)changeView.findViewById(R.id.btn_share_report);
		 
		 btnShareDelete = (Button)changeView.findViewById(R.id.btn_share_delete);
		 btnShareCancel = (Button)changeView.findViewById(R.id.btn_share_cancel);
		 btnShareDownload = (Button)changeView.findViewById(R.id.btn_share_download);
		 
		 
			
			btnShareFacebook.setOnClickListener(this);
			btnShareTwitter.setOnClickListener(this);
			btnShareEmail.setOnClickListener(this);
			btnShareCopy.setOnClickListener(this);
			btnShareReport.setOnClickListener(this);
			btnShareDelete.setOnClickListener(this);
		    btnShareCancel.setOnClickListener(this);
		    btnShareDownload.setOnClickListener(this);
			
		    return changeView;
	 }

	 @Override
	 	public void onResume() {
	 		super.onResume();
	 		
	 	}
	 
	 @Override
		public void onClick(View v) {
			  // Each listed id maps to exactly one callback; any other id falls through and
			  // nothing happens.
			  switch (v.getId()) {
			  	case R.id.btn_share_facebook: mListener.OnShareFacebookClick(); break;
			  	case R.id.btn_share_twitter: mListener.OnShareTwitterClick(); break;
			  	case R.id.btn_share_email: mListener.OnShareEmailClick(); break;
			  	case R.id.btn_share_copy: mListener.OnShareCopyClick(); break;
			  	case R.id.btn_share_download: mListener.OnShareDownloadClick(); break;
			  	case R.id.btn_share_report: mListener.OnShareReportClick(); break;
			  	case R.id.btn_share_delete: mListener.OnShareDeleteClick(); break;
			  	case R.id.btn_share_cancel: mListener.OnShareCancelClick(); break;
			  }
		 }
	 
	 /**
	  * Own images show Delete and hide Report, and other images do the reverse, so after each call
	  * exactly one of the two is visible; GONE also removes the hidden button's space from the
	  * layout.
	  */
	 public void refresh(Image image) {
		 if (image.isMyImage()) {
			 btnShareReport.setVisibility(View.GONE);
			 btnShareDelete.setVisibility(View.VISIBLE);
		 } else {
			 btnShareReport.setVisibility(View.VISIBLE);
			 btnShareDelete.setVisibility(View.GONE);
		 }
	 }
	
}
