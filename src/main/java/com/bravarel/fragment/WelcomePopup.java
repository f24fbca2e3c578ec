/*
 * Shows a full-screen welcome layout that removes itself on any tap and then records, in the
 * default shared preferences, that the welcome has been seen by storing false under IS_FIRST_RUN.
 */
package com.bravarel.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;

public class WelcomePopup extends Fragment {
    
	/**
	 * Key in the default shared preferences; the only value this class ever writes under it is
	 * false.
	 */
	public static String IS_FIRST_RUN = "isFirstTime";
	
	public static final WelcomePopup newInstance(){
		WelcomePopup fragment = new WelcomePopup();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_welcome_popup, container, false);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = 
					getFragmentManager().beginTransaction(); 
				// The removal is committed before the flag is written; commit() only schedules the
				// transaction, so the fragment is still attached and getActivity() still resolves
				// inside markFirstTimeShow.
				fragmentTransaction.remove(WelcomePopup.this).commit();
				markFirstTimeShow();
			}
		});
		return v;
	}
	
	private void markFirstTimeShow(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit() writes synchronously, so the flag is on disk before this method returns.
		prefs.edit().putBoolean(IS_FIRST_RUN, false).commit();
	}
}
