/*
 * Callback that receives a path string when an image is taken.
 */
package com.bravarel.interfaces;

public interface OnImageTakenListener {
	public void onImageTaken(String path);
}
