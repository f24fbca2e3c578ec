/*
 * Shows a tappable popup with the like, comment and relation counts held by the application's
 * notification receiver. A tap opens the main activity's activity screen on its second tab and
 * then removes the popup from its fragment manager.
 */
package com.bravarel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravarel.activity.MainActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;

public class BadgeActivityPopup extends Fragment {

	private View mView;

	public static final BadgeActivityPopup newInstance(){
		BadgeActivityPopup fragment = new BadgeActivityPopup();
		return fragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
				
		mView = inflater.inflate(R.layout.fragment_activity_badge, container, false);
		mView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// open the activity content on its "You" tab
				((MainActivity) getActivity()).openContent(HomeFooterFragment.ACTIVITY, 1, null);
				
				// The popup removes itself after one tap. The host must be MainActivity, or the
				// cast above throws before this line runs.
				getFragmentManager().beginTransaction().remove(BadgeActivityPopup.this).commit();
			}
		});
		
		TextView tvLikeCount = (TextView)mView.findViewById(R.id.tvLikeCount);
		TextView tvCommentCount = (TextView)mView.findViewById(R.id.tvCommentCount);
		TextView tvRelationCount = (TextView)mView.findViewById(R.id.tvRelationCount);
		
		// Without a receiver, the three text views keep whatever text the layout gives them.
		if(BravaRelApplication.notificationReceiver != null){
			tvLikeCount.setText(String.valueOf(BravaRelApplication.notificationReceiver.likeCount));
			tvCommentCount.setText(String.valueOf(BravaRelApplication.notificationReceiver.commentCount));
			tvRelationCount.setText(String.valueOf(BravaRelApplication.notificationReceiver.userCount));
		}
		
        return mView;
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
}
