package com.bravarel.fragment.login;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.activity.MainActivity;
import com.bravarel.app.R;
import com.bravarel.fragment.WelcomePopup;
import com.bravarel.fragment.base.Header;

/**
 * Logo header of the login screen. On the first run it asks the activity to show the welcome
 * popup, which clears the flag when tapped.
 */
public class LoginHeaderFragment extends Header {

	private MainActivity mActivity;

	public static final LoginHeaderFragment newInstance(MainActivity activity) {
		LoginHeaderFragment f = new LoginHeaderFragment();
		f.setActivity(activity);
		return f;
	}

	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_header, container, false);

		if (mActivity != null && PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(WelcomePopup.IS_FIRST_RUN, true)) {
			mActivity.showWelcomePopup();
		}

		return v;
	}
}
