/*
 * Callbacks for album screen actions: button clicks, refresh requests with two flags, and
 * notifications when an Album is created or updated, or when its cover is chosen.
 */
package com.bravarel.listener;

import com.bravarel.pojo.Album;

public interface OnActionAlbumsListener {
	public void OnEditButtonClick();

	public void OnSaveAlbumButtonClick();

	public void OnAddAlbumButtonClick();

	public void OnRemoveImagesButtonClick();

	public void OnDoneButtonClick();

	public void OnRefreshAlbumImages(boolean addNew, boolean isPlus);

	public void OnAddImagesButtonClick(Album album);

	public void OnCreateAlbumFinished(Album album);
	
	public void OnUpdateAlbumFinished(Album album);	

	public void OnBackButtonClick();
	
	public void OnChooseCoverAlbumClick(Album album);	
}
