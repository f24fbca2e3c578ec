/*
 * Footer bar whose add and remove buttons forward clicks to the host activity through
 * OnActionAlbumsListener. The remove button's enabled state comes from a flag that setData stores;
 * refresh and onResume apply it to the button once the view exists.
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

import com.bravarel.app.R;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;

public class AlbumImagesFooterFragment extends Fragment {

	private Button btnAddImageButton = null;
	private Button btnRemoveImagesButton = null;
	
	private Album mAlbum;
	/**
	 * Defaults to true, so the remove button stays disabled unless setData passes
	 * disableRemoveButton as false; a missing extra also keeps it disabled.
	 */
	private boolean isDisableRemoveButton = true;
	
	OnActionAlbumsListener mListener;
	
	public static final AlbumImagesFooterFragment newInstance(){
		AlbumImagesFooterFragment fragment = new AlbumImagesFooterFragment();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionAlbumsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionAlbumsHeaderListener");
		}
	}
	
	/**
	 * Only stores the values; call refresh to apply them to a button that already exists.
	 */
	public void setData(Intent intent) {
		isDisableRemoveButton = intent.getBooleanExtra("disableRemoveButton", true);
		mAlbum = intent.getParcelableExtra("album");
	}
	
	public void refresh(){
		// The button is null until onCreateView runs; in that case onResume applies the flag
		// later.
		if (btnRemoveImagesButton != null) {
			btnRemoveImagesButton.setEnabled(!isDisableRemoveButton);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_footer_album_images, container, false);
		btnAddImageButton = (Button) view.findViewById(R.id.btnAddImagesButton);
		btnAddImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the album from setData, which is null if setData was never called.
				mListener.OnAddImagesButtonClick(mAlbum);
			}
		});
		btnRemoveImagesButton  = (Button) view.findViewById(R.id.btnRemoveImagesButton);
		btnRemoveImagesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.OnRemoveImagesButtonClick();
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (btnRemoveImagesButton != null) {
			btnRemoveImagesButton.setEnabled(!isDisableRemoveButton);
		}
	}
}
