package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM push client (GCMBroadcastReceiver): the receiver the manifest declares for
 * push broadcasts; it hands each one to the app's GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, intent);
	}
}
