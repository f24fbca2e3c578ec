/*
 * Shows a header with a back button, a save button and a title, whose captions come from Intent
 * extras passed to setData. Clicks on either button go to the host activity, which onAttach
 * requires to implement OnActionAlbumsListener. Captions may arrive before or after the views
 * exist: refresh applies only what is present, and onResume applies all three once the views are
 * inflated.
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
import com.bravarel.listener.OnActionAlbumsListener;

public class AlbumsNewHeaderFragment extends Fragment {

   private String mBackButtonText;
   private String mSaveButtonText;
   private String mHeaderText;
   
   private Button btnBackButton = null;
   private Button btnSaveAlbumButton = null;
   private TextView mViewHeader = null;
   
   OnActionAlbumsListener mListener;
 
   public AlbumsNewHeaderFragment(){}
    
    public final static AlbumsNewHeaderFragment newInstance() {
    	
    	AlbumsNewHeaderFragment fragment = new AlbumsNewHeaderFragment();
        return fragment;
    }
        
     @Override
     public void onAttach(Activity activity) {
         super.onAttach(activity);
         try {
             // The cast fails with ClassCastException when the host lacks the listener interface;
             // it is rethrown with the host's name, so attaching stops at once instead of failing
             // later on a click.
             mListener = (OnActionAlbumsListener) activity;
         } catch (ClassCastException e) {
             throw new ClassCastException(activity.toString()
                     + " must implement OnActionAlbumsHeaderListener");
         }
     }
   
     /**
      * Only stores the three captions, and a missing extra yields null; nothing is shown until
      * refresh or onResume runs.
      */
     public void setData(Intent intent) {
    	 mBackButtonText = intent.getStringExtra("btn_back_caption");
    	 mSaveButtonText = intent.getStringExtra("btn_next_caption");
    	 mHeaderText = intent.getStringExtra("header_caption");
     }
     
     public void refresh() {
         // Each caption is applied only when its view has been created and the caption is set, so
         // refresh does nothing before onCreateView and skips captions that setData did not find.
         if (btnBackButton != null && mBackButtonText != null) {
             btnBackButton.setText(mBackButtonText);
         }
         if (btnSaveAlbumButton != null && mSaveButtonText != null) {
             btnSaveAlbumButton.setText(mSaveButtonText);
         }
         if (mViewHeader != null && mHeaderText != null) {
             mViewHeader.setText(mHeaderText);
         }
     }
     
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
    	 
         View view = inflater.inflate(R.layout.work_header_albums_new, container, false);
         mViewHeader = (TextView) view.findViewById(R.id.header_title);
         btnBackButton = (Button) view.findViewById(R.id.btnBackButton);
         btnBackButton.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				mListener.OnBackButtonClick();
 			}
 		});
         // The save button is the layout's btnNextButton view, which matches the btn_next_caption
         // extra read in setData.
         btnSaveAlbumButton = (Button) view.findViewById(R.id.btnNextButton);
         btnSaveAlbumButton.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				mListener.OnSaveAlbumButtonClick();
 			}
 		});
     	 
         return view;
     }
    
     @Override
     public void onResume() {
         super.onResume();
         // Runs after onCreateView, so all three views exist here and the captions stored earlier
         // by setData are shown at this point.
         btnBackButton.setText(mBackButtonText);
         btnSaveAlbumButton.setText(mSaveButtonText);
         mViewHeader.setText(mHeaderText);
         
     }
     
	
}
