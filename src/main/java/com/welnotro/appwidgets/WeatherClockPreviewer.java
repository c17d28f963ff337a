/*
 * Offers a weather plug-in APK download from a clickable image. A click opens a confirm dialog.
 * Confirming checks the network, posts a notification, picks a destination file and runs a
 * Downloader on a new thread. The listener closed over that notification rewrites its percentage
 * on each progress call. When the download finishes, the listener cancels the notification and
 * opens the package installer on the saved file.
 */
package com.welnotro.appwidgets;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Downloader;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.utiles.CommTool;

public class WeatherClockPreviewer extends ImageView implements	View.OnClickListener {

	private static final String DOWNLOAD_URL = "/download/get/tqt";
	
	public WeatherClockPreviewer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeatherClockPreviewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeatherClockPreviewer(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Set after inflation so every instance built from XML answers clicks with the dialog
		// below, whichever constructor the inflater used.
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setMessage("下载天气通插件");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Context context = getContext();
				// With no network the dialog action ends after a toast, before any notification or
				// file path is created.
				if (!Utilities.isNetworkAvailable(context)) {
					Toast.makeText(context, "网络不可用!", Toast.LENGTH_SHORT).show();
					return;
				}
				final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final Notification notification = new Notification();
				notification.icon = R.drawable.ic_weather;
				notification.tickerText = "开始下载";
				Intent intent = new Intent(Intent.ACTION_RUN);
				final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder.recoverBuilder(WeatherClockPreviewer.this.getContext(), notification).setContentTitle("下载天气插件").setContentText("正在下载-0%").setContentIntent(contentIntent).build();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// The truncated millisecond clock serves as both the notification id and the
				// file-name suffix, so the progress updates and the final cancel all target this
				// download's notification.
				final int id = (int) System.currentTimeMillis();
				nm.notify(id, notification);
				boolean sdcardAvailable = true;
				String downloadPath = "";
				// Without external storage the file goes into the app's cache directory instead of
				// the public Downloads folder; the choice is kept in a final copy so the finished
				// callback can tell which case applies.
				if (!Utilities.isSdcardAvailable()) {
					sdcardAvailable = false;
					downloadPath = context.getCacheDir() + "/tianqitong_" + id + ".apk";
				} else {
					downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/tianqitong_" + id + ".apk";
				}
				final boolean useSdcard = sdcardAvailable;
				final Downloader.DownloadListener listener = new Downloader.SimpleDownloadListener() {
					
					@Override
					public void onDownloadProgress(int progress, Object... tags) {
						Notification.Builder.recoverBuilder(context, notification).setContentTitle("下载天气插件").setContentText("正在下载-" + progress + "%").setContentIntent(contentIntent).build();
						nm.notify(id, notification);
					}
					
					@Override
					public void onDownloadFinished(Object... tags) {
						// The first tag is read as the saved file's path, and the install intent
						// is built from it.
						final String filePath = (String) tags[0];
						if (!useSdcard) {
							// A file in the app's private cache gets mode 705 (owner read, write
							// and execute; others read and execute) so that the installer, running
							// outside this app, can read it; files in the public Downloads folder
							// skip this step.
							CommTool.exec(new String[] { "chmod", "705", filePath });
						}
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
						// The progress notification is removed just before the installer screen is
						// started.
						nm.cancel(id);
						context.startActivity(intent);
					}
					
				};
				final Downloader downloader = new Downloader(Constant.URL + DOWNLOAD_URL, downloadPath, listener);
				// The download runs on its own thread so the dialog's button handler returns at
				// once.
				new Thread(downloader).start();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

}
