/*
 * Camera-screen footer that inflates cancel, take-picture and gallery buttons and forwards their
 * taps to the hosting activity through OnActionCameraFooterListener. onAttach binds the host as
 * that listener, so it runs before any click can be delivered. onCreateView wires each button to
 * this fragment's onClick, which dispatches by view id and ignores any other id. The take-picture
 * button is enabled only when the host, cast to CameraActivity, reports a camera available.
 */
package com.bravarel.fragment.camera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.activity.CameraActivity;
import com.bravarel.app.R;

public class CameraFooterFragment extends Fragment implements View.OnClickListener{

	OnActionCameraFooterListener mListener;
	private Button btnCancel, btnTakePicture, btnGallery;

	public static final CameraFooterFragment newInstance() {

		CameraFooterFragment fragment = new CameraFooterFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails at attach time with a message
			// naming the interface.
			mListener = (OnActionCameraFooterListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionCameraFooterListener");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			mListener.OnCancelClick();
			break;
		case R.id.btnTakePicture:
			mListener.OnTakePictureClick();
			break;
		case R.id.btnGallery:
			mListener.OnGalleryClick();
			break;
		default:
			
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View changeView = inflater.inflate(R.layout.work_footer_camera,
				container, false);

		btnCancel = (Button) changeView.findViewById(R.id.btnCancel);
		btnTakePicture = (Button) changeView.findViewById(R.id.btnTakePicture);
		btnGallery = (Button) changeView.findViewById(R.id.btnGallery);
		
		btnCancel.setOnClickListener(this);
		btnTakePicture.setOnClickListener(this);
		btnGallery.setOnClickListener(this);
		// The host must be a CameraActivity; camera availability is checked once each time the
		// view is created.
		if (!((CameraActivity)getActivity()).isCameraAvailable()){
			btnTakePicture.setEnabled(false);
		}else{
			btnTakePicture.setEnabled(true);
		}
		return changeView;
	}

	public interface OnActionCameraFooterListener {
		public void OnTakePictureClick();
		public void OnGalleryClick();
		public void OnCancelClick();
	}
}
