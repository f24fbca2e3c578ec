package com.bravarel.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

/**
 * Plain header of the feed and activity tabs: the logo and nothing to click.
 */
public class HomeHeaderFragment extends Header {

	public static final HomeHeaderFragment newInstance() {
		HomeHeaderFragment f = new HomeHeaderFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.work_header, container, false);
	}
}
