/*
 * Camera-screen header whose flash and switch buttons send their taps to the hosting activity
 * through OnActionCameraHeaderListener. onAttach binds the host as listener, onCreateView inflates
 * and wires both buttons, and onResume shows or hides the switch button using the host's
 * front-camera check. Because this runs on every resume, the visibility is refreshed whenever the
 * fragment returns to the foreground.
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

public class CameraHeaderFragment extends Fragment implements View.OnClickListener {

	OnActionCameraHeaderListener mListener;
	private Button btnFlash, btnSwitch;

	public static final CameraHeaderFragment newInstance() {

		CameraHeaderFragment fragment = new CameraHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails at attach time with a message
			// naming the interface.
			mListener = (OnActionCameraHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionCameraHeaderListener");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFlash:
			mListener.OnCameraFlashClick();
			break;
		case R.id.btnSwitch:
			mListener.OnCameraSwitchClick();
			break;
		default:
			
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the check when no view has been created yet; the host must be a CameraActivity.
		if (btnSwitch != null){
			if (!((CameraActivity)getActivity()).isFrontCameraAvailable()){
				btnSwitch.setVisibility(View.GONE);
			}else{
				btnSwitch.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View changeView = inflater.inflate(R.layout.work_header_camera,
				container, false);

		btnFlash = (Button) changeView.findViewById(R.id.btnFlash);
		btnSwitch = (Button) changeView.findViewById(R.id.btnSwitch);
		
		btnFlash.setOnClickListener(this);
		btnSwitch.setOnClickListener(this);
		
		return changeView;
	}

	public interface OnActionCameraHeaderListener {
		public void OnCameraFlashClick();
		public void OnCameraSwitchClick();
	}
}
