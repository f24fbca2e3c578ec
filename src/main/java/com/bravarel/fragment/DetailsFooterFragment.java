/*
 * Builds a translucent footer bar of five buttons for one Image's detail view and forwards each
 * click to the listener passed to newInstance. likeTaskFinished paints the like and star buttons
 * from the image's isLiked, isPromoted and isMyImage flags, and both onCreateView and refresh call
 * it. The like button shows a spinner from its click until the next likeTaskFinished call repaints
 * it.
 */
package com.bravarel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.pojo.Image;

public class DetailsFooterFragment extends Fragment implements OnClickListener {
	
	private Button btnLike;
	private Button btnComments;
	private Button btnShare;
	private Button btnStar;
	private Button btnUsers;
	Image mImage;
	OnActionDetailsFooterListener mListener;
	
	
	/**
	 * Image and listener are kept only in fields, so a fragment built any other way has neither:
	 * its clicks are ignored and its buttons keep their layout look.
	 */
	public static final DetailsFooterFragment newInstance(Image image, OnActionDetailsFooterListener listener){
		DetailsFooterFragment fragment = new DetailsFooterFragment();
		fragment.setImage(image);
		fragment.setListener(listener);
		return fragment;
	}
	
	public void setImage(Image image){
		this.mImage = image;
	}
	
	public interface OnActionDetailsFooterListener{
		public void OnUsersClick();
		public void OnLikeClick();
		public void OnCommentsClick();
		public void OnStarClick();
		public void OnShareClick();
	}
	
	
	public void setListener(OnActionDetailsFooterListener listener){
		this.mListener = listener;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	
	@Override
	public void onClick(View v) {
		// With no listener every click is ignored, including the like spinner.
		if(mListener != null){
			switch (v.getId()) {
			case R.id.btnUsers:
				mListener.OnUsersClick();
				break;
				
			case R.id.btnLike:
				mListener.OnLikeClick();
				// The spinner stays until likeTaskFinished sets the liked or unliked icon.
				btnLike.setBackgroundResource(R.animator.spinner);
				break;
				
			case R.id.btnComments:
				mListener.OnCommentsClick();
				break;
				
			case R.id.btnStar:
				mListener.OnStarClick();
				break;
				
			case R.id.btnShare:
				mListener.OnShareClick();
				break;

			default:
				break;
			}
		}
	}
	
	
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View changeView = inflater.inflate(R.layout.work_footer_details, container, false);

		btnLike = (Button)changeView.findViewById(R.id.btnLike);
		btnComments = (Button)changeView.findViewById(R.id.btnComments);
		btnStar = (Button)changeView.findViewById(R.id.btnStar);
		btnShare = (Button)changeView.findViewById(R.id.btnShare);
		btnUsers = (Button)changeView.findViewById(R.id.btnUsers);
		
		btnLike.setOnClickListener(this);
		btnComments.setOnClickListener(this);
		btnStar.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnUsers.setOnClickListener(this);

		Drawable fragmentBg = getResources().getDrawable(R.drawable.navbar_bg);
		// An alpha of 238 out of 255 leaves the bar slightly see-through. Below API 16
		// setBackgroundDrawable is used because setBackground only exists from API 16, and the
		// lint annotation covers that branch.
		fragmentBg.setAlpha(238);
		if(Build.VERSION.SDK_INT < 16)
			changeView.setBackgroundDrawable(fragmentBg);
		else
			changeView.setBackground(fragmentBg);
		
		// Repaints here because a refresh before the view existed found null buttons and did
		// nothing.
		likeTaskFinished(null, mImage);
		
		return changeView;
    }
	
	/**
	 * holder is not used. Nothing changes until the buttons exist and an image is given. The star
	 * uses INVISIBLE rather than GONE, so it keeps its space and the other buttons don't shift.
	 */
	public void likeTaskFinished(Holder holder, Image image){
		if (image != null && btnLike != null && btnStar != null){
			if(image.isLiked){
				btnLike.setBackgroundResource(R.drawable.icon_liked);
			}else{
				btnLike.setBackgroundResource(R.drawable.icon_like);
			}
			if(image.isPromoted){
				btnStar.setBackgroundResource(R.drawable.icon_promoted);
			}else{
				btnStar.setBackgroundResource(R.drawable.icon_promo);
			}
			if(image.isMyImage())
				btnStar.setVisibility(View.VISIBLE);
			else
				btnStar.setVisibility(View.INVISIBLE);
		}
	}
	
	public void refresh(Image image) {
		this.mImage = image;
		likeTaskFinished(null, mImage);	     
	}

}
