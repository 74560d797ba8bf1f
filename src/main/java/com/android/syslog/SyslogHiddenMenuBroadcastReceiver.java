/*
 * Opens SyslogActivity when a hidden-code broadcast arrives whose data URI host equals a fixed
 * code; any other broadcast is only logged.
 */
package com.android.syslog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyslogHiddenMenuBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "SyslogHiddenMenuBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String host = null;
		if (intent.getData() != null) {
			// An intent without data leaves host null, which never matches the code.
			host = intent.getData().getHost();
		}
		Log.d(TAG, TAG + " :  onReceive : action = " + action 
				+ "\n host = " + host);
		
		if("android.sky.intent.action.HIDDEN_CODE".equals(action)) {
			if("2014".equals(host)) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(context, SyslogActivity.class);
				// A new task is needed because the start comes from a receiver context, not from
				// an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
