/*
 * Binds a list of Album objects to rows of item_list_album. Each row shows a rounded cover, a
 * title with its photo count, an edit arrow and a delete button that starts hidden. The hosting
 * code marks one row with showDeleteButton, and getView fades the delete button in on that row.
 * Taps on the arrow or on the delete button pass the row's Album, read from the view tag, to the
 * OnActionAlbumAdapterListener. Edit arrows appear only after setUser has been given a user whose
 * userId matches the application's current user.
 */
package com.bravarel.adapter;

import android.content.Context;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.User;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class AlbumsAdapter extends ArrayAdapter<Album>{
	private LayoutInflater mInflater;
	private ArrayList<Album> mItems;
	private OnActionAlbumAdapterListener mAlbumListener;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	/**
	 * Row position whose delete button is shown; Integer.MIN_VALUE means none, which
	 * isShownDeleteButton tests and a delete tap restores.
	 */
	private int mDeletePosition = Integer.MIN_VALUE;
	private User mUser = null;

	public AlbumsAdapter(Context pContext, OnActionAlbumAdapterListener listener,ArrayList<Album> items) {
		super(pContext, 0, items);
		mItems =items;
		mInflater = LayoutInflater.from(pContext);
		this.mAlbumListener= listener;

		// Covers are reset before loading, so a recycled row does not briefly show another album.
		// They are cached in memory and on disc, and drawn with corners rounded by 6.
		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(6)).build();

		mImageLoader = BravaRelApplication.imageLoader;
	}

	/**
	 * Set an user object
	 * @param user
	 */
	public void setUser(User user){
		if ( user != null ){
			// Stores a copy made by writing the user to a pooled Parcel, rewinding to position 0
			// so reading starts at the data, and reading it back. A null user leaves the previous
			// value in place.
			Parcel source = Parcel.obtain();
			user.writeToParcel(source, 0);
			source.setDataPosition(0);
			this.mUser = User.CREATOR.createFromParcel(source);
			source.recycle();
		}
	}

	static class ViewHolder {
		ImageView albumThumb;
		TextView albumInfo;
		ImageView albumArrow;
		ButtonAutoBg btnDelete;
	}

	private View.OnClickListener mDeleteClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The Album comes from the tag getView sets on each bind, so a recycled button reports
			// the album it currently shows. Clearing the mark hides the button on the next redraw.
			Album album = (Album)v.getTag();
			mAlbumListener.OnAlbumRemoveClick(album);
			mDeletePosition = Integer.MIN_VALUE;
		}
	};

	private View.OnClickListener mAlbumEditListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Album album = (Album)v.getTag();
			mAlbumListener.OnAlbumEditClick(album);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Album album = mItems.get(position);
		final ViewHolder holder;

		// Reuses a recycled row only when its tag is a ViewHolder; otherwise it inflates a row and
		// caches its child views.
		if ( convertView != null && convertView.getTag() instanceof ViewHolder){
			holder = (ViewHolder)convertView.getTag();
		}else{
			convertView = mInflater.inflate(R.layout.item_list_album, null);
			holder = new ViewHolder();
			holder.albumThumb = (ImageView)convertView.findViewById(R.id.iv_album_cover);
			holder.albumInfo = (TextView)convertView.findViewById(R.id.tv_album_info);
			holder.albumArrow = (ImageView)convertView.findViewById(R.id.iv_arrow_right);
			holder.btnDelete = (ButtonAutoBg)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}

		// Binding any album the current user does not own, or binding any row while there is no
		// current user, clears the mark whatever its position.
		if ( BravaRelApplication.currentUser == null || album.userId != BravaRelApplication.currentUser.userId){
			mDeletePosition = Integer.MIN_VALUE;
		}

		// Only the marked row shows the button, fading alpha from 0 to 1 over 500 ms on each bind.
		// Other rows keep it INVISIBLE, so its layout space stays reserved.
		if ( mDeletePosition== position && mDeletePosition > Integer.MIN_VALUE){
			final AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
			animation1.setDuration(500);
			holder.btnDelete.startAnimation(animation1);
			holder.btnDelete.setVisibility(View.VISIBLE);
		}
		else{
			holder.btnDelete.setVisibility(View.INVISIBLE);
		}

		if ( album.coverImage != null ){
			mImageLoader.displayImage(album.coverImage.url, holder.albumThumb, mOptions);
		}else{
			holder.albumThumb.setImageResource(R.drawable.album_default);
		}
		holder.albumArrow.setTag(album);
		holder.albumArrow.setOnClickListener(mAlbumEditListener);
		// For example, title "Trip" with imagesCount 12 shows "Trip (12 photos)".
		holder.albumInfo.setText(String.format("%s (%d photos)", album.title, album.imagesCount));

		holder.btnDelete.setOnClickListener(mDeleteClickListener);
		holder.btnDelete.setTag(album);

		/**
		 * User can edit his album only
		 */
		if ( mUser != null && BravaRelApplication.currentUser != null ){
			// The arrow is visible only when both users exist and share a userId; if either is
			// missing, it is hidden.
			if (mUser.userId != BravaRelApplication.currentUser.userId){
				holder.albumArrow.setVisibility(View.INVISIBLE);
			}
			else{
				holder.albumArrow.setVisibility(View.VISIBLE);
			}
		}
		else
			holder.albumArrow.setVisibility(View.INVISIBLE);

		return convertView;
	}

	public void showDeleteButton(int mDeletePosition){
		this.mDeletePosition = mDeletePosition;
	}

	/**
	 * Check if the button delete is show on the screen
	 */
	public boolean isShownDeleteButton(){
		return mDeletePosition != Integer.MIN_VALUE;
	}

	public interface OnActionAlbumAdapterListener{
		void OnAlbumEditClick(Album album);
		void OnAlbumRemoveClick(Album album);
		void OnAlbumItemClick(Album album, User user);
	}
}
