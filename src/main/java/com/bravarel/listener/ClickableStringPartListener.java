/*
 * Click callback taking a User, a type string and extra text; its two constants name type values.
 */
package com.bravarel.listener;

import com.bravarel.pojo.User;

public interface ClickableStringPartListener {
	public final static String CLICABLE_USER = "username";
	public final static String CLICABLE_TAG = "tag";

	public void onClick(User u, String gotoType, String additional);
}
