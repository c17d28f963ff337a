/*
 * Downloads an APK in the background, shows its progress in a status-bar notification, and hands
 * the file to the caller's InstallApk callback. The constructor stores its arguments and calls
 * onStart. onStart posts a 0% notification and, if a network is active, starts an ApkLoad thread;
 * otherwise it posts failure code 1 to mHandler. The thread asks PhoneClient for a JSON reply
 * chosen by type, reads its downloadURL and streams that URL into a file, calling onProgress as
 * the percentage rises. Failures go through mHandler, which shows a toast and calls
 * InstallApkFile(null).
 */
package com.welnotro.launcher.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.model.UrlBack;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.LogUtile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class ApkLoaddownService {
	protected boolean isStartLoad = false;
	protected boolean isLoadSussess = false;
	/**
	 * Content length reported by the connection; it stays -1 until known, and the connection also
	 * gives -1 when the server sends no length.
	 */
	public int apkSize = -1;
	int progress;
	/**
	 * Bytes written so far in the current attempt; reset to 0 when the attempt ends, whatever its
	 * outcome.
	 */
	public int loadSize = 0;// 已加载大小
	protected String resultStr = null;
	protected String urlStr = null;
	protected InstallApk installApk;
	protected String Apkfile;
	private Context context;
	protected ResourceList reList;
	protected JSONObject jObject;
	protected int type;
	Notification notification;
	NotificationManager notificationManager;
	/**
	 * Creation time, used both as the notification timestamp and, cast to int, as the notification
	 * id, so each progress update replaces the same entry.
	 */
	long when;
	PendingIntent contentIntentPorgress;

	/**
	 * Receives the finished file, or null on every failure reported through mHandler; the success
	 * call runs on the download thread, the null calls on mHandler's thread.
	 */
	public interface InstallApk {
		public void InstallApkFile(File apkfile);
		

	}

	public ApkLoaddownService() {

	}

	/**
	 * Starts the download at once, so the object is ready to use only after construction; the
	 * context must be non-null for notifications and toasts.
	 */
	@SuppressWarnings("deprecation")
	public ApkLoaddownService(String apkName, InstallApk installApk, Context context,
			int type) {
		when=System.currentTimeMillis();
		this.installApk = installApk;
		this.Apkfile = apkName;
		this.context = context;	
		this.type = type;
		onStart();

		
	}

	private void onStart() {
		int icon = R.drawable.icon;
		notificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
   notification  = new Notification(icon, "开始下载",when);
		
		   Intent notificationIntent = new Intent(); 
	        notificationIntent.setAction("com.baoruan.download.broadcast11");
	        CharSequence contentTitle = Apkfile;
	        CharSequence contentText = "0%";
	        contentIntentPorgress = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
	        // The content intent is a broadcast, so tapping the notification sends that action
	        // rather than opening an activity.
	        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker("开始下载").setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntentPorgress).build();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;  
	        notificationManager.notify((int) when, notification);
	        // With no active network nothing is downloaded, and code 1 reports the failure on
	        // mHandler's thread.
	        if(Utils.getActiveNetwork(context)!=null){
	        	LogUtile.setDlog("Utils.getActiveNetwork(context) ="+Utils.getActiveNetwork(context));
	    		 isNetState=true;
	        	 isStartLoad=true;
	         	 new ApkLoad().start();
	        }else{
	    		mHandler.sendEmptyMessage(1);
	        }	
	}
	
	//下载进度
	public void onProgress(int progress) {
       String contentText = String.valueOf(Math.min(progress, 100)) + "%";  
       CharSequence contentTitle = Apkfile;
        notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntentPorgress).setAutoCancel(true).build();
        notificationManager.notify((int)when, notification) ;  
	}

	private static  boolean isNetState = false;

	/**
	 * Created with the object, so it runs on the looper of the constructing thread, which lets the
	 * download thread show toasts there. Code 1 means no network, 3 an incomplete download and 5
	 * any exception; every case reports null to the callback.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(context, "安装失败，请检查网络!!!", Toast.LENGTH_SHORT)
						.show();
				installApk.InstallApkFile(null);
				break;
			case 2:
				Toast.makeText(context, "安装失败，请插SD卡。", Toast.LENGTH_SHORT)
						.show();
				installApk.InstallApkFile(null);
				break;
			case 3:
				Toast.makeText(context, "下载失败，请检查网络。", Toast.LENGTH_SHORT)
				.show();
				installApk.InstallApkFile(null);
				break;
			case 4:
				Toast.makeText(context, "安装失败，SD卡容量不足，请清理。", Toast.LENGTH_SHORT)
				.show();
				installApk.InstallApkFile(null);
				break;
			case 5:
				Toast.makeText(context, "安装失败，链接服务器出现异常。", Toast.LENGTH_SHORT)
				.show();
				installApk.InstallApkFile(null);
			break;
			case 6:
				Toast.makeText(context, "安装失败，服务器返回的下载地址为null。", Toast.LENGTH_SHORT)
				.show();
				installApk.InstallApkFile(null);
			break;
			}
		}
	};

	public class ApkLoad extends Thread {
		@Override
		public void run() {
			super.run();
			// isStartLoad is cleared on both the success and exception paths, so the body runs
			// once per start.
			while (isStartLoad) {
				String tmpPacthStr = Constant.PATHPlug;
				File tmpPacthFile = new File(tmpPacthStr);
				if (!(tmpPacthFile.exists())) {
					tmpPacthFile.mkdirs();
				}
				String sdCardPath = tmpPacthStr + Apkfile;
				File apkfile = null;
				// SD卡未挂载时保存到应用缓存目录
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					apkfile = new File(context.getCacheDir() + "/" + Apkfile);

				} else {
					apkfile = new File(sdCardPath);
				}
				if (!(apkfile.exists())) {
					try {
						apkfile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					URL imgageUrl = null;
					String result=null;
					
						// type selects the key sent to PhoneClient; any other value leaves result
						// null, Gson then returns null, and reading bb.downloadURL throws, which
						// ends in code 5.
						if (type == 1) {
							result = PhoneClient.doGetUrl("lock", context);
						} else if (type == 2) {
							result = PhoneClient.doGetUrl("weiqipai", context);
						}	
						else if (type == 3) {
							result = PhoneClient.doGetUrl("read", context);
						}
						else if (type == 4) {
							result = PhoneClient.doGetUrl("3gdh", context);
						}
						else if (type == 5) {
							result = PhoneClient.doGetUrl("store", context);
						}
						
						Log.d("mxt","锁屏返回："+result);
						Gson gson = new Gson();
						UrlBack bb = gson.fromJson(result, UrlBack.class);

					String url_down = bb.downloadURL;	
					Log.d("mxt",url_down);
					imgageUrl = new URL(url_down);

					URLConnection connection = imgageUrl
							.openConnection();
					Log.d("mxt","jinru");
					 // Read before connect(); getContentLength connects by itself when needed, so
					 // the later connect() has no further effect.
					 apkSize = connection.getContentLength();
					LogUtile.setDlog("apkSize=" + apkSize);
					connection.connect();
					FileOutputStream fileOutputStream = new FileOutputStream(
							apkfile);
					InputStream is = connection.getInputStream();
					int length = -1;
					byte[] bufferBytes = new byte[1024*8];
					int Preprogress=0;//上一次进度
					while ((length = is.read(bufferBytes)) != -1) {
						fileOutputStream.write(bufferBytes, 0, length);
						loadSize += length;
						 // Multiplied as long so large files cannot overflow int: with apkSize
						 // 200000 and loadSize 50000, 5000000/200000 gives 25. When the size is
						 // unknown, progress stays 0.
						 progress=apkSize > 0 ? (int) (((long)loadSize*100l)/(long)apkSize) : 0;
						 // 进度每变化至少1%或达到100%时更新一次通知
							if (((progress - Preprogress) >=1) || (progress >= 100)) {
								Preprogress=progress;
								onProgress(progress);
							}
					}
					LogUtile.setDlog("loadSize=" + loadSize);
					fileOutputStream.flush();
					fileOutputStream.close();
					is.close();
					LogUtile.setDlog("apkfileSize(getAbsolutePath)="
							+ apkfile.getAbsolutePath());
					LogUtile.setDlog("apkfileSize(getName)="
							+ apkfile.getName());
					LogUtile.setDlog("apkfileSize(length)=" + apkfile.length());
					// Success means the byte count matches the reported length, or the length was
					// unknown and at least one byte arrived; a short read deletes the partial file
					// and reports code 3.
					if (loadSize == apkSize || (apkSize <= 0 && loadSize > 0)) {
						LogUtile.setDlog("下载APK成功！！！");
						installApk.InstallApkFile(apkfile);

					} else {
						apkfile.delete();
						mHandler.sendEmptyMessage(3);
					}
					loadSize = 0;
					isStartLoad = false;
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(5);
					LogUtile.setDlog("ApkLoad(Exception)");
					loadSize = 0;
					isStartLoad = false;
					isStartLoad = false;
				}

			}
		}
	}
}
