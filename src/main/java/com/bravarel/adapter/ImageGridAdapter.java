/*
 * Shows Image records as grid thumbnails with like and comment counts and a checkmark for selected
 * items. The constructor prefetches every image in the list into the loader's caches. Taps on a
 * thumbnail go to OnActionImageGridAdapterListener with the image and its position.
 */
package com.bravarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

/**
 * Grid adapter for images to display thumbs.
 */
public class ImageGridAdapter extends ArrayAdapter<Image> {

	/**
	 * Views holder
	 */
	static class ViewHolder {
		ImageView image;
		TextView likes;
		TextView comments;
		ImageView checkmark;
	}

	private ArrayList<Image> mImageList;
	private LayoutInflater mInflater;
	/**
	 * Radius 5 rounded corners, reset before loading, memory and disk caching.
	 */
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	private OnActionImageGridAdapterListener mListener;

	public interface OnActionImageGridAdapterListener {
		void OnTapImageClick(final Image image, int position);
	}

	public ImageGridAdapter(Context context, ArrayList<Image> list,
			OnActionImageGridAdapterListener listener) {
		super(context, 0, list);
		mImageList = list;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		mImageLoader = BravaRelApplication.imageLoader;

		// Prefetching covers only the items present at construction; later additions are loaded
		// when first shown.
		cacheImageList(mImageList, options);
	}

	/**
	 * Static so other code can warm the cache for any list with matching options. The listener
	 * does nothing, so each loaded bitmap is kept only through the caching flags in options.
	 */
	public static void cacheImageList(ArrayList<Image> mImageList,
			DisplayImageOptions options) {
		ImageLoader mImageLoader = BravaRelApplication.imageLoader;
		for (int i = 0; i < mImageList.size(); i++) {
			mImageLoader.loadImage(mImageList.get(i).url, options,new SimpleImageLoadingListener() {
			}
			);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Any non-null convertView is treated as one of these rows and its tag is cast to
		// ViewHolder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_home_thumb_image,
					null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.image_view);
			holder.likes = (TextView) convertView
					.findViewById(R.id.likes_number_view);
			holder.comments = (TextView) convertView
					.findViewById(R.id.comments_number_view);
			holder.checkmark = (ImageView) convertView
					.findViewById(R.id.check_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.likes.setText(mImageList.get(position).likesCount);
		holder.comments.setText(mImageList.get(position).commentsCount);
		mImageLoader.displayImage(mImageList.get(position).url, holder.image,
				options);

		// A new listener is built on every bind and captures this position, so a tap reports the
		// position the view was last bound to.
		View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnTapImageClick(mImageList.get(position),
							position);
				}

			}
		};
	
		// The checkmark follows the image's selected state in both directions, so recycled cells
		// do not keep a stale mark.
		if (mImageList.get(position).isSelectedState()) {
			holder.checkmark.setVisibility(View.VISIBLE);
		} else {
			holder.checkmark.setVisibility(View.GONE);
		}

		holder.image.setOnClickListener(itemClickListener);

		return convertView;
	}

}
