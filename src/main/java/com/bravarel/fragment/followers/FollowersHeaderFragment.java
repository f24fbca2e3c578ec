package com.bravarel.fragment.followers;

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

/**
 * Header bar for the followers screen. The back click goes to the host activity, which must
 * implement OnActionFollowersHeaderListener.
 */
public class FollowersHeaderFragment extends Fragment {
	// Declare Interface
	OnActionFollowersHeaderListener mListener;

	private Button btnBackScreenButton = null;
	private TextView mViewHeader = null;
	
	// Define OnActionFollowersHeaderListener interface
	// This interface defines callbacks that the host activity must implement
	public interface OnActionFollowersHeaderListener {
		public void OnBackScreenClick();
	}

	// Factory method
	public static final FollowersHeaderFragment newInstance() {
		FollowersHeaderFragment f = new FollowersHeaderFragment();
		return f;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Attach listener object of parent activity
		// Verify that the host activity implements the callback interface
		try {
			mListener = (OnActionFollowersHeaderListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnActionFollowersHeaderListener");
		}
	}
	
	private String mBackButtonText;
	private String mHeaderText;
	
	/**
	 * Must be called before onResume applies the texts. Without the "btn_back_caption" extra, the
	 * button text is null and the header reads "null followers".
	 */
	public void setData(Intent data) {
		mBackButtonText = data.getStringExtra("btn_back_caption");
		mHeaderText = mBackButtonText + " followers";
	}	

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.work_header_following, container, false);
		
	    mViewHeader = (TextView) root.findViewById(R.id.header_title);

		btnBackScreenButton = (Button) root.findViewById(R.id.btn_photo);
		btnBackScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.OnBackScreenClick();
			}
		});
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The texts are applied here rather than in onCreateView, so data set after the view
		// exists still shows on the next resume.
		btnBackScreenButton.setText(mBackButtonText);
		mViewHeader.setText(mHeaderText);
	}

}
