/*
 * Shows the header above the album list: a title and a back button whose captions come from Intent
 * extras, with the add-album button hidden. A back click goes to the host activity, which onAttach
 * requires to implement OnActionAlbumsListener. setData only stores values; refresh applies them
 * once the views exist, and onResume calls it so captions set before the view was created still
 * appear.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.User;

public class AlbumsSelectListHeaderFragment extends Fragment {
	
	private String mBackButtonText;
	private String mHeaderText;

	private Button btnBackButton = null;
	private Button btnAddAlbumButton = null;
	private TextView mViewHeader = null;
	
	private User mUser = null;
	
	OnActionAlbumsListener mListener;
	
	public AlbumsSelectListHeaderFragment() {
	}

    public final static AlbumsSelectListHeaderFragment newInstance() {
    	
    	AlbumsSelectListHeaderFragment fragment = new AlbumsSelectListHeaderFragment();
        return fragment;
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionAlbumsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionAlbumsListener");
		}
	}

	/**
	 * A null user is ignored; otherwise the user is written to a Parcel, rewound to position 0 and
	 * read back through User.CREATOR before the parcel is recycled.
	 */
	public void setUser(User user) {
		if (user != null) {
            final Parcel parcel = Parcel.obtain();
            user.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}
	
	public void setData(Intent intent) {
		mBackButtonText = intent.getStringExtra("btn_back_caption");
		mHeaderText = intent.getStringExtra("header_caption");
		setUser((User)intent.getParcelableExtra("user"));
	}
	
	public void refresh() {
        // Each caption is applied only when its view exists and its extra was present, so calling
        // refresh before onCreateView does nothing.
        if (btnBackButton != null && mBackButtonText != null) {
            btnBackButton.setText(mBackButtonText);
        }
        if (mViewHeader != null && mHeaderText != null) {
            mViewHeader.setText(mHeaderText);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.work_header_albums_list,
				container, false);
		mViewHeader = (TextView) view.findViewById(R.id.header_title);
		btnBackButton = (Button) view.findViewById(R.id.btnBackButton);
		btnBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.OnBackButtonClick();
			}
		});
		btnAddAlbumButton = (Button) view.findViewById(R.id.btnAddAlbumButton);
		// INVISIBLE hides the add button but keeps its space in the layout, so the title and back
		// button stay where the layout places them.
		btnAddAlbumButton.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

}
