/*
 * Shows a store screen with three tabs of paged lists (newest, recommended, by downloads) fetched
 * from a server. The user can filter all three by a category picked in a popup grid, and each
 * row's action button is kept in step with package installs, package removals and download
 * broadcasts. Worker threads fetch JSON pages with PhoneClient.doPost, parse them with Gson and
 * report to updateHandler on the UI thread. In each Message, arg2 picks the tab (1, 2, 3) and arg1
 * the outcome (1 loaded, 0 nothing parsed, 3 no reply). Each tab has its own list, page counter
 * and loading flag, while order and classTwo are shared by every request. A category pick bumps
 * loadSerial, so workers started before it drop their results.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.ClassVolAdapter;
import com.welnotro.store.adapter.NewPlugAdapter;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.model.ResourceSubclass;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *主题预览activity
 */
public class PlugExpand extends Activity {
	
	private TextView deskTheme;
	private TextView plugExpand;
	private LinearLayout newPlugExpand;
	private ListView List_New_Plug;//最近主题预览
	private ListView List_Recommend;//推广主题预览
	private ListView List_Top_Plug;//排行主题预览
	private ListView listView;
	private List<Resource> plugins;
	/**
	 * Next page to request for the recommended, newest and by-downloads tabs. Each starts at 1 and
	 * grows by one only after a non-null server reply, so a failed page is asked for again. Each
	 * goes back to 1 on a category pick or a retry, so a reload starts from the first page.
	 */
	public int RecommendcurrentPage = 1;
    public int NewcurrentPage = 1;
    public int DownscurrentPage = 1;
    /**
     * Sort key sent with every request. All three tabs share it, and each tab switch rewrites it
     * to new, recommend or downs. A worker uses whatever value holds at the moment its request is
     * built.
     */
    public String order = "new";
	/**
	 * Passed as the second argument of every PhoneClient.doPost call and never changed in this
	 * class.
	 */
	public String name = "themeslist";
	/**
	 * Backing lists for the three tabs. They are passed to the adapters in updateHandler, and rows
	 * are appended here before notifyDataSetChanged is called there. A category pick clears them
	 * in place instead of replacing them, so the adapters keep the same lists.
	 */
	public List<Resource> new_plug_Resource = new ArrayList<Resource>();
	public List<Resource> recommend_plug_Resource = new ArrayList<Resource>();
	public List<Resource> top_plug_Resource = new ArrayList<Resource>();
	
	public int init_fenlei;
	/**
	 * Per-tab guards. The isLoadding flag is set before a worker starts and cleared by
	 * updateHandler on success, which keeps the scroll listener from starting a second fetch while
	 * one runs. The isinit flag marks that a tab switch has already started that tab's first load.
	 */
	public boolean new_isLoadding;
	public boolean recommend_isLoadding;
	public boolean top_isLoadding = false;
	public boolean top_isinit;
    public boolean new_isinit = false;
	public boolean recommend_isinit;
	/**
	 * Spinner panels shown while a tab's first page loads. updateHandler hides them on success or
	 * failure, and a category pick or a retry shows them again.
	 */
	public LinearLayout new_themeload;
	public LinearLayout recommend_themeload;
	public LinearLayout top_themeload;
	/**
	 * A single receiver instance serves both the package filter and the download filter.
	 */
	public updateBroadcast uBroadcast;
	View view;
	/**
	 * Error panel and retry button for each tab. updateHandler shows the panel when a fetch gets
	 * no reply, then wires the button to refetch page 1.
	 */
	LinearLayout new_false;
	Button new_reflash;
	LinearLayout recommend_false;
	Button recommend_reflash;
	LinearLayout top_false;
	Button top_reflash;
	/**
	 * Empty-state views, attached to a list when a load succeeds with no rows and hidden again on
	 * each category pick.
	 */
	TextView new_empty;
	TextView recommend_empty;
	TextView top_empty;
	/**
	 * Actions broadcast when the category popup opens and when it closes. This class sends them
	 * but registers no receiver for them.
	 */
	private static final String MainShow = "showImage";
	private static final String MainHide = "hideImage";
	//流量提示框
	private TextView voltxt;
	/**
	 * Label beside the category opener, set to the picked category's name followed by two spaces.
	 */
	private TextView volName;
	private LinearLayout mLayout;	
	private LinearLayout mLayout_jt;	
	/**
	 * Three-column grid inside volWindow that lists the entries of list; its item click drives the
	 * whole reload.
	 */
	private GridView mGridView_vol;
	private ClassVolAdapter classAdapter;
	/**
	 * volWindow holds the category grid and volWindow2 holds a small arrow image. They are shown
	 * together, and each one's dismiss listener closes the other.
	 */
	private PopupWindow volWindow;
	private PopupWindow volWindow2;
	/**
	 * Created in onCreate on the UI thread, so it runs on the main looper. Workers post list
	 * appends and result messages through it.
	 */
	public Handler handler;
	private ImageView jtImg;
	private TabWidget tabwidget;
	private TabHost tabHost;
	/**
	 * Each adapter is created on the first successful load of its tab and then reused through
	 * notifyDataSetChanged.
	 */
	public NewPlugAdapter new_PlugAdapter;
	public NewPlugAdapter recommend_PlugAdapter;
	public NewPlugAdapter top_PlugAdapter;
	/**
	 * Starts empty, which matches the class id of the first popup entry.
	 */
	String classTwo = "";// 二级分类ID
    Button myTheme;
    Button search_button;
    /**
     * Popup entries. Index 0 is the all entry and the rest come from CacheHoder.plugMap in its key
     * order. Grid positions index straight into this list.
     */
    private List<ResourceSubclass> list = new ArrayList<ResourceSubclass>();
    /**
     * Index of the visible tab (0, 1 or 2), kept so a category pick reloads only that tab.
     */
    int currentTableId = 0;
    /**
     * Generation counter for category picks. Each worker reads it at the start of run and drops
     * its result if a pick has bumped it since. It is volatile so worker threads see the increment
     * made on the UI thread.
     */
    private volatile int loadSerial = 0;
	/**
	 * Finds and wires the views, registers the receiver, builds the three tabs and starts the
	 * first page of the newest tab. handler is assigned before that worker starts, because the
	 * worker sends its message to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; in the reverse order the feature
		// request throws.
		setContentView(R.layout.plug_expand);
		new_false = (LinearLayout) findViewById(R.id.new_false);
		new_reflash = (Button) findViewById(R.id.new_reflash);
		recommend_false = (LinearLayout) findViewById(R.id.recommend_false);
		recommend_reflash = (Button) findViewById(R.id.recommend_reflash);
		top_false = (LinearLayout) findViewById(R.id.top_false);
		top_reflash = (Button) findViewById(R.id.top_reflash);
		Utils.showInternet(this);
		myTheme = (Button)findViewById(R.id.mytheme);
		myTheme.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes the hosting parent activity, which closes this embedded screen together
				// with it.
				PlugExpand.this.getParent().finish();
			}
		});
		// Built here, before any click can reach voltxt, because the voltxt listener reads
		// volWindow and volWindow2.
		initPopupWindow();
		search_button = (Button)findViewById(R.id.search);
		search_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlugExpand.this, Plugs_Resource_search.class);
				// Started with request code 110. onActivityResult tests the result code, not this
				// request code.
				startActivityForResult(intent, 110);
			}
		});
		new_empty = (TextView) findViewById(R.id.new_empty);
		recommend_empty = (TextView) findViewById(R.id.recommend_empty);
		top_empty = (TextView) findViewById(R.id.top_empty);
		voltxt = (TextView) findViewById(R.id.plug_voltxt);
		volName = (TextView) findViewById(R.id.volName);
		IntentFilter intentFilter = new IntentFilter();
		// Package add and remove intents carry a package: data URI, so the filter needs the
		// package scheme or those intents never match.
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		intentFilter.addDataScheme("package");
		IntentFilter DownFilter = new IntentFilter();
		DownFilter.addAction("com.baoruan.download");
		DownFilter.addAction("com.baoruan.download.cancel");
		// The same receiver is registered with two different filters. The single
		// unregisterReceiver call in onDestroy removes both.
		uBroadcast = new updateBroadcast();
		registerReceiver(uBroadcast, intentFilter);
		registerReceiver(uBroadcast, DownFilter);
		// Each tab indicator is a button inflated from a layout, labelled newest, recommended and
		// ranking.
		Button newButton = (Button) getLayoutInflater().inflate(R.layout.tab_button, null);
		newButton.setText("最新");
		Button RecommendButton = (Button) getLayoutInflater().inflate(R.layout.tab_button, null);
		RecommendButton.setText("力荐");
		Button TopButton = (Button) getLayoutInflater().inflate(R.layout.tab_button, null);
		TopButton.setText("排行");
		new_themeload = (LinearLayout) findViewById(R.id.new_loading);
		recommend_themeload = (LinearLayout) findViewById(R.id.recommend_loading);
		top_themeload = (LinearLayout) findViewById(R.id.top_loading);	
		List_New_Plug = (ListView) findViewById(R.id.New_Plug_Expand);
		List_Recommend = (ListView) findViewById(R.id.New_Plug_Recommend);
		List_Top_Plug = (ListView) findViewById(R.id.New_Plug_Top);
		tabHost = (TabHost) findViewById(R.id.plug_expand);
		// setup must be called before addTab when the TabHost is found by id instead of being
		// supplied by a TabActivity.
		tabHost.setup();
		// The tab tags "0", "1" and "2" are parsed back to ints in onTabChanged, so they must stay
		// numeric.
		tabHost.addTab(tabHost.newTabSpec("0").setContent(R.id.GridNewPlug)
				.setIndicator(newButton));
		tabHost.addTab(tabHost.newTabSpec("1").setContent(R.id.GridRecommendPlug)
				.setIndicator(RecommendButton));
		tabHost.addTab(tabHost.newTabSpec("2").setContent(R.id.GridTopPlug)
				.setIndicator(TopButton));
		handler = new updateHandler();
		//初始化第一个tab的数据
		if (!new_isLoadding) {
            new_isLoadding = true;
            new Thread(new Runnable() {
                public void run() {
                    // Read before the request so that a category pick made while the request is in
                    // flight can be detected when it returns.
                    final int serial = loadSerial;
                    Message msg = handler.obtainMessage();
                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                            NewcurrentPage, 15, 50058, classTwo, order);
                    // A newer category pick has taken over the lists and reset the flags, so this
                    // stale result is dropped without sending anything.
                    if (serial != loadSerial) return;
                    // No reply. arg1 3 with arg2 1 makes the handler show the newest tab's error
                    // panel.
                    if(result==null){
                    	msg.arg2 = 1;
                        msg.arg1 = 3;
                        handler.sendMessage(msg);
                    }else{
	                    NewcurrentPage += 1;
	                    Log.d("naif", "result =" + result);
	                    Gson gson = new Gson();
	                    try {
	                        ResourceList jb = gson.fromJson(result,ResourceList.class);
	                        // Gson returns null for an empty reply. That case sends arg1 0, which
	                        // matches no handler branch.
	                        if (jb != null) {
	                            for (int i = 0; i < jb.list.size(); i++) {
	                                new_plug_Resource.add(jb.list.get(i));
	                            }
	                            msg.arg1 = 1;
	                        } else {
	                            msg.arg1 = 0;
	                        }
	                        msg.arg2 = 1;
	                        handler.sendMessage(msg);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
                    }
                }
            }).start();
        }
		//tab切换事件监听器
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            // Switching tabs rewrites order and loads the tab's first page once, guarded by the
            // tab's isinit and isLoadding flags; later pages come from the scroll listeners. For
            // example, opening the recommended tab for the first time sets order to recommend and
            // fetches RecommendcurrentPage, which is 1.
            public void onTabChanged(String tabId) {
                Log.d("juju", "tabId=" + tabId);
                int id = Integer.valueOf(tabId);
                switch (id) {
                case 0:
                	currentTableId = 0;
                	order = "new";
                    // Both flags are checked, so a load still running from onCreate or from a
                    // category pick is not started twice.
                    if (!new_isinit && !new_isLoadding) {
                        new_isLoadding = true;
                        new Thread(new Runnable() {
                            public void run() {
                                final int serial = loadSerial;
                                Message msg = handler.obtainMessage();
                                String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                        NewcurrentPage, 15, 50058, classTwo, order);
                                if (serial != loadSerial) return;
                                if(result==null){
                                	msg.arg2 = 1;
                                    msg.arg1 = 3;
                                    handler.sendMessage(msg);
                                }else{
	                                NewcurrentPage += 1;
	                                Log.d("naif", "result =" + result);
	                                Gson gson = new Gson();
	                                try {
	                                    ResourceList jb = gson.fromJson(result,ResourceList.class);
	                                    if (jb != null) {
	                                        for (int i = 0; i < jb.list.size(); i++) {
	                                            new_plug_Resource.add(jb.list.get(i));
	                                        }
	                                        msg.arg1 = 1;
	                                    } else {
	                                        msg.arg1 = 0;
	                                    }
	                                    msg.arg2 = 1;
	                                    handler.sendMessage(msg);
	                                } catch (Exception e) {
	                                    e.printStackTrace();
	                                }
                                }
                            }
                        }).start();
                        // Set right after the worker starts, before it finishes, so switching
                        // quickly back and forth does not start a second first-page load.
                        new_isinit = true;
                    }
                    break;
                case 1:
                	currentTableId = 1;
                	order = "recommend";
                    // The recommended tab is marked initialised even when a load is already
                    // running, because that running load fills this tab.
                    if (recommend_isinit != true) {
                    	if (recommend_isLoadding != true) {
                            recommend_isLoadding = true;
                            new Thread(new Runnable() {
                                public void run() {
                                    final int serial = loadSerial;
                                    Message msg = handler.obtainMessage();
                                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                    		RecommendcurrentPage, 15, 50058, classTwo, order);
                                    if (serial != loadSerial) return;
                                    if(result==null){
                                    	msg.arg2 = 2;
                                        msg.arg1 = 3;
                                        handler.sendMessage(msg);
                                    }else{
	                                    // The recommended counter advances on its own, independent
	                                    // of the other two tabs.
	                                    RecommendcurrentPage += 1;
	                                    Log.d("naif", "result =" + result);
	                                    Gson gson = new Gson();
	                                    try {
	                                        ResourceList jb = gson.fromJson(result,ResourceList.class);
	                                        if (jb != null) {
	                                            for (int i = 0; i < jb.list.size(); i++) {
	                                                // In this first-load path the rows are appended from
	                                                // the worker thread before the message is sent.
	                                                recommend_plug_Resource.add(jb.list
	                                                        .get(i));
	                                            }
	                                            msg.arg1 = 1;
	                                        } else {
	                                            msg.arg1 = 0;
	                                        }
	                                        msg.arg2 = 2;
	                                        handler.sendMessage(msg);
	                                    } catch (Exception e) {
	                                        e.printStackTrace();
	                                    }
                                    }
                                }
                            }).start();
                        }
                    	recommend_isinit = true;
                    }
                    break;
                case 2:
                	currentTableId = 2;
                	order = "downs";
                    // Ranking tab, using the same guard pattern as the recommended tab with order
                    // set to downs.
                    if (!top_isinit) {
                        if (!top_isLoadding) {
                            top_isLoadding = true;
                            new Thread(new Runnable() {
                                public void run() {
                                    final int serial = loadSerial;
                                    Message msg = handler.obtainMessage();
                                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                    		DownscurrentPage, 15, 50058, classTwo, order);
                                    if (serial != loadSerial) return;
                                    if(result==null){
                                    	msg.arg2 = 3;
                                        msg.arg1 = 3;
                                        handler.sendMessage(msg);
                                    }else{
	                                    DownscurrentPage += 1;
	                                    Log.d("naif", "result =" + result);
	                                    Gson gson = new Gson();
	                                    try {
	                                        ResourceList jb = gson.fromJson(result,ResourceList.class);
	                                        if (jb != null) {
	                                            for (int i = 0; i < jb.list.size(); i++) {
	                                                top_plug_Resource.add(jb.list.get(i));
	                                            }
	                                            msg.arg1 = 1;
	                                        } else {
	                                            msg.arg1 = 0;
	                                        }
	                                        msg.arg2 = 3;
	                                        handler.sendMessage(msg);
	                                    } catch (Exception e) {
	                                        e.printStackTrace();
	                                    }
                                    }
                                }
                            }).start();
                        }
                        // Set whether or not a new worker was started, matching the recommended
                        // branch.
                        top_isinit = true;
                    }
                    break;
                }
            }
        });
		// Toggles the category popup. Opening it sends showImage, shows the arrow popup, then
		// shows the grid popup one pixel higher on the same anchor. Closing it dismisses both, and
		// the dismiss listeners send hideImage.
		voltxt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (volWindow.isShowing()) {
					volWindow.dismiss();
					volWindow2.dismiss();
				} else {
					Intent intent = new Intent();
					intent.setAction(MainShow);
					sendBroadcast(intent);
					volWindow2.showAsDropDown(v);
					volWindow.showAsDropDown(v, 0, -1);
				}
			}
		});
		// Infinite scroll for the newest tab. When the last visible row equals size minus 3 and no
		// load is running, the next page is fetched. With 15 rows loaded, the trigger row is 12.
		// The check against -1 stops a false trigger when the list holds 2 rows and nothing is
		// laid out yet, since 2 - 3 is also -1.
		List_New_Plug
                .setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                   public void onScroll(AbsListView view,
                            int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    	Log.d("naif", "view.getLastVisiblePosition() ="+ view.getLastVisiblePosition());
                        if (!new_isLoadding) {
                            if (view.getLastVisiblePosition() == new_plug_Resource
                                    .size() - 3)// 这里是加载更多数据的处理
                                if (view.getLastVisiblePosition() != -1) {
                                    new_isLoadding = true;
                                    new Thread(new Runnable() {
                                        public void run() {
                                        	 // Read at the start of run, as in every worker, so a
                                        	 // category pick made during this request is detected.
                                        	 final int serial = loadSerial;
                                        	 final Message msg = handler.obtainMessage();
                                             String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                            		 NewcurrentPage, 15, 50058, classTwo, order);
                                             if (serial != loadSerial) return;
                                             // A paging request with no reply shows no error
                                             // panel. Only the flag is cleared, on the UI thread
                                             // and only if no category pick happened meanwhile, so
                                             // the next scroll to the trigger row retries the same
                                             // page.
                                             if (result == null) {
                                                 handler.post(new Runnable() {
                                                     public void run() {
                                                         if (serial == loadSerial) new_isLoadding = false;
                                                     }
                                                 });
                                                 return;
                                             }
                                             NewcurrentPage += 1;
                                             Log.d("naif", "result =" + result);
                                             Gson gson = new Gson();
                                             try {
                                                 ResourceList jb = gson.fromJson(result,ResourceList.class);
                                                 if (jb != null) {
                                                     // The rows go through addOnUi, which posts the
                                                     // append ahead of the message sent below. Both go
                                                     // through the same handler queue in order, so the
                                                     // list grows before notifyDataSetChanged runs.
                                                     addOnUi(serial, new_plug_Resource, jb.list);
                                                     msg.arg1 = 1;
                                                 } else {
                                                     msg.arg1 = 0;
                                                 }
                                                 msg.arg2 = 1;
                                                 handler.sendMessage(msg);
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
                                        }
                                    }).start();
                                }
                        }
                    }

                    public void onScrollStateChanged(AbsListView view,
                            int scrollState) {
                    }

                });
		// Same paging scheme for the recommended tab, using its own list, counter and flag.
		List_Recommend
                .setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view,
                            int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    	Log.d("naif", "view.getLastVisiblePosition() ="+ view.getLastVisiblePosition());
                        // Scrolling in this tab only ever fetches the next recommended page, with
                        // order as it stands at request time.
                        if (!recommend_isLoadding) {
                            if (view.getLastVisiblePosition() == recommend_plug_Resource
                                    .size() - 3)// 这里是加载更多数据的处理
                                if (view.getLastVisiblePosition() != -1) {
                                    recommend_isLoadding = true;
                                    new Thread(new Runnable() {
                                        public void run() {
                                        	 final int serial = loadSerial;
                                        	 final Message msg = handler.obtainMessage();
                                             String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                            		 RecommendcurrentPage, 15, 50058, classTwo, order);
                                             if (serial != loadSerial) return;
                                             if (result == null) {
                                                 handler.post(new Runnable() {
                                                     public void run() {
                                                         // The flag is cleared only under the same serial, so
                                                         // a category pick that has since restarted the tab
                                                         // keeps its own flag.
                                                         if (serial == loadSerial) recommend_isLoadding = false;
                                                     }
                                                 });
                                                 return;
                                             }
                                             RecommendcurrentPage += 1;
                                             Log.d("naif", "result =" + result);
                                             Gson gson = new Gson();
                                             try {
                                                 ResourceList jb = gson.fromJson(result,ResourceList.class);
                                                 if (jb != null) {
                                                     // Appended on the UI thread through the handler,
                                                     // before the arg2 2 message below is handled.
                                                     addOnUi(serial, recommend_plug_Resource, jb.list);
                                                     msg.arg1 = 1;
                                                 } else {
                                                     msg.arg1 = 0;
                                                 }
                                                 msg.arg2 = 2;
                                                 handler.sendMessage(msg);
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
                                        }
                                    }).start();
                                }
                        }
                    }

                    public void onScrollStateChanged(AbsListView view,
                            int scrollState) {
                    }

                });

		// Same paging scheme for the ranking tab, using its own list, counter and flag.
		List_Top_Plug
                .setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view,
                            int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    	Log.d("naif", "view.getLastVisiblePosition() ="+ view.getLastVisiblePosition());
                        // The trigger row is again size minus 3; with 30 rows loaded, reaching row
                        // 27 fetches the next page.
                        if (!top_isLoadding) {
                            if (view.getLastVisiblePosition() == top_plug_Resource
                                    .size() - 3)// 这里是加载更多数据的处理
                                if (view.getLastVisiblePosition() != -1) {
                                    top_isLoadding = true;
                                    new Thread(new Runnable() {
                                        public void run() {
                                        	 final int serial = loadSerial;
                                        	 final Message msg = handler.obtainMessage();
                                             String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
                                           		 DownscurrentPage, 15, 50058, classTwo, order);
                                             if (serial != loadSerial) return;
                                             if (result == null) {
                                                 handler.post(new Runnable() {
                                                     public void run() {
                                                         if (serial == loadSerial) top_isLoadding = false;
                                                     }
                                                 });
                                                 return;
                                             }
                                             DownscurrentPage += 1;
                                             Log.d("naif", "result =" + result);
                                             Gson gson = new Gson();
                                             try {
                                                 ResourceList jb = gson.fromJson(result,ResourceList.class);
                                                 if (jb != null) {
                                                	 // This ranking-tab paging path is the one place in
                                                	 // this class that stores the server's total in
                                                	 // CacheHoder.PlugsTotal.
                                                	 CacheHoder.PlugsTotal = jb.total;
                                                     addOnUi(serial, top_plug_Resource, jb.list);
                                                     msg.arg1 = 1;
                                                 } else {
                                                     msg.arg1 = 0;
                                                 }
                                                 msg.arg2 = 3;
                                                 handler.sendMessage(msg);
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
                                        }
                                    }).start();
                                }
                        }
                    }

                    public void onScrollStateChanged(AbsListView view,
                            int scrollState) {
                    }

                });
		// Hands the picked row to ResourceDetail through CacheHoder.cacheResourceId; the intent
		// itself carries only the type extra "plug". The position indexes the same backing list
		// that was passed to the adapter.
		List_New_Plug.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("naifi", "resultdrge =" );
				CacheHoder.cacheResourceId = new_plug_Resource.get(position).resourceId;
				Intent intent = new Intent(PlugExpand.this, ResourceDetail.class);
				intent.putExtra("type", "plug");
				startActivity(intent);
			}
		});
		// Same detail launch for a row of the recommended tab.
		List_Recommend.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("naifi", "resultdrge =" );
				CacheHoder.cacheResourceId = recommend_plug_Resource.get(position).resourceId;
				Intent intent = new Intent(PlugExpand.this, ResourceDetail.class);
				intent.putExtra("type", "plug");
				startActivity(intent);
			}
		});
		// Same detail launch for a row of the ranking tab.
		List_Top_Plug.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("naifi", "resultdrge =" );
				CacheHoder.cacheResourceId = top_plug_Resource.get(position).resourceId;
				Intent intent = new Intent(PlugExpand.this, ResourceDetail.class);
				intent.putExtra("type", "plug");
				startActivity(intent);
			}
		});
	}
	/**
	 * Acts only on result code 110 from the search screen. It switches the TabHost found in the
	 * parent activity's views to its fifth tab, index 4.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		if (resultCode==110) {
			TabHost tab = (TabHost) getParent().findViewById(R.id.Theme_select);
			tab.setCurrentTab(4);
		}
	}
	/**
	 * Unregisters the receiver. A receiver left registered after the activity is destroyed leaks
	 * the activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(uBroadcast);
	}

	/**
	 * True for null or for a bare name. File.getName returns the last path segment, so it equals
	 * the input only when the input has no separator: "theme" passes, while "a/theme" gives
	 * "theme" and fails. The download branch ignores broadcasts whose name fails, before the name
	 * is joined to a directory path.
	 */
	private boolean isPlainFileName(String fileName) {
		return fileName == null || new File(fileName).getName().equals(fileName);
	}

	/**
	 * Builds the category entries and both popup windows. CacheHoder.plugMap is read once, here,
	 * when the activity is created.
	 */
	private void initPopupWindow() {
		ResourceSubclass quan = new ResourceSubclass();
		quan.setClassId("");
		quan.setClassName("全部");
		// Placeholder total, overwritten by the sum computed below.
		quan.setTotal(CacheHoder.PlugsTotal);
		list.add(quan);
        Set<String> keySet = CacheHoder.plugMap.keySet();
        int quanNum = 0;
        for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
            Object key = it.next();
            Object value = CacheHoder.plugMap.get(key);
            // The all entry shows the sum of every category's total; two categories with totals 10
            // and 5 give 15.
            quanNum = quanNum + CacheHoder.plugMap.get(key).getTotal();
        	list.add((ResourceSubclass) value);
		}
        list.get(0).setTotal(quanNum);
		classAdapter = new ClassVolAdapter(this, list);
		jtImg = new ImageView(this);
		jtImg.setBackgroundResource(R.drawable.vol_bg_jt);
		mGridView_vol = new GridView(this);
		Display display = getWindowManager().getDefaultDisplay();
		// The grid is three quarters of the display width; on a 480-pixel-wide display that is
		// 360.
		int widthParams = display.getWidth();
		mGridView_vol.setLayoutParams(new ViewGroup.LayoutParams(widthParams*3 /4,
				LayoutParams.WRAP_CONTENT));
		mGridView_vol.setDrawSelectorOnTop(true);
		mGridView_vol.setSelector(R.drawable.vol_item_pre);
		// Three columns, stretched to fill that width.
		mGridView_vol.setNumColumns(3);
		mGridView_vol.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView_vol.setGravity(Gravity.CENTER_HORIZONTAL);
		mGridView_vol.setAdapter(classAdapter);
		mGridView_vol.setBackgroundResource(R.drawable.vol_bg);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout = new LinearLayout(this);
		mLayout.setLayoutParams(params);
		mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLayout.addView(mGridView_vol);
		
		mLayout_jt = new LinearLayout(this);
		mLayout_jt.setLayoutParams(params);
		mLayout_jt.addView(jtImg);
		
		// The grid popup is focusable and has a background drawable, which lets an outside touch
		// or the back key close it.
		volWindow = new PopupWindow(mLayout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		volWindow.setBackgroundDrawable(new BitmapDrawable());
		volWindow.setFocusable(true);
		volWindow.update();
		
		// The arrow popup is not focusable; it is closed through the grid popup's dismiss
		// listener.
		volWindow2 = new PopupWindow(mLayout_jt,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		volWindow2.setBackgroundDrawable(new BitmapDrawable());
		
		// Dismissing either popup also dismisses the other, so the grid and its arrow close
		// together and hideImage is sent.
		volWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				Intent intent = new Intent();
				intent.setAction(MainHide);
				sendBroadcast(intent);
				volWindow2.dismiss();
			}
		});
		
		volWindow2.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				Intent intent = new Intent();
				intent.setAction(MainHide);
				sendBroadcast(intent);
				volWindow.dismiss();
			}
		});
		// A category pick resets all three tabs. loadSerial is bumped so in-flight workers discard
		// their pages, counters and flags return to their start, the lists are cleared, and only
		// the visible tab reloads. The other two tabs load on their next switch, because their
		// isinit flags are now false.
		mGridView_vol.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					volWindow.dismiss();
					// 0 is View.VISIBLE, so the spinners reappear on every tab.
					new_themeload.setVisibility(0);
					recommend_themeload.setVisibility(0);
					top_themeload.setVisibility(0);
					new_empty.setVisibility(View.GONE);
					recommend_empty.setVisibility(View.GONE);
					top_empty.setVisibility(View.GONE);
					// Bumped before the lists are cleared and before the new worker starts. A late
					// addOnUi post from an older worker then finds a different serial and skips
					// its append.
					loadSerial++;
					NewcurrentPage = 1;//当前页码
					RecommendcurrentPage =1;
					DownscurrentPage =1;
					new_isLoadding = false;
					recommend_isLoadding = false;
					top_isLoadding = false;
					recommend_isinit = false;
					top_isinit = false;
					new_isinit = false;
					// arg2 is the grid position and indexes list directly. Position 0, the all
					// entry, gives an empty class id.
					classTwo = list.get(arg2).getClassId();
					new_plug_Resource.clear();
					recommend_plug_Resource.clear();
					top_plug_Resource.clear();
					Log.d("naif", "currentTableId"+currentTableId);
					// Only the visible tab reloads here. The flags were just reset above, so the
					// guard in each branch passes.
					if(currentTableId == 0){
						if (!new_isLoadding) {
				            new_isLoadding = true;
				            new Thread(new Runnable() {
				                public void run() {
				                	final int serial = loadSerial;
				                	// The counter is set to 1 again inside the worker, just before
				                	// the request is built.
				                	NewcurrentPage = 1;
				                	Message msg = handler.obtainMessage();
				                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
				                    		NewcurrentPage, 15, 50058, classTwo, order);
				                    if (serial != loadSerial) return;
				                    if(result==null){
				                    	msg.arg2 = 1;
				                        msg.arg1 = 3;
				                        handler.sendMessage(msg);
				                    }else{
				                    	NewcurrentPage += 1;
					                    Log.d("naif", "result =" + result);
					                    Gson gson = new Gson();
					                    try {
					                        ResourceList jb = gson.fromJson(result,ResourceList.class);
					                        if (jb != null) {
					                            // Appended through addOnUi under the serial read
					                            // above, so a second pick made during this request
					                            // discards it.
					                            addOnUi(serial, new_plug_Resource, jb.list);
					                            msg.arg1 = 1;
					                        } else {
					                            msg.arg1 = 0;
					                        }
					                        msg.arg2 = 1;
					                        handler.sendMessage(msg);
					                    } catch (Exception e) {
					                        e.printStackTrace();
					                    }
				                    }
				                }
				            }).start();
				        }
					}else if(currentTableId == 1){
						// The recommended branch also sets order to recommend before its worker
						// builds the request.
						currentTableId = 1;
						order = "recommend";
						if (recommend_isinit != true) {
		                	if (recommend_isLoadding != true) {
		                        recommend_isLoadding = true;
		                        Log.d("juju", "推荐=");
		                        new Thread(new Runnable() {
		                            public void run() {
		                            	final int serial = loadSerial;
		                            	// Page 1 is requested, with classTwo already set to the
		                            	// picked category.
		                            	RecommendcurrentPage = 1;
		                            	Message msg = handler.obtainMessage();
		                                String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
		                                		RecommendcurrentPage, 15, 50058, classTwo, order);
		                                if (serial != loadSerial) return;
		                                if(result==null){
		                                	msg.arg2 = 2;
		                                    msg.arg1 = 3;
		                                    handler.sendMessage(msg);
		                                }else{
		                                	RecommendcurrentPage += 1;
		                                    Log.d("naif", "result =" + result);
		                                    Gson gson = new Gson();
		                                    try {
		                                        ResourceList jb = gson.fromJson(result,ResourceList.class);
		                                        if (jb != null) {
		                                            addOnUi(serial, recommend_plug_Resource, jb.list);
		                                            msg.arg1 = 1;
		                                        } else {
		                                            msg.arg1 = 0;
		                                        }
		                                        msg.arg2 = 2;
		                                        handler.sendMessage(msg);
		                                    } catch (Exception e) {
		                                        e.printStackTrace();
		                                    }
		                                }
		                            }
		                        }).start();
		                    }
		                	recommend_isinit = true;
		                }
					}else{
						// The ranking branch sets order to downs and requests page 1 of the picked
						// category.
						currentTableId = 2;
	                	order = "downs";
	                	Log.d("juju", "执行到2");
	                    if (!top_isinit) {
	                        if (!top_isLoadding) {
	                        	Log.d("juju", "排行=");
	                            top_isLoadding = true;
	                            new Thread(new Runnable() {
	                                public void run() {
	                                	final int serial = loadSerial;
	                                	DownscurrentPage = 1;
	                                	Message msg = handler.obtainMessage();
	                                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
	                                    		DownscurrentPage, 15, 50058, classTwo, order);
	                                    if (serial != loadSerial) return;
	                                    if(result==null){
	                                    	msg.arg2 = 3;
	                                        msg.arg1 = 3;
	                                        handler.sendMessage(msg);
	                                    }else{
	                                    	DownscurrentPage += 1;
		                                    Log.d("naif", "result =" + result);
		                                    Gson gson = new Gson();
		                                    try {
		                                        ResourceList jb = gson.fromJson(result,ResourceList.class);
		                                        if (jb != null) {
		                                            addOnUi(serial, top_plug_Resource, jb.list);
		                                            msg.arg1 = 1;
		                                        } else {
		                                            msg.arg1 = 0;
		                                        }
		                                        msg.arg2 = 3;
		                                        handler.sendMessage(msg);
		                                    } catch (Exception e) {
		                                        e.printStackTrace();
		                                    }
	                                    }
	                                }
	                            }).start();
	                        }
	                        top_isinit = true;
	                    }
					}
					// The label is updated after the reload for the visible tab has been started.
					volName.setText(list.get(arg2).getClassName() + "  ");
			}
		});
	}
	/**
	 * 安装插件，同步显示
	 */
	class updateBroadcast extends BroadcastReceiver {
		/**
		 * Runs on the UI thread and updates only row buttons that currently exist as views.
		 * findViewWithTag looks them up by the tag resourceId + "abc", and rows without a built
		 * view are left alone.
		 */
		public void onReceive(final Context context, Intent intent) {
			Log.d("bii", "ii");
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				// The data string is "package:" followed by the package name. substring(8) drops
				// those 8 characters, so "package:com.example.a" gives "com.example.a".
				String packageName = intent.getDataString().substring(8);
				CacheHoder.AllinstallRes.add(packageName);
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				// Maps the package back to stored resources; a null or empty result ends the
				// handler.
				final List<Resource> list = db.getInstallResources(context, packageName);
				if (list == null||list.size() == 0) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					// Each match is recorded in CacheHoder.installRes by resource id, and its
					// button in every tab is disabled and labelled installed.
					CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
					Button mButtonnew = (Button) List_New_Plug.findViewWithTag(list.get(i).resourceId+ "abc");
					if (mButtonnew != null) {
						mButtonnew.setBackgroundResource(R.drawable.store_list_button_disable);
						mButtonnew.setText("已安装");
						mButtonnew.setEnabled(false);
					}
					Button mButtonRe = (Button) List_Recommend.findViewWithTag(list.get(i).resourceId+ "abc");
					if (mButtonRe != null) {
						mButtonRe.setBackgroundResource(R.drawable.store_list_button_disable);
						mButtonRe.setText("已安装");
						mButtonRe.setEnabled(false);
					}
					Button mButtonTop = (Button) List_Top_Plug.findViewWithTag(list.get(i).resourceId+ "abc");
					if (mButtonTop != null) {
						mButtonTop.setBackgroundResource(R.drawable.store_list_button_disable);
						mButtonTop.setText("已安装");
						mButtonTop.setEnabled(false);
					}
				}
			} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				// Same prefix removal as in the add branch; the name is then dropped from
				// CacheHoder.AllinstallRes.
				String packageName = intent.getDataString().substring(8);
				if (CacheHoder.AllinstallRes.contains(packageName)) {
					CacheHoder.AllinstallRes.remove(packageName);
				}
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				final List<Resource> list = db.getInstallResources(context,
						packageName);
				if (list == null||list.size() == 0) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					// Final copy of i so the click listeners below can capture it.
					final int j = i;
					Button mButton = (Button) List_New_Plug.findViewWithTag(list.get(j).resourceId+ "abc");
					if (mButton != null) {
						mButton.setBackgroundResource(R.drawable.store_list_button);
						mButton.setText("安  装");
						mButton.setEnabled(true);
						// Install button. The APK is looked up in the app cache when external
						// storage is not mounted, otherwise under Constant.PATHPlug, named
						// resourceName plus .apk. It is given mode 705 with chmod, then opened
						// with a VIEW intent of the package-archive MIME type, which hands it to
						// the system installer.
						mButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache+ list.get(j).resourceName+ ".apk");
								} else {
									f = new File(Constant.PATHPlug, list.get(j).resourceName+ ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
					}
					// Same reset to the install button for the recommended tab's row.
					Button mButtonRe = (Button) List_Recommend.findViewWithTag(list.get(j).resourceId+ "abc");
					if (mButtonRe != null) {
						mButtonRe.setBackgroundResource(R.drawable.store_list_button);
						mButtonRe.setText("安  装");
						mButtonRe.setEnabled(true);
						mButtonRe.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache + list.get(j).resourceName + ".apk");
								} else {
									f = new File(Constant.PATHPlug, list.get(j).resourceName + ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
					}
					// Same reset to the install button for the ranking tab's row.
					Button mButtonTop = (Button) List_Top_Plug.findViewWithTag(list.get(j).resourceId + "abc");
					if (mButtonTop != null) {
						mButtonTop.setBackgroundResource(R.drawable.store_list_button);
						mButtonTop.setText("安  装");
						mButtonTop.setEnabled(true);
						mButtonTop.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache+ list.get(j).resourceName+ ".apk");
								} else {
									f = new File(Constant.PATHPlug, list.get(j).resourceName + ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
					}
				}
			} else if (intent.getAction().equals("com.baoruan.download")) {
				// A finished download. The resourceId extra defaults to 0 when absent, and the
				// buttons for that id switch to install using the broadcast's resourceName.
				final int resourceId = intent.getIntExtra("resourceId", 0);
				final String resourceName = intent.getStringExtra("resourceName");
				if (!isPlainFileName(resourceName)) {
					return;
				}
				try {
					// Each install listener rebuilds the file path at click time, so the storage
					// state is checked when the user taps, not when the broadcast arrives.
					Button mButton = (Button) List_New_Plug.findViewWithTag(resourceId+ "abc");
					if (mButton != null) {
						mButton.setBackgroundResource(R.drawable.store_list_button);
						mButton.setEnabled(true);
						mButton.setText("安  装");
						mButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache + resourceName + ".apk");
								} else {
									f = new File(Constant.PATHPlug, resourceName + ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
						}
					Button mButtonRe = (Button) List_Recommend.findViewWithTag(resourceId+ "abc");
					if (mButtonRe != null) {
						mButtonRe.setBackgroundResource(R.drawable.store_list_button);
						mButtonRe.setEnabled(true);
						mButtonRe.setText("安  装");
						mButtonRe.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache + resourceName + ".apk");
								} else {
									f = new File(Constant.PATHPlug, resourceName + ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
					}
					Button mButtonTop = (Button) List_Top_Plug.findViewWithTag(resourceId+ "abc");
					if (mButtonTop != null) {
						mButtonTop.setBackgroundResource(R.drawable.store_list_button);
						mButtonTop.setEnabled(true);
						mButtonTop.setText("安  装");
						mButtonTop.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								File f = null;
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache
											+ resourceName + ".apk");
								} else {
									f = new File(Constant.PATHPlug, resourceName + ".apk");
								}
								String[] args1 = { "chmod", "705",f.getAbsolutePath() };
								CommTool.exec(args1);
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setAction("android.intent.action.VIEW");
								intent1.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
								context.startActivity(intent1);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}else if (intent.getAction().equals("com.baoruan.download.cancel")) {
				// A cancelled download restores the buy button, but only for ids still present in
				// CacheHoder.downloadingResource. The label reads free when the price string is
				// exactly "0.00"; otherwise it shows the price after a ￥ sign.
				int cancelId = intent.getIntExtra("cancelId", 0);
				if (CacheHoder.downloadingResource.containsKey(cancelId)) {
					final Resource resource = CacheHoder.downloadingResource.get(cancelId);
					try {
						Button mButton = (Button) List_New_Plug.findViewWithTag(cancelId+ "abc");
						if (mButton != null) {
							mButton.setEnabled(true);
							if (resource.price.equals("0.00")) {
								mButton.setBackgroundResource(R.drawable.store_list_button);
								mButton.setText("免  费");
							} else {
								mButton.setBackgroundResource(R.drawable.store_list_button);
								mButton.setText("￥ " + resource.price);
							}
							mButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Clicking starts the download again. The listener removes its
									// SoftDownload from CacheHoder.currentDownloads when it
									// completes, and the new download is registered in
									// currentDownloads, downloadId and downloadingResource. The
									// button is then disabled with a downloading label, and the
									// download runs on its own thread.
									SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName, resource.resourceId, resource){
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads.remove(getSoftDownload());
										}
									};
									// The download URL is the resource's downloadUrl with
									// CacheHoder.startIdFomart appended.
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl+CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									CacheHoder.currentDownloads.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId,
											softDownload);
									CacheHoder.downloadingResource
											.put(resource.resourceId,
													resource);
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();
								}
							});
						}
						// Same restore and restart for the recommended tab's row.
						Button mButtonRe = (Button) List_Recommend.findViewWithTag(cancelId+ "abc");
						if (mButtonRe != null) {
							mButtonRe.setEnabled(true);
							if (resource.price.equals("0.00")) {
								mButtonRe.setBackgroundResource(R.drawable.store_list_button);
								mButtonRe.setText("免  费");
							} else {
								mButtonRe.setBackgroundResource(R.drawable.store_list_button);
								mButtonRe.setText("￥ " + resource.price);
							}
							mButtonRe.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName, resource.resourceId, resource){
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads.remove(getSoftDownload());
										}
									};
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl+CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									CacheHoder.currentDownloads.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId,
											softDownload);
									CacheHoder.downloadingResource
											.put(resource.resourceId,
													resource);
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();
								}
							});
						}
						// Same restore and restart for the ranking tab's row.
						Button mButtonTop = (Button) List_Top_Plug.findViewWithTag(cancelId+ "abc");
						if (mButtonTop != null) {
							mButtonTop.setEnabled(true);
							if (resource.price.equals("0.00")) {
								mButtonTop.setBackgroundResource(R.drawable.store_list_button);
								mButtonTop.setText("免  费");
							} else {
								mButtonTop.setBackgroundResource(R.drawable.store_list_button);
								mButtonTop.setText("￥ " + resource.price);
							}
							mButtonTop.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName, resource.resourceId, resource){
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads.remove(getSoftDownload());
										}
									};
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl+CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									CacheHoder.currentDownloads.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId,
											softDownload);
									CacheHoder.downloadingResource
											.put(resource.resourceId,
													resource);
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * A worker's page goes into a list on the UI thread, where its adapter reads it, unless the
	 * category changed since.
	 */
	private void addOnUi(final int serial, final List<Resource> list, List<Resource> page) {
		// A new ArrayList holds the page, so the UI thread appends from a list this method built
		// rather than from the one Gson returned.
		final List<Resource> items = new ArrayList<Resource>(page);
		// Posted to the handler that also receives the worker's follow-up message, so this append
		// runs before handleMessage calls notifyDataSetChanged.
		handler.post(new Runnable() {
			public void run() {
				if (serial == loadSerial) list.addAll(items);
			}
		});
	}

	// handler处理
	class updateHandler extends Handler {
		/**
		 * Dispatches on arg2 for the tab (1 newest, 2 recommended, 3 ranking) and on arg1 for the
		 * outcome. arg1 1 shows the rows and arg1 3 shows the error panel; any other arg1 matches
		 * no branch.
		 */
		public void handleMessage(Message msg) {
			int y = msg.arg2;
			if (y == 1) {
				int x = msg.arg1;
				if (x == 1) {
					// The first success builds the adapter over the tab's backing list with the
					// shared WorkerPool, and later successes only notify it. The empty view is
					// attached only if the list has no rows at that moment.
					if (List_New_Plug.getAdapter() == null) {
						new_PlugAdapter = new NewPlugAdapter(PlugExpand.this, new_plug_Resource, 2);
						new_PlugAdapter.setListView(List_New_Plug);
						WorkerPool pool = WorkerPool.getInstance();
						new_PlugAdapter.setWorkerPool(pool);
						List_New_Plug.setAdapter(new_PlugAdapter);
						if (new_plug_Resource.size() == 0) {
							List_New_Plug.setEmptyView(new_empty);
						}
					} else {
						new_PlugAdapter.notifyDataSetChanged();
						if (new_plug_Resource.size()== 0) {
							List_New_Plug.setEmptyView(new_empty);
						}
					}
					new_themeload.setVisibility(View.GONE);
					// Clearing the flag here is what lets the scroll listener ask for the next
					// page.
					new_isLoadding = false;
				}else if (x == 3) {
					// On failure the list and spinner are hidden and the error panel is shown. The
					// retry listener is set again on every failure, replacing the earlier one.
					List_New_Plug.setVisibility(View.GONE);
					new_themeload.setVisibility(View.GONE);
					new_false.setVisibility(View.VISIBLE);
					new_reflash.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							new_false.setVisibility(View.GONE);
							List_New_Plug.setVisibility(View.VISIBLE);
							new_themeload.setVisibility(View.VISIBLE);
							// Retry restarts from page 1 under the current loadSerial, and a reply
							// is appended through addOnUi.
							NewcurrentPage = 1;
							 new Thread(new Runnable() {
				                public void run() {
				                	final int serial = loadSerial;
				                	NewcurrentPage = 1;
				                    Message msg = handler.obtainMessage();
				                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
				                    		NewcurrentPage, 15, 50058, classTwo, order);
				                    if (serial != loadSerial) return;
				                   
				                    if(result==null){
				                    	msg.arg2 = 1;
				                        msg.arg1 = 3;
				                        handler.sendMessage(msg);
				                    }else{
				                    	NewcurrentPage += 1;
					                    Log.d("naif", "result =" + result);
					                    Gson gson = new Gson();
					                    try {
					                        ResourceList jb = gson.fromJson(result,ResourceList.class);
					                        if (jb != null) {
					                            addOnUi(serial, new_plug_Resource, jb.list);
					                            msg.arg1 = 1;
					                        } else {
					                            msg.arg1 = 0;
					                        }
					                        msg.arg2 = 1;
					                        handler.sendMessage(msg);
					                    } catch (Exception e) {
					                        e.printStackTrace();
					                    }
				                    }
				                }
				            }).start();
						}
					});
				}
			} else if (y == 2) {
				int x = msg.arg1;
				if (x == 1) {
					// Recommended tab: the same steps on its own list, adapter, spinner and empty
					// view.
					if (List_Recommend.getAdapter() == null) {
						recommend_PlugAdapter = new NewPlugAdapter(PlugExpand.this,recommend_plug_Resource,2);
						recommend_PlugAdapter.setListView(List_Recommend);
						WorkerPool pool = WorkerPool.getInstance();
						recommend_PlugAdapter.setWorkerPool(pool);
						List_Recommend.setAdapter(recommend_PlugAdapter);
						if (recommend_plug_Resource.size() == 0) {
							List_Recommend.setEmptyView(recommend_empty);
						}
					} else {
						recommend_PlugAdapter.notifyDataSetChanged();
						if (recommend_plug_Resource.size() == 0) {
							List_Recommend.setEmptyView(recommend_empty);
						}
					}
					recommend_themeload.setVisibility(View.GONE);
					recommend_isLoadding = false;
				}else if (x == 3) {
					// Recommended failure shows its own error panel; retry resets
					// RecommendcurrentPage to 1 before the worker starts.
					List_Recommend.setVisibility(View.GONE);
					recommend_themeload.setVisibility(View.GONE);
					recommend_false.setVisibility(View.VISIBLE);
					recommend_reflash.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							recommend_false.setVisibility(View.GONE);
							List_Recommend.setVisibility(View.VISIBLE);
							recommend_themeload.setVisibility(View.VISIBLE);
							RecommendcurrentPage = 1;
							 new Thread(new Runnable() {
				                public void run() {
				                	final int serial = loadSerial;
				                	Message msg = handler.obtainMessage();
				                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
				                    		RecommendcurrentPage, 15, 50058, classTwo, order);
				                    if (serial != loadSerial) return;
				                    if(result==null){
				                    	msg.arg2 = 2;
				                        msg.arg1 = 3;
				                        handler.sendMessage(msg);
				                    }else{
				                    	RecommendcurrentPage += 1;
					                    Log.d("naif", "result =" + result);
					                    Gson gson = new Gson();
					                    try {
					                        ResourceList jb = gson.fromJson(result,ResourceList.class);
					                        if (jb != null) {
					                            addOnUi(serial, recommend_plug_Resource, jb.list);
					                            msg.arg1 = 1;
					                        } else {
					                            msg.arg1 = 0;
					                        }
					                        msg.arg2 = 2;
					                        handler.sendMessage(msg);
					                    } catch (Exception e) {
					                        e.printStackTrace();
					                    }
				                    }
				                }
				            }).start();
						}
					});
				}
			} else if (y == 3) {
				int x = msg.arg1;
				if (x == 1) {
					// Ranking tab: the same steps on its own list, adapter, spinner and empty
					// view.
					if (List_Top_Plug.getAdapter() == null) {
						top_PlugAdapter = new NewPlugAdapter(PlugExpand.this,top_plug_Resource, 2);
						top_PlugAdapter.setListView(List_Top_Plug);
						WorkerPool pool = WorkerPool.getInstance();
						top_PlugAdapter.setWorkerPool(pool);
						List_Top_Plug.setAdapter(top_PlugAdapter);
						if (top_plug_Resource.size() == 0) {
							List_Top_Plug.setEmptyView(top_empty);
						}
					} else {
						top_PlugAdapter.notifyDataSetChanged();
						if (top_plug_Resource.size() == 0) {
							List_Top_Plug.setEmptyView(top_empty);
						}
					}
					top_themeload.setVisibility(View.GONE);
					top_isLoadding = false;
				}else if (x == 3) {
					// Ranking failure shows its own error panel; retry resets DownscurrentPage to
					// 1 before the worker starts.
					List_Top_Plug.setVisibility(View.GONE);
					top_themeload.setVisibility(View.GONE);
					top_false.setVisibility(View.VISIBLE);
					top_reflash.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							top_false.setVisibility(View.GONE);
							List_Top_Plug.setVisibility(View.VISIBLE);
							top_themeload.setVisibility(View.VISIBLE);
							DownscurrentPage = 1;
							 new Thread(new Runnable() {
				                public void run() {
				                	final int serial = loadSerial;
				                	Message msg = handler.obtainMessage();
				                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType, Constant.mPhoneType,
				                    		DownscurrentPage, 15, 50058, classTwo, order);
				                    if (serial != loadSerial) return;
				                    if(result==null){
				                    	msg.arg2 = 3;
				                        msg.arg1 = 3;
				                        handler.sendMessage(msg);
				                    }else{
				                    	DownscurrentPage += 1;
					                    Log.d("naif", "result =" + result);
					                    Gson gson = new Gson();
					                    try {
					                        ResourceList jb = gson.fromJson(result,ResourceList.class);
					                        if (jb != null) {
					                            addOnUi(serial, top_plug_Resource, jb.list);
					                            msg.arg1 = 1;
					                        } else {
					                            msg.arg1 = 0;
					                        }
					                        msg.arg2 = 3;
					                        handler.sendMessage(msg);
					                    } catch (Exception e) {
					                        e.printStackTrace();
					                    }
				                    }
				                }
				            }).start();
						}
					});
				}
			}
		}
	}
}
