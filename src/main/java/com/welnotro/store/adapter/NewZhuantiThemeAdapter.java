/*
 * Builds the rows of a theme store list: each row shows a resource's image, name, size and rating,
 * plus an action button whose label and click behaviour come from the shared CacheHoder state
 * (installed, downloaded, downloading, free or priced). Images come from the inherited bitmap
 * cache; when one is missing, an ImageLoader worker runs on the pool and the result comes back
 * through handleMessage, which caches it and finds the row by its tag. Each row view is tagged
 * with its resource id, which getViewImpl reads to tell whether a recycled view showed another
 * resource. setListView must be called before any image arrives.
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

public class NewZhuantiThemeAdapter extends ThemeParentAdapter {
	/**
	 * Used for dialogs, toasts and starting the installer; the login flow also casts it to
	 * Activity.
	 */
	private Context context;

	public NewZhuantiThemeAdapter(Context context,List<Resource> list) {
		super(context,list);
		this.context = context;
	}
	
	/**
	 * handleMessage searches this view for the row to refresh, so it must be set before any image
	 * finishes.
	 */
	public void setListView(AbsListView listView){
		mListView = listView;
	}

	@Override
	public View getViewImpl(final int position, View convertView, ViewGroup parent) {
		// Stays -1 for a freshly inflated or untagged view, which makes the id check below always
		// load an image.
		int preId = -1;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.theme_item, null);
		} else {
			Object tag = convertView.getTag();
			if(tag != null) {
				preId = (Integer) tag;
			}
		}
		final Resource resource = (Resource) getItem(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.theme_image);
		TextView plugName = (TextView) convertView.findViewById(R.id.theme_name);// 软件名称
		TextView plugSize = (TextView) convertView.findViewById(R.id.theme_size);// 文件大小
		Button operate = (Button) convertView.findViewById(R.id.theme_price);// 操作
		RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.theme_star);
		
		final int id = resource.resourceId;
		// Only when a recycled view switches to another resource is the image reset and fetched,
		// so rebinding the same row does not start a second fetch; the worker for the old id is
		// dropped first.
		if (preId != id) {// 列表滚动的时候，不停的发现ID不相等，就做多线程下载
			if (preId != -1) {
				// 移除之前的请求
				removeWorker(preId);
			}
			// 从缓存中获取
			Bitmap bitmap = getBitmap(resource.resourceId);

			if (bitmap != null) {// 缓存中存在
				imageView.setImageBitmap(bitmap);
			} else {// 缓存中不存在时开启线程从网络上下载
				// 未下载出来时显示默认图片
				imageView.setImageResource(R.drawable.theme_loading);

				// The resource id is passed as the worker key, so the finished message's arg1
				// matches the row tag set at the end of this method.
				loadImage(id, resource.resourceId, resource.pic, mImageHandler);
			}
		}
		plugName.setText(resource.resourceName);
		
		// fileSize is a KB count held as text; non-numeric text throws NumberFormatException here.
		// For example 1536 shows "(1.5MB)", and 2000 gives 1.953125, shown as "(1.95MB)".
		if (Integer.parseInt(resource.fileSize) < 1024) {
			plugSize.setText("(" + resource.fileSize + "KB)");
		} else {
			float m=(float)Integer.parseInt(resource.fileSize)/(float)1024.00;
	         NumberFormat nf = NumberFormat.getInstance();
	         nf.setMaximumFractionDigits(2);
	         plugSize.setText("(" + nf.format(m)+ "MB)");
		}
		operate.setBackgroundResource(R.drawable.store_list_button);
		// Being a String, this tag can never equal the Integer row tag that handleMessage looks
		// up.
		operate.setTag(resource.resourceId + "abc");
		ratingBar.setRating(resource.star);
		final String name = resource.resourceName;
		// Branches are checked in order: installed (by package name), downloaded but not installed
		// and not downloading (by resource name), downloading (by id), free, then the rest.
		if(CacheHoder.AllinstallRes.contains(resource.packageName)){
			Log.d("xu", "yianzhuan=");
			operate.setBackgroundResource(R.drawable.store_list_button_disable);
			operate.setText("已安装");
			operate.setEnabled(false);
		}else if(CacheHoder.Alldownloaded.contains(resource.resourceName)&&!CacheHoder.AllinstallRes.contains(resource.packageName)&&!CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))) {
			operate.setEnabled(true);
			operate.setText("安  装");
			operate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//安装APK
					String apkName = resource.resourceName + ".apk";
					// new File(name).getName() differs from name whenever it holds a path
					// separator, so a resource name cannot point the installer at another
					// directory.
					if (!isPlainFileName(apkName)) {
						return;
					}
					File file;
					// Without mounted external storage the APK is looked up in the app cache
					// directory instead of its download folder.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						file=new File(CacheHoder.appCache+apkName); 
					}else file=new File(resource.classOne==50054?Constant.PATH:Constant.PATHPlug,apkName);
					// Mode 705 gives other users read and execute access, so the package installer
					// can open a file kept in app storage.
					String[] command = {"chmod", "705", file.getAbsolutePath()};
					CommTool.exec(command);		
					Intent intent = new Intent(); 
					// Needed because context is not required to be an Activity here.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW); 
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
					context.startActivity(intent);
				}
			});
			
		}else if(CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))){
			operate.setEnabled(false);
			operate.setText("下载中");
		}else if(resource.price.equals("0.00")){
			operate.setEnabled(true);
			operate.setText("免  费");
			// 免费绑定下载事件
			operate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// On completion the download leaves currentDownloads; its downloadId and
					// downloadingResource entries are not removed in this listener.
					SoftDownloadListener downloadListener = new NotifyDownloadListener(context, name, id, resource){
						@Override
						public void onComplete(Intent intent) {
							super.onComplete(intent);
							CacheHoder.currentDownloads.remove(this.getSoftDownload());
						}
					};
					SoftDownload download = new SoftDownload(downloadListener, resource.downloadUrl+CacheHoder.startIdFomart,name,id,resource.classOne,true);
					CacheHoder.currentDownloads.add(download);
					// Once registered here, later calls to getViewImpl for this id take the
					// downloading branch and show a disabled button.
					CacheHoder.downloadId.put(id, download);
					CacheHoder.downloadingResource.put(id, resource);
					// The button is disabled at once so a second tap cannot start another download
					// before the list redraws.
					v.setEnabled(false);
					((Button)v).setText("下载中");
					new Thread(download).start();
				}
			});
		}
		else{
			operate.setEnabled(true);
			if(resource.price.equals("0.00")){
				operate.setText("免  费");
				operate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SoftDownloadListener downloadListener = new NotifyDownloadListener(context, name, id, resource){
							@Override
							public void onComplete(Intent intent) {
								super.onComplete(intent);
								CacheHoder.currentDownloads.remove(this.getSoftDownload());
							}
						};
						SoftDownload download = new SoftDownload(downloadListener, resource.downloadUrl+CacheHoder.startIdFomart,name,id,resource.classOne,true);
						CacheHoder.currentDownloads.add(download);
						CacheHoder.downloadId.put(id, download);
						CacheHoder.downloadingResource.put(id, resource);
						v.setEnabled(false);
						((Button)v).setText("下载中");
						new Thread(download).start();
					}
				});
			}
			else{
				operate.setText("￥ " + resource.price);
				operate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						//检测是否登陆
						if(Constant.UID!=null&&Constant.session!=null&&Constant.uid!=null){
							//购买
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("当前价格：￥ " + resource.price);
							builder.setTitle("是否");
							builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									try {
										// On success this call takes place inside the dialog's
										// click handler; any exception thrown in this block is
										// swallowed by the outer catch.
										String result=PhoneClient.isBuy(resource.resourceId, Constant.uid);
										Log.d("kaoy",result);
										
										Gson gson=new Gson();
										isPay pay=null;
										try {
											// If parsing fails, pay stays null and the getIspay
											// call below throws, so the outer catch ends the click
											// with no visible result.
											pay=gson.fromJson(result, isPay.class);
										} catch (Exception e) {
											
										}
										// "T" means the resource was already bought, so it
										// downloads without charging again.
										if(pay.getIspay().equals("T")){
											SoftDownloadListener downloadListener = new NotifyDownloadListener(context, name, id, resource){
												@Override
												public void onComplete(Intent intent) {
													super.onComplete(intent);
													CacheHoder.currentDownloads.remove(this.getSoftDownload());
												}
											};
											SoftDownload download = new SoftDownload(downloadListener, resource.downloadUrl+CacheHoder.startIdFomart,name,id,resource.classOne,true);
											CacheHoder.currentDownloads.add(download);
											CacheHoder.downloadId.put(id, download);
											CacheHoder.downloadingResource.put(id, resource);
											v.setEnabled(false);
											((Button)v).setText("下载中");
											new Thread(download).start();
										}else{
											// The purchase reply is a code: 1002, 1005 and 1000
											// each show their message, "1" starts the download,
											// and any other value does nothing.
											String bs=LoadUrl.buyTheme(resource.price,resource.resourceId);
											Log.d("bbj",bs);
											if(bs.equals("1002")){
												Toast.makeText(context,"用户不存在", 1).show();
											}else if(bs.equals("1005")){
												Toast.makeText(context,"账户余额不足", 1).show();
											}else if(bs.equals("1000")){
												Toast.makeText(context,"支付失败", 1).show();
											}else if(bs.equals("1")){
												SoftDownloadListener downloadListener = new NotifyDownloadListener(context, name, id, resource){
													@Override
													public void onComplete(Intent intent) {
														super.onComplete(intent);
														CacheHoder.currentDownloads.remove(this.getSoftDownload());
													}
												};
												SoftDownload download = new SoftDownload(downloadListener, resource.downloadUrl+CacheHoder.startIdFomart,name,id,resource.classOne,true);
												CacheHoder.currentDownloads.add(download);
												CacheHoder.downloadId.put(id, download);
												CacheHoder.downloadingResource.put(id, resource);
												v.setEnabled(false);
												((Button)v).setText("下载中");
												new Thread(download).start();
											}
											
										}
									} catch (Exception e) {}
									
								}
							});		
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("是否登录");
							builder.setTitle("尚未登录");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The caller receives result code 111 when this activity
									// finishes; a context that is not an Activity throws
									// ClassCastException.
									dialog.dismiss();
									((Activity)context).setResult(111);
									((Activity)context).finish();
								}
							});		
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
				});
			}
		}
		// Set after binding, so the next recycle of this view and handleMessage both see the
		// resource now shown.
		convertView.setTag(resource.resourceId);
		return convertView;
	}

	

	@Override
	public void handleMessage(Message msg) {
		// Only messages whose what is 10086 are handled; arg1 carries the id the image was
		// requested with and obj carries the bitmap.
		if (msg.what == 10086) {
			int pos = msg.arg1;
			Bitmap bitmap = (Bitmap) msg.obj;

			// 把它添加进缓存
			addBitmap(pos, bitmap);
			// 已经下载完成了，移除它
			removeWorker(pos);

			// 对空view进行处理
			View tempView = mListView.findViewWithTag(pos);// 找到目标view
			// Null when the row has scrolled away or been recycled to another resource; the bitmap
			// then stays only in the cache for the next bind.
			if(tempView != null) {
				ImageView imageView = (ImageView) tempView.findViewById(R.id.theme_image);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Example: "a/b.apk" gives getName "b.apk", so it is rejected; "." and ".." pass the getName
	 * test and are rejected separately.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName != null && fileName.equals(new File(fileName).getName())
				&& !fileName.equals(".") && !fileName.equals("..");
	}

	// 下载图片
	private void loadImage(int pos, int id, String url, Handler handler) {// pos相当于图片的编号
		ImageLoader worker = new ImageLoader(pos, id, 2, url, handler);
		// Workers are keyed by the same id, so removeWorker with a row's old tag or a finished
		// message's arg1 finds this entry.
		mWorkers.put(pos, worker);
		mWorkerPool.execute(worker);
	}

}
