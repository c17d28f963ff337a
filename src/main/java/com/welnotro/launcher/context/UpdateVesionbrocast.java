/*
 * Reacts to one custom broadcast action by starting background network checks whose results arrive
 * as Handler messages that raise status-bar notifications. An app update check compares the
 * installed version with the server's latest. It fills the static fields that UpdateVesionActivity
 * reads, then posts code 1. A message check posts code 4 for a new topic or 5 for a new theme, and
 * a start-id fetch only stores a preference. Codes 2 and 3 post nothing. Worker threads and the
 * handler share the preferences editor and the title and message fields.
 */
package com.welnotro.launcher.context;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.store.context.MainTheme;
import com.welnotro.store.model.MessageList;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.StartID;
import com.welnotro.store.model.UpdataList;
import com.welnotro.store.parseJson.PhoneClient;

public class UpdateVesionbrocast extends BroadcastReceiver {
	final String name = "update";
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	String description;
	private String zhuanti_message,zhuanti_created_at,zhuanti_title;
	private String theme_message,theme_created_at,theme_title;
	public static String currentVersion;
	public static String new_version;
	public static Resource mResource;
	Notification notification;
	Notification notification1;
	Notification notification2;
	NotificationManager notificationManager;
	private Handler handler;

	/**
	 * Compares dot-separated versions part by part as integers, treating missing parts as 0. For
	 * example, "1.2" against "1.10" gives -1 because 2 < 10, and "1.0" against "1" gives 0. A part
	 * that is not a number throws NumberFormatException.
	 */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("lklk", "intent.getAction()=" + intent.getAction());

		// Any other action is ignored and nothing is set up.
		if (intent.getAction().equals("com.welnotro.launcher.action.UpdateVesion")) {
			sp = context.getSharedPreferences("launcher_profile",
					Context.MODE_PRIVATE);
			editor = sp.edit();
			// A Handler built without a Looper argument binds to the thread running onReceive, so
			// notifications are built there and not on the worker threads.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// arg1 carries the result code set by the worker threads: 1 means a newer
					// version, 4 a new topic and 5 a new theme.
					switch (msg.arg1) {
					case 1:
						notificationManager = (NotificationManager) context
								.getSystemService(context.NOTIFICATION_SERVICE);
						// 2、创建一个通知，设置标题、内容、时间
						int icon = R.drawable.icon;
						long when = System.currentTimeMillis();
						notification = new Notification(icon, "检测到新版本",
								when);
						// 3、创建一个PendingInset，点击通知后启动该Intent
						Intent notificationIntent = new Intent(
								context,
								com.welnotro.launcher.context.UpdateVesionActivity.class);
						// Request code 0 and FLAG_UPDATE_CURRENT mean a repeated update
						// notification reuses and refreshes the same PendingIntent.
						PendingIntent pi = PendingIntent.getActivity(context,
								0, notificationIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = pi;
						notification.flags = notification.flags
								| Notification.FLAG_AUTO_CANCEL;
						// 4、设置通知的详细事件，并发出
						Notification.Builder.recoverBuilder(context, notification).setContentTitle("检测到新版本").setContentText("秀桌面检测到更新").setContentIntent(notification.contentIntent).build();
						// Notification id 0 is reserved for the update notice, so a later notice
						// replaces an earlier one.
						notificationManager.notify(0, notification);

						break;
					// Codes 2 and 3 cover no newer version, an already-seen message, or a failure,
					// and show nothing.
					case 2:

						break;
					case 3:
						break;
					case 4:
						notificationManager = (NotificationManager) context
								.getSystemService(context.NOTIFICATION_SERVICE);
						int icon1 = R.drawable.icon;
						long when1 = System.currentTimeMillis();
						notification1 = new Notification(icon1, "有新专题",
								when1);
						Intent notificationIntent1 = new Intent(context,
								MainTheme.class);
						notificationIntent1.putExtra("which", 3);
						// Request codes 4 and 5 keep the topic and theme PendingIntents distinct.
						// Otherwise, with FLAG_UPDATE_CURRENT, one would overwrite the other's
						// which extra.
						PendingIntent pi1 = PendingIntent.getActivity(context,
								4, notificationIntent1,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification1.contentIntent = pi1;
						notification1.flags = notification1.flags
								| Notification.FLAG_AUTO_CANCEL;
						// The title and text are read from the fields when this message is
						// handled, not when it was posted.
						Notification.Builder.recoverBuilder(context, notification1).setContentTitle(zhuanti_title).setContentText(zhuanti_message).setContentIntent(notification1.contentIntent).build();
						notificationManager.notify(4, notification1);
						break;
					case 5:
						notificationManager = (NotificationManager) context
								.getSystemService(context.NOTIFICATION_SERVICE);
						int icon2 = R.drawable.icon;
						long when2 = System.currentTimeMillis();
						notification2 = new Notification(icon2, "有新主题",
								when2);
						Intent notificationIntent2 = new Intent(context,
								MainTheme.class);
						notificationIntent2.putExtra("which", 1);
						PendingIntent pi2 = PendingIntent.getActivity(context,
								5, notificationIntent2,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification2.contentIntent = pi2;
						notification2.flags = notification2.flags
								| Notification.FLAG_AUTO_CANCEL;
						Notification.Builder.recoverBuilder(context, notification2).setContentTitle(theme_title).setContentText(theme_message).setContentIntent(notification2.contentIntent).build();
						notificationManager.notify(5, notification2);
						break;
					default:
						break;

					}
				};
			};
			// A fresh resource is made on every broadcast. Its fixed id is the key the activity
			// later uses in the CacheHoder maps.
			mResource = new Resource();
			mResource.resourceId = Integer.MAX_VALUE - 2;
			mResource.resourceName = "秀桌面";
			mResource.packageName = "com.welnotro.launcher";
			Log.d("naif","isupdate="+sp.getBoolean("isupdate", false));
          // The update check runs only until the server answers with status 0, which sets isupdate
          // to true for later broadcasts.
          if(!sp.getBoolean("isupdate", false)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PackageManager packageManager = context
								.getPackageManager();
						PackageInfo packageInfo;

						packageInfo = packageManager.getPackageInfo(
								"com.welnotro.launcher", 0);

						currentVersion = packageInfo.versionName;
						android.util.Log.d("lklk", "a=" + currentVersion);
				    
						// Dropping the dots turns a version such as 1.2.3 into 123 for the log. If
						// the result is not a number, parseInt throws and the catch posts code 3.
						String versionName = currentVersion.replace(".", "");

						Log.d("lklk", "versionName=" + versionName);
						int currentNum = Integer.parseInt(versionName);
						Log.d("lklk", "currentNum=" + currentNum);
						String result = PhoneClient.doPostUpdate(context,
								"update", "5",Launcher.imei);
						Log.d("naif", "result =" + result);
						Gson gson = new Gson();
						UpdataList jb = gson.fromJson(result,
								UpdataList.class);
						if(jb.status==0){
							editor.putBoolean("isupdate", true);
							editor.commit();
						}
						// The download URL is stored even when the server version turns out not to
						// be newer.
						mResource.downloadUrl = jb.latest.downloadUrl;
						new_version = jb.latest.version;
						String newVer = new_version.replace(".", "");

						int newNum = Integer.parseInt(newVer);
						Log.d("lklk", "newNum=" + newNum);
						// For example, a server version of 2.0.1 against an installed 2.0 compares
						// as 1, so the description is stored and code 1 is posted.
						if (compareVersion(new_version, currentVersion) > 0) {
							mResource.downloadUrl = jb.latest.downloadUrl;
							mResource.description = jb.latest.description;
							Message msg = handler.obtainMessage();
							msg.arg1 = 1;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.arg1 = 2;
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						// Any failure here, whether network, JSON or a missing field, posts code
						// 3, which shows nothing.
						Message msg = handler.obtainMessage();
						msg.arg1 = 3;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}).start();
		  }
          // The message check and the start-id fetch both stop running once isupdateMessage has
          // been set.
          if(!sp.getBoolean("isupdateMessage", false)){
        	new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						String result = PhoneClient.doGetMessage();
					   Log.d("naif", "result34 ="+result);
                       Gson gson=new Gson();
                       MessageList jb= gson.fromJson(result, MessageList.class);
                        for(int i=0;i<jb.list.size();i++){
                        	String type=jb.list.get(i).getType();
                     	// This sits inside the loop, so an empty list never sets isupdateMessage.
                     	if(jb.status==0){
                     		editor.putBoolean("isupdateMessage", true);
        					editor.commit();
						}
                     	// Only types 3 (topic) and 1 (theme) are handled, and other types are
                     	// skipped.
                     	if (type.equals("3")) {
							zhuanti_title=jb.list.get(i).getTitle();
							zhuanti_message=jb.list.get(i).getMessage();
							Message msg = handler.obtainMessage();
							int thisID = jb.list.get(i).getId();
							// The last notified id is stored so that the same message is not shown
							// twice. A stored default of 0 means any other id counts as new.
							if (sp.getInt("getZhuanti_Message", 0) == thisID) {
								msg.arg1 = 3;
							} else {
								editor.putInt("getZhuanti_Message", thisID)
										.commit();
								msg.arg1 = 4;
							}
							handler.sendMessage(msg);
							
						}else if (type.equals("1")) {
							theme_title=jb.list.get(i).getTitle();
							theme_message=jb.list.get(i).getMessage();
							Message msg = handler.obtainMessage();
							int thisID = jb.list.get(i).getId();
							if (sp.getInt("getZhuti_Message", 0) == thisID) {
								msg.arg1 = 3;
							} else {
								editor.putInt("getZhuti_Message", thisID)
										.commit();
								msg.arg1 = 5;
							}
							handler.sendMessage(msg);
						}
					}
                        
					} catch (Exception e) {
						//直接返回网络错误
						 Message msg = handler.obtainMessage();
						 msg.arg1 = 3;
						 handler.sendMessage(msg);

						e.printStackTrace();
					}
					
				}
			}).start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						String result = PhoneClient.doGetStartId(context,1);
					   Log.d("naif", "result34 ="+result);
                       Gson gson=new Gson();
                       StartID jb= gson.fromJson(result, StartID.class);
                      
                     	// A null parse result or a non-zero status leaves the stored start id
                     	// unchanged.
                     	if(jb!=null&&jb.getStatus()==0){
                     		editor.putBoolean("isGetStarID", true);
                     		editor.putString("StartID", jb.getStatId());
        					editor.commit();
						}
                 
					} catch (Exception e) {
						//直接返回网络错误
						 Message msg = handler.obtainMessage();
						 msg.arg1 = 3;
						 handler.sendMessage(msg);

						e.printStackTrace();
					}
					
				}
			}).start();
          }
          
          
          
            
		}

	}

}
