package com.bravarel.fragment.filter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.bravarel.app.R;
import com.bravarel.view.ButtonAutoBg;

/**
 * Header bar for the filter screen. Button clicks are forwarded to the host activity, which must
 * implement OnActionFilterHeaderListener or attaching fails.
 */
public class ApplyFilterHeaderFragment extends Fragment {

	// Declare Interface
	OnActionFilterHeaderListener mListener;

	private Button btnRetakeButton = null;
	private ButtonAutoBg btnNextButton = null;
	private ToggleButton btnFrameButton = null;
	private ImageButton btnRotate = null;
	
	// Define OnActionFilterHeaderListener interface
	// This interface defines callbacks that the host activity must implement
	public interface OnActionFilterHeaderListener {
		public void OnRetakeClick();
		public void OnNextClick();
	}

	// Factory method
	public static final ApplyFilterHeaderFragment newInstance() {
		ApplyFilterHeaderFragment f = new ApplyFilterHeaderFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Attach listener object of parent activity
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnActionFilterHeaderListener so we can send events to the
			// host
			mListener = (OnActionFilterHeaderListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionFilterHeaderListener");
		}
	}

	/**
	 * The show, hide, enable and disable methods do nothing before onCreateView has run, because
	 * the button fields are still null until then.
	 */
	public void showRetakeButton() {
		if (btnRetakeButton != null) {
			btnRetakeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no space in the header.
	 */
	public void hideRetakeButton() {
		if (btnRetakeButton != null) {
			btnRetakeButton.setVisibility(View.GONE);
		}
	}
	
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
	
	public void showFrameButton() {
		if (btnFrameButton != null) {
			btnFrameButton.setVisibility(View.VISIBLE);
		}
	}

	public void hideFrameButton() {
		if (btnFrameButton != null) {
			btnFrameButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.work_header_filter, container, false);
		
		// Setting up button Retake
		btnRetakeButton = (Button) root.findViewById(R.id.btn_retake);
		// Click handlers rely on mListener, which onAttach sets before the view is created.
		btnRetakeButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				mListener.OnRetakeClick();
			}
		});
		
		
		// Setting up button Next
		btnNextButton = (ButtonAutoBg) root.findViewById(R.id.btn_next);
		btnNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.OnNextClick();
			}
		});
		
		return root;
	}
}
