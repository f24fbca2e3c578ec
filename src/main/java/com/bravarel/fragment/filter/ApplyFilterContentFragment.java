/*
 * Shows the image being filtered in an ImageView, with a BlurPreview overlay inside a square area
 * sized from the inherited width. newInstance keeps the ImageEffects and a blur listener in
 * fields. onCreateView passes the effects to the preview and registers this fragment as its
 * listener, so preview changes reach onBlurChanged and are relayed to the listener given to
 * newInstance. The host swaps the shown bitmap with updateView, grabs the rendered image with
 * getCachedBitmap, and drives the preview's fade and rotation through this fragment.
 */
package com.bravarel.fragment.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravarel.app.R;
import com.bravarel.fragment.SuperWatermarkFragment;
import com.bravarel.pojo.ImageEffects;
import com.bravarel.view.BlurPreview;
import com.bravarel.view.BlurPreview.OnBlurChangedListener;

public class ApplyFilterContentFragment extends SuperWatermarkFragment
		implements BlurPreview.OnBlurChangedListener {
	
	private ImageView mImageView;
            
    private ImageEffects e;
    private OnBlurChangedListener listener;
    
    private BlurPreview blur;
        
    public static final ApplyFilterContentFragment newInstance( ImageEffects e, OnBlurChangedListener l) {
    	ApplyFilterContentFragment f = new ApplyFilterContentFragment();
    	f.e = e;
    	f.listener = l;
    	return f;
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.work_content_filter, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image_view);		
		blur = (BlurPreview) v.findViewById(R.id.blur_preview);
		// This fragment is the preview's listener rather than the outer listener, so every blur
		// change passes through onBlurChanged.
		blur.init(e, this);
		// Called before the overlay is sized, which uses the inherited width field.
		this.initWatermark(v);
		RelativeLayout F = (RelativeLayout)v.findViewById(R.id.content_filter_overlay);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) F.getLayoutParams();
		// Both sides take the same value, so the overlay is a square with side width.
		lp.width=width;lp.height=width;
		// For a boolean rule such as CENTER_IN_PARENT, an anchor value of 0 means false, so
		// centering is switched off for the overlay.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		F.setLayoutParams(lp);  			
				
		return v;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// mImageView is null if onCreateView never ran. Clearing the drawable drops the shown
		// image while the fragment is paused.
		if(mImageView != null) {
			mImageView.destroyDrawingCache();
			mImageView.setImageDrawable(null);			
		}
	}
	
	/**
	 * Swaps the shown image. Calls made before the view exists are ignored. The drawing cache is
	 * dropped first so no copy of the previous image lingers.
	 */
	public void updateView(Bitmap b) {
		if(mImageView != null) {
			mImageView.destroyDrawingCache();
			mImageView.setImageBitmap(b);			
		}		
	}
	
	public Bitmap getCachedBitmap() {
		// Renders the ImageView as it appears now into a new ARGB_8888 bitmap. The view must
		// already be laid out, because createBitmap throws IllegalArgumentException when the width
		// or height is 0.
		Bitmap b = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		mImageView.draw(c);
		return b;
	}



	@Override
	public void onBlurChanged() {
		// Passes the preview's change on to the listener given to newInstance.
		listener.onBlurChanged();		
	}
	
	
	public void fadeBlur() {
		blur.fadeIn();
	}
	
	public void rotateBlur90() {
		blur.rotateBlur90();
	}
		
}
