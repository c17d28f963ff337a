/*
 * Relays every broadcast it gets, whatever its content, as a new broadcast with the UpdateVesion
 * action, after writing a debug log line.
 */
package com.welnotro.launcher.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent receiveIntent) {
			Log.d("naif", "YIUIOIUOI");
			Intent intent = new Intent();
			intent.setAction("com.welnotro.launcher.action.UpdateVesion");
			context.sendBroadcast(intent);
		}

}
