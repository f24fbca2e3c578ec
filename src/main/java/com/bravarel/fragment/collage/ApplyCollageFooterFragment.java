/*
 * Shows a horizontal strip of collage templates and reports taps on them to the hosting activity.
 * Each row shows an image from the app assets, named by the entry's frame, together with the
 * entry's name. The host must implement OnActionCollageFooterListener, which onAttach checks. The
 * host must also be an ApplyCollageActivity, because getView asks it for the current position to
 * decide which row shows the marker. After the host changes the selection it calls selectedItem,
 * invalidateItems or update so the adapter redraws every row.
 */
package com.bravarel.fragment.collage;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravarel.activity.ApplyCollageActivity;
import com.bravarel.app.R;
import com.bravarel.pojo.ImageCollage;
import com.bravarel.view.HorizontalListView;

import java.io.IOException;
import java.io.InputStream;

public class ApplyCollageFooterFragment extends Fragment {

	static class ViewHolder {
		public ImageView thumb;
		public TextView title;
		public ImageView marker;
	}
	OnActionCollageFooterListener mListener;
	
	private HorizontalListView mListviewCollages;
	/**
	 * This is the single source of the collage list. getCount, getView and the click listener all
	 * index collages() by the same position, so a tapped row always maps to the entry it displays.
	 */
	private ImageCollage mCollageHelper = new ImageCollage();
	private boolean isDisableItemClick;
	
	public static final ApplyCollageFooterFragment newInstance() {
		ApplyCollageFooterFragment fragment = new ApplyCollageFooterFragment();
        return fragment;
	}

	@Override    
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// A host of the wrong type fails here with a message naming the interface, rather than
	    	// failing later on the first tap.
	    	mListener = (OnActionCollageFooterListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement OnActionCollageFooterListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDisableItemClick = false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View view = inflater.inflate(R.layout.work_footer_collage, container, false);
	    mListviewCollages = (HorizontalListView) view.findViewById(R.id.listview);
	    // mAdapter is a field initializer, so it already exists when the view is built. It reads
	    // mCollageHelper lazily on each getCount or getView call.
	    mListviewCollages.setAdapter(mAdapter);
	    mListviewCollages.setOnItemClickListener(mCollageClickListener);
	    mListviewCollages.setClickable(true);
	    return view;
    }
	
	public interface OnActionCollageFooterListener {
	        public void OnItemCollageClick(AdapterView<?> parent, View view, int position, long id, ImageCollage.CollageData data);
	}
	 
	public AdapterView.OnItemClickListener mCollageClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// While the flag is set, exactly one click is dropped and the flag is cleared, so the
			// next click goes through normally.
			if (isDisableItemClick) {
				isDisableItemClick = false;
				return;
			}
			mListener.OnItemCollageClick(parent, view, position, id, mCollageHelper.collages().get(position));
			
		}
	};
	
	public void selectedItem(int position) {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
		// The redraw above runs even for a bad position, so the marker still updates. For example,
		// with 5 collages, a position of 5 or -1 returns before scrolling.
		if (mListviewCollages == null || position < 0 || position >= mListviewCollages.getCount())
			return;
		
		// Posting defers setSelection until after the layout pass that the notify call triggers.
		mListviewCollages.post(new Runnable() {
		    @Override
		    public void run() {
		    	mListviewCollages.setSelection(position);
			}
		});
	}
	
	public void invalidateItems() {
		mAdapter.notifyDataSetChanged();
		mListviewCollages.post(new Runnable() 
		{
		    @Override
		    public void run() {
		    	// This runs after the posted queue reaches it, so the notify above has already
		    	// been handled before the layout is redone.
		    	mListviewCollages.invalidateLayout();
			}
		});
	}
	
	public void update() {
		mAdapter.notifyDataSetChanged();	
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
	    public int getCount() {
			return mCollageHelper.collages().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageCollage.CollageData data = mCollageHelper.collages().get(position);
			// A new row view is inflated on every call and convertView is ignored, so each bind
			// also decodes the asset bitmap again.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_filter, null);
			ImageView image = (ImageView) view.findViewById(R.id.image_thumb);
			Bitmap bitmap = getBitmapFromAssets(data.frame);
			image.setImageBitmap(bitmap);
			
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(data.name);
			
			ImageView marker = (ImageView) view.findViewById(R.id.image_mark);
			
			// Only the row equal to the activity's current position shows the marker. INVISIBLE
			// rather than GONE keeps every row the same width.
			if (((ApplyCollageActivity)getActivity()).getCurrentPosition() == position) {
				marker.setVisibility(View.VISIBLE);
			} else {
				marker.setVisibility(View.INVISIBLE);
			}
			return view;
		}
		
		// Returns null when the asset cannot be opened, and the ImageView then shows nothing. The
		// stream is closed in finally whether decoding succeeds or not.
		private Bitmap getBitmapFromAssets(String fileName) {
			AssetManager assetManager = getActivity().getAssets();
	        Bitmap bitmap = null;
	        InputStream is = null;
	        try {
	            is = assetManager.open(fileName);
	            bitmap = BitmapFactory.decodeStream(is);
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	        	if (is != null) {
	        		try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
            return bitmap;
		}
	};
	
}
