/*
 * Helpers that run a shell command and hand an apk file to the system installer.
 */
package com.welnotro.utiles;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommTool {

	/** Runs a command such as chmod; its output is not read. */
	public static void exec(String[] cmd) {
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// Blocks until the command exits. Errors are only logged through LogUtile.
			p.waitFor();
		} catch (Exception e) {
			LogUtile.setDlog("exec " + e);
		}
	}

	/** Makes the apk readable and asks the system to install it. */
	public static void InstallFile(File f, Context context) {
		// Mode 705 gives the owner full rights and everyone else read and execute, so processes
		// other than this app's can read the file.
		exec(new String[] { "chmod", "705", f.getAbsolutePath() });
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The flag is needed because the given context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
