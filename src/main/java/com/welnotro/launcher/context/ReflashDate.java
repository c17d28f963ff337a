/*
 * A broadcast receiver that, on any intent it receives, sets the isupdate and isupdateMessage
 * flags in the private launcher_profile preferences to false, saved synchronously with commit.
 */
package com.welnotro.launcher.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ReflashDate extends BroadcastReceiver {

	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("naif", "ReflashDate");
		sp = context.getSharedPreferences("launcher_profile", Context.MODE_PRIVATE);
		editor = sp.edit();
		editor.putBoolean("isupdate", false);
		editor.putBoolean("isupdateMessage", false);
		editor.commit();
	}

}
