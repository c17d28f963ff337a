/*
 * List adapter for store resources, where the type selects theme, plugin or lock-screen
 * categories. Each row shows an icon, name, category, rating and one action button whose state
 * comes from the shared CacheHoder collections: installed packages, downloaded files, downloads in
 * progress, then price. Icons are loaded by ImageLoader tasks on the inherited worker pool, and
 * their results come back through handleMessage, which caches each bitmap and updates the matching
 * visible row. setListView must be called before any icon arrives, because handleMessage looks
 * rows up in mListView. Starting a download registers it in CacheHoder before its thread runs,
 * which is what makes later rebinding show the row as downloading.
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
import java.util.List;

public class NewPlugAdapter extends StoreAdapter {

	private Context context;
	private int type;//1代表主题,2代表插件,3代表锁屏
	public NewPlugAdapter(Context context ,List<Resource> list,int type) {
		super(context,list);
		this.context = context;
		this.type = type;
	}
	
	public void setListView(AbsListView list){
		this.mListView = list;
	}
	
	@Override
	public View getViewImpl(final int position, View convertView, ViewGroup parent) {
		// -1 marks a freshly inflated row with no previous resource id in its tag.
		int preId = -1;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.plug_item, null);
		}else{
			Object obj = convertView.getTag();
			if(obj!=null){
				preId = (Integer)obj;
			}
		}
		final Resource resource = (Resource)getItem(position);
		ImageView logo = (ImageView)convertView.findViewById(R.id.plug_image);
		TextView name = (TextView)convertView.findViewById(R.id.plug_name);
		TextView type = (TextView)convertView.findViewById(R.id.plug_type);
		Button btnDownload = (Button)convertView.findViewById(R.id.plug_price);
		RatingBar star = (RatingBar)convertView.findViewById(R.id.star);
		final int id = resource.resourceId;
		if(preId != position){
			if(preId!=-1){
				// A recycled row first has the worker stored under its previous resource id
				// removed before new icon work is scheduled.
				removeWorker(preId);
			}
			
			Bitmap bitmap = getBitmap(resource.resourceId);
			
			if(bitmap!=null){
				
				logo.setImageBitmap(bitmap);
			}else{
				logo.setImageResource(R.drawable.plug_loading);
				// The resource id is passed as the loader's position, so the message arg1, the
				// bitmap cache key and the row tag set at the end of this method all use the same
				// key.
				loadImage(resource.resourceId,id,resource.iconUrl,mImageHandler);
			}
			
		}
		else
		{
			int gg = resource.resourceId;
		}
		
		name.setText(resource.resourceName);
	
		// The category name is looked up by classOne, as a string, in the map for this adapter's
		// type. If the map has no entry, no category text is set for this row; any type other than
		// 1, 2 or 3 shows "其他".
		if(this.type ==1){
			if(CacheHoder.themeMap.get(resource.classOne+"")!=null)
			 type.setText("分类 :"+CacheHoder.themeMap.get(resource.classOne+"").getClassName());
			
		}else if(this.type ==2){
			if(CacheHoder.plugMap.get(resource.classOne+"")!=null)
			 type.setText("分类 :"+CacheHoder.plugMap.get(resource.classOne+"").getClassName());
			
		}else if(this.type ==3){
			if(CacheHoder.lockMap.get(resource.classOne+"")!=null)
			 type.setText("分类 :"+CacheHoder.lockMap.get(resource.classOne+"").getClassName());
			
		}else
			type.setText("分类 :其他");
		
		
		btnDownload.setBackgroundResource(R.drawable.store_list_button);
		// This String tag ends in "abc", so it never equals the row's Integer tag, and
		// findViewWithTag in handleMessage can only match the row.
		btnDownload.setTag(resource.resourceId+"abc");
		star.setRating(resource.star);
		
		//是否安装
		final String name2 = resource.resourceName;
	       
        // Button state is chosen in priority order: installed (by package name), downloaded and
        // not currently downloading, downloading (by resource id), then free or paid by price.
        if (CacheHoder.AllinstallRes.contains(resource.packageName) ) {
        	Log.d("xu", "yianzhuan="+ "");
        	btnDownload.setBackgroundResource(R.drawable.store_list_button_disable);
        	btnDownload.setText("已安装");
        	btnDownload.setEnabled(false);
        }
        else 
        {
        	if(CacheHoder.Alldownloaded.contains(resource.resourceName) && !CacheHoder.AllinstallRes.contains(resource.packageName) && !CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))) {
        		btnDownload.setEnabled(true);
				btnDownload.setText("安  装");
        		btnDownload.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					String apkName = resource.resourceName+".apk";
    					// Rejects names with directory parts, since File.getName strips them, so
    					// the APK path stays inside the chosen directory.
    					if (!apkName.equals(new File(apkName).getName())) {
    						return;
    					}
    					File file = null;
    					// Without mounted external storage the APK is read from the app cache.
    					// Otherwise classOne 50054 uses Constant.PATH and every other class uses
    					// Constant.PATHPlug.
    					if (!Environment.getExternalStorageState().equals(  
    			                Environment.MEDIA_MOUNTED) ) {//判断是否有内存卡  
    						file = new File (CacheHoder.appCache + resource.resourceName+".apk");
    					}else{//有内存卡时
    						if (resource.classOne==50054)
    							file = new File (Constant.PATH,resource.resourceName+".apk");
    						else
    							file = new File (Constant.PATHPlug,resource.resourceName+".apk");
    					}
					// Mode 705 gives others read and execute permission, so the package installer,
					// which runs as another process, can read the file.
					String commd[] = { "chmod", "705",file.getAbsolutePath()};
					CommTool.exec(commd);
    				Intent intent = new Intent();    
    		        // NEW_TASK is set because context is used as a plain Context to start the
    		        // installer.
    		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
    		        intent.setAction(Intent.ACTION_VIEW);    
    		        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");      
    		        context.startActivity(intent); 
    				}
        		});
        	}
            //正在下载
            else   if(CacheHoder.downloadId.containsKey(new Integer(resource.resourceId))) {
	        	btnDownload.setEnabled(false);
	        	
	        	btnDownload.setText("下载中");
	        } else {
	        	btnDownload.setEnabled(true);
	        	// This is an exact string match: only "0.00" counts as free, so "0" or "0.0" would
	        	// take the paid path.
	        	if(resource.price.equals("0.00"))
	        	{
	        	btnDownload.setText("免  费");
	        	btnDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
					    	// On completion the listener removes only its own download from
					    	// currentDownloads; the downloadId and downloadingResource entries are
					    	// left untouched here.
					    	SoftDownloadListener listener = new NotifyDownloadListener(context, name2, id,resource) {
								
								@Override
								public void onComplete(Intent intent) {
									super.onComplete(intent);
									CacheHoder.currentDownloads.remove(getSoftDownload());
								}
							};
							SoftDownload download = new SoftDownload(listener, resource.downloadUrl+CacheHoder.startIdFomart, name2, id,resource.classOne,true);
							
							// All three registrations happen before the thread starts, so a rebind
							// in the meantime already shows "下载中". Disabling the button stops a
							// second tap from starting a duplicate download.
							CacheHoder.currentDownloads.add(download);
							CacheHoder.downloadId.put(id,download);
							CacheHoder.downloadingResource.put(id, resource);
							v.setEnabled(false);
							((Button)v).setText("下载中");
							new Thread(download).start();
					
						
					}
	        	});
	        	}else{
	        	btnDownload.setText("￥ "+resource.price);
	        	btnDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) { 
						
						// 判断是否登录
						if(Constant.UID == null || Constant.session == null || Constant.uid == null)
						{
						
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("是否登录");
							builder.setTitle("尚未登录");
							builder.setPositiveButton("确认",  
							        new DialogInterface.OnClickListener() {  
								
							            @Override  
							            public void onClick(DialogInterface dialog, int which) {  
	
							            	dialog.dismiss();
	
							            	((TabHost) ((Activity) context).getParent()
											.findViewById(R.id.Theme_select)).setCurrentTab(4);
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
						}else
						{
						// 弹出购买对话框
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("当前价格：￥ "+resource.price);
						builder.setTitle("是否");
						builder.setPositiveButton("购买",  
						        new DialogInterface.OnClickListener() {  
							
						            @Override  
						            public void onClick(DialogInterface dialog, int which) {  
						            	dialog.dismiss();  
						            	// 询问是否已经支付
						            	
						            	try{
						            		String isPayString =  PhoneClient.isBuy(resource.resourceId,Constant.uid);
						                	 Log.d("kaoy",isPayString);
						                	 Gson gson = new Gson();
						                	 isPay is = null;
						                	 // If parsing fails, is stays null, and the next line
						                	 // throws into the outer catch, so the click ends with
						                	 // no download and no message.
						                	 try{
						                	  is = gson.fromJson(isPayString,isPay.class);
						                	 }catch(Exception e){
						                		 
						                	 }
						                	 // "T" means the resource was already paid for, so it
						                	 // downloads at once without charging again.
						                	 if(is.getIspay().equals("T"))
						                	 {
										    	 SoftDownloadListener listener = new NotifyDownloadListener(context, name2, id,resource) {
														
														@Override
														public void onComplete(Intent intent) {
															super.onComplete(intent);
															CacheHoder.currentDownloads.remove(getSoftDownload());
														}
													};
													SoftDownload download = new SoftDownload(listener,
															resource.downloadUrl+CacheHoder.startIdFomart, name2, id,resource.classOne,true);
													
													CacheHoder.currentDownloads.add(download);
													CacheHoder.downloadId.put(id,download);
													CacheHoder.downloadingResource.put(id, resource);
													v.setEnabled(false);
											((Button)v).setText("下载中");
											new Thread(download).start();
						                	 }
						                	 else{
						                		 
						                		 String resultString =  LoadUrl.buyTheme(resource.price,resource.resourceId);
											    	 Log.d("bbj",  resultString);
											    	 
											    	 // The purchase codes map to toasts: 1002 user
											    	 // missing, 1005 insufficient balance, 1000 payment
											    	 // failed. Only "1" starts the download, and any
											    	 // other value does nothing.
											    	 if(resultString.equals("1002")){
											    		 Toast.makeText(context, "用户不存在", Toast.LENGTH_LONG).show();
											    		 
											    	 }else if(resultString.equals("1005")){
											    		 Toast.makeText(context, "账户余额不足", Toast.LENGTH_LONG).show();
											    	 }else if(resultString.equals("1000")){
											    		 Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
											    	 }else if(resultString.equals("1")){
											    		 SoftDownloadListener listener = new NotifyDownloadListener(context, name2, id,resource) {	
																@Override
																public void onComplete(Intent intent) {
																	super.onComplete(intent);
																	CacheHoder.currentDownloads.remove(getSoftDownload());
																}
															};
															SoftDownload download = new SoftDownload(listener,
																	resource.downloadUrl+CacheHoder.startIdFomart, name2, id,resource.classOne,true);
															
															CacheHoder.currentDownloads.add(download);
															CacheHoder.downloadId.put(id,download);
															CacheHoder.downloadingResource.put(id, resource);
											v.setEnabled(false);
											((Button)v).setText("下载中");
											new Thread(download).start();
						                	 }
						                	 }
						            	}catch(Exception e){
						            		
						            	}
						                	 
						            	 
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
        }
		// Set as an Integer resource id; it is read back as preId when the view is recycled and is
		// what handleMessage searches for.
		convertView.setTag(resource.resourceId);
		return convertView;
	}
	
	/**
	 * Shows a confirm/cancel dialog in which both buttons only dismiss it.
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

	@Override
	public void handleMessage(Message msg) {
		// Only icon results from ImageLoader, tagged with what 10086, are handled here.
		if(msg.what == 10086){
			int pos = msg.arg1;
			Bitmap bitmap = (Bitmap)msg.obj;
			
			// The bitmap is cached even when the row is off screen, so a later getView finds it
			// through getBitmap instead of loading it again.
			addBitmap(pos, bitmap);
			
			removeWorker(pos);
			
			// pos is a resource id, so this finds the row whose tag holds that id. A row that has
			// scrolled away or been rebound to another resource is simply not found.
			View view = mListView.findViewWithTag(pos); 
			if(view != null){
				ImageView logo = (ImageView)view.findViewById(R.id.plug_image);
				logo.setImageBitmap(bitmap);
			}
		}
	}
	
	

	private void loadImage(int pos,int id,String url,Handler handler) {
		ImageLoader loader = new ImageLoader(pos,id,1,url,handler);
		// The loader is registered in mWorkers before it is queued, so removeWorker can find it
		// under the same id.
		mWorkers.put(pos, loader);
		mWorkerPool.execute(loader);
	}

}
