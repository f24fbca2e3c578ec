/*
 * Header bar for the photo chooser, with a title, a cancel button and a select button. Both button
 * clicks are forwarded to the host activity, which must implement OnActionChoosePhotoListener.
 * Captions and the cover-mode flag come from the intent through setData, and the select button's
 * enabled state is set through activateSelectButton. Neither is shown until refresh runs, which
 * onResume calls.
 */
package com.bravarel.fragment.albums;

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

public class ChoosePhotoHeaderFragment extends Fragment {
	
	private Button btnCancelChoose = null;
	private Button btnSelectChoose = null;
	private TextView mViewHeader = null;
	private String mHeaderText;
	private String mCancelChooseText;
	private String mSelectChooseText;
	/**
	 * Starts disabled, so the select button stays off until a caller activates it.
	 */
	private boolean mDisabledSelectButton = true;
	private boolean isChooseCoverMode = false;
	
	OnActionChoosePhotoListener mListener;
	
		
	public interface OnActionChoosePhotoListener {
		void OnCancelChooseClick();
		void OnSelectChooseClick();
	}
	
	public static final ChoosePhotoHeaderFragment newInstance(){
		ChoosePhotoHeaderFragment f = new ChoosePhotoHeaderFragment();
		
		return f;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
	        mListener = (OnActionChoosePhotoListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnActionChoosePhotoListener");
	    }

	}
	
	/**
	 * Only stores the flag; the button changes on the next refresh.
	 */
	public void activateSelectButton(boolean isSelectButtonActivated) {
		mDisabledSelectButton = !isSelectButtonActivated;
	}
	
	/**
	 * Missing caption extras stay null, and refresh then leaves that view's current text
	 * unchanged.
	 */
	public void setData(Intent intent)
	{
		mCancelChooseText = intent.getStringExtra("btn_back_caption");
		mSelectChooseText = intent.getStringExtra("btn_next_caption");
		mHeaderText = intent.getStringExtra("header_caption");
		isChooseCoverMode = intent.getBooleanExtra("isChooseCoverMode", false);
	}
	
	/**
	 * Captions are applied only when both view and text exist. The select button is used without a
	 * check, so this needs onCreateView to have run first. In cover mode the select button is
	 * hidden, since a tap on an image picks the cover directly.
	 */
	public void refresh(){
		if(btnCancelChoose != null && mCancelChooseText != null)
			btnCancelChoose.setText(mCancelChooseText);
		if(btnSelectChoose != null && mSelectChooseText != null)
			btnSelectChoose.setText(mSelectChooseText);
		if(mViewHeader != null && mHeaderText != null){
			mViewHeader.setText(mHeaderText);
		}
		if (mDisabledSelectButton){
			btnSelectChoose.setEnabled(false);
		}
		else {
			btnSelectChoose.setEnabled(true);			
		}
		if(isChooseCoverMode) {
			btnSelectChoose.setVisibility(View.GONE);			
		}
		else {
			btnSelectChoose.setVisibility(View.VISIBLE);						
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.work_header_album_add_images, container, false);
		
		mViewHeader = (TextView)view.findViewById(R.id.header_title);

		
		btnCancelChoose = (Button) view.findViewById(R.id.btnCancelChoose);
		btnCancelChoose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
					mListener.OnCancelChooseClick();
			}
		});
		
		btnSelectChoose = (Button) view.findViewById(R.id.btnSelectChoose);
		btnSelectChoose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
					mListener.OnSelectChooseClick();
			}
		});

		
		return view;
	}
	
	 @Override
	public void onResume() {
		super.onResume();
		refresh();
	}

}
