/*
 * Callback that receives an int key identifying a request once it is ready.
 */
package com.bravarel.interfaces;

public interface IFollowListener {

	void onRequestReady(int keyRequest);
	
}
