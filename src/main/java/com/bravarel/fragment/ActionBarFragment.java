package com.bravarel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

/**
 * Top bar declared as a static fragment in the activity layouts: back button, title and done
 * button. Clicks are forwarded to the host activity, which must implement OnActionBarListener.
 */
public class ActionBarFragment extends Fragment {

	OnActionBarListener mListener;
	private Button btnBackButton = null;
	private Button btnDoneButton = null;
	private TextView tvHeader = null;

	public interface OnActionBarListener {
		public void OnBackClick();
		public void OnDoneClick();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnActionBarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionBarListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.top_action_bar, container, false);

		// The title is the host activity's label until setHeader is called.
		tvHeader = (TextView) view.findViewById(R.id.tvActionBarHeader);
		tvHeader.setText(getActivity().getTitle());

		btnBackButton = (Button) view.findViewById(R.id.btn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		btnDoneButton = (Button) view.findViewById(R.id.btn_done);
		btnDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnDoneClick();
			}
		});

		return view;
	}

	/**
	 * The view is made while the activity's layout is inflated, so hosts may call these right
	 * after setContentView; before that they do nothing.
	 */
	public void showBackButton(String caption) {
		if (btnBackButton != null) {
			btnBackButton.setText(caption);
			btnBackButton.setVisibility(View.VISIBLE);
		}
	}

	public void hideDoneButton() {
		if (btnDoneButton != null) {
			btnDoneButton.setVisibility(View.GONE);
		}
	}

	public void setHeader(String header) {
		if (tvHeader != null) {
			tvHeader.setText(header);
		}
	}
}
