/*
 * Shows the detail page of one store resource. onCreate registers a receiver for package and
 * download broadcasts, then starts a background thread that rebuilds the downloaded-APK cache,
 * fetches the detail JSON and parses it with Gson. The thread stores the parsed Resource in
 * mResource and hands off to the handler with arg1 set to 1 for success or 2 for failure. The
 * handler then fills the views on the UI thread or shows a retry panel. The action button moves
 * between installed, install, downloading and free-or-price states, decided from the static
 * collections in CacheHoder, which the receiver keeps updating while the page is open.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

/**
 * All views are looked up in onCreate, so the view fields stay null until then; the handler and
 * the receiver both rely on that lookup having happened.
 */
public class FigureStore extends Activity {
	private ImageView image;

	private TextView plugName, plugSize, updateTime;
	
	private RatingBar star;

	private CountLineTextView description;

	private LinearLayout preview;

	LinearLayout new_false;

	private Button operate;
	private RelativeLayout receiveView;

	private LinearLayout loadingView;

	Button new_reflash;

	/**
	 * Set by a worker thread before it sends its message, then read by the handler and the click
	 * listeners; each refresh replaces it.
	 */
	private Resource mResource;

	/**
	 * Raw JSON of the last detail request, or null when the request returned nothing.
	 */
	private String result;

	public ImageView more;

	public LinearLayout moreIntro;

	/**
	 * True while the description is expanded; the moreIntro click listener flips it.
	 */
	public boolean moreContent;

	public updateBroadcast uBroadcast;

	public AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	/**
	 * Line counts reported by CountLineImp for the description (tag 1) and the update notes (tag
	 * 2).
	 */
	public int introLine, updateLine;

	public LinearLayout updateMore;

	public boolean moreUpContent = false;
	
	public ImageView moreup;
	
	/**
	 * Maps cached APK names back to downloaded resources in getDowndloadCache.
	 */
	public StoreDB db = new StoreDB();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_preview);

		new_false = (LinearLayout) findViewById(R.id.new_false);
		new_reflash = (Button) findViewById(R.id.new_reflash);

		// Package events carry a package: URI, so this filter needs the data scheme or those
		// broadcasts would not match. The download actions carry no data, so they go in a separate
		// filter registered to the same receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		IntentFilter DownFilter = new IntentFilter();
		DownFilter.addAction("com.baoruan.download");
		DownFilter.addAction("com.baoruan.download.cancel");
		uBroadcast = new updateBroadcast();
		registerReceiver(uBroadcast, intentFilter);
		registerReceiver(uBroadcast, DownFilter);

		moreIntro = (LinearLayout) findViewById(R.id.moreIntro);
	
		receiveView = (RelativeLayout) findViewById(R.id.receive_view);
		loadingView = (LinearLayout) findViewById(R.id.loading);

		image = (ImageView) findViewById(R.id.image);
		plugName = (TextView) findViewById(R.id.name);
		plugSize = (TextView) findViewById(R.id.size);
		updateTime = (TextView) findViewById(R.id.update_time);
		star = (RatingBar) findViewById(R.id.star);
		description = (CountLineTextView) findViewById(R.id.intro);
		preview = (LinearLayout) findViewById(R.id.show);
		operate = (Button) findViewById(R.id.download);
		more = (ImageView) findViewById(R.id.more);
		more.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.content_down));
		// Expands to an effectively unlimited 1000 lines or collapses back to 6, the same
		// threshold CountLineImp uses to hide this toggle.
		moreIntro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (moreContent == false) {
					description.setMaxLines(1000);
					more.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.content_up));
					moreContent = true;
				} else {
					description.setMaxLines(6);
					more.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.content_down));
					moreContent = false;
				}
			}
		});

		// The content stays hidden until the handler's success branch shows it; the loading view
		// is visible meanwhile.
		receiveView.setVisibility(View.GONE);
       // Network and disk work runs off the UI thread. The cache is filled before the message is
       // sent because the handler's button logic reads CacheHoder.downloaded.
       new Thread(new Runnable() {
			
			@Override
			public void run() {
				getDowndloadCache(FigureStore.this);
				Message msg = handler.obtainMessage();
				result = PhoneClient.doPostAppStoreDetail(Constant.mType,
						Constant.mPhoneType);
				Log.d("koko","result="+result);
				// A null response, a parse exception and a missing resourceDetail all end as arg1
				// = 2, which shows the retry panel.
				if (result == null) {
					msg.arg1 = 2;
					handler.sendMessage(msg);
				} else {
					Gson gson = new Gson();
					try {
						ResourceList mResourceList = gson.fromJson(result,
								ResourceList.class);
						mResource = mResourceList.resourceDetail;
						CacheHoder.cacheResource = mResourceList.resourceDetail;
						msg.arg1 = mResource != null ? 1 : 2;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
						handler.sendMessage(msg);
					}

				}
			}
		}).start();
	}
	
	/**
	 * Rebuilds CacheHoder.downloaded from the APK files in Constant.otherCache. Each file name,
	 * minus its last extension, is looked up in StoreDB, and every matching resource is stored
	 * under its resourceId; for example, Foo.apk is looked up as Foo. The filter only needs .apk
	 * somewhere after the first character, so a.apk.tmp also passes and is looked up as a.apk.
	 * Nothing happens when external storage is not mounted or when listFiles returns null.
	 */
	public void getDowndloadCache(Context context){
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			Log.d("xixixi", "8998");
			
		} else {
			File file = new File(Constant.otherCache);
			File[] f = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().indexOf(".apk") > 0;
				}
			});
		
			if (f != null) {
				int length = f.length;
				
				if (length != 0) {
					for (int i = 0; i < length; i++) {
						
						int end = f[i].getName().lastIndexOf(".");
						String name = f[i].getName().substring(0, end);
						List<Resource> listTemp = db
								.getDownloadResources(context, name);
						Log.d("xu", "listTemp=" + listTemp);
						// No matching rows means the file is skipped.
						if (listTemp == null || listTemp.size() == 0) {

						} else {
							for (int j = 0; j < listTemp.size(); j++) {
								CacheHoder.downloaded.put(new Integer(
										listTemp.get(j).resourceId), listTemp
										.get(j));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Created as a field of the activity, so it is bound to the UI thread's looper. Messages from
	 * the worker threads are handled there, after mResource has been assigned.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:

				loadingView.setVisibility(View.GONE);
				receiveView.setVisibility(View.VISIBLE);
			
                loadImage(mResource.iconUrl, image);
				plugName.setText(mResource.resourceName);
				updateTime.setText("更新日期: " + mResource.updateAt);
				// fileSize is a string of kilobytes. Under 1024 it is shown as is; otherwise it is
				// divided by 1024 and shown with at most two fraction digits. So 500 gives (500KB)
				// and 2560 gives (2.5MB). A non-numeric value makes parseInt throw.
				if (Integer.parseInt(mResource.fileSize) < 1024) {
					plugSize.setText("(" + mResource.fileSize + "KB)");
				} else {
					float c = Integer.parseInt(mResource.fileSize) / 1024f;
					NumberFormat numberFormat = NumberFormat.getInstance();
					numberFormat.setMaximumFractionDigits(2);
					plugSize.setText("(" + numberFormat.format(c) + "MB)");
				}
				// star 
				star.setRating(mResource.star);
				// Tag 1 tells CountLineImp that the count belongs to the description, so it can
				// hide the expand toggle when the text fits.
				CountLineImp countLineImp =new  CountLineImp();
				description.setCountListener(countLineImp, 1);
				description.setText(mResource.description);
				// The tag holds resourceId, which the receiver compares with the ids in broadcasts
				// to decide whether this button should change.
				operate.setTag(mResource.resourceId);
				// The checks run in priority order: installed package, then a cached APK with no
				// download in progress, then an active download, otherwise the free or price
				// state.
				if (CacheHoder.AllinstallRes.contains(mResource.packageName)) {
					Log.d("xu", "yianzhuan=");
					operate
							.setBackgroundResource(R.drawable.store_list_button_disable);
					operate.setText("已安装");
				
					operate.setEnabled(false);
				} else if (CacheHoder.downloaded.containsKey(new Integer(
						mResource.resourceId))
						&& !CacheHoder.AllinstallRes
								.contains(mResource.packageName)
						&& !CacheHoder.downloadId.containsKey(new Integer(
								mResource.resourceId))) {
					operate.setBackgroundResource(R.drawable.store_list_button);
					operate.setEnabled(true);
					operate.setText("安  装");
					operate.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							File f;
							if (!Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								// Without external storage, the APK path is built by plain
								// concatenation onto CacheHoder.appCache, so that value must end
								// with a separator. Otherwise the file is resolved under
								// Constant.otherCache.
								f = new File(CacheHoder.appCache
										+ CacheHoder.downloaded.get(new Integer(
												mResource.resourceId)).resourceName
										+ ".apk");
							} else {
								f = new File(
										Constant.otherCache,
										CacheHoder.downloaded.get(new Integer(
												mResource.resourceId)).resourceName
												+ ".apk");
							}

							// Widens the file's permissions with chmod before handing its file URI
							// to the system package installer.
							String[] command1 = { "chmod", "705",
									f.getAbsolutePath() };
							CommTool.exec(command1);
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f),
									"application/vnd.android.package-archive");
							startActivity(intent);
						}
					});

				} else if (CacheHoder.downloadId.containsKey(new Integer(
						mResource.resourceId))) {
					operate.setBackgroundResource(R.drawable.store_list_button);
				
					operate.setEnabled(false);
					operate.setText("下载中");
				} else {
					operate.setEnabled(true);
					operate.setBackgroundResource(R.drawable.store_list_button);
					// Only the exact string 0.00 shows the free label; any other price string is
					// shown after a currency sign.
					if (mResource.price.equals("0.00")) {
					
						operate.setText("免  费");
					} else {
						operate.setText("￥ " + mResource.price);
					}
					operate
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {

									// The listener removes its own SoftDownload from
									// currentDownloads once the download completes.
									SoftDownloadListener listener = new NotifyDownloadListener(
											FigureStore.this, mResource.resourceName,
											mResource.resourceId, mResource) {
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads
													.remove(this.getSoftDownload());
										}
									};
									SoftDownload softDownload = new SoftDownload(
											listener, mResource.downloadUrl,
											mResource.resourceName,
											mResource.resourceId, 0, true);
									// An entry in downloadId makes this page show the downloading
									// state when it is rebuilt. The downloadingResource entry lets
									// a cancel broadcast restore this button.
									CacheHoder.currentDownloads
											.add(softDownload);
									CacheHoder.downloadId.put(
											mResource.resourceId, softDownload);
									CacheHoder.downloadingResource.put(
											mResource.resourceId, mResource);
									// Disabling the button at once stops a second tap from
									// starting a duplicate download.
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();

								}

							});
				}
				// Thumbnails are 85 by 150 density-independent units, converted to pixels with the
				// screen density, whereas the margins are raw pixels.
				float density = Utilities.getDensity(FigureStore.this);

				if (mResource.smallPic != null) {
					if (!(mResource.smallPic.length == 0)) {
						for (int i = 0; i < mResource.smallPic.length; i++) {
							// A final copy of the loop index for the click listener, which records
							// which thumbnail was tapped.
							final int y;
							y = i;
							ImageView imageView = new ImageView(FigureStore.this);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									(int) (85 * density), (int) (150 * density),
									1.0f);
							lp.leftMargin = 3;
							lp.rightMargin = 3;
							imageView.setLayoutParams(lp);
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							imageView.setImageDrawable(getResources()
									.getDrawable(R.drawable.theme_loading));
							loadImage(mResource.smallPic[i], imageView);
							preview.addView(imageView);
							imageView.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									CacheHoder.clickPreview = y;
									Log.d("po","CacheHoder.clickPreview="+CacheHoder.clickPreview);
									// ImagePreview reads its image list from this static field, so
									// it must be set before the activity starts.
									ImagePreview.tempStrings=mResource.multiplePic;
									Intent intent = new Intent(
											FigureStore.this,
											ImagePreview.class);
									startActivity(intent);
								
								}
							});
						}
					}
				}

				break;
			// On failure, shows the retry panel. Its button repeats the same cache rebuild and
			// fetch as onCreate, and the result comes back through this handler again.
			case 2:
				loadingView.setVisibility(View.GONE);
				new_false.setVisibility(View.VISIBLE);
				new_reflash.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						loadingView.setVisibility(View.VISIBLE);
						new_false.setVisibility(View.GONE);
						new Thread(new Runnable() {

							public void run() {
								getDowndloadCache(FigureStore.this);
								Message msg = handler.obtainMessage();
								result = PhoneClient.doPostAppStoreDetail(Constant.mType,
										Constant.mPhoneType);
								Log.d("koko","result="+result);
								if (result == null) {
									msg.arg1 = 2;
									handler.sendMessage(msg);
								} else {
									Gson gson = new Gson();
									try {
										ResourceList mResourceList = gson.fromJson(result,
												ResourceList.class);
										mResource = mResourceList.resourceDetail;
										CacheHoder.cacheResource = mResourceList.resourceDetail;
										msg.arg1 = mResource != null ? 1 : 2;
										handler.sendMessage(msg);
									} catch (Exception e) {
										e.printStackTrace();
										msg.arg1 = 2;
										handler.sendMessage(msg);
									}

								}
							}
						}).start();
					}
				});
				break;

			default:
				break;
			}
		}
	};


	@Override
	protected void onDestroy() {
		// Clears the shared static download and install maps when the page closes;
		// getDowndloadCache refills downloaded the next time the page opens.
		CacheHoder.downloaded.clear();
		CacheHoder.installRes.clear();
		super.onDestroy();
		unregisterReceiver(uBroadcast);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	/**
	 * Resolves both paths canonically, which removes .. segments and follows symlinks, then tests
	 * for a prefix match. Appending a separator to the base stops /cache from matching
	 * /cache2/x.apk. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the bitmap immediately when AsyncImageLoader returns a cached one. Otherwise the view
	 * is left unchanged here, and any later update is up to the callback, which is given the view.
	 */
	public void loadImage(String Url,
			ImageView imageView) {
		final CallBackImpl callBackImpl = new CallBackImpl(imageView,FigureStore.this);

		Bitmap cacheImage = asyncImageLoader.loadDrawable(Url, callBackImpl, 0,1);

		if (cacheImage != null) {
			imageView.setImageBitmap(cacheImage);
		}
	}
	/**
	 * Receives line counts after the text is laid out; number is the tag that was passed to
	 * setCountListener.
	 */
	class CountLineImp implements CountLineTextView.CountListener{

		public void onCount(TextView textView, int number) {
			if(number==1){
				introLine=textView.getLineCount();
				Log.d("gygy","introLine="+introLine);
			       // Six lines is the collapsed height, so text that fits needs no expand toggle.
			       if(introLine<=6){
					   
				    	  moreIntro.setVisibility(View.GONE);
				       }
				   
			}else if(number==2){
				updateLine=textView.getLineCount();
				Log.d("gygy","updateLine="+updateLine);
				if(updateLine<=6){
					
					// Applies the same six-line rule to the update notes section.
					updateMore.setVisibility(View.GONE);
			       }
			}
			
		}
	}
	/**
	 * Runs on the UI thread. It changes the action button only when the button's tag matches the
	 * resource in the broadcast, and package events also update CacheHoder's install records.
	 */
	class updateBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d("bii", "ii");
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Package broadcasts carry data such as package:com.example.app, so dropping the
				// first eight characters, the package: prefix, leaves the package name.
				String packageName = intent.getDataString().substring(8);
				CacheHoder.AllinstallRes.add(packageName);
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				List<Resource> list = db.getInstallResources(context,
						packageName);
				if (list == null || list.size() == 0) {

				} else {
					for (int i = 0; i < list.size(); i++) {
						CacheHoder.installRes.put(list.get(i).resourceId, list
								.get(i));

						// Only the resource shown on this page has its button switched to the
						// installed state.
						if (operate.getTag() != null && ((Integer) operate
								.getTag()).intValue() == list.get(i).resourceId) {

							operate
									.setBackgroundResource(R.drawable.store_list_button_disable);
							operate.setText("已安装");
							operate.setEnabled(false);
						}

					}

				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getDataString().substring(8);
				if (CacheHoder.AllinstallRes.contains(packageName)) {
					CacheHoder.AllinstallRes.remove(packageName);
				}
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				// The list is final because the click listener below reads the entry at index j
				// when it is tapped.
				final List<Resource> list = db.getInstallResources(context,
						packageName);
				if (list == null || list.size() == 0) {

				} else {
					for (int i = 0; i < list.size(); i++) {

						final int j = i;
						// Uninstalling the shown resource turns the button back into install,
						// pointing at the APK path in the cache for that resource name.
						if (operate.getTag() != null && ((Integer) operate.getTag()).intValue() == 
										list.get(i).resourceId) {
							operate
									.setBackgroundResource(R.drawable.store_list_button);
							operate.setText("安  装");
							operate.setEnabled(true);
							operate.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									File f;
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										f = new File(CacheHoder.appCache
												+ list.get(j).resourceName
												+ ".apk");
									} else {
										f = new File(Constant.otherCache,
												list.get(j).resourceName
														+ ".apk");
									}

									String[] command1 = { "chmod", "705",
											f.getAbsolutePath() };
									CommTool.exec(command1);
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(f),
											"application/vnd.android.package-archive");
									context.startActivity(intent);
								}
							});
						}

					}

				}
			} else if (intent.getAction().equals("com.baoruan.download")) {
				// Handles a finished download; resourceId defaults to 0 when the extra is absent.
				// The tag cast sits inside try because a null tag makes intValue throw, and the
				// catch absorbs that.
				int resourceId = intent.getIntExtra("resourceId", 0);
				final String resourceName = intent
						.getStringExtra("resourceName");
				try {
					if (((Integer) operate.getTag()).intValue() == resourceId) {
						operate
								.setBackgroundResource(R.drawable.store_list_button);
						operate.setEnabled(true);
						operate.setText("安  装");
						operate.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								File f;
								File base;
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									base = new File(CacheHoder.appCache);
									f = new File(CacheHoder.appCache
											+ resourceName + ".apk");
								} else {
									base = new File(Constant.otherCache);
									f = new File(Constant.otherCache,
											resourceName + ".apk");
								}
								// The name comes from a broadcast extra, so a name containing
								// separators or .. could resolve outside the cache folder. In that
								// case the canonical check returns before chmod or install.
								if (!isInsideFolder(base, f)) {
									return;
								}

								String[] command1 = { "chmod", "705",
										f.getAbsolutePath() };
								CommTool.exec(command1);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(Intent.ACTION_VIEW);
								intent
										.setDataAndType(
												Uri.fromFile(f),
												"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("com.baoruan.download.cancel")) {
				// Restores the pre-download state only when this page shows the canceled resource
				// and that resource is still in downloadingResource. The new click handler repeats
				// the download start used by the handler.
				int cancelId = intent.getIntExtra("cancelId", 0);
				if (CacheHoder.downloadingResource.containsKey(cancelId)
						&& operate.getTag() != null
						&& ((Integer) operate.getTag()).intValue() == cancelId) {
					final Resource resource = CacheHoder.downloadingResource
							.get(cancelId);
					try {

						operate
								.setBackgroundResource(R.drawable.store_list_button);
						operate.setEnabled(true);
						// Same label rule as the handler: the exact string 0.00 shows free,
						// anything else shows the price.
						if (resource.price.equals("0.00")) {
							operate.setText("免  费");
						} else {
							operate.setText("￥ " + resource.price);
						}

						operate
								.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {

										SoftDownloadListener listener = new NotifyDownloadListener(
												context, resource.resourceName,
												resource.resourceId, resource) {
											public void onComplete(
													Intent intent) {
												super.onComplete(intent);
												CacheHoder.currentDownloads
														.remove(this
																.getSoftDownload());
											}
										};
										SoftDownload softDownload = new SoftDownload(
												listener,
												resource.downloadUrl,
												resource.resourceName,
												resource.resourceId, 0, true);
										CacheHoder.currentDownloads
												.add(softDownload);
										CacheHoder.downloadId.put(
												resource.resourceId,
												softDownload);
										CacheHoder.downloadingResource.put(
												resource.resourceId, resource);
										v.setEnabled(false);
										((Button) v).setText("下载中");
										new Thread(softDownload).start();

									}

								});
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}

	}

}
