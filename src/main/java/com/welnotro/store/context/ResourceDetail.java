/*
 * Shows the detail page for one store resource and drives its download, purchase and install
 * button. onCreate binds the views and registers updateBroadcast. It then starts a background
 * thread that works out the stat id, fetches the detail JSON and posts the result to handler, with
 * arg1 1 for success and 2 for failure. On code 1, handleMessage fills the views and picks the
 * operate button's state from the static CacheHoder collections. It then starts a second thread
 * that loads comments and posts code 4. Downloads are SoftDownload runnables run on plain threads
 * and registered in CacheHoder. Broadcasts are matched to this page by comparing their resource id
 * with the id stored as operate's tag.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.store.Utile.CountLineTextView;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.AsyncImageLoader;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.CallBackImpl;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Comment;
import com.welnotro.store.model.CommentList;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.model.StartID;
import com.welnotro.store.model.isPay;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源的下载详细页面
 */
public class ResourceDetail extends Activity implements CommentPopwindow.CommentListenr {
    /**
     * Shared by loadImage for both the icon and every preview thumbnail.
     */
    public AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    //公共配置文件
    public static final String LAUNCHER_PROFILE = "launcher_profile";
    /**
     * True while the intro is expanded to 1000 lines; moreIntro's click listener flips it between
     * that and 6 lines.
     */
    public boolean moreContent = false;

    /**
     * Set by CountLineImp from the description's line count; a count of 6 or fewer hides the
     * moreIntro toggle.
     */
    public int introLine;

    /**
     * Filled by the type 2 branch of CountLineImp; 6 or fewer lines hides updateMore.
     */
    public int updateLine;

    /**
     * Rebuilt on every suggest_theme click; it reports a posted comment back through
     * commentSuccess, with this activity as its listener.
     */
    CommentPopwindow commentPopwindow;
    /**
     * Editor of sp; the loading thread uses it to store a stat id fetched from the server so later
     * openings skip that request.
     */
    SharedPreferences.Editor editor;
    ImageView suggest_theme;
    ImageView share_theme;
    LinearLayout suggest_list;
    Button more_sugggest;
    /**
     * Tracked beside moreContent for the update section; onCount only reads updateMore for this
     * section, and this flag is not touched by the shown code.
     */
    public boolean moreUpContent = false;
    /**
     * Appended to by the comment-loading threads and read by handler's code 4 branch;
     * commentSuccess clears it before refetching so entries are not shown twice.
     */
    public ArrayList<Comment> comments = new ArrayList<Comment>();
    /**
     * Registered in onCreate for both the package filter and the download filter; onDestroy
     * unregisters it.
     */
    public updateBroadcast uBroadcast;
    /**
     * Download control panel holding the progress bar and the stop and cancel buttons; it takes
     * operate's place while a download runs.
     */
    RelativeLayout opition;
    /**
     * Its background shows the action a press will take: the continue image while the download is
     * paused and the stop image while it runs.
     */
    Button download_stop;
    Button download_cancel;
    TextView resource_title;
    /**
     * Never assigned in the shown code; download notifications are cancelled through
     * notificationManager by resource id.
     */
    Notification notification;
    ProgressBar progress;
    NotificationManager notificationManager;
    /**
     * Error panel with the retry button, shown by handler code 2 when the detail fetch fails.
     */
    LinearLayout new_false;
    Button new_reflash;
    /**
     * The resource's description; it reports its line count to CountLineImp so the moreIntro
     * toggle can be hidden for short text.
     */
    private CountLineTextView description;
    // 更多更新条目的按钮
    public ImageView moreup;
    // 更多介绍的按钮
    public ImageView more;
    
    /**
     * The launcher_profile preferences; their "StartID" entry caches the stat id that is appended
     * to every download URL.
     */
    SharedPreferences sp;

    // 更多介绍的layout
    public LinearLayout moreIntro, updateMore;
    //contenview 为主区域
    private RelativeLayout receiveView;
    //loadingview为加载界面
    private LinearLayout loadingView;
    /**
     * The resource icon; the preview thumbnails are separate views added to preview.
     */
    private ImageView image;
    private TextView plugName, plugSize;
    private RatingBar star;
    /**
     * Main action button (free, price, install, installed); its tag becomes the resource id once
     * the detail is shown, and the receiver relies on that.
     */
    private Button operate;
    /**
     * Horizontal container the preview thumbnails are added to; each one opens ImagePreview.
     */
    private LinearLayout preview;
    private TextView vesion, updateTime;

    /**
     * Null until a loading thread parses the detail JSON; every click listener and broadcast
     * branch that reads it assumes message code 1 has already been handled.
     */
    private Resource mResource;

    /**
     * Created on the thread that runs onCreate, so handleMessage runs on the UI thread. Codes in
     * arg1: 1 detail ready, 2 detail fetch failed, 3 comment fetch returned null (no branch
     * handles it), 4 comments added to the list.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Background threads only set arg1, so this single value selects the branch.
            final int x = msg.arg1;
            // Reached only after a loading thread has set mResource, which is what makes the
            // dereferences below possible.
            if (x == 1) {
                loadingView.setVisibility(View.GONE);
                receiveView.setVisibility(View.VISIBLE);
                loadImage(mResource.iconUrl, image);
                plugName.setText(mResource.resourceName);
                updateTime.setText("更新日期: " + mResource.updateAt);
                // fileSize is a count of kilobytes held as a string. For example, "800" shows
                // "(800KB)", while "1500" becomes 1500/1024 = 1.4648… and shows "(1.46MB)". A
                // value that is not a number makes parseInt throw here.
                if (Integer.parseInt(mResource.fileSize) < 1024) {
                    plugSize.setText("(" + mResource.fileSize + "KB)");
                } else {
                    float c = Integer.parseInt(mResource.fileSize) / 1024.0f;
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    // Limits the output to at most two decimals, so 2560 KB shows "2.5MB" rather
                    // than "2.50MB".
                    numberFormat.setMaximumFractionDigits(2);
                    plugSize.setText("(" + numberFormat.format(c) + "MB)");
                }
                share_theme.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Plain-text share sheet whose subject is the resource name; the body text
                        // embeds the name and the resource id.
                        Intent intentshare = new Intent(android.content.Intent.ACTION_SEND);
                        intentshare.setType("text/plain");
                        intentshare.putExtra(Intent.EXTRA_SUBJECT, mResource.resourceName);
                        // classOne 50054 selects the first wording of the share text; every other
                        // class gets the second.
                        if (mResource.classOne==50054) {
                            intentshare.putExtra(Intent.EXTRA_TEXT, "我刚刚下载安装了" + mResource.resourceName + "样例主题，很不错哟，推荐给大家！地址http://wap.store.example/store/zhuti/down/id/"+mResource.resourceId+"/mid/13204");
						} else {
							intentshare.putExtra(Intent.EXTRA_TEXT, "我刚刚在样例网下载安装了" + mResource.resourceName + "，很不错哟，推荐给大家！地址http://wap.store.example/store/zhuti/down/id/"+mResource.resourceId+"/mid/13204");
						}

                        // createChooser forces the app picker even if the user has chosen a
                        // default for ACTION_SEND.
                        startActivity(Intent.createChooser(intentshare, "选择分享方式"));

                    }
                });
                star.setRating(mResource.star);
                // 更多介绍按钮的显示控制
                CountLineImp countLineImp = new CountLineImp();
                // Type 1 routes the line count to the intro branch of CountLineImp, which hides
                // moreIntro for short descriptions.
                description.setCountListener(countLineImp, 1);

                description.setText(mResource.description);
                // The tag is the resource id that updateBroadcast compares against incoming ids;
                // the receiver's instanceof checks exist because the tag is unset until this line
                // runs.
                operate.setTag(mResource.resourceId);
                // CacheHoder is static, so a download started from an earlier visit is still found
                // here. Its stop flag picks the icon: paused shows continue, running shows stop.
                if (CacheHoder.downloadId.containsKey(mResource.resourceId)) {

                    if (CacheHoder.downloadId.get(mResource.resourceId).stop) {
                        Log.d("huhu","downid55=  "+mResource.resourceId+"       继续下载");
                        download_stop.setBackgroundResource(R.drawable.download_continue);
                    } else {
                        Log.d("huhu","downid55=     "+mResource.resourceId+"         暂停下载");
                        download_stop.setBackgroundResource(R.drawable.download_stop);
                    }
                }
                // The states are checked in order: installed first, then downloaded but neither
                // installed nor downloading, then downloading, then not yet obtained.
                if (CacheHoder.AllinstallRes.contains(mResource.packageName)) {
                    Log.d("xu","yianzhuan=");
                    operate.setBackgroundResource(R.drawable.store_list_button_disable);
                    operate.setText("已安装");
                    operate.setEnabled(false);
                }else if (CacheHoder.Alldownloaded.contains(mResource.resourceName)&&!CacheHoder.AllinstallRes.contains(mResource.packageName)
                        &&!CacheHoder.downloadId.containsKey(new Integer(mResource.resourceId))) {
                	 // The finished file is present, so the button becomes an install action
                	 // instead of a download.
                	 operate.setEnabled(true);
                	 operate.setText("安  装");
                	 
                	 operate.setOnClickListener(new Button.OnClickListener() {

     					@Override
     					public void onClick(View v) {
     						// The file location matches where SoftDownload is given to save it.
     						// Without mounted external storage it is appCache + name + ".apk".
     						// Otherwise it is Constant.PATH for classOne 50054 and
     						// Constant.PATHPlug for anything else.
     						File f;
     						if (!Environment.getExternalStorageState().equals(
     								Environment.MEDIA_MOUNTED)) {
     							f = new File(CacheHoder.appCache + mResource.resourceName
     									+ ".apk");
     						} else {
     							if (mResource.classOne == 50054) {
     								f = new File(Constant.PATH, mResource.resourceName
     										+ ".apk");
     							} else {
     								f = new File(Constant.PATHPlug,
     										mResource.resourceName + ".apk");
     							}
     						}
     						// The argument array asks chmod for mode 705, which gives other users
     						// read and execute access to the apk so the package installer can open
     						// it.
     						String[] args1 = { "chmod", "705", f.getAbsolutePath() };
     						CommTool.exec(args1);
     						Intent intent = new Intent();
     						// NEW_TASK lets the installer open as its own task.
     						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     						intent.setAction(Intent.ACTION_VIEW);
     						intent.setDataAndType(Uri.fromFile(f),
     								"application/vnd.android.package-archive");
     						startActivity(intent);
     					}
     				});
                	 
				} else if (CacheHoder.downloadId.containsKey(new Integer(
                        mResource.resourceId))) {
                    // Download in progress: the click listeners are still attached, but operate is
                    // hidden further down and the control panel shows instead.
                    operate.setEnabled(true);
                    // The price is compared as the exact string "0.00"; any other spelling of zero
                    // takes the paid path.
                    if (mResource.price.equals("0.00")) {

                        operate.setText("免  费");
                        operate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Swaps the button for the control panel before starting, so stop
                                // and cancel are available at once.
                                v.setVisibility(View.GONE);
                                opition.setVisibility(View.VISIBLE);
                                // The onComplete override only drops the download from
                                // currentDownloads; its downloadId and downloadingResource entries
                                // stay.
                                SoftDownloadListener listener = new NotifyDownloadListener(
                                        ResourceDetail.this, mResource.resourceName,
                                        mResource.resourceId, mResource) {

                                    @Override
                                    public void onComplete(Intent i) {
                                        super.onComplete(i);

                                        CacheHoder.currentDownloads
                                                .remove(getSoftDownload());
                                    }
                                };
                                // The URL is downloadUrl followed by startIdFomart; for a stat id
                                // of 57 that appends "/statId/57".
                                SoftDownload softDownload = new SoftDownload(listener,
                                        mResource.downloadUrl + CacheHoder.startIdFomart,
                                        mResource.resourceName, mResource.resourceId,
                                        mResource.classOne, true);
                                // The SoftDownload is registered in all three CacheHoder maps
                                // before its thread starts, so the stop and cancel buttons, the
                                // receiver and a reopened page can find it.
                                CacheHoder.currentDownloads.add(softDownload);
                                CacheHoder.downloadId.put(mResource.resourceId,
                                        softDownload);
                                CacheHoder.downloadingResource
                                        .put(mResource.resourceId, mResource);
                                new Thread(softDownload).start();

                            }

                        });
                    } else {
                        operate.setText("￥ " + mResource.price);
                        operate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                // Buying requires a login: Constant.UID, Constant.session and
                                // Constant.uid must all be non-null, or only a toast is shown.
                                if (Constant.UID==null || Constant.session==null||Constant.uid==null) {							
									Toast.makeText(ResourceDetail.this, "请先登录", Toast.LENGTH_LONG).show();
								} else {
                                Context context = ResourceDetail.this;
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context);
                                builder.setMessage("当前价格：￥ " + mResource.price);
                                builder.setTitle("是否");
                                builder.setPositiveButton("购买",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                // The dialog closes first. The isBuy and buyTheme
                                                // requests then run inside this click callback, on
                                                // the UI thread.
                                                dialog.dismiss();
                                                try {
               		  						        // isBuy returns a JSON answer that Gson maps onto
               		  						        // isPay; an ispay value of "T" means this user
               		  						        // already owns the resource.
               		  						        String isPayString =PhoneClient.isBuy(mResource.resourceId, Constant.uid);
               		  						        Log.d("kaoy", (isPayString));
												    Gson gson =new Gson();
												    isPay is = null;
												try {
													is =gson.fromJson((isPayString),isPay.class);
												} catch (Exception e) {
												}
               		  						     // Already paid: the download starts straight away
               		  						     // without charging again.
               		  						     if (is.getIspay().equals("T")) {
					   							    	SoftDownloadListener listener = new NotifyDownloadListener(
					   							    			ResourceDetail.this, mResource.resourceName,
					   							    			mResource.resourceId, mResource) {

                                                                @Override
                                                                public void onComplete(Intent i) {
                                                                    super.onComplete(i);

                                                                    CacheHoder.currentDownloads
                                                                            .remove(getSoftDownload());
                                                                }
                                                            };
                                                            SoftDownload softDownload = new SoftDownload(listener,
                                                                    mResource.downloadUrl + CacheHoder.startIdFomart,
                                                                    mResource.resourceName, mResource.resourceId,
                                                                    mResource.classOne, true);
                                                            CacheHoder.currentDownloads.add(softDownload);
                                                            CacheHoder.downloadId.put(mResource.resourceId,
                                                                    softDownload);
                                                            CacheHoder.downloadingResource
                                                                    .put(mResource.resourceId, mResource);
                                                            // The button stays visible but is disabled and
                                                            // labelled 下载中, unlike the free path, which hides it
                                                            // behind the control panel.
                                                            v.setEnabled(false);
                                                            ((Button)v).setText("下载中");
                                                            new Thread(softDownload).start();
               		  						        } else {
               		  						        	// Not yet paid: buyTheme sends the price and
               		  						        	// resource id and returns a result code as a string.
               		  						        	String resultString  = LoadUrl.buyTheme(mResource.price,mResource.resourceId);
               		  						        	Log.d("bbj", resultString);
               		  						        	// Codes 1002, 1005 and 1000 each show their own
               		  						        	// error toast, "1" starts the download, and any
               		  						        	// other code does nothing.
               		  						        	if (resultString.equals("1002")) {
               											Toast.makeText(ResourceDetail.this, "用户不存在", Toast.LENGTH_LONG).show();
               										} else if (resultString.equals("1005")) {
               											Toast.makeText(ResourceDetail.this, "账户余额不足", Toast.LENGTH_LONG).show();
               										} else if (resultString.equals("1000")) {
               											Toast.makeText(ResourceDetail.this, "支付失败", Toast.LENGTH_LONG).show();
               										} else if(resultString.equals("1")){
	               		  						        	// A successful purchase starts the same download as
	               		  						        	// the already-paid branch, but the button stays
	               		  						        	// enabled and keeps its price label.
	               		  						        	SoftDownloadListener listener = new NotifyDownloadListener(
	               		  						        			ResourceDetail.this, mResource.resourceName,
	                                                                    mResource.resourceId, mResource) {
	
	                                                                @Override
	                                                                public void onComplete(Intent i) {
	                                                                    super.onComplete(i);
	
	                                                                    CacheHoder.currentDownloads
	                                                                            .remove(getSoftDownload());
	                                                                }
	                                                            };
	                                                            SoftDownload softDownload = new SoftDownload(listener,
	                                                                    mResource.downloadUrl + CacheHoder.startIdFomart,
	                                                                    mResource.resourceName, mResource.resourceId,
	                                                                    mResource.classOne, true);
	                                                            CacheHoder.currentDownloads.add(softDownload);
	                                                            CacheHoder.downloadId.put(mResource.resourceId,
	                                                            		softDownload);
	                                                            CacheHoder.downloadingResource
	                                                                    .put(mResource.resourceId, mResource);
	                                                            
	                                                            new Thread(softDownload).start();
               		  						        	}
               		  						        }
            								   } catch (Exception e) {
											        }
                                                
                                            }
                                        });
                                // Cancelling only closes the dialog; nothing is charged or
                                // started.
                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
							}
                            }
                        });
                    }
                    // Because a download is running, the panel replaces the button, and the last
                    // recorded progress is restored from downloaded_progress if there is one.
                    operate.setVisibility(View.GONE);
                    opition.setVisibility(View.VISIBLE);
                    if (CacheHoder.downloaded_progress
                            .containsKey(mResource.resourceId)) {
                        progress.setProgress(CacheHoder.downloaded_progress
                                .get(mResource.resourceId));
                    }
                } else {
                    // Not installed, not downloaded and not downloading: offer a free download or
                    // a purchase.
                    operate.setEnabled(true);
                    if (mResource.price.equals("0.00")) {
                        // 免费的都是free表示
                        operate.setText("免  费");
                        // Same free-download start as the downloading-state handler above.
                        operate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                v.setVisibility(View.GONE);
                                opition.setVisibility(View.VISIBLE);
                                SoftDownloadListener listener = new NotifyDownloadListener(
                                        ResourceDetail.this, mResource.resourceName,
                                        mResource.resourceId, mResource) {

                                    @Override
                                    public void onComplete(Intent i) {
                                        super.onComplete(i);

                                        CacheHoder.currentDownloads
                                                .remove(getSoftDownload());
                                    }
                                };
                                SoftDownload softDownload = new SoftDownload(listener,
                                        mResource.downloadUrl + CacheHoder.startIdFomart,
                                        mResource.resourceName, mResource.resourceId,
                                        mResource.classOne, true);
                                CacheHoder.currentDownloads.add(softDownload);
                                CacheHoder.downloadId.put(mResource.resourceId,
                                        softDownload);
                                CacheHoder.downloadingResource
                                        .put(mResource.resourceId, mResource);
                                new Thread(softDownload).start();
                            }

                        });
                    } else {
                        operate.setText("￥ " + mResource.price);
                        // 付费的都是￥表示
                        operate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                            	// Buying needs all three session fields, as in the branch above.
                            	if (Constant.UID==null || Constant.session==null||Constant.uid==null) {							
									Toast.makeText(ResourceDetail.this, "请先登录", Toast.LENGTH_LONG).show();
								} else {
                                Context context = ResourceDetail.this;
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context);
                                builder.setMessage("当前价格：￥ " + mResource.price);
                                builder.setTitle("是否");
                                builder.setPositiveButton("购买",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                try {
               		  						        String isPayString =PhoneClient.isBuy(mResource.resourceId, Constant.uid);
               		  						        Log.d("kaoy", (isPayString));
												    Gson gson =new Gson();
												    isPay is = null;
												try {
													is =gson.fromJson((isPayString),isPay.class);
												} catch (Exception e) {
												}
               		  						     // "T" means already purchased, so the download
               		  						     // starts without a charge.
               		  						     if (is.getIspay().equals("T")) {
					   							    	SoftDownloadListener listener = new NotifyDownloadListener(
					   							    			ResourceDetail.this, mResource.resourceName,
					   							    			mResource.resourceId, mResource) {

                                                                @Override
                                                                public void onComplete(Intent i) {
                                                                    super.onComplete(i);

                                                                    CacheHoder.currentDownloads
                                                                            .remove(getSoftDownload());
                                                                }
                                                            };
                                                            SoftDownload softDownload = new SoftDownload(listener,
                                                                    mResource.downloadUrl + CacheHoder.startIdFomart,
                                                                    mResource.resourceName, mResource.resourceId,
                                                                    mResource.classOne, true);
                                                            CacheHoder.currentDownloads.add(softDownload);
                                                            CacheHoder.downloadId.put(mResource.resourceId,
                                                                    softDownload);
                                                            CacheHoder.downloadingResource
                                                                    .put(mResource.resourceId, mResource);
                                                            v.setEnabled(false);
                                                            ((Button)v).setText("下载中");
                                                            new Thread(softDownload).start();
               		  						        } else {
               		  						        	// A result of "1" is the only one that starts the
               		  						        	// download; the three known failure codes show
               		  						        	// toasts.
               		  						        	String resultString  = LoadUrl.buyTheme(mResource.price,mResource.resourceId);
               		  						        	Log.d("bbj", resultString);
               		  						        	if (resultString.equals("1002")) {
               											Toast.makeText(ResourceDetail.this, "用户不存在", Toast.LENGTH_LONG).show();
               										} else if (resultString.equals("1005")) {
               											Toast.makeText(ResourceDetail.this, "账户余额不足", Toast.LENGTH_LONG).show();
               										} else if (resultString.equals("1000")) {
               											Toast.makeText(ResourceDetail.this, "支付失败", Toast.LENGTH_LONG).show();
               										} else if(resultString.equals("1")){
	               		  					                SoftDownloadListener listener = new NotifyDownloadListener(
	               		  					                		ResourceDetail.this, mResource.resourceName,
	                                                                    mResource.resourceId, mResource) {
	
	                                                                @Override
	                                                                public void onComplete(Intent i) {
	                                                                    super.onComplete(i);
	
	                                                                    CacheHoder.currentDownloads
	                                                                            .remove(getSoftDownload());
	                                                                }
	                                                            };
	                                                            SoftDownload softDownload = new SoftDownload(listener,
	                                                                    mResource.downloadUrl + CacheHoder.startIdFomart,
	                                                                    mResource.resourceName, mResource.resourceId,
	                                                                    mResource.classOne, true);
	                                                            CacheHoder.currentDownloads.add(softDownload);
	                                                            CacheHoder.downloadId.put(mResource.resourceId,
	                                                                    softDownload);
	                                                            CacheHoder.downloadingResource
	                                                                    .put(mResource.resourceId, mResource);
	                                                            
	                                                            new Thread(softDownload).start();
               		  						        	}
               		  						        }
            								   } catch (Exception e) {
											        }
                                                
                                            }
                                        });
                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
							}
                            }
                        });
                    }

                }
                // 实例图片的加载控制
                float density = Utilities.getDensity(ResourceDetail.this);
                // Thumbnails are built only when smallPic is non-null and non-empty; otherwise
                // preview stays empty.
                if (mResource.smallPic != null
                        && mResource.smallPic.length != 0) {
                    for (int i = 0; i < mResource.smallPic.length; i++) {
                        // y keeps this loop's index for the click listener below.
                        final int y = i;
                        ImageView imageView = new ImageView(ResourceDetail.this);
                        LinearLayout.LayoutParams lp = null;
                        // The size is 85 by 150 density-independent units scaled by the screen
                        // density; at density 2.0 that is 170 by 300 pixels. Weight 1 shares the
                        // row's spare width equally.
                        lp = new LinearLayout.LayoutParams(
                                (int) (85 * density), (int) (150 * density), 1);

                        // The margins are raw pixels and are not scaled by density.
                        lp.leftMargin = 3;
                        lp.rightMargin = 3;
                        imageView.setLayoutParams(lp);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The loading placeholder stays until loadImage delivers the bitmap.
                        imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.theme_loading));
                        loadImage(mResource.smallPic[i], imageView);
                        preview.addView(imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            	// The clicked index and the full-size picture list reach
                            	// ImagePreview through static fields, not intent extras; the index
                            	// is taken to point into multiplePic.
                            	CacheHoder.clickPreview = y;
                            	Log.d("po", "CacheHoder.clickPreview="+CacheHoder.clickPreview);
                            	ImagePreview.tempStrings = mResource.multiplePic;
                            	
                            	Intent intent = new Intent(ResourceDetail.this, ImagePreview.class);
                            	startActivity(intent);
                            	
                            }

                        });
                    }
                }
                suggest_theme.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passing this activity as the listener makes commentSuccess run after a
                        // comment is posted, which reloads the list.
                        commentPopwindow = new CommentPopwindow(
                                ResourceDetail.this, ResourceDetail.this,
                                mResource.resourceId, R.style.MyDialog);
                        commentPopwindow.show();

                    }
                });
                // Comments load only after the detail is shown, because the request needs
                // mResource.resourceId.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        Log.d("koko", "CacheHoder.cacheResourceId="
                                + CacheHoder.cacheResourceId);
                        // Arguments 1 and 3 are passed as given; a null result posts code 3, which
                        // handleMessage ignores.
                        String result = PhoneClient.doGetcomment(mResource.resourceId,
                                1, 3);
                        Log.d("yiju", "result=" + result);
                        if (result == null) {
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                        } else {
                            Gson gson = new Gson();
                            CommentList commentList;
                            try {
                                commentList = gson.fromJson(result,
                                        CommentList.class);
                                // Parsed comments are appended before code 4 is posted, so the
                                // handler sees the full list; a parse failure is only logged and
                                // posts nothing.
                                if (commentList != null) {
                                    for (int i = 0; i < commentList.list.size(); i++) {
                                        comments.add(commentList.list.get(i));
                                    }
                                    msg.arg1 = 4;
                                    handler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

            }
            // 主区域显示结束

            // 无网络
            else if (x == 2) {
                // A failed detail fetch swaps the spinner for the error panel; retry repeats the
                // fetch.
                loadingView.setVisibility(View.GONE);
                new_false.setVisibility(View.VISIBLE);
                new_reflash.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry shows the spinner again and repeats only the detail request,
                        // reusing whatever stat id is already in CacheHoder.
                        loadingView.setVisibility(View.VISIBLE);
                        new_false.setVisibility(View.GONE);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                Log.d("koko", "CacheHoder.cacheResourceId="
                                        + CacheHoder.cacheResourceId);
                                String result = PhoneClient.doPostDetail(
                                        Constant.mType, Constant.mPhoneType,
                                        CacheHoder.cacheResourceId);

                                Log.d("koko", "result=" + result);
                                // A null response posts code 2 again, so the error panel comes
                                // back and retry stays available.
                                if (result == null) {
                                    msg.arg1 = 2;
                                    handler.sendMessage(msg);
                                } else {
                                    Gson gson = new Gson();
                                    ResourceList mResourceList;
                                    try {
                                        mResourceList = gson.fromJson(result,
                                                ResourceList.class);
                                        // The parsed detail is stored both here and in
                                        // CacheHoder.cacheResource before code 1 is posted.
                                        mResource = mResourceList.resourceDetail;
                                        CacheHoder.cacheResource = mResourceList.resourceDetail;
                                        msg.arg1 = 1;
                                        handler.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        msg.arg1 = 2;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                        }).start();

                    }
                });
            } else if (x == 4) {
                // Three or more loaded comments reveal the button that opens the full comment
                // list.
                if (comments.size() >= 3) {
                    more_sugggest.setVisibility(View.VISIBLE);
                }
                // One list_item row is inflated per comment and appended, which is why
                // commentSuccess clears suggest_list before reloading.
                for (int i = 0; i < comments.size(); i++) {
                    View view = LayoutInflater.from(ResourceDetail.this)
                            .inflate(R.layout.list_item, null);
                    Comment c = comments.get(i);
                    TextView user_name = (TextView) view
                            .findViewById(R.id.user_name);
                    TextView time = (TextView) view.findViewById(R.id.time);
                    TextView content = (TextView) view
                            .findViewById(R.id.content);
                    user_name.setText(c.getUserName());
                    time.setText(c.getCreateTime());
                    content.setText(c.getMessage());
                    suggest_list.addView(view);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_preview);
        sp = getLauncherProfile();
        editor = sp.edit();
        suggest_theme = (ImageView) findViewById(R.id.suggest_theme);
        share_theme = (ImageView) findViewById(R.id.share_theme);
        suggest_list = (LinearLayout) findViewById(R.id.suggest_list);
        more_sugggest = (Button) findViewById(R.id.more_sugggest);
        // Opens AllCommentsActivity without extras.
        more_sugggest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResourceDetail.this, AllCommentsActivity.class);
                startActivity(intent);

            }
        });
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        new_false = (LinearLayout) findViewById(R.id.new_false);
        opition = (RelativeLayout) findViewById(R.id.opition);
        download_stop = (Button) findViewById(R.id.download_stop);
        resource_title = (TextView) findViewById(R.id.resource_title);
        download_cancel = (Button) findViewById(R.id.download_cancel);
        progress = (ProgressBar) findViewById(R.id.progress_download);
        
        // The optional "type" extra sets the title for "soft", "game" or "plug"; any other value,
        // or none, leaves the layout's title.
        String type = getIntent().getStringExtra("type");
        if (type!=null) {
			if(type.equals("soft")){
            	resource_title.setText("精品软件");
            }else if(type.equals("game")){
            	resource_title.setText("精品游戏");
            }else if(type.equals("plug")){
            	resource_title.setText("精品插件");
            }
		}
        // Pause and resume toggle; it does nothing unless a SoftDownload is registered for this
        // resource.
        download_stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CacheHoder.downloadId.containsKey(mResource.resourceId)) {
                    // A stop flag of true means paused. Resuming clears it and isFirst, then runs
                    // the same SoftDownload object on a new thread.
                    if (CacheHoder.downloadId.get(mResource.resourceId).stop) {
                        Log.d("huhu","downid55=  "+mResource.resourceId+"       继续下载");
                        download_stop.setBackgroundResource(R.drawable.download_stop);
                        CacheHoder.downloadId.get(mResource.resourceId).stop = false;
                        CacheHoder.downloadId.get(mResource.resourceId).isFirst =false;
                        new Thread(CacheHoder.downloadId.get(mResource.resourceId)).start();
                    } else {
                        Log.d("huhu","downid55=     "+mResource.resourceId+"         暂停下载");
                        // Pausing only sets the flags and swaps the icon; the running thread is
                        // not interrupted here.
                        download_stop.setBackgroundResource(R.drawable.download_continue);
                        CacheHoder.downloadId.get(mResource.resourceId).stop = true;
                        CacheHoder.downloadId.get(mResource.resourceId).isFirst =false;
                    }
                }

            }
        });
        // Cancel resets the progress, brings back operate and hides the panel before the
        // SoftDownload is signalled.
        download_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                progress.setProgress(0);
                operate.setVisibility(View.VISIBLE);
                opition.setVisibility(View.GONE);
                if (CacheHoder.downloadId.containsKey(new Integer(
                        mResource.resourceId))) {
                    // The runnable is flagged to stop and removed from downloadId, so the
                    // downloading state is not chosen the next time this page opens.
                    CacheHoder.downloadId.get(mResource.resourceId).stop = true;
                    CacheHoder.downloadId.remove(mResource.resourceId);
                    // The notification id used here is the resource id itself.
                    notificationManager.cancel(mResource.resourceId);
                }

            }
        });
        new_reflash = (Button) findViewById(R.id.new_reflash);
        Utils.showInternet(ResourceDetail.this);
        Intent i = getIntent();
        // The id is replaced only when the extra is non-zero; a missing extra (0) keeps the last
        // static cacheResourceId, so the previously opened resource is shown.
        if (i.getIntExtra("cacheResourceId", 0) != 0) {
            CacheHoder.cacheResourceId = i.getIntExtra("cacheResourceId", 0);
        }
        // 注册应用程序安装广播
        IntentFilter intentFilter = new IntentFilter();

        // Package add and remove broadcasts carry a "package:" URI, so the filter must declare
        // that data scheme or they never match.
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // The custom download actions carry no data, so this separate filter has no scheme; the
        // same receiver is registered with both filters.
        IntentFilter DownFilter = new IntentFilter();
        DownFilter.addAction("com.baoruan.download");
        DownFilter.addAction("com.baoruan.download.cancel");
        DownFilter.addAction("com.baoruan.download.broadcast");
        DownFilter.addAction("com.baoruan.download.progress");
        uBroadcast = new updateBroadcast();
        registerReceiver(uBroadcast, intentFilter);
        registerReceiver(uBroadcast, DownFilter);
        moreIntro = (LinearLayout) findViewById(R.id.moreIntro);
        receiveView = (RelativeLayout) findViewById(R.id.receive_view);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        updateTime = (TextView) findViewById(R.id.update_time);
        image = (ImageView) findViewById(R.id.image);
        plugName = (TextView) findViewById(R.id.name);
        plugSize = (TextView) findViewById(R.id.size);
        star = (RatingBar) findViewById(R.id.star);
        description = (CountLineTextView) findViewById(R.id.intro);
        preview = (LinearLayout) findViewById(R.id.show);
        operate = (Button) findViewById(R.id.download);
        more = (ImageView) findViewById(R.id.more);
        more.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.content_down));

        // Toggles between 1000 lines, which in practice means the whole text, and the collapsed 6,
        // swapping the arrow image to match.
        moreIntro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!moreContent) {
                    description.setMaxLines(1000);
                    more.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.content_up));
                    moreContent = true;
                } else {
                    description.setMaxLines(6);
                    more.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.content_down));
                    moreContent = false;
                }
            }
        });
        // The main area stays hidden and the loading view shows until code 1 arrives.
        receiveView.setVisibility(View.GONE);

        // The stat id is resolved first so that startIdFomart is ready before any download button
        // can be pressed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                Log.d("koko", "CacheHoder.cacheResourceId="
                        + CacheHoder.cacheResourceId);
                // "20" is both the default and the value that triggers a fetch. A stored "57" is
                // reused and gives startIdFomart "/statId/57".
                if (!sp.getString("StartID", "20").equals("20")) {
                    CacheHoder.StartId = sp.getString("StartID", "20");
                    CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
                }else {
                    try {
                        String result1 = PhoneClient.doGetStartId(ResourceDetail.this, 1);
                        Gson gson1 = new Gson();
                        StartID jb1 = gson1.fromJson(result1, StartID.class);
                        if (jb1 != null) {
                            // Only a status of 0 is accepted; the id is saved to preferences so
                            // later openings take the cached path.
                            if (jb1.getStatus() == 0) {
                                CacheHoder.StartId = jb1.getStatId();
                                CacheHoder.startIdFomart = "/statId/"
                                        + CacheHoder.StartId;
                                editor.putString("StartID", CacheHoder.StartId);
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The detail request uses the static type values and the current cacheResourceId.
                String result = PhoneClient.doPostDetail(Constant.mType, Constant.mPhoneType,
                        CacheHoder.cacheResourceId);
                Log.d("koko", "result=" + result);
                // A null response and a parse failure both post code 2, which shows the error
                // panel.
                if (result == null) {
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                } else {
                    Gson gson = new Gson();
                    ResourceList mResourceList;
                    try {
                        mResourceList = gson.fromJson(result,
                                ResourceList.class);
                        mResource = mResourceList.resourceDetail;
                        CacheHoder.cacheResource = mResourceList.resourceDetail;
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the shared launcher_profile preferences in private mode; onCreate keeps the result in
     * sp.
     */
    public SharedPreferences getLauncherProfile() {
        return getSharedPreferences(LAUNCHER_PROFILE, Activity.MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver calls in onCreate.
        unregisterReceiver(uBroadcast);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receives line counts from CountLineTextView; the type tells which section was measured.
     */
    class CountLineImp implements CountLineTextView.CountListener {

        @Override
        public void onCount(TextView v, int type) {
            // Type 1 is the description, as registered in handleMessage; more than 6 lines keeps
            // the toggle visible.
            if (type == 1) {
                introLine = v.getLineCount();
                Log.d("gygy", "introLine=" + introLine);
                if (introLine <= 6) {
                    moreIntro.setVisibility(View.GONE);
                }
            } else if (type == 2) {
                updateLine = v.getLineCount();
                Log.d("gygy", "updateLine=" + updateLine);
                if (updateLine <= 6) {
                    updateMore.setVisibility(View.GONE);
                }
            }

        }
    }

    // 广播
    class updateBroadcast extends BroadcastReceiver {
        /**
         * Runs on the main thread, so it can change views directly. Each action is matched by
         * exact string comparison.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
        	Log.d("bii", "ii");
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string looks like "package:com.foo"; dropping its first 8 characters
                // ("package:") leaves "com.foo".
                String packageName = intent.getDataString().substring(8);
                // Adding the package to AllinstallRes makes later detail pages take the installed
                // state.
                CacheHoder.AllinstallRes.add(packageName);
                StoreDB db=new StoreDB();
                Log.d("bii", "packageName="+packageName);
                // StoreDB maps the package back to store resources; with no match there is nothing
                // on this page to update.
                List<Resource> list = db.getInstallResources(context, packageName);
                if (list==null||list.size()==0) {
					return;
				}
                for (int i = 0; i < list.size(); i++) {
                	// Records each matching resource in installRes under its resource id.
                	CacheHoder.installRes.put(list.get(i).resourceId, list.get(i));
				}
                if (list != null ) {
                	  for (int i = 0; i < list.size(); i++) {
                		  // 详情未加载时按钮还没有tag
                		  if (operate.getTag() instanceof Integer) {
                			  // Unboxes the tag and compares it numerically with each row's
                			  // resource id; only a match disables the button.
                			  if ((Integer)operate.getTag()==list.get(i).resourceId) {
                				  operate.setBackgroundResource(R.drawable.store_list_button_disable);
                				  operate.setText("已安装");
                				  operate.setEnabled(false);
                			  }
  						}
  					}
				}
            } else if (intent.getAction().equals(
                    Intent.ACTION_PACKAGE_REMOVED)) {
                // The same 8-character "package:" prefix is stripped before the package is dropped
                // from the installed set.
                String packageName = intent.getDataString().substring(8);
                if (CacheHoder.AllinstallRes.contains(packageName)) {
					CacheHoder.AllinstallRes.remove(packageName);
				}
                StoreDB db=new StoreDB();
                Log.d("bii", "packageName="+packageName);
                // Looks up the store resources for the removed package; if there are none, the
                // method returns before touching the view.
                final List<Resource> list = db.getInstallResources(context, packageName);
                if (list==null||list.size()==0) {
					return;
				}
                if (list != null ) {
              	  for (int i = 0; i < list.size(); i++) {
              		  // j keeps the row index for the click listener created inside this loop.
              		  final int j = i;
                		  if (operate.getTag() instanceof Integer) {
                		  // When a matching resource was uninstalled, the button returns to an
                		  // install action for its still-downloaded file.
                		  if ((Integer)operate.getTag()==list.get(i).resourceId) {
                			  operate.setBackgroundResource(R.drawable.store_list_button);
                			  operate.setText("安  装");
                			  operate.setEnabled(true);
                			  operate.setOnClickListener(new Button.OnClickListener() {

                					@Override
                					public void onClick(View v) {
                						File f;
                						if (!Environment.getExternalStorageState().equals(
                								Environment.MEDIA_MOUNTED)) {
                							f = new File(CacheHoder.appCache + list.get(j).resourceName
                									+ ".apk");
                						} else {
                							// The file name comes from the uninstalled row, but
                							// the folder choice follows this page's
                							// mResource.classOne.
                							if (mResource.classOne == 50054) {
                								f = new File(Constant.PATH, list.get(j).resourceName
                										+ ".apk");
                							} else {
                								f = new File(Constant.PATHPlug,
                										list.get(j).resourceName + ".apk");
                							}
                						}
                						String[] args1 = { "chmod", "705", f.getAbsolutePath() };
                						CommTool.exec(args1);
                						Intent intent = new Intent();
                						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                						intent.setAction(Intent.ACTION_VIEW);
                						intent.setDataAndType(Uri.fromFile(f),
                								"application/vnd.android.package-archive");
                						context.startActivity(intent);
                					}
                				});
						}
					}
				}
				}
            } else if (intent.getAction().equals(
                    "com.baoruan.download")) {

                // Download-finished action: it carries the resource id and name of the completed
                // file.
                int resourceId = intent.getIntExtra("resourceId", 0);
                final String resourceName = intent.getStringExtra("resourceName");
                try {

                    // The tag is cast without an instanceof check, so before the detail loads the
                    // null tag makes the comparison throw into the catch below. isPlainFileName
                    // rejects names containing a path separator.
                    if ((Integer)operate.getTag() == resourceId && isPlainFileName(resourceName)) {
                        operate.setVisibility(View.VISIBLE);
                        opition.setVisibility(View.GONE);
                        operate.setBackgroundResource(R.drawable.store_list_button);
                        operate.setEnabled(true);
                        operate.setText("安  装");
                        operate.setOnClickListener(new Button.OnClickListener() {

        					@Override
        					public void onClick(View v) {
        						File f;
        						if (!Environment.getExternalStorageState().equals(
        								Environment.MEDIA_MOUNTED)) {
        							f = new File(CacheHoder.appCache + resourceName
        									+ ".apk");
        						} else {
        							// The folder follows mResource.classOne, matching the install
        							// handler in handleMessage.
        							if (mResource.classOne == 50054) {
        								f = new File(Constant.PATH, resourceName
        										+ ".apk");
        							} else {
        								f = new File(Constant.PATHPlug,
        										resourceName + ".apk");
        							}
        						}
        						String[] args1 = { "chmod", "705", f.getAbsolutePath() };
        						CommTool.exec(args1);
        						Intent intent = new Intent();
        						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        						intent.setAction(Intent.ACTION_VIEW);
        						intent.setDataAndType(Uri.fromFile(f),
        								"application/vnd.android.package-archive");
        						context.startActivity(intent);
        					}
        				});
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            } else if (intent.getAction().equals(
                    "com.baoruan.download.cancel")) {
                // Download-cancel action: its cancelId extra names the resource whose download
                // stopped.
                int cancelId = intent.getIntExtra("cancelId", 0);
                
                Log.d("ppp", "cancelId ="+cancelId);
                // Acts only if the resource is still known in downloadingResource and this page
                // shows the same id.
                if (CacheHoder.downloadingResource.containsKey(cancelId)
                        && operate.getTag() instanceof Integer && (Integer) operate.getTag() == cancelId) {
                    final Resource resource = CacheHoder.downloadingResource.get(cancelId);
                    operate.setVisibility(View.VISIBLE);
                    opition.setVisibility(View.GONE);
                    try {
                        operate.setBackgroundResource(R.drawable.store_list_button);
                        operate.setEnabled(true);
                        // The free-or-paid test uses this page's mResource, while the price label
                        // comes from the cancelled resource's own record.
                        if (mResource.price.equals("0.00")) {
                        	operate.setText("免  费");
						}else {
							 operate.setText("￥ " + resource.price );
						}

                        // A new press starts a fresh download with a new listener and
                        // SoftDownload, registered in the same three maps as before.
                        operate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                
                                operate.setVisibility(View.GONE);
                                opition.setVisibility(View.VISIBLE);
                                SoftDownloadListener listener = new NotifyDownloadListener(
                                        context, resource.resourceName,
                                        resource.resourceId, resource) {

                                    @Override
                                    public void onComplete(Intent i) {
                                        super.onComplete(i);

                                        CacheHoder.currentDownloads
                                                .remove(getSoftDownload());
                                    }
                                };
                                SoftDownload softDownload = new SoftDownload(listener,
                                        resource.downloadUrl + CacheHoder.startIdFomart,
                                        resource.resourceName, resource.resourceId,
                                        mResource.classOne, true);
                                CacheHoder.currentDownloads.add(softDownload);
                                CacheHoder.downloadId.put(resource.resourceId,
                                        softDownload);
                                CacheHoder.downloadingResource
                                        .put(resource.resourceId, resource);
                                new Thread(softDownload).start();

                            }
                        });
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }

            } else if (intent.getAction().equals(
                    "com.baoruan.download.progress")) {
                // The resource id extra is read but not kept; the progress value from extra "i"
                // goes to this page's bar whichever download sent it.
                intent.getIntExtra("resourceId", 0);
                int progress_shuzi = intent.getIntExtra("i", 0);
                progress.setProgress(progress_shuzi);
            }else if(intent.getAction().equals("com.baoruan.download.broadcast")){
                // Download-state action: when complete is false, the stop button's icon is
                // refreshed from the stop flag of the download named by dwnId.
                Boolean isComplete = intent.getBooleanExtra("complete", false);
                Log.d("huhu","isComplete="+isComplete);
                if (!isComplete) {
                    int downid = intent.getExtras().getInt("dwnId");
                    if (CacheHoder.downloadId.get(downid)!=null) {
                        if (CacheHoder.downloadId.get(downid).stop) {
                            Log.d("huhu","downid55=  "+downid+"       继续下载");
                            download_stop.setBackgroundResource(R.drawable.download_stop);
                        } else {
                            download_stop.setBackgroundResource(R.drawable.download_continue);
                        }
                    }
                    }
            }

        }
    }

    /**
     * Checks that the name, with ".apk" appended, has no directory part. "Foo" gives "Foo.apk",
     * which equals its own getName, so it passes. "a/Foo" gives "a/Foo.apk", whose getName is
     * "Foo.apk", so it fails. A null name fails.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return false;
        }
        String fileName = name + ".apk";
        return new File(fileName).getName().equals(fileName);
    }

    /**
     * Sets the image immediately when the loader returns a bitmap at once; otherwise it hands the
     * loader a CallBackImpl built around the target view and the flags 1 and 0.
     */
    public void loadImage(final String Url, final ImageView imageView) {
        CallBackImpl callBackImpl = new CallBackImpl(imageView, this);
        Bitmap cacheImage = asyncImageLoader.loadDrawable(Url, callBackImpl, 1, 0);
        if (cacheImage != null) {
            imageView.setImageBitmap(cacheImage);
        }
    }

    @Override
    public void commentSuccess() {
        // The shown rows and the list are both cleared before refetching, because the code 4
        // branch appends a row for every comment in the list.
        suggest_list.removeAllViews();
        comments.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                Log.d("koko", "CacheHoder.cacheResourceId="
                        + CacheHoder.cacheResourceId);
                // Repeats the comment request made after the detail loads; success posts code 4,
                // which rebuilds suggest_list.
                String result = PhoneClient.doGetcomment(mResource.resourceId, 1, 3);
                Log.d("yiju", "result=" + result);
                if (result == null) {
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                } else {
                    Gson gson = new Gson();
                    CommentList commentList;
                    try {
                        commentList = gson.fromJson(result,
                                CommentList.class);
                        if (commentList != null) {
                            for (int i = 0; i < commentList.list.size(); i++) {
                                comments.add(commentList.list.get(i));
                            }
                            msg.arg1 = 4;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

}
