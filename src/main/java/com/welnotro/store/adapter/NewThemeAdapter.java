/*
 * Builds each row of a theme store list: thumbnail, name, file size, star rating and one action
 * button whose label and click handling depend on the resource's state in the shared CacheHoder
 * collections. Each row view carries its resource id as its tag. getViewImpl uses that tag to tell
 * whether a recycled row still shows the same resource, and handleMessage uses it to find the
 * visible row when a loaded bitmap arrives. Clicking a free item, or a paid item that is confirmed
 * as bought, registers a SoftDownload in CacheHoder and then starts it on a new thread. Clicking
 * install hands the downloaded APK to the package installer.
 */
package com.welnotro.store.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.context.LoadUrl;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.isPay;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

public class NewThemeAdapter extends ThemeParentAdapter {

	/**
	 * Used for dialogs, toasts and starting the installer; the login branch casts it to Activity
	 * and reads its parent, so it must be an Activity hosted inside a parent activity.
	 */
	private Context context;
	
	public NewThemeAdapter(Context context, List<Resource> pkgs) {
		super(context, pkgs);
		this.context=context;
	}
	
	/**
	 * Must be set before any image message is handled, because handleMessage looks up rows in this
	 * view.
	 */
	public void setListView(AbsListView list) {
		mListView = list;
	}

	@Override
	public View getViewImpl(int pos, View view, ViewGroup parent) {
		// -1 means the row is new or untagged, so there is no previous image worker to cancel.
		int lastResId = -1;
		if (view == null) {
			view = mInflater.inflate(R.layout.theme_item, null);
		} else {
			Object tag = view.getTag();
			if (tag != null) {
				// The tag is the resource id written at the end of the previous call for this row.
				lastResId = (Integer) tag;
			}
		}
		final Resource res = (Resource) getItem(pos);

		ImageView image = (ImageView) view.findViewById(R.id.theme_image);
		TextView name = (TextView) view.findViewById(R.id.theme_name);
		TextView size = (TextView) view.findViewById(R.id.theme_size);
		Button button=(Button) view.findViewById(R.id.theme_price);
		RatingBar star = (RatingBar) view.findViewById(R.id.theme_star);

		
		// The thumbnail is only reloaded when the row now shows a different resource, and
		// removeWorker is called for the id the row showed before.
		if (lastResId != res.resourceId) {
			if (lastResId != -1) {
				removeWorker(lastResId);
			}
			// A cached bitmap is shown at once; otherwise a placeholder is shown and a loader
			// keyed by resource id is queued, whose result reaches handleMessage through
			// mImageHandler.
			Bitmap bitmap = getBitmap(res.resourceId);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(R.drawable.theme_loading);
				loadImage(res.resourceId, res.resourceId, res.pic, mImageHandler);
			}
		} else {
			if(res.resourceId>500){
				
			}
		}

		name.setText(res.resourceName);
		//判断单位
		if(Integer.parseInt(res.fileSize)<1024){
			// fileSize must parse as an int of kilobytes; values below 1024 are shown unchanged
			// with a KB suffix.
			size.setText("("+res.fileSize+"KB"+")");
		}else {
			// For example, 1536 becomes 1.5 and displays as (1.5MB), and 2048 displays as (2MB),
			// with at most two fraction digits.
			float f=Integer.parseInt(res.fileSize)/1024f;
			 NumberFormat format = NumberFormat.getInstance();    
			 format.setMaximumFractionDigits(2);
			size.setText("("+format.format(f)+"MB"+")");
		}
		//将各种状态初始化
		button.setBackgroundResource(R.drawable.store_list_button);
		// The suffix makes the button tag a String, which never equals the Integer row tag, so
		// findViewWithTag in handleMessage matches the row rather than its button.
		button.setTag(res.resourceId+"abc");
		star.setRating(res.star);
		//先判断是否已下载
		final int id=res.resourceId;
		final Resource resource=res;
		final String name1=res.resourceName;
		// The checks run in order of precedence: installed (by package name), then downloaded and
		// not yet installed or downloading (by resource name), then downloading (by id), then free
		// or paid.
		if(CacheHoder.AllinstallRes.contains(res.packageName)){
			Log.d("xu", "yianzhuan=");
			button.setBackgroundResource(R.drawable.store_list_button_disable);
			button.setText("已安装");
			// No listener is replaced here, so disabling the button is what stops a listener left
			// over from a recycled row from firing.
			button.setEnabled(false);
		}else if(CacheHoder.Alldownloaded.contains(res.resourceName)&&!(CacheHoder.AllinstallRes.contains(res.packageName))&&!(CacheHoder.downloadId.containsKey(new Integer(res.resourceId)))){
			button.setEnabled(true);
			button.setText("安  装");
			
			button.setOnClickListener(new View.OnClickListener()	{
				
				@Override
				public void onClick(View arg0) {
					// Names that are empty or null, or that contain '/', the platform separator or
					// NUL, are rejected, so the APK path built below stays a single file name
					// inside the download directory.
					if(!isPlainFileName(resource.resourceName)){
						return;
					}
					File file;
					// Without mounted external storage, the APK is looked up under the app cache
					// path; otherwise it is looked up in Constant.PATH. Both use the resource name
					// plus .apk.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						 file= new File(CacheHoder.appCache+resource.resourceName+".apk");
					}else{
						file = new File(Constant.PATH, resource.resourceName+".apk");
					}
					// chmod 705 gives the owner full access and everyone else read and execute, so
					// the installer, which runs as another process, can open the file.
					String videoCmd[] = new String[3];
					videoCmd[0] = "chmod";
					videoCmd[1] = "705";
					videoCmd[2] = file.getAbsolutePath();
					CommTool.exec(videoCmd);
					Intent intent = new Intent();  
					// NEW_TASK allows startActivity to be called from a context that is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setAction(android.content.Intent.ACTION_VIEW);  
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
					context.startActivity(intent);  
				}
			});

		}else if(CacheHoder.downloadId.containsKey(new Integer(res.resourceId))){
			button.setEnabled(false);
			button.setText("下载中");
			
		}else{
				button.setEnabled(true);
				// The comparison is an exact string match on "0.00", so a price such as "0" is
				// treated as paid.
				if (res.price.equals("0.00")) {
					button.setText("免  费");
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 点击之后创建下载进程
							// 创建下载
							SoftDownloadListener mNotidownList = new NotifyDownloadListener(
									context, name1, id, resource) {
								@Override
								public void onComplete(Intent arg0) {
									// The base listener's completion handling runs first, and then
									// the download is dropped from currentDownloads.
									super.onComplete(arg0);
									//下载完成，移除
									CacheHoder.currentDownloads.remove(getSoftDownload());
								}
							};
								final SoftDownload download = new SoftDownload(
									mNotidownList, resource.downloadUrl + CacheHoder.startIdFomart, name1, id, resource.classOne, true);
							// All three registrations happen before the thread starts, so a rebind
							// during the download finds the id in downloadId and shows the
							// disabled downloading state.
							CacheHoder.currentDownloads.add(download);
							CacheHoder.downloadId.put(id, download);
							CacheHoder.downloadingResource.put(id, resource);
							// The button is disabled immediately so a second tap cannot start a
							// duplicate download for the same id.
							v.setEnabled(false);
							((Button)v).setText("下载中");
							Thread downloadThread = new Thread(download);
							// 下载
							downloadThread.start();// 开始下载
						}
					});
				} else {
					button.setEnabled(true);
					if (resource.price.equals("0.00")) {
						button.setText("免  费");
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 点击之后创建下载进程
								// 创建下载
								SoftDownloadListener mNotidownList = new NotifyDownloadListener(
										context, name1, id, resource) {
									@Override
									public void onComplete(Intent arg0) {
										super.onComplete(arg0);
										//下载完成，移除
										CacheHoder.currentDownloads.remove(getSoftDownload());
									}
								};
								final SoftDownload download = new SoftDownload(
										mNotidownList, resource.downloadUrl + CacheHoder.startIdFomart, name1, id, resource.classOne, true);
								CacheHoder.currentDownloads.add(download);
								CacheHoder.downloadId.put(id, download);
								CacheHoder.downloadingResource.put(id, resource);
								v.setEnabled(false);
								((Button)v).setText("下载中");
								Thread downloadThread = new Thread(download);
								// 下载
								downloadThread.start();// 开始下载
							}
						});
					} else {
						// Paid items show the price after a yuan sign.
						button.setText("￥ "+resource.price);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Buying needs Constant.UID, session and uid all set; if any one
								// is null, a login prompt is shown instead.
								if(Constant.UID!=null&&Constant.session!=null&&Constant.uid!=null){
									AlertDialog.Builder builder=new AlertDialog.Builder(context);
									builder.setMessage("当前价格：￥ "+resource.price);
									builder.setTitle("是否");
									builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Any exception in this block, including one from the
											// network calls, is caught and ignored, so the dialog
											// closes with no feedback.
											try{
												// isBuy asks whether this uid has already paid; an
												// ispay of "T" starts the download without charging
												// again.
												String str=PhoneClient.isBuy(resource.resourceId,Constant.uid);
												Log.d("kaoy", str);
												Gson gson=new Gson();
												isPay isPay=null;
												try{
													isPay=gson.fromJson(str, isPay.class);
												}catch(Exception e){
													
												}
												if(isPay.getIspay().equals("T")){
													// 点击之后创建下载进程
													// 创建下载
													SoftDownloadListener mNotidownList = new NotifyDownloadListener(
															context, name1, id, resource) {
														@Override
														public void onComplete(Intent arg0) {
															super.onComplete(arg0);
															//下载完成，移除
															CacheHoder.currentDownloads.remove(getSoftDownload());
														}
													};
													final SoftDownload download = new SoftDownload(
															mNotidownList, resource.downloadUrl + CacheHoder.startIdFomart, name1, id, resource.classOne, true);
													CacheHoder.currentDownloads.add(download);
													CacheHoder.downloadId.put(id, download);
													CacheHoder.downloadingResource.put(id, resource);
													v.setEnabled(false);
													((Button)v).setText("下载中");
													Thread downloadThread = new Thread(download);
													// 下载
													downloadThread.start();// 开始下载
												}else{
												// Otherwise buyTheme charges for the theme: "1"
												// starts the download; 1002, 1005 and 1000 show
												// user-not-found, insufficient-balance and
												// payment-failed toasts; any other result does
												// nothing.
												String result=LoadUrl.buyTheme(resource.price,resource.resourceId);
												Log.d("bbj", result);
												if(result.equals("1002")){
													Toast.makeText(context, "用户不存在", Toast.LENGTH_LONG).show();
												}else if(result.equals("1005")){
													Toast.makeText(context, "账户余额不足", Toast.LENGTH_LONG).show();
												}else if(result.equals("1000")){
													Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
												}else if(result.equals("1")){
													// 点击之后创建下载进程
													// 创建下载
													SoftDownloadListener mNotidownList = new NotifyDownloadListener(
															context, name1, id, resource) {
														@Override
														public void onComplete(Intent arg0) {
															super.onComplete(arg0);
															//下载完成，移除
															CacheHoder.currentDownloads.remove(getSoftDownload());
														}
													};
													final SoftDownload download = new SoftDownload(
															mNotidownList, resource.downloadUrl + CacheHoder.startIdFomart, name1, id, resource.classOne, true);
													CacheHoder.currentDownloads.add(download);
													CacheHoder.downloadId.put(id, download);
													CacheHoder.downloadingResource.put(id, resource);
													v.setEnabled(false);
													((Button)v).setText("下载中");
													Thread downloadThread = new Thread(download);
													// 下载
													downloadThread.start();// 开始下载
												}
												}
											}catch(Exception e){
												
											}
										}
									});
									builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											arg0.dismiss();
										}
									});
									builder.create().show();
								}else{
									AlertDialog.Builder builder=new AlertDialog.Builder(context);
									builder.setMessage("是否登录");
									builder.setTitle("尚未登录");
									builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Switches the TabHost with id Theme_select in the
											// parent activity to tab index 4.
											TabHost thm = (TabHost) ((Activity)context).getParent().findViewById(R.id.Theme_select);
											thm.setCurrentTab(4);
										}
									});
									builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											arg0.dismiss();
										}
									});
									builder.create().show();
								}
							}
						});
					}
				}
		}
		// The tag is written last so the next bind of this view, and findViewWithTag in
		// handleMessage, see the resource id now shown.
		view.setTag(res.resourceId);
		return view;
	}

	/**
	 * Handles only message code 10086, where arg1 is the resource id given to loadImage and obj is
	 * the bitmap. The bitmap is cached, its worker is removed, and the image is set only if a
	 * visible row still carries that id, so a recycled row that now shows another resource is left
	 * alone.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10086:
			int pos = msg.arg1;
			Bitmap icon = (Bitmap) msg.obj;
			addBitmap(pos, icon);
			removeWorker(pos);
			View view = mListView.findViewWithTag(pos);
			if (view != null) {
				ImageView image = (ImageView) view.findViewById(R.id.theme_image);
				image.setImageBitmap(icon);
			}
			break;

		}
	}

	/**
	 * For example, "a/b" and an empty string both return false, and "theme1" returns true.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& name.indexOf('\0') < 0;
	}

	/**
	 * Here pos and resId are both the resource id; the loader is stored in mWorkers under that key
	 * so removeWorker can find it later, and is then run on mWorkerPool.
	 */
	private void loadImage(int pos, int resId, String url, Handler handler) {
		ImageLoader loader = new ImageLoader(pos, resId, 2, url, handler);
		mWorkers.put(pos, loader);
		mWorkerPool.execute(loader);
	}

}
