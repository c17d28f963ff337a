/*
 * Binds each store Resource to a plug_item row: icon, name, category label, star rating and one
 * action button whose label and click handler depend on install, download and price state kept in
 * CacheHoder's static collections. Icons come from the inherited bitmap cache, or from an
 * ImageLoader queued on the WorkerPool that reports back through mImageHandler into handleMessage,
 * which caches the bitmap and patches the row still tagged with that resource id. setWorkerPool
 * and setListView must be called before rows are bound or images arrive. Free and paid downloads
 * register a SoftDownload in CacheHoder and run it on a new thread.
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
import android.view.LayoutInflater;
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
import java.util.List;

public class SearchNewPlugAdapter extends StoreAdapter {

	private Context context;
	/**
	 * Picks the category map used for the label: 1 reads CacheHoder.themeMap, 2 plugMap, 3
	 * lockMap, and any other value shows the fixed "其他" label.
	 */
	private int type;

	public SearchNewPlugAdapter(Context context, List<Resource> resources,
			int type) {
		super(context, resources);
		this.context = context;
		this.type = type;
	}

	/**
	 * Needed before any image result arrives, because handleMessage looks rows up through
	 * mListView without a null check.
	 */
	public void setListView(AbsListView listView) {
		mListView = listView;
	}

	/**
	 * A recycled convertView carries the resource id it was last bound to as its tag, set at the
	 * end of this method, and that id is read back here as preId.
	 */
	@Override
	public View getViewImpl(int position, View convertView, ViewGroup parent) {

		int preId = -1;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.plug_item, null);
		} else {
			Object obj = convertView.getTag();
			if (obj != null) {
				preId = ((Integer) obj).intValue();
			}
		}
		final Resource resource = (Resource) getItem(position);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.plug_image);
		TextView textView = (TextView) convertView
				.findViewById(R.id.plug_name);
		TextView plugType=(TextView)convertView.findViewById(R.id.plug_type);
		final Button operate = (Button) convertView
				.findViewById(R.id.plug_price);
		RatingBar starRatingBar=(RatingBar)convertView.findViewById(R.id.star);
		final int id = resource.resourceId;
		// When the recycled row's old tag differs from position, the loader still queued for that
		// old id is cancelled and the icon is rebound, from cache if present or as a placeholder
		// while a new load is queued; otherwise the current image is left untouched.
		if (preId != position) {
			if (preId != -1) {
				removeWorker(preId);
			}

			Bitmap bitmap = getBitmap(resource.resourceId);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.plug_loading);
				// The resource id is passed both as the worker key and as the loader id, so
				// removeWorker and handleMessage can find the job by that same id.
				loadImage(resource.resourceId, id, resource.iconUrl,
						mImageHandler);
			}

		}

		textView.setText(resource.resourceName);
		// Map keys are classOne turned into a string; when the lookup returns null the label text
		// is not set here.
		if(type==1){
			if(CacheHoder.themeMap.get(resource.classOne+"")!=null){
				plugType.setText("分类 :"+CacheHoder.themeMap.get(resource.classOne+"").getClassName());
			}
		}else if(type==2){
			if(CacheHoder.plugMap.get(resource.classOne+"")!=null){
				plugType.setText("分类 :"+CacheHoder.plugMap.get(resource.classOne+"").getClassName());
			}
		}else if(type==3){
			if(CacheHoder.lockMap.get(resource.classOne+"")!=null){
				plugType.setText("分类 :"+CacheHoder.lockMap.get(resource.classOne+"").getClassName());
			}
		}else{
			plugType.setText("分类 :"+"其他");
		}
		operate.setBackgroundResource(R.drawable.store_list_button);
		// The button gets a String tag, which never equals the row's Integer tag, so
		// findViewWithTag in handleMessage can only match whole rows.
		operate.setTag(resource.resourceId+"abc");
		starRatingBar.setRating(resource.star);
		final String name=resource.resourceName;
		// Button state is chosen in priority order: installed package, downloaded file not
		// currently downloading, active download, free, priced. Example: a resource whose
		// packageName is in AllinstallRes shows the disabled installed label even if its name is
		// also in Alldownloaded.
		if(CacheHoder.AllinstallRes.contains(resource.packageName)){
			Log.d("xu", "yianzhuan=");
			operate.setBackgroundResource(R.drawable.store_list_button_disable);
			operate.setText("已安装");
			operate.setEnabled(false);
		}else if(CacheHoder.Alldownloaded.contains(resource.resourceName)&&!CacheHoder.AllinstallRes.contains(resource.packageName)&&!CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))){

			operate.setEnabled(true);
			operate.setText("安  装");
			operate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					File mApkFile = null;
					String apkName = resource.resourceName + ".apk";
					// Rejects names that contain a path separator, so the apk path built below
					// stays inside its directory; such a click does nothing.
					if (!new File(apkName).getName().equals(apkName)) {
						return;
					}
						// Without mounted external storage the apk is looked for under
						// CacheHoder.appCache; otherwise classOne 50054 selects Constant.PATH and
						// every other class Constant.PATHPlug.
						if (!Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							mApkFile = new File(CacheHoder.appCache
									+ resource.resourceName + ".apk");
						} else {
							if (resource.classOne == 50054) {
								mApkFile = new File(Constant.PATH,
										resource.resourceName + ".apk");
							} else {
								mApkFile = new File(Constant.PATHPlug,
										resource.resourceName + ".apk");
							}
						}
					
					String[] commands ={"chmod", "705", mApkFile.getAbsolutePath()};
					// The file mode is changed before the installer is asked to open the apk.
					CommTool.exec(commands);
					Intent intent = new Intent();
					// NEW_TASK is added because context is not guaranteed to be an Activity, and
					// starting an activity from another kind of Context requires it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(mApkFile),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
				}

			});
		}else{
			
		 if(CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))){
			 operate.setEnabled(false);
			    operate.setText("下载中");
		 }else{
			operate.setEnabled(true);
			if(resource.price.equals("0.00")){
				operate.setText("免  费");
				operate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Overriding onComplete drops the finished SoftDownload from
						// currentDownloads after the base listener's own handling runs.
						SoftDownloadListener listener = new NotifyDownloadListener(
								context, name, id, resource) {
							@Override
							public void onComplete(Intent intent) {
								super.onComplete(intent);
								CacheHoder.currentDownloads
										.remove(getSoftDownload());
							}
						};
						SoftDownload download = new SoftDownload(listener,
								resource.downloadUrl + CacheHoder.startIdFomart, name, id,
								resource.classOne, true);
						CacheHoder.currentDownloads.add(download);
						// Putting the id in downloadId is what makes later binds of this row show
						// the disabled "下载中" label instead of a download or price button.
						CacheHoder.downloadId.put(id, download);
						CacheHoder.downloadingResource.put(id, resource);
						v.setEnabled(false);
						((Button) v).setText("下载中");
						new Thread(download).start();
					}
				});
			}else{
				operate.setText("￥ "+resource.price);
				operate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// Missing any of the three login values shows a login prompt; confirming
						// sets result 110 and finishes the screen, so context must be an Activity
						// here.
						if (Constant.UID == null || Constant.session == null || Constant.uid == null) {
							AlertDialog.Builder builder=new AlertDialog.Builder(context);
							builder.setMessage("是否登录");
							builder.setTitle("尚未登录");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									((Activity) context).setResult(110);
									((Activity) context).finish();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
							builder.create().show();
						} else {
							AlertDialog.Builder builder=new AlertDialog.Builder(context);
							builder.setMessage("当前价格：￥ "+resource.price);
							builder.setTitle("是否");
							builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									// Any exception from the network calls, parsing or download
									// setup is caught and dropped, so the dialog just closes with
									// no message.
									try {
										String str=PhoneClient.isBuy(resource.resourceId, Constant.uid);
										Log.d("kaoy", str);
										Gson gson = new Gson();
										isPay pay = null;
										try {
											pay = gson.fromJson(str, isPay.class);
										} catch (Exception e) {
										}
										// An isPay reply of "T" starts the download at once
										// without calling buyTheme; any other value tries a
										// purchase first.
										if (pay.getIspay().equals("T")) {
											SoftDownloadListener listener = new NotifyDownloadListener(
													context, name, id, resource) {
												@Override
												public void onComplete(Intent intent) {
													super.onComplete(intent);
													CacheHoder.currentDownloads
															.remove(getSoftDownload());
												}
											};
											SoftDownload download = new SoftDownload(listener,
													resource.downloadUrl + CacheHoder.startIdFomart, name, id,
													resource.classOne, true);
											CacheHoder.currentDownloads.add(download);
											CacheHoder.downloadId.put(id, download);
											CacheHoder.downloadingResource.put(id, resource);
											v.setEnabled(false);
											((Button) v).setText("下载中");
											new Thread(download).start();
										} else {
											String res = LoadUrl.buyTheme(resource.price,resource.resourceId);
											Log.d("bbj", res);
											// Each known reply code shows its own toast; only "1"
											// starts the download, following the same registration
											// steps as the free path, and any other reply does
											// nothing.
											if (res.equals("1002")) {
												Toast.makeText(context, "用户不存在", Toast.LENGTH_LONG).show();
											} else if (res.equals("1005")) {
												Toast.makeText(context, "账户余额不足", Toast.LENGTH_LONG).show();
											} else if (res.equals("1000")) {
												Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
											} else if (res.equals("1")) {
												SoftDownloadListener listener = new NotifyDownloadListener(
														context, name, id, resource) {
													@Override
													public void onComplete(Intent intent) {
														super.onComplete(intent);
														CacheHoder.currentDownloads
																.remove(getSoftDownload());
													}
												};
												SoftDownload download = new SoftDownload(listener,
														resource.downloadUrl + CacheHoder.startIdFomart, name, id,
														resource.classOne, true);
												CacheHoder.currentDownloads.add(download);
												CacheHoder.downloadId.put(id, download);
												CacheHoder.downloadingResource.put(id, resource);
												v.setEnabled(false);
												((Button) v).setText("下载中");
												new Thread(download).start();
											}
										}
									} catch (Exception e) {
									}
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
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
		convertView.setTag(resource.resourceId);

		return convertView;
	}

	/**
	 * Shows a confirm dialog whose two buttons both only dismiss it.
	 */
	protected void dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("确认退出吗？");

		builder.setTitle("提示");

		builder.setPositiveButton("确认",

		new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消",

		new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}

		});

		builder.create().show();

	}

	

	/**
	 * Only messages with what 10086 are handled: arg1 is taken as the resource id and obj as the
	 * Bitmap, which is cached and its worker entry cleared before the row is updated.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 10086) {
			int id = msg.arg1;
			Bitmap bitmap = (Bitmap) msg.obj;
			addBitmap(id, bitmap);
			removeWorker(id);
			// The lookup matches the Integer tag set at the end of getViewImpl; null means no
			// visible row is bound to this id any more, and the bitmap stays cached for the next
			// bind.
			View view = mListView.findViewWithTag(id);
			if (view != null) {
				ImageView imageView = (ImageView) view
						.findViewById(R.id.plug_image);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * The job is stored in mWorkers under pos before it is queued, so removeWorker(pos) can cancel
	 * it while it is still pending.
	 */
	private void loadImage(int pos, int id, String url, Handler handler) {
		ImageLoader worker = new ImageLoader(pos, id, 1, url, handler);
		mWorkers.put(pos, worker);
		mWorkerPool.execute(worker);
	}
	

}
