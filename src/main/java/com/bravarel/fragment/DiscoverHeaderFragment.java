package com.bravarel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

/**
 * Discover header: the logo with a refresh and a search button. Clicks go to the host activity,
 * which must implement OnDiscoverHeaderListener.
 */
public class DiscoverHeaderFragment extends Header {

	OnDiscoverHeaderListener mListener;
	private Button btnRefresh = null;
	private Button btnSearch = null;
	private boolean isDisableRefresh = false;
	private boolean isShowSearch = true;

	public interface OnDiscoverHeaderListener {
		public void OnRefreshClick();
		public void OnSearchClick();
	}

	public static final DiscoverHeaderFragment newInstance() {
		DiscoverHeaderFragment fragment = new DiscoverHeaderFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnDiscoverHeaderListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDiscoverHeaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discover_header, container, false);

		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnRefreshClick();
			}
		});

		btnSearch = (Button) view.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnSearchClick();
			}
		});

		refresh(isDisableRefresh, isShowSearch);
		return view;
	}

	/**
	 * Refresh is disabled while a discover tab loads, and search is shown only on the tabs that
	 * can search. The state is kept, so a call made before the view exists shows once it does.
	 */
	public void refresh(boolean isDisableRefresh, boolean isShowSearch) {
		this.isDisableRefresh = isDisableRefresh;
		this.isShowSearch = isShowSearch;
		if (btnRefresh != null) {
			btnRefresh.setEnabled(!isDisableRefresh);
		}
		if (btnSearch != null) {
			btnSearch.setVisibility(isShowSearch ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
