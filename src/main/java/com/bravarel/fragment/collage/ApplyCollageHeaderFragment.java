/*
 * Inflates the collage header bar, keeps references to its back and next buttons, and passes each
 * tap to the host activity, which is cast once in onAttach. The host toggles next through
 * enableNextButton and disableNextButton, and these only touch the button once onCreateView has
 * stored it. A freshly inflated view starts again from the layout's own enabled state.
 */
package com.bravarel.fragment.collage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

/**
 * Header bar for the collage screen with back and next buttons. Clicks are forwarded to the host
 * activity, which must implement OnActionCollageHeaderListener.
 */
public class ApplyCollageHeaderFragment extends Fragment {

	OnActionCollageHeaderListener mListener;
	private Button btnBackButton = null;
	private Button btnNextButton = null;

	public interface OnActionCollageHeaderListener {
		public void OnBackClick();
		public void OnNextClick();
	}

	public static final ApplyCollageHeaderFragment newInstance() {
		ApplyCollageHeaderFragment f = new ApplyCollageHeaderFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time with a
			// message naming it, not later on the first click.
			mListener = (OnActionCollageHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionCollageHeaderListener");
		}
	}

	/**
	 * Both do nothing before onCreateView has run.
	 */
	public void enableNextButton() {
		if (btnNextButton != null) {
			btnNextButton.setEnabled(true);
		}
	}

	public void disableNextButton() {
		if (btnNextButton != null) {
			btnNextButton.setEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.work_header_collage, container, false);

		btnBackButton = (Button) root.findViewById(R.id.btnBack);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnBackClick();
			}
		});

		// Reassigned on every onCreateView, so enable and disable calls always act on the current
		// view's button.
		btnNextButton = (Button) root.findViewById(R.id.btnNext);
		btnNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnNextClick();
			}
		});

		return root;
	}
}
