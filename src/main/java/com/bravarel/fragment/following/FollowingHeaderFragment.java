/*
 * Shows a header with a title and a back button, and passes the button's click to the host
 * activity. onAttach requires the activity to implement OnActionFollowingHeaderListener. setData
 * takes the button caption from the intent and builds the title from it, and onResume writes both
 * texts into the views, so setData must run before the fragment resumes for the texts to appear.
 */
package com.bravarel.fragment.following;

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

public class FollowingHeaderFragment extends Fragment {

    public interface OnActionFollowingHeaderListener {

	public void OnBackScreenClick();

    }

    private String mHeaderText;
    private String mBackButtonText;

    private Button btnBackScreenButton = null;
    private TextView mViewHeader = null;

    OnActionFollowingHeaderListener mListener;

    public static final FollowingHeaderFragment newInstance() {

	FollowingHeaderFragment header = new FollowingHeaderFragment();

	return header;
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	try {
	    // A host that does not implement the listener fails here, at attach time, with a message
	    // naming the activity.
	    mListener = (OnActionFollowingHeaderListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString()
		    + " must implement OnActionFollowingHeaderListener");
	}

    }

    public void setData(Intent intent) {
	mBackButtonText = intent.getStringExtra("btn_back_caption");
	mHeaderText = mBackButtonText + " following";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	View contentView = inflater.inflate(R.layout.work_header_following,
		container, false);

	mViewHeader = (TextView) contentView.findViewById(R.id.header_title);
	btnBackScreenButton = (Button) contentView.findViewById(R.id.btn_photo);

	btnBackScreenButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		mListener.OnBackScreenClick();
	    }
	});

	return contentView;
    }

    @Override
    public void onResume() {

	super.onResume();

	// The texts are applied on every resume, so values given to setData after the view exists
	// appear only at the next resume.
	btnBackScreenButton.setText(mBackButtonText);
	mViewHeader.setText(mHeaderText);
    }

}
