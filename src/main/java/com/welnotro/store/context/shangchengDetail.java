/*
 * Shows the detail page for one store item and drives its download, purchase and install actions.
 * A worker thread makes sure a start ID is stored, fetches the item detail and then a download
 * URL, and posts a Message to handler. The handler's arg1 picks rendering (1), the error-and-retry
 * view (2) or the comment list (4). The operate button's label and click action come from shared
 * static collections in CacheHoder: installed packages, downloaded names and active downloads.
 * Starting a download registers a SoftDownload there, keyed by resourceId, and runs it on a new
 * thread. updateBroadcast is registered in onCreate and unregistered in onDestroy; it relabels the
 * button, moves the progress bar or swaps the pause icon when package or download broadcasts
 * arrive.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.store.Utile.CountLineTextView;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.AsyncImageLoader;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.CallBackImpl;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Comment;
import com.welnotro.store.model.CommentList;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.model.StartID;
import com.welnotro.store.model.UrlBack;
import com.welnotro.store.model.isPay;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CommentPopwindow.CommentListenr so the comment dialog opened from suggest_theme can
 * call commentSuccess on this activity once a comment is posted.
 */
public class shangchengDetail extends Activity implements CommentPopwindow.CommentListenr {

	/**
	 * Name of the private SharedPreferences file in which the start ID is kept under the key
	 * "StartID".
	 */
	public static final String LAUNCHER_PROFILE = "launcher_profile";
	private ImageView image;
	private TextView plugName;
	private TextView plugSize;
	public ImageView more;
	public ImageView moreup;
	private TextView vesion;
	private TextView updateTime;
	private CountLineTextView description;
	private RatingBar star;
	private Button operate;
	public LinearLayout moreIntro;
	private LinearLayout loadingView;
	LinearLayout new_false;
	private RelativeLayout receiveView;
	private LinearLayout preview;
	/**
	 * Line counts reported by CountLineImp; a count of 6 or fewer hides the matching "more"
	 * control.
	 */
	public int introLine, updateLine;
	public LinearLayout updateMore;
	/**
	 * Detail of the shown item, assigned on the worker thread from ResourceList.resourceDetail
	 * before message 1 is sent. Its resourceId is the key into every CacheHoder map used here and
	 * is stored as the tag of operate.
	 */
	private Resource mResource;
	RelativeLayout opition;
	Button download_stop, download_cancel;
	Button new_reflash;
	ImageView share_theme, suggest_theme;
	NotificationManager notificationManager;
	Notification notification;
	TextView resource_title;
	ProgressBar progress;
	/**
	 * One receiver instance is registered with two filters, so the single unregisterReceiver call
	 * in onDestroy removes both registrations.
	 */
	public updateBroadcast uBroadcast;
	CommentPopwindow commentPopwindow;
	LinearLayout suggest_list;
	Button more_sugggest;
	SharedPreferences sp;// 可以存储数据的
	SharedPreferences.Editor editor;
	public AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	public boolean moreContent;// 是否查看全部简介
	public boolean moreUpContent = false;// 是否查看全部更新说明
	/**
	 * Filled by background comment threads and read by handler case 4; commentSuccess clears it
	 * before refetching so reloaded comments replace the old ones instead of being appended.
	 */
	public ArrayList<Comment> comments = new ArrayList<Comment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window feature requests once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_preview);
		// Internal cache directory with a trailing slash. When external storage is not mounted,
		// the apk path is built by appending resourceName + ".apk" directly to this string.
		CacheHoder.appCache = getCacheDir() + "/";
		sp = getLauncherProfile();
		// The editor is kept as a field so the worker thread can persist a newly fetched StartID.
		editor = sp.edit();
		suggest_theme = (ImageView) this.findViewById(R.id.suggest_theme);
		share_theme = (ImageView) this.findViewById(R.id.share_theme);
		suggest_list = (LinearLayout) this.findViewById(R.id.suggest_list);
		more_sugggest = (Button) findViewById(R.id.more_sugggest);
		// Opens AllCommentsActivity with no extras; the button itself is made visible only when
		// case 4 receives at least three comments.
		more_sugggest.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(shangchengDetail.this, AllCommentsActivity.class);
				startActivity(intent);
			}
		});
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		new_false = (LinearLayout) findViewById(R.id.new_false);
		opition = (RelativeLayout) findViewById(R.id.opition);
		download_stop = (Button) findViewById(R.id.download_stop);
		resource_title = (TextView) findViewById(R.id.resource_title);
		download_cancel = (Button) findViewById(R.id.download_cancel);
		progress = (ProgressBar) findViewById(R.id.progress_download);
		resource_title.setText("秀数字商城");
		// Pauses or resumes the SoftDownload registered under this resource's id. Resuming clears
		// stop and isFirst and runs the same SoftDownload object on a new thread. Pausing only
		// sets the flags and starts no thread. The icon shows download_stop while running and
		// download_continue while paused.
		download_stop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CacheHoder.downloadId.containsKey(mResource.resourceId)) {
					if (CacheHoder.downloadId.get(mResource.resourceId).stop) {
						Log.d("huhu", "downid55=  " + mResource.resourceId + "       继续下载");
						download_stop.setBackgroundResource(R.drawable.download_stop);
						CacheHoder.downloadId.get(mResource.resourceId).stop = false;
						CacheHoder.downloadId.get(mResource.resourceId).isFirst = false;
						new Thread(CacheHoder.downloadId.get(mResource.resourceId)).start();
					} else {
						Log.d("huhu", "downid55=     " + mResource.resourceId + "         暂停下载");
						download_stop.setBackgroundResource(R.drawable.download_continue);
						CacheHoder.downloadId.get(mResource.resourceId).stop = true;
						CacheHoder.downloadId.get(mResource.resourceId).isFirst = false;
					}

				}
			}
		});
		// Resets the bar, brings back the operate button and, if a download is registered, flags
		// it stopped, removes it from downloadId and cancels the notification whose id is the
		// resourceId.
		download_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setProgress(0);
				operate.setVisibility(View.VISIBLE);
				opition.setVisibility(View.GONE);
				// Explicit boxing gives an Integer equal to the autoboxed keys used elsewhere, so
				// both forms find the same entry.
				if (CacheHoder.downloadId.containsKey(new Integer(mResource.resourceId))) {
					CacheHoder.downloadId.get(mResource.resourceId).stop = true;
					CacheHoder.downloadId.remove(mResource.resourceId);
					notificationManager.cancel(mResource.resourceId);
				}
			}
		});
		new_reflash = (Button) findViewById(R.id.new_reflash);
		Utils.showInternet(this);
		Intent i = getIntent();
		// The shared id is overwritten only when the launching intent carries a nonzero extra; a
		// missing extra reads as 0 and leaves the previous value in place.
		if (i.getIntExtra("cacheResourceId", 0) != 0) {
			CacheHoder.cacheResourceId = i.getIntExtra("cacheResourceId", 0);
		}
		// Package broadcasts carry a data URI with the "package" scheme, so the filter needs
		// addDataScheme or it would not match them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		// 接收下载广播
		IntentFilter DownFilter = new IntentFilter();
		DownFilter.addAction("com.baoruan.download");
		DownFilter.addAction("com.baoruan.download.cancel");
		DownFilter.addAction("com.baoruan.download.broadcast");
		DownFilter.addAction("com.baoruan.download.progress");
		uBroadcast = new updateBroadcast();
		registerReceiver(uBroadcast, intentFilter);
		registerReceiver(uBroadcast, DownFilter);
		moreIntro = (LinearLayout) this.findViewById(R.id.moreIntro);
		receiveView = (RelativeLayout) this.findViewById(R.id.receive_view);
		loadingView = (LinearLayout) this.findViewById(R.id.loading);
		updateTime = (TextView) this.findViewById(R.id.update_time);
		image = (ImageView) this.findViewById(R.id.image);
		plugName = (TextView) this.findViewById(R.id.name);
		plugSize = (TextView) this.findViewById(R.id.size);
		star = (RatingBar) this.findViewById(R.id.star);
		description = (CountLineTextView) this.findViewById(R.id.intro);
		preview = (LinearLayout) this.findViewById(R.id.show);
		operate = (Button) this.findViewById(R.id.download);
		more = (ImageView) this.findViewById(R.id.more);
		more.setBackgroundDrawable(getResources().getDrawable(R.drawable.content_down));
		// Toggles the description between 6 lines and a cap of 1000 lines and swaps the arrow
		// drawable; moreContent records which state is shown.
		moreIntro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!moreContent) {
					description.setMaxLines(1000);
					more.setBackgroundDrawable(getResources().getDrawable(R.drawable.content_up));
					moreContent = true;
				} else {
					description.setMaxLines(6);
					more.setBackgroundDrawable(getResources().getDrawable(R.drawable.content_down));
					moreContent = false;
				}
			}
		});
		// The content area stays hidden and the loading view stays visible until handler case 1
		// swaps them.
		receiveView.setVisibility(View.GONE);

		// Network work runs off the main thread in a fixed order: start ID, item detail, then
		// download URL. The outcome goes to handler as arg1 1 for success or 2 for failure.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A single Message is obtained here and sent on whichever path finishes; its
					// arg1 is the only data the handler reads.
					Message msg = handler.obtainMessage();
					Log.d("koko", "CacheHoder.cacheResourceId=" + CacheHoder.cacheResourceId);
					// "20" is the default returned when nothing is stored, so any other stored
					// value is reused without a request. For example, a stored "abc" gives
					// startIdFomart "/statId/abc".
					if (!sp.getString("StartID", "20").equals("20")) {
						CacheHoder.StartId = sp.getString("StartID", "20");
						CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
					} else {
						try {
							// Only a parsed response with status 0 is accepted and persisted. Any
							// exception is printed and loading continues with whatever StartId
							// CacheHoder already held.
							String result11 = PhoneClient.doGetStartId(shangchengDetail.this, 1);
							Gson gson11 = new Gson();
							StartID jb = null;
							jb = gson11.fromJson(result11, StartID.class);
							if (jb != null) {
								if (jb.getStatus() == 0) {
									CacheHoder.StartId = jb.getStatId();
									CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
									editor.putString("StartID", CacheHoder.StartId);
									editor.commit();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// A null detail response sends arg1 2, which shows the error view with its
					// retry button.
					String result = PhoneClient.doPostAppStoreDetail(Constant.mType, Constant.mPhoneType);
					Log.d("koko", "result=" + result);
					if (result == null) {
						msg.arg1 = 2;
						handler.sendMessage(msg);
					} else {
						Gson gson = new Gson();
						try {
							ResourceList mResourceList = gson.fromJson(result, ResourceList.class);
							// mResource and CacheHoder.cacheResource reference the same parsed
							// object, so the downloadUrl set on each below lands on that one
							// object.
							mResource = mResourceList.resourceDetail;
							CacheHoder.cacheResource = mResourceList.resourceDetail;
							// 锁屏升级接口
							String result2 = PhoneClient.doGetUrl("store", shangchengDetail.this);
							Log.d("mxt", "锁屏返回：" + result);
							Gson gson1 = new Gson();
							UrlBack bb = gson1.fromJson(result2, UrlBack.class);
							mResource.downloadUrl = bb.downloadURL;
							CacheHoder.cacheResource.downloadUrl = bb.downloadURL;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = 2;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// {--------------------------------获取设置-------------------------------------
	public SharedPreferences getLauncherProfile() {
		return getSharedPreferences(LAUNCHER_PROFILE, MODE_PRIVATE);
	}

	/**
	 * True only when name + ".apk" has no directory part: File.getName keeps the segment after the
	 * last separator. For example, "Demo" gives "Demo.apk" equal to itself and returns true; "a/b"
	 * gives "b.apk", which differs from "a/b.apk", and returns false.
	 */
	private static boolean isPlainApkName(String name) {
		String fileName = name + ".apk";
		return new File(fileName).getName().equals(fileName);
	}

	// ----------------------------------------------------------------------}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// arg1 selects the branch: 1 renders the item, 2 shows the error view and 4 adds
			// comments. The value 3, sent when the comment request returns null, has no case and
			// does nothing.
			switch (msg.arg1) {
			case 1:
				loadingView.setVisibility(View.GONE);
				receiveView.setVisibility(View.VISIBLE);
				loadImage(mResource.iconUrl, image);
				plugName.setText(mResource.resourceName);
				updateTime.setText("更新日期: " + mResource.updateAt);
				// fileSize is a numeric string in KB. Below 1024 it is shown as KB; otherwise it
				// is divided by 1024 and formatted with at most two fraction digits. For example,
				// "512" shows "(512KB)" and "2560" shows "(2.5MB)".
				if (Integer.parseInt(mResource.fileSize) < 1024) {
					plugSize.setText("(" + mResource.fileSize + "KB)");
				} else {
					float c = (float) (Integer.parseInt(mResource.fileSize)) / 1024;
					NumberFormat numberFormat = NumberFormat.getInstance();
					numberFormat.setMaximumFractionDigits(2);
					plugSize.setText("(" + numberFormat.format(c) + "MB)");
				}
				// Shares plain text through a chooser; the wording depends on whether classOne is
				// 50054, and both variants embed resourceId in the address.
				share_theme.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intentshare = new Intent(Intent.ACTION_SEND);
						intentshare.setType("text/plain");
						intentshare.putExtra(Intent.EXTRA_SUBJECT, mResource.resourceName);
						if (mResource.classOne == 50054) {
							intentshare.putExtra(Intent.EXTRA_TEXT, "我刚刚下载安装了" + mResource.resourceName + "秀主题，很不错哟，推荐给大家！地址http://wap.store.example/store/zhuti/down/id/"
									+ mResource.resourceId + "/mid/13204");
						} else {
							intentshare.putExtra(Intent.EXTRA_TEXT, "我刚刚在秀漫网下载安装了" + mResource.resourceName + "，很不错哟，推荐给大家！地址http://wap.store.example/store/zhuti/down/id/"
									+ mResource.resourceId + "/mid/13204");
						}
						startActivity(Intent.createChooser(intentshare, "选择分享方式"));
					}
				});

				star.setRating(mResource.star);
				// Type 1 routes the measured line count to the intro branch of CountLineImp, which
				// hides moreIntro at 6 lines or fewer.
				description.setCountListener(new CountLineImp(), 1);// 设置简介
				description.setText(mResource.description);
				// updateBroadcast compares incoming resource ids against this tag to decide
				// whether a broadcast concerns the shown item.
				operate.setTag(mResource.resourceId);
				// When the page is reopened during a download, the pause icon is set from that
				// download's stop flag.
				if (CacheHoder.downloadId.containsKey(mResource.resourceId)) {
					if (CacheHoder.downloadId.get(mResource.resourceId).stop) {
						Log.d("huhu", "downid55=  " + mResource.resourceId + "       继续下载");
						download_stop.setBackgroundResource(R.drawable.download_continue);
					} else {
						Log.d("huhu", "downid55=     " + mResource.resourceId + "         暂停下载");
						download_stop.setBackgroundResource(R.drawable.download_stop);
					}
				}
				// The button state is chosen in this order: installed package, then a downloaded
				// but not installed and not downloading item, then an active download, then free
				// or paid acquisition. An installed package wins even when its apk is also listed
				// as downloaded.
				if (CacheHoder.AllinstallRes.contains(mResource.packageName)) {
					Log.d("xu", "yianzhuan=");
					operate.setBackgroundResource(R.drawable.store_list_button_disable);
					operate.setText("已安装");
					operate.setEnabled(false);
				} else if (CacheHoder.Alldownloaded.contains(mResource.resourceName)
						&& !CacheHoder.AllinstallRes.contains(mResource.packageName) && !CacheHoder.downloadId.containsKey(new Integer(mResource.resourceId))) {
					operate.setEnabled(true);
					operate.setText("安  装");
					OnClickListener listenr = new OnClickListener() {
						public void onClick(View v) {
							File f;
							// The apk lives in the internal cache when external storage is not
							// mounted; otherwise it is in Constant.PATH when classOne is 50054 and
							// in Constant.PATHPlug for any other value. The file is named
							// resourceName + ".apk". Mode 705 is set on it through CommTool.exec
							// before it is passed to ACTION_VIEW with the package archive MIME
							// type.
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								f = new File(CacheHoder.appCache + mResource.resourceName + ".apk");
							} else {
								if (mResource.classOne == 50054) {
									f = new File(Constant.PATH, mResource.resourceName + ".apk");
								} else {
									f = new File(Constant.PATHPlug, mResource.resourceName + ".apk");
								}
							}
							String[] args1 = { "chmod", "705", f.getAbsolutePath() };
							CommTool.exec(args1);
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
							startActivity(intent);
						}
					};
					operate.setOnClickListener(listenr);
				} else if (CacheHoder.downloadId.containsKey(new Integer(mResource.resourceId))) {
					operate.setEnabled(true);
					// Only the exact string "0.00" counts as free; any other price string, such as
					// "1.50", takes the paid path.
					if (mResource.price.equals("0.00")) {
						operate.setText("免  费");

						// The download is registered in currentDownloads, downloadId and
						// downloadingResource before its thread starts, so pause, cancel and the
						// broadcasts can find it by resourceId. The listener's onComplete removes
						// it from currentDownloads.
						OnClickListener listenr = new OnClickListener() {
							public void onClick(View v) {
								v.setVisibility(View.GONE);
								opition.setVisibility(View.VISIBLE);
								SoftDownloadListener listener = new NotifyDownloadListener(shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
									@Override
									public void onComplete(Intent intent) {
										super.onComplete(intent);
										CacheHoder.currentDownloads.remove(getSoftDownload());
									}
								};
								final SoftDownload softDownload = new SoftDownload(listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
								CacheHoder.currentDownloads.add(softDownload);
								CacheHoder.downloadId.put(mResource.resourceId, softDownload);
								// 加入list
								CacheHoder.downloadingResource.put(mResource.resourceId, mResource);
								new Thread(softDownload).start();
							}
						};
						operate.setOnClickListener(listenr);
					} else {
						operate.setText("￥ " + mResource.price);
						// 如果不是 免费
						OnClickListener listenr = new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Purchase needs all three login values to be non-null; otherwise
								// only a login-required toast is shown.
								if (!(Constant.UID == null || Constant.session == null || Constant.uid == null)) {
									Builder builder2 = new Builder(shangchengDetail.this);

									builder2.setMessage("当前价格：￥ " + mResource.price);
									builder2.setTitle("是否");
									builder2.setPositiveButton("购买", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											try {
												// isBuy is checked first. "T" means the item is
												// already paid for and downloads directly; any other
												// answer calls buyTheme to charge for it. Both
												// requests run inside the dialog callback, and the
												// surrounding catch swallows any exception, leaving
												// the dialog closed with no message.
												String isPayString = PhoneClient.isBuy(mResource.resourceId, Constant.uid);
												Log.d("kaoy", isPayString);
												Gson gson = new Gson();
												isPay ipay = null;
												try {
													ipay = gson.fromJson(isPayString, isPay.class);
												} catch (Exception e) {
												}
												// For an already-paid item the button is disabled
												// and relabelled as downloading before the download
												// thread starts.
												if (ipay.getIspay().equals("T")) {
													SoftDownloadListener listener = new NotifyDownloadListener(shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
														@Override
														public void onComplete(Intent intent) {
															super.onComplete(intent);
															CacheHoder.currentDownloads.remove(getSoftDownload());
														}
													};
													final SoftDownload softDownload = new SoftDownload(
															listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
													CacheHoder.currentDownloads.add(softDownload);
													CacheHoder.downloadId.put(mResource.resourceId, softDownload);
													CacheHoder.downloadingResource.put(mResource.resourceId,
															mResource);
													v.setEnabled(false);
													((Button) v).setText("下载中");
													new Thread(softDownload).start();
												} else {
													// Result codes "1002", "1005" and "1000" each show
													// their own failure toast, and "1" starts the
													// download with the same registration steps as
													// above. Any other result does nothing.
													String resultString = LoadUrl.buyTheme(mResource.price, mResource.resourceId);
													Log.d("bbj", resultString);
													if (resultString.equals("1002")) {
														Toast.makeText(shangchengDetail.this, "用户不存在", 1).show();
													} else if (resultString.equals("1005")) {
														Toast.makeText(shangchengDetail.this, "账户余额不足", 1).show();
													} else if (resultString.equals("1000")) {
														Toast.makeText(shangchengDetail.this, "支付失败", 1).show();
													} else if (resultString.equals("1")) {
														SoftDownloadListener listener = new NotifyDownloadListener(
																shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
															@Override
															public void onComplete(Intent intent) {
																super.onComplete(intent);
																CacheHoder.currentDownloads.remove(getSoftDownload());
															}
														};
														final SoftDownload softDownload = new SoftDownload(
																listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
														CacheHoder.currentDownloads.add(softDownload);
														CacheHoder.downloadId.put(mResource.resourceId, softDownload);
														// 加入下载列表
														CacheHoder.downloadingResource.put(mResource.resourceId,
																mResource);
														new Thread(softDownload).start();
													}
												}
											} catch (Exception e) {
											}
										}
									});

									builder2.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder2.create().show();
								} else {
									Toast.makeText(shangchengDetail.this, "请先登录", 1).show();
								}
							}
						};
						operate.setOnClickListener(listenr);

					}
					// Hides the just-configured button in favour of the pause/cancel panel, since
					// this branch is for an item that is already downloading.
					operate.setVisibility(View.GONE);
					opition.setVisibility(View.VISIBLE);
					// Restores the last progress value stored for this id; for example, a stored
					// 40 puts the bar at 40.
					if (CacheHoder.downloaded_progress.containsKey(mResource.resourceId)) {
						progress.setProgress(CacheHoder.downloaded_progress.get(mResource.resourceId));
					}
				}

				else {
					// The item is not installed, not downloaded and not downloading, so it gets
					// the same free or paid setup as above, but the button stays visible.
					operate.setEnabled(true);
					if (mResource.price.equals("0.00")) {
						operate.setText("免  费");

						OnClickListener listenr = new OnClickListener() {
							public void onClick(View v) {
								v.setVisibility(View.GONE);
								opition.setVisibility(View.VISIBLE);
								SoftDownloadListener listener = new NotifyDownloadListener(shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
									@Override
									public void onComplete(Intent intent) {
										super.onComplete(intent);
										CacheHoder.currentDownloads.remove(getSoftDownload());
									}
								};
								final SoftDownload softDownload = new SoftDownload(listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
								CacheHoder.currentDownloads.add(softDownload);
								CacheHoder.downloadId.put(mResource.resourceId, softDownload);
								// 加入list
								CacheHoder.downloadingResource.put(mResource.resourceId, mResource);
								new Thread(softDownload).start();
							}
						};
						operate.setOnClickListener(listenr);
					} else {
						operate.setText("￥ " + mResource.price);
						// 如果不是 免费
						OnClickListener listenr = new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!(Constant.UID == null || Constant.session == null || Constant.uid == null)) {
									Builder builder2 = new Builder(shangchengDetail.this);
									// 设置对话框消息
									builder2.setMessage("当前价格：￥ " + mResource.price);
									// 设置对话框标题
									builder2.setTitle("是否");
									// 给对话框添加"Yes"按钮
									builder2.setPositiveButton("购买", new android.content.DialogInterface.OnClickListener() {
										// 处理确认按钮点击事件
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											try {
												String isPayString = PhoneClient.isBuy(mResource.resourceId, Constant.uid);
												Log.d("kaoy", isPayString);
												Gson gson = new Gson();
												isPay ipay = null;
												try {
													ipay = gson.fromJson(isPayString, isPay.class);
												} catch (Exception e) {
												}
												if (ipay.getIspay().equals("T")) {
													SoftDownloadListener listener = new NotifyDownloadListener(shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
														@Override
														public void onComplete(Intent intent) {
															super.onComplete(intent);
															CacheHoder.currentDownloads.remove(getSoftDownload());
														}
													};
													final SoftDownload softDownload = new SoftDownload(
															listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
													CacheHoder.currentDownloads.add(softDownload);
													CacheHoder.downloadId.put(mResource.resourceId, softDownload);
													CacheHoder.downloadingResource.put(mResource.resourceId,
															mResource);
													v.setEnabled(false);
													((Button) v).setText("下载中");
													new Thread(softDownload).start();
												} else {
													String resultString = LoadUrl.buyTheme(mResource.price, mResource.resourceId);
													Log.d("bbj", resultString);
													if (resultString.equals("1002")) {
														Toast.makeText(shangchengDetail.this, "用户不存在", Toast.LENGTH_LONG).show();
													} else if (resultString.equals("1005")) {
														Toast.makeText(shangchengDetail.this, "账户余额不足", Toast.LENGTH_LONG).show();
													} else if (resultString.equals("1000")) {
														Toast.makeText(shangchengDetail.this, "支付失败", Toast.LENGTH_LONG).show();
													} else if (resultString.equals("1")) {
														SoftDownloadListener listener = new NotifyDownloadListener(
																shangchengDetail.this, mResource.resourceName, mResource.resourceId, mResource) {
															@Override
															public void onComplete(Intent intent) {
																super.onComplete(intent);
																CacheHoder.currentDownloads.remove(getSoftDownload());
															}
														};
														final SoftDownload softDownload = new SoftDownload(
																listener, mResource.downloadUrl, mResource.resourceName, mResource.resourceId, mResource.classOne, true);
														CacheHoder.currentDownloads.add(softDownload);
														CacheHoder.downloadId.put(mResource.resourceId, softDownload);
														// 加入下载列表
														CacheHoder.downloadingResource.put(mResource.resourceId,
																mResource);
														new Thread(softDownload).start();
													}
												}
											} catch (Exception e) {

											}
										}
									});

									builder2.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
										// 处理取消按钮点击事件
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder2.create().show();
								} else {
									Toast.makeText(shangchengDetail.this, "请先登录", Toast.LENGTH_LONG).show();
								}
							}
						};
						operate.setOnClickListener(listenr);

					}

				}

				// Thumbnail sizes are in dp scaled by density; for example, density 2.0 makes each
				// 170 by 300 pixels, with weight 1 sharing the row. The 3-unit margins are raw
				// pixels.
				final float density = Utilities.getDensity(shangchengDetail.this);
				if (mResource.smallPic != null && mResource.smallPic.length != 0) {
					for (int i = 0; i < mResource.smallPic.length; i++) {
						// y keeps the tapped index for the click. Because the intent carries no
						// extras, clickPreview and ImagePreview.tempStrings are set as static
						// fields before ImagePreview starts.
						final int y = i;
						ImageView imageView = new ImageView(shangchengDetail.this);
						LayoutParams lp = new LayoutParams((int) (85 * density), (int) (150 * density), 1);
						lp.leftMargin = 3;
						lp.rightMargin = 3;
						imageView.setLayoutParams(lp);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.theme_loading));
						loadImage(mResource.smallPic[i], imageView);
						preview.addView(imageView);
						imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								CacheHoder.clickPreview = y;
								Log.d("po", "CacheHoder.clickPreview=" + CacheHoder.clickPreview);
								ImagePreview.tempStrings = mResource.multiplePic;
								Intent intent = new Intent(shangchengDetail.this, ImagePreview.class);
								startActivity(intent);
							}
						});
					}
				}
				// Passing this activity as the listener lets the dialog trigger commentSuccess
				// after a comment is posted.
				suggest_theme.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						commentPopwindow = new CommentPopwindow(shangchengDetail.this, shangchengDetail.this,
								mResource.resourceId, R.style.MyDialog);
						commentPopwindow.show();

					}
				});
				// Loads comments with arguments 1 and 3, the same call commentSuccess makes,
				// appends them to comments on this worker thread and posts arg1 4. A null response
				// posts 3, and a parse failure posts nothing.
				new Thread(new Runnable() {

					@Override
					public void run() {

						Message msg = handler.obtainMessage();
						Log.d("koko", "CacheHoder.cacheResourceId=" + CacheHoder.cacheResourceId);
						String result = PhoneClient.doGetcomment(mResource.resourceId, 1, 3);
						Log.d("yiju", "result=" + result);
						if (result == null) {
							msg.arg1 = 3;
							handler.sendMessage(msg);

						} else {
							Gson gson = new Gson();

							try {
								CommentList c = gson.fromJson(result, CommentList.class);

								if (c != null) {
									for (int i = 0; i < c.list.size(); i++) {
										comments.add(c.list.get(i));
									}
									msg.arg1 = 4;
									handler.sendMessage(msg);
									return;
								}
							} catch (Exception e) {

								e.printStackTrace();
							}

						}

					}
				}).start();

				break;
			// Shows the error view; the retry button repeats the whole load sequence from onCreate
			// and again ends by posting 1 or 2.
			case 2:
				loadingView.setVisibility(View.GONE);
				new_false.setVisibility(View.VISIBLE);
				new_reflash.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadingView.setVisibility(View.VISIBLE);
						new_false.setVisibility(View.GONE);
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Message msg = handler.obtainMessage();
									Log.d("koko", "CacheHoder.cacheResourceId=" + CacheHoder.cacheResourceId);

									// Same start ID rule as in onCreate: a stored value other than
									// the default "20" is reused; otherwise it is fetched and kept
									// only on status 0.
									if (!sp.getString("StartID", "20").equals("20")) {
										CacheHoder.StartId = sp.getString("StartID", "20");
										CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
									} else {
										try {
											String result11 = PhoneClient.doGetStartId(shangchengDetail.this, 1);
											Gson gson11 = new Gson();
											StartID jb = null;
											jb = gson11.fromJson(result11, StartID.class);
											if (jb != null) {
												if (jb.getStatus() == 0) {
													CacheHoder.StartId = jb.getStatId();
													CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
													editor.putString("StartID", CacheHoder.StartId);
													editor.commit();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
									String result = PhoneClient.doPostAppStoreDetail(Constant.mType, Constant.mPhoneType);
									Log.d("koko", "result=" + result);
									if (result == null) {
										msg.arg1 = 2;
										handler.sendMessage(msg);

									} else {
										Gson gson = new Gson();
										try {
											ResourceList mResourceList = gson.fromJson(result, ResourceList.class);
											mResource = mResourceList.resourceDetail;
											CacheHoder.cacheResource = mResourceList.resourceDetail;
											String result2 = PhoneClient.doGetUrl("store", shangchengDetail.this);
											Log.d("mxt", "锁屏返回：" + result);
											Gson gson1 = new Gson();
											UrlBack bb = gson1.fromJson(result2, UrlBack.class);
											mResource.downloadUrl = bb.downloadURL;
											CacheHoder.cacheResource.downloadUrl = bb.downloadURL;
											msg.arg1 = 1;
											handler.sendMessage(msg);
										} catch (Exception e) {
											e.printStackTrace();
											msg.arg1 = 2;
											handler.sendMessage(msg);
										}
									}
								} catch (Exception e) {

								}

							}
						}).start();

					}
				});
				break;
			// Inflates one list_item per comment into suggest_list. The more button appears when
			// at least three came back; for example, exactly 3 shows it and 2 does not.
			case 4:
				if (comments.size() >= 3) {
					more_sugggest.setVisibility(View.VISIBLE);
				}
				for (int i = 0; i < comments.size(); i++) {
					LayoutInflater inflater = LayoutInflater.from(shangchengDetail.this);
					View view = inflater.inflate(R.layout.list_item, null);
					Comment c = comments.get(i);
					TextView user_name = (TextView) view.findViewById(R.id.user_name);
					TextView time = (TextView) view.findViewById(R.id.time);
					TextView content = (TextView) view.findViewById(R.id.content);
					user_name.setText(c.getUserName());
					time.setText(c.getCreateTime());
					content.setText(c.getMessage());
					suggest_list.addView(view);
				}
				break;

			}
		};

	};

	@Override
	protected void onDestroy() {
		// Unregisters the receiver, then clears four shared CacheHoder collections, including
		// AllinstallRes and Alldownloaded, which case 1 reads to choose the button state.
		unregisterReceiver(uBroadcast);
		CacheHoder.downloaded.clear();
		CacheHoder.installRes.clear();
		CacheHoder.AllinstallRes.clear();
		CacheHoder.Alldownloaded.clear();
		super.onDestroy();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	// 加载图片
	public void loadImage(String Url, ImageView imageView) {

		CallBackImpl callBackImpl = new CallBackImpl(imageView, this);
		Bitmap cacheImage = asyncImageLoader.loadDrawable(Url, callBackImpl, 1, 0);

		if (cacheImage != null) {
			imageView.setImageBitmap(cacheImage);
		}
	}

	/**
	 * Type 1 reports the intro and type 2 the update notes. Either control is hidden at 6 lines or
	 * fewer, matching the 6-line collapsed height set by the moreIntro toggle.
	 */
	class CountLineImp implements CountLineTextView.CountListener {

		@Override
		public void onCount(TextView v, int type) {
			if (type == 1) {
				introLine = v.getLineCount();
				Log.d("gygy", "introLine=" + introLine);
				if (introLine <= 6) {
					moreIntro.setVisibility(View.GONE);
				}

			} else if (type == 2) {
				updateLine = v.getLineCount();
				Log.d("gygy", "updateLine=" + updateLine);
				if (updateLine <= 6) {
					updateMore.setVisibility(View.GONE);
				}
			}
		}
	}

	class updateBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("bii", "ii");

			// Each branch matches one action from the two filters registered in onCreate; any
			// other action falls through with no effect.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Package broadcast data strings have the form "package:<name>", and substring(8)
				// removes the 8-character prefix; for example, "package:com.example.app" becomes
				// "com.example.app".
				String packageName = intent.getDataString().substring(8);

				CacheHoder.AllinstallRes.add(packageName);
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				// StoreDB returns the store resources tied to this package. Each is recorded in
				// installRes, and a match with the button tag turns the button into a disabled
				// installed state.
				final List<Resource> list = db.getInstallResources(context, packageName);

				if (list == null || list.size() == 0)
					return;
				for (int i = 0; i < list.size(); i++) {
					CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
					// The cast unboxes the tag, so == compares numeric ids rather than object
					// identity.
					if (operate.getTag() != null && (Integer) operate.getTag() == list.get(i).resourceId) {
						operate.setBackgroundResource(R.drawable.store_list_button_disable);
						operate.setText("已安装");
						operate.setEnabled(false);
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// On removal the package leaves AllinstallRes, and a matching item's button goes
				// back to an install action that reopens the previously downloaded apk.
				String packageName = intent.getDataString().substring(8);
				if (CacheHoder.AllinstallRes.contains(packageName))
					CacheHoder.AllinstallRes.remove(packageName);

				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				final List<Resource> list = db.getInstallResources(context, packageName);
				if (list == null || list.size() == 0) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					// j is a final copy of the index so the click listener can read the list entry
					// later.
					final int j = i;
					if (operate.getTag() != null && (Integer) operate.getTag() == list.get(i).resourceId) {
						operate.setBackgroundResource(R.drawable.store_list_button);
						operate.setText("安  装");
						operate.setEnabled(true);
						OnClickListener listenr = new OnClickListener() {
							public void onClick(View v) {
								File f;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache + list.get(j).resourceName + ".apk");
								} else {
									if (mResource.classOne == 50054) {
										f = new File(Constant.PATH, list.get(j).resourceName + ".apk");
									} else {
										f = new File(Constant.PATHPlug, list.get(j).resourceName + ".apk");
									}
								}
								String[] args1 = { "chmod", "705", f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						};
						operate.setOnClickListener(listenr);
					}
				}

			} else if (intent.getAction().equals("com.baoruan.download")) {
				// Download-finished broadcast: a matching item leaves the pause/cancel panel and
				// gets an install button. When clicked, a name that is not a plain apk file name
				// does nothing.
				final int resourceId = intent.getIntExtra("resourceId", 0);
				final String resourceName = intent.getStringExtra("resourceName");
				try {
					// A null tag throws while unboxing, and the catch below absorbs it, so the
					// broadcast is ignored for a page that has not rendered yet.
					if ((Integer) operate.getTag() == resourceId) {
						operate.setVisibility(View.VISIBLE);
						opition.setVisibility(View.GONE);
						operate.setBackgroundResource(R.drawable.store_list_button);
						operate.setEnabled(true);
						operate.setText("安  装");
						OnClickListener listenr = new OnClickListener() {
							public void onClick(View v) {
								File f;
								if (!isPlainApkName(resourceName)) {
									return;
								}

								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache + resourceName + ".apk");
								} else {
									if (mResource.classOne == 50054) {
										f = new File(Constant.PATH, resourceName + ".apk");
									} else {
										f = new File(Constant.PATHPlug, resourceName + ".apk");
									}

								}
								String[] args1 = { "chmod", "705", f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						};
						operate.setOnClickListener(listenr);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			} else if (intent.getAction().equals("com.baoruan.download.cancel")) {
				// Cancel broadcast: acts only when the id is still in downloadingResource and
				// matches the tag. It restores the price label and a click action that starts a
				// fresh download from the stored Resource.
				final int cancelId = intent.getIntExtra("cancelId", 0);
				Log.d("ppp", "cancelId =" + cancelId);
				if (CacheHoder.downloadingResource.containsKey(cancelId)
						&& operate.getTag() != null && (Integer) operate.getTag() == cancelId) {
					final Resource resource = CacheHoder.downloadingResource.get(cancelId);
					// 取消后操作
					operate.setVisibility(View.VISIBLE);
					opition.setVisibility(View.GONE);
					try {
						operate.setBackgroundResource(R.drawable.store_list_button);
						operate.setEnabled(true);
						if (resource.price.equals("0.00")) {
							operate.setText("免  费");
						} else {
							operate.setText("￥ " + resource.price);
						}

						OnClickListener listenr = new OnClickListener() {
							public void onClick(View v) {
								operate.setVisibility(View.GONE);
								opition.setVisibility(View.VISIBLE);
								SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName, resource.resourceId, resource) {
									@Override
									public void onComplete(Intent intent) {
										super.onComplete(intent);
										CacheHoder.currentDownloads.remove(getSoftDownload());
									}
								};
								// The download is registered in the shared maps before its thread
								// starts, as in the other download paths, so pause and cancel can
								// find it.
								final SoftDownload softDownload = new SoftDownload(listener, resource.downloadUrl, resource.resourceName, resource.resourceId, mResource.classOne, true);
								CacheHoder.currentDownloads.add(softDownload);
								CacheHoder.downloadId.put(resource.resourceId, softDownload);
								// 加入list
								CacheHoder.downloadingResource.put(resource.resourceId, resource);
								new Thread(softDownload).start();
							}
						};
						operate.setOnClickListener(listenr);
					} catch (Exception e) {

						e.printStackTrace();
					}

				}
			}

			else if (intent.getAction().equals("com.baoruan.download.progress")) {
				intent.getIntExtra("resourceId", 0);
				// The value of extra "i" goes straight to the bar; for example, 75 sets it to 75.
				int progress_shuzi = intent.getIntExtra("i", 0);
				progress.setProgress(progress_shuzi);
			} else if (intent.getAction().equals("com.baoruan.download.broadcast")) {
				// Status broadcasts that are not complete sync the pause icon with the stop flag
				// of the SoftDownload registered under dwnId; an id with no registration leaves
				// the icon unchanged.
				boolean isComplete = intent.getBooleanExtra("complete", false);
				Log.d("huhu", "isComplete=" + isComplete);
				if (!isComplete) {
					Bundle data = intent.getExtras();
					int downid = data.getInt("dwnId");
					if (CacheHoder.downloadId.get(downid) != null) {
						if (CacheHoder.downloadId.get(downid).stop) {
							Log.d("huhu", "downid55=  " + downid + "       继续下载");
							download_stop.setBackgroundResource(R.drawable.download_stop);
						} else {
							download_stop.setBackgroundResource(R.drawable.download_continue);
						}
					}
				}

			}
		}

	}

	/**
	 * Called by CommentPopwindow after a post. It empties the views and the list first so the
	 * refetched comments, delivered through handler case 4, are not added after the old ones.
	 */
	@Override
	public void commentSuccess() {
		suggest_list.removeAllViews();
		comments.clear();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Same fetch as the one started in case 1: a null response posts 3, parsed
				// comments are appended and posted as 4, and a parse failure posts nothing.
				Message msg = handler.obtainMessage();
				Log.d("koko", "CacheHoder.cacheResourceId=" + CacheHoder.cacheResourceId);
				String result = PhoneClient.doGetcomment(mResource.resourceId, 1, 3);
				Log.d("yiju", "result=" + result);
				if (result == null) {
					msg.arg1 = 3;
					handler.sendMessage(msg);

				} else {
					Gson gson = new Gson();

					try {
						CommentList c = gson.fromJson(result, CommentList.class);

						if (c != null) {
							for (int i = 0; i < c.list.size(); i++) {
								comments.add(c.list.get(i));
							}
							msg.arg1 = 4;
							handler.sendMessage(msg);
							return;
						}
					} catch (Exception e) {

						e.printStackTrace();
					}

				}

			}
		}).start();

	}
}
