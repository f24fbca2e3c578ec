/*
 * Shows a screen of four report buttons and forwards each click to the hosting activity, which
 * must implement OnActionReportContentListener. onAttach binds the activity as the listener,
 * onCreateView inflates the layout and routes every button to this fragment, and onClick picks the
 * callback by view id.
 */
package com.bravarel.fragment.report;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;
import com.bravarel.pojo.Image;

public class ReportContentFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Callbacks the host activity receives, one per button; the cancel button maps to
	 * OnShareCancelClick.
	 */
	public interface OnActionReportContentListener {
		public void OnReportNudityClick();
		public void OnReportCopyrightClick();
		public void OnReportTermsClick();
		public void OnShareCancelClick();
	}
	
	private Button btnReportNudity, btnReportCopyright, btnReportTerms, btnReportCancel;
	/**
	 * Set in onAttach and used by onClick, so a click always reaches the activity this fragment
	 * was last attached to.
	 */
	OnActionReportContentListener mListener;
	
	public static final ReportContentFragment newInstance() {
		ReportContentFragment pr = new ReportContentFragment();	
		return pr;
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting when the fragment attaches makes a host without the interface fail right
			// away rather than at the first click.
			mListener = (OnActionReportContentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's toString in the message so the failure names the host
			// that lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionReportContentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View changeView = inflater.inflate(R.layout.work_content_report, container, false);
		
		btnReportNudity = (Button)changeView.findViewById(R.id.btn_report_nudity);
		btnReportCopyright = (Button)changeView.findViewById(R.id.btn_report_copyright);
		btnReportTerms = (Button)changeView.findViewById(R.id.btn_report_terms);
		btnReportCancel = (Button)changeView.findViewById(R.id.btn_report_cancel);
				
	    btnReportNudity.setOnClickListener(this);
	    btnReportCopyright.setOnClickListener(this);
	    btnReportTerms.setOnClickListener(this);
	    btnReportCancel.setOnClickListener(this);	    	    		
		return changeView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

    public void refresh(Image image){
    }

	@Override
	public void onClick(View v) {
		// An id outside the four buttons falls to default and does nothing.
		switch (v.getId()) {
			case R.id.btn_report_nudity:
				mListener.OnReportNudityClick();
				break;
			case R.id.btn_report_copyright:
				mListener.OnReportCopyrightClick();
				break;
			case R.id.btn_report_terms:
				mListener.OnReportTermsClick();
				break;
			case R.id.btn_report_cancel:
				mListener.OnShareCancelClick();
				break;
			default:
				break;
		}	
	}	
}
