package com.bravarel.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Content;

/**
 * Empty content of the HOME state. The home screen shows the feed instead, so this only fills
 * the content area.
 */
public class HomeContentFragment extends Content {

	public static final HomeContentFragment newInstance() {
		HomeContentFragment f = new HomeContentFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.work_content, container, false);
	}

	@Override
	public void refresh() {
	}
}
