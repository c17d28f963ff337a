/*
 * Shows a theme store screen with two parts: a gallery of five advert images that advances by
 * itself, and a paged grid of themes fetched from the server. A receiver keeps each theme's button
 * in step with package installs and removals and with finished or cancelled downloads. onCreate
 * builds the five advert request bodies, then starts two worker threads: one fetches and parses
 * the adverts and loads their pictures into mThumbIds, the other fetches the first page into
 * mainResource. Workers report through GetHomeTimeLineHandler, which shows either the
 * network-error view with a retry button or creates or refreshes the grid adapter. The isLoadding
 * flag stops a scroll from starting a page load while one is pending, and the static CacheHoder
 * maps are filled by the cache helpers and cleared in onDestroy.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.net.ImgageDownService;
import com.welnotro.launcher.net.ImgageDownService.ImgeCallBack;
import com.welnotro.launcher.net.RequestHttp;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.store.adapter.NewThemeAdapter;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.AdverList;
import com.welnotro.store.model.Adver_list;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * used to display theme store for new theme
 */
public class ThemeStore extends Activity implements OnItemSelectedListener, OnItemClickListener {
    /**
     * Grid of theme entries backed by mainResource; the receiver finds each entry's action button
     * inside it by the tag resourceId + "abc".
     */
    private GridView newlistView;
    public LinearLayout firstLoading;
    public LinearLayout footerView;
    public View headView;
    public LinearLayout loading;
    public long downloadSize =  0;
    public static Set<String> insPlugin = new HashSet<String>();
    public static Set<String> insTheme = new HashSet<String>();
    /**
     * One receiver instance, registered with both filters in onCreate and unregistered once in
     * onDestroy.
     */
    public updateBroadcast uBroadcast;
    public NewThemeAdapter new_plugAdapter;
    private TextView lockScreen;
    private TextView deskTheme;
    private TextView plugExpand;
    /**
     * Loads advert pictures asynchronously and hands each result, possibly null, to an
     * ImgeCallBack.
     */
    ImgageDownService mImgageDownService;
    public NewThemeAdapter recommend_plugAdapter;
    private String[] adver_img_URL;
    /**
     * Five drawables shown by the gallery, indexed by slot 0 to 4; placeholders first, each
     * replaced by its advert picture when it arrives.
     */
    private List<Drawable> mThumbIds;
    /**
     * Five request bodies built by initEntity, one per advert slot, in slot order.
     */
    ArrayList<JSONObject> adJsonCount;
    /**
     * Parsed advert responses; index i holds the response for request body i, so it lines up with
     * mThumbIds slot i.
     */
    ArrayList<AdverList> adEntityCount;
    /**
     * Dot indicator under the gallery; given a total of 5 once adverts parse, and moved to
     * position % 5 when the gallery selection changes.
     */
    PreviewPager mPager;
    Gallery gallery;
    /**
     * Set to 2 once a page has parsed; the handler touches the grid only while it equals 2.
     */
    public int init_jieshou;
    public int init_fenlei;
    LinearLayout new_false;
    Button new_reflash;
    TextView new_empty;
    Button myTheme;
    /**
     * Next page number to request; it advances after each page response and is reset to 1 by the
     * retry button.
     */
    public int currentPage = 1;//初始页数
    public boolean init = false;//标志是否初始化过
    public String name = "themeslist";//列表名称
    public String orderNew = "recommend";//推荐排序
    public String orderDowns = "downs";//下载排序
    /**
     * List shared with NewThemeAdapter. The first-page thread appends to it directly; scroll loads
     * append on the UI thread through handler.post.
     */
    public List<Resource> mainResource = new ArrayList<Resource>();
    /**
     * Set before any page thread starts; cleared by the handler after a grid refresh, or by a
     * failed scroll load.
     */
    public boolean isLoadding = false;//判断是否正在加载中
    /**
     * Created on the UI thread in onCreate, so its messages and posted runnables run on the UI
     * thread.
     */
    public Handler handler;//更新ui的handler
    public int init_down;//判断本地软件中是否初始化成功
    public Button new_Theme;//新列表按钮
    public Button recommend_Theme;//推荐列表按钮
    public Button top_new_Theme;//新列表按钮
    public Button top_recommend_Theme;//推荐列表按钮
    public PackageManager pm;//获取已安装的包的句柄
    public PackageInfo packageInfo;
    public ProgressDialog progressDialog;
    /**
     * Local store that maps file names and package names to Resource records for the cache helpers
     * and the receiver.
     */
    public StoreDB db = new StoreDB();//数据库

    /**
     * Replaced by the installed-package list each time getInstallCache runs.
     */
    public List<PackageInfo> listTheme = new ArrayList<PackageInfo>();
    
    //分类的参数
    String classTwo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_store);

        //网络异常界面
        new_false = (LinearLayout) findViewById(R.id.new_false);
        new_reflash = (Button) findViewById(R.id.new_reflash);
        Utils.showInternet(ThemeStore.this);
        adJsonCount = new ArrayList<JSONObject>();
        adEntityCount = new ArrayList<AdverList>();
        mThumbIds = new ArrayList<Drawable>();
        Log.d("mxt","在themeStore主题推荐里面获取uuid"+Constant.UID);
        // Fills all five slots up front so that the later set(0..4) calls have indexes to replace
        // and the gallery has something to draw before any advert loads.
        for(int i = 0 ; i < 5 ; i ++){
        	mThumbIds.add(getResources().getDrawable(R.drawable.car));
        }
        mImgageDownService = new ImgageDownService();
        
        new_empty = (TextView) findViewById(R.id.new_empty);
        myTheme = (Button) findViewById(R.id.mytheme);

        // Must run before the advert thread below starts, which reads adJsonCount.get(0) to
        // get(4).
        initEntity();

        //添主题商店跳到自己下载的界面
        myTheme.setOnClickListener(new OnClickListener() {
            // Closes the embedding activity returned by getParent() rather than this one.
            public void onClick(View v) {
                getParent().finish();
            }
        });

        //获取广告位的数据
        new Thread(new Runnable() {
            public void run() {
                
                
                // Fetches the five advert slots off the UI thread, one request per body in
                // adJsonCount, all to the same endpoint.
                RequestHttp rHttp=new RequestHttp(ThemeStore.this);
                String result_img1= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(0));
                String result_img2= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(1));
                String result_img3= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(2));
                String result_img4= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(3));
                String result_img5= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(4));
                
                Log.d("mxt","result_img1:"+result_img1);
                Log.d("mxt","result_img2:"+result_img2);
                Log.d("mxt","result_img3:"+result_img3);
                Log.d("mxt","result_img4:"+result_img4);
                Log.d("mxt","result_img5:"+result_img5);
                
               
                // An exception from parsing or from any slot below is caught and ignored; slots
                // not yet handled keep their placeholder drawable.
                Gson gson = new Gson();
                try{
                    adEntityCount.add(gson.fromJson(result_img1, AdverList.class));
                 	adEntityCount.add(gson.fromJson(result_img2, AdverList.class));
                 	adEntityCount.add(gson.fromJson(result_img3, AdverList.class));
                 	adEntityCount.add(gson.fromJson(result_img4, AdverList.class));
                 	adEntityCount.add(gson.fromJson(result_img5, AdverList.class));
                 	
                 	// Posted to the UI thread. Because the post runs only after onCreate returns,
                 	// mPager has been assigned at that point even though the thread starts first.
                 	ThemeStore.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mPager.setTotalItems(5);
                        }
                    });
                 	
                 	// For each slot, the first entry's small_pic is loaded. A null picture or a
                 	// null advert list leaves the placeholder drawable in that slot; the gallery
                 	// shows the new drawable the next time it builds that slot's view.
                 	if(adEntityCount.get(0).getAdver_list() != null){
                 		mImgageDownService.loaDrawable(adEntityCount.get(0).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
            					
            					@Override
            					public void imageLoad(Drawable imgDrawable) {
            					Log.d("mxt","第一张图片返回："+imgDrawable);
                 				if(imgDrawable != null){
                 					mThumbIds.set(0, imgDrawable);
                 				}else{
                 					mThumbIds.set(0,getResources().getDrawable(R.drawable.car));
                 				}
            					}
            				});
                 	}else{
                 		mThumbIds.set(0, getResources().getDrawable(R.drawable.car));
                 	}
                 	// Slot 1, handled the same way as slot 0.
                 	if(adEntityCount.get(1).getAdver_list() != null){
                 		mImgageDownService.loaDrawable(adEntityCount.get(1).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
            					
            					@Override
            					public void imageLoad(Drawable imgDrawable) {
            					Log.d("mxt","第二张图片返回："+imgDrawable);
                 				if(imgDrawable != null){
                 					mThumbIds.set(1, imgDrawable);
                 				}else{
                 					mThumbIds.set(1,getResources().getDrawable(R.drawable.car));
                 				}
            					}
            				});
                 	}else{
                 		mThumbIds.set(1,getResources().getDrawable(R.drawable.car));
                 	}
                 	if(adEntityCount.get(2).getAdver_list() != null){
                 		mImgageDownService.loaDrawable(adEntityCount.get(2).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
            					
            					@Override
            					public void imageLoad(Drawable imgDrawable) {
            					Log.d("mxt","第三张图片返回："+imgDrawable);
                 				if(imgDrawable != null){
                 					mThumbIds.set(2, imgDrawable);
                 				}else{
                 					mThumbIds.set(2,getResources().getDrawable(R.drawable.car));
                 				}
            					}
            				});
                 	}else{
                 		mThumbIds.set(2,getResources().getDrawable(R.drawable.car));
                 	}
                 	if(adEntityCount.get(3).getAdver_list() != null){
                 		mImgageDownService.loaDrawable(adEntityCount.get(3).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
            					
            					@Override
            					public void imageLoad(Drawable imgDrawable) {
            					Log.d("mxt","第四张图片返回："+imgDrawable);
                 				if(imgDrawable != null){
                 					mThumbIds.set(3, imgDrawable);
                 				}else{
                 					mThumbIds.set(3,getResources().getDrawable(R.drawable.car));
                 				}
            					}
            				});
                 	}else{
                 		mThumbIds.set(3,getResources().getDrawable(R.drawable.car));
                 	}
                 	// Slot 4 is the last; five slots match the five requests and the % 5 mapping
                 	// used by the gallery and pager.
                 	if(adEntityCount.get(4).getAdver_list() != null){
                 		mImgageDownService.loaDrawable(adEntityCount.get(4).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
            					
            					@Override
            					public void imageLoad(Drawable imgDrawable) {
            					Log.d("mxt","第五张图片返回："+imgDrawable);
                 				if(imgDrawable != null){
                 					mThumbIds.set(4, imgDrawable);
                 				}else{
                 					mThumbIds.set(4,getResources().getDrawable(R.drawable.car));
                 				}
            					}
            				});
                 	}else{
                 		mThumbIds.set(4,getResources().getDrawable(R.drawable.car));
                 	}
                }catch(Exception e){
                	
                }
                 
            }
        }).start();

        // Package broadcasts carry a package: data URI, so this filter needs the package scheme to
        // match them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Kept separate because a filter that lists a data scheme would not match these
        // action-only broadcasts, which carry no data.
        IntentFilter DownFilter = new IntentFilter();
        DownFilter.addAction("com.baoruan.download");
        DownFilter.addAction("com.baoruan.download.cancel");

        uBroadcast = new updateBroadcast();
        // Same receiver under both filters; onReceive tells the cases apart by action.
        registerReceiver(uBroadcast, intentFilter);
        registerReceiver(uBroadcast, DownFilter);

        // Package manager used by getInstallCache to list installed packages.
        pm = this.getPackageManager();

        handler = new GetHomeTimeLineHandler();
        // Marks a load as pending so onScroll cannot start another one before this first page is
        // handled.
        if (!isLoadding) {
            isLoadding = true;
            new Thread(new Runnable() {
                public void run() {
                    Message msg = handler.obtainMessage();
                    // Requests page currentPage, 1 on first entry, of the themes list in
                    // recommended order.
                    String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType,
                            Constant.mPhoneType, currentPage, 15, 50054, classTwo, orderNew);
                    // No response at all: arg1 = 3 makes the handler show the network-error view.
                    if(result == null){
                        msg.arg2 =1;
                        msg.arg1 = 3;
                        handler.sendMessage(msg);
                    }else{
                        // Advanced before parsing, so a page that fails to parse still moves the
                        // counter; for example page 1 failing leaves currentPage at 2 until retry
                        // resets it to 1.
                        currentPage++;
                        Log.d("naif", "result =" + result);
                        Gson gson = new Gson();
                        ResourceList jb;
                        try {
                            // A null parse result sends arg1 = 0, which the handler acts on only
                            // if init_jieshou is already 2.
                            jb = gson.fromJson(result, ResourceList.class);
                            if(jb!=null){
                                // Appended directly from this worker thread; the grid adapter is
                                // only created later, in the handler.
                                for (int i = 0; i < jb.list.size(); i++) {
                                    Log.d("lipp", "jb.list.get(i).url=" + jb.list.get(i).iconUrl);
                                    mainResource.add(jb.list.get(i));
                                }
                                msg.arg1 = 1;
                                // Lets the handler create the grid adapter for this page.
                                init_jieshou=2;
                            }else{
                                msg.arg1 =0;
                            }
                            Log.d("nimei", "nimeimei2");
                            CacheHoder.initFinish = false;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 =1;
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }).start();
        }
        // Advert gallery; ImageAdapter reports Integer.MAX_VALUE items and maps each position back
        // to a slot with % 5.
        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));
        // Starts deep inside the huge list so it can scroll both ways: 100000 * 5 = 500000, and
        // 500000 % 5 = 0, so the first visible image is slot 0.
        gallery.setSelection(100000*mThumbIds.size());
        // Advances the gallery every 7000 ms; the runnable reposts itself, so this continues while
        // the view exists.
        gallery.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Gallery has no moveNext now; the right key moves to the next item. If the
                    // call fails, the exception is only printed and the task is still rescheduled.
                    gallery.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gallery.postDelayed(this, 7000);
            }
        }, 7000);
        // Pager used only as a position indicator for the gallery.
        mPager = (PreviewPager) findViewById(R.id.pager);
        mPager.setDotDrawable("ad_dot");
        // This activity handles selection, which syncs the dots, and clicks, which open an
        // advert's resource.
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
        newlistView = (GridView) findViewById(R.id.ListnewTheme);
        firstLoading = (LinearLayout) findViewById(R.id.loading);
        // Loads the next page when the user nears the end of the grid.
        newlistView.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("naif", "mainResource.size()=" + mainResource.size());
                // Fires only when the last visible position equals size - 4; for example, with 15
                // items it fires at position 11.
                if (!isLoadding && view.getLastVisiblePosition() == mainResource.size() - 4) {
                    isLoadding = true;
                    new Thread(new Runnable() {
                        public void run() {
                            // Same request as the first load, with the current page counter.
                            String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType,
                                    Constant.mPhoneType, currentPage, 15, 50054, classTwo, orderNew);
                            // Here the page number is advanced only when the page was parsed,
                            // so a failed page is retried on a later scroll.
                            boolean loaded = false;
                            if (result != null) {
                                Log.d("naif", "result =" + result);
                                Gson gson = new Gson();
                                // A null parse result or a parse exception only clears isLoadding
                                // below, so paging can continue.
                                try {
                                    ResourceList jb = gson.fromJson(result, ResourceList.class);
                                    // Copy taken on this thread; the append itself is posted to
                                    // the UI thread so the adapter's list changes on one thread
                                    // only.
                                    final List<Resource> items = new ArrayList<Resource>(jb.list);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            mainResource.addAll(items);
                                        }
                                    });
                                    // Advanced only after a successful parse.
                                    currentPage++;
                                    loaded = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The post above was queued first on the same handler, so mainResource
                            // already holds the new items when this message triggers
                            // notifyDataSetChanged.
                            if (loaded) {
                                Message msg = handler.obtainMessage();
                                msg.arg1 = 1;
                                handler.sendMessage(msg);
                            } else {
                                // Clears the flag on the UI thread so a later scroll can retry the
                                // same page.
                                handler.post(new Runnable() {
                                    public void run() {
                                        isLoadding = false;
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
        // Opens the detail screen for the tapped theme.
        newlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("naifi", "resultdrge =");
                Log.d("kaokao", "position=" + position);
                // The chosen id is handed to ResourceDetail through the static CacheHoder field,
                // not through intent extras.
                CacheHoder.cacheResourceId = mainResource.get(position).resourceId;
                Intent intent = new Intent(ThemeStore.this, ResourceDetail.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * adJson:[{"sessionid":"","name":"adver","size":"168x107","pos":"img1","count":"1"},
			{"sessionid":"","name":"adver","size":"168x107","pos":"img2","count":"1"},
			{"sessionid":"","name":"adver","size":"168x107","pos":"img3","count":"1"},
			{"sessionid":"","name":"adver","size":"168x107","pos":"img4","count":"1"},
			{"sessionid":"","name":"adver","size":"168x107","pos":"img5","count":"1"}]
     */
    public void initEntity(){
    	// Builds five request bodies that differ only in pos, img1 to img5, appended in slot
    	// order. If a JSONException occurs, the list is left with only the bodies added before it.
    	try{
    	JSONObject jObject1 = new JSONObject();
		jObject1.put("sessionid", "");
		jObject1.put("name", "adver");
		jObject1.put("size", "168x107");
		jObject1.put("pos", "img1");
		jObject1.put("count", "1");
		adJsonCount.add(jObject1);
		
		JSONObject jObject2 = new JSONObject();
		jObject2.put("sessionid", "");
		jObject2.put("name", "adver");
		jObject2.put("size", "168x107");
		jObject2.put("pos", "img2");
		jObject2.put("count", "1");
		adJsonCount.add(jObject2);
		
		JSONObject jObject3 = new JSONObject();
		jObject3.put("sessionid", "");
		jObject3.put("name", "adver");
		jObject3.put("size", "168x107");
		jObject3.put("pos", "img3");
		jObject3.put("count", "1");
		adJsonCount.add(jObject3);

		JSONObject jObject4 = new JSONObject();
		jObject4.put("sessionid", "");
		jObject4.put("name", "adver");
		jObject4.put("size", "168x107");
		jObject4.put("pos", "img4");
		jObject4.put("count", "1");
		adJsonCount.add(jObject4);

		JSONObject jObject5 = new JSONObject();
		jObject5.put("sessionid", "");
		jObject5.put("name", "adver");
		jObject5.put("size", "168x107");
		jObject5.put("pos", "img5");
		jObject5.put("count", "1");
		adJsonCount.add(jObject5);
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    }

    /**
     * Maps the huge gallery position to a slot; for example 500003 % 5 = 3 moves the pager to dot
     * 3.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int realPosition = position % 5;
        mPager.setCurrentItem(realPosition);
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Runs only if the slot's advert parsed and its first entry has a link; for example position
     * 500002 checks adEntityCount.get(2).
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(adEntityCount != null && adEntityCount.size() > position%mThumbIds.size() && adEntityCount.get(position%mThumbIds.size()) != null && adEntityCount.get(position%mThumbIds.size()).getAdver_list() != null && adEntityCount.get(position%mThumbIds.size()).getAdver_list().get(0).getLink()!=null){
            // The advert link is read as a numeric resource id and handed to ResourceDetail
            // through CacheHoder.
            CacheHoder.cacheResourceId = Integer.parseInt(adEntityCount.get(position%mThumbIds.size()).getAdver_list().get(0).getLink());
            Intent intent = new Intent(ThemeStore.this, ResourceDetail.class);
            startActivity(intent);
        }
    }

    /**
     * Adapter for the advert gallery that repeats the five drawables.
     */
    public class ImageAdapter extends BaseAdapter {
        /** The parent context */
        private Context myContext;
       
        private ImageAdapter(Context context) {
            myContext = context;
        }

        public int getCount() {
            // Reported as practically endless so the gallery can keep scrolling in either
            // direction.
            return Integer.MAX_VALUE;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new 200 x 140 ImageView on every call and reads the current drawable for the
         * slot, so a replaced advert picture appears the next time that slot is built.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(myContext);
            i.setImageDrawable(mThumbIds.get(position % mThumbIds.size()));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setLayoutParams(new Gallery.LayoutParams(200, 140));
            return i;
        }
    }

    /**
     * Runs on the UI thread and applies page-load results to the screen.
     */
    class GetHomeTimeLineHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // arg1 = 3 means a failed load; any other value refreshes the grid, but only once
            // init_jieshou is 2.
            int x = msg.arg1;
            Log.d("tt", "init_down=" + init_down);
            Log.d("tt", "init_jieshou=" + init_jieshou);
            if(x==3){
                // Emptied so the retry's five parsed adverts land again at indexes 0 to 4,
                // matching the slots.
                adEntityCount.clear();
                newlistView.setVisibility(View.GONE);
                firstLoading.setVisibility(View.GONE);
                new_false.setVisibility(View.VISIBLE);
                // A new listener is set each time the error view is shown, replacing the previous
                // one.
                new_reflash.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        new_false.setVisibility(View.GONE);
                        firstLoading.setVisibility(View.VISIBLE);
                        newlistView.setVisibility(View.VISIBLE);
                        // Restarts paging from the first page before both fetches below.
                        currentPage = 1;
                        //获取广告位的数据
                        new Thread(new Runnable() {
                        	public void run() {
                                
                        		
                        		// Same advert fetch as in onCreate, run again for the retry.
                        		RequestHttp rHttp=new RequestHttp(ThemeStore.this);
                                String result_img1= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(0));
                                String result_img2= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(1));
                                String result_img3= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(2));
                                String result_img4= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(3));
                                String result_img5= rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(4));
                                
                                Log.d("mxt","result_img1:"+result_img1);
                                Log.d("mxt","result_img2:"+result_img2);
                                Log.d("mxt","result_img3:"+result_img3);
                                Log.d("mxt","result_img4:"+result_img4);
                                Log.d("mxt","result_img5:"+result_img5);
                                
                               
                                Gson gson = new Gson();
                                try{
				                    // Appended to the list cleared above, so indexes again match
				                    // slots 0 to 4.
				                    adEntityCount.add(gson.fromJson(result_img1, AdverList.class));
				                 	adEntityCount.add(gson.fromJson(result_img2, AdverList.class));
				                 	adEntityCount.add(gson.fromJson(result_img3, AdverList.class));
				                 	adEntityCount.add(gson.fromJson(result_img4, AdverList.class));
				                 	adEntityCount.add(gson.fromJson(result_img5, AdverList.class));
				                 	
				                 	ThemeStore.this.runOnUiThread(new Runnable() {
				                        public void run() {
				                            mPager.setTotalItems(5);
				                        }
				                    });
				                 	
				                 	// Same per-slot handling as in onCreate: a valid picture
				                 	// replaces the placeholder, while a null picture or advert
				                 	// list keeps it.
				                 	if(adEntityCount.get(0).getAdver_list() != null){
				                 		mImgageDownService.loaDrawable(adEntityCount.get(0).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
				            					
				            					@Override
				            					public void imageLoad(Drawable imgDrawable) {
				            					Log.d("mxt","第一张图片返回："+imgDrawable);
				                 				if(imgDrawable != null){
				                 					mThumbIds.set(0, imgDrawable);
				                 				}else{
				                 					mThumbIds.set(0,getResources().getDrawable(R.drawable.car));
				                 				}
				            					}
				            				});
				                 	}else{
				                 		mThumbIds.set(0, getResources().getDrawable(R.drawable.car));
				                 	}
				                 	if(adEntityCount.get(1).getAdver_list() != null){
				                 		mImgageDownService.loaDrawable(adEntityCount.get(1).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
				            					
				            					@Override
				            					public void imageLoad(Drawable imgDrawable) {
				            					Log.d("mxt","第二张图片返回："+imgDrawable);
				                 				if(imgDrawable != null){
				                 					mThumbIds.set(1, imgDrawable);
				                 				}else{
				                 					mThumbIds.set(1,getResources().getDrawable(R.drawable.car));
				                 				}
				            					}
				            				});
				                 	}else{
				                 		mThumbIds.set(1,getResources().getDrawable(R.drawable.car));
				                 	}
				                 	if(adEntityCount.get(2).getAdver_list() != null){
				                 		mImgageDownService.loaDrawable(adEntityCount.get(2).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
				            					
				            					@Override
				            					public void imageLoad(Drawable imgDrawable) {
				            					Log.d("mxt","第三张图片返回："+imgDrawable);
				                 				if(imgDrawable != null){
				                 					mThumbIds.set(2, imgDrawable);
				                 				}else{
				                 					mThumbIds.set(2,getResources().getDrawable(R.drawable.car));
				                 				}
				            					}
				            				});
				                 	}else{
				                 		mThumbIds.set(2,getResources().getDrawable(R.drawable.car));
				                 	}
				                 	if(adEntityCount.get(3).getAdver_list() != null){
				                 		mImgageDownService.loaDrawable(adEntityCount.get(3).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
				            					
				            					@Override
				            					public void imageLoad(Drawable imgDrawable) {
				            					Log.d("mxt","第四张图片返回："+imgDrawable);
				                 				if(imgDrawable != null){
				                 					mThumbIds.set(3, imgDrawable);
				                 				}else{
				                 					mThumbIds.set(3,getResources().getDrawable(R.drawable.car));
				                 				}
				            					}
				            				});
				                 	}else{
				                 		mThumbIds.set(3,getResources().getDrawable(R.drawable.car));
				                 	}
				                 	if(adEntityCount.get(4).getAdver_list() != null){
				                 		mImgageDownService.loaDrawable(adEntityCount.get(4).getAdver_list().get(0).getSmall_pic(), new ImgeCallBack() {
				            					
				            					@Override
				            					public void imageLoad(Drawable imgDrawable) {
				            					Log.d("mxt","第五张图片返回："+imgDrawable);
				                 				if(imgDrawable != null){
				                 					mThumbIds.set(4, imgDrawable);
				                 				}else{
				                 					mThumbIds.set(4,getResources().getDrawable(R.drawable.car));
				                 				}
				            					}
				            				});
				                 	}else{
				                 		mThumbIds.set(4,getResources().getDrawable(R.drawable.car));
				                 	}
                                }catch(Exception e){
                                	
                                }
                                 
                            }
                        }).start();
                        // Same first-page load as in onCreate; isLoadding is still true from the
                        // failed load, so scrolls stay blocked until this result is handled.
                        new Thread(new Runnable() {
                            public void run() {
                                Message msg = handler.obtainMessage();
                                String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", name, null, Constant.mType,
                                        Constant.mPhoneType, currentPage, 15, 50054, classTwo, orderNew);
                                if(result == null){
                                    msg.arg2 =1;
                                    msg.arg1 = 3;
                                    handler.sendMessage(msg);
                                }else{
                                    // Counter advances before parsing, as in the first load.
                                    currentPage++;
                                    Log.d("naif", "result =" + result);
                                    Gson gson = new Gson();
                                    ResourceList jb;
                                    try {
                                        jb = gson.fromJson(result, ResourceList.class);
                                        if(jb!=null){
                                            for (int i = 0; i < jb.list.size(); i++) {
                                                Log.d("lipp", "jb.list.get(i).url=" + jb.list.get(i).iconUrl);
                                                mainResource.add(jb.list.get(i));
                                            }
                                            msg.arg1 = 1;
                                            init_jieshou=2;
                                        }else{
                                            msg.arg1 =0;
                                        }
                                        Log.d("nimei", "nimeimei2");
                                        CacheHoder.initFinish = false;
                                        handler.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        msg.arg2 =1;
                                        msg.arg1 = 3;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                        }).start();
                    }
                });
            }else{
                // Ignores results until at least one page has parsed.
                if (init_jieshou == 2) {
                    Log.d("nimei", "nimeimei3");
                    // The first successful page creates the adapter; later pages only notify it.
                    if (newlistView.getAdapter() == null) {
                        Log.d("hhh", "bibi");
                        new_plugAdapter = new NewThemeAdapter(ThemeStore.this, mainResource);
                        // The adapter gets the grid and the shared worker pool before it is
                        // attached.
                        new_plugAdapter.setListView(newlistView);
                        WorkerPool pool = WorkerPool.getInstance();
                        new_plugAdapter.setWorkerPool(pool);
                        newlistView.setAdapter(new_plugAdapter);
                        firstLoading.setVisibility(View.GONE);
                        // With no themes, the grid shows new_empty instead.
                        if (mainResource.size() == 0) {
                            newlistView.setEmptyView(new_empty);
                        }
                    } else {
                        // mainResource already holds the new items, so a notify is enough.
                        new_plugAdapter.notifyDataSetChanged();
                    }
                    // Reopens scroll-triggered loading after each grid refresh.
                    isLoadding = false;
                }
            }
        }
    }

    /**
     * Scans the download directory for package files and records the matching Resource entries in
     * CacheHoder.downloaded, keyed by resourceId.
     */
    public void getDowndloadCache(Context context) {
        // Only scans when external storage is mounted; otherwise only logs.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Constant.PATH);
            File[] f = file.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    // Matches names containing ".apk" after the first character, such as
                    // "clock.apk"; a bare ".apk" gives index 0 and is skipped.
                    return pathname.getName().indexOf(".apk") > 0;
                }
            });
            // listFiles returns null if the path is not a directory or cannot be read.
            if (f != null) {
                int length = f.length;
                if (length != 0) {
                    for (int i = 0; i < length; i++) {
                        // Strips the last extension: "clock.apk" becomes "clock", the key used to
                        // look up the database.
                        int end = f[i].getName().lastIndexOf(".");
                        String name = f[i].getName().substring(0, end);
                        List<Resource> listTemp = db.getDownloadResources(context, name);
                        Log.d("xu", "listTemp=" + listTemp);
                        if (listTemp != null && listTemp.size() != 0) {
                            for (int j = 0; j < listTemp.size(); j++) {
                                // Keyed by resourceId, so a later record with the same id replaces
                                // an earlier one.
                                CacheHoder.downloaded.put(new Integer(listTemp.get(j).resourceId), listTemp.get(j));
                            }
                        }
                    }
                }
            }
        } else {
            Log.d("xixixi", "8998");
        }
    }

    /**
     * 对已安装的包进行数据库查询，将对应的资源写入CacheHoder.installRes
     */
    public void getInstallCache(Context context) {
        // Lists every installed package, then looks up each package name in the store database
        // using this activity as the context.
        listTheme = pm.getInstalledPackages(0);
        for (int i = 0; i < listTheme.size(); i++) {
            List<Resource> listTemp = db.getInstallResources(this, listTheme.get(i).packageName);
            if (listTemp != null && listTemp.size() != 0) {
                for (int j = 0; j < listTemp.size(); j++) {
                    // Same id-keyed map rule as downloaded: a duplicate id keeps the last record.
                    CacheHoder.installRes.put(new Integer(listTemp.get(j).resourceId), listTemp.get(j));
                }
            }
        }
    }

    /**
     * True for null or for a name with no '/' and no platform separator; for example "clock"
     * passes and "a/clock" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0);
    }

    @Override
    protected void onDestroy() {
        // Clears the grid data and the two static CacheHoder maps the cache helpers fill; being
        // static, those maps are shared beyond this instance.
        super.onDestroy();
        Log.d("xi", "theme destroy");
        mainResource.clear();
        CacheHoder.downloaded.clear();
        CacheHoder.installRes.clear();
        // One call removes the receiver from both filters it was registered with.
        unregisterReceiver(uBroadcast);
    }

    /**
     * Updates grid buttons and CacheHoder state in response to package and download broadcasts.
     */
    class updateBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d("bii", "ii");
            // Each branch handles one of the four registered actions.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string has the form "package:name"; substring(8) drops the 8-character
                // "package:" prefix.
                final String packageName = intent.getDataString().substring(8);
                CacheHoder.AllinstallRes.add(packageName);
                StoreDB db = new StoreDB();
                Log.d("bii", "packageName=" + packageName);
                // Database records for this package name; each one's button is switched to the
                // installed state.
                final List<Resource> list = db.getInstallResources(context, packageName);
                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
                        // Buttons are tagged with the resource id followed by "abc"; for example
                        // id 42 is found by the tag "42abc". Buttons not currently in the grid
                        // give null and are skipped.
                        final Button mButton = (Button) newlistView.findViewWithTag(list.get(i).resourceId + "abc");
                        if (mButton != null) {
                            // Disabled and labelled "已安装" (installed).
                            mButton.setBackgroundResource(R.drawable.store_list_button_disable);
                            mButton.setText("已安装");
                            mButton.setEnabled(false);
                        }
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // Same "package:" prefix stripping as for additions.
                final String packageName = intent.getDataString().substring(8);
                // Removes the package from the set of installed packages if it was recorded.
                if (CacheHoder.AllinstallRes.contains(packageName)) {
                    CacheHoder.AllinstallRes.remove(packageName);
                }
                StoreDB db = new StoreDB();
                Log.d("bii", "packageName=" + packageName);
                final List<Resource> list = db.getInstallResources(context, packageName);
                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        // Final copy of the index so the click listener can capture it.
                        final int j = i;
                        final Button mButton = (Button) newlistView.findViewWithTag(list.get(j).resourceId + "abc");
                        if (mButton != null) {
                            mButton.setBackgroundResource(R.drawable.store_list_button);
                            mButton.setText("安  装");
                            mButton.setEnabled(true);
                            // The re-enabled "安  装" button installs the package file again when
                            // clicked.
                            mButton.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    File f;
                                    // Without mounted external storage the file is looked for
                                    // under CacheHoder.appCache; otherwise under Constant.PATH.
                                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                        f = new File(CacheHoder.appCache + list.get(j).resourceName + ".apk");
                                    } else {
                                        f = new File(Constant.PATH, list.get(j).resourceName + ".apk");
                                    }
                                    // Sets mode 705 on the package file before the installer opens
                                    // it.
                                    String[] args1 = { "chmod", "705", f.getAbsolutePath() };
                                    CommTool.exec(args1);
                                    Intent intent = new Intent();
                                    // NEW_TASK lets the context passed to onReceive start the
                                    // installer even when that context is not an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction("android.intent.action.VIEW");
                                    // The package-archive MIME type routes the VIEW intent to the
                                    // system installer.
                                    intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                                    context.startActivity(intent);
                                }
                            });
                        }
                    }
                }
            } else if (intent.getAction().equals("com.baoruan.download")) {
                // A finished download: resourceId defaults to 0 when the extra is missing.
                final int resourceId = intent.getIntExtra("resourceId", 0);
                final String resourceName = intent.getStringExtra("resourceName");
                // Names containing a path separator are ignored before any file path is built from
                // them.
                if (!isPlainFileName(resourceName)) {
                    return;
                }
                try {
                    // Switches the finished download's button to "安  装"; any exception while doing
                    // so is printed and the broadcast is otherwise ignored.
                    final Button mButton = (Button) newlistView.findViewWithTag(resourceId + "abc");
                    if (mButton != null) {
                        mButton.setBackgroundResource(R.drawable.store_list_button);
                        mButton.setEnabled(true);
                        mButton.setText("安  装");
                        mButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                File f;
                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    // Same file choice as on removal; for example resourceName
                                    // "clock" gives CacheHoder.appCache + "clock.apk".
                                    f = new File(CacheHoder.appCache + resourceName + ".apk");
                                } else {
                                    f = new File(Constant.PATH, resourceName + ".apk");
                                }
                                String[] args1 = { "chmod", "705", f.getAbsolutePath() };
                                CommTool.exec(args1);
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("android.intent.action.VIEW");
                                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                                context.startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.baoruan.download.cancel")) {
                // A cancelled download: only ids still present in downloadingResource restore
                // their button.
                final int cancelId = intent.getIntExtra("cancelId", 0);
                if (CacheHoder.downloadingResource.containsKey(cancelId)) {
                    final Resource resource = CacheHoder.downloadingResource.get(cancelId);
                    try {
                        Button mButton = (Button) newlistView.findViewWithTag(cancelId + "abc");
                        if (mButton != null) {
                            mButton.setEnabled(true);
                            // A price of exactly "0.00" shows the free label; any other price is
                            // shown after "￥ ".
                            if (resource.price.equals("0.00")) {
                                mButton.setBackgroundResource(R.drawable.store_list_button);
                                mButton.setText("免  费");
                            } else {
                                mButton.setBackgroundResource(R.drawable.store_list_button);
                                mButton.setText("￥ " + resource.price);
                            }
                            // Clicking the restored button starts the download again.
                            mButton.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // On completion, the download is removed from
                                    // currentDownloads.
                                    SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName,
                                            resource.resourceId, resource) {
                                        @Override
                                        public void onComplete(Intent intent) {
                                            super.onComplete(intent);
                                            CacheHoder.currentDownloads.remove(getSoftDownload());
                                        }
                                    };
                                    // The download URL gets CacheHoder.startIdFomart appended.
                                    SoftDownload softDownload = new SoftDownload(listener, resource.downloadUrl
                                            + CacheHoder.startIdFomart, resource.resourceName, resource.resourceId, resource.classOne, true);
                                    // Recorded in all three CacheHoder collections before the
                                    // thread starts, so other code sees the download as running at
                                    // once.
                                    CacheHoder.currentDownloads.add(softDownload);
                                    CacheHoder.downloadId.put(resource.resourceId, softDownload);
                                    CacheHoder.downloadingResource.put(resource.resourceId, resource);
                                    // Disabled and labelled "下载中" (downloading) so a second click
                                    // cannot start a duplicate download.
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
