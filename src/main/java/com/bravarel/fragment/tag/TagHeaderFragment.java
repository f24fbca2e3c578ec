/*
 * Shows a header with a back button and a title, both taken from the Intent given to setData, and
 * reports back taps to the host activity, which must implement OnActionTagHeaderListener or
 * attaching fails. The texts are applied in onResume rather than onCreateView, so setData must run
 * before the fragment resumes, and a later call only shows on the next resume.
 */
package com.bravarel.fragment.tag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

public class TagHeaderFragment extends Fragment {
	
	public interface OnActionTagHeaderListener {
		 public void OnBackClick();
	}
	
	/**
	 * Set in onAttach; the back button uses it without a null check.
	 */
	OnActionTagHeaderListener mListener;
	
	/**
	 * Header components
	 */
	private Button btnBackButton = null;
	private TextView mViewHeader = null;
	
	
	private String mBackButtonText;
	private String mHeaderText;
	 
	 
	 
	  public static final TagHeaderFragment newInstance()
	  {
		  TagHeaderFragment f = new TagHeaderFragment();
	      return f;
	  }
	  
	  @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	            mListener = (OnActionTagHeaderListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnActionTagHeaderListener");
	        }
	    }
	  
	  /**
	   * Reads the back caption and the header title from the btn_back_caption and tag_name extras;
	   * a missing extra stores null.
	   */
	  public void setData(Intent intent)
		{
			mBackButtonText = intent.getStringExtra("btn_back_caption");
			mHeaderText = intent.getStringExtra("tag_name");
		}
	  
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
						
			View view = inflater.inflate(R.layout.work_header_tag, container, false);
			
			mViewHeader = (TextView)view.findViewById(R.id.header_title);
			
			
			btnBackButton = (Button)view.findViewById(R.id.btn_back);
			btnBackButton.setOnClickListener(new View.OnClickListener() {
				
				 
				@Override
				public void onClick(View v) {
					mListener.OnBackClick();
				}
			});
			return view;
	  }
	  

	  @Override public void onResume() {
			super.onResume();
		 
			// Reapplied on every resume, so the texts always match the last setData call.
			btnBackButton.setText(mBackButtonText);
			mViewHeader.setText(mHeaderText);
			
		  }	
}
