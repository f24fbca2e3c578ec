/*
 * Callback that delivers a list of Image objects once they are ready.
 */
package com.bravarel.interfaces;

import com.bravarel.pojo.Image;

import java.util.ArrayList;

public interface IItemsReadyListener {

	void onItemsReady(ArrayList<Image> imagesList);
	
}
