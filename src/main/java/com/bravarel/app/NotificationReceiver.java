package com.bravarel.app;

/**
 * Plain holder of counts; the field names match the GCMIntentService preference keys.
 */
public class NotificationReceiver {

	public int likeCount;
	public int commentCount;
	public int userCount;
	public int messageCount;
	public int totalCount;
}
