/*
 * Shows a paged list of Zhuanti entries, ten per request from PhoneClient.doPostZhuanti, and opens
 * ZhuantiDetail for a tapped entry. Background threads fetch each page, parse the JSON with Gson
 * into a ZhuantiList and append its entries to mainResource, then message GetHomeTimeLineHandler
 * on the UI thread. The handler builds the adapter on the first successful load and refreshes it
 * after later ones, or shows a retry layout when the first fetch returns null. The isLoadding flag
 * keeps a new fetch from starting until the handler has shown the previous page.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.MyListView;
import com.welnotro.store.adapter.NewZhuantiAdapter;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Zhuanti;
import com.welnotro.store.model.ZhuantiList;
import com.welnotro.store.parseJson.PhoneClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZhuantiActivity extends Activity {
	public static Set<String> insPlugin = new HashSet<String>();
	public static Set<String> insTheme = new HashSet<String>();
	public NewZhuantiAdapter new_plugAdapter;
	private TextView lockScreen;
	private TextView deskTheme;
	private TextView plugExpand;
	
	public Handler handler ;
	public long downloadSize = 0;
	public Button new_Theme;
	public Button recommend_Theme;
	public Button top_new_Theme;
	public Button top_recommend_Theme;
    public int init_down;
	public int init_fenlei;
	/**
	 * Set to 2 once a page has been parsed by the initial or retry fetch; the handler updates the
	 * list only when it equals 2.
	 */
	public int init_jieshou;
	/**
	 * Number of the next page to request; starts at 1 and is advanced by the fetch threads.
	 */
	public int currentPage = 1;
	public boolean init = false;
	public String name = "themeslist";
	public String orderNew ="new";
	public String orderDowns ="downs";
	public ProgressDialog progressDialog;
	public PackageManager pm;
	/**
	 * Set to true before a fetch thread starts; the handler's refresh branch sets it back to
	 * false.
	 */
	public boolean isLoadding;
    Gallery gallery;
	private MyListView newlistView;
	private Integer[] mThumbIds = { R.drawable.car, R.drawable.car,     
			R.drawable.car,};
	public LinearLayout footerView;
	public LinearLayout firstLoading;
	public PackageInfo packageInfo;
	public List<Zhuanti> mainResource = new ArrayList<Zhuanti>();
	public StoreDB db = new StoreDB();
	public List<PackageInfo> listTheme = new ArrayList<PackageInfo>();
	public NewZhuantiAdapter recommend_plugAdapter;
	Button new_reflash,myTheme;
	TextView new_empty;
	LinearLayout new_false;
    public LinearLayout loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise Android throws an
		// exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuanti);
		new_false = (LinearLayout)findViewById(R.id.new_false);
		new_reflash =(Button)findViewById(R.id.new_reflash);
		Utils.showInternet(this);
		myTheme =(Button)findViewById(R.id.mytheme) ;
		myTheme.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		     // This activity runs inside a parent activity, so finishing the parent closes the
		     // whole hosting screen.
		     getParent().finish();
				
			}
		});
		new_empty = (TextView)findViewById(R.id.new_empty);
    
		pm = this.getPackageManager();
		
		handler = new GetHomeTimeLineHandler();
		if(!isLoadding){
			isLoadding = true;
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					Message msg = handler.obtainMessage();
					String result=PhoneClient.doPostZhuanti(currentPage, 10);
					// A null result sends arg1 3, which makes the handler swap the list for the
					// retry layout.
					if(result==null){
						msg.arg2 = 1;
						msg.arg1 = 3;
						handler.sendMessage(msg);
					}else{
						// The page counter advances only when a result arrived, so a retry asks
						// for the same page again.
						currentPage++;
					Log.d("naif", "result ="+result);
					
					 Gson gson;

				        try{

				        	gson= new Gson();

				        	ZhuantiList jb = gson.fromJson(result, ZhuantiList.class);

                if(jb!=null){
                	   for(int i=0;i<jb.list.size();i++){
           				Log.d("lipp", "jb.list.get(i).url="+jb.list.get(i).iconUrl);
           					
  					    	   mainResource.add(jb.list.get(i));
  					       }
                   // arg1 1 together with init_jieshou 2 tells the handler to create or refresh
                   // the adapter.
                   msg.arg1 = 1;
                   init_jieshou = 2;
                }else{
                   msg.arg1 = 0;
                }
				Log.d("nimei", "nimeimei2");
				CacheHoder.initFinish = false;
				handler.sendMessage(msg);
				        } catch (Exception e) {

				        	e.printStackTrace();

				        }
					}
				}
				
			}).start();
		}
		newlistView = (MyListView)findViewById(R.id.ListnewTheme);
		firstLoading=(LinearLayout)findViewById(R.id.loading);
		newlistView.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d("naif", "mainResource.size()="+mainResource.size());
				if(!isLoadding){
					// load the next page when the list is scrolled close to its end
					if(view.getLastVisiblePosition()==mainResource.size()-3){
						isLoadding = true;
						new Thread(new Runnable(){
			
							@Override
							public void run() {
								String result=PhoneClient.doPostZhuanti(currentPage, 10);
								// Unlike the initial fetch, this path advances the page counter
								// before checking the result.
								currentPage++;
								if(result!=null){
									Log.d("naif", "result ="+result);
									
									 Gson gson;

								      
							        	gson= new Gson();

							        	final ZhuantiList jb;
							        	try{
							        		jb = gson.fromJson(result, ZhuantiList.class);
							        	}catch(Exception e){
							        		e.printStackTrace();
							        		return;
							        	}
							        	if(jb==null||jb.list==null){
							        		return;
							        	}
							        	// The entries are appended on the UI thread, and the
							        	// message sent just after is queued behind this runnable
							        	// on the same looper, so the adapter is notified only
							        	// after the new items are in mainResource.
							        	handler.post(new Runnable(){
							        		@Override
							        		public void run() {
							        	       for(int i=0;i<jb.list.size();i++){
							  					    	 mainResource.add(jb.list.get(i));
							  					       }
							        		}
							        	});
							        	       Message msg = handler.obtainMessage();
												msg.arg1 = 1;
												handler.sendMessage(msg);
								}
							}
							
						}).start();
					}
				}
				
			}
			
		});
		newlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("naifi","resultdrge =");
				Log.d("kaokao", "position="+position);
				// The clicked position is used directly as the index into mainResource; the chosen
				// id and name are handed to ZhuantiDetail through CacheHoder.
				CacheHoder.cacheZhuantiId = mainResource.get(position).resourceId;
				CacheHoder.current_zhuanti = mainResource.get(position).name;
				Intent intent = new Intent(ZhuantiActivity.this,ZhuantiDetail.class);
				
	               
				// Request code 110; onActivityResult acts only on the result code it gets back.
				startActivityForResult(intent, 110);
				
			}
		});
		
	}

	class GetHomeTimeLineHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			// arg1 3 means the fetch returned nothing; any other value goes to the refresh branch.
			int x = msg.arg1;
			
			Log.d("tt", "init_down="+init_down);
			Log.d("tt", "init_jieshou="+init_jieshou);
			if (x == 3){
				newlistView.setVisibility(View.GONE);
				firstLoading.setVisibility(View.GONE);
				new_false.setVisibility(View.VISIBLE);
				// The retry button shows the list and loading views again and repeats the initial
				// fetch with the current page number.
				new_reflash.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						newlistView.setVisibility(View.VISIBLE);
						firstLoading.setVisibility(View.VISIBLE);
						new_false.setVisibility(View.GONE);
						new Thread(new Runnable(){
							
							@Override
							public void run() {
								Message msg = handler.obtainMessage();
								String result=PhoneClient.doPostZhuanti(currentPage, 10);
								if(result==null){
									msg.arg2 = 1;
									msg.arg1 = 3;
									handler.sendMessage(msg);
								}else{
									currentPage++;
								Log.d("naif", "result ="+result);
								
								 Gson gson;

							        try{

							        	gson= new Gson();

							        	ZhuantiList jb = gson.fromJson(result, ZhuantiList.class);

			                if(jb!=null){
			                	   for(int i=0;i<jb.list.size();i++){
			           				Log.d("lipp", "jb.list.get(i).url="+jb.list.get(i).iconUrl);
			           					
			  					    	   mainResource.add(jb.list.get(i));
			  					       }
			                   msg.arg1 = 1;
			                   init_jieshou = 2;
			                }else{
			                   msg.arg1 = 0;
			                }
							Log.d("nimei", "nimeimei2");
							CacheHoder.initFinish = false;
							handler.sendMessage(msg);
							        } catch (Exception e) {

							        	e.printStackTrace();

							        }
								}
							}
							
						}).start();
					}
				});
				
			}else{
			    if(init_jieshou == 2){
			    	Log.d("nimei", "nimeimei3");
			    	
			    	// The adapter is created once, over the same mainResource list, so later
			    	// appends appear through notifyDataSetChanged.
			    	if(newlistView.getAdapter()==null){
			    		Log.d("hhh", "bibi");
			    		new_plugAdapter = new NewZhuantiAdapter(ZhuantiActivity.this,mainResource,1);
			    		new_plugAdapter.setListView(newlistView);
						WorkerPool pool = WorkerPool.getInstance();
						new_plugAdapter.setWorkerPool(pool);
						newlistView.setAdapter(new_plugAdapter);
						firstLoading.setVisibility(View.GONE);
						// The empty view is attached only when the first successful page had no
						// entries.
						if(mainResource.size()==0){
							newlistView.setEmptyView(new_empty);
						}
			    	}else{
			    		new_plugAdapter .notifyDataSetChanged();
			    	}
					// Clearing the flag here lets the scroll listener request the next page.
					isLoadding =false;
			    }			
			}
	
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result code 110 closes the parent screen; 111 switches the parent's TabHost to the tab
		// at index 4.
		if(resultCode ==110){
		     getParent().finish();
		}
		if(resultCode ==111){
		    TabHost tabHost = (TabHost)getParent().findViewById(R.id.Theme_select);
		    tabHost.setCurrentTab(4);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		   Log.d("xi", "theme destroy");

	    // Drops the loaded entries when the activity is destroyed.
	    mainResource.clear();
	}
	

}
