package com.bravarel.fragment.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;
import com.bravarel.view.CameraPreview;

/**
 * Holds the camera preview surface. The host activity initialises, resumes and releases it.
 */
public class CameraContentFragment extends Fragment {

	private CameraPreview mPreview;

	public static final CameraContentFragment newInstance() {
		CameraContentFragment fragment = new CameraContentFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_camera, container, false);
		mPreview = (CameraPreview) view.findViewById(R.id.camera_preview);
		return view;
	}

	/**
	 * Null until the view has been created.
	 */
	public CameraPreview getCameraInstance() {
		return mPreview;
	}
}
