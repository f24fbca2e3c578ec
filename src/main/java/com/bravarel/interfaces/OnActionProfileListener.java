/*
 * Callbacks for profile actions on a User; the following, followers and likes callbacks also carry
 * a string token, and OnRefreshContent comes with and without a User.
 */
package com.bravarel.interfaces;

import com.bravarel.pojo.User;

public interface OnActionProfileListener {
	void OnProfileSendMsgClick(User u);

	void OnProfileMenuClick(User u);

	void OnRefreshContent(User u);

	void OnRefreshContent();

	void OnHideLoginOptions();

	void OnLogout();
	
	void OnProfileFollowingClick(User u, String ftoken);
	
	void OnProfileFollowersClick(User u, String ftoken);
	
	void OnProfileLikesClick(User u, String ftoken);
}
