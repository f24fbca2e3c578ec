package com.bravarel.listener;

import com.bravarel.fragment.base.Holder;
import com.bravarel.pojo.Image;

public interface LikeImageCallback {
	/**
	 * Callback for result of like image
	 */
	public void likeTaskFinished(Holder holder, Image image);

}
