/*
 * Header bar for the albums list, with a back button, a title and an add-album button, each of
 * whose clicks goes to the host activity. setData takes the captions and the viewed user from an
 * Intent, and refresh copies them into the views. refresh runs from onResume, so values set before
 * the view exists still appear. The add button is shown only when the viewed user's id equals
 * BravaRelApplication.currentUser's id; when either user is null, its visibility stays as the
 * layout sets it.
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

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.User;

public class AlbumsListHeaderFragment extends Fragment {

	private Button btnBackButton = null;
	private Button btnAddAlbumButton = null;
	
	private String mBackButtonText;
	private String mHeaderText;
	
	private TextView mViewHeader = null;
	
	/**
	 * The host activity, assigned in onAttach; the two button clicks call it.
	 */
	OnActionAlbumsListener mListener;
	//Use store current user data
	private User mUser = null;

    public static final AlbumsListHeaderFragment newInstance()
    {
    	AlbumsListHeaderFragment f = new AlbumsListHeaderFragment();
        return f;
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
     * Keeps a Parcel copy instead of the caller's object; a null user leaves the previous one in
     * place.
     */
    public void setUser(User user)
    {
		if (user != null)
		{							
			Parcel parcel = Parcel.obtain();
			user.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);			
			parcel.recycle();
		}	
    }
	
	public void setData(Intent intent)
	{
		// A missing extra yields null, and refresh skips null captions, so the views keep the text
		// they already have.
		mBackButtonText = intent.getStringExtra("btn_back_caption");
		mHeaderText = intent.getStringExtra("header_caption");
		
		setUser((User) intent.getParcelableExtra("user"));
	}
	
	public void refresh()
	{
		// Each view is checked for null because refresh is public and can run before onCreateView
		// has created the views.
		if (btnBackButton != null && mBackButtonText != null)
		{
			btnBackButton.setText(mBackButtonText);
		}
		
		if (mViewHeader != null && mHeaderText != null)
		{
			mViewHeader.setText(mHeaderText);
		}
		
		//Display add album button if current user is owner
		if (btnAddAlbumButton != null && mUser != null && BravaRelApplication.currentUser != null)
		{
			if (mUser.userId != BravaRelApplication.currentUser.userId)
			{
				btnAddAlbumButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				btnAddAlbumButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_header_albums_list, container, false);
        
        mViewHeader = (TextView) rootView.findViewById(R.id.header_title);        
        
        btnBackButton = (Button) rootView.findViewById(R.id.btnBackButton);
        btnBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mListener.OnBackButtonClick();
			}
		});
        
        btnAddAlbumButton = (Button) rootView.findViewById(R.id.btnAddAlbumButton);
        btnAddAlbumButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mListener.OnAddAlbumButtonClick();
			}
		});
        
		//Display add album button if current user is owner
		if (mUser != null && BravaRelApplication.currentUser != null)
		{
			if (mUser.userId != BravaRelApplication.currentUser.userId)
			{
				btnAddAlbumButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				btnAddAlbumButton.setVisibility(View.VISIBLE);
			}
		}
        
        return rootView;
    }
    
    public void onResume() 
    {    	
    	super.onResume();
    	
    	refresh();
    }
}
