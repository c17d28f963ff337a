/*
 * Reports one download's progress to the notification bar and to broadcasts. Each instance serves
 * one resource id, which is also its notification id and PendingIntent request code. onDownStart
 * registers a receiver for taps on the notification, which pause or resume the download. finish()
 * removes the task from CacheHoder and unregisters that receiver on completion, error or cancel.
 * On completion the listener records the name and the resource, posts an install notification and
 * starts the given intent.
 */
package com.welnotro.store.downloadutill;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welnotro.launcher.R;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.model.Resource;

import java.io.File;

/**
 * 下载的通知栏进度和广播:
 * com.baoruan.download.progress (resourceId, i) 进度,
 * com.baoruan.download (resourceId, resourceName) 下载完成,
 * com.baoruan.download.cancel (cancelId) 取消或失败,
 * com.baoruan.download.broadcast (complete, dwnId) 点击通知栏暂停或继续.
 * 下载完成后记入StoreDB并打开安装界面
 */
public class NotifyDownloadListener implements SoftDownloadListener {

	public static final String DONE = "com.baoruan.download";
	public static final String CANCEL = "com.baoruan.download.cancel";
	public static final String PROGRESS = "com.baoruan.download.progress";
	public static final String PAUSE = "com.baoruan.download.broadcast";

	/**
	 * This is always the application context, so the registered receiver and the notifications do
	 * not hold on to an Activity.
	 */
	protected Context context;
	protected String name;
	protected int id;
	protected Resource resource;
	private SoftDownload softDownload;
	private NotificationManager notificationManager;
	/**
	 * Guards against registering twice or unregistering a receiver that was never registered, and
	 * is read and written only under this object's lock.
	 */
	private boolean registered;

	// 点击通知栏: 下载中则暂停, 暂停则继续
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Every listener's receiver gets every PAUSE broadcast, so the id check below keeps
			// only taps on this listener's own notification.
			SoftDownload download = CacheHoder.downloadId.get(intent.getIntExtra("dwnId", 0));
			if (intent.getIntExtra("dwnId", 0) != id || download == null || intent.getBooleanExtra("complete", false)) {
				return;
			}
			download.isFirst = false;
			// A stopped task is resumed by running the same SoftDownload on a new thread. A
			// running task is only flagged to stop, and the notification switches to the paused
			// text at the task's last progress.
			if (download.stop) {
				download.stop = false;
				new Thread(download).start();
			} else {
				download.stop = true;
				show(download.progress, "已暂停");
			}
		}
	};

	public NotifyDownloadListener(Context context, String name, int id, Resource resource) {
		this.context = context.getApplicationContext();
		this.name = name;
		this.id = id;
		this.resource = resource;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void setSoftDownload(SoftDownload softDownload) {
		this.softDownload = softDownload;
	}

	@Override
	public SoftDownload getSoftDownload() {
		return softDownload;
	}

	@Override
	public void onDownStart() {
		synchronized (this) {
			if (!registered) {
				registered = true;
				context.registerReceiver(pauseReceiver, new IntentFilter(PAUSE));
			}
		}
		// The bar resumes at the last stored percent for this id, for example 40 after a pause at
		// 40%, or starts at 0 for a new download.
		int p = CacheHoder.downloaded_progress.containsKey(id) ? CacheHoder.downloaded_progress.get(id) : 0;
		show(p, "开始下载");
	}

	@Override
	public void onProgress(int currentNumber, File f) {
		// currentNumber is treated as a percent: it fills a bar whose maximum is 100 and is shown
		// as "N%".
		CacheHoder.downloaded_progress.put(id, currentNumber);
		Intent intent = new Intent(PROGRESS);
		intent.putExtra("resourceId", id);
		intent.putExtra("i", currentNumber);
		context.sendBroadcast(intent);
		show(currentNumber, currentNumber + "%");
	}

	@Override
	public void onComplete(Intent intent) {
		// finish runs first, so the pause receiver is gone and the task is no longer listed before
		// the install screen opens.
		finish();
		CacheHoder.Alldownloaded.add(name);
		if (resource != null) {
			new StoreDB().addResource(context, resource);
		}
		// The id as request code together with FLAG_UPDATE_CURRENT keeps one PendingIntent per
		// resource and refreshes its extras.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager.notify(id, new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(name).setContentText("下载完成, 点击安装").setContentIntent(pi)
				.setAutoCancel(true).build());
		// The install screen opens right away as well as through the notification.
		context.startActivity(intent);
		Intent done = new Intent(DONE);
		done.putExtra("resourceId", id);
		done.putExtra("resourceName", name);
		context.sendBroadcast(done);
	}

	@Override
	public void onError(int errorNumber) {
		// onCancel cancels this id's notification, so the failure notice is posted after it,
		// reusing the same id.
		onCancel();
		notificationManager.notify(id, new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(name).setContentText("下载失败").setAutoCancel(true).build());
	}

	@Override
	public void onCancel() {
		if (softDownload != null) {
			// Sets the same stop flag that the pause receiver toggles.
			softDownload.stop = true;
		}
		finish();
		notificationManager.cancel(id);
		Intent intent = new Intent(CANCEL);
		intent.putExtra("cancelId", id);
		context.sendBroadcast(intent);
	}

	/**
	 * Repeated calls unregister the receiver at most once because of the registered flag.
	 */
	private void finish() {
		CacheHoder.downloadId.remove(id);
		CacheHoder.downloaded_progress.remove(id);
		synchronized (this) {
			if (registered) {
				registered = false;
				context.unregisterReceiver(pauseReceiver);
			}
		}
	}

	private void show(int progress, String text) {
		Intent intent = new Intent(PAUSE);
		// complete is false so the receiver acts on the tap, since it ignores intents whose
		// complete extra is true.
		intent.putExtra("complete", false);
		intent.putExtra("dwnId", id);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification is ongoing, so it cannot be swiped away while the download runs, and
		// the bar is determinate with a maximum of 100.
		notificationManager.notify(id, new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(name).setContentText(text).setProgress(100, progress, false)
				.setOngoing(true).setContentIntent(pi).build());
	}
}
