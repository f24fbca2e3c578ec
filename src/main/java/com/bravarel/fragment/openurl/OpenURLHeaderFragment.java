package com.bravarel.fragment.openurl;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar of the web page screen with a back button. The click is forwarded to the host
 * activity, which must implement OnActionOpenURLHeaderListener.
 */
public class OpenURLHeaderFragment extends Fragment {

	OnActionOpenURLHeaderListener mListener;
	private Button btnBackButton = null;

	public interface OnActionOpenURLHeaderListener {
		public void OnBackClick();
	}

	public static final OpenURLHeaderFragment newInstance() {
		OpenURLHeaderFragment fragment = new OpenURLHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionOpenURLHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionOpenURLHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_header_open_url, container, false);

		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The caption comes from the host intent extra "btn_back_caption".
		btnBackButton.setText(getActivity().getIntent().getStringExtra("btn_back_caption"));
	}
}
