/*
 * Shows a full overlay offering sign-in by email, Facebook or Twitter; a tap on the overlay
 * background removes the fragment. While a button is pressed its matching hover view is visible,
 * and on finger-up the host activity starts the matching login activity. An optional 54 dp bottom
 * margin can be applied when the popup resumes.
 */
package com.bravarel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravarel.activity.FacebookActivity;
import com.bravarel.activity.LoginActivity;
import com.bravarel.activity.TwitterActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;

public class LoginOptionsPopup extends Fragment {

	private View mView;
	/**
	 * When true, onResume sets a 54 dp bottom margin on the root view.
	 */
	private boolean isNeedOffset;


	public static final LoginOptionsPopup newInstance(boolean isNeedOffset){
		LoginOptionsPopup fragment = new LoginOptionsPopup();
		fragment.setNeedOffset(isNeedOffset);
		return fragment;
	}

	public void setNeedOffset(boolean needed){
		isNeedOffset = needed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_login_options, container, false);
		mView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The buttons consume their own touches, so only taps elsewhere on the root reach
				// this listener.
				getFragmentManager().beginTransaction().remove(LoginOptionsPopup.this).commit();
			}
		});
		TextView btnLoginWithEmail = (TextView)mView.findViewById(R.id.btnloginWithEmail);
		TextView btnLoginWithFacebook = (TextView)mView.findViewById(R.id.btnLoginWithFacebook);
		TextView btnLoginWithTwitter = (TextView)mView.findViewById(R.id.btnLoginWithTwitter);
		
		TextView btnEmailHover = (TextView)mView.findViewById(R.id.btnloginWithEmailHover);
		TextView btnFacebookHover = (TextView)mView.findViewById(R.id.btnLoginWithFacebookHover);
		TextView btnTwitterHover = (TextView)mView.findViewById(R.id.btnLoginWithTwitterHover);
		
		
		btnLoginWithEmail.setOnTouchListener(new HoverListener(btnEmailHover));
		btnLoginWithFacebook.setOnTouchListener(new HoverListener(btnFacebookHover));
		btnLoginWithTwitter.setOnTouchListener(new HoverListener(btnTwitterHover));
		
		
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isNeedOffset){
			// Converts dp to px with rounding: at density 2.0, 54*2+0.5 = 108.5, which casts to
			// 108. The cast of the layout params requires a FrameLayout container.
			float scale = getActivity().getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
			layoutParams.bottomMargin = (int) (54*scale+0.5f);
			mView.setLayoutParams(layoutParams);			
		}
	}
	
	/**
	 * Started from the activity with request codes RESULT_SIGNIN, RESULT_FACEBOOK and
	 * RESULT_TWITTER, so the results go to the host activity's onActivityResult, not to this
	 * fragment.
	 */
	private void click(View v){
		switch(v.getId()){	
		case R.id.btnloginWithEmail:
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivityForResult(loginIntent, BravaRelApplication.RESULT_SIGNIN);
			break;
		case R.id.btnLoginWithFacebook:
			Intent fbIntent = new Intent(getActivity(), FacebookActivity.class);
			getActivity().startActivityForResult(fbIntent, BravaRelApplication.RESULT_FACEBOOK);		
			break;
		case R.id.btnLoginWithTwitter:
			Intent twitterIntent = new Intent(getActivity(), TwitterActivity.class);
			getActivity().startActivityForResult(twitterIntent, BravaRelApplication.RESULT_TWITTER);	
			break;			
		}				
	}

	private class HoverListener implements View.OnTouchListener{

		private View hover;

		public HoverListener(View hover){
			this.hover = hover;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down shows the hover view, up hides it and acts as a click, and cancel only hides
			// it; other actions return false. The click fires on up wherever the finger is lifted,
			// since the position is not checked.
			boolean handled = true;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hover.setVisibility(View.VISIBLE);
				break;

			case MotionEvent.ACTION_UP: 
				hover.setVisibility(View.INVISIBLE);
				
				click(v);
				
				break;

			case MotionEvent.ACTION_CANCEL:
				hover.setVisibility(View.INVISIBLE);
				break;

			default:
				handled = false;
			}
			return handled; 
		}
	}
}
