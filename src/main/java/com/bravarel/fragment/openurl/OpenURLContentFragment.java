/*
 * Inflates a web view and loads into it the address passed in the host activity's intent, so the
 * page is fetched again each time onCreateView runs.
 */
package com.bravarel.fragment.openurl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravarel.app.R;

/**
 * Shows the page named by the host intent extra "open_url". Links open in the same view.
 */
public class OpenURLContentFragment extends Fragment {

	public static final OpenURLContentFragment newInstance() {
		OpenURLContentFragment fragment = new OpenURLContentFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_open_url, container, false);

		WebView webView = (WebView) view.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());
		// The address is read from the activity's intent, not from fragment arguments.
		webView.loadUrl(getActivity().getIntent().getStringExtra("open_url"));

		return view;
	}
}
