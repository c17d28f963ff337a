/*
 * Shows a daily recommendation panel: a top ad text and a middle news block, both restored from
 * SharedPreferences when the view is inflated and refreshed from two network requests on a
 * background thread. The refresh button, the expired-data dialog and a broadcast all start
 * update_Badver, which runs only while the shared flag is true; the flag stays false while a
 * refresh runs. The worker thread parses the replies into adEntityCount and list_sina and copies
 * the first news item into mid_texts. It then posts numbered messages to Handler_img, which trims
 * the texts, updates the views, saves them and switches the button icon. A 40-second timer posts
 * message 6 to reset the flag if a refresh never finishes.
 */
package com.welnotro.appwidgets;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.net.NetWorldStateReceice;
import com.welnotro.launcher.net.RequestHttp;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.model.AdverList;
import com.welnotro.store.model.Sina;
import com.welnotro.store.parseJson.PhoneClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DayAdver extends LinearLayout implements View.OnClickListener {

	ImgageDownService_Adver mImgageDownService;
	private ImageView IView_bdetails_img3;
	private LinearLayout Layout_bdetails_img1;
	private LinearLayout Layout_bdetails_img2;
	public dayBroadcast day_broadcast;
	private TextView Text_img1;
	private TextView Text_img2_date;
	private TextView Text_img2_title;
	private TextView Text_img2_day;
	/**
	 * Created with no Looper argument in onFinishInflate, so it binds to the looper of the thread
	 * that inflates the view; worker and timer threads post to it so their view updates run on
	 * that thread.
	 */
	private Handler_img handler;
	private ImageButton BTN_btitle_refresh;
	private SharedPreferences sharedata;
	/**
	 * top_date, mid_date, mid_day and mid_title are assigned only by handler case 1; the
	 * same-named locals in onFinishInflate do not set these fields.
	 */
	private String top_date;
	private String day_top_str;
	private String mid_date;
	private String mid_day;
	private String mid_title;
	/**
	 * Request bodies for the ad call; update_Badver always sends index 0, which initEntity adds.
	 */
	private ArrayList<JSONObject> adJsonCount;
	/**
	 * Slot 0 holds the latest parsed AdverList; once filled it is replaced rather than appended
	 * to, so refreshes do not grow the list.
	 */
	private ArrayList<AdverList> adEntityCount;
	private Context context;
	private List<Sina> list_sina;
	private String DAYADVER = "LAUNCHER_DAYADVER";
	/**
	 * Index 0 holds the publish time, 1 the title and 2 the content of the first news item; seeded
	 * from saved text so a refresh with no news data keeps them.
	 */
	private String mid_texts[] = { " ", " ", " " };
	/**
	 * True when idle and false while a refresh runs; the UI thread, the worker thread and the
	 * timer thread all read and write it.
	 */
	boolean flag = true;
	private DayAdver layout;
	//sd卡路径	
	private String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/launcher_adver/";
	NetWorldStateReceice nStateReceice;
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Only stores the context; child views do not exist yet, so they are looked up in
	 * onFinishInflate.
	 */
	public DayAdver(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Must finish before any click or broadcast is handled, because it creates the lists, the
	 * handler and the request body that onClick and update_Badver read.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sharedata = context.getApplicationContext()
				.getSharedPreferences(DAYADVER, Context.MODE_PRIVATE);
		// 读取上次保存的内容，没有则使用默认文字
		String top_date=sharedata.getString("top_date", "开心一刻，每天为您带来欢乐！");
		String mid_title=sharedata.getString("mid_title", "每日资讯");
		String mid_date=sharedata.getString("mid_date", "国内外新闻早知道！");
		String mid_day=sharedata.getString("mid_day", "      ");
		
		
		mid_texts[0]=mid_title;
		mid_texts[1]=mid_date;
		mid_texts[2]=mid_day;
		day_top_str=top_date;
		this.Layout_bdetails_img1 = ((LinearLayout) findViewById(R.id.bdetails_img1));
		this.Layout_bdetails_img2 = ((LinearLayout) findViewById(R.id.bdetails_img2));
		//每日推荐布局
		layout=(DayAdver)findViewById(R.id.dayddver_widget_layout);
		layout.setBackgroundResource(R.drawable.dayadver_bg);
		
		this.Layout_bdetails_img1.setOnClickListener(this);
		this.Layout_bdetails_img2.setOnClickListener(this);

		this.Text_img1 = ((TextView) findViewById(R.id.bdetails_img1_text));
		this.Text_img2_date = ((TextView) findViewById(R.id.bdetails_img2_text));
		this.Text_img2_title = ((TextView) findViewById(R.id.bdetails_img2_title));
		this.Text_img2_day = ((TextView) findViewById(R.id.bdetails_img2_day));

		this.Text_img1.setText(top_date);
		this.Text_img2_title.setText(mid_title);
		this.Text_img2_date.setText(mid_date);
		this.Text_img2_day.setText(mid_day);

		this.BTN_btitle_refresh = ((ImageButton) findViewById(R.id.day_title_refresh));// 刷新按钮
		this.BTN_btitle_refresh.setOnClickListener(this);

		this.adJsonCount = new ArrayList();
		this.adEntityCount = new ArrayList();

		list_sina = new ArrayList();
		this.mImgageDownService = new ImgageDownService_Adver();
		this.handler = new Handler_img();

		// Adds the index 0 request body that update_Badver reads.
		initEntity();

	}

	/**
	 * Both receivers are registered again on each attach; onDetachedFromWindow unregisters the
	 * same instances, so attach and detach must stay paired.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.day_broadcast = new dayBroadcast();
		IntentFilter dayFilter = new IntentFilter();
		dayFilter.addAction("com.welnotro.launcher.action.UpdateVesion");
		this.context.registerReceiver(this.day_broadcast, dayFilter);
		
	    nStateReceice=new NetWorldStateReceice();
		IntentFilter iFilter=new IntentFilter();
		iFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
		context.registerReceiver(nStateReceice, iFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both receivers are created only in onAttachedToWindow, so these checks skip
		// unregistering only when that method never ran.
		if (nStateReceice != null) {
			context.unregisterReceiver(nStateReceice);
		}
		if (day_broadcast != null) {
			this.context.unregisterReceiver(this.day_broadcast);
		}
	}

	// 以一定格式的字符串为参数，返回以特定分隔符分隔的数据组
	public String[] strToArray(String str) {
		// StringTokenizer skips empty tokens, so "a&&b" gives ["a", "b"] and an empty string gives
		// an empty array.
		StringTokenizer st = new StringTokenizer(str, "&");
		String[] strArray = new String[st.countTokens()];
		int i = 0;
		// countTokens counts only the tokens still left, so the total is read here, before the
		// loop consumes any.
		int strLeng = st.countTokens();

		for (i = 0; i < strLeng; i++) {
			strArray[i] = st.nextToken();
		}
		return strArray;
	}

	// 发送GET请求，失败时返回null
	public static String doGet(String url) {
		Log.d("DayAdver", "请求数据的方法url=" + url);
		HttpGet mHttpGet = new HttpGet(url);
		HttpClient mHttpClient = new DefaultHttpClient();
		String result = null;
		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
				result = PhoneClient.parseStringFromEntity(mHttpResponse.getEntity());
			}
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab"; any read error is swallowed and
	 * gives null. The stream is decoded with the platform default charset.
	 */
	public static String parseStringFromEntity(HttpEntity mHttpEntity) {
		InputStream mInputStream;
		String result = null;
		try {
			mInputStream = mHttpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Builds the one request body for the top ad slot: a single 400x210 entry at position top.
	 */
	public void initEntity() {
		JSONObject jObject1;
		try {
			jObject1 = new JSONObject();
			jObject1.put("sessionid", "");
			jObject1.put("name", "adver");
			jObject1.put("size", "400x210");
			jObject1.put("pos", "top");
			jObject1.put("count", "1");
			adJsonCount.add(jObject1);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each card opens the first entry of its cached data in a browser; when nothing has been
	 * fetched yet it offers a refresh through showDialog.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bdetails_img1:
			if (this.adEntityCount.size() > 0) {
				if (this.adEntityCount != null) {
					if (this.adEntityCount.size() > 0
							&& this.adEntityCount.get(0).getAdver_list().get(0).getLink() != null) {
						Uri uri = Uri.parse(this.adEntityCount.get(0).getAdver_list().get(0).getLink());
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						this.context.startActivity(intent);
					}
				} else {
					Uri uri = Uri.parse("http://www.vendor.example/");
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					this.context.startActivity(intent);
				}
			} else {
				showDialog();
			}
			break;
		case R.id.bdetails_img2:
			if (this.list_sina.size() > 0) {
				if (this.list_sina != null && this.list_sina.get(0).getData() != null) {
					if (this.list_sina.get(0).getData().get(0).getUrl() != null) {
						Uri uri = Uri.parse(this.list_sina.get(0).getData().get(0).getUrl());
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						this.context.startActivity(intent);
					}
				} else {
					Uri uri = Uri.parse("http://www.vendor.example/");
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					this.context.startActivity(intent);
				}
			} else {
				showDialog();
			}
			break;
		// Checks the second AdverList's small picture but opens that entry's link; the second slot
		// is filled only if something other than update_Badver adds to the list.
		case R.id.bdetails_img3:
			if (this.adEntityCount.size() > 0) {
				if (this.adEntityCount != null) {
					if (this.adEntityCount.size() > 1
							&& this.adEntityCount.get(1).getAdver_list().get(0).getSmall_pic() != null) {
						Uri uri = Uri.parse(this.adEntityCount.get(1).getAdver_list().get(0).getLink());
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						this.context.startActivity(intent);
					}
				} else {
					Uri uri = Uri.parse("http://www.vendor.example/");
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					this.context.startActivity(intent);
				}
			} else {
				showDialog();
			}
			break;

		// The flag gate lets only one refresh start at a time. When offline it posts message 3 to
		// restore the refresh icon and shows a short toast; duration 0 is Toast.LENGTH_SHORT.
		case R.id.day_title_refresh:
			Log.d("DayAdver", "点击了每日推荐的刷新按钮");
			if (flag) {
				Log.d("DayAdver", "11111111111111111");
				if (NetWorldStateReceice.getNetworkState()) {
					update_Badver();
				} else {
					flag = true;
					this.handler.sendEmptyMessage(3);
					Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", 0).show();
				}
			} else {
				Toast.makeText(context, "正在刷新数据，请稍后！", 0).show();
			}
			break;
		}
	}

	/**
	 * 每日推荐过期提示对话框
	 */
	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("每日推荐已过期，是否更新？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(flag){
					if(NetWorldStateReceice.getNetworkState()){
						update_Badver();
					}else{
						flag = true;
						handler.sendEmptyMessage(3);
						Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", 0).show();
					}
				}else{
					Toast.makeText(context, "正在刷新数据，请稍后！", 0).show();
				}
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * The timeout is scheduled before the worker starts; after 40000 ms, message 6 resets the flag
	 * if it is still false. On success the messages arrive in order 4, 1, 0 (if the image loaded)
	 * and 3. A null ad result gives 2. An exception leaves the flag false until the timer fires.
	 */
	public void update_Badver() {
		TimerTask task = new TimerTask() {
			public void run() {
				if (flag == false) {
					Log.d("DayAdver", "每日推荐超时自动取消");
					handler.sendEmptyMessage(6);
				}
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 40000);
		new Thread(new Runnable() {
			public void run() {
				Log.d("DayAdver", "进来了刷新按钮里面的update_Badver");
				// Set inside the worker rather than before start, then message 4 shows the stop
				// icon.
				flag = false;
				handler.sendEmptyMessage(4);
				// 创建RequestHttp类的对象,并将上下文传入
				RequestHttp rHttp = new RequestHttp(context);
				// 向URL发送请求,返回结果字符串
				String result_one = rHttp.getResposeStr(Constant.URL + "/themes/default/index",  adJsonCount.get(0));
				// 新浪接口穿过来的值
				String str_sina ="";
				str_sina = DayAdver.doGet(Constant.URL + "/cms/pub.php?content=1&refresh=1&pub=101&wm=WM_ID_PLACEHOLDER");
				Log.d("DayAdver", "新浪返回的数据：" + str_sina);
				Log.d("DayAdver", "result_img1:" + result_one);
				Gson gson = new Gson();;
				try {
					//解析返回数据
					AdverList adver = gson.fromJson(result_one, AdverList.class);
					if (adEntityCount.size() > 0&&adEntityCount.get(0)!=null) {
						Log.d("DayAdver", "进来每日推荐第1张————————有！");
						if (adver != null) {
							adEntityCount.set(0, adver);
						}
					} else {
						if (adver != null) {
							adEntityCount.add(adver);
						}
						Log.d("DayAdver", "进来每日推荐第1张————————无！");
					}
					//已有数据则替换，否则添加
					Sina sina = gson.fromJson(str_sina, Sina.class);
					if (list_sina.size() > 0&&list_sina.get(0)!=null) {
						if (sina != null) {
							list_sina.set(0, sina);
						}
						Log.d("DayAdver", "进来每日推荐第2张————————有！");
					} else {
						if (sina != null) {
							list_sina.add(sina);
						}
						Log.d("DayAdver", "进来每日推荐第2张————————无！");
					}
					// Copies only the first news item; the handler later trims these three strings
					// for display.
					if (list_sina.size() > 0&&list_sina.get(0)!=null&&list_sina.get(0).getData()!=null) {
						mid_texts[0] = list_sina.get(0).getData().get(0).getPubtime();
						mid_texts[1] = list_sina.get(0).getData().get(0).getTitle();
						mid_texts[2] = list_sina.get(0).getData().get(0).getContent();
						Log.d("DayAdver", "新浪的：" + list_sina.get(0).getData().get(0).getTitle());
						Log.d("DayAdver", "新浪的：" + list_sina.get(0).getData().get(0).getPubtime());
						Log.d("DayAdver", "新浪的：" + list_sina.get(0).getData().get(0).getUrl());
					} 
				
					// Only the ad result decides success; the news text is shown through message 1
					// as well, and is skipped when the ad result is null.
					if (adver != null) {
						if (adEntityCount.get(0).getAdver_list().get(0).getInfo() != null) {
							day_top_str = adEntityCount.get(0).getAdver_list().get(0).getInfo();
							Log.d("DayAdver", "top_date:" + day_top_str);
						}
						handler.sendEmptyMessage(1);
						// The image is fetched on this worker thread and handed to the UI thread
						// as the obj of message 0.
						Bitmap bitmap = ImgageDownService_Adver.loadDrawableFromURL(adEntityCount.get(0).getAdver_list().get(0).getSmall_pic());
						if (bitmap != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = bitmap;
							handler.sendMessage(msg);
						}
						handler.sendEmptyMessage(3);
						flag = true;
					} else {// 如果返回的值为空
						handler.sendEmptyMessage(2);
					}
				} catch (Exception ex) {
				}

			}
		}).start();
	}

	/**
	 * 通过图片地址下载图片
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置超时间为5秒
		conn.setConnectTimeout(5 * 1000);
		// 设置请求方式
		conn.setRequestMethod("GET");
		int code = conn.getResponseCode();
		if (code == 200) {
			return conn.getInputStream();
		} else {
			return null;
		}
	}

	/**
	 * Opaque drawables use RGB_565 to save memory; any other opacity keeps alpha with ARGB_8888.
	 * The bitmap uses the drawable's intrinsic size, which must be positive for createBitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales the width by high region by 1.5, so 100x50 gives 150x75. If the drawable still
	 * reports the input size, it scales again at 2.25.
	 */
	@SuppressWarnings("deprecation")
	public BitmapDrawable bitmapGrawable(Bitmap bitmap, int width, int high) {
		Matrix matrix = new Matrix();// 创建缩放矩阵并放大1.5倍
		float w = 1.5F;
		float h = 1.5F;
		matrix.setScale(w, h);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, high, matrix, true);
		BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		// 尺寸未变时，再放大1.5倍重新缩放
		if (bmd.getIntrinsicHeight() == high && bmd.getIntrinsicWidth() == width) {
			w = (float) (w * 1.5);
			h = (float) (h * 1.5);
			matrix.setScale(w, h);
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, high, matrix, true);
			bmd = new BitmapDrawable(resizedBitmap);
		}
		return bmd;
	}

	// 位图缩放到指定大小
	@SuppressWarnings("unused")
	public Bitmap reduceBitmapGrawable(Bitmap bitmap, int width, int high, int newwidth, int newhight) {

		Matrix matrix = new Matrix();// 创建缩放矩阵
		float neww = (float) newwidth;
		float newh = (float) newhight;
		float w = neww / width;
		float h = newh / high;
		matrix.setScale(w, h);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, high, matrix, true);
		Log.d("DayAdver", "进去裁剪完之后：" + resizedBitmap.getHeight() + ":" + resizedBitmap.getWidth());
		return resizedBitmap;
	}
	
	/**
	 * Writes synchronously with commit to the same file onFinishInflate reads, so the next
	 * inflation shows these texts.
	 */
	public void setSharedPreferences(String key, String data) {
		SharedPreferences sPreferences =context
				.getApplicationContext()
				.getSharedPreferences(DAYADVER, Context.MODE_PRIVATE);
		sPreferences.edit().putString(key, data).commit();
	}
	
	/**
	 * Codes: 0 scales and saves an image, 1 shows and saves texts, 2 handles a failed fetch, 3 and
	 * 4 set the refresh and stop icons, 5 resets the flag, 6 handles a timeout.
	 */
	class Handler_img extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message is cast the same way, but only message 0 carries a bitmap; the others
			// leave the size at 0.
			final Bitmap bitmap = (Bitmap) msg.obj;
			int image_high = 0;
			int image_width = 0;
			if (bitmap != null) {
				image_high = bitmap.getHeight();
				image_width = bitmap.getWidth();
				Log.d("DayAdver", "原本图片大小：" + image_high + ":" + image_width);
			}
			switch (msg.what) {
			case 0:
				Log.d("DayAdver", "进来case0");
				Bitmap bmd;
				// 320x480 screens get a fixed 350x67. Other screens scale 525x130 by width/480 and
				// height/800, so 720x1280 gives 787x208.
				if (Constant.screen_height == 480 && Constant.screen_width == 320) {
					bmd = reduceBitmapGrawable(bitmap, image_width, image_high, 350, 67);
				} else {
					float neww = (float) ((Constant.screen_width / 480.0) * 525);
					float newh = (float) ((Constant.screen_height / 800.0) * 130);
					int width = (int) neww;
					int height = (int) newh;
					bmd = reduceBitmapGrawable(bitmap, image_width, image_high, width, height);
					Log.d("DayAdver", "广告到底多大啊：" + Constant.screen_height + ":" + Constant.screen_width + ":"
							+ width + ":" + height);
				}
				Log.d("DayAdver", "保存之前：" + bmd.getHeight() + ":" + bmd.getWidth());
				// The scaled bmd is only logged here; the file write uses the original bitmap and
				// runs on its own thread only when external storage is mounted.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							SaveImg saveimg = new SaveImg();
							try {
								saveimg.saveFile(bitmap, "launcher_day_bottom.jpg");
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}					
					}
				}).start();
				break;
			case 1:
				Log.d("DayAdver", "进来case1");
				Log.d("DayAdver", "到底有没有。。。。。。。。。。。。。。。。：" + day_top_str);
				// Strings over 101 characters keep their first 100 plus "...", so a string of
				// exactly 101 stays whole; every result gets a four-space indent.
				if (day_top_str.length() > 101) {
					top_date = "    " + day_top_str.substring(0, 100) + "...";
				} else {
					top_date = "    " + day_top_str;
				}
				if (mid_texts[1] != null) {
					// A title longer than 15 characters keeps its first 14.
					if (mid_texts[1].length() > 15) {
						mid_title = mid_texts[1].substring(0, 14);
					} else {
						mid_title = mid_texts[1];
					}
					Log.d("DayAdver", "mid_title:" + mid_title);
				}
				if (mid_texts[2] != null) {
					// Newlines are removed and spaces turn into commas before the cut to 60
					// characters plus "...".
					mid_texts[2] = mid_texts[2].replace("\n", "");
					mid_texts[2] = mid_texts[2].replace(" ", ",");
					if (mid_texts[2].length() > 61) {
						mid_date = "    " + mid_texts[2].substring(0, 60) + "...";
					} else {
						mid_date = "    " + mid_texts[2];
					}
					Log.d("DayAdver", "mid_date:" + mid_date);
				}

				if (mid_texts[0] != null) {
					// A publish time longer than 20 characters keeps its first 19.
					if (mid_texts[0].length() > 20) {
						mid_day = mid_texts[0].substring(0, 19);
					} else {
						mid_day = mid_texts[0];
					}
					Log.d("DayAdver", "mid_day:" + mid_day);
				}

				Text_img1.setText(top_date);
				Text_img2_title.setText(mid_title);
				Text_img2_date.setText(mid_date);
				Text_img2_day.setText(mid_day);
				// Saved so that the next inflation restores these trimmed texts.
				setSharedPreferences("top_date", top_date);
				setSharedPreferences("mid_date", mid_date);
				setSharedPreferences("mid_title", mid_title);
				setSharedPreferences("mid_day", mid_day);
				break;
			// No ad data arrived: shows the last values again, clears the busy state and tells the
			// user the network failed.
			case 2:
				Log.d("DayAdver", "进来case2");
				Text_img1.setText(top_date);
				Text_img2_title.setText(mid_title);
				Text_img2_date.setText(mid_date);
				Text_img2_day.setText(mid_day);
				flag = true;
				handler.sendEmptyMessage(3);
				Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", 0).show();
				break;
			case 3:
				Log.d("DayAdver", "进来case3");
				BTN_btitle_refresh.setBackgroundResource(R.drawable.refresh_widget);
				break;
			case 4:
				Log.d("DayAdver", "进来case4");
				BTN_btitle_refresh.setBackgroundResource(R.drawable.stop_widget);
				break;
			case 5:
				Log.d("DayAdver", "进来case5");
				flag = true;
				handler.sendEmptyMessage(3);
				break;

			// Sets the icon directly rather than posting message 3, then tells the user the
			// refresh timed out.
			case 6:
				flag = true;
				BTN_btitle_refresh.setBackgroundResource(R.drawable.refresh_widget);
				Toast.makeText(DayAdver.this.context, "刷新超时，请检查后重试！", 0).show();
				break;
			}
		}
	}

	class dayBroadcast extends BroadcastReceiver {
		dayBroadcast() {
		}

		/**
		 * Refreshes silently: when offline or busy it does nothing and shows no toast.
		 */
		public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.welnotro.launcher.action.UpdateVesion")) {
				Log.d("DayAdver", "接到每日推荐更新的广播1111111111111111111111111111111111111111");
				if (flag) {
					if (NetWorldStateReceice.getNetworkState()) {
						update_Badver();
					} 
				}
			}
		}
	}
}
