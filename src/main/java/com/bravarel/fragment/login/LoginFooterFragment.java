package com.bravarel.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.activity.CreateAccountActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Footer;

/**
 * Bottom bar of the login screen: log in opens the login options, sign up opens account creation.
 */
public class LoginFooterFragment extends Footer implements View.OnClickListener {

	public static final LoginFooterFragment newInstance() {
		LoginFooterFragment f = new LoginFooterFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_footer, container, false);
		v.findViewById(R.id.btnLogin).setOnClickListener(this);
		v.findViewById(R.id.btnSignUp).setOnClickListener(this);
		return v;
	}

	/**
	 * Sign up is started from the activity, so MainActivity's onActivityResult gets the result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			((MainActivity) getActivity()).showLoginOptions();
			break;
		case R.id.btnSignUp:
			Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
			getActivity().startActivityForResult(intent, BravaRelApplication.RESULT_SIGNUP);
			break;
		}
	}
}
