/*
 * Shows the items of one topic in a grid and keeps each item's action button in step with install,
 * uninstall, download and cancel events. onCreate starts a background thread that posts the
 * topic's id through PhoneClient, parses the JSON reply with Gson into mainResource, and hands the
 * outcome to GetHomeTimeLineHandler on the UI thread. The handler builds the grid adapter once and
 * later only refreshes it. updateBroadcast finds buttons in the grid by a tag made of the resource
 * id plus "abc" and rewires them, using CacheHoder's shared static maps and sets as the record of
 * installed, downloading and queued resources.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.NewZhuantiThemeAdapter;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ZhuantiResourceList;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZhuantiDetail extends Activity {
	
	TextView currrent_zhuanti;
	Gallery gallery;
	public Handler handler;
	public int init_down;
	/**
	 * Set to 2 by the loader thread only after a successful parse; the handler treats that value,
	 * not msg.arg1, as its success signal.
	 */
	public int init_jieshou;
	public int init_fenlei;
	Button myTheme;

	private GridView newlistView;	
	public View headView;
	public LinearLayout footerView;
	public Button recommend_Theme;
	public Button new_Theme;
	public Button top_new_Theme;
	public Button top_recommend_Theme;	
	public ProgressDialog progressDialog;
	public LinearLayout loading;
	public LinearLayout firstLoading;
	public static Set<String> insTheme=new HashSet<String>();//存储安装成功的主题
	public static Set<String> insPlugin=new HashSet<String>();//存储安装成功的插件
	public PackageInfo packageInfo;
	public PackageManager pm;
	private TextView deskTheme;
	private TextView lockScreen;
	private TextView plugExpand;
	public updateBroadcast uBroadcast;
	
	public long downloadSize=0;
	public  int currentPage=1;
	public boolean init=false;
	public String name="themeslist";
	public String orderNew="new";
	public String orderDowns="downs";
	public List<Resource> mainResource=new ArrayList<Resource>();//主题壁纸推荐list
	public NewZhuantiThemeAdapter recommend_plugAdapter;
	public NewZhuantiThemeAdapter new_plugAdapter;
	/**
	 * Guards onCreate against starting a second loader; the handler clears it once the result has
	 * been shown.
	 */
	public boolean isLoadding=false;
	public StoreDB db=new StoreDB();
	public List<PackageInfo> listTheme=new ArrayList<PackageInfo>();
	TextView new_empty;
	private Integer[] mThumbIds = {
            R.drawable.car, R.drawable.car,
            R.drawable.car
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuanti_list);
		
		//检查网络状况
		Utils.showInternet(this);
		
		
		currrent_zhuanti=(TextView)findViewById(R.id.current_zhuanti);
		currrent_zhuanti.setText(CacheHoder.current_zhuanti);		
		myTheme=(Button)findViewById(R.id.mytheme);
		myTheme.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The launching activity receives result code 110 through onActivityResult.
				ZhuantiDetail.this.setResult(110);
				ZhuantiDetail.this.finish();
			}
		});
		
		new_empty=(TextView)findViewById(R.id.new_empty);
		
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);//监听程序安装
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);//监听程序卸载
		// Package broadcasts carry a "package:" data URI, and without this scheme the filter would
		// not match them.
		intentFilter.addDataScheme("package");
		
		// Kept as a separate filter because these custom actions carry no data URI, so they would
		// not match a filter that requires the "package" scheme.
		IntentFilter DownFilter=new IntentFilter();
		DownFilter.addAction("com.baoruan.download");
		DownFilter.addAction("com.baoruan.download.cancel");
		
		this.uBroadcast=new updateBroadcast();
		this.registerReceiver(uBroadcast, intentFilter);
		// One receiver is registered under both filters; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		this.registerReceiver(uBroadcast, DownFilter);
		pm = this.getPackageManager();
		
		handler=new GetHomeTimeLineHandler();
		
		if(!isLoadding)
		{
				isLoadding=true;
				 new Thread(new Runnable(){
					 
					@Override
					public void run() {
						
						Message msg=handler.obtainMessage();
						// The network request runs here, off the UI thread, and the result is
						// passed back only through the handler message.
						String result= PhoneClient.doPostZhuantiList(CacheHoder.cacheZhuantiId);
						Log.d("naif","result ="+result);
						Gson gson=new Gson(); 
					try {
						ZhuantiResourceList jb=gson.fromJson(result, ZhuantiResourceList.class);
						// A null or empty reply makes Gson return null, which leads to arg1 = 0. A
						// reply without subList throws inside the loop and takes the catch path,
						// which also sends arg1 = 0.
						if (jb!=null) {
							for (int i = 0; i < jb.subList.size(); i++) {
								Log.d("lipp","jb.list.get(i).url="+jb.subList.get(i).iconUrl);
								mainResource.add(jb.subList.get(i));//添加到主题推荐中，并适配器适配显示
							}
							// init_jieshou is written on this worker thread and read in
							// handleMessage; the message is sent after the write.
							msg.arg1=1;
							init_jieshou=2;
						}else {
							msg.arg1=0;
						}
						
						Log.d("nimei","nimeimei2");
						CacheHoder.initFinish=false;
					

					handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1=0;
						handler.sendMessage(msg);
					}
					} 
				}).start();
		}
		
		newlistView=(GridView)findViewById(R.id.new_theme);
		firstLoading=(LinearLayout)findViewById(R.id.loading);
		newlistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("naifi", "resultdrge =");				
				Log.d("kaokao","position="+position);
				// The grid position indexes mainResource directly, because the adapter is built
				// from that same list in the same order.
				CacheHoder.cacheResourceId=mainResource.get(position).resourceId;
				Intent intent=new Intent(ZhuantiDetail.this,ResourceDetail.class);
				startActivity(intent);
				
			}
			
		});
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("xi","theme destroy");
		this.unregisterReceiver(uBroadcast);
		
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix
	 * check. A null base means the current directory, and any IOException counts as outside.
	 */
	private static boolean isInside(File base, File f) {
		try {
			String basePath = (base == null ? new File(".") : base).getCanonicalPath();
			// The trailing separator stops a sibling directory from passing. For example, base
			// "/sd/app" becomes "/sd/app/", so "/sd/apps/x.apk" is rejected while "/sd/app/x.apk"
			// is accepted.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}



	/**
	 * Runs on the main thread because it is created in onCreate, so it can touch the views that
	 * the loader thread fills data for.
	 */
	class GetHomeTimeLineHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			int arg1 = msg.arg1;
			Log.d("tt","init_down="+init_down);	
			Log.d("tt","init_jieshou="+init_jieshou);	
			if(init_jieshou==2)
			{
				Log.d("nimei","nimeimei3");	
				// The adapter is created only on the first successful message; any later message
				// only calls notifyDataSetChanged on the existing adapter.
				if (newlistView.getAdapter() == null) {
					new_plugAdapter = new NewZhuantiThemeAdapter(ZhuantiDetail.this, mainResource);
					new_plugAdapter.setListView(newlistView);
					WorkerPool pool=WorkerPool.getInstance();
					new_plugAdapter.setWorkerPool(pool);
					newlistView.setAdapter(new_plugAdapter);
					firstLoading.setVisibility(View.GONE);
					// The empty view is attached only when the fetch succeeded with no items, so
					// the loading panel is replaced by the empty-list text.
					if(mainResource.size()==0)
					{
						newlistView.setEmptyView(new_empty);
					}
				} else {
					new_plugAdapter.notifyDataSetChanged();
				}
				isLoadding=false;
			}
			else if(arg1==0)
			{
				// Failure path: the spinner is hidden and the empty view is shown, with no retry.
				firstLoading.setVisibility(View.GONE);
				newlistView.setEmptyView(new_empty);
				isLoadding=false;
			}
		}
	}
	
	/**
	 * Each branch updates the shared CacheHoder state and then, if the item's button is currently
	 * inflated in the grid, changes its look and click behaviour.
	 */
	class updateBroadcast extends BroadcastReceiver
	{
		public void onReceive(final Context context, Intent intent) 
		{
			Log.d("bii", "ii");	
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			{
				// The data string has the form "package:<name>", and the 8-character prefix is
				// dropped to leave the bare package name.
				String packageName=intent.getDataString().substring(8);//截取包名
				CacheHoder.AllinstallRes.add(packageName);
				StoreDB db=new StoreDB();
				Log.d("bii", "packageName="+packageName);	
				// Maps the installed package back to the store resources recorded for it, since
				// one package may correspond to several resource ids.
				final List<Resource> list= db.getInstallResources(context,packageName);
				if(list!=null&&list.size()!=0)
				{
					for (int i = 0; i < list.size(); i++) {
						CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
						// findViewWithTag returns null for rows that are scrolled off or were
						// never created, so only visible buttons change; recycled rows rely on the
						// adapter reading CacheHoder.installRes.
						Button mButton=(Button)newlistView.findViewWithTag(list.get(i).resourceId+"abc");
						if(mButton!=null)
						{
							mButton.setBackgroundResource(R.drawable.store_list_button_disable);
							mButton.setText("已安装");
							mButton.setEnabled(false);
						}
					}
				}

			}else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
			{//删除程序的情况
				String packageName=intent.getDataString().substring(8);//截取包名
				// AllinstallRes is updated here, but installRes entries added on install are left
				// in place by this branch.
				if(CacheHoder.AllinstallRes.contains(packageName))//移除已安装记录
				{
					CacheHoder.AllinstallRes.remove(packageName);
				}
				StoreDB db=new StoreDB();
				Log.d("bii", "packageName="+packageName);
				final List<Resource> list= db.getInstallResources(context, packageName);
				if(list!=null&&list.size()!=0)
				{

					for (int i = 0; i < list.size(); i++) {
						final int j=i;
						// j is a final copy of i so that the click listener below can capture the
						// index.
						Button mButton=(Button)newlistView.findViewWithTag(list.get(j).resourceId+"abc");
						if(mButton!=null)
						{
							mButton.setBackgroundResource(R.drawable.store_list_button);
							mButton.setText("安  装");
							mButton.setEnabled(true);
							mButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									File f;
									File base;
									// Without mounted external storage the file is looked up under
									// CacheHoder.appCache, built by string concatenation.
									// Otherwise it is looked up under the directory chosen by
									// classOne, matching where the download was saved.
									if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										base=new File(CacheHoder.appCache+".apk").getParentFile();
										f=new File(CacheHoder.appCache+list.get(j).resourceName+".apk");
									}else {
										String dir=list.get(j).classOne==50054?Constant.PATH:Constant.PATHPlug; // as SoftDownload saved it
										base=new File(dir,".apk").getParentFile();
										f=new File(dir,list.get(j).resourceName+".apk");
									}
									// The click is ignored if the resource name would resolve the
									// file outside the download directory, for example through
									// "../" in the name.
									if(!isInside(base,f)) {
										return;
									}
									// The permission change runs through CommTool.exec before the
									// installer is asked to open the file.
									String [] args ={"chmod","705",f.getAbsolutePath()};
									CommTool.exec(args);
									Intent intent = new Intent(); 
									// NEW_TASK is needed because startActivity is called on the
									// receiver's context, which may not be an activity.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
									intent.setAction(android.content.Intent.ACTION_VIEW); 
									intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive"); 
									context.startActivity(intent);
									
								}
							});
						}
					}
				}				
				
				
			}
			else if(intent.getAction().equals("com.baoruan.download"))
			{
				
				// A missing extra gives resourceId 0, so the tag lookup finds no button and
				// nothing changes.
				final int resourceId=intent.getIntExtra("resourceId", 0);
				final  String resourceName=intent.getStringExtra("resourceName");
				try{
					Button mButton=(Button)newlistView.findViewWithTag(resourceId+"abc");
					if(mButton!=null)
					{
						// The save directory is resolved when the broadcast arrives, from the
						// cached downloading entry, and is captured for the later click.
						final String dir=CacheHoder.downloadingResource.get(resourceId).classOne==50054?Constant.PATH:Constant.PATHPlug; // as SoftDownload saved it
						mButton.setBackgroundResource(R.drawable.store_list_button);
						mButton.setEnabled(true);
						mButton.setText("安  装");
						
						mButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								File f;
								File base;
								if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									base=new File(CacheHoder.appCache+".apk").getParentFile();
									f=new File(CacheHoder.appCache+resourceName+".apk");
								}else {
									base=new File(dir,".apk").getParentFile();
									f=new File(dir,resourceName+".apk");
								}
								// A null resourceName would otherwise produce a path ending in
								// "null.apk", so the click returns early.
								if(resourceName==null||!isInside(base,f)) {
									return;
								}

								String [] args ={"chmod","705",f.getAbsolutePath()};
								CommTool.exec(args);
								Intent intent = new Intent(); 
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								intent.setAction(android.content.Intent.ACTION_VIEW); 
								intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive"); 
								context.startActivity(intent);
								
							}
						});
						
					}
				}catch(Exception e)
				{e.printStackTrace();}
			}
			else if(intent.getAction().equals("com.baoruan.download.cancel"))
			{
				final int cancelId=intent.getIntExtra("cancelId", 0);
				// Only cancels for resources still present in downloadingResource are handled;
				// other ids are ignored.
				if(CacheHoder.downloadingResource.containsKey(cancelId))
				{
					final Resource resource=CacheHoder.downloadingResource.get(cancelId);
					try{
						Button mButton=(Button)newlistView.findViewWithTag(cancelId+"abc");
						if(mButton!=null)
						{
							mButton.setEnabled(true);
							
							// A price string of exactly "0.00" restores the free label; any other
							// string is shown after the currency sign.
							if(resource.price.equals("0.00"))
							{
							mButton.setBackgroundResource(R.drawable.store_list_button);
							mButton.setText("免  费");
							}
							else {
								mButton.setBackgroundResource(R.drawable.store_list_button);
								mButton.setText("￥ "+resource.price);
							}
							mButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(final View v) {
									// On completion the listener removes its own download from
									// currentDownloads, balancing the add made below.
									SoftDownloadListener listener = new NotifyDownloadListener(context,resource.resourceName,resource.resourceId,resource)
									{

										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads.remove(getSoftDownload());
										}		
									};

									// The request URL is the resource's downloadUrl with
									// CacheHoder.startIdFomart appended.
									SoftDownload softDownload = new SoftDownload(listener,resource.downloadUrl+CacheHoder.startIdFomart,resource.resourceName,resource.resourceId,resource.classOne,true);
									CacheHoder.currentDownloads.add(softDownload);
									CacheHoder.downloadId.put(resource.resourceId, softDownload);
									// These three shared collections are filled before the thread
									// starts, so the download-finished and cancel branches can
									// look the resource up by id.
									CacheHoder.downloadingResource.put(resource.resourceId, resource);
									// The button is disabled at once to stop a second tap from
									// queueing a duplicate download while this one runs.
									v.setEnabled(false);
									((Button)v).setText("下载中");
									new Thread(softDownload).start();
								}
							});
							
						}
					}catch(Exception e)
					{e.printStackTrace();}
				
				}
			}
			
		}		
	}
}
