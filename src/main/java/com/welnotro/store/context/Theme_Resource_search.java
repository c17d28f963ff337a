/*
 * Searches the store for resources of category classOne and shows the results page by page in a
 * list whose row buttons react to install and download broadcasts. A search click, or a scroll
 * near the end of the list, starts a background thread. That thread calls PhoneClient.search for
 * 15 results, parses the JSON with Gson and posts the list to GetHomeTimeLineHandler. The handler
 * appends the list to mainResource on the UI thread and builds or refreshes the adapter.
 * isLoadding is set before each thread starts and cleared only by the handler, so at most one
 * request is in flight. updateBroadcast is registered in onCreate and unregistered in onDestroy;
 * it finds row buttons by tag and switches them between installed, install, price and downloading
 * states.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.MyListView;
import com.welnotro.store.adapter.SearchNewPlugAdapter;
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
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Search screen whose list rows are backed by mainResource; all UI changes happen on the main
 * thread through handler or the receiver.
 */
public class Theme_Resource_search extends Activity {
    private TextView deskTheme;
    private TextView lockScreen;
    private TextView plugExpand;

    private MyListView newlistView;
    public Button new_Theme;
    Button search_button;
    public Button recommend_Theme;
    public Button top_new_Theme;
    public Button top_recommend_Theme;

    public PackageInfo packageInfo;
    public SearchNewPlugAdapter new_plugAdapter;
    public SearchNewPlugAdapter recommend_plugAdapter;
    public long downloadSize = 0;
    public PackageManager pm;
    public updateBroadcast uBroadcast;
    public Handler handler;
    public ProgressDialog progressDialog;
    public LinearLayout loading;
    /**
     * Next page to request, starting at 1; a new search resets it to 1, and every request adds one
     * right after the call returns.
     */
    public int currentPage = 1;
    public View headView;
    public LinearLayout footerView;
    public LinearLayout firstLoading;
    EditText contentText;
    String content;
    Gallery gallery;
    public int init_fenlei;
    public int init_jieshou;
    public int init_down;
    public boolean init = false;
    public String name = "themeslist";
    public String orderNew = "new";
    public String orderDowns = "downs";
    /**
     * Shared backing list for new_plugAdapter, so the adapter sees every change to it directly and
     * positions in the list index straight into it.
     */
    public List<Resource> mainResource = new ArrayList<Resource>();
    /**
     * True while a search thread is running; set on the UI thread before the thread starts and
     * cleared in GetHomeTimeLineHandler, so a scroll and a search click cannot start a second
     * request.
     */
    public boolean isLoadding = false;
    public StoreDB db = new StoreDB();
    public List<PackageInfo> listTheme = new ArrayList<PackageInfo>();
    
    TextView new_empty;
    // 50054主题, 50058插件(Plugs_Resource_search)
    protected int classOne = 50054;

    /**
     * Keeps visible row buttons in step with package installs and removals and with download
     * completion or cancellation. Each button is looked up by the tag resourceId + "abc", for
     * example resource 123 is tagged "123abc". Rows that are not currently shown have no view, so
     * the lookup returns null and they are skipped.
     */
    class updateBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d("bii", "ii");
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string has the form "package:com.example.app", so dropping the first 8
                // characters leaves just "com.example.app".
                String packageName = intent.getDataString().substring(8);
                CacheHoder.AllinstallRes.add(packageName);
                StoreDB db = new StoreDB();
                Log.d("bii", "packageName=" + packageName);
                // One package may match several store resources, so every match is cached in
                // installRes and marked as installed.
                List<Resource> list = db.getInstallResources(context, packageName);
                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
                        Button mButton = (Button) newlistView.findViewWithTag(list.get(i).resourceId + "abc");
                        if (mButton != null) {
                            mButton.setBackgroundResource(R.drawable.store_list_button_disable);
                            mButton.setText("已安装");
                            mButton.setEnabled(false);
                        }

                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // On removal, the matching buttons go back to the install state instead of the
                // price state, because the APK file is expected to still be on disk.
                String packageName = intent.getDataString().substring(8);
                if (CacheHoder.AllinstallRes.contains(packageName))
                    CacheHoder.AllinstallRes.remove(packageName);
                StoreDB db = new StoreDB();
                Log.d("bii", "packageName=" + packageName);
                final List<Resource> list = db.getInstallResources(context, packageName);

                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        final int j = i;
                        Button mButton = (Button) newlistView.findViewWithTag(list.get(j).resourceId + "abc");
                        if (mButton != null) {
                            mButton.setBackgroundResource(R.drawable.store_list_button);
                            mButton.setText("安  装");
                            mButton.setEnabled(true);
                            mButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    File fPath;
                                    // The APK is read from the app cache when external storage is
                                    // not mounted, and otherwise from Constant.PATH for category
                                    // 50054 or Constant.PATHPlug for any other category.
                                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                                        fPath = new File(CacheHoder.appCache + list.get(j).resourceName + ".apk");

                                    } else {
                                        fPath = new File(classOne == 50054 ? Constant.PATH : Constant.PATHPlug, list.get(j).resourceName + ".apk");

                                    }
                                    // Mode 705 makes the file readable by other users, so the
                                    // package installer opened below can read it.
                                    String[] args1 = {"chmod", "705", fPath.getAbsolutePath()};
                                    CommTool.exec(args1);
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(fPath), "application/vnd.android.package-archive");
                                    context.startActivity(intent);
                                }

                            });
                        }

                    }
                }
            } else if (intent.getAction().equals("com.baoruan.download")) {
                // Sent when a download finishes; resourceId defaults to 0 when the extra is
                // absent, which matches no tagged row unless one has id 0.
                final int resourceId = intent.getIntExtra("resourceId", 0);
                final String resourceName = intent.getStringExtra("resourceName");
                // A name that contains a path separator is ignored, so the APK path built from it
                // never gains extra directory components.
                if (resourceName != null && resourceName.indexOf(File.separatorChar) >= 0) {
                    return;
                }

                // The whole button update is guarded, so any exception is only printed and the
                // broadcast is otherwise dropped.
                try {
                    Button mButton = (Button) newlistView.findViewWithTag(resourceId + "abc");
                    if (mButton != null) {
                        mButton.setBackgroundResource(R.drawable.store_list_button);
                        mButton.setEnabled(true);
                        mButton.setText("安  装");
                        mButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                File fPath;
                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    fPath = new File(CacheHoder.appCache + resourceName + ".apk");

                                } else {
                                    fPath = new File(classOne == 50054 ? Constant.PATH : Constant.PATHPlug, resourceName + ".apk");

                                }
                                String[] args1 = {"chmod", "705", fPath.getAbsolutePath()};
                                CommTool.exec(args1);
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(fPath), "application/vnd.android.package-archive");
                                context.startActivity(intent);
                            }

                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.baoruan.download.cancel")) {

                // A cancelled download returns its row to the buy state, but only when the
                // resource is still listed in downloadingResource, since its price and URL come
                // from there.
                int cancelId = intent.getIntExtra("cancelId", 0);
                if (CacheHoder.downloadingResource.containsKey(cancelId)) {
                    final Resource resource = CacheHoder.downloadingResource.get(cancelId);
                    try {
                        Button mButton = (Button) newlistView.findViewWithTag(cancelId + "abc");
                        if (mButton != null) {
                            mButton.setEnabled(true);

                            // The price string "0.00" marks a free resource; any other value is
                            // shown with a currency sign, for example "￥ 2.50".
                            if (resource.price.equals("0.00")) {
                                mButton.setBackgroundResource(R.drawable.store_list_button);
                                mButton.setText("免  费");
                            } else {
                                mButton.setBackgroundResource(R.drawable.store_list_button);
                                mButton.setText("￥ " + resource.price);
                            }

                            mButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener removes its own SoftDownload from
                                    // currentDownloads on completion, so the global list holds
                                    // only running downloads.
                                    SoftDownloadListener listener = new NotifyDownloadListener(context, resource.resourceName, resource.resourceId, resource) {
                                        @Override
                                        public void onComplete(Intent intent) {
                                            super.onComplete(intent);
                                            CacheHoder.currentDownloads.remove(getSoftDownload());
                                        }
                                    };
                                    // The download is registered in currentDownloads, downloadId
                                    // and downloadingResource before its thread starts, so a later
                                    // cancel broadcast can find it by resource id.
                                    SoftDownload softDownload = new SoftDownload(listener, resource.downloadUrl + CacheHoder.startIdFomart, resource.resourceName, resource.resourceId, resource.classOne, true);
                                    CacheHoder.currentDownloads.add(softDownload);
                                    CacheHoder.downloadId.put(resource.resourceId, softDownload);
                                    CacheHoder.downloadingResource.put(resource.resourceId, resource);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, otherwise the window feature
        // cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_search);
        newlistView = (MyListView) findViewById(R.id.ListnewTheme);

        contentText = (EditText) findViewById(R.id.search_content);
        firstLoading = (LinearLayout) findViewById(R.id.loading);
        firstLoading.setVisibility(View.GONE);
        new_empty = (TextView) findViewById(R.id.new_empty);
        // Package broadcasts carry a package: URI and only match a filter that declares that
        // scheme. The download broadcasts carry no data and would not match such a filter, so they
        // get a second filter on the same receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addDataScheme("package");
        IntentFilter DownFilter = new IntentFilter();
        DownFilter.addAction("com.baoruan.download");
        DownFilter.addAction("com.baoruan.download.cancel");

        uBroadcast = new updateBroadcast();
        registerReceiver(uBroadcast, intentFilter);
        registerReceiver(uBroadcast, DownFilter); // 注册

        pm = this.getPackageManager();
        handler = new GetHomeTimeLineHandler();

        search_button = (Button) findViewById(R.id.search_button);
        search_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.showInternet(Theme_Resource_search.this);
                content = contentText.getText().toString();
                // An empty query does nothing. A new query clears the old results and refreshes
                // the adapter at once, so stale rows disappear before the new page arrives.
                if (!content.equals("")) {
                    if (!isLoadding) {
                        firstLoading.setVisibility(View.VISIBLE);
                        mainResource.clear();
                        if (new_plugAdapter != null) {
                            new_plugAdapter.notifyDataSetChanged();
                        }
                        currentPage = 1;
                        isLoadding = true;

                        new Thread(new Runnable() {
                            public void run() {
                                Message msg = handler.obtainMessage();
                                // Page size is fixed at 15; content is read from the field that
                                // was captured at click time, and the scroll loader reuses it for
                                // later pages of the same query.
                                String result = PhoneClient.search(null, Constant.mType, Constant.mPhoneType, currentPage, 15, classOne, content);
                                currentPage++;

                                Log.d("naif", "result =" + result);
                                Gson gson = new Gson();
                                ResourceList jb;
                                try {
                                    // Gson returns null for a null result, so a failed call takes
                                    // the arg1 = 0 branch with no obj; an exception such as a
                                    // missing list sends obj null as well.
                                    jb = gson.fromJson(result, ResourceList.class);
                                    if (jb != null) {
                                        List<Resource> got = new ArrayList<Resource>();
                                        for (int i = 0; i < jb.list.size(); i++) {
                                            Log.d("lipp", "jb.list.get(i).url=" + jb.list.get(i).iconUrl);
                                            got.add(jb.list.get(i));
                                        }
                                        msg.obj = got;

                                        msg.arg1 = 1;
                                        // init_jieshou becomes 2 only after the first successful
                                        // parse, and the handler builds or refreshes the adapter
                                        // only once it is 2.
                                        init_jieshou = 2;

                                    } else {
                                        msg.arg1 = 0;
                                    }

                                    Log.d("nimei", "nimeimei2");

                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    msg.obj = null;
                                    msg.arg1 = 0;
                                    handler.sendMessage(msg);
                                }

                            }
                        }).start();


                    }
                }
            }
        });

        newlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView newSearchTimeList, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("naif", "mainResource.size()=" + mainResource.size());
                if (!isLoadding) {

                    // load the next page when the list nears its end
                    if ((newSearchTimeList.getLastVisiblePosition() == (mainResource.size() - 3))) {
                        isLoadding = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String result = PhoneClient.search(null, Constant.mType, Constant.mPhoneType, currentPage, 15, classOne, content);
                                currentPage++;
                                Message msg = handler.obtainMessage();
                                // A null result still sends a message, with no obj, so the handler
                                // clears isLoadding and a later scroll can retry.
                                if (result != null) {
                                    Log.d("naif", "result =" + result);
                                    try {
                                        Gson gson = new Gson();
                                        ResourceList jb = gson.fromJson(result, ResourceList.class);
                                        if (jb != null) {
                                            List<Resource> got = new ArrayList<Resource>();
                                            for (int i = 0; i < jb.list.size(); i++) {
                                                got.add(jb.list.get(i));
                                            }
                                            msg.obj = got;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    msg.arg1 = 1;
                                }
                                handler.sendMessage(msg);// 能不能不刷新所有的？
                            }

                        }).start();
                    }
                }
            }

        });


        newlistView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("naifi", "resultdrge =");
                Log.d("kaokao", "position=" + position);
                // The chosen id is passed through the shared CacheHoder field rather than as an
                // intent extra.
                CacheHoder.cacheResourceId = mainResource.get(position).resourceId;
                Intent intent = new Intent(Theme_Resource_search.this,
                        ResourceDetail.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("xi", "theme destroy");
        mainResource.clear();
        // One call removes both filters that were registered for uBroadcast in onCreate.
        unregisterReceiver(uBroadcast);
    }

    /**
     * Static, so these sets are shared by every instance of this screen and outlive it.
     */
    public static Set<String> insTheme = new HashSet<String>();
    public static Set<String> insPlugin = new HashSet<String>();

    /**
     * Created on the main thread in onCreate, so handleMessage runs there and can touch the list
     * views directly.
     */
    class GetHomeTimeLineHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;

            Log.d("tt", "init_down=" + init_down);
            Log.d("tt", "init_jieshou=" + init_jieshou);
            // Results are appended before the adapter check, so rows from every page build up in
            // mainResource in arrival order.
            if (msg.obj != null) {
                mainResource.addAll((List<Resource>) msg.obj);
            }
            if (init_jieshou == 2) {

                Log.d("nimei", "nimeimei3");
                // The adapter is made on the first response, with the list view and the shared
                // WorkerPool passed to it, and later responses only notify it. The empty view is
                // attached at that point, so it cannot show before the first search completes.
                if (newlistView.getAdapter() == null) {
                    Log.d("hhh", "bibi");
                    new_plugAdapter = new SearchNewPlugAdapter(Theme_Resource_search.this, mainResource, 1);
                    new_plugAdapter.setListView(newlistView);
                    WorkerPool pool = WorkerPool.getInstance();
                    new_plugAdapter.setWorkerPool(pool);
                    newlistView.setAdapter(new_plugAdapter);
                    firstLoading.setVisibility(View.GONE);

                    newlistView.setEmptyView(new_empty); // shows whenever a search finds nothing
                } else {
                    new_plugAdapter.notifyDataSetChanged();
                }
            }
            // This reset always runs, whether the request succeeded or failed, so a failed request
            // never blocks later searches or paging.
            isLoadding = false;
            firstLoading.setVisibility(View.GONE);

        }
    }


}
