/*
 * Shows a store screen of downloadable themes in three tabs. Each tab is a grid filled page by
 * page from the same server endpoint with a different sort key, and a category popup filters all
 * three grids. Every fetch runs on a plain thread that calls PhoneClient.doPost, parses the reply
 * with Gson, queues the items onto a grid's list through addOnUi, and then messages updateHandler.
 * The message's arg2 names the grid and arg1 the outcome; the handler builds or refreshes that
 * grid's adapter, hides its spinner and clears its loading flag. Page counters and loading and
 * init flags are shared between these threads, the scroll listeners and the category click
 * handler. A broadcast receiver, registered in onCreate and unregistered in onDestroy, rewrites
 * the buttons inside the grids when packages change and on two custom download actions.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.ClassVolAdapter;
import com.welnotro.store.adapter.NewThemeAdapter;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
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

public class DeskTheme extends Activity {
	/**
	 * Category grid built in code by initPopupWindow and shown inside volWindow.
	 */
	private GridView mGridView_vol;
	private ImageView jtImg;
	private LinearLayout mLayout, mLayout_jt;
	/**
	 * volWindow holds the category grid and volWindow2 holds the arrow image; each one's dismiss
	 * listener closes the other, so they open and close as a pair.
	 */
	private PopupWindow volWindow, volWindow2;
	/**
	 * Tapping volTxt toggles the category popup; volName shows the name of the chosen category.
	 */
	private TextView volTxt,volName;
	private TabHost tabHost;
	Button search_button, myTheme, new_reflash, recommend_reflash,
			top_reflash;
	private GridView Grid_New_Theme, Grid_Top_Theme, Grid_Recommend;

	TextView new_empty, recommend_empty, top_empty;

	private ClassVolAdapter classAdapter;

	/**
	 * Passed as the first argument after the URL in every doPost call in this class.
	 */
	public String name = "themeslist";

	/**
	 * Next page to request for the first and third grids. Each non-null reply advances the
	 * counter, and it is reset to 1 on a category change or a retry.
	 */
	public int NewcurrentPage = 1, DownscurrentPage = 1;

	/**
	 * Sort key sent with every request from all three grids, whichever grid starts the request.
	 * onTabChanged sets it to "new", "recommend" or "downs", so a fetch uses the value from the
	 * latest tab switch at the moment its thread runs.
	 */
	public String order = "new";

	/**
	 * Next page to request for the recommend grid, kept by the same rules as the two counters
	 * above.
	 */
	public int RecommendcurrentPage = 1;

	/**
	 * Backing lists for the three grid adapters. Rows are appended only on the UI thread via
	 * addOnUi, and the category click handler clears all three.
	 */
	public List<Resource> new_theme_Resource = new ArrayList<Resource>();
	public List<Resource> recommend_theme_Resource = new ArrayList<Resource>();
	public List<Resource> top_theme_Resource = new ArrayList<Resource>();

	/**
	 * Spinners shown while a grid's first page is loading; the handler hides each one after a
	 * success or failure message for its grid.
	 */
	public LinearLayout new_themeload, recommend_themeload, top_themeload;

	/**
	 * Action strings broadcast when the category popup opens (MainShow) or closes (MainHide).
	 */
	private static final String MainHide = "hideImage";
	private static final String MainShow = "showImage";

	/**
	 * Error panels, each with a retry button, shown when a request returns null.
	 */
	LinearLayout new_false, recommend_false, top_false;

	/**
	 * An isLoadding flag blocks a second fetch for the same grid while one is in flight, and an
	 * isinit flag records that a tab has already started its first load, so switching back to it
	 * fetches nothing. The "= false" initializer applies only to top_isLoadding, but boolean
	 * fields start false anyway.
	 */
	public boolean new_isLoadding, recommend_isinit, recommend_isLoadding,
			top_isinit, new_isinit, top_isLoadding = false;
	/**
	 * Category id sent with every request. Picking the first popup entry sets it back to the empty
	 * id of the "all" entry.
	 */
	String classTwo = "";
	/**
	 * Popup categories; index 0 is the synthetic "all" entry and the rest come from
	 * CacheHoder.themeMap.
	 */
	private List<ResourceSubclass> list = new ArrayList<ResourceSubclass>();
	/**
	 * Index (0 to 2) of the selected tab. The category click handler reads it to decide which grid
	 * to reload at once.
	 */
	int currentTableId = 0;

	NewThemeAdapter new_ThemeAdapter, recommend_ThemeAdapter,
			top_ThemeAdapter;

	public updateBroadcast uBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate and setContentView, because
		// window features must be set before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.desk_theme);

		new_false = (LinearLayout) findViewById(R.id.new_false);
		new_reflash = (Button) findViewById(R.id.new_reflash);

		recommend_false = (LinearLayout) findViewById(R.id.recommend_false);
		recommend_reflash = (Button) findViewById(R.id.recommend_reflash);

		top_false = (LinearLayout) findViewById(R.id.top_false);
		top_reflash = (Button) findViewById(R.id.top_reflash);

		myTheme = (Button) findViewById(R.id.mytheme);
		myTheme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the parent activity that hosts this screen, not just this activity.
				DeskTheme.this.getParent().finish();
			}
		});
		// Builds the popups here, before the volTxt click listener below can use volWindow and
		// volWindow2.
		initPopupWindow();
		search_button = (Button) findViewById(R.id.search);
		search_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeskTheme.this,
						Theme_Resource_search.class);
				// Request code 110; onActivityResult tests only the result code.
				startActivityForResult(intent, 110);
			}
		});

		new_empty = (TextView) findViewById(R.id.new_empty);
		recommend_empty = (TextView) findViewById(R.id.recommend_empty);
		top_empty = (TextView) findViewById(R.id.top_empty);

		volTxt = (TextView) findViewById(R.id.desk_voltxt);
		volName= (TextView)findViewById(R.id.volName);

		// Package added and removed broadcasts carry a "package:" data URI, so this filter needs
		// the package scheme in order to match them.
		IntentFilter intentFilter = new IntentFilter(); // 创建IntentFilter对象
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");

		// The custom download actions carry no data URI, and a filter that declares a scheme
		// rejects intents without data, so they get their own filter.
		IntentFilter DownFilter = new IntentFilter(); // 创建IntentFilter对象
		DownFilter.addAction("com.baoruan.download");
		DownFilter.addAction("com.baoruan.download.cancel");

		uBroadcast = new updateBroadcast(); // 创建BroadcastReceiver
		// 注册BroadcastReceiver
		this.registerReceiver(uBroadcast, intentFilter);
		// One receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		this.registerReceiver(uBroadcast, DownFilter);

		// Tab indicators are inflated button layouts with a text label.
		Button newButton = (Button) getLayoutInflater().inflate(
				R.layout.tab_button, null);
		newButton.setText("最新");
		Button RecommendButton = (Button) getLayoutInflater().inflate(
				R.layout.tab_button, null);
		RecommendButton.setText("力荐");
		Button TopButton = (Button) getLayoutInflater().inflate(
				R.layout.tab_button, null);
		TopButton.setText("排行");

		new_themeload = (LinearLayout) findViewById(R.id.new_loading);
		recommend_themeload = (LinearLayout) findViewById(R.id.recommend_loading);
		top_themeload = (LinearLayout) findViewById(R.id.top_loading);

		Grid_New_Theme = (GridView) findViewById(R.id.Grid_New_Theme);
		Grid_Recommend = (GridView) findViewById(R.id.Grid_Recommend);
		Grid_Top_Theme = (GridView) findViewById(R.id.Gridn_Top_Theme);

		tabHost = (TabHost) findViewById(R.id.theme_in);
		tabHost.setup();
		// Tab ids "0", "1" and "2" are parsed back with Integer.valueOf in onTabChanged, so they
		// must stay numeric and match the switch cases.
		tabHost.addTab(tabHost.newTabSpec("0").setContent(R.id.GridNewTheme)
				.setIndicator(newButton));
		tabHost.addTab(tabHost.newTabSpec("1").setContent(R.id.GridRecommend)
				.setIndicator(RecommendButton));
		tabHost.addTab(tabHost.newTabSpec("2").setContent(R.id.GridTopTheme)
				.setIndicator(TopButton));

		// The handler is created on the UI thread before any worker starts, because the workers
		// read this field and its messages must run on the UI thread.
		handler = new updateHandler();
		// Starts the first tab's first page at creation. new_isinit is not set here, only in the
		// tab change handler.
		if (!new_isLoadding) {
			new_isLoadding = true;
			new Thread(new Runnable() {
				public void run() {
					Message msg = handler.obtainMessage();
					// Blocking network call on this worker thread; a null result is treated as a
					// failed request.
					String result = PhoneClient.doPost(
							Constant.URL + "/themes/default/index",
							name, null, Constant.mType, Constant.mPhoneType,
							NewcurrentPage, 15, 50054, classTwo,
							order);

					// Failure message: arg1 3 tells the handler to show the error panel for grid 1
					// (arg2). new_isLoadding is left set on this path and is cleared only when a
					// later success message for this grid arrives.
					if (result == null) {
						msg.arg2 = 1;
						msg.arg1 = 3;
						handler.sendMessage(msg);
					} else {
						// The page counter advances on any non-null reply, before parsing. After
						// the first page (1), the next fetch asks for page 2.
						NewcurrentPage++;
						Log.d("naif", "result =" + result);
						Gson gson = new Gson();
						ResourceList jb;
						try {
							jb = gson.fromJson(result, ResourceList.class);
							if (jb != null) {
								// addOnUi posts the append before the message below is sent. Both
								// go through the same handler queue in order, so the list already
								// holds the new rows when handleMessage notifies the adapter.
								addOnUi(new_theme_Resource, jb.list);
								msg.arg1 = 1;
							} else {
								// A reply that parses to null still reaches the handler with arg1
								// 0, which handleMessage does not act on.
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
		volTxt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap while the popup is open closes both windows; otherwise it announces
				// MainShow and opens them.
				if (volWindow.isShowing()) {
					volWindow.dismiss();
					volWindow2.dismiss();
				} else {

					Intent intent = new Intent();
					intent.setAction(MainShow);
					sendBroadcast(intent);

					// The arrow window is anchored under volTxt first; the grid window is then
					// anchored to the same view with a vertical offset of -1 pixel.
					volWindow2.showAsDropDown(v);
					volWindow.showAsDropDown(v, 0, -1);
				}
			}
		});

		Grid_New_Theme.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.d("naifi", "resultdrge =");
				
				// The intent carries no extras. The chosen row's resource id is left in the shared
				// CacheHoder.cacheResourceId field before the detail screen starts. arg2 indexes
				// the backing list, so it must line up with the adapter's positions.
				CacheHoder.cacheResourceId=new_theme_Resource.get(arg2).resourceId;
				Intent intent = new Intent(DeskTheme.this, ResourceDetail.class);
				startActivity(intent);

			}

		});

		Grid_Recommend.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.d("naifi", "resultdrge =");
				
				CacheHoder.cacheResourceId=recommend_theme_Resource.get(arg2).resourceId;
				Intent intent = new Intent(DeskTheme.this, ResourceDetail.class);
				startActivity(intent);

			}

		});

		Grid_Top_Theme.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.d("naifi", "resultdrge =");
				
				CacheHoder.cacheResourceId=top_theme_Resource.get(arg2).resourceId;
				Intent intent = new Intent(DeskTheme.this, ResourceDetail.class);
				startActivity(intent);

			}

		});

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.d("juju", "tabId=" + tabId);
				// onTabChanged fires only when the selected tab actually changes, so tab 0's case
				// runs only when the user returns to it from another tab.
				switch (Integer.valueOf(tabId)) {
				case 0:
					currentTableId = 0;
					// The sort key is set before the thread starts; the thread reads the field
					// when it runs.
					order = "new";
					if (!new_isinit) {
						if (!new_isLoadding) {
							new_isLoadding = true;
							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													NewcurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 1;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										NewcurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(new_theme_Resource, jb.list);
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
							// In this case new_isinit is set only when a fetch was actually
							// started here. The other two cases set their init flag even if a
							// fetch was already running.
							new_isinit = true;
						}

					}
					break;
				case 1:
					currentTableId = 1;
					// Switching to the recommend tab changes the sort key for every grid's later
					// requests, including scroll fetches on the other grids.
					order = "recommend";
					if (!recommend_isinit) {
						if (!recommend_isLoadding) {
							recommend_isLoadding = true;
							Log.d("juju", "推荐=");
							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													RecommendcurrentPage,
													15, 50054,
													classTwo, order);

									// Same message protocol as grid 1, with arg2 2 for the
									// recommend grid.
									if (result == null) {
										msg.arg2 = 2;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										RecommendcurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(recommend_theme_Resource, jb.list);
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
					Log.d("juju", "切换到2");
					currentTableId = 2;
					// The rank tab uses the "downs" sort key and the DownscurrentPage counter; its
					// messages carry arg2 3.
					order = "downs";
					if (!top_isinit) {
						if (!top_isLoadding) {
							Log.d("juju", "排行=");
							top_isLoadding = true;
							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													DownscurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 3;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										DownscurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(top_theme_Resource, jb.list);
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
					break;

				}
			}
		});

		Grid_New_Theme.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d("naif",
						"view.getLastVisiblePosition() ="
								+ view.getLastVisiblePosition());
				// Loads the next page when the last visible row is exactly four from the end. With
				// 30 rows this fires when the last visible position is 26. With 3 rows, size - 4
				// is -1, which the last check rejects, and an empty list gives -4, which never
				// matches.
				if (!new_isLoadding
						&& view.getLastVisiblePosition() == new_theme_Resource
								.size() - 4
						&& view.getLastVisiblePosition() != -1) {
					new_isLoadding = true;
					new Thread(new Runnable() {
						public void run() {
							Message msg = handler.obtainMessage();
							String result = PhoneClient.doPost(
									Constant.URL + "/themes/default/index",
									name, null, Constant.mType,
									Constant.mPhoneType, NewcurrentPage,
									15, 50054, classTwo, order);

							// On failure in a scroll fetch, no error panel is shown. The flag is
							// cleared on the UI thread so a later scroll can try again at the same
							// page.
							if (result == null) {
								handler.post(new Runnable() {
									public void run() {
										new_isLoadding = false;
									}
								});
								return;
							}
							// This page's reply is reported with arg2 1, so updateHandler only
							// calls notifyDataSetChanged on the existing adapter.
							NewcurrentPage++;
							Log.d("naif", "result =" + result);
							Gson gson = new Gson();
							ResourceList jb;
							try {
								jb = gson.fromJson(result, ResourceList.class);
								if (jb != null) {
									addOnUi(new_theme_Resource, jb.list);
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
		});

		Grid_Recommend.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d("naif",
						"view.getLastVisiblePosition() ="
								+ view.getLastVisiblePosition());
				// Same four-from-the-end trigger for the recommend grid, guarded by
				// recommend_isLoadding.
				if (!recommend_isLoadding
						&& view.getLastVisiblePosition() == recommend_theme_Resource
								.size() - 4
						&& view.getLastVisiblePosition() != -1) {
					Log.d("naif", "推荐加载");
					recommend_isLoadding = true;
					new Thread(new Runnable() {
						public void run() {
							Message msg = handler.obtainMessage();
							String result = PhoneClient
									.doPost(
											Constant.URL + "/themes/default/index",
											name, null, Constant.mType,
											Constant.mPhoneType,
											RecommendcurrentPage,
											15, 50054, classTwo,
											order);

							// A failed scroll request for the recommend grid only clears its flag,
							// on the UI thread.
							if (result == null) {
								handler.post(new Runnable() {
									public void run() {
										recommend_isLoadding = false;
									}
								});
								return;
							}
							RecommendcurrentPage++;
							Log.d("naif", "result =" + result);
							Gson gson = new Gson();
							ResourceList jb;
							try {
								jb = gson.fromJson(result, ResourceList.class);
								if (jb != null) {
									addOnUi(recommend_theme_Resource, jb.list);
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
		});

		Grid_Top_Theme.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d("naif",
						"view.getLastVisiblePosition() ="
								+ view.getLastVisiblePosition());
				// Same trigger for the rank grid; its requests use DownscurrentPage together with
				// whatever sort key was set last.
				if (!top_isLoadding
						&& view.getLastVisiblePosition() == top_theme_Resource
								.size() - 4
						&& view.getLastVisiblePosition() != -1) {
					top_isLoadding = true;
					new Thread(new Runnable() {
						public void run() {
							Message msg = handler.obtainMessage();
							String result = PhoneClient.doPost(
									Constant.URL + "/themes/default/index",
									name, null, Constant.mType,
									Constant.mPhoneType, DownscurrentPage,
									15, 50054, classTwo, order);

							// A failed scroll request for the rank grid likewise clears only
							// top_isLoadding.
							if (result == null) {
								handler.post(new Runnable() {
									public void run() {
										top_isLoadding = false;
									}
								});
								return;
							}
							DownscurrentPage++;
							Log.d("naif", "result =" + result);
							Gson gson = new Gson();
							ResourceList jb;
							try {
								jb = gson.fromJson(result, ResourceList.class);
								if (jb != null) {
									addOnUi(top_theme_Resource, jb.list);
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
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result code of 110 from the search screen switches the parent's tab host
		// (R.id.Theme_select) to tab index 4.
		if (resultCode == 110) {
			TabHost tab = (TabHost) getParent()
					.findViewById(R.id.Theme_select);
			tab.setCurrentTab(4);
		}

	}

	@Override
	protected void onDestroy() {
		// 释放广播
		super.onDestroy();
		// Unregisters the receiver registered under both filters in onCreate, so it no longer
		// touches grids after this activity is gone.
		this.unregisterReceiver(uBroadcast);
	}

	private void initPopupWindow() {
		// Index 0 of the popup list is an "all" entry with an empty class id. Selecting it sends
		// an empty category with the requests.
		ResourceSubclass quan = new ResourceSubclass();
		quan.setClassId("");
		quan.setClassName("全部");
		quan.setTotal(CacheHoder.ThemeTotal);
		list.add(quan);
		// Adds every category from CacheHoder.themeMap after the "all" entry, in the map's key
		// iteration order. Each value is cast to ResourceSubclass.
		Set<String> keySet = CacheHoder.themeMap.keySet();
		Iterator<String> it = keySet.iterator();
		int quanNum = 0;
		while (it.hasNext()) {
			String key = it.next();
			Object value = CacheHoder.themeMap.get(key);
			// Sums the category totals. For example, totals 5 and 7 give 12.
			quanNum = quanNum + CacheHoder.themeMap.get(key).getTotal();
			list.add((ResourceSubclass) value);
		}

		// The sum replaces the CacheHoder.ThemeTotal value set on the "all" entry above.
		list.get(0).setTotal(quanNum);

		classAdapter = new ClassVolAdapter(this, list);

		jtImg = new ImageView(this);
		jtImg.setBackgroundResource(R.drawable.vol_bg_jt);

		mGridView_vol = new GridView(this);
		Display display = this.getWindowManager().getDefaultDisplay();
		// The category grid is three quarters of the display width, so a 480-pixel-wide display
		// gives 360.
		int widthParams = display.getWidth();

		mGridView_vol.setLayoutParams(new LayoutParams(widthParams * 3 / 4,
				LayoutParams.WRAP_CONTENT));

		mGridView_vol.setSelector(R.drawable.vol_item_pre);

		mGridView_vol.setDrawSelectorOnTop(true);
		// Three columns that stretch to fill that width; the adapter's rows fill them left to
		// right.
		mGridView_vol.setNumColumns(3);

		mGridView_vol.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView_vol.setGravity(android.view.Gravity.CENTER);

		mGridView_vol.setAdapter(classAdapter);

		mGridView_vol.setBackgroundResource(R.drawable.vol_bg);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout = new LinearLayout(this);
		mLayout.setLayoutParams(params);
		mLayout.addView(mGridView_vol);
		mLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

		mLayout_jt = new LinearLayout(this);
		mLayout_jt.setLayoutParams(params);
		mLayout_jt.addView(jtImg);

		// The grid window is full width so the centred inner layout can position the narrower
		// grid.
		volWindow = new PopupWindow(mLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the popup can be closed by touching outside it or
		// pressing back. Focus is needed for the GridView inside to receive item clicks.
		volWindow.setBackgroundDrawable(new BitmapDrawable());
		volWindow.setFocusable(true);// 加上后popwindow 中的GridView才有焦点
		volWindow.update();

		// Arrow window holding only jtImg. It is not focusable, so the grid window keeps the
		// input.
		volWindow2 = new PopupWindow(mLayout_jt, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		volWindow2.setBackgroundDrawable(new BitmapDrawable());

		// Closing either window broadcasts MainHide and closes its partner, so both windows always
		// close together however one of them was dismissed.
		volWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				Intent intent = new Intent();
				intent.setAction(MainHide);
				sendBroadcast(intent);
				volWindow2.dismiss();
			}
		});

		volWindow2.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				Intent intent = new Intent();
				intent.setAction(MainHide);
				sendBroadcast(intent);
				volWindow.dismiss();

			}
		});

		mGridView_vol.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
					long arg3) {
				// Closing the popup here also fires the hide broadcast through the dismiss
				// listener.
				volWindow.dismiss();
				
				new_themeload.setVisibility(View.VISIBLE);
				recommend_themeload.setVisibility(View.VISIBLE);
				top_themeload.setVisibility(View.VISIBLE);

				new_empty.setVisibility(View.GONE);
				recommend_empty.setVisibility(View.GONE);
				top_empty.setVisibility(View.GONE);

				// Resets every grid's paging and flags before the lists are cleared. Grids not
				// reloaded here start again from page 1 when their tab is next selected, because
				// their init flags are now false.
				NewcurrentPage = DownscurrentPage = RecommendcurrentPage = 1;
				new_isLoadding = false;
				recommend_isLoadding = false;
				top_isLoadding = false;
				recommend_isinit = false;
				top_isinit = false;
				new_isinit = false;

				// arg2 indexes the popup list, so picking index 0 selects the "all" entry and its
				// empty id.
				classTwo = list.get(arg2).getClassId();
				// The lists are cleared on the UI thread. The adapters see the change at the next
				// notify or layout.
				new_theme_Resource.clear();
				recommend_theme_Resource.clear();
				top_theme_Resource.clear();
				
				Log.d("naif", "currentTableId" + currentTableId);

				// Only the tab the user is on reloads immediately; the others wait for
				// onTabChanged.
				if (currentTableId == 0) {
					if (!new_isLoadding) {
						new_isLoadding = true;
						new Thread(new Runnable() {
							public void run() {
								// The worker sets the page back to 1 once more before requesting,
								// then advances it to 2 on a non-null reply.
								NewcurrentPage = 1;
								Message msg = handler.obtainMessage();
								String result = PhoneClient
										.doPost(
												Constant.URL + "/themes/default/index",
												name, null, Constant.mType,
												Constant.mPhoneType,
												NewcurrentPage, 15,
												50054, classTwo, order);

								if (result == null) {
									msg.arg2 = 1;
									msg.arg1 = 3;
									handler.sendMessage(msg);
								} else {
									NewcurrentPage++;
									Log.d("naif", "result =" + result);
									Gson gson = new Gson();
									ResourceList jb;
									try {
										jb = gson.fromJson(result,
												ResourceList.class);
										if (jb != null) {
											addOnUi(new_theme_Resource, jb.list);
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

				} else if (currentTableId == 1) {
					// Re-applies the recommend sort key before the reload, in case another grid's
					// code changed it.
					currentTableId = 1;
					order = "recommend";
					if (!recommend_isinit) {

						if (!recommend_isLoadding) {
							recommend_isLoadding = true;
							Log.d("juju", "推荐=");
							new Thread(new Runnable() {
								public void run() {
									RecommendcurrentPage = 1;
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													RecommendcurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 2;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										RecommendcurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(recommend_theme_Resource, jb.list);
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
				} else {
					// Re-applies the rank sort key and index before reloading the rank grid.
					currentTableId = 2;
					order = "downs";
					Log.d("juju", "执行到2");
					if (!top_isinit) {
						if (!top_isLoadding) {
							Log.d("juju", "排行=");
							top_isLoadding = true;
							new Thread(new Runnable() {
								public void run() {
									DownscurrentPage = 1;
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													DownscurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 3;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										DownscurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(top_theme_Resource, jb.list);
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
				// Shows the chosen category's name, padded with two spaces, on the popup toggle.
				volName.setText(list.get(arg2)
						.getClassName()+"  ");

			}
		});
	}

	/** A worker's page goes into a grid's list on the UI thread, where its adapter reads it. */
	private void addOnUi(final List<Resource> list, List<Resource> page) {
		// Copies the page so the runnable appends a fixed snapshot. A null page throws here,
		// inside the callers' try blocks, so no message is sent for it.
		final List<Resource> items = new ArrayList<Resource>(page);
		handler.post(new Runnable() {
			public void run() {
				// Appending on the UI thread means the adapter's list only changes on the thread
				// that draws the grid.
				list.addAll(items);
			}
		});
	}

	/**
	 * Message protocol: arg2 selects the grid (1 new, 2 recommend, 3 rank) and arg1 the outcome (1
	 * parsed, 3 request failed). Other arg1 values, such as 0 for a null parse, are ignored.
	 */
	class updateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int x = msg.arg1;
			int y = msg.arg2;

			if (y == 1) {
				if (x == 1) {
					// The first success for a grid creates its adapter over the shared list and
					// gives it the WorkerPool singleton. Later successes only notify the existing
					// adapter.
					if (Grid_New_Theme.getAdapter() == null) {
						new_ThemeAdapter = new NewThemeAdapter(
								DeskTheme.this, new_theme_Resource);
						new_ThemeAdapter.setListView(Grid_New_Theme);
						WorkerPool pool = WorkerPool.getInstance();
						new_ThemeAdapter.setWorkerPool(pool);
						Grid_New_Theme.setAdapter(new_ThemeAdapter);
						// The empty view is attached only when a load leaves the list empty, for
						// example a category with no themes.
						if (new_theme_Resource.size() == 0) {
							Grid_New_Theme.setEmptyView(new_empty);
						}
					} else {
						new_ThemeAdapter.notifyDataSetChanged();
						if (new_theme_Resource.size() == 0) {
							Grid_New_Theme.setEmptyView(new_empty);
						}
					}
					new_themeload.setVisibility(View.GONE);
					// The loading flag is cleared here on the UI thread, which lets the scroll
					// listener start the next page.
					new_isLoadding = false;
				} else if (x == 3) {
					// Hides the grid and spinner and shows the error panel. Each failure message
					// installs a fresh retry listener on the same button.
					Grid_New_Theme.setVisibility(View.GONE);
					new_themeload.setVisibility(View.GONE);
					new_false.setVisibility(View.VISIBLE);
					new_reflash.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new_false.setVisibility(View.GONE);
							Grid_New_Theme.setVisibility(View.VISIBLE);
							new_themeload.setVisibility(View.VISIBLE);
							// A retry restarts from page 1. The list is not cleared, so the rows
							// from that page are appended after any rows already shown.
							NewcurrentPage = 1;

							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													NewcurrentPage,
													15, 50054,
													classTwo, order);
									if (result == null) {
										msg.arg2 = 1;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										NewcurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(new_theme_Resource, jb.list);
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
				Log.d("naif", "22");
				if (x == 1) {
					// Same adapter creation or refresh, for the recommend grid over
					// recommend_theme_Resource.
					if (Grid_Recommend.getAdapter() == null) {
						Log.d("naif", "33");
						recommend_ThemeAdapter = new NewThemeAdapter(
								DeskTheme.this, recommend_theme_Resource);
						recommend_ThemeAdapter.setListView(Grid_Recommend);
						WorkerPool pool = WorkerPool.getInstance();
						recommend_ThemeAdapter.setWorkerPool(pool);
						Grid_Recommend.setAdapter(recommend_ThemeAdapter);
						if (recommend_theme_Resource.size() == 0) {
							Grid_Recommend.setEmptyView(recommend_empty);
						}
					} else {
						recommend_ThemeAdapter.notifyDataSetChanged();
						if (recommend_theme_Resource.size() == 0) {
							Grid_Recommend.setEmptyView(recommend_empty);
						}
					}
					recommend_themeload.setVisibility(View.GONE);
					recommend_isLoadding = false;
				} else if (x == 3) {
					// Recommend grid failure panel; its retry restarts RecommendcurrentPage at 1.
					Grid_Recommend.setVisibility(View.GONE);
					recommend_themeload.setVisibility(View.GONE);
					recommend_false.setVisibility(View.VISIBLE);
					recommend_reflash.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							recommend_false.setVisibility(View.GONE);
							Grid_Recommend.setVisibility(View.VISIBLE);
							recommend_themeload.setVisibility(View.VISIBLE);

							RecommendcurrentPage = 1;

							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													RecommendcurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 2;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										RecommendcurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(recommend_theme_Resource, jb.list);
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

				if (x == 1) {
					// Same handling for the rank grid over top_theme_Resource.
					if (Grid_Top_Theme.getAdapter() == null) {
						top_ThemeAdapter = new NewThemeAdapter(
								DeskTheme.this, top_theme_Resource);
						top_ThemeAdapter.setListView(Grid_Top_Theme);
						WorkerPool pool = WorkerPool.getInstance();
						top_ThemeAdapter.setWorkerPool(pool);
						Grid_Top_Theme.setAdapter(top_ThemeAdapter);
						if (top_theme_Resource.size() == 0) {
							Grid_Top_Theme.setEmptyView(top_empty);
						}
					} else {
						top_ThemeAdapter.notifyDataSetChanged();
						if (top_theme_Resource.size() == 0) {
							Grid_Top_Theme.setEmptyView(top_empty);
						}
					}
					top_themeload.setVisibility(View.GONE);
					top_isLoadding = false;
				} else if (x == 3) {
					// Rank grid failure panel; its retry restarts DownscurrentPage at 1.
					Grid_Top_Theme.setVisibility(View.GONE);
					top_themeload.setVisibility(View.GONE);
					top_false.setVisibility(View.VISIBLE);
					top_reflash.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							top_false.setVisibility(View.GONE);
							Grid_Top_Theme.setVisibility(View.VISIBLE);
							top_themeload.setVisibility(View.VISIBLE);

							DownscurrentPage = 1;

							new Thread(new Runnable() {
								public void run() {
									Message msg = handler.obtainMessage();
									String result = PhoneClient
											.doPost(
													Constant.URL + "/themes/default/index",
													name, null, Constant.mType,
													Constant.mPhoneType,
													DownscurrentPage,
													15, 50054,
													classTwo, order);

									if (result == null) {
										msg.arg2 = 3;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										DownscurrentPage++;
										Log.d("naif", "result =" + result);
										Gson gson = new Gson();
										ResourceList jb;
										try {
											jb = gson.fromJson(result,
													ResourceList.class);
											if (jb != null) {
												addOnUi(top_theme_Resource, jb.list);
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

	/**
	 * Assigned in onCreate before any worker thread starts.
	 */
	public Handler handler;

	/**
	 * Updates the per-row buttons in all three grids. Buttons are found by the tag of the resource
	 * id followed by "abc", so resource 42 is looked up as "42abc". Rows not currently laid out
	 * have no view and are skipped.
	 */
	class updateBroadcast extends BroadcastReceiver {
		/**
		 * Accepts only a non-empty name that File reports as its own last path element. "theme1"
		 * passes, while "a/b" gives "b" and is rejected, as are null and "".
		 */
		private boolean isPlainFileName(String fileName) {
			return fileName != null && fileName.length() > 0
					&& new File(fileName).getName().equals(fileName);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("bii", "ii");
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Package broadcasts carry a data string like "package:com.example.x". The prefix
				// "package:" is 8 characters, so substring(8) leaves the package name.
				String packageName = intent.getDataString().substring(8);
				CacheHoder.AllinstallRes.add(packageName);
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				// Looks up the store resources recorded for this package. A null or empty result
				// leaves every button unchanged.
				List<Resource> list = db.getInstallResources(context,
						packageName);
				if (list != null && list.size() != 0) {
					for (int i = 0; i < list.size(); i++) {

						// Records each installed resource by id in the shared installRes map, then
						// disables its button in every grid that shows it.
						CacheHoder.installRes.put(list.get(i).resourceId,
								list.get(i));

						Button mButtonnew = (Button) Grid_New_Theme
								.findViewWithTag(list.get(i).resourceId + "abc");

						if (mButtonnew != null) {
							mButtonnew
									.setBackgroundResource(R.drawable.store_list_button_disable);
							mButtonnew.setText("已安装");
							mButtonnew.setEnabled(false);
						}

						Button mButtonRe = (Button) Grid_Recommend
								.findViewWithTag(list.get(i).resourceId + "abc");
						if (mButtonRe != null) {
							mButtonRe
									.setBackgroundResource(R.drawable.store_list_button_disable);
							mButtonRe.setText("已安装");
							mButtonRe.setEnabled(false);
						}

						Button mButtonTop = (Button) Grid_Top_Theme
								.findViewWithTag(list.get(i).resourceId + "abc");
						if (mButtonTop != null) {
							mButtonTop
									.setBackgroundResource(R.drawable.store_list_button_disable);
							mButtonTop.setText("已安装");
							mButtonTop.setEnabled(false);
						}

					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getDataString().substring(8);
				// Forgets the removed package, then turns each matching button back into an
				// install button.
				if (CacheHoder.AllinstallRes.contains(packageName))
					CacheHoder.AllinstallRes.remove(packageName);
				StoreDB db = new StoreDB();
				Log.d("bii", "packageName=" + packageName);
				List<Resource> list = db.getInstallResources(context,
						packageName);
				if (list != null && list.size() != 0) {
					for (int i = 0; i < list.size(); i++) {
						// A final copy of the index, because the click listeners below capture it.
						final int j = i;
						Button mButton = (Button) Grid_New_Theme
								.findViewWithTag(list.get(j).resourceId + "abc");

						if (mButton != null) {
							mButton.setBackgroundResource(R.drawable.store_list_button);
							mButton.setText("安  装");
							mButton.setEnabled(true);
							mButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									File f;
									// Without mounted external storage, the APK path is
									// CacheHoder.appCache concatenated directly with the name.
									// Otherwise the file is resourceName + ".apk" inside
									// Constant.PATH.
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										f = new File(CacheHoder.appCache
												+ list.get(j).resourceName
												+ ".apk");
									} else // Sdcard存在 SD卡支持
									{
										f = new File(Constant.PATH,
												list.get(j).resourceName
												+ ".apk");
									}
									// Sets mode 705 on the APK, which grants read and execute to
									// users other than the owner, before it is handed to another
									// app.
									String[] args = { "chmod", "705",
											f.getAbsolutePath() };
									CommTool.exec(args);
									Intent intent = new Intent();
									// FLAG_ACTIVITY_NEW_TASK is needed because the activity is
									// started from the receiver's context. ACTION_VIEW with the
									// APK MIME type opens the system package installer.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(f),
											"application/vnd.android.package-archive");
									context.startActivity(intent);
								}
							});
						}
						Button mButtonRe = (Button) Grid_Recommend
								.findViewWithTag(list.get(j).resourceId + "abc");
						if (mButtonRe != null) {
							mButtonRe.setBackgroundResource(R.drawable.store_list_button);
							mButtonRe.setText("安  装");
							mButtonRe.setEnabled(true);
							mButtonRe.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									File f;
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										f = new File(CacheHoder.appCache
												+ list.get(j).resourceName
												+ ".apk");
									} else // Sdcard存在 SD卡支持
									{
										f = new File(Constant.PATH,
												list.get(j).resourceName
												+ ".apk");
									}
									String[] args = { "chmod", "705",
											f.getAbsolutePath() };
									CommTool.exec(args);
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(f),
											"application/vnd.android.package-archive");
									context.startActivity(intent);
								}
							});
						}

						Button mButtonTop = (Button) Grid_Top_Theme
								.findViewWithTag(list.get(j).resourceId + "abc");
						if (mButtonTop != null) {
							mButtonTop.setBackgroundResource(R.drawable.store_list_button);
							mButtonTop.setText("安  装");
							mButtonTop.setEnabled(true);
							mButtonTop.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									File f;
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										f = new File(CacheHoder.appCache
												+ list.get(j).resourceName
												+ ".apk");
									} else // Sdcard存在 SD卡支持
									{
										f = new File(Constant.PATH,
												list.get(j).resourceName
												+ ".apk");
									}
									String[] args = { "chmod", "705",
											f.getAbsolutePath() };
									CommTool.exec(args);

									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(f),
											"application/vnd.android.package-archive");
									context.startActivity(intent);
								}
							});
						}
					}
				}

			} else if (intent.getAction().equals("com.baoruan.download")) {
				// Id of the resource the download action refers to; it defaults to 0 when the
				// extra is missing.
				final int resourceId = intent.getIntExtra("resourceId", 0);
				final String resourceName = intent
						.getStringExtra("resourceName");
				// Names that fail the check end the handling here, before any button or file path
				// is built from them.
				if (!isPlainFileName(resourceName)) {
					return;
				}

				try {
					// Turns the matching button in each grid into an install button that opens the
					// named APK, using the same storage rule as the removal branch.
					Button mButton = (Button) Grid_New_Theme
							.findViewWithTag(resourceId + "abc");

					if (mButton != null) {
						mButton.setBackgroundResource(R.drawable.store_list_button);
						mButton.setEnabled(true);
						mButton.setText("安  装");
						mButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								File f;
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache
											+ resourceName + ".apk");
								} else // Sdcard存在 SD卡支持
								{
									f = new File(Constant.PATH, resourceName
											+ ".apk");
								}
								String[] args = { "chmod", "705",
										f.getAbsolutePath() };
								CommTool.exec(args);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						});
					}
					Button mButtonRe = (Button) Grid_Recommend
							.findViewWithTag(resourceId + "abc");
					if (mButtonRe != null) {
						mButtonRe.setBackgroundResource(R.drawable.store_list_button);
						mButtonRe.setEnabled(true);
						mButtonRe.setText("安  装");
						mButtonRe.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								File f;
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache
											+ resourceName + ".apk");
								} else // Sdcard存在 SD卡支持
								{
									f = new File(Constant.PATH, resourceName
											+ ".apk");
								}
								String[] args = { "chmod", "705",
										f.getAbsolutePath() };
								CommTool.exec(args);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f),
										"application/vnd.android.package-archive");
								context.startActivity(intent);

							}
						});
					}

					Button mButtonTop = (Button) Grid_Top_Theme
							.findViewWithTag(resourceId + "abc");
					if (mButtonTop != null) {
						mButtonTop.setBackgroundResource(R.drawable.store_list_button);
						mButtonTop.setEnabled(true);
						mButtonTop.setText("安  装");
						mButtonTop.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								File f;
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									f = new File(CacheHoder.appCache
											+ resourceName + ".apk");
								} else // Sdcard存在 SD卡支持
								{
									f = new File(Constant.PATH, resourceName
											+ ".apk");
								}
								String[] args = { "chmod", "705",
										f.getAbsolutePath() };
								CommTool.exec(args);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (intent.getAction().equals("com.baoruan.download.cancel")) {
				// Id of the cancelled download; it defaults to 0 when absent and only acts if that
				// id is in CacheHoder.downloadingResource.
				int cancelId = intent.getIntExtra("cancelId", 0);

				if (CacheHoder.downloadingResource.containsKey(cancelId)) {
					final Resource resource = CacheHoder.downloadingResource
							.get(cancelId);
					try {

						Button mButton = (Button) Grid_New_Theme
								.findViewWithTag(cancelId + "abc");
						if (mButton != null) {
							mButton.setEnabled(true);
							// A price of exactly "0.00" shows the free label; any other price
							// string is shown after the yuan sign, so "1.50" becomes "￥ 1.50".
							if (resource.price.equals("0.00")) {
								mButton.setBackgroundResource(R.drawable.store_list_button);
								mButton.setText("免  费");
							} else {
								mButton.setBackgroundResource(R.drawable.store_list_button);
								mButton.setText("￥ " + resource.price);
							}

							mButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The listener removes its own SoftDownload from
									// CacheHoder.currentDownloads once it completes.
									SoftDownloadListener listener = new NotifyDownloadListener(
											context, resource.resourceName,
											resource.resourceId, resource) {
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads
													.remove(getSoftDownload());
										}
									};
									// The download URL is the resource's URL with
									// CacheHoder.startIdFomart appended.
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl
													+ CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									// The download is recorded in currentDownloads, downloadId and
									// downloadingResource, keyed by resource id, before its thread
									// starts. The button is disabled so a second tap cannot start
									// another download.
									CacheHoder.currentDownloads
											.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId, softDownload);
									CacheHoder.downloadingResource.put(
											resource.resourceId, resource);
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();
								}
							});

						}
						// The same price label and restart listener are applied to the recommend
						// grid's button.
						Button mButtonRe = (Button) Grid_Recommend
								.findViewWithTag(cancelId + "abc");
						if (mButtonRe != null) {
							mButtonRe.setEnabled(true);
							mButtonRe.setBackgroundResource(R.drawable.store_list_button);
							if (resource.price.equals("0.00"))
								mButtonRe.setText("免  费");
							else
								mButtonRe.setText("￥ " + resource.price);

							mButtonRe.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									SoftDownloadListener listener = new NotifyDownloadListener(
											context, resource.resourceName,
											resource.resourceId, resource) {
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads
													.remove(getSoftDownload());
										}
									};
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl
													+ CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									CacheHoder.currentDownloads
											.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId, softDownload);
									CacheHoder.downloadingResource.put(
											resource.resourceId, resource);
									v.setEnabled(false);
									((Button) v).setText("下载中");
									new Thread(softDownload).start();
								}
							});
						}

						// The same again for the rank grid's button; each grid gets its own
						// listener over the same resource.
						Button mButtonTop = (Button) Grid_Top_Theme
								.findViewWithTag(cancelId + "abc");
						if (mButtonTop != null) {
							mButtonTop.setEnabled(true);
							mButtonTop.setBackgroundResource(R.drawable.store_list_button);
							if (resource.price.equals("0.00"))
								mButtonTop.setText("免  费");
							else
								mButtonTop.setText("￥ " + resource.price);

							mButtonTop.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									SoftDownloadListener listener = new NotifyDownloadListener(
											context, resource.resourceName,
											resource.resourceId, resource) {
										@Override
										public void onComplete(Intent intent) {
											super.onComplete(intent);
											CacheHoder.currentDownloads
													.remove(getSoftDownload());
										}
									};
									SoftDownload softDownload = new SoftDownload(
											listener,
											resource.downloadUrl
													+ CacheHoder.startIdFomart,
											resource.resourceName,
											resource.resourceId,
											resource.classOne, true);
									CacheHoder.currentDownloads
											.add(softDownload);
									CacheHoder.downloadId.put(
											resource.resourceId, softDownload);
									CacheHoder.downloadingResource.put(
											resource.resourceId, resource);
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
}
