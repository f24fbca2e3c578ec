/*
 * Shows image thumbnails with their like and comment counts and reports a tap on a thumbnail, with
 * the image and its position, to the listener passed at construction. getView reuses cells through
 * a PhotoHolder stored in the view's tag and loads each picture through the application-wide image
 * loader.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.pojo.Image;
import com.bravarel.view.SquareImageView;

import java.util.ArrayList;

public class TagAdapter extends ArrayAdapter<Image> {
	private ArrayList<Image> mImageList;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	private OnActionTagPhotoAdapterListener mListener;

	public TagAdapter(Activity context, ArrayList<Image> imageList, OnActionTagPhotoAdapterListener listener) {
		super(context, 0, imageList);

		mImageList = imageList;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		// Pictures are reset before loading so a recycled cell does not flash its old image.
		// Unlike the avatar lists, no rounding displayer is used.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		mImageLoader = BravaRelApplication.imageLoader;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Image image = mImageList.get(position);

		final PhotoHolder holder;
		// A view is reused only when its tag is a PhotoHolder; otherwise a new cell is inflated
		// and its views are looked up once.
		if (convertView != null && (convertView.getTag() instanceof PhotoHolder)) {
			holder = (PhotoHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.item_home_thumb_image, null);
			holder = new PhotoHolder();
			holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);
			holder.likesCountView = (TextView) convertView.findViewById(R.id.likes_number_view);
			holder.commentsCountView = (TextView) convertView.findViewById(R.id.comments_number_view);
			convertView.setTag(holder);
		}

		holder.likesCountView.setText(image.likesCount);
		holder.commentsCountView.setText(image.commentsCount);
		// The medium-size URL is preferred, and url is used when mediumURL is null or empty; for
		// example, an image with mediumURL "" loads from url.
		if (!TextUtils.isEmpty(image.mediumURL)) {
			mImageLoader.displayImage(image.mediumURL, holder.imageView, options);
		} else {
			mImageLoader.displayImage(image.url, holder.imageView, options);
		}
		
		// Built on each bind so the captured image and position belong to the item now shown,
		// replacing the listener a recycled view carried.
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnTapImageClick(image, position);
			}
		};
		holder.imageView.setOnClickListener(itemClickListener);
		return convertView;
	}

	/**
	 * Holds a cell's views so lookups happen only when the cell is inflated.
	 */
	public static class PhotoHolder extends Holder {
		SquareImageView imageView;
		TextView likesCountView;
		TextView commentsCountView;
	}

	public interface OnActionTagPhotoAdapterListener {
		void OnTapImageClick(Image image, int position);
	}

}
